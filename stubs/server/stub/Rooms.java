/*
 * Stand-in server (stubs/): the rooms over the socket and their REST side. Per room, in memory:
 * its seats (user ids or null, as many as the seed's seatCount), locked seats, chat messages, mic
 * states, picture and background; its name, owner, admins (user ids) and "closed" live in
 * Db.rooms. The gift config is the seed's "gifts".
 */
package stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.javalin.Javalin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

final class Rooms {
    /** The developer user whose join plays the entrance video (GiftFx's id). */
    static final String DEV = "8f3c3a69fdbe377d";
    /** Messages kept per room; older ones drop off. */
    static final int KEEP = 200;

    static final class Room {
        final String id;
        final String[] seats;
        final Set<Integer> locked = new TreeSet<>();
        final List<ObjectNode> messages = new ArrayList<>();
        final Map<String, Boolean> mic = new LinkedHashMap<>();
        String pic, bg;

        Room(String id, int seatCount) { this.id = id; this.seats = new String[seatCount]; }
    }

    static final Map<String, Room> rooms = new HashMap<>();
    /** Gift requestIds already charged, so that a repeated request moves no coins twice. */
    static final Set<String> giftRequests = new HashSet<>();

    private Rooms() {}

    /** The room's live state, made on first use; null for an unknown room. */
    static Room room(String id) {
        ObjectNode r = id == null ? null : Db.rooms.get(id);
        if (r == null) return null;
        return rooms.computeIfAbsent(id, k -> new Room(k, r.path("seatCount").asInt(8)));
    }

    static ObjectNode seatUser(String uid) {
        ObjectNode u = Db.users.get(uid);
        if (u == null) return null;
        return J.o("id", u.path("id"), "displayName", u.path("displayName"), "username", u.path("username"),
                "vip", u.path("vip"), "verified", u.path("verified"), "vf", u.path("vf"), "vfr", u.path("vfr"));
    }

    static ArrayNode seats(Room r) {
        ArrayNode a = J.a();
        for (String uid : r.seats) a.add(uid == null ? J.M.nullNode() : seatUser(uid));
        return a;
    }

    static void sendSeats(Room r) {
        Sock.toRoom(r.id, "seats", J.o("seats", seats(r), "locked", J.a(r.locked)));
    }

    static void sendMics(Room r) {
        Sock.toRoom(r.id, "mic_state", J.o("micStates", r.mic));
    }

    static int seatOf(Room r, String uid) {
        for (int i = 0; i < r.seats.length; i++) if (uid.equals(r.seats[i])) return i;
        return -1;
    }

    /** Owner, room admin or app admin. */
    static boolean manages(String roomId, ObjectNode u) {
        ObjectNode r = Db.rooms.get(roomId);
        String uid = u.path("id").asText();
        if (u.path("isAdmin").asBoolean() || r.path("ownerId").asText().equals(uid)) return true;
        for (JsonNode a : r.path("admins")) if (a.asText().equals(uid)) return true;
        return false;
    }

    static void keep(Room r, ObjectNode m) {
        r.messages.add(m);
        while (r.messages.size() > KEEP) r.messages.remove(0);
        Sock.toRoom(r.id, "message", m);
    }

    static ObjectNode userMessage(ObjectNode u, String kind, String text) {
        return J.o("kind", kind, "text", text, "id", u.path("id"), "displayName", u.path("displayName"),
                "username", u.path("username"), "vip", u.path("vip"), "verified", u.path("verified"),
                "at", System.currentTimeMillis());
    }

    /** The socket's joined room; a frame before a join is refused. */
    static Room in(Sock s) {
        Room r = room(s.room);
        Fail.check(r != null, 400, "ادخل غرفة الأول");
        return r;
    }

    /** The socket leaves its room; when it was the user's last socket there, the seat and mic go. */
    static void leave(Sock s) {
        Room r = room(s.room);
        s.room = null;
        if (r == null) return;
        for (Sock o : Sock.in(r.id)) if (o.uid.equals(s.uid)) return;
        int i = seatOf(r, s.uid);
        if (i >= 0) { r.seats[i] = null; sendSeats(r); }
        if (r.mic.remove(s.uid) != null) sendMics(r);
    }

