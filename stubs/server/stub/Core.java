/*
 * Stand-in server (stubs/): sign-in, my profile, the room list, notifications, the WebSocket
 * upgrade (token checked) and a placeholder image for every image path the app loads.
 */
package stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.javalin.Javalin;
import io.javalin.http.UnauthorizedResponse;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

final class Core {
    /** Run under Db.LOCK when a socket closes, so the areas can drop what it held. */
    static final java.util.List<Consumer<Sock>> onClose = new java.util.ArrayList<>();
    private static final Map<String, byte[]> images = new HashMap<>();

    private Core() {}

    /** Adds a notification to a user's bell list. */
    static void notify(String uid, String text) {
        ObjectNode u = Db.users.get(uid);
        if (u != null) Db.arr(Db.obj(Db.seed, "notifications"), uid).insert(0, J.o("text", text, "at", Instant.now().toString()));
    }

    /** Distinct users with a socket in the room. */
    static int online(String roomId) {
        Set<String> ids = new HashSet<>();
        for (Sock s : Sock.in(roomId)) ids.add(s.uid);
        return ids.size();
    }

    static void register(Javalin app) {
        Http.route(app, "POST", "/api/auth/login", r -> {
            ObjectNode u = Db.byUsername(r.s("username"));
            Fail.check(u != null && u.path("password").asText().equals(r.s("password")), 401, "اسم المستخدم أو كلمة السر غلط");
            Fail.check(!u.path("banned").asBoolean(), 403, "الحساب ده محظور");
            return J.o("token", Db.login(u), "user", Db.pub(u));
        });
        Http.route(app, "GET", "/api/me", r -> J.o("user", Db.pub(r.user())));
        Http.route(app, "GET", "/api/rooms", r -> {
            r.user();
            ArrayNode list = J.a();
            for (ObjectNode room : Db.rooms.values()) {
                if (room.path("closed").asBoolean()) continue;
                ObjectNode owner = Db.users.get(room.path("ownerId").asText());
                list.add(J.o("id", room.path("id"), "name", room.path("name"),
                        "owner", owner == null ? "" : owner.path("displayName").asText(),
                        "displayId", room.path("displayId"), "online", online(room.path("id").asText())));
            }
            return J.o("rooms", list);
        });
        Http.route(app, "GET", "/api/notifications", r -> {
            JsonNode items = Db.seed.path("notifications").path(r.user().path("id").asText());
            return J.o("items", items.isArray() ? items : J.a());
        });

        app.wsBeforeUpgrade("/ws", ctx -> {
            synchronized (Db.LOCK) {
                if (Db.byToken(ctx.queryParam("token")) == null) throw new UnauthorizedResponse();
            }
        });
        app.ws("/ws", ws -> {
            ws.onConnect(c -> {
                c.session.setIdleTimeout(Duration.ofHours(2));
                synchronized (Db.LOCK) {
                    ObjectNode u = Db.byToken(c.queryParam("token"));
                    if (u == null) { c.closeSession(); return; }
                    Sock s = new Sock(c, u.path("id").asText());
                    c.attribute("sock", s);
                    Sock.all.add(s);
                }
            });
            ws.onMessage(c -> {
                synchronized (Db.LOCK) {
                    Sock s = c.attribute("sock");
                    if (s != null) Sock.dispatch(s, c.message());
                }
            });
            ws.onClose(c -> {
                synchronized (Db.LOCK) {
                    Sock s = c.attribute("sock");
                    if (s == null || !Sock.all.remove(s)) return;
                    for (Consumer<Sock> h : onClose) h.accept(s);
                }
            });
        });

        for (String prefix : new String[]{"/games-art/", "/shopframes/", "/vipframes/", "/background-previews/"}) {
            app.get(prefix + "<name>", ctx -> ctx.contentType("image/png").result(image(ctx.path())));
        }
    }

    /** One solid circle per path, its colour taken from the path so that names tell apart. */
    static synchronized byte[] image(String path) throws Exception {
        byte[] b = images.get(path);
        if (b != null) return b;
        BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.getHSBColor((path.hashCode() & 0xffff) / 65536f, 0.6f, 0.95f));
        g.fillOval(4, 4, 88, 88);
        g.dispose();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bo);
        images.put(path, b = bo.toByteArray());
        return b;
    }
}
