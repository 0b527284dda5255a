/*
 * Builds two screens from server JSON: an admin dashboard and an agency page, both Page subclasses
 * that redraw their content container whenever they resume. Each screen clears box, requests an
 * endpoint through call, and draws lines, buttons and cards from the response. Card clicks open an
 * options dialog, sometimes followed by an input dialog, before a POST. After each POST the
 * listing method runs again, so the screen reflects what the server now reports. The static
 * helpers o and toast only forward to Social and Ui, so the nested classes can use short names.
 */
package dev.a1chat.nat;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Admin dashboard (topups, users, announcements, rooms, agents) and the agency page.
 */
public final class Admin {

    /**
     * Private constructor because the class only groups static helpers and the nested Page
     * subclasses.
     */
    private Admin() {
    }

    /**
     * Forwards alternating key/value varargs to Social.o, so calls below pass pairs such as "id",
     * id, "action", "approve".
     */
    static JSONObject o(Object... kv) {
        return Social.o(kv);
    }

    static void toast(Context c, String m) {
        Ui.toast(c, m);
    }

    /* ── admin dashboard ──────────────────── */
    public static class Panel extends Page {
        @Override
        protected void onResume() {
            super.onResume();
            // Rebuilds the dashboard on every resume, so the counters are fetched again after the
            // admin leaves the page and comes back.
            menu();
        }

        /**
         * The navigation buttons are added only in the success branch, so a failed overview
         * request leaves just the message with no actions to open.
         */
        void menu() {
            box.removeAllViews();
            title("🛡️ لوحة الإدارة");
            call("GET", "/api/admin/overview", null, (r, err) -> {
                if (r == null) {
                    // A null result with no error text gets a fixed admin-only notice, and any
                    // other failure shows the error string instead.
                    line(err == null ? "للأدمن بس" : err, 14, 0xFFFF8A8A);
                    return;
                }
                line("👥 " + r.optInt("users") + " مستخدم  ·  🎙️ " + r.optInt("rooms") + " غرفة  ·  💬 "
                        + r.optInt("messages") + " رسالة  ·  🟢 " + r.optInt("online") + " أونلاين", 14, Ui.GOLD);
                btn("💳 طلبات الشحن", v -> topups());
                btn("👥 المستخدمين (كوينز / حظر)", v -> users(""));
                btn("📢 إعلان للكل", v -> announce());
                btn("🎙️ الغرف المفتوحة", v -> rooms());
                btn("🤝 طلبات الوكلاء والوكالات", v -> agents());
            });
        }

        /**
         * Adds a button that returns to menu; each sub-screen calls this right after its title, so
         * the button sits at the top.
         */
        void back() {
            btn("← رجوع", v -> menu());
        }

        /* topups */
        void topups() {
            call("GET", "/api/admin/topups", null, (r, err) -> {
                // The container is cleared inside the callback rather than before the request, so
                // the previous screen stays visible until the response arrives.
                box.removeAllViews();
                title("💳 طلبات الشحن");
                back();
                if (r == null) {
                    line(err, 14, 0xFFFF8A8A);
                    return;
                }
                JSONArray a = r.optJSONArray("topups");
                // The a != null check in the loop condition means a missing "topups" array draws
                // no cards instead of throwing.
                for (int i = 0; a != null && i < a.length(); i++) {
                    JSONObject t = a.optJSONObject(i);
                    String st = t.optString("status");
                    // Only pending requests get a click listener; approved and rejected cards
                    // receive null and are display-only, and any status other than pending or
                    // approved shows the reason.
                    card("@" + t.optString("username") + "  ·  🪙 " + fmt(t.optLong("coins")) + "  ·  "
                            + t.optLong("price") + " ج  ·  " + t.optString("method") + "\n"
                            + t.optString("payerInfo") + "\n"
                            + (st.equals("pending") ? "⏳ بيتراجع" : st.equals("approved") ? "✅ اتقبل" : "❌ " + t
                            .optString("reason")), st.equals("pending") ? v -> decide(t) : null);
                }
            });
        }