    static void register(Javalin app) {
        Core.onClose.add(Rooms::leave);
        Sock.on("ping", (s, f) -> {});
        Sock.on("join", Rooms::join);
        Sock.on("msg", (s, f) -> {
            Room r = in(s);
            String text = f.path("text").asText("").trim();
            Fail.check(!text.isEmpty(), 400, "الرسالة فاضية");
            keep(r, userMessage(s.user(), "chat", text));
            s.ack(f);
        });
        Sock.on("seat", (s, f) -> {
            Room r = in(s);
            int i = f.path("index").asInt(-1), mine = seatOf(r, s.uid);
            if (i < 0) {
                Fail.check(mine >= 0, 400, "انت مش قاعد على ميك");
                r.seats[mine] = null;
                if (r.mic.remove(s.uid) != null) sendMics(r);
            } else {
                Fail.check(i < r.seats.length, 400, "الميك ده مش موجود");
                Fail.check(!r.locked.contains(i), 403, "الميك ده مقفول من الإدارة 🔒");
                Fail.check(r.seats[i] == null, 409, "الميك ده عليه حد");
                if (mine >= 0) r.seats[mine] = null;
                r.seats[i] = s.uid;
            }
            s.ack(f);
            sendSeats(r);
        });
        Sock.on("seat_lock", (s, f) -> {
            Room r = in(s);
            Fail.check(manages(r.id, s.user()), 403, "للمالك والأدمنز بس");
            int i = f.path("index").asInt(-1);
            Fail.check(i >= 0 && i < r.seats.length, 400, "الميك ده مش موجود");
            if (!r.locked.remove(i)) r.locked.add(i);
            s.ack(f);
            sendSeats(r);
        });
        Sock.on("seat_invite", (s, f) -> {
            Room r = in(s);
            Fail.check(manages(r.id, s.user()), 403, "للمالك والأدمنز بس");
            String uid = f.path("userId").asText();
            boolean here = false;
            for (Sock o : Sock.in(r.id)) here |= o.uid.equals(uid);
            Fail.check(here, 404, "الشخص ده مش في الغرفة");
            Fail.check(seatOf(r, uid) < 0, 409, "الشخص ده قاعد على ميك");
            int i = f.has("index") ? f.path("index").asInt(-1) : -1;
            for (int k = 0; i < 0 && k < r.seats.length; k++) if (r.seats[k] == null && !r.locked.contains(k)) i = k;
            Fail.check(i >= 0 && i < r.seats.length && r.seats[i] == null, 409, "مفيش ميك فاضي");
            r.seats[i] = uid;
            s.ack(f);
            sendSeats(r);
        });
        Sock.on("voice_status", (s, f) -> {
            Room r = in(s);
            boolean open = f.path("open").asBoolean();
            Fail.check(!open || seatOf(r, s.uid) >= 0, 403, "اقعد على ميك الأول");
            r.mic.put(s.uid, open);
            s.ack(f);
            sendMics(r);
        });
        Sock.on("voice", (s, f) -> {
            Room r = room(s.room);
            // Relayed only while the sender's mic is open, to everyone else in the room.
            if (r == null || !Boolean.TRUE.equals(r.mic.get(s.uid))) return;
            ObjectNode d = J.o("from", s.uid, "d", f.path("d").asText(""));
            for (Sock o : Sock.in(r.id)) if (!o.uid.equals(s.uid)) o.ev("voice", d);
        });
        Sock.on("gift", Rooms::gift);

        Http.route(app, "GET", "/api/rooms/info", r -> {
            r.user();
            Room room = room(r.q("roomId"));
            Fail.check(room != null, 404, "الغرفة مش موجودة");
            ObjectNode o = Db.rooms.get(room.id);
            ArrayNode admins = J.a();
            for (JsonNode a : o.path("admins")) {
                ObjectNode u = Db.users.get(a.asText());
                if (u != null) admins.add(J.o("id", u.path("id"), "username", u.path("username")));
            }
            return J.o("id", room.id, "name", o.path("name"), "ownerId", o.path("ownerId"), "admins", admins,
                    "pic", room.pic, "bg", room.bg);
        });
        Http.route(app, "POST", "/api/rooms/customize", r -> {
            Room room = managed(r);
            ObjectNode o = Db.rooms.get(room.id);
            if (r.body.has("name")) {
                String name = r.s("name").trim();
                Fail.check(name.length() >= 2 && name.length() <= 40, 400, "الاسم لازم يكون من 2 لـ 40 حرف");
                o.put("name", name);
            } else if (r.body.has("pic") || r.body.has("bg")) {
                String key = r.body.has("pic") ? "pic" : "bg", v = r.s(key);
                Fail.check(v.startsWith("data:image/"), 400, "الصورة مش مظبوطة");
                if (key.equals("pic")) room.pic = v; else room.bg = v;
            } else {
                throw new Fail(400, "مفيش تغيير");
            }
            return J.o("ok", true);
        });
        Http.route(app, "POST", "/api/rooms/admins", r -> {
            Room room = managed(r);
            ObjectNode u = Db.byUsername(r.s("username"));
            Fail.check(u != null, 404, "مفيش مستخدم بالاسم ده");
            String uid = u.path("id").asText(), action = r.s("action");
            ArrayNode admins = Db.arr(Db.rooms.get(room.id), "admins");
            int at = -1;
            for (int i = 0; i < admins.size(); i++) if (admins.get(i).asText().equals(uid)) at = i;
            if (action.equals("grant")) {
                Fail.check(!uid.equals(Db.rooms.get(room.id).path("ownerId").asText()), 400, "ده صاحب الغرفة");
                if (at < 0) admins.add(uid);
            } else if (action.equals("revoke")) {
                Fail.check(at >= 0, 404, "ده مش أدمن في الغرفة");
                admins.remove(at);
            } else {
                throw new Fail(400, "طلب مش مفهوم");
            }
            return J.o("ok", true);
        });
        Http.route(app, "GET", "/api/topup/config", r -> {
            int vip = r.me == null ? 0 : r.me.path("vip").asInt();
            ArrayNode gifts = J.a();
            for (JsonNode g : Db.seed.path("gifts")) {
                ObjectNode c = g.deepCopy();
                c.put("locked", vip < g.path("vipMin").asInt());
                gifts.add(c);
            }
            ObjectNode out = J.o("gifts", gifts);
            JsonNode topup = Db.seed.path("topup");
            for (String k : new String[]{"packages", "methods"}) if (topup.has(k)) out.set(k, topup.get(k));
            return out;
        });
    }

