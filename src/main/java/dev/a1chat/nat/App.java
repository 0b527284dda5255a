/*
 * Application-wide state for gift animations and crash logging. Lifecycle callbacks count started
 * activities and track the resumed one. Each resume that is not the login screen opens one shared
 * WebSocket, and it is closed when no activity stays started. Gift-banner events from that socket
 * are posted to the main thread and shown through the resumed activity's GiftFx. A default
 * uncaught-exception handler writes the last crash to a file, then passes it on.
 */
package dev.a1chat.nat;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

import org.json.JSONObject;

/** App-wide: the gift animation overlay per activity + a background WebSocket that
 *  listens for gift banners on whatever screen is in front. */
public class App extends Application {
    private static final Handler main = new Handler(Looper.getMainLooper());
    static volatile Dialog gameDlg;
    /**
     * The resumed activity, or null between a pause and the next resume. It is weak so a finished
     * activity is not kept alive.
     */
    private static WeakReference<Activity> cur = new WeakReference<>(null);
    /**
     * One GiftFx per activity. Weak keys plus the removal on destroy free them.
     */
    private static final WeakHashMap<Activity, GiftFx> fxs = new WeakHashMap<>();
    private static Ws gws;
    /** True from the start of a connect until gws holds its socket or it failed. */
    private static volatile boolean connecting;
    /**
     * Number of activities between onStart and onStop. Reconnects happen only while it is above
     * zero.
     */
    private static int started = 0;

    static File crashFile(Context c) { return new File(c.getFilesDir(), "crash.txt"); }

    static GiftFx fxFor(final Activity a) {
        GiftFx f = fxs.get(a);
        if (f == null) {
            // Only a RoomActivity can map a user id to a seat circle. On other screens the lookup
            // yields null.
            f = new GiftFx(a, uid -> a instanceof RoomActivity ? ((RoomActivity) a).seatCircle(uid) : null);
            fxs.put(a, f);
        }
        return f;
    }

    // Closes the shared socket, so the next account signing in opens its own.
    static void closeSocket() { if (gws != null) { gws.close(); gws = null; } }

    private static void gconnect() {
        // Skips when a socket is already open or connecting, or no token is stored.
        if (connecting || gws != null && gws.isOpen()) return;
        final String token = Api.token();
        if (token == null || token.length() == 0) return;
        connecting = true;
        new Thread(new Runnable() { public void run() {
            try {
                Ws w = new Ws(new Ws.Listener() {
                    public void onText(String text) {
                        try {
                            JSONObject m = new JSONObject(text);
                            // Only events whose t is ev and whose ev is giftBanner are handled.
                            // Malformed text is dropped by the catch.
                            if ("ev".equals(m.optString("t")) && "giftBanner".equals(m.optString("ev"))) {
                                final JSONObject d = m.optJSONObject("data");
                                // The socket listener is off the main thread, so the UI work is
                                // posted. The activity is read at run time, so a banner after a
                                // pause is dropped.
                                main.post(new Runnable() { public void run() {
                                    Activity a = cur.get();
                                    if (a != null && d != null) fxFor(a).banner(d);
                                } });
                            }
                        } catch (Exception ignored) {}
                    }
                    public void onClose() {
                        gws = null;
                        // Retries after 5 s on close, but only while some activity is started.
                        main.postDelayed(new Runnable() { public void run() { if (started > 0) gconnect(); } }, 5000);
                    }
                });
                w.connect("/ws?token=" + token);
                gws = w;
                connecting = false;
                // Checked on the main thread, where the started count lives: an app that went to
                // the background or logged out during the connect closes the socket at once.
                main.post(new Runnable() { public void run() {
                    if (started <= 0 || !token.equals(Api.token())) closeSocket();
                } });
            } catch (Exception e) {
                gws = null;
                connecting = false;
                // A failed connect retries after 8 s, under the same started check.
                main.postDelayed(new Runnable() { public void run() { if (started > 0) gconnect(); } }, 8000);
            }
        } }).start();
    }

    @Override public void onCreate() {
        super.onCreate();
        Api.init(this); // gconnect reads the token on every resume, the web edition's too
        try { Push.init(this); } catch (Throwable t) {} // a failing push setup must not stop the app
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) {}
            public void onActivityStarted(Activity a) {
                started++;
            }
            public void onActivityStopped(Activity a) {
                // At zero the app is in the background, so the socket is closed. The clamp keeps
                // the count from going negative.
                started--;
                if (started <= 0) {
                    started = 0;
                    closeSocket();
                }
            }
            public void onActivityResumed(Activity a) {
                cur = new WeakReference<Activity>(a);
                if (!(a instanceof LoginActivity)) gconnect(); // (re)open the WebSocket if it dropped
            }
            // Clears cur only if it still points at this activity, so a later resume that already
            // replaced it is kept.
            public void onActivityPaused(Activity a) { if (cur.get() == a) cur = new WeakReference<Activity>(null); }
            public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            public void onActivityDestroyed(Activity a) { fxs.remove(a); }
        });
    }

    // Dump the stack of an uncaught crash to a file before handing it on.
    // Installed on attach so even a crash during an Activity's onCreate gets recorded.
    @Override protected void attachBaseContext(final Context base) {
        super.attachBaseContext(base);
        final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                try {
                    StringWriter sw = new StringWriter();
                    e.printStackTrace(new PrintWriter(sw));
                    // Opened without append, so each crash replaces the previous report.
                    FileWriter fw = new FileWriter(crashFile(base), false);
                    fw.write("thread=" + t.getName() + " android=" + Build.VERSION.SDK_INT + " "
                            + Build.MANUFACTURER + " " + Build.MODEL + "\n" + sw);
                    fw.close();
                } catch (Throwable ignored) {}
                if (prev != null) prev.uncaughtException(t, e); // keep the default "app stopped" dialog behaviour
            }
        });
    }
}