        void decide(JSONObject t) {
            String id = t.optString("id");
            // The menu gains a leading receipt entry only when hasReceipt is set.
            String[] opts = t.optBoolean("hasReceipt") ? new String[]{"👁️ شوف الإيصال", "✅ قبول", "❌ رفض"}
                    : new String[]{"✅ قبول", "❌ رفض"};
            // shifts the approve/reject indices when the receipt entry is first
            int off = t.optBoolean("hasReceipt") ? 1 : 0;
            new AlertDialog.Builder(this).setTitle("@" + t.optString("username") + " · 🪙 " + fmt(t.optLong("coins")))
                    .setItems(opts, (d, w) -> {
                        // Trace with a receipt, off = 1: w = 0 opens the receipt, w = 1 gives w -
                        // off = 0 and approves, w = 2 rejects. Without a receipt, off = 0: w = 0
                        // approves and w = 1 rejects.
                        if (off == 1 && w == 0) {
                            receipt(id);
                        } else if (w - off == 0) {
                            call("POST", "/api/admin/topups/decide", Admin.o("id", id, "action", "approve"), (r, e) -> {
                                Admin.toast(this, e == null ? "اتقبل وانضاف للرصيد" : e);
                                // The list reloads whether or not the decision failed, so the
                                // card's status matches the server either way.
                                topups();
                            });
                        } else {
                            // Rejection opens a second dialog for the reason. The text is trimmed
                            // and may be empty, and the POST is sent only from the positive
                            // button.
                            EditText r = Ui.edit(this, "سبب الرفض", false);
                            new AlertDialog.Builder(this).setTitle("سبب الرفض").setView(r)
                                    .setPositiveButton("ارفض", (d2, w2) -> call("POST", "/api/admin/topups/decide", Admin.o("id",
                                            id, "action", "reject", "reason", r.getText().toString().trim()), (rr, ee) -> {
                                        Admin.toast(this, ee == null ? "اترفض" : ee);
                                        topups();
                                    })).setNegativeButton("إلغاء", null).show();
                        }
                    }).show();
        }

        /**
         * Loads the receipt on EX with the token from Api.token() as a Bearer header. Any
         * exception leaves bmp null, and the posted block then shows an unavailable toast instead
         * of a dialog.
         */
        void receipt(String id) {
            EX.execute(() -> {
                Bitmap bmp = null;
                try {
                    HttpURLConnection c = (HttpURLConnection) new URL(
                            "https://a1chat.example/api/admin/topups/receipt?id=" + id).openConnection();
                    c.setRequestProperty("Authorization", "Bearer " + Api.token());
                    try (InputStream in = c.getInputStream()) { bmp = BitmapFactory.decodeStream(in); }
                    finally { c.disconnect(); }
                } catch (Exception ignored) {
                }
                // A final copy is needed because bmp is reassigned, and the lambda can capture
                // only effectively final locals.
                final Bitmap fb = bmp;
                h.post(() -> {
                    if (fb == null) {
                        Admin.toast(this, "الإيصال مش متاح");
                        return;
                    }
                    ImageView iv = new ImageView(this);
                    iv.setImageBitmap(fb);
                    // adjustViewBounds keeps the image's aspect ratio, and the ScrollView lets a
                    // tall receipt scroll inside the dialog instead of being cut off.
                    iv.setAdjustViewBounds(true);
                    ScrollView sv = new ScrollView(this);
                    sv.addView(iv);
                    new AlertDialog.Builder(this).setView(sv).setPositiveButton("تمام", null).show();
                });
            });
        }

