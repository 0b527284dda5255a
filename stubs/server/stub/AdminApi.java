/*
 * Stand-in server (stubs/): the admin panel (overview, top-ups and their receipts, users, coins,
 * bans, announcements, rooms, agent applications, agencies; admins only) and the agency page
 * (join by an agent's username or numeric ID, apply to be an agent, leave). Agencies are seeded
 * from seed.json's "agencies".
 */
package stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.javalin.Javalin;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class AdminApi {
    /** {id, name, ownerId, members:[user id], total, available}. */
    static final List<ObjectNode> agencies = new ArrayList<>();
    /** Agent applications, oldest first: {id, userId, username, note, status, reason}. */
    static final List<ObjectNode> applications = new ArrayList<>();

    private AdminApi() {}

    static ObjectNode ownedBy(String uid) {
        for (ObjectNode a : agencies) if (a.path("ownerId").asText().equals(uid)) return a;
        return null;
    }

    /** The agency the user owns or belongs to, else null. */
    static ObjectNode agencyOf(String uid) {
        ObjectNode a = ownedBy(uid);
        if (a != null) return a;
        for (ObjectNode x : agencies) for (JsonNode m : x.path("members")) if (m.asText().equals(uid)) return x;
        return null;
    }

    static ObjectNode byId(List<ObjectNode> list, String id) {
        for (ObjectNode x : list) if (x.path("id").asText().equals(id)) return x;
        return null;
    }

    static ObjectNode pending(String uid) {
        for (ObjectNode a : applications) if (a.path("userId").asText().equals(uid) && a.path("status").asText().equals("pending")) return a;
        return null;
    }

    static ObjectNode target(Http.Req r) {
        ObjectNode u = Db.byUsername(r.s("username"));
        Fail.check(u != null, 404, "المستخدم مش موجود");
        return u;
    }

    static Set<String> onlineIds() {
        Set<String> ids = new HashSet<>();
        for (Sock s : Sock.all) ids.add(s.uid);
        return ids;
    }

    static void register(Javalin app) {
        for (JsonNode a : Db.seed.path("agencies")) agencies.add(((ObjectNode) a).deepCopy());

        Http.route(app, "GET", "/api/admin/overview", r -> {
            r.admin();
            int open = 0;
            for (ObjectNode room : Db.rooms.values()) if (!room.path("closed").asBoolean()) open++;
            return J.o("users", Db.users.size(), "rooms", open, "messages", Rooms.messageCount(), "online", onlineIds().size());
        });

        Http.route(app, "GET", "/api/admin/topups", r -> {
            r.admin();
            ArrayNode list = J.a();
            for (int i = Db.topups.size() - 1; i >= 0; i--) {
                ObjectNode t = Db.topups.get(i);
                list.add(J.o("id", t.path("id"), "username", t.path("username"), "coins", t.path("coins"), "price", t.path("price"),
                        "method", t.path("method"), "payerInfo", t.path("payerInfo"), "status", t.path("status"),
                        "reason", t.path("reason").asText(""), "hasReceipt", t.path("receipt").asText("").startsWith("data:")));
            }
            return J.o("topups", list);
        });
        Http.route(app, "POST", "/api/admin/topups/decide", r -> {
            r.admin();
            ObjectNode t = byId(Db.topups, r.s("id"));
            Fail.check(t != null, 404, "الطلب مش موجود");
            Fail.check(t.path("status").asText().equals("pending"), 409, "الطلب ده اتراجع قبل كده");
            ObjectNode u = Db.users.get(t.path("userId").asText());
            if (r.s("action").equals("approve")) {
                Fail.check(u != null, 404, "المستخدم مش موجود");
                Db.addCoins(u, t.path("coins").asLong());
                t.put("status", "approved");
                Core.notify(u.path("id").asText(), "اتقبل طلب الشحن بتاعك: " + t.path("coins").asLong() + " كوينز");
            } else {
                Fail.check(r.s("action").equals("reject"), 400, "إجراء مش معروف");
                t.put("status", "rejected").put("reason", r.s("reason"));
                if (u != null) Core.notify(u.path("id").asText(), "اترفض طلب الشحن بتاعك" + (r.s("reason").isEmpty() ? "" : ": " + r.s("reason")));
            }
            return J.o("topup", t.path("id"), "status", t.path("status"));
        });
        app.get("/api/admin/topups/receipt", ctx -> {
            byte[] bytes = null;
            String type = null;
            int status = 200;
            synchronized (Db.LOCK) {
                ObjectNode me = Db.byToken(Http.bearer(ctx));
                ObjectNode t = byId(Db.topups, String.valueOf(ctx.queryParam("id")));
                String data = t == null ? "" : t.path("receipt").asText("");
                int comma = data.indexOf(',');
                if (me == null || !me.path("isAdmin").asBoolean()) status = 403;
                else if (!data.startsWith("data:") || comma < 0 || !data.substring(0, comma).endsWith(";base64")) status = 404;
                else {
                    type = data.substring(5, data.indexOf(';'));
                    bytes = Base64.getDecoder().decode(data.substring(comma + 1));
                }
            }
            if (bytes == null) ctx.status(status).result("");
            else ctx.contentType(type).result(bytes);
        });

        Http.route(app, "GET", "/api/admin/users", r -> {
            r.admin();
            Set<String> on = onlineIds();
            ArrayNode list = J.a();
            for (ObjectNode u : Db.users.values()) {
                list.add(J.o("username", u.path("username"), "displayName", u.path("displayName"), "numericId", u.path("numericId").asLong(),
                        "vip", u.path("vip"), "coins", u.path("coins"), "banned", u.path("banned").asBoolean(),
                        "online", on.contains(u.path("id").asText())));
            }
            return J.o("users", list);
        });
        Http.route(app, "POST", "/api/admin/ban", r -> {
            r.admin();
            ObjectNode u = target(r);
            Fail.check(!u.path("isAdmin").asBoolean(), 400, "مينفعش تحظر أدمن");
            u.put("banned", r.body.path("banned").asBoolean());
            return J.o("username", u.path("username"), "banned", u.path("banned"));
        });
        Http.route(app, "POST", "/api/admin/coins", r -> {
            r.admin();
            ObjectNode u = target(r);
            long amount = r.n("amount");
            Fail.check(amount != 0 && Math.abs(amount) <= 1_000_000, 400, "المبلغ لازم يكون لحد 1,000,000");
            return J.o("username", u.path("username"), "coins", Db.addCoins(u, amount));
        });

        Http.route(app, "POST", "/api/admin/announce", r -> {
            r.admin();
            String text = r.s("text").trim();
            Fail.check(!text.isEmpty() && text.length() <= 300, 400, "نص الإعلان لازم يكون من 1 لـ 300 حرف");
            Rooms.announce(text);
            for (String uid : Db.users.keySet()) Core.notify(uid, "📢 " + text);
            return J.o("sent", true);
        });
        Http.route(app, "GET", "/api/admin/rooms", r -> {
            r.admin();
            ArrayNode list = J.a();
            for (ObjectNode room : Db.rooms.values()) {
                if (room.path("closed").asBoolean()) continue;
                list.add(J.o("id", room.path("id"), "name", room.path("name"), "online", Core.online(room.path("id").asText())));
            }
            return J.o("rooms", list);
        });
        Http.route(app, "POST", "/api/admin/rooms/close", r -> {
            r.admin();
            ObjectNode room = Db.rooms.get(r.s("roomId"));
            Fail.check(room != null && !room.path("closed").asBoolean(), 404, "الغرفة مش موجودة أو مقفولة");
            Rooms.close(r.s("roomId"));
            return J.o("closed", r.s("roomId"));
        });

        Http.route(app, "GET", "/api/admin/agents", r -> {
            r.admin();
            ArrayNode list = J.a();
            for (int i = applications.size() - 1; i >= 0; i--) {
                ObjectNode a = applications.get(i);
                list.add(J.o("id", a.path("id"), "username", a.path("username"), "note", a.path("note"), "status", a.path("status")));
            }
            return J.o("applications", list);
        });
        Http.route(app, "GET", "/api/admin/agencies", r -> {
            r.admin();
            ArrayNode list = J.a();
            for (ObjectNode a : agencies) {
                ObjectNode owner = Db.users.get(a.path("ownerId").asText());
                list.add(J.o("name", a.path("name"), "owner", owner == null ? "" : owner.path("username").asText(), "members", a.path("members").size()));
            }
            return J.o("agencies", list);
        });
        Http.route(app, "POST", "/api/admin/agents/decide", r -> {
            r.admin();
            ObjectNode a = byId(applications, r.s("id"));
            Fail.check(a != null, 404, "الطلب مش موجود");
            Fail.check(a.path("status").asText().equals("pending"), 409, "الطلب ده اتراجع قبل كده");
            String uid = a.path("userId").asText();
            ObjectNode u = Db.users.get(uid);
            if (r.s("action").equals("approve")) {
                Fail.check(u != null && agencyOf(uid) == null, 409, "صاحب الطلب في وكالة دلوقتي");
                agencies.add(J.o("id", "ag" + Db.hex(4), "name", "وكالة " + u.path("displayName").asText(), "ownerId", uid,
                        "members", J.a(), "total", 0, "available", 0));
                a.put("status", "approved");
            } else {
                Fail.check(r.s("action").equals("reject"), 400, "إجراء مش معروف");
                a.put("status", "rejected").put("reason", r.s("reason"));
            }
            return J.o("id", a.path("id"), "status", a.path("status"));
        });

        Http.route(app, "GET", "/api/agency/me", r -> {
            r.user();
            ObjectNode a = agencyOf(r.uid());
            boolean mine = a != null && a.path("ownerId").asText().equals(r.uid());
            ArrayNode members = J.a();
            ObjectNode agency = null;
            if (a != null) {
                for (JsonNode m : a.path("members")) {
                    ObjectNode u = Db.users.get(m.asText());
                    if (u != null) members.add(J.o("id", u.path("id"), "username", u.path("username"), "displayName", u.path("displayName")));
                }
                ObjectNode owner = Db.users.get(a.path("ownerId").asText());
                agency = J.o("name", a.path("name"), "owner", owner == null ? "" : owner.path("username").asText(), "members", members.size());
            }
            return J.o("agency", agency, "agent", ownedBy(r.uid()) != null, "mine", mine,
                    "total", mine ? a.path("total").asDouble() : 0, "available", mine ? a.path("available").asDouble() : 0, "members", members);
        });
        Http.route(app, "GET", "/api/agent/status", r -> {
            r.user();
            ObjectNode last = null;
            for (ObjectNode a : applications) if (a.path("userId").asText().equals(r.uid())) last = a;
            return J.o("application", last == null ? null
                    : J.o("id", last.path("id"), "note", last.path("note"), "status", last.path("status"), "reason", last.path("reason").asText("")));
        });
        Http.route(app, "POST", "/api/agency/join", r -> {
            r.user();
            Fail.check(agencyOf(r.uid()) == null, 409, "انت في وكالة بالفعل");
            ObjectNode agent = Db.find(r.s("code").trim());
            ObjectNode a = agent == null ? null : ownedBy(agent.path("id").asText());
            Fail.check(a != null, 404, "مفيش وكيل بالاسم أو الايدي ده");
            Db.arr(a, "members").add(r.uid());
            return J.o("agency", a.path("name"));
        });
        Http.route(app, "POST", "/api/agent/apply", r -> {
            ObjectNode u = r.user();
            Fail.check(agencyOf(r.uid()) == null, 409, "انت في وكالة بالفعل");
            Fail.check(pending(r.uid()) == null, 409, "عندك طلب لسه بيتراجع");
            String note = r.s("note").trim();
            Fail.check(note.length() <= 300, 400, "الملاحظة طويلة");
            ObjectNode a = J.o("id", "ap" + Db.hex(4), "userId", r.uid(), "username", u.path("username"), "note", note, "status", "pending", "reason", "");
            applications.add(a);
            return J.o("application", a.path("id"));
        });
        Http.route(app, "POST", "/api/agency/leave", r -> {
            r.user();
            ObjectNode a = agencyOf(r.uid());
            Fail.check(a != null, 409, "انت مش في وكالة");
            Fail.check(!a.path("ownerId").asText().equals(r.uid()), 409, "الوكيل مينفعش يخرج من وكالته");
            ArrayNode members = Db.arr(a, "members");
            for (int i = members.size() - 1; i >= 0; i--) if (members.get(i).asText().equals(r.uid())) members.remove(i);
            return J.o("left", a.path("name"));
        });
    }
}
