/*
 * Stand-in server (stubs/): the bag (inventory, received gifts, equipping frames) and the store
 * (special IDs leased through a quote and a confirmed buy; frames bought once per request id).
 * Catalogue and starting inventory come from seed.json's "shop".
 */
package stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.javalin.Javalin;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Shop {
    static final ZoneId CAIRO = ZoneId.of("Africa/Cairo");
    static final DateTimeFormatter SHOWN = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    /** Each user's items {kind, name, source, frame|id|image}, by user id. */
    static final Map<String, ArrayNode> inventory = new HashMap<>();
    /** Special IDs still for sale: {num, price}. */
    static final List<ObjectNode> ids = new ArrayList<>();
    /** Leases by user id: {num, roomId, permanent, expiresAt, until (ms, 0 when permanent)}. */
    static final Map<String, ObjectNode> leases = new HashMap<>();
    /** Live ID quotes by id: {id, uid, num, price, roomId, permanent, until (ms)}. */
    static final Map<String, ObjectNode> idQuotes = new HashMap<>();
    /** Live frame quotes by token: {uid, frameId, requestId, price, until (ms)}. */
    static final Map<String, ObjectNode> frameQuotes = new HashMap<>();
    /** Settled frame purchases by user id + " " + request id. */
    static final Map<String, ObjectNode> receipts = new HashMap<>();

    private Shop() {}

    static JsonNode cfg() { return Db.seed.path("shop"); }

    static ArrayNode items(String uid) { return inventory.computeIfAbsent(uid, k -> J.a()); }

    static ObjectNode item(String uid, String kind, String field, String value) {
        for (JsonNode it : items(uid)) {
            if (it.path("kind").asText().equals(kind) && it.path(field).asText().equals(value)) return (ObjectNode) it;
        }
        return null;
    }

    static ObjectNode frame(String id) {
        for (JsonNode f : cfg().path("frames")) if (f.path("id").asText().equals(id)) return (ObjectNode) f;
        return null;
    }

    static String shown(long ms) {
        return SHOWN.format(ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(ms), CAIRO));
    }

    /** The user's lease while it runs, else null. */
    static ObjectNode lease(String uid) {
        ObjectNode l = leases.get(uid);
        return l == null || (l.path("until").asLong() > 0 && l.path("until").asLong() < System.currentTimeMillis()) ? null : l;
    }

    static String disabledReason(ObjectNode u) {
        ObjectNode l = lease(u.path("id").asText());
        if (l == null) return "";
        return l.path("permanent").asBoolean() ? "عندك آيدي دائم، شراء رقم تاني مش متاح." : "عندك آيدي مميز لحد ما مدته تخلص.";
    }

    static ArrayNode ownedRooms(String uid) {
        ArrayNode list = J.a();
        for (ObjectNode r : Db.rooms.values()) {
            if (r.path("ownerId").asText().equals(uid)) list.add(J.o("id", r.path("id"), "name", r.path("name"), "closed", r.path("closed").asBoolean()));
        }
        return list;
    }

    static void register(Javalin app) {
        cfg().path("inventory").fields().forEachRemaining(e -> inventory.put(e.getKey(), (ArrayNode) e.getValue().deepCopy()));
        for (JsonNode n : cfg().path("ids")) ids.add(((ObjectNode) n).deepCopy());
        long quoteMs = cfg().path("quoteSeconds").asLong(300) * 1000;

        Http.route(app, "GET", "/api/me/inventory", r -> {
            ObjectNode u = r.user();
            String vfr = u.path("vfr").asText();
            return J.o("items", items(r.uid()), "equippedFrame", u.path("vf").asText(), "equippedVoiceFrame", vfr.isEmpty() ? null : vfr);
        });
        Http.route(app, "GET", "/api/me/gifts", r -> {
            r.user();
            List<ObjectNode> got = Db.received.getOrDefault(r.uid(), List.of());
            return J.o("received", J.a(got.subList(0, Math.min(20, got.size()))));
        });
        Http.route(app, "POST", "/api/me/frame/equip", r -> {
            ObjectNode u = r.user();
            if (r.body.has("frame")) {
                String f = r.s("frame");
                Fail.check(f.equals("0") || item(r.uid(), "frame", "frame", f) != null, 400, "الإطار ده مش في حقيبتك");
                u.put("vf", f.equals("0") ? "" : f);
            } else {
                Fail.check(r.body.has("voiceFrame"), 400, "اختار إطار");
                String v = r.body.path("voiceFrame").isNull() ? "" : r.s("voiceFrame");
                Fail.check(v.isEmpty() || item(r.uid(), "voice-frame", "id", v) != null, 400, "إطار الصوت ده مش في حقيبتك");
                u.put("vfr", v);
            }
            return J.o("equippedFrame", u.path("vf"), "equippedVoiceFrame", u.path("vfr").asText().isEmpty() ? null : u.path("vfr"));
        });

        Http.route(app, "GET", "/api/ids/store", r -> {
            ObjectNode u = r.user();
            ObjectNode l = lease(r.uid());
            ArrayNode rooms = ownedRooms(r.uid());
            return J.o("lease", l == null ? null : J.o("num", l.path("num"), "permanent", l.path("permanent"), "expiresAt", l.path("expiresAt")),
                    "purchaseDisabledReason", disabledReason(u), "permanent", r.uid().equals(cfg().path("developerId").asText()),
                    "roomSelectionRequired", rooms.size() > 0, "ownedRooms", rooms, "available", J.a(ids));
        });
        Http.route(app, "POST", "/api/ids/quote", r -> {
            ObjectNode u = r.user();
            Fail.check(r.n("purchasePolicyVersion") == 2, 409, "حدّث التطبيق الأول");
            String reason = disabledReason(u);
            Fail.check(reason.isEmpty(), 409, reason);
            ObjectNode id = null;
            for (ObjectNode n : ids) if (n.path("num").asText().equals(r.s("num"))) id = n;
            Fail.check(id != null, 404, "الرقم ده مش متاح");
            ArrayNode rooms = ownedRooms(r.uid());
            String roomName = null;
            for (JsonNode room : rooms) if (room.path("id").asText().equals(r.s("roomId"))) roomName = room.path("name").asText();
            Fail.check(rooms.size() == 0 || roomName != null, 400, "اختار روم من روماتك");
            long price = id.path("price").asLong();
            Fail.check(Db.coins(u) >= price, 400, "رصيدك مش كفاية للرقم ده");
            boolean permanent = r.uid().equals(cfg().path("developerId").asText());
            long now = System.currentTimeMillis();
            ObjectNode q = J.o("id", Db.hex(12), "uid", r.uid(), "num", id.path("num"), "price", price, "permanent", permanent,
                    "validUntil", shown(now + quoteMs), "until", now + quoteMs);
            if (!permanent) q.put("estimatedExpiresAt", shown(ZonedDateTime.now(CAIRO).plusMonths(cfg().path("leaseMonths").asLong(3)).toInstant().toEpochMilli()));
            if (roomName != null) q.put("roomId", r.s("roomId")).put("roomName", roomName);
            idQuotes.put(q.path("id").asText(), q);
            ObjectNode shownQuote = q.deepCopy();
            shownQuote.remove("uid");
            shownQuote.remove("until");
            return J.o("quote", shownQuote, "coins", Db.coins(u));
        });
        Http.route(app, "POST", "/api/ids/buy", r -> {
            ObjectNode u = r.user();
            Fail.check(r.n("purchasePolicyVersion") == 2, 409, "حدّث التطبيق الأول");
            Fail.check(r.body.path("confirm").asBoolean(), 400, "لازم تأكد الشراء");
            ObjectNode q = idQuotes.get(r.s("quoteId"));
            Fail.check(q != null && q.path("uid").asText().equals(r.uid()), 404, "عرض السعر مش موجود");
            Fail.check(q.path("until").asLong() >= System.currentTimeMillis(), 410, "عرض السعر انتهى، اطلب عرض جديد");
            String reason = disabledReason(u);
            Fail.check(reason.isEmpty(), 409, reason);
            ObjectNode id = null;
            for (ObjectNode n : ids) if (n.path("num").asText().equals(q.path("num").asText())) id = n;
            Fail.check(id != null, 409, "الرقم ده اتباع");
            Db.addCoins(u, -q.path("price").asLong());
            ids.remove(id);
            idQuotes.remove(r.s("quoteId"));
            boolean permanent = q.path("permanent").asBoolean();
            long until = permanent ? 0 : ZonedDateTime.now(CAIRO).plusMonths(cfg().path("leaseMonths").asLong(3)).toInstant().toEpochMilli();
            ObjectNode l = J.o("num", q.path("num"), "roomId", q.path("roomId").asText(""), "permanent", permanent,
                    "expiresAt", permanent ? "" : shown(until), "until", until);
            leases.put(r.uid(), l);
            return J.o("lease", J.o("num", l.path("num"), "permanent", permanent, "expiresAt", l.path("expiresAt")), "coins", Db.coins(u));
        });

        Http.route(app, "GET", "/api/shop/frames", r -> {
            r.user();
            boolean on = cfg().path("framesEnabled").asBoolean();
            ArrayNode list = J.a();
            for (JsonNode f : cfg().path("frames")) {
                boolean owned = item(r.uid(), "frame", "frame", f.path("id").asText()) != null;
                list.add(J.o("id", f.path("id"), "name", f.path("name"), "price", f.path("price"), "owned", owned,
                        "forSale", on && !owned && f.path("forSale").asBoolean()));
            }
            return J.o("enabled", on, "items", list);
        });
        Http.route(app, "POST", "/api/shop/frames/quote", r -> {
            ObjectNode u = r.user();
            String requestId = r.s("requestId");
            Fail.check(!requestId.isEmpty(), 400, "طلب ناقص");
            ObjectNode f = frame(r.s("frameId"));
            Fail.check(f != null, 404, "الإطار ده مش موجود");
            ObjectNode done = receipts.get(r.uid() + " " + requestId);
            long price = f.path("price").asLong();
            ObjectNode q = J.o("name", f.path("name"), "username", u.path("username"), "uid", u.path("numericId"), "price", price,
                    "before", Db.coins(u), "after", Db.coins(u) - price, "requestId", requestId);
            if (done != null) {
                q.put("before", done.path("coins").asLong() + price).put("after", done.path("coins").asLong());
                return J.o("quote", q, "receipt", done);
            }
            Fail.check(cfg().path("framesEnabled").asBoolean() && f.path("forSale").asBoolean(), 409, "الإطار ده مش للبيع دلوقتي");
            Fail.check(item(r.uid(), "frame", "frame", f.path("id").asText()) == null, 409, "الإطار ده موجود في حقيبتك");
            Fail.check(Db.coins(u) >= price, 400, "رصيدك مش كفاية للإطار ده");
            String token = Db.hex(16);
            q.put("quoteToken", token);
            frameQuotes.put(token, J.o("uid", r.uid(), "frameId", f.path("id"), "requestId", requestId, "price", price,
                    "until", System.currentTimeMillis() + quoteMs));
            return J.o("quote", q);
        });
        Http.route(app, "POST", "/api/shop/frames/buy", r -> {
            ObjectNode u = r.user();
            Fail.check(r.body.path("confirm").asBoolean(), 400, "لازم تأكد الشراء");
            ObjectNode done = receipts.get(r.uid() + " " + r.s("requestId"));
            if (done != null) return J.o("receipt", done, "coins", Db.coins(u));
            ObjectNode q = frameQuotes.get(r.s("quoteToken"));
            Fail.check(q != null && q.path("uid").asText().equals(r.uid()) && q.path("frameId").asText().equals(r.s("frameId"))
                    && q.path("requestId").asText().equals(r.s("requestId")), 404, "عرض السعر مش موجود");
            Fail.check(q.path("until").asLong() >= System.currentTimeMillis(), 410, "عرض السعر انتهى، اطلب عرض جديد");
            ObjectNode f = frame(r.s("frameId"));
            Fail.check(item(r.uid(), "frame", "frame", f.path("id").asText()) == null, 409, "الإطار ده موجود في حقيبتك");
            Db.addCoins(u, -q.path("price").asLong());
            frameQuotes.remove(r.s("quoteToken"));
            items(r.uid()).add(J.o("kind", "frame", "name", f.path("name"), "source", "shop", "frame", f.path("id")));
            ObjectNode receipt = J.o("requestId", r.s("requestId"), "frameId", f.path("id"), "price", q.path("price"),
                    "coins", Db.coins(u), "at", java.time.Instant.now().toString());
            receipts.put(r.uid() + " " + r.s("requestId"), receipt);
            return J.o("receipt", receipt, "coins", Db.coins(u));
        });
    }
}
