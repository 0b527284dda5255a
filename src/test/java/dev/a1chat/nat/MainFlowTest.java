/*
 * Tests the app's entry flow under Robolectric against the stub server, each test starting signed
 * out with an empty token. signIn() follows MainActivity to the login screen, fills and submits
 * it, and returns the MainActivity started after a good login, or null. The tests use it to check
 * the room list, the notification permission request, a rejected password, a room card's intent
 * and the tab bar; CardGamesTest reuses it too.
 */
package dev.a1chat.nat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainFlowTest {
    @BeforeClass public static void server() throws Exception { Stub.start(); }

    @Before public void signedOut() {
        Api.init(RuntimeEnvironment.getApplication());
        Api.setToken("");
    }

    /** Starts MainActivity, follows it to the login screen and signs in there. */
    static MainActivity signIn(String user, String pass) throws Exception {
        // as a user who allowed notifications, so the request is not among the started activities
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // A signed-out start must open LoginActivity first, and the assert fails fast if it does
        // not.
        MainActivity boot = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent toLogin = shadowOf(boot).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        List<EditText> fields = new java.util.ArrayList<>();
        // The first two EditTexts on the login screen are the user name, then the password.
        for (android.widget.TextView t : Screen.texts(login)) if (t instanceof EditText) fields.add((EditText) t);
        fields.get(0).setText(user);
        fields.get(1).setText(pass);
        Screen.tap(login, "دخول");
        // An empty password is not waited on; null comes back right after the tap.
        if (pass.isEmpty()) return null;
        // Waits for either outcome: the login screen finishing, or a text containing the error
        // word.
        Stub.until(() -> login.isFinishing() || Screen.find(login, "غلط") != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        // No started activity means the login failed, as with a wrong password.
        if (next == null) return null;
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // The returned MainActivity has loaded its room list, so callers can tap a room at once.
        Stub.until(() -> Screen.find(main, "سهرة الأصحاب") != null);
        return main;
    }

    @Test public void signInListsSeededRooms() throws Exception {
        MainActivity main = signIn("sara", "sara1234");
        String screen = Screen.all(main);
        assertTrue(screen, screen.contains("ركن الألعاب") && screen.contains("قعدة هادية"));
        assertTrue(Api.loggedIn());
        // The permission was granted in signIn, so nothing was requested; once it is denied, a new
        // MainActivity asks for exactly POST_NOTIFICATIONS.
        assertNull(shadowOf(main).getLastRequestedPermission());
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertArrayEquals(new String[]{ Manifest.permission.POST_NOTIFICATIONS }, shadowOf(again).getLastRequestedPermission().requestedPermissions);
    }

    @Test public void wrongPasswordShowsServerErrorAndKeepsNoToken() throws Exception {
        assertEquals(null, signIn("sara", "nope"));
        assertFalse(Api.loggedIn());
    }

    @Test public void roomCardStartsRoomWithItsExtras() throws Exception {
        MainActivity main = signIn("sara", "sara1234");
        Screen.tap(main, "ركن الألعاب");
        Intent room = shadowOf(main).getNextStartedActivity();
        assertEquals(RoomActivity.class.getName(), room.getComponent().getClassName());
        assertEquals("r2", room.getStringExtra("id"));
        assertEquals("ركن الألعاب", room.getStringExtra("name"));
        assertEquals("سارة", room.getStringExtra("owner"));
        assertEquals("5002", room.getStringExtra("displayId"));
    }

    @Test public void tabBarMovesBetweenInnerTabsAndPages() throws Exception {
        MainActivity main = signIn("sara", "sara1234");
        Screen.tap(main, "حسابي");
        // The account tab shows in place inside MainActivity, while the friends tab starts a
        // separate activity.
        Stub.until(() -> Screen.find(main, "100002") != null);
        Screen.tap(main, "الغرف");
        Stub.until(() -> Screen.find(main, "سهرة الأصحاب") != null);
        Screen.tap(main, "الأصحاب");
        Intent friends = shadowOf(main).getNextStartedActivity();
        assertEquals(Social.Friends.class.getName(), friends.getComponent().getClassName());
        Activity page = Robolectric.buildActivity(Social.Friends.class, friends).setup().get();
        Screen.tap(page, "حسابي");
        Intent back = shadowOf(page).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // Choosing the account tab on the friends page starts MainActivity with tab 2 and finishes
        // the page.
        assertEquals(2, back.getIntExtra("tab", -1));
        assertTrue(page.isFinishing());
    }
}