        /* users */
        void users(String q) {
            // Always fetches the whole user list and filters it on the client; q is the current
            // search term and is put back into the search field.
            call("GET", "/api/admin/users", null, (r, err) -> {
                box.removeAllViews();
                title("👥 المستخدمين");
                back();
                if (r == null) {
                    line(err, 14, 0xFFFF8A8A);
                    return;
                }
                EditText qq = Ui.edit(this, "ابحث باليوزر أو الايدي", false);
                qq.setText(q);
                box.addView(qq, Ui.lp(this, -1, -2, 8));
                btn("بحث", v -> users(qq.getText().toString().trim()));
                JSONArray a = r.optJSONArray("users");
                // Matching is a case-insensitive substring test on username or displayName, or
                // exact equality with numericId as text. Example: q "12" matches username "ali12"
                // but not numericId 123. An empty q shows the first users unfiltered.
                String lq = q.toLowerCase();
                int shown = 0;
                // The cap of 40 counts displayed matches, not scanned entries, so a narrow search
                // may walk the whole array.
                for (int i = 0; a != null && i < a.length() && shown < 40; i++) {
                    JSONObject u = a.optJSONObject(i);
                    if (lq.length() > 0 && !u.optString("username").toLowerCase().contains(lq) && !u.optString(
                            "displayName").toLowerCase().contains(lq) && !String.valueOf(u.optLong("numericId"))
                            .equals(lq)) {
                        continue;
                    }
                    shown++;
                    // The banned marker takes precedence over the online marker.
                    card((u.optBoolean("banned") ? "⛔ " : (u.optBoolean("online") ? "🟢 " : "")) + u.optString(
                            "displayName") + " @" + u.optString("username") + "  ·  ID " + u.optLong(
                            "numericId") + "  ·  VIP " + u.optInt("vip") + "  ·  🪙 " + fmt(u.optLong("coins")),
                            v -> userActions(u, q));
                }
            });
        }

        void userActions(JSONObject u, String q) {
            String un = u.optString("username");
            String[] o = new String[]{"➕ زوّد كوينز", "➖ اخصم كوينز", u.optBoolean("banned") ? "✅ فك الحظر" : "⛔ احظر"};
            new AlertDialog.Builder(this).setTitle("@" + un).setItems(o, (d, w) -> {
                // Index 2 is the ban toggle and returns early. It sends the opposite of the banned
                // flag as loaded, so a stale list can send the same state twice.
                if (w == 2) {
                    call("POST", "/api/admin/ban", Admin.o("username", un, "banned", !u.optBoolean("banned")), (r, e) -> {
                        Admin.toast(this, e == null ? "تمام" : e);
                        users(q);
                    });
                    return;
                }
                EditText am = Ui.edit(this, "المبلغ (لحد 1,000,000)", false);
                // The sign comes from the chosen option, not from the typed number. Example:
                // entering 500 after choosing deduct posts amount -500.
                am.setInputType(InputType.TYPE_CLASS_NUMBER);
                new AlertDialog.Builder(this).setTitle((w == 0 ? "زوّد كوينز لـ @" : "اخصم كوينز من @") + un).setView(am)
                        .setPositiveButton("نفّذ", (d2, w2) -> {
                            long n;
                            try {
                                // An empty, non-numeric or out-of-range entry fails to parse and
                                // aborts with a toast before any request. No upper bound is
                                // checked here.
                                n = Long.parseLong(am.getText().toString().trim());
                            } catch (Exception e) {
                                Admin.toast(this, "المبلغ مش مظبوط");
                                return;
                            }
                            call("POST", "/api/admin/coins", Admin.o("username", un, "amount", w == 0 ? n : -n),
                                    (r, e) -> {
                                        Admin.toast(this, e == null ? "تم" : e);
                                        // Reloads with the same q, so the search filter survives
                                        // the action.
                                        users(q);
                                    });
                        }).setNegativeButton("إلغاء", null).show();
            }).show();
        }

        /* announce + rooms */
        void announce() {
            // Builds the form locally without a request; sending needs a confirmation dialog
            // first.
            box.removeAllViews();
            title("📢 إعلان للكل");
            back();
            EditText t = Ui.edit(this, "نص الإعلان (حتى 300 حرف)", false);
            // Allows multi-line announcement text.
            t.setSingleLine(false);
            box.addView(t, Ui.lp(this, -1, -2, 8));
            btn("ابعت للكل", v -> new AlertDialog.Builder(this).setMessage("تبعت الإعلان لكل الغرف والمستخدمين؟")
                    .setPositiveButton("ابعت", (d, w) -> call("POST", "/api/admin/announce", Admin.o("text", t.getText()
                            .toString().trim()), (r, e) -> {
                        Admin.toast(this, e == null ? "اتبعت الإعلان" : e);
                        // The field is cleared only on success, so the text remains after a
                        // failure and can be sent again.
                        if (e == null) {
                            t.setText("");
                        }
                    })).setNegativeButton("لأ", null).show());
        }

