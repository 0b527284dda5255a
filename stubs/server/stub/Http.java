/*
 * Stand-in server (stubs/): REST routes. Each handler runs under Db.LOCK with the caller (from the
 * bearer token, null when none) and the parsed JSON body, and returns the JSON answer; a Fail
 * becomes its status with {"error"}.
 */
package stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.javalin.Javalin;
import io.javalin.http.Context;
import io.javalin.http.HandlerType;

final class Http {
    interface H { JsonNode on(Req r); }

    static final class Req {
        final Context ctx;
        final ObjectNode me;
        final ObjectNode body;

        Req(Context ctx, ObjectNode me, ObjectNode body) { this.ctx = ctx; this.me = me; this.body = body; }

        /** The signed-in caller; 401 when there is none. */
        ObjectNode user() {
            Fail.check(me != null, 401, "سجّل دخول الأول");
            return me;
        }

        /** The signed-in caller, who must be an admin. */
        ObjectNode admin() {
            Fail.check(user().path("isAdmin").asBoolean(), 403, "للأدمن بس");
            return me;
        }

        String q(String name) { return ctx.queryParam(name); }

        String s(String field) { return body.path(field).asText(""); }

        long n(String field) { return body.path(field).asLong(); }

        /** The caller's id, "" when signed out. */
        String uid() { return me == null ? "" : me.path("id").asText(); }
    }

    private Http() {}

    static String bearer(Context ctx) {
        String h = ctx.header("Authorization");
        return h != null && h.startsWith("Bearer ") ? h.substring(7).trim() : null;
    }

    static void route(Javalin app, String method, String path, H h) {
        app.addHttpHandler(HandlerType.valueOf(method), path, ctx -> {
            JsonNode out;
            int status = 200;
            synchronized (Db.LOCK) {
                try {
                    out = h.on(new Req(ctx, Db.byToken(bearer(ctx)), J.parse(ctx.body())));
                } catch (Fail f) {
                    status = f.status;
                    out = J.o("error", f.getMessage());
                }
            }
            ctx.status(status).contentType("application/json; charset=utf-8")
                .result(J.M.writeValueAsBytes(out == null ? J.o() : out));
        });
    }
}
