/*
 * Builds the shared chrome around native screens and routes tab taps between activities. wrap
 * stacks a top bar, the caller's body and a bottom tab bar in a right-to-left column. Each tab
 * item calls go, which either switches MainActivity's inner tab or starts the tab's activity and
 * finishes the current one. The static coins and isAdmin fields are a cache shared by every
 * screen: wrap reads them while building, then a background fetch of /api/me refreshes them.
 */
package dev.a1chat.nat;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import dev.a1chat.next.R;

import java.util.Locale;

import org.json.JSONObject;

/** Shared top bar + bottom tab bar for the native screens. */
final class Nav {
    static final int LINE = Color.parseColor("#332A5E");

    /**
     * -1 means no balance has been fetched yet, and wrap then shows the coin emoji alone.
     */
    static long coins = -1L;
    /**
     * Read only while the tab bar is built, so a change from the profile fetch appears on the next
     * wrap call.
     */
    static boolean isAdmin = false;

    /**
     * Indexed by tab number 0 to 5, parallel to ICONS; the admin tab at index 6 has its own label
     * and icon.
     */
    static final String[] LABELS = {
        "الغرف", "الألعاب", "الأصحاب", "الرسايل", "المحفظة", "حسابي"
    };
    static final int[] ICONS = {
        R.drawable.ic_home, R.drawable.ic_games, R.drawable.ic_users,
        R.drawable.ic_chat, R.drawable.ic_wallet, R.drawable.ic_user
    };

    /** Tab index → tab page activity. */
    static Class<?> target(int tab) {
        // Tab 5 has no case and falls to the default, so it also maps to MainActivity; go sends it
        // there as MainActivity's inner tab 2.
        switch (tab) {
            case 0: return MainActivity.class;
            case 1: return SoloActivity.class;
            case 2: return Social.Friends.class;
            case 3: return Social.DmList.class;
            case 4: return Social.Wallet.class;
            default: return MainActivity.class;
        }
    }

    /** Navigate to a tab; if already on it, do nothing. */
    static void go(Activity a, int tab) {
        // On MainActivity, tabs 0 and 5 are inner tabs: tab 0 shows inner tab 0 and tab 5 shows
        // inner tab 2, with no new activity.
        if (a instanceof MainActivity && (tab == 0 || tab == 5)) {
            ((MainActivity) a).showTab(tab == 0 ? 0 : 2);
            return;
        }
        // Tapping the tab of the page already shown does nothing, e.g. tab 2 while on
        // Social.Friends.
        if (target(tab) == a.getClass()) return;
        Intent i = new Intent(a, target(tab));
        // Tabs hosted by MainActivity reuse the existing instance via CLEAR_TOP.
        if (target(tab) == MainActivity.class) {
            // Brings an existing MainActivity to the front and clears the pages above it instead
            // of stacking a second one; the extra names the inner tab, with 5 becoming 2 and
            // everything else 0.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            i.putExtra("tab", tab == 0 ? 0 : 2);
        }
        a.startActivity(i);
        // Zero animations make a tab switch look like an in-place swap.
        a.overridePendingTransition(0, 0);
        // Other tab pages are finished so tabs replace each other instead of piling up on the back
        // stack; MainActivity stays as the base.
        if (!(a instanceof MainActivity)) a.finish();
    }

    /** Wrap a page body with the top bar + bottom tab bar. {@code active} = -1 for no tab. */
    static View wrap(Activity a, View body, int active) {
        // Captured here so the background profile fetch can post the coin update back to the UI
        // thread.
        Handler main = new Handler(Looper.getMainLooper());
        LinearLayout root = new LinearLayout(a);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Ui.BG);
        // RTL makes horizontal LinearLayouts run right to left, so tab 0 sits at the right edge.
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        a.getWindow().setStatusBarColor(Ui.BG);
        a.getWindow().setNavigationBarColor(Ui.BG);

