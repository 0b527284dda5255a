/*
 * Checks the voice rooms end to end: a user signs in through the app's screens and enters a room,
 * while other users join the same room on raw sockets that collect every frame into a list.
 * waitFor() polls such a list for an ack or an event and removes what it finds, so later waits see
 * only newer frames. Some tests drive only the sockets or REST calls to check seat, gift and
 * settings rules on the server side; others swap the TLS defaults or audio shadows to steer the
 * app's own connections and microphone. leave() closes every socket a test opened and destroys
 * every room screen built by enter().
 */
package dev.a1chat.nat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;

/**
 * Every test runs on a 411 by 891 dp screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class RoomsTest {
    @BeforeClass public static void server() throws Exception { Stub.start(); }

    /**
     * Sockets opened by the current test; the list can be changed while being read, and leave()
     * closes them all.
     */
    private final List<Ws> opened = new CopyOnWriteArrayList<>();
    /**
     * Static because the static enter() adds to it; leave() clears it after each test.
     */
    private static final List<ActivityController<RoomActivity>> rooms = new ArrayList<>();

    @Before public void signedOut() {
        Api.init(RuntimeEnvironment.getApplication());
        Api.setToken("");
    }

    @After public void leave() {
        for (Ws w : opened) w.close();
        for (ActivityController<RoomActivity> c : rooms) c.pause().stop().destroy();
        rooms.clear();
    }

    /** Signs in through the app, taps the room on the rooms tab and waits for the join. */
    static RoomActivity enter(String user, String room) throws Exception {
        // Signs in through the main screen, then takes the room intent that tapping the room's
        // name started and builds the room from it.
        MainActivity main = MainFlowTest.signIn(user, user + "1234");
        Screen.tap(main, room);
        Intent it = shadowOf(main).getNextStartedActivity();
        ActivityController<RoomActivity> c = Robolectric.buildActivity(RoomActivity.class, it).setup();
        rooms.add(c);
        RoomActivity a = c.get();
        // The room screen counts as built once "قعدة صوت" appears on it.
        Stub.until(() -> Screen.find(a, "قعدة صوت") != null);
        return a;
    }

    /** Another user's socket (the app's own client), joined to the room; frames land in got. */
    Ws other(String user, String room, List<JSONObject> got) throws Exception {
        // This user logs in over REST only, so the Api's token becomes theirs for later REST calls
        // in the same test.
        String token = Api.call("POST", "/api/auth/login", Social.o("username", user, "password", user + "1234")).optString("token");
        Ws w = new Ws(new Ws.Listener() {
            // Frames that are not JSON are dropped; the list is filled from the socket's own
            // thread.
            public void onText(String s) { try { got.add(new JSONObject(s)); } catch (Exception ignored) {} }
            public void onClose() {}
        });
        w.connect("/ws?token=" + token);
        opened.add(w);
        // The join uses id 0, which is why the ack waited for just after carries id 0.
        w.sendText("{\"t\":\"join\",\"id\":0,\"roomId\":\"" + room + "\"}");
        waitFor(got, "ack", 0);
        return w;
    }

    /** Waits for a frame: an ack by id (Integer) or an event by name (String). */
    static JSONObject waitFor(List<JSONObject> got, String t, Object key) throws Exception {
        // A key is an Integer id for "ack" and an event name otherwise: waitFor(got, "ack", 0)
        // matches {"t":"ack","id":0}, while waitFor(got, "ev", "gift") matches a frame with t "ev"
        // and ev "gift".
        return waitFor(got, m -> "ack".equals(t) ? m.optString("t").equals("ack") && m.optInt("id", -1) == (Integer) key
                : m.optString("t").equals("ev") && m.optString("ev").equals(key));
    }

    static JSONObject waitFor(List<JSONObject> got, java.util.function.Predicate<JSONObject> ok) throws Exception {
        JSONObject[] hit = new JSONObject[1];
        Stub.until(() -> {
            // The first matching frame is removed from the list, so the next wait with the same
            // test cannot return it again.
            for (JSONObject m : got) if (ok.test(m)) { hit[0] = m; got.remove(m); return true; }
            return false;
        });
        return hit[0];
    }

    static JSONArray seatsEv(JSONObject m) {
        // Returns null for any other event or for a seats event without data.
        JSONObject d = "seats".equals(m.optString("ev")) ? m.optJSONObject("data") : null;
        return d == null ? null : d.optJSONArray("seats");
    }

    /** Lets a frame pass, so that lists lay out their new rows. */
    static boolean frame() {
        // Runs the main looper for 20 ms and always returns true, so it can lead a condition
        // joined with &&.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        return true;
    }

    static boolean shows(android.app.Activity a, String text) {
        // Matches whole texts only, so shows(a, "1") does not match "10" or "11".
        for (TextView t : Screen.texts(a)) if (t.isShown() && t.getText().toString().equals(text)) return true;
        return false;
    }

    @Test public void joiningShowsSeededSeatsAndRoomName() throws Exception {
        RoomActivity a = enter("sara", "ركن الألعاب");
        String screen = Screen.all(a);
        // The screen must show the room's name and its display id.
        assertTrue(screen, screen.contains("ركن الألعاب") && screen.contains("ID: 5002"));
        // Seats labelled 1 to 10 are shown and no eleventh exists.
        assertTrue(screen, shows(a, "1") && shows(a, "10") && !shows(a, "11"));
        assertTrue(screen, screen.contains("👁 1"));
    }

    @Test public void sentChatLineComesBackInTheList() throws Exception {
        RoomActivity a = enter("omar", "قعدة هادية");
        EditText field = null;
        for (TextView t : Screen.texts(a)) if (t instanceof EditText) field = (EditText) t;
        // The spaces around the message must not come back in the list, and the field must be
        // empty after sending.
        field.setText("  مساء الخير يا جماعة ");
        Screen.tap(a, "➤");
        Stub.until(() -> frame() && Screen.find(a, "مساء الخير يا جماعة") != null);
        assertEquals("", field.getText().toString());
        // The sender's display name appears next to the line.
        assertNotNull(Screen.find(a, "عمر"));
    }

    @Test public void takingSeatPutsMeInItAndLockedSeatRefusesMe() throws Exception {
        List<JSONObject> got = new CopyOnWriteArrayList<>();
        // omar's socket joins first and acts as the owner who locks a seat.
        Ws owner = other("omar", "r3", got);
        RoomActivity a = enter("sara", "قعدة هادية");
        Screen.tap(a, "1");
        // Taking seat "1" puts sara's name there in place of the label.
        Stub.until(() -> shows(a, "سارة") && !shows(a, "1"));
        // Seat indexes start at 0, so index 1 is the seat labelled "2".
        owner.sendText("{\"t\":\"seat_lock\",\"id\":5,\"roomId\":\"r3\",\"index\":1}");
        Stub.until(() -> Screen.find(a, "🔒") != null);
        Screen.tap(a, "2");
        // The locked seat is refused at once with a toast, and its label stays in place.
        assertEquals("الميك ده مقفول من الإدارة 🔒", ShadowToast.getTextOfLatestToast());
        assertTrue(shows(a, "2"));
    }

    /** Taps the view that reads exactly so inside a dialog's (or any) view tree. */
    static void tapIn(android.view.View root, String text) {
        // Only an exact text match counts; the tap goes to the nearest ancestor that has a click
        // listener.
        for (TextView t : Screen.texts(root, new java.util.ArrayList<>())) {
            if (!t.getText().toString().equals(text)) continue;
            android.view.View v = t;
            while (!v.hasOnClickListeners() && v.getParent() instanceof android.view.View) v = (android.view.View) v.getParent();
            v.performClick();
            return;
        }
        throw new AssertionError("no " + text);
    }

    /** Opens the gift sheet, tapping again while the gift list still loads. */
    static android.view.View giftSheet(RoomActivity a) throws Exception {
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        // Taps 🎁 again on each poll until a dialog newer than the one before is showing.
        Stub.until(() -> {
            frame();
            Screen.tap(a, "🎁");
            return ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing();
        });
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    @Test public void ownerInvitesUserIntoTheChosenSeat() throws Exception {
        List<JSONObject> got = new CopyOnWriteArrayList<>();
        other("laila", "r3", got);
        RoomActivity a = enter("omar", "قعدة هادية");
        // Waits for profile and gifts, so the seat tap below opens the owner's dialog.
        loaded(a);
        Screen.tap(a, "5");
        // Tapping the empty seat labelled "5" lists users; picking laila puts her in index 4.
        tapIn(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "ليلى");
        JSONArray seats = seatsEv(waitFor(got, m -> seatsEv(m) != null));
        assertEquals("laila", seats.getJSONObject(4).getString("username"));
        Stub.until(() -> shows(a, "ليلى") && !shows(a, "5"));
    }

    /** Waits until my profile and the gifts have loaded (the sheet opens only then), and closes the sheet. */
    static void loaded(RoomActivity a) throws Exception {
        giftSheet(a);
        ShadowDialog.getLatestDialog().dismiss();
    }

    @Test public void giftToSeatedUserCostsMeItsPriceAndReachesTheirSocket() throws Exception {
        List<JSONObject> got = new CopyOnWriteArrayList<>();
        Ws nour = other("nour", "r2", got);
        // Joining r2 as nour first brings a developer_entrance event that carries an asset path.
        assertEquals("/developer-entrance.mp4", waitFor(got, "ev", "developer_entrance").getJSONObject("data").getString("asset"));
        // nour sits in index 0 so that sara can pick her as a gift receiver.
        nour.sendText("{\"t\":\"seat\",\"id\":1,\"index\":0}");
        RoomActivity a = enter("sara", "ركن الألعاب");
        Stub.until(() -> shows(a, "نور"));
        android.view.View sheet = giftSheet(a);
        // Picks the cake gift, a count of 5 and sends.
        tapIn(sheet, "تورتة");
        tapIn(sheet, "×5");
        tapIn(sheet, "إرسال");
        JSONObject g = waitFor(got, "ev", "gift").getJSONObject("data");
        assertEquals("a1_cake", g.getString("giftId"));
        // The gift is addressed to nour's id, and the count of 5 arrives as chosen.
        assertEquals("8f3c3a69fdbe377d", g.getString("toId"));
        assertEquals(5, g.getInt("count"));
        assertTrue(g.getString("ledgerId").length() > 0);
        // nour's socket also gets a coins event with the balance after the gift.
        assertEquals(500250, waitFor(got, "ev", "coins").getJSONObject("data").getLong("coins"));
        Stub.until(() -> frame() && Screen.find(a, "تورتة ×5 لـ نور") != null);
        android.view.View again = giftSheet(a);
        // Reopening the sheet shows sara's balance after the gift was paid.
        assertNotNull(findIn(again, "🪙 19750"));
    }

    static TextView findIn(android.view.View root, String text) {
        // First exact match in the tree, or null.
        for (TextView t : Screen.texts(root, new java.util.ArrayList<>())) if (t.getText().toString().equals(text)) return t;
        return null;
    }

    @Test public void renameByOwnerShowsInNextRoomsInfo() throws Exception {
        RoomActivity a = enter("omar", "قعدة هادية");
        Screen.tap(a, "⚙️");
        Stub.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        // The first item of the settings list opens the rename prompt, whose view is the EditText.
        shadowOf(settings).clickOnItem(0);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText("قعدة عمر");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The toast "تم" marks the rename as done before the REST check.
        Stub.until(() -> "تم".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject info = Api.call("GET", "/api/rooms/info?roomId=r3", null);
        assertEquals("قعدة عمر", info.getString("name"));
        // The room is renamed back, since other tests in this class enter it by that name.
        Api.call("POST", "/api/rooms/customize", Social.o("roomId", "r3", "name", "قعدة هادية"));
    }

    static void appSocketOpen() throws Exception {
        // Reads App's private static gws socket through reflection and waits until it exists and
        // is open.
        java.lang.reflect.Field f = App.class.getDeclaredField("gws");
        f.setAccessible(true);
        Stub.until(() -> { try { Ws w = (Ws) f.get(null); return w != null && w.isOpen(); } catch (Exception e) { return false; } });
    }

    @Test public void giftBannerReachesAppSocketOnNonRoomScreen() throws Exception {
        MainActivity main = MainFlowTest.signIn("nour", "nour1234");
        appSocketOpen();
        List<JSONObject> got = new CopyOnWriteArrayList<>();
        other("omar", "r1", got);
        Ws laila = other("laila", "r1", got);
        // laila sends a gift in r1 while nour is on the main screen; the banner must still reach
        // nour through the app socket.
        laila.sendText("{\"t\":\"gift\",\"id\":3,\"giftId\":\"a1_candy\",\"count\":1,\"toUserId\":\"9a1f6c0e53b8d472\",\"expectedCost\":10,\"requestId\":\"n1\"}");
        Stub.until(() -> Screen.find(main, "ليلى بعت حلاوة لـ عمر") != null);
    }

    @Test public void appSocketOpensOnceForScreensResumedDuringItsConnectAndClosesWhenTheyAllStop() throws Exception {
        MainFlowTest.signIn("omar", "omar1234");
        appSocketOpen();
        // Closes the app socket and waits until the server no longer lists omar online, so the
        // test starts from no connection.
        App.closeSocket();
        Stub.until(() -> !AdminTest.online("omar"));
        java.lang.reflect.Field started = App.class.getDeclaredField("started");
        started.setAccessible(true);
        // Resets App's started counter of resumed screens to 0 by reflection.
        started.set(null, 0);
        // the socket's connect waits in its host name check until both screens have stopped
        HostnameVerifier real = HttpsURLConnection.getDefaultHostnameVerifier();
        CountDownLatch stopped = new CountDownLatch(1);
        HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> {
            // Only the host chat.example is held until the latch opens; an interrupt makes the
            // check fail.
            try { if (host.equals("chat.example")) stopped.await(); } catch (InterruptedException e) { return false; }
            return real.verify(host, session);
        });
        try {
            ActivityController<MainActivity> one = Robolectric.buildActivity(MainActivity.class).setup(), two = Robolectric.buildActivity(MainActivity.class).setup();
            // Both screens resume, which asks for the socket, and then stop while the connect is
            // still held.
            one.pause().stop();
            two.pause().stop();
            stopped.countDown();
            // the connect ends after the app went to the background; the main looper has not run since
            for (long end = System.currentTimeMillis() + 60000; !AdminTest.online("omar"); Thread.sleep(20)) assertTrue(System.currentTimeMillis() < end);
            // Once the looper runs, the socket must close again, since no screen is started.
            Stub.until(() -> !AdminTest.online("omar"));
        } finally {
            // The real verifier is put back even when an assertion fails.
            HttpsURLConnection.setDefaultHostnameVerifier(real);
        }
    }

    @Test public void roomClosedDuringItsConnectLeavesNoSocketOpen() throws Exception {
        MainActivity main = MainFlowTest.signIn("laila", "laila1234");
        Screen.tap(main, "قعدة هادية");
        // The room is only created and then destroyed at once, so its connect is still running
        // when it closes.
        ActivityController<RoomActivity> c = Robolectric.buildActivity(RoomActivity.class, shadowOf(main).getNextStartedActivity()).create();
        c.destroy();
        java.lang.reflect.Field ws = RoomActivity.class.getDeclaredField("ws");
        ws.setAccessible(true);
        Stub.until(() -> {
            // Passes once the room's ws field holds a socket that is not open.
            try { Ws w = (Ws) ws.get(c.get()); return w != null && !w.isOpen(); } catch (IllegalAccessException e) { throw new AssertionError(e); }
        });
    }

    @Test public void giftsLoadOnARetryAfterTheFirstLoadFailed() throws Exception {
        // laila sits in r3 on her own socket during this test.
        other("laila", "r3", new CopyOnWriteArrayList<>());
        MainActivity main = MainFlowTest.signIn("omar", "omar1234");
        Screen.tap(main, "قعدة هادية");
        Intent it = shadowOf(main).getNextStartedActivity();
        // the REST calls meet a certificate that nothing trusts while the room opens; its socket still joins
        SSLContext refusing = SSLContext.getInstance("TLS");
        refusing.init(null, new TrustManager[] { new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] c, String t) {}
            // Every server certificate is rejected, so the room's REST calls fail while this
            // factory is the default.
            public void checkServerTrusted(X509Certificate[] c, String t) throws CertificateException { throw new CertificateException("not trusted"); }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        } }, null);
        SSLSocketFactory real = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(refusing.getSocketFactory());
        RoomActivity a;
        try {
            ActivityController<RoomActivity> c = Robolectric.buildActivity(RoomActivity.class, it).setup();
            rooms.add(c);
            a = c.get();
            Stub.until(() -> Screen.find(a, "قعدة صوت") != null);
            // Gives the room's first loads time to run and fail before the real factory comes
            // back.
            Thread.sleep(500);
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(real);
        }
        // The gift sheet must still open, because loaded() keeps tapping until the gifts are
        // fetched again.
        loaded(a);
    }

    @Test public void entranceSkippedWhileTheGamePanelShowsLeavesTheRoomScreen() throws Exception {
        RoomActivity a = enter("sara", "ركن الألعاب");
        // nour joining r2 brings up an entrance on sara's screen with a "تخطي ×" skip button.
        other("nour", "r2", new CopyOnWriteArrayList<>());
        Stub.until(() -> frame() && Screen.find(a, "تخطي ×") != null);
        Stub.until(() -> {
            Screen.tap(a, "🎮");
            return App.gameDlg != null && App.gameDlg.isShowing();
        });
        // The skip is tapped while the games panel is still showing.
        Screen.tap(a, "تخطي ×");
        App.gameDlg.dismiss();
        // The skip button must be gone after the panel closes.
        assertNull(Screen.find(a, "تخطي ×"));
    }

    /** The host's stand-ins for the device: a loud microphone and an Opus codec that passes bytes through. */
    static void fakeAudio() {
        // Grants the microphone permission so recording is allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInByteArray(byte[] b, int off, int n, boolean blocking) {
                try { Thread.sleep(20); } catch (InterruptedException e) { return 0; }
                // Fills each pair of bytes with the same two values and sleeps 20 ms per read, so
                // the source runs at a steady pace.
                for (int i = off; i + 1 < off + n; i += 2) { b[i] = 0x10; b[i + 1] = 0x27; }
                return n;
            }
        });
        ShadowMediaCodec.addEncoder("audio/opus", new ShadowMediaCodec.CodecConfig(1920, 1920, (in, out) -> {
            byte[] pkt = new byte[40];
            // Copies up to 40 input bytes into a 40-byte packet; fewer bytes leave the rest of it
            // zero.
            in.get(pkt, 0, Math.min(40, in.remaining()));
            out.put(pkt);
        }));
        ShadowMediaCodec.addDecoder("audio/opus", new ShadowMediaCodec.CodecConfig(1920, 1920, (in, out) -> {
            while (out.remaining() >= 2) out.put((byte) 0x10).put((byte) 0x27);
        }));
    }

    @Test public void voiceFramesGoFromMicToOtherSocketAndBackToPlayer() throws Exception {
        fakeAudio();
        List<JSONObject> got = new CopyOnWriteArrayList<>();
        Ws laila = other("laila", "r2", got);
        // laila takes index 1 and opens her voice; only the second ack is awaited.
        laila.sendText("{\"t\":\"seat\",\"id\":1,\"index\":1}");
        laila.sendText("{\"t\":\"voice_status\",\"id\":2,\"open\":true}");
        waitFor(got, "ack", 2);
        RoomActivity a = enter("sara", "ركن الألعاب");
        loaded(a);
        Screen.tap(a, "1");
        // sara picks seat "1" and confirms the sit action in its dialog.
        tapIn(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "🪑 اقعد عليه");
        Stub.until(() -> shows(a, "سارة"));
        Screen.tap(a, "🎤");
        // Tapping 🎤 starts sending; laila's socket gets a voice event with a non-empty payload.
        JSONObject v = waitFor(got, "ev", "voice").getJSONObject("data");
        assertEquals("2b7e151628aed2a6", v.getString("from"));
        String d = v.getString("d");
        assertTrue(d.length() > 0);
        android.view.View ring = null;
        android.view.ViewGroup circle = (android.view.ViewGroup) a.seatCircle("c4d2e8b07a6f1935");
        // Finds the SpeechRing inside laila's seat circle on sara's screen.
        for (int i = 0; i < circle.getChildCount(); i++) if (circle.getChildAt(i) instanceof SpeechRing) ring = circle.getChildAt(i);
        android.view.View r = ring;
        Stub.until(() -> {
            // Sends the payload back on each poll until the ring shows, so sara's player must get
            // laila's frame.
            laila.sendText("{\"t\":\"voice\",\"d\":\"" + d + "\"}");
            return frame() && r.getVisibility() == android.view.View.VISIBLE;
        });
        // Stops the microphone before the test ends.
        Screen.tap(a, "🔴");
    }

    static String err(Ws w, List<JSONObject> got, int id, String frame) throws Exception {
        // Puts the id in front of the frame's first key, e.g. id 2 turns {"t":"seat_lock",...}
        // into {"id":2,"t":"seat_lock",...}; every brace gets it, and these frames have one.
        w.sendText(frame.replace("{", "{\"id\":" + id + ","));
        // Returns the ack's error text, or null when the action was accepted.
        return waitFor(got, "ack", id).optString("error", null);
    }

    @Test public void seatRulesRefuseTakenLockedAndNonManagerAndFreeOnLeave() throws Exception {
        List<JSONObject> o = new CopyOnWriteArrayList<>(), l = new CopyOnWriteArrayList<>();
        Ws omar = other("omar", "r3", o), laila = other("laila", "r3", l);
        // laila takes seat 5, then omar is refused it because it is taken.
        assertNull(err(laila, l, 1, "{\"t\":\"seat\",\"index\":5}"));
        assertEquals("الميك ده عليه حد", err(omar, o, 1, "{\"t\":\"seat\",\"index\":5}"));
        // laila cannot lock; omar locks seat 6, which refuses laila, and a second seat_lock from
        // omar lets laila take it.
        assertEquals("للمالك والأدمنز بس", err(laila, l, 2, "{\"t\":\"seat_lock\",\"index\":6}"));
        assertNull(err(omar, o, 2, "{\"t\":\"seat_lock\",\"index\":6}"));
        assertEquals("الميك ده مقفول من الإدارة 🔒", err(laila, l, 3, "{\"t\":\"seat\",\"index\":6}"));
        assertNull(err(omar, o, 3, "{\"t\":\"seat_lock\",\"index\":6}"));
        assertNull(err(laila, l, 4, "{\"t\":\"seat\",\"index\":6}"));
        // Waits for the seats event that has laila in 6; her old seat 5 is empty and 6 is no
        // longer locked.
        JSONObject seats = waitFor(o, m -> seatsEv(m) != null && !seatsEv(m).isNull(6)).getJSONObject("data");
        assertTrue(seats.getJSONArray("seats").isNull(5));
        assertEquals("laila", seats.getJSONArray("seats").getJSONObject(6).getString("username"));
        assertTrue(seats.getJSONArray("locked").toString().indexOf('6') < 0);
        // The list is cleared, so only seats events after the close can satisfy the last wait.
        o.clear();
        laila.close();
        // Closing laila's socket frees her seat.
        waitFor(o, m -> seatsEv(m) != null && seatsEv(m).isNull(6));
    }

    @Test public void giftRefusalsMoveNoCoinsAndRepeatedRequestChargesOnce() throws Exception {
        List<JSONObject> o = new CopyOnWriteArrayList<>(), l = new CopyOnWriteArrayList<>();
        other("omar", "r3", o);
        Ws laila = other("laila", "r3", l);
        String to = ",\"toUserId\":\"9a1f6c0e53b8d472\"";
        // Each refusal comes back as an error, from an expected cost of 20 for two teas, 100 boxes
        // costing 50000, or a VIP-only gift.
        assertEquals("سعر الهدية اتغير، جرّب تاني", err(laila, l, 1, "{\"t\":\"gift\",\"giftId\":\"a1_tea\",\"count\":2,\"expectedCost\":20,\"requestId\":\"a\"" + to + "}"));
        assertEquals("الكوينز مش كفاية", err(laila, l, 2, "{\"t\":\"gift\",\"giftId\":\"a1_box_love\",\"count\":100,\"expectedCost\":50000,\"requestId\":\"b\"" + to + "}"));
        assertEquals("الهدية دي حصرية للـVIP 🔒", err(laila, l, 3, "{\"t\":\"gift\",\"giftId\":\"a1_chest\",\"count\":1,\"expectedCost\":5000,\"requestId\":\"c\"" + to + "}"));
        String tea = "{\"t\":\"gift\",\"giftId\":\"a1_tea\",\"count\":2,\"expectedCost\":40,\"requestId\":\"d\"" + to + "}";
        laila.sendText(tea.replace("{", "{\"id\":4,"));
        // With expected cost 40, two teas are charged and the ack reports laila's new balance.
        assertEquals(19960, waitFor(l, "ack", 4).getLong("coins"));
        laila.sendText(tea.replace("{", "{\"id\":5,"));
        // Resending with the same requestId "d" reports the same balance, so it is charged once.
        assertEquals(19960, waitFor(l, "ack", 5).getLong("coins"));
        String token = Api.call("POST", "/api/auth/login", Social.o("username", "omar", "password", "omar1234")).optString("token");
        Api.setToken(token);
        // omar's balance after the single charge, read with his own token.
        assertEquals(20040, Api.call("GET", "/api/me", null).getJSONObject("user").getLong("coins"));
    }

    @Test public void roomSettingsNeedOwnerOrGrantedAdmin() throws Exception {
        Api.setToken(Api.call("POST", "/api/auth/login", Social.o("username", "laila", "password", "laila1234")).optString("token"));
        try {
            // laila, not owner or admin, is refused a background change in r2.
            Api.call("POST", "/api/rooms/customize", Social.o("roomId", "r2", "bg", "data:image/png;base64,AAAA"));
            throw new AssertionError("not refused");
        } catch (Api.ApiEx e) {
            assertEquals("للمالك والأدمنز بس", e.getMessage());
        }
        String laila = Api.token();
        Api.setToken(Api.call("POST", "/api/auth/login", Social.o("username", "sara", "password", "sara1234")).optString("token"));
        // sara grants laila admin in r2, and laila's saved token then succeeds.
        Api.call("POST", "/api/rooms/admins", Social.o("roomId", "r2", "username", "laila", "action", "grant"));
        Api.setToken(laila);
        Api.call("POST", "/api/rooms/customize", Social.o("roomId", "r2", "bg", "data:image/png;base64,AAAA"));
        JSONObject info = Api.call("GET", "/api/rooms/info?roomId=r2", null);
        assertEquals("data:image/png;base64,AAAA", info.getString("bg"));
        // The info lists laila as the room's first admin, with the new background.
        assertEquals("laila", info.getJSONArray("admins").getJSONObject(0).getString("username"));
    }

    @Test public void unknownRoomClosesTheScreen() throws Exception {
        MainFlowTest.signIn("sara", "sara1234");
        // r9 is a room id that does not exist.
        Intent it = new Intent(RuntimeEnvironment.getApplication(), RoomActivity.class).putExtra("id", "r9").putExtra("name", "x");
        ActivityController<RoomActivity> c = Robolectric.buildActivity(RoomActivity.class, it).setup();
        rooms.add(c);
        // The screen finishes itself and a toast says the room was not found.
        Stub.until(() -> c.get().isFinishing());
        assertEquals("الغرفة مش موجودة", ShadowToast.getTextOfLatestToast());
    }
}
