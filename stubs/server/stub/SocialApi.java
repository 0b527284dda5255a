/*
 * Stand-in server (stubs/): profiles of other users, friendships (both ways), direct messages
 * with their unread counts, and the wallet's top-up requests (kept in Db.topups as pending).
 */
package stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.javalin.Javalin;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class SocialApi {
    /** Each user's friends by id; a friendship is kept on both sides. */
    static final Map<String, Set<String>> friends = new HashMap<>();
    /** Conversations by the pair key of their two user ids: {fromId, toId, text, at, read}, oldest first. */
    static final Map<String, List<ObjectNode>> dms = new HashMap<>();

    private SocialApi() {}

    static Set<String> friendsOf(String uid) {
        return friends.computeIfAbsent(uid, k -> new LinkedHashSet<>());
    }

    static String pair(String a, String b) {
        return a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a;
    }

    /** The other user of a request, by id; 404 when there is none, 400 for oneself. */
    static ObjectNode other(Http.Req r, String id) {
        ObjectNode u = id == null ? null : Db.users.get(id);
        Fail.check(u != null, 404, "المستخدم مش موجود");
        Fail.check(!id.equals(r.uid()), 400, "ده انت");
        return u;
    }

    static boolean online(String uid) {
        for (Sock s : Sock.all) if (s.uid.equals(uid)) return true;
        return false;
    }

    static void register(Javalin app) {
        Http.route(app, "GET", "/api/users/info", r -> {
            r.user();
            ObjectNode u = Db.find(r.q("userId"));
            Fail.check(u != null, 404, "المستخدم مش موجود");
            return J.o("user", Db.pub(u), "friend", friendsOf(r.uid()).contains(u.path("id").asText()));
        });
        Http.route(app, "POST", "/api/friends", r -> {
            r.user();
            String id = r.s("userId");
            other(r, id);
            String action = r.s("action");
            Fail.check(action.equals("add") || action.equals("remove"), 400, "طلب مش مفهوم");
            if (action.equals("add")) {
                friendsOf(r.uid()).add(id);
                friendsOf(id).add(r.uid());
            } else {
                friendsOf(r.uid()).remove(id);
                friendsOf(id).remove(r.uid());
            }
            return J.o("friend", action.equals("add"));
        });
        Http.route(app, "GET", "/api/friends", r -> {
            r.user();
            ArrayNode list = J.a();
            for (String id : friendsOf(r.uid())) list.add(Db.pub(Db.users.get(id)).put("online", online(id)));
            return J.o("friends", list);
        });

        Http.route(app, "GET", "/api/dm", r -> {
            String me = r.user().path("id").asText();
            List<ObjectNode> threads = new ArrayList<>();
            for (Map.Entry<String, List<ObjectNode>> e : dms.entrySet()) {
                String[] ids = e.getKey().split("\\|");
                if (!ids[0].equals(me) && !ids[1].equals(me)) continue;
                List<ObjectNode> ms = e.getValue();
                int unread = 0;
                for (ObjectNode m : ms) if (m.path("toId").asText().equals(me) && !m.path("read").asBoolean()) unread++;
                ObjectNode last = ms.get(ms.size() - 1);
                threads.add(J.o("user", Db.pub(Db.users.get(ids[0].equals(me) ? ids[1] : ids[0])),
                        "last", last.path("text"), "unread", unread, "at", last.path("at")));
            }
            // Newest conversation first.
            threads.sort((a, b) -> b.path("at").asText().compareTo(a.path("at").asText()));
            for (ObjectNode t : threads) t.remove("at");
            return J.o("threads", J.a(threads));
        });
        Http.route(app, "GET", "/api/dm/thread", r -> {
            r.user();
            String id = r.q("userId");
            other(r, id);
            ArrayNode list = J.a();
            for (ObjectNode m : dms.getOrDefault(pair(r.uid(), id), List.of())) {
                if (m.path("toId").asText().equals(r.uid())) m.put("read", true);
                list.add(J.o("fromId", m.path("fromId"), "text", m.path("text"), "at", m.path("at")));
            }
            return J.o("messages", list);
        });
        Http.route(app, "POST", "/api/dm/send", r -> {
            r.user();
            String id = r.s("userId");
            other(r, id);
            String text = r.s("text").trim();
            Fail.check(!text.isEmpty(), 400, "الرسالة فاضية");
            ObjectNode m = J.o("fromId", r.uid(), "toId", id, "text", text, "at", Instant.now().toString(), "read", false);
            dms.computeIfAbsent(pair(r.uid(), id), k -> new ArrayList<>()).add(m);
            return J.o("ok", true);
        });

        Http.route(app, "POST", "/api/topup/request", r -> {
            ObjectNode me = r.user();
            JsonNode pkg = null;
            for (JsonNode p : Db.seed.path("topup").path("packages")) if (p.path("coins").asLong() == r.n("coins")) pkg = p;
            Fail.check(pkg != null, 400, "اختار باقة من الموجودين");
            boolean known = false;
            for (JsonNode m : Db.seed.path("topup").path("methods")) known |= m.asText().equals(r.s("method"));
            Fail.check(known, 400, "اختار طريقة دفع من الموجودين");
            String payer = r.s("payerInfo").trim();
            Fail.check(!payer.isEmpty(), 400, "اكتب بيانات الدفع");
            String receipt = r.s("receipt");
            ObjectNode t = J.o("id", Db.hex(8), "userId", r.uid(), "username", me.path("username"),
                    "coins", pkg.path("coins"), "price", pkg.path("price"), "method", r.s("method"), "payerInfo", payer,
                    "receipt", receipt.startsWith("data:image") ? receipt : null, "status", "pending", "reason", "");
            Db.topups.add(t);
            return J.o("id", t.path("id"), "status", "pending");
        });
    }
}
