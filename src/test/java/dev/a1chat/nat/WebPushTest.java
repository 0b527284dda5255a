/*
 * Robolectric tests drive WebActivity, PushService, DiagActivity and App against a real HTTPS
 * server process that Stub starts once for the class. They cover external sign-in, provider
 * linking, push-token binding and crash logging. External sign-in is split across helpers: tapLink
 * acts as the WebView following the page's provider link, and start waits for the activity to
 * launch the browser. browse then acts as the browser and reads the provider's 302 without
 * following it, and newIntent hands that return link back to the activity. Pending sign-in state
 * lives in the "a1_pending_external_auth" preferences and push state in "a1push", while Stub.until
 * pumps the paused main looper until background replies land.
 */
package dev.a1chat.nat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import dev.a1chat.app.WebActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebPushTest.LoadedWebView.class)
public class WebPushTest {
    /** The device's WebView has finished loading the page it shows. */
    @Implements(WebView.class)
    public static class LoadedWebView extends ShadowWebView {
        @Implementation protected int getProgress() { return 100; }
    }

    /**
     * One server process serves every test in this class, so server-side changes made by one test,
     * such as a provider link, persist into later tests in the same run.
     */
    @BeforeClass public static void server() throws Exception { Stub.start(); }

    /**
     * Robolectric builds a fresh application per test, so Api is re-bound each time; the empty
     * token starts every test signed out, and tests that need a session log in themselves.
     */
    @Before public void signedOut() {
        Api.init(RuntimeEnvironment.getApplication());
        Api.setToken("");
    }