        void rooms() {
            call("GET", "/api/admin/rooms", null, (r, err) -> {
                box.removeAllViews();
                title("🎙️ الغرف المفتوحة");
                back();
                if (r == null) {
                    line(err, 14, 0xFFFF8A8A);
                    return;
                }
                JSONArray a = r.optJSONArray("rooms");
                for (int i = 0; a != null && i < a.length(); i++) {
                    JSONObject rm = a.optJSONObject(i);
                    // The count shows "online" and falls back to "count" when "online" is absent.
                    // Clicking a room asks for confirmation, then posts its id to close it and
                    // reloads the list.
                    card(rm.optString("name") + "  ·  " + rm.optInt("online", rm.optInt("count")) + " 👥", v ->
                            new AlertDialog.Builder(this).setMessage("تقفل الغرفة \"" + rm.optString("name") + "\"؟")
                                    .setPositiveButton("اقفل", (d, w) -> call("POST", "/api/admin/rooms/close", Admin.o(
                                            "roomId", rm.optString("id")), (rr, e) -> {
                                        Admin.toast(this, e == null ? "اتقفلت" : e);
                                        rooms();
                                    })).setNegativeButton("لأ", null).show());
                }
            });
        }

        void agents() {
            // The two requests run in sequence: agencies is requested only inside the agents
            // callback, and only the second callback draws.
            call("GET", "/api/admin/agents", null, (r0, e0) ->
                    call("GET", "/api/admin/agencies", null, (r1, err) -> {
                        box.removeAllViews();
                        title("🤝 الوكلاء والوكالات");
                        back();
                        // A failed applications request stops the whole screen, even if agencies
                        // loaded. A failed agencies request only leaves out that section.
                        if (r0 == null) {
                            line(e0, 14, 0xFFFF8A8A);
                            return;
                        }
                        JSONArray apps = r0.optJSONArray("applications");
                        for (int i = 0; apps != null && i < apps.length(); i++) {
                            JSONObject a = apps.optJSONObject(i);
                            String st = a.optString("status");
                            String line = "@" + a.optString("username") + "  ·  " + a.optString("note") + "\n"
                                    + (st.equals("pending") ? "⏳ بيتراجع" : st.equals("approved") ? "✅ اتقبل" : "❌ اترفض");
                            // Only pending applications get a listener. Both approve and reject
                            // send an empty reason.
                            View.OnClickListener act = st.equals("pending") ? vv ->
                                    new AlertDialog.Builder(this).setTitle("@" + a.optString("username"))
                                            .setItems(new String[]{"✅ قبول", "❌ رفض"}, (d, w) ->
                                                    call("POST", "/api/admin/agents/decide", Admin.o("id",
                                                            a.optString("id"), "action", w == 0 ? "approve" : "reject",
                                                            "reason", ""), (rr, e) -> {
                                                        Admin.toast(this, e == null ? "تم" : e);
                                                        agents();
                                                    })).show() : null;
                            card(line, act);
                        }
                        JSONArray ag = r1 == null ? null : r1.optJSONArray("agencies");
                        // The agencies heading appears only when at least one agency exists.
                        if (ag != null && ag.length() > 0) {
                            line("الوكالات", 16, Ui.GOLD);
                        }
                        for (int i = 0; ag != null && i < ag.length(); i++) {
                            JSONObject g = ag.optJSONObject(i);
                            card(g.optString("name") + "  ·  الوكيل @" + g.optString("owner") + "  ·  أعضاء "
                                    + g.optInt("members"), null);
                        }
                    }));
        }
    }

    /* ── agency ───────────────────────────── */
    public static class Agency extends Page {
        @Override
        protected void onResume() {
            super.onResume();
            // Reloads on every resume, so a change made elsewhere shows up when the user returns.
            load();
        }

        void load() {
            // Chains agency/me and then agent/status, and draw receives both results. Only the
            // first request's error is passed on, so a failed status request looks the same as
            // having no application.
            call("GET", "/api/agency/me", null, (m, e) ->
                    call("GET", "/api/agent/status", null, (s, e2) -> draw(m, s, e)));
        }