        // ── top bar: logo + brand (right) … coin balance (left) + bell ──
        FrameLayout top = new FrameLayout(a);
        top.setBackground(bar(true, a));
        LinearLayout brand = new LinearLayout(a);
        brand.setOrientation(LinearLayout.HORIZONTAL);
        brand.setGravity(Gravity.CENTER_VERTICAL);
        ImageView logo = new ImageView(a);
        logo.setImageResource(R.mipmap.ic_launcher);
        brand.addView(logo, new LinearLayout.LayoutParams(Ui.dp(a, 30), Ui.dp(a, 30)));
        TextView name = Ui.text(a, "A1Chat", 19, Ui.TXT, true);
        name.setPadding(Ui.dp(a, 8), 0, 0, 0);
        name.setTypeface(Typeface.DEFAULT_BOLD);
        name.setLayoutDirection(View.LAYOUT_DIRECTION_LTR); // keep "A1Chat" spelled left→right
        name.getPaint().setShader(new LinearGradient(0, 0, Ui.dp(a, 80), 0,
            new int[]{Color.parseColor("#9D7BFF"), Ui.GOLD}, null, Shader.TileMode.CLAMP));
        brand.addView(name);
        // RIGHT and LEFT are absolute gravities, so the brand stays on the physical right and the
        // coin pill on the left despite the RTL direction.
        FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(-2, -2, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        blp.rightMargin = Ui.dp(a, 14);
        top.addView(brand, blp);
        ImageView bell = new ImageView(a);
        bell.setImageResource(R.drawable.ic_bell);
        bell.setImageTintList(ColorStateList.valueOf(Ui.GOLD));
        bell.setPadding(Ui.dp(a, 8), Ui.dp(a, 8), Ui.dp(a, 8), Ui.dp(a, 8));
        bell.setOnClickListener(v -> {
            if (a instanceof MainActivity) {
                ((MainActivity) a).showTab(1);
            } else {
                Intent qi = new Intent(a, MainActivity.class);
                qi.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                qi.putExtra("tab", 1);
                a.startActivity(qi);
                a.finish();
            }
        });
        top.addView(bell, new FrameLayout.LayoutParams(Ui.dp(a, 42), Ui.dp(a, 42), Gravity.CENTER));
        // Starts from the cached balance, so pages opened after the first fetch show a number at
        // once, e.g. 12500 shows as "12,500 🪙".
        TextView coinView = Ui.text(a, coins >= 0 ? fmt(coins) + " 🪙" : "🪙", 14, Ui.GOLD, true);
        coinView.setPadding(Ui.dp(a, 14), Ui.dp(a, 7), Ui.dp(a, 14), Ui.dp(a, 7));
        coinView.setBackground(Ui.round(Ui.CARD, 20, a));
        coinView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR); // keep "100 🪙" in order
        FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(-2, -2, Gravity.LEFT | Gravity.CENTER_VERTICAL);
        clp.leftMargin = Ui.dp(a, 14);
        top.addView(coinView, clp);
        root.addView(top, new LinearLayout.LayoutParams(-1, Ui.dp(a, 58)));
        // Height 0 with weight 1 makes the body take all the space left between the two bars.
        root.addView(body, new LinearLayout.LayoutParams(-1, 0, 1f));

        // ── bottom tab bar ──
        LinearLayout tabs = new LinearLayout(a);
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        tabs.setBackground(bar(false, a));
        // The seventh slot, index 6, is the admin tab and exists only while the cached isAdmin is
        // true.
        int ntabs = isAdmin ? 7 : 6;
        for (int i = 0; i < ntabs; i++) {
            final int tab = i;
            final boolean adminTab = (tab == 6);
            LinearLayout item = new LinearLayout(a);
            item.setOrientation(LinearLayout.VERTICAL);
            item.setGravity(Gravity.CENTER);
            item.setPadding(0, Ui.dp(a, 8), 0, Ui.dp(a, 8));
            // An active value of -1 matches no index, so every tab is dimmed.
            int color = (tab == active) ? Ui.GOLD : Ui.DIM;
            ImageView icon = new ImageView(a);
            icon.setImageResource(adminTab ? R.drawable.ic_shield : ICONS[tab]);
            icon.setImageTintList(ColorStateList.valueOf(color));
            item.addView(icon, new LinearLayout.LayoutParams(Ui.dp(a, 24), Ui.dp(a, 24)));
            TextView label = Ui.text(a, adminTab ? "الأدمن" : LABELS[tab], 11, color, true);
            label.setGravity(Gravity.CENTER);
            label.setPadding(0, Ui.dp(a, 2), 0, 0);
            item.addView(label);
            item.setOnClickListener(v -> {
                // The admin panel opens on top without finishing the current page, unlike go.
                if (adminTab) a.startActivity(new Intent(a, Admin.Panel.class));
                else Nav.go(a, tab);
            });
            // Zero width with weight 1 gives every tab an equal share of the bar.
            tabs.addView(item, new LinearLayout.LayoutParams(0, -2, 1f));
        }
        root.addView(tabs, new LinearLayout.LayoutParams(-1, -2));

        // Any error, including a reply without a "user" object, is swallowed and leaves the cached
        // fields and coin text as they were.
        new Thread(() -> {
            try {
                JSONObject me = Api.call("GET", "/api/me", null).getJSONObject("user");
                // optLong and optBoolean yield 0 and false for missing fields, so such a profile
                // shows 0 coins and no admin tab on later bars.
                coins = me.optLong("coins");
                isAdmin = me.optBoolean("isAdmin");
                main.post(() -> coinView.setText(fmt(coins) + " 🪙"));
            } catch (Throwable ignored) {}
        }).start();
        return root;
    }

    /**
     * Locale.US fixes comma grouping and Latin digits whatever the device locale, e.g. 1234567
     * gives "1,234,567".
     */
    static String fmt(long n) { return String.format(Locale.US, "%,d", n); }

    static GradientDrawable bar(boolean top, Activity a) {
        // Vertical gradient between two dark shades with a 1dp LINE-colored border, used for both
        // bars.
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{Color.parseColor("#12102A"), Color.parseColor("#0D0A1A")});
        g.setStroke(Ui.dp(a, 1), LINE);
        return g;
    }
}
