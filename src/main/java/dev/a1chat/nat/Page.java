/*
 * Base activity that native screens extend. onCreate builds a padded right-to-left column inside a
 * scroll view and, when navTab returns a tab index, wraps it with Nav's bars. Subclasses append
 * rows to box through the helpers, so call order is display order, and run API requests through
 * call, which works on a shared pool and delivers results on the main thread while the page is
 * alive.
 */
package dev.a1chat.nat;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Base screen for the native client: holds the scrollable column + API helpers. */
public class Page extends Activity {

    /**
     * One cached pool shared by every page, so requests from closed pages still run to the end;
     * only their callbacks are dropped.
     */
    static final ExecutorService EX = Executors.newCachedThreadPool();

    /**
     * Receives either the parsed result with err null, or a null result with the API error
     * message.
     */
    interface Cb {
        void on(JSONObject result, String err);
    }

    LinearLayout box;
    final Handler h = new Handler(Looper.getMainLooper());
    /**
     * Cleared in onDestroy; call checks it on the main thread before running a callback.
     */
    boolean alive = true;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Runs before any view is built, since the tab bar's profile fetch and later requests go
        // through Api.
        Api.init(this);
        getWindow().setStatusBarColor(Ui.BG);
        box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(Ui.dp(this, 14), Ui.dp(this, 14), Ui.dp(this, 14), Ui.dp(this, 24));
        box.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(Ui.BG);
        sv.addView(box);
        // Screens with an active tab get the shared top bar + bottom tab bar.
        int active = navTab();
        setContentView(active >= 0 ? Nav.wrap(this, sv, active) : sv);
    }

    /** Active tab for the shared bottom bar; -1 = none. */
    int navTab() { return -1; }

    @Override
    protected void onDestroy() {
        alive = false;
        super.onDestroy();
    }

    void call(String method, String path, JSONObject body, Cb cb) {
        EX.execute(() -> {
            JSONObject res = null;
            String err = null;
            try {
                res = Api.call(method, path, body);
            } catch (Api.ApiEx e) {
                // Only Api.ApiEx becomes an error string; any other exception ends the task
                // without calling cb.
                err = e.getMessage();
            }
            final JSONObject fr = res;
            final String ferr = err;
            h.post(() -> {
                // Runs on the main thread, so cb may touch views; a page destroyed before the
                // reply never sees it.
                if (alive) cb.on(fr, ferr);
            });
        });
    }

    TextView title(String s) {
        TextView t = Ui.text(this, s, 22, Ui.TXT, true);
        box.addView(t);
        return t;
    }

    TextView line(String s, int sizeSp, int color) {
        TextView t = Ui.text(this, s, sizeSp, color, false);
        box.addView(t, Ui.lp(this, -1, -2, 6));
        return t;
    }

    Button btn(String s, View.OnClickListener l) {
        Button b = Ui.button(this, s);
        b.setOnClickListener(l);
        box.addView(b, Ui.lp(this, -1, -2, 8));
        return b;
    }

    void card(String html, View.OnClickListener l) {
        // The cast selects the CharSequence overload instead of calling this method again.
        card((CharSequence) html, l);
    }

    void card(CharSequence text, View.OnClickListener l) {
        TextView t = Ui.text(this, text.toString(), 15, Ui.TXT, false);
        // Setting the original CharSequence again keeps any styling spans that toString dropped.
        t.setText(text);
        t.setBackground(Ui.round(Ui.CARD, 12, this));
        int p = Ui.dp(this, 14);
        t.setPadding(p, Ui.dp(this, 12), p, Ui.dp(this, 12));
        if (l != null) t.setOnClickListener(l);
        box.addView(t, Ui.lp(this, -1, -2, 8));
    }

    static String fmt(long n) {
        return String.format(Locale.US, "%,d", n);
    }

    static String nameOf(JSONObject u) {
        // Falls back to username, then "?", when displayName is absent.
        return u.optString("displayName", u.optString("username", "?"));
    }
}
