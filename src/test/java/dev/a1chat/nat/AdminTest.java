package dev.a1chat.nat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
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
public class AdminTest {
    static final String PNG = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";

    @BeforeClass public static void server() throws Exception { Stub.start(); }

    @Before public void signedOut() {
        Api.init(RuntimeEnvironment.getApplication());
        Api.setToken("");
        Nav.isAdmin = false;
    }

    static void as(String user) throws Exception {
        Api.setToken(Api.call("POST", "/api/auth/login", Social.o("username", user, "password", user + "1234")).optString("token"));
    }

    /** Asks the admin list as nour, keeping the app's own sign-in. */
    static boolean online(String user) {
        String mine = Api.token();
        try {
            as("nour");
            JSONArray users = Api.call("GET", "/api/admin/users", null).getJSONArray("users");
            for (int i = 0; i < users.length(); i++) if (users.getJSONObject(i).getString("username").equals(user)) return users.getJSONObject(i).getBoolean("online");
            return false;
        } catch (Exception e) {
            throw new AssertionError(e);
        } finally {
            Api.setToken(mine);
        }
    }

    static <T extends android.app.Activity> T page(String user, Class<T> cls) throws Exception {
        as(user);
        return Robolectric.buildActivity(cls).setup().get();
    }

    static long coins(String user) throws Exception {
        as(user);
        return Api.call("GET", "/api/me", null).getJSONObject("user").getLong("coins");
    }

    /** Opens a menu entry and waits for the list it draws. */
    static void open(Admin.Panel p, String entry, String shows) throws Exception {
        Stub.until(() -> Screen.find(p, entry) != null);
        Screen.tap(p, entry);
        Stub.until(() -> Screen.find(p, shows) != null);
    }

    /** Taps a card and picks an entry of the dialog it opens. */
    static void pick(Admin.Panel p, String card, int item) throws Exception {
        ShadowAlertDialog.reset();
        Screen.tap(p, card);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    static void positive() { ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); }

