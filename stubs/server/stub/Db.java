/*
 * Stand-in server (stubs/): all state, in memory, seeded from stubs/seed.json at start. Every
 * request and socket frame runs under LOCK, so handlers read and change it freely.
 */
package stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Db {
    static final Object LOCK = new Object();
    static final SecureRandom RND = new SecureRandom();
    /** The whole seed file, for the parts that areas read as they are (gifts, top-up config, shop). */
    static ObjectNode seed;
    /** Users by id, each holding its password too (pub leaves it out). */
    static final Map<String, ObjectNode> users = new LinkedHashMap<>();
    /** Session tokens to user ids. */
    static final Map<String, String> tokens = new HashMap<>();
    /** Rooms by id, in seed order. */
    static final Map<String, ObjectNode> rooms = new LinkedHashMap<>();
    /**
     * Top-up requests from the wallet, oldest first: {id, userId, username, coins, price, method,
     * payerInfo, receipt (data URL or null), status "pending"|"approved"|"rejected", reason}.
     */
    static final List<ObjectNode> topups = new ArrayList<>();
    /** Gifts each user received in rooms, newest first: {emoji, name, count, fromUsername, cost}. */
    static final Map<String, List<ObjectNode>> received = new HashMap<>();

    private Db() {}

    static void load(File f) throws Exception {
        seed = (ObjectNode) J.M.readTree(f);
        for (JsonNode u : seed.path("users")) users.put(u.path("id").asText(), ((ObjectNode) u).deepCopy());
        for (JsonNode r : seed.path("rooms")) rooms.put(r.path("id").asText(), ((ObjectNode) r).deepCopy());
    }

    static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RND.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static ObjectNode byUsername(String name) {
        for (ObjectNode u : users.values()) if (u.path("username").asText().equalsIgnoreCase(name)) return u;
        return null;
    }

    /** A user by id, username or numeric id. */
    static ObjectNode find(String key) {
        if (key == null) return null;
        ObjectNode u = users.get(key);
        if (u != null) return u;
        for (ObjectNode x : users.values()) if (x.path("numericId").asText().equals(key)) return x;
        return byUsername(key);
    }

    static ObjectNode byToken(String token) {
        String id = token == null ? null : tokens.get(token);
        ObjectNode u = id == null ? null : users.get(id);
        return u == null || u.path("banned").asBoolean() ? null : u; // a banned user's token is refused
    }

    static String login(ObjectNode u) {
        String t = hex(24);
        tokens.put(t, u.path("id").asText());
        return t;
    }

    /** The user as the app sees it: everything but the password. */
    static ObjectNode pub(ObjectNode u) {
        ObjectNode p = u.deepCopy();
        p.remove("password");
        return p;
    }

    static long coins(ObjectNode u) { return u.path("coins").asLong(); }

    /** Adds (or with a negative amount takes) coins; refuses to go below zero. */
    static long addCoins(ObjectNode u, long delta) {
        long now = coins(u) + delta;
        Fail.check(now >= 0, 400, "الكوينز مش كفاية");
        u.put("coins", now);
        return now;
    }

    static ArrayNode arr(ObjectNode o, String field) {
        JsonNode n = o.get(field);
        return n instanceof ArrayNode ? (ArrayNode) n : o.putArray(field);
    }

    static ObjectNode obj(ObjectNode o, String field) {
        JsonNode n = o.get(field);
        return n instanceof ObjectNode ? (ObjectNode) n : o.putObject(field);
    }
}