        /**
         * Four outcomes: m null shows an error; no agency with agent set shows a notice only; no
         * agency otherwise shows the join form, the application status and possibly the apply
         * form; an existing agency shows its details and members.
         */
        void draw(JSONObject m, JSONObject s, String err) {
            box.removeAllViews();
            title("🤝 الوكالة");
            if (m == null) {
                line(err == null ? "فشل" : err, 14, 0xFFFF8A8A);
                return;
            }
            JSONObject ag = m.optJSONObject("agency");
            if (ag == null) {
                if (m.optBoolean("agent")) {
                    line("انت وكيل بس لسه ما عندكش وكالة.", 14, Ui.DIM);
                    return;
                }
                line("مش في وكالة. اكتب اسم المستخدم أو الايدي بتاع الوكيل عشان تنضم:", 14, Ui.TXT);
                EditText code = Ui.edit(this, "اسم الوكيل أو الايدي", false);
                box.addView(code, Ui.lp(this, -1, -2, 8));
                btn("انضم للوكالة", v -> call("POST", "/api/agency/join", Admin.o("code", code.getText().toString().trim()),
                        (r, e) -> {
                            if (e != null) {
                                Admin.toast(this, e);
                            } else {
                                // The response's "agency" field names the joined agency, and load
                                // then redraws the page with the agency present.
                                Admin.toast(this, "اتضميت لوكالة " + r.optString("agency"));
                                load();
                            }
                        }));
                JSONObject app = s == null ? null : s.optJSONObject("application");
                if (app != null) {
                    line("طلب الوكالة بتاعك: " + (app.optString("status").equals("pending") ? "⏳ قيد المراجعة" : app
                            .optString("status").equals("approved") ? "✅ اتقبل" : "❌ اترفض " + app.optString("reason")),
                            14, Ui.GOLD);
                }
                // The apply form is hidden only while an application is pending; after approval or
                // rejection it appears again.
                if (app == null || !app.optString("status").equals("pending")) {
                    line("عايز تبقى وكيل؟ قدّم طلب:", 14, Ui.TXT);
                    EditText note = Ui.edit(this, "ملاحظة (اختياري)", false);
                    box.addView(note, Ui.lp(this, -1, -2, 8));
                    btn("قدّم طلب وكالة", v -> call("POST", "/api/agent/apply",
                            Admin.o("note", note.getText().toString().trim()), (r, e) -> {
                                if (e != null) {
                                    Admin.toast(this, e);
                                } else {
                                    Admin.toast(this, "اتبعت الطلب");
                                    load();
                                }
                            }));
                }
                // Returning here keeps the agency-details section below from drawing for users
                // without an agency.
                return;
            }
            line(ag.optString("name") + "  ·  الوكيل: " + ag.optString("owner") + "  ·  الأعضاء: " + ag.optInt(
                    "members"), 16, Ui.GOLD);
            // When "mine" is true, totals and the notice are shown and the leave button is
            // withheld; when false, only members and the leave button appear.
            if (m.optBoolean("mine")) {
                line("إجمالي: " + m.optDouble("total") + " ج  ·  المتاح: " + m.optDouble("available") + " ج",
                        14, Ui.TXT);
                line("السحب وعمولات الوكالات موقوفة حاليًا لحين اعتماد الشروط من الإدارة.", 13, Ui.DIM);
            }
            JSONArray mem = m.optJSONArray("members");
            for (int i = 0; mem != null && i < mem.length(); i++) {
                // Each member entry is rendered through nameOf and is not clickable.
                card("👤 " + nameOf(mem.optJSONObject(i)), null);
            }
            if (!m.optBoolean("mine")) {
                btn("اخرج من الوكالة", v -> new AlertDialog.Builder(this).setMessage("تخرج من الوكالة؟")
                        .setPositiveButton("اخرج", (d, w) -> call("POST", "/api/agency/leave", new JSONObject(),
                                (r, e) -> {
                                    if (e != null) {
                                        Admin.toast(this, e);
                                    } else {
                                        load();
                                    }
                                })).setNegativeButton("لأ", null).show());
            }
        }
    }
}
