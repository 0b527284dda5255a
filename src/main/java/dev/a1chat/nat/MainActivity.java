/*
 * The launcher. Without a stored token it hands over to LoginActivity. Otherwise it holds three
 * inner tabs inside Nav's bars: 0 the rooms, 1 the notifications (the bell), 2 my account with
 * its entries and log out. Nav and the bell switch tabs through showTab or the int extra "tab".
 */
package dev.a1chat.nat;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONArray;
import org.json.JSONObject;

/** Home: rooms, notifications, account. */
public class MainActivity extends Page {
    /**
     * Each load callback compares this to the tab it was started for and returns if they differ,
     * so a late reply for a tab the user has already left adds nothing to the tab now shown.
     */
    private int tab = 0;

    /** The account lights tab 5; the rooms and the notifications, the home tab 0. */
    @Override int navTab() { return tab == 2 ? 5 : 0; }

    @Override protected void onCreate(Bundle b) {
        tab = getIntent().getIntExtra("tab", 0);
        super.onCreate(b);
        // With no sign-in this hands over to LoginActivity and returns before the permission
        // request and load, so no API call runs without a token.
        if (!Api.loggedIn()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        // Android 13+ shows push notifications only once the user allows them.
        if (android.os.Build.VERSION.SDK_INT >= 33 && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            // requestPermissions returns at once; load runs next whether or not the user has
            // answered.
            requestPermissions(new String[]{ android.Manifest.permission.POST_NOTIFICATIONS }, 8);
        }
        load();
    }

    @Override protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        // setIntent makes later getIntent calls see the new extras; a missing "tab" extra falls
        // back to 0, the rooms.
        setIntent(i);
        showTab(i.getIntExtra("tab", 0));
    }

    void showTab(int t) {
        tab = t;
        // The bars are built anew so that the lit tab follows.
        View sv = (View) box.getParent();
        ((ViewGroup) sv.getParent()).removeView(sv);
        setContentView(Nav.wrap(this, sv, navTab()));
        load();
    }

    private void load() {
        // Views left by the previous tab are cleared before the chosen tab's request starts.
        box.removeAllViews();
        if (tab == 1) notifications();
        else if (tab == 2) account();
        else rooms();
    }

    private void rooms() {
        title("الغرف");
        call("GET", "/api/rooms", null, (r, e) -> {
            if (tab != 0) return;
            if (r == null) { line(e, 14, 0xFFFF8A8A); return; }
            JSONArray rooms = r.optJSONArray("rooms");
            // Both a missing array and an empty one show the same dim message instead of an empty
            // list.
            if (rooms == null || rooms.length() == 0) { line("مفيش غرف دلوقتي", 14, Ui.DIM); return; }
            for (int i = 0; i < rooms.length(); i++) {
                JSONObject room = rooms.optJSONObject(i);
                // For example, a room named "Cafe" owned by "sara" with displayId 12 and 3 online
                // shows "Cafe", then "👤 sara · ID 12 · 🟢 3"; the click handler reuses the same
                // room object to fill the extras RoomActivity receives.
                card(room.optString("name") + "\n👤 " + room.optString("owner") + " · ID " + room.optString("displayId")
                        + " · 🟢 " + room.optInt("online"), v -> {
                    Intent it = new Intent(this, RoomActivity.class);
                    it.putExtra("id", room.optString("id"));
                    it.putExtra("name", room.optString("name"));
                    it.putExtra("owner", room.optString("owner"));
                    it.putExtra("displayId", room.optString("displayId"));
                    startActivity(it);
                });
            }
        });
    }

    private void notifications() {
        title("الإشعارات");
        call("GET", "/api/notifications", null, (r, e) -> {
            if (tab != 1) return;
            if (r == null) { line(e, 14, 0xFFFF8A8A); return; }
            JSONArray items = r.optJSONArray("items");
            if (items == null || items.length() == 0) { line("مفيش إشعارات", 14, Ui.DIM); return; }
            for (int i = 0; i < items.length(); i++) {
                JSONObject n = items.optJSONObject(i);
                card(n.optString("text") + "\n" + n.optString("at"), null);
            }
        });
    }

    private void account() {
        title("حسابي");
        call("GET", "/api/me", null, (r, e) -> {
            if (tab != 2) return;
            // A failed call and a reply without "user" both end in the error line.
            JSONObject me = r == null ? null : r.optJSONObject("user");
            if (me == null) { line(e, 14, 0xFFFF8A8A); return; }
            line(nameOf(me) + " · @" + me.optString("username"), 16, Ui.TXT);
            line("ID " + me.optString("numericId") + " · " + fmt(me.optLong("coins")) + " 🪙", 14, Ui.GOLD);
            btn("بروفايلي", v -> startActivity(new Intent(this, Social.Profile.class).putExtra("uid", me.optString("id"))));
            btn("الحقيبة", v -> startActivity(new Intent(this, Shop2.Bag.class)));
            btn("المتجر", v -> startActivity(new Intent(this, Shop2.Store.class)));
            btn("الوكالة", v -> startActivity(new Intent(this, Admin.Agency.class)));
            // Log out clears the token, the socket and the static Nav fields, so an account that
            // signs in next in the same process does not see the old coins or admin state.
            btn("تسجيل خروج", v -> {
                Push.unregister(this);
                Api.setToken("");
                App.closeSocket();
                Nav.coins = -1L;
                Nav.isAdmin = false;
                startActivity(new Intent(this, LoginActivity.class));
                finish();
            });
        });
    }
}
