package dev.a1chat.nat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class RoomsTest {
    @BeforeClass public static void server() throws Exception { Stub.start(); }

    private final List<Ws> opened = new CopyOnWriteArrayList<>();

    @Before public void signedOut() {
        Api.init(RuntimeEnvironment.getApplication());
        Api.setToken("");
    }

    @After public void closeSockets() { for (Ws w : opened) w.close(); }

    /** Signs in through the app, taps the room on the rooms tab and waits for the join. */
    static RoomActivity enter(String user, String room) throws Exception {
        MainActivity main = MainFlowTest.signIn(user, user + "1234");
        Screen.tap(main, room);
        Intent it = shadowOf(main).getNextStartedActivity();
        RoomActivity a = Robolectric.buildActivity(RoomActivity.class, it).setup().get();
        Stub.until(() -> Screen.find(a, "قعدة صوت") != null);
        return a;
    }

    /** Another user's socket (the app's own client), joined to the room; frames land in got. */
    Ws other(String user, String room, List<JSONObject> got) throws Exception {
        String token = Api.call("POST", "/api/auth/login", Social.o("username", user, "password", user + "1234")).optString("token");
        Ws w = new Ws(new Ws.Listener() {
            public void onText(String s) { try { got.add(new JSONObject(s)); } catch (Exception ignored) {} }
            public void onClose() {}
        });
        w.connect("/ws?token=" + token);
        opened.add(w);
        w.sendText("{\"t\":\"join\",\"id\":0,\"roomId\":\"" + room + "\"}");
        waitFor(got, "ack", 0);
        return w;
    }

    /** Waits for a frame: an ack by id (Integer) or an event by name (String). */
    static JSONObject waitFor(List<JSONObject> got, String t, Object key) throws Exception {
        JSONObject[] hit = new JSONObject[1];
        Stub.until(() -> {
            for (JSONObject m : got) {
                boolean ok = "ack".equals(t) ? m.optString("t").equals("ack") && m.optInt("id", -1) == (Integer) key
                        : m.optString("t").equals("ev") && m.optString("ev").equals(key);
                if (ok) { hit[0] = m; got.remove(m); return true; }
            }
            return false;
        });
        return hit[0];
    }

    /** Lets a frame pass, so that lists lay out their new rows. */
    static boolean frame() {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        return true;
    }

    static boolean shows(android.app.Activity a, String text) {
        for (TextView t : Screen.texts(a)) if (t.isShown() && t.getText().toString().equals(text)) return true;
        return false;
    }

    @Test public void joiningShowsSeededSeatsAndRoomName() throws Exception {
        RoomActivity a = enter("sara", "ركن الألعاب");
        String screen = Screen.all(a);
        assertTrue(screen, screen.contains("ركن الألعاب") && screen.contains("ID: 5002"));
        assertTrue(screen, shows(a, "1") && shows(a, "10") && !shows(a, "11"));
        assertTrue(screen, screen.contains("👁 1"));
    }

    @Test public void sentChatLineComesBackInTheList() throws Exception {
        RoomActivity a = enter("omar", "قعدة هادية");
        EditText field = null;
        for (TextView t : Screen.texts(a)) if (t instanceof EditText) field = (EditText) t;
        field.setText("  مساء الخير يا جماعة ");
        Screen.tap(a, "➤");
        Stub.until(() -> frame() && Screen.find(a, "مساء الخير يا جماعة") != null);
        assertEquals("", field.getText().toString());
        assertNotNull(Screen.find(a, "عمر"));
    }

    @Test public void takingSeatPutsMeInItAndLockedSeatRefusesMe() throws Exception {
        List<JSONObject> got = new CopyOnWriteArrayList<>();
        Ws owner = other("omar", "r3", got);
        RoomActivity a = enter("sara", "قعدة هادية");
        Screen.tap(a, "1");
        Stub.until(() -> shows(a, "سارة") && !shows(a, "1"));
        owner.sendText("{\"t\":\"seat_lock\",\"id\":5,\"roomId\":\"r3\",\"index\":1}");
        Stub.until(() -> Screen.find(a, "🔒") != null);
        Screen.tap(a, "2");
        assertEquals("الميك ده مقفول من الإدارة 🔒", ShadowToast.getTextOfLatestToast());
        assertTrue(shows(a, "2"));
    }
}