    /** The body's room, which the caller must manage. */
    static Room managed(Http.Req r) {
        ObjectNode me = r.user();
        Room room = room(r.s("roomId"));
        Fail.check(room != null, 404, "الغرفة مش موجودة");
        Fail.check(manages(room.id, me), 403, "للمالك والأدمنز بس");
        return room;
    }

    static void join(Sock s, ObjectNode f) {
        String id = f.path("roomId").asText();
        Room r = room(id);
        Fail.check(r != null, 404, "الغرفة مش موجودة");
        Fail.check(!Db.rooms.get(id).path("closed").asBoolean(), 403, "الغرفة دي اتقفلت");
        if (!id.equals(s.room)) leave(s);
        s.room = id;
        ObjectNode o = Db.rooms.get(id);
        Map<String, ObjectNode> users = new LinkedHashMap<>();
        for (Sock x : Sock.in(id)) {
            ObjectNode u = x.user();
            if (u != null) users.putIfAbsent(x.uid, J.o("id", u.path("id"), "displayName", u.path("displayName"), "username", u.path("username")));
        }
        s.ack(f, "messages", J.a(r.messages), "online", Core.online(id), "seats", seats(r),
                "users", J.a(users.values()), "room", J.o("ownerId", o.path("ownerId"), "admins", o.path("admins")),
                "micStates", r.mic, "locked", J.a(r.locked), "game", Games.game(id), "lobby", Games.lobby(id));
        Games.joined(s);
        if (DEV.equals(s.uid)) {
            Sock.toRoom(id, "developer_entrance", J.o("userId", s.uid, "asset", "/developer-entrance.mp4",
                    "id", Db.hex(8), "roomId", id));
        }
    }

