/*
 * Robolectric tests for profiles, friends, direct messages and wallet top-ups, run against the
 * stub server. Some setup and checks go straight through Api with a user's token. The screens
 * themselves are reached by signing in through MainFlowTest and following the intents each tap
 * records. The token is reset between a direct API step and a UI sign-in, so each part acts as the
 * intended user.
 */
package dev.a1chat.nat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SocialTest {
    /**
     * These are user ids passed as the profile's uid extra and as the userId of a direct message.
     */
    static final String SARA = "2b7e151628aed2a6", LAILA = "c4d2e8b07a6f1935";

    @BeforeClass public static void server() throws Exception { Stub.start(); }

    @Before public void signedOut() {
        Api.init(RuntimeEnvironment.getApplication());
        // Every test begins with a fresh Api and no token.
        Api.setToken("");
    }

    /**
     * Takes the intent that from just started, checks its target class, then builds and sets up
     * that activity. It returns the controller so a test can still drive the activity's lifecycle.
     */
    static <T extends Activity> ActivityController<T> started(Activity from, Class<T> cls) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(cls, i).setup();
    }

    static <T extends Activity> T next(Activity from, Class<T> cls) {
        return started(from, cls).get();
    }

    static Social.Profile profile(String uid) {
        // A profile can be opened straight from a uid, without going through any screen that links
        // to it.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), Social.Profile.class).putExtra("uid", uid);
        return Robolectric.buildActivity(Social.Profile.class, i).setup().get();
    }

    static EditText field(Activity a) {
        // Returns the first EditText in the view tree; the screens used here each have only one.
        for (TextView t : Screen.texts(a)) if (t instanceof EditText) return (EditText) t;
        throw new AssertionError("no field");
    }

    static String login(String u) throws Exception {
        // Returns the session token. optString yields an empty string when the reply has no token,
        // which leaves the caller signed out.
        return Api.call("POST", "/api/auth/login", Social.o("username", u, "password", u + "1234")).optString("token");
    }

    @Test public void addingSeededUserAsFriendTurnsButtonAndListsThem() throws Exception {
        MainActivity main = MainFlowTest.signIn("omar", "omar1234");
        Social.Profile p = profile(SARA);
        Stub.until(() -> Screen.find(p, "ضيفه صاحب") != null);
        String shown = Screen.all(p);
        // The profile is checked against the seeded user's name, handle, numeric ID and VIP level,
        // all in one screen dump.
        assertTrue(shown, shown.contains("سارة") && shown.contains("@sara") && shown.contains("ID 100002") && shown.contains("VIP 3"));
        Screen.tap(p, "ضيفه صاحب");
        Stub.until(() -> Screen.find(p, "شيل من الأصحاب") != null);
        // Once the friend is added, the add button must be replaced, not merely joined by a remove
        // button.
        assertNull(Screen.find(p, "ضيفه صاحب"));

        Screen.tap(main, "الأصحاب");
        // The controller is kept so the list can be paused and resumed after the removal below.
        ActivityController<Social.Friends> fc = started(main, Social.Friends.class);
        Social.Friends friends = fc.get();
        Stub.until(() -> Screen.find(friends, "@sara") != null);
        // Her card opens her profile, where removing her brings the list back to empty.
        Screen.tap(friends, "@sara");
        Social.Profile again = next(friends, Social.Profile.class);
        Stub.until(() -> Screen.find(again, "شيل من الأصحاب") != null);
        Screen.tap(again, "شيل من الأصحاب");
        Stub.until(() -> Screen.find(again, "ضيفه صاحب") != null);
        // The list does not learn about the removal on its own. Pausing and resuming it makes it
        // load again and show the empty-list text.
        fc.pause().resume();
        Stub.until(() -> Screen.find(friends, "لسه مالكش أصحاب") != null);
        assertNull(Screen.find(friends, "@sara"));
    }

    @Test public void myOwnProfileHasNoFriendButtonAndUnknownUserShowsError() throws Exception {
        MainActivity main = MainFlowTest.signIn("nour", "nour1234");
        Screen.tap(main, "حسابي");
        Stub.until(() -> Screen.find(main, "بروفايلي") != null);
        Screen.tap(main, "بروفايلي");
        Social.Profile mine = next(main, Social.Profile.class);
        Stub.until(() -> Screen.find(mine, "@nour") != null);
        // The user's own profile shows neither friend button.
        assertNull(Screen.find(mine, "ضيفه صاحب"));
        assertNull(Screen.find(mine, "شيل من الأصحاب"));

        // An id with no matching user shows the not-found message instead of a profile.
        Social.Profile none = profile("nobody");
        Stub.until(() -> Screen.find(none, "المستخدم مش موجود") != null);
    }

    @Test public void messageSentInConversationIsThereWhenOpenedAgain() throws Exception {
        Api.setToken(login("sara"));
        // Sara sends the message through the API with her own token. The token is then cleared, so
        // Laila can sign in through the screens.
        Api.call("POST", "/api/dm/send", Social.o("userId", LAILA, "text", "أهلاً يا ليلى"));
        Api.setToken("");
        MainActivity main = MainFlowTest.signIn("laila", "laila1234");
        Screen.tap(main, "الرسايل");
        Social.DmList dm = next(main, Social.DmList.class);
        Stub.until(() -> Screen.find(dm, "أهلاً يا ليلى") != null);
        // The thread preview carries an unread badge with a count of 1.
        assertTrue(Screen.find(dm, "أهلاً يا ليلى").getText().toString().contains("🔴 1"));

        Screen.tap(dm, "سارة");
        Stub.until(() -> Screen.find(dm, "سارة: أهلاً يا ليلى") != null);
        // An empty text is not sent.
        field(dm).setText("   ");
        // Sending a blank text must not reach the server, which the transcript check below
        // confirms.
        Screen.tap(dm, "ابعت");
        field(dm).setText("ردّ من ليلى");
        Screen.tap(dm, "ابعت");
        Stub.until(() -> Screen.find(dm, "انت: ردّ من ليلى") != null);

        Screen.tap(dm, "← رجوع");
        // Back in the thread list, the reply is now the preview and the back button is gone.
        Stub.until(() -> Screen.find(dm, "ردّ من ليلى") != null && Screen.find(dm, "← رجوع") == null);
        // Opening the thread marked it read, so no unread badge is left anywhere.
        assertFalse(Screen.all(dm), Screen.all(dm).contains("🔴"));
        Screen.tap(dm, "سارة");
        Stub.until(() -> Screen.find(dm, "انت: ردّ من ليلى") != null);
        // Sara's message and the answer, and nothing from the empty send.
        assertEquals("سارة: أهلاً يا ليلى\nانت: ردّ من ليلى\n", Screen.all(dm).replaceAll("(?m)^(?!سارة: |انت: ).*\n", ""));

        // Sara reads the answer in her own list, unread.
        Api.setToken(login("sara"));
        JSONObject t = Api.call("GET", "/api/dm", null).getJSONArray("threads").getJSONObject(0);
        assertEquals("ردّ من ليلى", t.getString("last"));
        // For Sara, the same thread now shows Laila's reply as its last message, with 1 unread.
        assertEquals(1, t.getInt("unread"));
    }

    @Test public void topUpRequestFromWalletIsPendingForAdmin() throws Exception {
        MainActivity main = MainFlowTest.signIn("sara", "sara1234");
        Screen.tap(main, "المحفظة");
        Social.Wallet w = next(main, Social.Wallet.class);
        Stub.until(() -> Screen.find(w, "إنستاباي") != null);
        // Sara's seeded balance appears on the wallet screen as 20,000.
        assertTrue(Screen.all(w).contains("رصيدك: 20,000"));
        Screen.tap(w, "ابعت طلب الشحن");
        // Submitting before a package and a payment method are chosen is refused with a toast,
        // with no wait.
        assertEquals("اختار الباقة وطريقة الدفع", ShadowToast.getTextOfLatestToast());

        // A radio button checks itself on a click, with no listener of its own.
        Screen.find(w, "5,000").performClick();
        Screen.find(w, "إنستاباي").performClick();
        field(w).setText("01012345678 سارة");
        Screen.tap(w, "صورة الإيصال");
        // Tapping the receipt button starts a GET_CONTENT picker for a result, and that recorded
        // intent is answered below.
        Intent pick = shadowOf(w).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Uri img = Uri.parse("content://test/receipt.png");
        // A real 40x30 PNG is served for the content URI, so whatever reads the picked image gets
        // valid image bytes.
        android.graphics.Bitmap bm = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        bm.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(w.getContentResolver()).registerInputStream(img, new ByteArrayInputStream(png.toByteArray()));
        // The pick result is delivered to the same request intent, carrying the image URI as its
        // data.
        shadowOf(w).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(img));
        Stub.until(() -> Screen.find(w, "الإيصال اتضاف") != null);
        Screen.tap(w, "ابعت طلب الشحن");
        Stub.until(() -> "طلب الشحن اتبعت وهيتراجع".equals(ShadowToast.getTextOfLatestToast()));

        Api.setToken(login("nour"));
        // Nour is signed in as an admin account. The admin list must hold exactly this one
        // request, pending, for 5000 coins, with the chosen method and a receipt attached.
        JSONArray all = Api.call("GET", "/api/admin/topups", null).getJSONArray("topups");
        assertEquals(1, all.length());
        JSONObject t = all.getJSONObject(0);
        assertEquals("sara", t.getString("username"));
        assertEquals("pending", t.getString("status"));
        assertEquals(5000, t.getLong("coins"));
        assertEquals("إنستاباي", t.getString("method"));
        assertTrue(t.getBoolean("hasReceipt"));
    }
}
