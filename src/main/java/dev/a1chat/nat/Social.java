/*
 * The social screens (profile, friends, messages, wallet) and the small helpers the pages share:
 * JSON bodies from key-value pairs, toasts, request ids and picked images as data URLs.
 */
package dev.a1chat.nat;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Social screens + shared helpers. */
final class Social {
    private Social() {}

    /** Alternating keys and values to a JSONObject, e.g. o("a", 1, "b", "x"). */
    static JSONObject o(Object... kv) {
        JSONObject j = new JSONObject();
        try {
            for (int i = 0; i + 1 < kv.length; i += 2) j.put(String.valueOf(kv[i]), kv[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return j;
    }

    static void toast(Context c, String m) {
        Toast.makeText(c, m, Toast.LENGTH_SHORT).show();
    }

    /** A fresh id for a request the server must see only once. */
    static String rid() {
        return UUID.randomUUID().toString();
    }

    /** The picked image as a JPEG data URL, scaled so its longest side is at most maxSide; null if unreadable. */
    static String imageData(Context c, Uri uri, int maxSide, int quality) {
        if (uri == null) return null;
        try (InputStream in = c.getContentResolver().openInputStream(uri)) {
            Bitmap bm = in == null ? null : BitmapFactory.decodeStream(in);
            if (bm == null) return null;
            int w = bm.getWidth(), h = bm.getHeight(), side = Math.max(w, h);
            if (side > maxSide) {
                float k = (float) maxSide / side;
                bm = Bitmap.createScaledBitmap(bm, Math.max(1, Math.round(w * k)), Math.max(1, Math.round(h * k)), true);
            }
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.JPEG, quality, bo);
            return "data:image/jpeg;base64," + Base64.encodeToString(bo.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    /** A user's profile, started with the String extra "uid". */
    public static class Profile extends Page {
        String uid, me = "";

        @Override protected void onCreate(Bundle b) {
            super.onCreate(b);
            uid = getIntent().getStringExtra("uid");
            // My own id comes first, so that my own profile is drawn without the friend button.
            call("GET", "/api/me", null, (m, e0) -> {
                JSONObject u = m == null ? null : m.optJSONObject("user");
                if (u != null) me = u.optString("id");
                call("GET", "/api/users/info?userId=" + Uri.encode(uid), null, (r, e) -> {
                    if (r == null) { line(e, 14, 0xFFFF8A8A); return; }
                    draw(r.optJSONObject("user"), r.optBoolean("friend"));
                });
            });
        }

        void draw(JSONObject user, boolean friend) {
            box.removeAllViews();
            View av = Frames.profile(this, user, 160);
            if (av == null) av = Ui.avatar(this, user, 96, true);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(av.getLayoutParams());
            lp.gravity = Gravity.CENTER_HORIZONTAL;
            box.addView(av, lp);
            String name = nameOf(user);
            title(name).setGravity(Gravity.CENTER);
            line("@" + user.optString("username") + "  ·  ID " + user.optString("numericId"), 14, Ui.DIM).setGravity(Gravity.CENTER);
            line("👑 VIP " + user.optInt("vip"), 15, Ui.GOLD).setGravity(Gravity.CENTER);
            if (!uid.equals(me)) {
                btn(friend ? "➖ شيل من الأصحاب" : "➕ ضيفه صاحب", null)
                        .setOnClickListener(new FriendToggle(this, friend, uid, name, user));
            }
        }

        void toggleFriend(boolean friend, String uid, String name, JSONObject user, View v) {
            call("POST", "/api/friends", o("userId", uid, "action", friend ? "remove" : "add"), (r, e) -> {
                if (r == null) { toast(this, e); return; }
                toast(this, r.optBoolean("friend") ? name + " بقى من أصحابك" : "شلت " + name + " من أصحابك");
                draw(user, r.optBoolean("friend"));
            });
        }
    }

    /** Tab 2: my friends. */
    public static class Friends extends Page {
        @Override int navTab() { return 2; }

        /** Loads on every resume, so a friend removed on their profile is gone on the way back. */
        @Override protected void onResume() {
            super.onResume();
            call("GET", "/api/friends", null, (r, e) -> {
                box.removeAllViews();
                title("الأصحاب");
                if (r == null) { line(e, 14, 0xFFFF8A8A); return; }
                JSONArray a = r.optJSONArray("friends");
                if (a == null || a.length() == 0) { line("لسه مالكش أصحاب", 14, Ui.DIM); return; }
                for (int i = 0; i < a.length(); i++) {
                    JSONObject u = a.optJSONObject(i);
                    card(nameOf(u) + "  ·  @" + u.optString("username") + "\n" + (u.optBoolean("online") ? "🟢 أونلاين" : "⚪ مش أونلاين"),
                            v -> startActivity(new Intent(this, Profile.class).putExtra("uid", u.optString("id"))));
                }
            });
        }
    }

    /** Tab 3: my conversations. */
    public static class DmList extends Page {
        @Override int navTab() { return 3; }

        @Override protected void onCreate(Bundle b) {
            super.onCreate(b);
            load();
        }

        void load() {
            call("GET", "/api/dm", null, (r, e) -> {
                box.removeAllViews();
                title("الرسايل");
                if (r == null) { line(e, 14, 0xFFFF8A8A); return; }
                JSONArray a = r.optJSONArray("threads");
                if (a == null || a.length() == 0) { line("مفيش رسايل لسه", 14, Ui.DIM); return; }
                for (int i = 0; i < a.length(); i++) {
                    JSONObject t = a.optJSONObject(i);
                    JSONObject u = t.optJSONObject("user");
                    int unread = t.optInt("unread");
                    card(nameOf(u) + (unread > 0 ? "  ·  🔴 " + unread : "") + "\n" + t.optString("last"), v -> thread(u));
                }
            });
        }

        /** One conversation, with a field to answer in; opening it marks it read. */
        void thread(JSONObject u) {
            String id = u.optString("id");
            call("GET", "/api/dm/thread?userId=" + Uri.encode(id), null, (r, e) -> {
                box.removeAllViews();
                title(nameOf(u));
                btn("← رجوع", v -> load());
                if (r == null) { line(e, 14, 0xFFFF8A8A); return; }
                JSONArray a = r.optJSONArray("messages");
                for (int i = 0; a != null && i < a.length(); i++) {
                    JSONObject m = a.optJSONObject(i);
                    card((id.equals(m.optString("fromId")) ? nameOf(u) : "انت") + ": " + m.optString("text"), null);
                }
                EditText t = Ui.edit(this, "اكتب رسالة", false);
                box.addView(t, Ui.lp(this, -1, -2, 8));
                btn("ابعت", v -> {
                    String s = t.getText().toString().trim();
                    if (s.isEmpty()) return;
                    call("POST", "/api/dm/send", o("userId", id, "text", s), (x, err) -> {
                        if (x == null) toast(this, err);
                        else thread(u);
                    });
                });
            });
        }
    }

    /** Tab 4: balance and top-up requests. */
    public static class Wallet extends Page {
        /** The picked receipt as a data URL; null when none. */
        String receipt;
        TextView receiptLine;

        @Override int navTab() { return 4; }

        @Override protected void onCreate(Bundle b) {
            super.onCreate(b);
            load();
        }

        void load() {
            receipt = null;
            call("GET", "/api/me", null, (m, e) -> {
                if (m == null) { line(e, 14, 0xFFFF8A8A); return; }
                call("GET", "/api/topup/config", null, (c, e2) -> draw(m.optJSONObject("user"), c, e2));
            });
        }

        void draw(JSONObject me, JSONObject c, String err) {
            box.removeAllViews();
            title("المحفظة");
            line("رصيدك: " + fmt(me.optLong("coins")) + " 🪙", 18, Ui.GOLD);
            if (c == null) { line(err, 14, 0xFFFF8A8A); return; }
            line("اطلب شحن كوينز", 16, Ui.TXT);
            JSONArray pk = c.optJSONArray("packages"), ms = c.optJSONArray("methods");
            RadioGroup pg = new RadioGroup(this), mg = new RadioGroup(this);
            for (int i = 0; pk != null && i < pk.length(); i++) {
                JSONObject p = pk.optJSONObject(i);
                pg.addView(radio(i, "🪙 " + fmt(p.optLong("coins")) + "  ·  " + p.optLong("price") + " ج"));
            }
            box.addView(pg);
            line("طريقة الدفع", 14, Ui.DIM);
            for (int i = 0; ms != null && i < ms.length(); i++) mg.addView(radio(i, ms.optString(i)));
            box.addView(mg);
            EditText payer = Ui.edit(this, "بيانات الدفع (الرقم أو الاسم اللي حوّلت منه)", false);
            box.addView(payer, Ui.lp(this, -1, -2, 8));
            btn("📎 صورة الإيصال (اختياري)", v -> {
                Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
                pick.setType("image/*");
                startActivityForResult(pick, 41);
            });
            receiptLine = line("", 13, Ui.DIM);
            btn("ابعت طلب الشحن", v -> {
                // Ids are index + 1, and -1 means nothing checked.
                int p = pg.getCheckedRadioButtonId() - 1, k = mg.getCheckedRadioButtonId() - 1;
                if (p < 0 || k < 0) { toast(this, "اختار الباقة وطريقة الدفع"); return; }
                call("POST", "/api/topup/request", o("coins", pk.optJSONObject(p).optLong("coins"), "method", ms.optString(k),
                        "payerInfo", payer.getText().toString().trim(), "receipt", receipt == null ? JSONObject.NULL : receipt), (r, e) -> {
                    if (r == null) { toast(this, e); return; }
                    toast(this, "طلب الشحن اتبعت وهيتراجع");
                    load();
                });
            });
        }

        RadioButton radio(int i, String s) {
            RadioButton rb = new RadioButton(this);
            rb.setId(i + 1);
            rb.setText(s);
            rb.setTextColor(Ui.TXT);
            rb.setButtonTintList(ColorStateList.valueOf(Ui.GOLD));
            return rb;
        }

        @Override protected void onActivityResult(int rc, int res, Intent data) {
            super.onActivityResult(rc, res, data);
            if (rc != 41 || res != RESULT_OK || data == null) return;
            receipt = imageData(this, data.getData(), 1280, 80);
            if (receipt == null) toast(this, "الصورة مش متاحة");
            else receiptLine.setText("✅ الإيصال اتضاف");
        }
    }
}