    @Test public void adminApprovesAPendingTopUpFromTheAdminTabAndAPlainUserHasNoSuchTab() throws Exception {
        MainActivity plain = MainFlowTest.signIn("sara", "sara1234");
        // The top bar's balance is set after the profile fetch has set Nav.isAdmin.
        Stub.until(() -> Screen.texts(plain).stream().anyMatch(t -> t.getText().toString().equals("20,000 🪙")));
        Screen.tap(plain, "حسابي");
        Stub.until(() -> Screen.find(plain, "100002") != null);
        assertNull(Screen.find(plain, "الأدمن"));
        Admin.Panel refused = Robolectric.buildActivity(Admin.Panel.class).setup().get();
        Stub.until(() -> Screen.find(refused, "للأدمن بس") != null);
        JSONObject config = Api.call("GET", "/api/topup/config", null);
        long add = config.getJSONArray("packages").getJSONObject(0).getLong("coins");
        Api.call("POST", "/api/topup/request", Social.o("coins", add, "method", config.getJSONArray("methods").getString(0),
                "payerInfo", "01000000000", "receipt", PNG));
        long before = coins("sara");
        Api.setToken("");

        MainActivity main = MainFlowTest.signIn("nour", "nour1234");
        Stub.until(() -> Nav.isAdmin);
        Screen.tap(main, "حسابي");
        Screen.tap(main, "الأدمن");
        Intent next = shadowOf(main).getNextStartedActivity();
        Admin.Panel p = Robolectric.buildActivity(Admin.Panel.class, next).setup().get();
        open(p, "💳 طلبات الشحن", "@sara");
        pick(p, "@sara", 0);
        AlertDialog items = ShadowAlertDialog.getLatestAlertDialog();
        Stub.until(() -> ShadowAlertDialog.getLatestAlertDialog() != items);
        ImageView receipt = first(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
        assertEquals(1, ((BitmapDrawable) receipt.getDrawable()).getBitmap().getWidth());
        pick(p, "@sara", 1);
        Stub.until(() -> Screen.find(p, "✅ اتقبل") != null);
        assertEquals(before + add, coins("sara"));
    }

    @Test public void banAndCoinsChangeTheNextUserList() throws Exception {
        as("omar");
        String omar = Api.token();
        Admin.Panel p = page("nour", Admin.Panel.class);
        open(p, "👥 المستخدمين (كوينز / حظر)", "@omar");
        pick(p, "@omar", 2);
        Stub.until(() -> Screen.find(p, "⛔ عمر @omar") != null);
        try {
            Api.call("POST", "/api/auth/login", Social.o("username", "omar", "password", "omar1234"));
            throw new AssertionError("a banned user signed in");
        } catch (Api.ApiEx e) {
            assertEquals(403, e.code);
        }
        // the session from before the ban is refused too, and the app drops its token
        Api.setToken(omar);
        try {
            Api.call("GET", "/api/me", null);
            throw new AssertionError("a banned user's session still answers");
        } catch (Api.ApiEx e) {
            assertEquals(401, e.code);
        }
        assertFalse(Api.loggedIn());
        as("nour");
        pick(p, "@omar", 0);
        EditText amount = firstEdit(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
        amount.setText("2500");
        positive();
        Stub.until(() -> Screen.find(p, "🪙 22,500") != null);
        pick(p, "@omar", 1);
        firstEdit(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).setText("999999");
        positive();
        Stub.until(() -> "الكوينز مش كفاية".equals(ShadowToast.getTextOfLatestToast()));
        pick(p, "@omar", 2);
        Stub.until(() -> Screen.find(p, "⛔ عمر @omar") == null && Screen.find(p, "عمر @omar") != null);
        as("omar");
        assertTrue(Api.loggedIn());
    }

    /** Sara's socket (the app's own client) joined to the room; frames land in got. */
    static Ws joined(String room, List<JSONObject> got) throws Exception {
        as("sara");
        Ws w = new Ws(new Ws.Listener() {
            public void onText(String t) { try { got.add(new JSONObject(t)); } catch (Exception ignored) {} }
            public void onClose() {}
        });
        w.connect("/ws?token=" + Api.token());
        w.sendText("{\"t\":\"join\",\"id\":0,\"roomId\":\"" + room + "\"}");
        Stub.until(() -> got.size() > 0);
        return w;
    }

    static boolean has(List<JSONObject> got, String field, String value) {
        synchronized (got) {
            for (JSONObject f : got) if (value.equals(f.optString(field)) || value.equals(f.optJSONObject("data") == null ? null : f.optJSONObject("data").optString(field))) return true;
        }
        return false;
    }

    @Test public void anAnnouncementReachesOpenRoomsAndClosingARoomTakesItOffTheLists() throws Exception {
        List<JSONObject> inR1 = Collections.synchronizedList(new ArrayList<>()), inR3 = Collections.synchronizedList(new ArrayList<>());
        Ws w1 = joined("r1", inR1), w3 = joined("r3", inR3);
        Admin.Panel p = page("nour", Admin.Panel.class);
        Stub.until(() -> Screen.find(p, "🎙️ 3 غرفة") != null);
        open(p, "📢 إعلان للكل", "ابعت للكل");
        firstEdit(p.getWindow().getDecorView()).setText("صيانة الساعة 12");
        Screen.tap(p, "ابعت للكل");
        positive();
        Stub.until(() -> has(inR1, "text", "صيانة الساعة 12"));
        assertTrue(has(inR1, "kind", "system"));
        Screen.tap(p, "← رجوع");
        open(p, "🎙️ الغرف المفتوحة", "قعدة هادية");
        Screen.tap(p, "قعدة هادية");
        positive();
        Stub.until(() -> "اتقفلت".equals(ShadowToast.getTextOfLatestToast()) && Screen.find(p, "قعدة هادية") == null);
        assertNotNull(Screen.find(p, "سهرة الأصحاب"));
        Stub.until(() -> has(inR3, "error", "الغرفة دي اتقفلت"));
        Screen.tap(p, "← رجوع");
        Stub.until(() -> Screen.find(p, "🎙️ 2 غرفة") != null);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        Stub.until(() -> Screen.find(home, "سهرة الأصحاب") != null);
        assertNull(Screen.find(home, "قعدة هادية"));
        w1.close();
        w3.close();
        as("sara");
        MainActivity bell = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("tab", 1)).setup().get();
        Stub.until(() -> Screen.find(bell, "صيانة الساعة 12") != null);
    }

    @Test public void joiningAnAgencyByCodeListsMeAndLeavingRemovesMe() throws Exception {
        Admin.Agency a = ShopTest.open("sara", "الوكالة", Admin.Agency.class);
        Stub.until(() -> Screen.find(a, "انضم للوكالة") != null);
        firstEdit(a.getWindow().getDecorView()).setText("100003");
        Screen.tap(a, "انضم للوكالة");
        Stub.until(() -> Screen.find(a, "👤 سارة") != null);
        assertNotNull(Screen.find(a, "وكالة النجوم"));
        assertNull(Screen.find(a, "إجمالي"));
        Screen.tap(a, "اخرج من الوكالة");
        positive();
        Stub.until(() -> Screen.find(a, "انضم للوكالة") != null);
        Admin.Agency owner = page("omar", Admin.Agency.class);
        Stub.until(() -> Screen.find(owner, "إجمالي: 1250.5") != null);
        assertNull(Screen.find(owner, "👤 سارة"));
        assertNull(Screen.find(owner, "اخرج من الوكالة"));
    }

    @Test public void anApprovedAgentApplicationGivesTheApplicantAnAgency() throws Exception {
        Admin.Agency a = page("laila", Admin.Agency.class);
        Stub.until(() -> Screen.find(a, "اخرج من الوكالة") != null);
        Screen.tap(a, "اخرج من الوكالة");
        positive();
        Stub.until(() -> Screen.find(a, "قدّم طلب وكالة") != null);
        EditText note = null;
        for (android.widget.TextView t : Screen.texts(a)) if (t instanceof EditText) note = (EditText) t;
        note.setText("عندي فريق مضيفين");
        Screen.tap(a, "قدّم طلب وكالة");
        Stub.until(() -> Screen.find(a, "⏳ قيد المراجعة") != null);
        assertNull(Screen.find(a, "قدّم طلب وكالة"));

        Admin.Panel p = page("nour", Admin.Panel.class);
        open(p, "🤝 طلبات الوكلاء والوكالات", "عندي فريق مضيفين");
        pick(p, "@laila", 0);
        Stub.until(() -> Screen.find(p, "وكالة ليلى") != null);
        assertNotNull(Screen.find(p, "✅ اتقبل"));
        Admin.Agency mine = page("laila", Admin.Agency.class);
        Stub.until(() -> Screen.find(mine, "وكالة ليلى") != null);
        assertNotNull(Screen.find(mine, "إجمالي: 0.0"));
    }

    static EditText firstEdit(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText in = firstEdit(((ViewGroup) v).getChildAt(i));
                if (in != null) return in;
            }
        }
        return null;
    }

    static ImageView first(View v) {
        if (v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable) return (ImageView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ImageView in = first(((ViewGroup) v).getChildAt(i));
                if (in != null) return in;
            }
        }
        return null;
    }
}
