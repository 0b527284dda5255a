/*
 * Robolectric UI tests for the shop's bag and store pages, run against the stub server, with one
 * last test that calls the shop API directly. Each screen test signs in, opens a page from the
 * account tab through open, then drives it by its visible texts and waits on the server's replies
 * with Stub.until. Every purchase or equip is checked twice: once by what the screen shows and
 * once by what /api/me returns. The dialog helper confirm lets a test click the positive button
 * with or without ticking the dialog's check box.
 */
package dev.a1chat.nat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShopTest {
    /**
     * The stub server is started once for the whole class, and every test here reaches it through
     * Api.
     */
    @BeforeClass public static void server() throws Exception { Stub.start(); }

    @Before public void signedOut() {
        // Each test starts signed out, with a fresh Api bound to the test application, an empty
        // token and the admin flag cleared, so nothing from an earlier test carries over.
        Api.init(RuntimeEnvironment.getApplication());
        Api.setToken("");
        Nav.isAdmin = false;
    }

    /** Signs in, opens the account tab and taps its entry; returns the page it starts. */
    static <T extends Activity> T open(String user, String entry, Class<T> cls) throws Exception {
        // Seeded users sign in with their name followed by 1234, for example sara and sara1234.
        MainActivity main = MainFlowTest.signIn(user, user + "1234");
        Screen.tap(main, "حسابي");
        // The entry is polled for because it only appears once the account tab has loaded.
        Stub.until(() -> Screen.find(main, entry) != null);
        Screen.tap(main, entry);
        // The tap only records an intent. The page is then built by hand from that same intent,
        // after checking which class it targets, so any extras reach the new activity.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    static long coins() throws Exception {
        // Reads the balance from the server rather than from the screen, so tests can compare the
        // two.
        return Api.call("GET", "/api/me", null).getJSONObject("user").getLong("coins");
    }

    /** The button in the row that shows the text. */
    static Button beside(Activity a, String text) {
        // Starting from the text's own view, each ancestor group is scanned for a Button child,
        // and the first one found is returned. That is the button of the nearest row holding the
        // text.
        for (View v = Screen.find(a, text); v.getParent() instanceof ViewGroup; ) {
            ViewGroup g = (ViewGroup) v.getParent();
            for (int i = 0; i < g.getChildCount(); i++) if (g.getChildAt(i) instanceof Button) return (Button) g.getChildAt(i);
            v = g;
        }
        throw new AssertionError("no button beside " + text);
    }

    /** Taps the dialog's confirm button, ticking its box first when asked. */
    static void confirm(AlertDialog d, boolean tick) {
        if (tick) {
            // Every CheckBox in the dialog is ticked before the confirm click, since the purchase
            // only goes through with the box ticked.
            for (TextView t : Screen.texts(d.getWindow().getDecorView(), new ArrayList<>())) if (t instanceof CheckBox) ((CheckBox) t).setChecked(true);
        }
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test public void equippingAFrameFromTheBagShowsItEquippedAfterTheReload() throws Exception {
        Shop2.Bag bag = open("sara", "الحقيبة", Shop2.Bag.class);
        Stub.until(() -> Screen.find(bag, "إطار VIP 3") != null);
        // The screen dump is the failure message, so a missing second item shows what was listed
        // instead.
        assertNotNull(Screen.all(bag), Screen.find(bag, "وردة"));
        Screen.tap(bag, "جهّز");
        Stub.until(() -> Screen.find(bag, "شيل الإطار") != null);
        // After equipping, the server's vf field holds the frame's level as a string. After taking
        // the frame off, the same field is empty.
        assertEquals("3", Api.call("GET", "/api/me", null).getJSONObject("user").getString("vf"));
        Screen.tap(bag, "شيل الإطار");
        // Both conditions are needed: the remove button must be gone and the equip button back,
        // before the server is read again.
        Stub.until(() -> Screen.find(bag, "شيل الإطار") == null && Screen.find(bag, "جهّز") != null);
        assertEquals("", Api.call("GET", "/api/me", null).getJSONObject("user").getString("vf"));
    }

    @Test public void equippingAVoiceFrameSetsTheShapeSeatsRead() throws Exception {
        Shop2.Bag bag = open("sara", "الحقيبة", Shop2.Bag.class);
        Stub.until(() -> Screen.find(bag, "حلقة متقطعة") != null);
        // The voice frame is equipped through the button in its own row, because the row's text is
        // not itself the button.
        beside(bag, "حلقة متقطعة").performClick();
        Stub.until(() -> Screen.find(bag, "شيل إطار الصوت") != null);
        JSONObject u = Api.call("GET", "/api/me", null).getJSONObject("user");
        // SpeechRing.shapeOf turns the stored vfr value into the shape that seats read, and here
        // it must be dashed.
        assertEquals("dashed", SpeechRing.shapeOf(u.getString("vfr")));
    }

    @Test public void buyingAFrameTakesItsPriceOnlyOnceTheBoxIsTicked() throws Exception {
        Shop2.Store store = open("sara", "المتجر", Shop2.Store.class);
        Stub.until(() -> Screen.find(store, "الكريستال البنفسجي") != null);
        long before = coins();
        Screen.tap(store, "مراجعة الشراء");
        Stub.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        confirm(d, false);
        // With the box unticked, the dialog must stay open, a toast must ask for the confirmation,
        // and the balance must not move.
        Stub.until(() -> "لازم تأكد المراجعة".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(d.isShowing());
        assertEquals(before, coins());
        confirm(d, true);
        Stub.until(() -> Screen.find(store, "موجود في حقيبتك") != null);
        assertFalse(d.isShowing());
        // The frame costs 3000, so the server balance and the page's balance line must both drop
        // by exactly that amount.
        assertEquals(before - 3000, coins());
        assertNotNull(Screen.find(store, Page.fmt(before - 3000) + " 🪙"));
        // A fresh Bag built without an intent loads from the server, which proves the purchase was
        // stored and not only shown.
        Shop2.Bag bag = Robolectric.buildActivity(Shop2.Bag.class).setup().get();
        Stub.until(() -> Screen.find(bag, "الكريستال البنفسجي") != null);
    }

    @Test public void buyingASpecialIdForMyRoomGivesTheLease() throws Exception {
        Shop2.Store store = open("sara", "المتجر", Shop2.Store.class);
        Stub.until(() -> Screen.find(store, "🆔 777") != null);
        long before = coins();
        Screen.tap(store, "راجع الشراء");
        // Without a chosen room, the refusal toast is checked at once, with no wait, because it
        // comes before any request is made.
        assertEquals("اختار الروم الأول", ShadowToast.getTextOfLatestToast());
        TextView ask = Screen.find(store, "اختار روم واحدة للآيدي المميز");
        ViewGroup section = (ViewGroup) ask.getParent();
        // The room picker is the sibling right after its prompt text in the same parent. Position
        // 1 holds the first room, shown as its name and id.
        Spinner spinner = (Spinner) section.getChildAt(section.indexOfChild(ask) + 1);
        assertEquals("ركن الألعاب · r2", spinner.getItemAtPosition(1));
        spinner.setSelection(1);
        Stub.until(() -> true);
        Screen.tap(store, "راجع الشراء");
        // The test waits for a dialog that is actually showing, not just one that has been
        // recorded.
        Stub.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        confirm(d, false);
        assertEquals(before, coins());
        confirm(d, true);
        Stub.until(() -> Screen.find(store, "الايدي الحالي: 777") != null);
        assertEquals(before - 5000, coins());
        // Once the id is bought, its review button is disabled and its card is gone from the list.
        assertFalse(Screen.find(store, "راجع الشراء").isEnabled());
        assertNull(Screen.find(store, "🆔 777"));
    }

    @Test public void aQuoteAboveTheBalanceIsRefusedWithTheServersReason() throws Exception {
        Shop2.Store store = open("laila", "المتجر", Shop2.Store.class);
        Stub.until(() -> Screen.find(store, "🆔 100") != null);
        // Clearing the recorded dialogs first means a null latest dialog later shows that this tap
        // opened none.
        ShadowAlertDialog.reset();
        beside(store, "🆔 100").performClick();
        // The refusal comes from the server's quote, so the test waits for a toast carrying its
        // reason, and no confirm dialog is opened.
        Stub.until(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains("مش كفاية"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test public void aRepeatedFrameRequestAnswersTheEarlierReceiptWithoutANewCharge() throws Exception {
        // This test uses only the API: it signs omar in directly and keeps his token for the calls
        // that follow.
        Api.setToken(Api.call("POST", "/api/auth/login", Social.o("username", "omar", "password", "omar1234")).optString("token"));
        JSONObject q = Api.call("POST", "/api/shop/frames/quote", Social.o("requestId", "rq1", "frameId", "shop-gold-wing-crown")).getJSONObject("quote");
        JSONObject buy = Social.o("frameId", "shop-gold-wing-crown", "requestId", "rq1", "quoteToken", q.getString("quoteToken"), "confirm", true);
        Api.call("POST", "/api/shop/frames/buy", buy);
        long after = coins();
        // Omar starts with 20000 coins and this frame costs 7500, which leaves 12500.
        assertEquals(20000 - 7500, after);
        JSONObject again = Api.call("POST", "/api/shop/frames/quote", Social.o("requestId", "rq1", "frameId", "shop-gold-wing-crown"));
        // Quoting again with the same requestId returns the earlier receipt instead of a fresh
        // quote.
        assertNotNull(again.optJSONObject("receipt"));
        Api.call("POST", "/api/shop/frames/buy", buy);
        // Replaying the identical buy body does not change the balance.
        assertEquals(after, coins());
        try {
            // A new requestId for a frame that is already owned must fail with HTTP 409 Conflict.
            Api.call("POST", "/api/shop/frames/quote", Social.o("requestId", "rq2", "frameId", "shop-gold-wing-crown"));
            throw new AssertionError("an owned frame was quoted again");
        } catch (Api.ApiEx e) {
            assertEquals(409, e.code);
        }
    }
}