    static void gift(Sock s, ObjectNode f) {
        Room r = in(s);
        ObjectNode me = s.user();
        JsonNode g = null;
        for (JsonNode x : Db.seed.path("gifts")) if (x.path("id").asText().equals(f.path("giftId").asText())) g = x;
        Fail.check(g != null, 404, "الهدية دي مش موجودة");
        int count = f.path("count").asInt();
        Fail.check(count >= 1 && count <= 999, 400, "العدد مش مظبوط");
        Fail.check(me.path("vip").asInt() >= g.path("vipMin").asInt(), 403, "الهدية دي حصرية للـVIP 🔒");
        String to = f.path("toUserId").asText();
        Fail.check(!to.equals(s.uid), 400, "مينفعش تهادي نفسك");
        ObjectNode target = null;
        for (Sock o : Sock.in(r.id)) if (o.uid.equals(to)) target = o.user();
        Fail.check(target != null, 404, "المستلم مش في الغرفة");
        long cost = g.path("cost").asLong() * count;
        String req = s.uid + "/" + f.path("requestId").asText();
        // A repeated request (same requestId) is answered with the balance, and nothing moves again.
        if (f.hasNonNull("requestId") && giftRequests.contains(req)) { s.ack(f, "coins", Db.coins(me)); return; }
        Fail.check(f.path("expectedCost").asLong(-1) == cost, 409, "سعر الهدية اتغير، جرّب تاني");
        long left = Db.addCoins(me, -cost);
        Db.addCoins(target, cost);
        if (f.hasNonNull("requestId")) giftRequests.add(req);
        List<ObjectNode> bag = Db.received.computeIfAbsent(to, k -> new ArrayList<>());
        bag.add(0, J.o("emoji", g.path("emoji"), "name", g.path("name"), "count", count,
                "fromUsername", me.path("username"), "cost", cost));

        s.ack(f, "coins", left);
        for (Sock o : Sock.all) {
            if (o.uid.equals(s.uid)) o.ev("coins", J.o("coins", left));
            else if (o.uid.equals(to)) o.ev("coins", J.o("coins", Db.coins(target)));
        }
        Sock.toRoom(r.id, "gift", J.o("giftId", g.path("id"), "toId", to, "roomId", r.id, "ledgerId", Db.hex(8),
                "count", count, "name", g.path("name"), "emoji", g.path("emoji"),
                "username", me.path("username"), "toUsername", target.path("username")));
        ObjectNode m = userMessage(me, "gift", g.path("emoji").asText() + " " + g.path("name").asText()
                + (count > 1 ? " ×" + count : "") + " لـ " + target.path("displayName").asText());
        m.set("gift", J.o("id", g.path("id"), "name", g.path("name"), "emoji", g.path("emoji"), "count", count, "toId", to));
        keep(r, m);
        Sock.toAll("giftBanner", J.o("from", J.o("id", me.path("id"), "displayName", me.path("displayName"),
                "username", me.path("username"), "vip", me.path("vip")), "gift", J.o("id", g.path("id"),
                "emoji", g.path("emoji"), "name", g.path("name")), "count", count, "toName", target.path("displayName")));
    }

    /** Sends a system message (kind "system") to every open room. */
    static void announce(String text) {
        for (ObjectNode o : Db.rooms.values()) {
            if (o.path("closed").asBoolean()) continue;
            keep(room(o.path("id").asText()), J.o("kind", "system", "text", text, "at", System.currentTimeMillis()));
        }
    }

    /** Closes a room: gone from /api/rooms, its sockets get an error. */
    static void close(String roomId) {
        Room r = room(roomId);
        Fail.check(r != null, 404, "الغرفة مش موجودة");
        Db.rooms.get(roomId).put("closed", true);
        for (Sock s : Sock.in(roomId)) {
            s.room = null;
            s.send(J.o("t", "ack", "id", 0, "error", "الغرفة دي اتقفلت"));
        }
        java.util.Arrays.fill(r.seats, null);
        r.mic.clear();
    }

    /** Chat messages kept over all rooms, for the admin overview. */
    static int messageCount() {
        int n = 0;
        for (Room r : rooms.values()) for (ObjectNode m : r.messages) if (!"system".equals(m.path("kind").asText())) n++;
        return n;
    }
}
