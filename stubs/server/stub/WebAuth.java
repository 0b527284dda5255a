/*
 * Stand-in server (stubs/): the web app's page at a1chat.example and the app's external sign-in.
 * start opens a flow, /auth/<provider> plays the provider and the browser (it signs in as the
 * provider's account and redirects back to the app with a one-time code), redeem checks the state
 * and the verifier and answers a session token, or for a link moves the provider to the caller.
 * The account each provider signs in as comes from the seed's "webauth" key. Push tokens are
 * stored per binding, each with its user; register and unregister answer the caller's binding ids.
 */
package stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.javalin.Javalin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

final class WebAuth {
    /** Open flows by id: {provider, challenge, state, linkUserId|null}. */
    static final Map<String, ObjectNode> flows = new HashMap<>();
    /** Issued codes not yet redeemed, to their flow id. */
    static final Map<String, String> codes = new HashMap<>();
    /** Push registrations by binding id: {userId, token}. */
    static final Map<String, ObjectNode> push = new HashMap<>();

    private WebAuth() {}

    static String sha256(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(d);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The binding ids registered for the user. */
    static JsonNode bindings(String uid) {
        return J.a(push.entrySet().stream().filter(e -> e.getValue().path("userId").asText().equals(uid)).map(Map.Entry::getKey).sorted().toList());
    }

    static void register(Javalin app) {
        app.get("/", ctx -> {
            StringBuilder html = new StringBuilder("<!doctype html><html dir=\"rtl\"><head><meta charset=\"utf-8\"><title>A1Chat</title></head><body><h1>A1Chat</h1>");
            for (String p : new String[]{"google", "facebook", "tiktok"}) html.append("<p><a href=\"/auth/").append(p).append("\">الدخول بـ ").append(p).append("</a></p>");
            ctx.contentType("text/html; charset=utf-8").result(html.append("</body></html>").toString());
        });

        Http.route(app, "POST", "/api/auth/android/start", r -> {
            String provider = r.s("provider");
            Fail.check(Db.seed.path("webauth").has(provider), 400, "مزود غير معروف");
            Fail.check(r.s("challenge").length() == 43 && !r.s("state").isEmpty(), 400, "طلب ناقص");
            boolean link = r.body.path("link").asBoolean();
            String flow = Db.hex(32);
            ObjectNode f = J.o("provider", provider, "challenge", r.s("challenge"), "state", r.s("state"), "linkUserId", link ? r.user().path("id").asText() : null);
            flows.put(flow, f);
            return link ? J.o("flowId", flow, "linkUserId", f.path("linkUserId")) : J.o("flowId", flow);
        });

        app.get("/auth/{provider}", ctx -> {
            synchronized (Db.LOCK) {
                ObjectNode f = flows.get(ctx.queryParam("android_flow"));
                if (f == null || !f.path("provider").asText().equals(ctx.pathParam("provider"))) {
                    ctx.status(404).contentType("text/plain; charset=utf-8").result("no such flow");
                    return;
                }
                String code = Db.hex(32);
                codes.put(code, ctx.queryParam("android_flow"));
                ctx.redirect("dev.example.a1chat.next:/auth/return?state=" + f.path("state").asText() + "&code=" + code);
            }
        });

        Http.route(app, "POST", "/api/auth/android/redeem", r -> {
            String flowId = codes.remove(r.s("code"));
            ObjectNode f = flowId == null ? null : flows.get(flowId);
            Fail.check(f != null, 400, "الكود مش صالح");
            Fail.check(f.path("state").asText().equals(r.s("state")) && f.path("challenge").asText().equals(sha256(r.s("verifier"))), 400, "التحقق فشل");
            flows.remove(flowId);
            String provider = f.path("provider").asText();
            if (!f.path("linkUserId").isNull()) {
                Db.obj(Db.seed, "webauth").put(provider, f.path("linkUserId").asText());
                return J.o("linked", provider, "userId", f.path("linkUserId"));
            }
            ObjectNode u = Db.users.get(Db.seed.path("webauth").path(provider).asText());
            Fail.check(u != null && !u.path("banned").asBoolean(), 403, "الحساب ده مش متاح");
            return J.o("token", Db.login(u));
        });

        Http.route(app, "POST", "/api/me/push/register", r -> {
            String uid = r.user().path("id").asText();
            Fail.check(!r.s("token").isEmpty() && !r.s("bindingId").isEmpty(), 400, "طلب ناقص");
            push.put(r.s("bindingId"), J.o("userId", uid, "token", r.s("token")));
            return J.o("ok", true, "bindings", bindings(uid));
        });

        Http.route(app, "POST", "/api/me/push/unregister", r -> {
            String uid = r.user().path("id").asText();
            ObjectNode p = push.get(r.s("bindingId"));
            if (p != null && p.path("userId").asText().equals(uid) && p.path("token").asText().equals(r.s("token"))) push.remove(r.s("bindingId"));
            return J.o("ok", true, "bindings", bindings(uid));
        });
    }
}
