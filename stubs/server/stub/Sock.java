/*
 * Stand-in server (stubs/): one open WebSocket, its user and the room it joined. Frames from the
 * app are dispatched by their "t" to the handlers that the areas register; a Fail thrown by a
 * handler is answered as an ack with the frame's id and the error.
 */
package stub;

import com.fasterxml.jackson.databind.node.ObjectNode;

import io.javalin.websocket.WsContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Sock {
    interface F { void on(Sock s, ObjectNode frame); }

    static final List<Sock> all = new ArrayList<>();
    static final Map<String, F> handlers = new HashMap<>();

    final WsContext ctx;
    final String uid;
    /** The joined room's id, null before a join. */
    String room;

    Sock(WsContext ctx, String uid) { this.ctx = ctx; this.uid = uid; }

    ObjectNode user() { return Db.users.get(uid); }

    void send(ObjectNode frame) {
        try { ctx.send(frame.toString()); } catch (Exception ignored) {}
    }

    void ev(String name, ObjectNode data) { send(J.o("t", "ev", "ev", name, "data", data)); }

    /** The answer to a frame: its id plus the given fields. */
    void ack(ObjectNode frame, Object... kv) {
        ObjectNode a = J.o(kv);
        a.put("t", "ack");
        a.set("id", frame.path("id"));
        send(a);
    }

    static void on(String t, F f) { handlers.put(t, f); }

    /** The open sockets that joined this room. */
    static List<Sock> in(String roomId) {
        List<Sock> l = new ArrayList<>();
        for (Sock s : all) if (roomId.equals(s.room)) l.add(s);
        return l;
    }

    static void toRoom(String roomId, String ev, ObjectNode data) {
        for (Sock s : in(roomId)) s.ev(ev, data);
    }

    static void toAll(String ev, ObjectNode data) {
        for (Sock s : all) s.ev(ev, data);
    }

    static void dispatch(Sock s, String text) {
        ObjectNode f = J.parse(text);
        F h = handlers.get(f.path("t").asText());
        if (h == null) return;
        try {
            Fail.check(!Db.users.get(s.uid).path("banned").asBoolean(), 403, "الحساب ده محظور");
            h.on(s, f);
        } catch (Fail e) {
            s.ack(f, "error", e.getMessage());
        }
    }
}