    static SharedPreferences prefs(String name) { return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0); }

    /**
     * Assumes the WebView is the first child of the content view; a different layout makes this
     * cast throw ClassCastException.
     */
    static WebView web(Activity a) { return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0); }

    /** The WebView's part: the page's link to the provider is followed through the page's client. */
    static boolean tapLink(WebView web, String provider, String query) throws Exception {
        // The shadow WebView only records URLs, so the page is fetched directly here to prove it
        // really offers the /auth/<provider> link before a tap on it is simulated.
        HttpsURLConnection c = (HttpsURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        String page = new String(c.getInputStream().readAllBytes(), "UTF-8");
        assertTrue(page, page.contains("href=\"/auth/" + provider + "\""));
        // The query is appended as is, so callers pass "" or a string starting with "?", such as
        // "?token=..." in the linking test.
        Uri link = Uri.parse("https://a1chat.example/auth/" + provider + query);
        // The request mimics a main-frame GET tap with a user gesture and no redirect; true means
        // the client took the link over instead of letting the WebView load it.
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, new WebResourceRequest() {
            public Uri getUrl() { return link; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
    }

    /** The browser's part: opens the provider page and returns where it redirects. */
    static Intent browse(Intent browser) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL(browser.getDataString()).openConnection();
        // Redirects are not followed, so the 302 and its Location stay visible; in these tests
        // that Location carries the app's own scheme, which an HTTP client could not follow
        // anyway.
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        return new Intent(Intent.ACTION_VIEW, Uri.parse(c.getHeaderField("Location")));
    }

    static Intent start(ActivityController<WebActivity> c, String provider, String query) throws Exception {
        assertTrue(tapLink(web(c.get()), provider, query));
        // peekNextStartedActivity leaves the launch queued while polling; getNextStartedActivity
        // then consumes it, so later waits only see newer launches.
        Stub.until(() -> shadowOf(c.get()).peekNextStartedActivity() != null);
        return shadowOf(c.get()).getNextStartedActivity();
    }

    @Test public void googleLinkStoresPendingStateAndOpensBrowserWithFlow() throws Exception {
        ActivityController<WebActivity> c = Robolectric.buildActivity(WebActivity.class).setup();
        assertEquals("https://a1chat.example", shadowOf(web(c.get())).getLastLoadedUrl());
        Intent browser = start(c, "google", "");
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("/auth/google", browser.getData().getPath());
        // 64 lowercase hex characters, the length of 32 bytes written as hex.
        assertTrue(browser.getDataString(), browser.getData().getQueryParameter("android_flow").matches("[a-f0-9]{64}"));
        SharedPreferences p = prefs("a1_pending_external_auth");
        assertEquals("google", p.getString("provider", ""));
        // 43 characters matches 32 bytes in unpadded base64 (32 * 8 / 6 = 42.7, rounded up to 43).
        assertEquals(43, p.getString("verifier", "").length());
        assertEquals(43, p.getString("state", "").length());
        // The default is true, so this also fails if the key is missing; a plain sign-in must
        // store linking=false explicitly.
        assertFalse(p.getBoolean("linking", true));
    }

    @Test public void returnRedeemsTokenThatThePageStores() throws Exception {
        ActivityController<WebActivity> c = Robolectric.buildActivity(WebActivity.class).setup();
        WebView web = web(c.get());
        Intent back = browse(start(c, "google", ""));
        assertEquals("dev.example.a1chat.next", back.getData().getScheme());
        // the browser hands the return to the activity the manifest names for it
        ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(back, 0);
        assertEquals(WebActivity.class.getName(), ri.activityInfo.name);
        // newIntent delivers the return to the existing activity, so its WebView and pending state
        // survive, just as when the browser hands back to a running task.
        c.newIntent(back);
        ShadowWebView sw = shadowOf(web);
        Stub.until(() -> sw.getLastEvaluatedJavascript() != null);
        // The activity injects the redeemed session into the page as a quoted 48-hex-character
        // string; this pattern extracts it.
        Matcher m = Pattern.compile("\"([a-f0-9]{48})\"").matcher(sw.getLastEvaluatedJavascript());
        assertTrue(sw.getLastEvaluatedJavascript(), m.find());
        // the page's script (the device's part) saves it and answers "saved"
        sw.getLastEvaluatedJavascriptCallback().onReceiveValue("\"saved\"");
        // Only after the page confirms is the pending state cleared and the site root loaded
        // again.
        assertEquals("", prefs("a1_pending_external_auth").getString("state", ""));
        assertEquals("https://a1chat.example", sw.getLastLoadedUrl());
        Api.setToken(m.group(1));
        // Proves the injected token is a live session for the seeded user sara.
        assertEquals("sara", Api.call("GET", "/api/me", null).getJSONObject("user").getString("username"));
    }

    @Test public void returnWithWrongStateIsIgnoredAndTheRightOneStillWorks() throws Exception {
        ActivityController<WebActivity> c = Robolectric.buildActivity(WebActivity.class).setup();
        Intent back = browse(start(c, "google", ""));
        String state = prefs("a1_pending_external_auth").getString("state", "");
        // Changes only the first character of the state inside the return link; the activity must
        // then ignore it, with no script, no toast and the pending state kept.
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(back.getDataString().replace(state, "x" + state.substring(1)))));
        assertNull(shadowOf(web(c.get())).getLastEvaluatedJavascript());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(state, prefs("a1_pending_external_auth").getString("state", ""));
        // The genuine return still succeeds afterwards, showing the mismatch did not consume the
        // pending flow.
        c.newIntent(back);
        Stub.until(() -> shadowOf(web(c.get())).getLastEvaluatedJavascript() != null);
    }

    @Test public void linkFromSignedInPageLinksProviderToThatUser() throws Exception {
        // Logs omar in directly through the API; passing this session as ?token= on the page link
        // makes the flow link the provider to him instead of signing someone in.
        String session = Api.call("POST", "/api/auth/login", Social.o("username", "omar", "password", "omar1234")).getString("token");
        ActivityController<WebActivity> c = Robolectric.buildActivity(WebActivity.class).setup();
        Intent back = browse(start(c, "tiktok", "?token=" + session));
        // The pending record keeps the id of the user behind the session token, read here as the
        // seeded value.
        assertEquals("9a1f6c0e53b8d472", prefs("a1_pending_external_auth").getString("linkUserId", ""));
        c.newIntent(back);
        // A linking return reports through a toast and injects no token into the page.
        Stub.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("تم ربط الحساب"));
        assertNull(shadowOf(web(c.get())).getLastEvaluatedJavascript());
        // the next TikTok sign-in (laila's until now) is omar's
        Intent again = browse(start(c, "tiktok", ""));
        c.newIntent(again);
        Stub.until(() -> shadowOf(web(c.get())).getLastEvaluatedJavascript() != null);
        // Same extraction as in returnRedeemsTokenThatThePageStores; a 48-hex session proves this
        // was a sign-in, not a link.
        Matcher m = Pattern.compile("\"([a-f0-9]{48})\"").matcher(shadowOf(web(c.get())).getLastEvaluatedJavascript());
        assertTrue(m.find());
        Api.setToken(m.group(1));
        assertEquals("omar", Api.call("GET", "/api/me", null).getJSONObject("user").getString("username"));
    }

    /** The stand-in's answer lists the caller's push bindings; a bindingless unregister changes nothing. */
    static String bindings(String user) throws Exception {
        // Uses the seed's password convention, user name plus "1234", and leaves Api signed in as
        // that user, so callers restore their own token afterwards.
        Api.setToken(Api.call("POST", "/api/auth/login", Social.o("username", user, "password", user + "1234")).getString("token"));
        // Returns the bindings array as JSON text, so callers test membership with a plain
        // contains.
        return Api.call("POST", "/api/me/push/unregister", Social.o("token", "", "bindingId", "")).getJSONArray("bindings").toString();
    }

    @Test public void signInRegistersPushTokenAndLogOutUnregistersItAndLeavesNothingBehind() throws Exception {
        MainActivity main = MainFlowTest.signIn("nour", "nour1234");
        Stub.until(() -> Nav.isAdmin);
        String session = Api.token();
        SharedPreferences push = prefs("a1push");
        // In this test build the messaging token is 22 + 7 + 140 = 169 characters, well past 60;
        // the server-assigned binding id must be stored as well.
        Stub.until(() -> push.getString("token", "").length() > 60 && !push.getString("binding", "").isEmpty());
        String binding = push.getString("binding", "");
        // Polled because the server may record the binding after it is stored locally; each poll
        // logs nour in again and replaces Api's token, hence the restore just below.
        Stub.until(() -> {
            try { return bindings("nour").contains(binding); } catch (Exception e) { throw new AssertionError(e); }
        });
        Api.setToken(session);
        Screen.tap(main, "حسابي");
        Intent acct = shadowOf(main).getNextStartedActivity();
        // The account tab either starts a new MainActivity or switches in place; Robolectric does
        // not launch started intents, so a new one is built and set up by hand.
        MainActivity mine = acct == null ? main : Robolectric.buildActivity(MainActivity.class, acct).setup().get();
        Stub.until(() -> Screen.find(mine, "تسجيل خروج") != null);
        Screen.tap(mine, "تسجيل خروج");
        // Checked without waiting: by the time the tap returns, the session must be gone and the
        // binding removed on the server.
        assertFalse(Api.loggedIn());
        assertFalse(bindings("nour").contains(binding));
        // the next account's first home has no admin tab, and the socket is its own
        Api.setToken("");
        MainActivity next = MainFlowTest.signIn("sara", "sara1234");
        assertNull(Screen.find(next, "الأدمن"));
        Stub.until(() -> AdminTest.online("sara") && !AdminTest.online("nour"));
    }

    static void deliver(Intent event) {
        Application app = RuntimeEnvironment.getApplication();
        // Uses the same manifest lookup FirebaseMessaging uses to hand out new tokens, and
        // requires exactly one service, PushService.
        List<ResolveInfo> svc = app.getPackageManager().queryIntentServices(new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0);
        assertEquals(1, svc.size());
        assertEquals(PushService.class.getName(), svc.get(0).serviceInfo.name);
        // Runs onStartCommand directly with the event intent, as the messaging library would
        // deliver it.
        Robolectric.buildService(PushService.class, event).create().startCommand(0, 1);
    }

    @Test public void newTokenIsSentOnlyWhileSignedIn() throws Exception {
        // A token-shaped value of 8 + 140 = 148 characters, longer than the 60 the sign-in test
        // waits for.
        String token = "t0:APA91b" + "x".repeat(140);
        deliver(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", token));
        // A fixed pause, since nothing should happen: with no session the token must not even be
        // saved locally.
        Thread.sleep(300);
        assertEquals("", prefs("a1push").getString("token", ""));
        // Signs sara in as a side effect, so the second delivery is sent to the server and yields
        // a binding.
        bindings("sara");
        deliver(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", token));
        Stub.until(() -> !prefs("a1push").getString("binding", "").isEmpty());
        String binding = prefs("a1push").getString("binding", "");
        Stub.until(() -> {
            try { return bindings("sara").contains(binding); } catch (Exception e) { throw new AssertionError(e); }
        });
    }

    @Test public void appAlertPostsNotificationOpeningMainUnknownTypePostsNone() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // Delivery is synchronous, so the counts are checked at once: an unknown type posts
        // nothing, while app_alert posts exactly one notification.
        deliver(new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("type", "room_invite").putExtra("eventId", "e0"));
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        deliver(new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("type", "app_alert").putExtra("eventId", "e1"));
        List<Notification> all = shadowOf(nm).getAllNotifications();
        assertEquals(1, all.size());
        assertEquals("عندك تنبيه جديد", shadowOf(all.get(0)).getContentText());
        // getSavedIntent reads the intent wrapped in the notification's PendingIntent, which must
        // target MainActivity.
        Intent open = shadowOf(all.get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test public void diagStartsOnItsOwnAndShowsSdk() {
        Application app = RuntimeEnvironment.getApplication();
        Intent start = new Intent().setClassName(app.getPackageName(), DiagActivity.class.getName());
        ResolveInfo ri = app.getPackageManager().resolveActivity(start, 0);
        // Exported, so the diagnostics screen can be launched from outside the app without the
        // rest of it.
        assertTrue(ri.activityInfo.exported);
        Activity diag = Robolectric.buildActivity(DiagActivity.class, start).setup().get();
        // The screen must show the SDK level Robolectric runs at here, the same 35 the crash file
        // records.
        assertTrue(Screen.all(diag), Screen.all(diag).contains("Android 35"));
    }

    @Test public void crashWritesCrashFileAndHandsItOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] passed = new Throwable[1];
        try {
            // The recording handler is installed first so that App, attaching its own handler,
            // captures it as the one to forward to; finally restores the original for other tests.
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> passed[0] = e);
            new App().attachBaseContext(app);
            Thread t = new Thread(() -> { throw new IllegalStateException("boom"); }, "worker");
            t.start();
            // join ensures the crash handler has finished writing crash.txt before it is read.
            t.join();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(installed);
        }
        String crash = Files.readString(new File(app.getFilesDir(), "crash.txt").toPath());
        // The file must begin with the thread name and SDK level and include the exception's class
        // and message.
        assertTrue(crash, crash.startsWith("thread=worker android=35") && crash.contains("IllegalStateException: boom"));
        assertEquals("boom", passed[0].getMessage());
    }
}
