/*
 * Runs the solo coin-games screen. It shows a two-column grid of game cards, then either launches
 * a separate activity or rebuilds the same scroll view into a bet field, a stage text, a button
 * area and a result line for the chosen game. Every server request goes through call(), which runs
 * on one background thread and posts its callback to the main thread, so fields such as bal, cur,
 * round and busy are only changed from the main thread. open() must build stage, controls, out
 * and, except for greedycat, betEt before drawControls() or any game action uses them. The round
 * field holds the server's current round for hilo, 21 and crash, and leaving a game clears it.
 */
package dev.a1chat.nat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Outline;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import dev.a1chat.next.R;

import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** ألعاب فردية بالكوينز.
 * كل لعبة مربع: غلاف + الاسم + سطر صغير + زر؛ اللعبة المفتوحة فيها الرصيد والرهان والنتيجة. */
public class SoloActivity extends Activity {

    /**
     * A single worker thread runs requests one at a time, in the order they were submitted.
     */
    private final ExecutorService executor =
            Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper so that request callbacks can update views directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LinearLayout root, body, controls;
    private TextView balTv, stage, out;
    private EditText betEt;
    /**
     * Key of the game open inline, or null while the menu is shown; onBackPressed and drawControls
     * branch on it.
     */
    private String cur;
    /**
     * Last known coin balance, updated from /api/me and from gamePoints in game responses;
     * checkBet, gcAdd and the "all" chip read it.
     */
    private long bal = 0;
    private JSONObject cfg;
    /**
     * When call() is used, a success passes a result with a null error, and a failure passes a
     * null result with the exception message, which may itself be null.
     */
    interface Cb { void on(JSONObject result, String error); }

    /**
     * Api.ApiEx is turned into its message rather than thrown, and both outcomes are copied into
     * final locals so the main-thread lambda can capture them.
     */
    private void call(String m, String p, JSONObject b, Cb cb) {
        executor.execute(() -> {
            JSONObject r = null; String e = null;
            try { r = Api.call(m, p, b); } catch (Api.ApiEx ex) { e = ex.getMessage(); }
            final JSONObject fr = r; final String fe = e;
            handler.post(() -> cb.on(fr, fe));
        });
    }

    /**
     * Api.init runs before any request is queued. The balance request is asynchronous, so menu()
     * first draws the stored value of 0, and setBal later rewrites the balTv that menu() has
     * already created.
     */
    @Override protected void onCreate(Bundle s) {
        super.onCreate(s); Api.init(this);
        getWindow().setStatusBarColor(Ui.BG);
        root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Ui.BG); root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        root.setPadding(Ui.dp(this,14), Ui.dp(this,14), Ui.dp(this,14), Ui.dp(this,14));
        ScrollView sc = new ScrollView(this); sc.addView(root); sc.setFillViewport(true); sc.setBackgroundColor(Ui.BG);
        setContentView(Nav.wrap(this, sc, 1));
        call("GET", "/api/games/config", null, (r, e) -> { if (r != null) cfg = r; });
        refreshBal(null);
        menu();
    }

    /** The crash tick and the request thread end with the screen. */
    @Override protected void onDestroy() { stopCrash(); executor.shutdown(); super.onDestroy(); }

    /**
     * Inside a game, this stops the crash animation and drops any active round before showing the
     * menu again, so a pending tick or a stale roundId cannot leak into the next game.
     */
    @Override public void onBackPressed() {
        if (cur != null) { stopCrash(); cur = null; round = null; menu(); }
        else super.onBackPressed();
    }

    /**
     * Accepts the coins either nested under "user" or at the top level and keeps the old balance
     * if the field is missing. The after callback runs even when the request failed.
     */
    private void refreshBal(Runnable after) {
        call("GET", "/api/me", null, (r, e) -> {
            if (r != null) { JSONObject u = r.optJSONObject("user") != null ? r.optJSONObject("user") : r; setBal(bal = u.optLong("coins", bal)); }
            if (after != null) after.run();
        });
    }
    /**
     * balTv is null only before the first menu() or open() call, and in that case only the field
     * is updated.
     */
    private void setBal(long v) { bal = v; if (balTv != null) balTv.setText("🪙 " + fmt(v) + " كوين"); }
    /**
     * Always uses US grouping, so for example 1234567 becomes "1,234,567" whatever the device
     * locale.
     */
    static String fmt(long v) { return String.format(Locale.US, "%,d", v); }

    // ════════ القائمة: مربعات فيها غلاف + عنوان + سطر + زر العب ════════
    static final String[][] GAMES = new String[][]{
            {"wheel","🎡 عجلة الحظ"},{"slots","🎰 سلوتس"},{"dice","🎲 زهر"},
            {"race","🏁 سباق"},{"boxes","🎁 صناديق"},{"hilo","🃏 أعلى/أقل"},
            {"crash","✈️ الطيارة"},{"bj","🂡 21"},{"greedycat","🐱 القط الجشع"}};

    /**
     * Rebuilds root from scratch each time, so the balance label and every card are recreated and
     * old listeners are discarded.
     */
    private void menu() {
        root.removeAllViews();
        balTv = Ui.text(this, "🪙 "+fmt(bal)+" كوين", 20, Ui.GOLD, true);
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        LinearLayout tb = new LinearLayout(this); tb.setGravity(Gravity.CENTER_VERTICAL);
        tb.addView(Ui.text(this,"الألعاب",22,Ui.TXT,true), new LinearLayout.LayoutParams(0,-2,1));
        tb.addView(Ui.text(this,"اختر لعبتك",12,Ui.DIM,false));
        root.addView(tb);
        // Each row holds key, title, tag line, description and button label, in the order card()
        // reads them as g[0]..g[4].
        String[][] all = new String[][]{
                {"wheel","عجلة الحظ","فردي · كوينز","لف العجلة وخد مضاعف رهانك","العب"},
                {"slots","سلوتس","فردي · كوينز","3 بكرات وجوائز لحد ×20","العب"},
                {"dice","زهر","فردي · كوينز","زهرك ضد البنك، الأكبر يكسب","العب"},
                {"race","سباق","فردي · كوينز","اختار الفايز بين 4 متسابقين","العب"},
                {"boxes","صناديق","فردي · كوينز","3 صناديق وواحد بس فيه الجايزة","العب"},
                {"hilo","أعلى/أقل","فردي · كوينز","خمّن الكارت الجاي أعلى ولا أقل","العب"},
                {"bj","21 (بلاك جاك)","فردي · كوينز","اقرب لـ21 من الديلر من غير ما تعدّي","العب"},
                {"crash","الطيارة","فردي · كوينز","اسحب قبل ما الطيارة تقع","العب"},
                {"greedycat","القط الجشع","لاعب واحد · كوينز","راهن على الأكلات","العب"},
                {"solitaire","سوليتير","لاعب واحد · كوينز","العب سوليتير","العب"},
                {"fish","صيد السمك","حتى 4 لاعبين · كوينز","اضرب الأسماك بالمدفع وخد مضاعف لحد ×100","العب"},
                {"lt","الأسد والنمر","جولات مشتركة · كوينز","رهانك على الأسد أو النمر أو التعادل قبل ما الجولة تقفل","ادخل الحلبة"}};
        // Walks the table two entries at a time, so each row gets a pair; the 12 entries give 6
        // full rows.
        for (int i = 0; i < all.length; i += 2) {
            LinearLayout row = new LinearLayout(this); row.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            for (int k = 0; k < 2; k++) {
                // A weighted empty spacer keeps a lone last card at half width instead of
                // stretching it across the row.
                if (i + k >= all.length) {
                    View sp = new View(this);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -1, 1); lp.setMargins(Ui.dp(this,5),0,Ui.dp(this,5),0);
                    row.addView(sp, lp); continue;
                }
                final String[] g = all[i + k];
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -1, 1);
                lp.setMargins(Ui.dp(this,5),0,Ui.dp(this,5),0);
                row.addView(card(g, v -> {
                    // Three keys start their own activities, and every other key is handled inline
                    // by open().
                    Intent it; String key = g[0];
                    if (key.equals("solitaire")) it = new Intent(this, Solitaire.class);
                    else if (key.equals("fish")) it = new Intent(this, FishActivity.class);
                    else if (key.equals("lt")) it = new Intent(this, LionActivity.class);
                    else { open(key); return; }
                    startActivity(it);
                }), lp);
            }
            // Ui.lp is given width -1 (match parent) and height -2 (wrap content), the same pair
            // used by the other layout calls here.
            root.addView(row, Ui.lp(this,-1,-2,12));
        }
        TextView tip = Ui.text(this, "الرهان والمكسب بالكوينز من محفظتك.", 12, Ui.DIM, false); tip.setGravity(Gravity.CENTER);
        root.addView(tip, Ui.lp(this,-1,-2,16));
        TextView brand = Ui.text(this, "A1Chat · استوديو النخلة", 11, Ui.DIM, false); brand.setGravity(Gravity.CENTER);
        root.addView(brand, Ui.lp(this,-1,-2,6));
    }

    /**
     * Returns 0 for a key with no cover, and card() then leaves the image empty.
     */
    private static int coverId(String g) {
        switch (g) {
            case "wheel": return R.drawable.pg_wheel;   case "slots": return R.drawable.pg_slots;
            case "dice": return R.drawable.pg_dice;     case "race": return R.drawable.pg_race;
            case "boxes": return R.drawable.pg_boxes;   case "hilo": return R.drawable.pg_hilo;
            case "bj": return R.drawable.pg_bj;         case "crash": return R.drawable.pg_crash;
            case "greedycat": return R.drawable.pg_greedycat;
            case "solitaire": return R.drawable.pg_solitaire;
            case "fish": return R.drawable.pg_fish;
            case "lt": return R.drawable.pg_lt;
        }
        return 0;
    }

    /** مربع واحد: أعلاه الغلاف بأطراف مدوّرة، وأسفله الوسم وعنوان اللعبة والوصف والزر. */
    private View card(final String[] g, View.OnClickListener onGo) {
        // The card background and the outline both use an 18dp radius, so clipping makes the cover
        // image follow the same rounded corners.
        final String key = g[0];
        LinearLayout col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL);
        col.setBackground(Ui.round(Ui.CARD, 18, this));
        col.setClipToOutline(true);
        // The outline is computed from the view's current size on each request, so it follows
        // whatever width the row gives the card.
        col.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View v, Outline o) { o.setRoundRect(0,0,v.getWidth(),v.getHeight(), Ui.dp(SoloActivity.this,18)); }
        });
        ImageView cover = new ImageView(this); cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Any failure while loading the drawable is swallowed, leaving a blank cover instead of a
        // crash.
        try { int cid = coverId(key); if (cid != 0) cover.setImageResource(cid); } catch (Throwable ignore) {}
        col.addView(cover, new LinearLayout.LayoutParams(-1, Ui.dp(this, 110)));

        // لوحة المعلومات: وسم + اسم + وصف + زر. الكل في المنتصف.
        LinearLayout info = new LinearLayout(this); info.setOrientation(LinearLayout.VERTICAL);
        info.setGravity(Gravity.CENTER_HORIZONTAL);
        info.setPadding(Ui.dp(this,12), Ui.dp(this,12), Ui.dp(this,12), Ui.dp(this,12));
        TextView tag = Ui.text(this, g[2], 10, Ui.TXT, false);
        tag.setBackground(Ui.round(0xFF251D47, 10, this)); tag.setPadding(Ui.dp(this,10), Ui.dp(this,3), Ui.dp(this,10), Ui.dp(this,3));
        info.addView(tag);
        TextView nm = Ui.text(this, g[1], 17, Ui.TXT, true); nm.setGravity(Gravity.CENTER);
        info.addView(nm, Ui.lp(this,-2,-2,8));
        TextView dsc = Ui.text(this, g[3], 11, Ui.DIM, false); dsc.setGravity(Gravity.CENTER);
        info.addView(dsc, Ui.lp(this,-2,-2,6));
        TextView go = Ui.text(this, g[4], 14, 0xFFFFFFFF, true); go.setGravity(Gravity.CENTER);
        go.setBackground(Ui.round(0xFF7048CC, 12, this));
        info.addView(go, Ui.lp(this,-1,Ui.dp(this,40),12));
        // Height 0 with weight 1 lets the info panel take the rest of the card's height, so both
        // cards in a row (which use height -1) end up the same height.
        col.addView(info, new LinearLayout.LayoutParams(-1, 0, 1f));
        // The whole card is clickable; the "go" label is only a styled TextView with no listener
        // of its own.
        col.setOnClickListener(onGo);
        return col;
    }

    // ════════════════ فتح لعبة ════════════════
    private void open(String g) {
        // Resets round and busy so a new game never inherits an unfinished round or a stuck
        // in-flight flag from the previous one.
        cur = g; round = null; busy = false;
        root.removeAllViews();
        // The title comes from GAMES; a key missing there leaves the title empty.
        String nm = ""; for (String[] x : GAMES) if (x[0].equals(g)) nm = x[1];
        root.addView(Ui.text(this, nm, 22, Ui.TXT, true));
        balTv = Ui.text(this, "🪙 "+fmt(bal)+" كوين", 18, Ui.GOLD, true);
        root.addView(balTv, Ui.lp(this,-2,-2,6));

        // Greedycat uses its own chip picker inside drawGreedy, so it gets no bet field and never
        // calls bet().
        if (!g.equals("greedycat")) {
            // أزرار سريعة للرهان
            LinearLayout chips = new LinearLayout(this);
            // Chip amounts line up by index with the labels in ql; tapping one overwrites the bet
            // field with that amount.
            long[] q = {10,100,1000,10_000,50_000,100_000,1_000_000};
            String[] ql = {"10","100","1K","10K","50K","100K","1M"};
            HorizontalScrollView hs = new HorizontalScrollView(this); hs.addView(chips);
            for (int i = 0; i < q.length; i++) {
                final long v = q[i]; Button b = Ui.button(this, ql[i]); b.setTextSize(13);
                b.setOnClickListener(x -> betEt.setText(String.valueOf(v)));
                chips.addView(b);
            }
            Button allb = Ui.button(this, "الكل"); allb.setTextSize(13);
            // The "all" chip clamps the balance into the bet range. With bal 2,000,000 it fills
            // 1,000,000; with bal 5 it fills 10, which checkBet then rejects as not enough coins.
            allb.setOnClickListener(x -> betEt.setText(String.valueOf(Math.max(MINB, Math.min(MAXB, bal)))));
            chips.addView(allb);
            root.addView(hs, Ui.lp(this,-2,-2,8));
            betEt = Ui.edit(this, "الرهان (10 لـ 1,000,000)", false); betEt.setInputType(InputType.TYPE_CLASS_NUMBER);
            betEt.setText("50");
            root.addView(betEt, Ui.lp(this,-1,-2,8));
        }
        stage = Ui.text(this, "", 34, Ui.TXT, true); stage.setGravity(Gravity.CENTER);
        stage.setMinHeight(Ui.dp(this, 120));
        root.addView(stage, Ui.lp(this,-1,-2,10));
        controls = new LinearLayout(this); controls.setOrientation(LinearLayout.VERTICAL);
        root.addView(controls, Ui.lp(this,-1,-2,6));
        out = Ui.text(this, "", 18, Ui.TXT, true); out.setGravity(Gravity.CENTER);
        root.addView(out, Ui.lp(this,-1,-2,10));
        Button back = Ui.button(this, "← الألعاب");
        back.setOnClickListener(v -> onBackPressed());
        root.addView(back, Ui.lp(this,-1,-2,14));
        // The balance is re-fetched on every game open, so the label is current before the first
        // bet.
        refreshBal(null);
        drawControls();
    }

    static final long MINB = 10, MAXB = 1_000_000;
    /**
     * Empty, non-numeric or out-of-long-range text yields 0, which checkBet rejects as below MINB.
     */
    private long bet() { try { return Long.parseLong(betEt.getText().toString().trim()); } catch (Exception e) { return 0; } }
    /**
     * The range check runs before the balance check, and the reason for a rejection is written
     * into out.
     */
    private boolean checkBet(long b) {
        if (b < MINB || b > MAXB) { out.setText("الرهان من 10 لـ 1,000,000 كوين"); return false; }
        if (b > bal) { out.setText("الكوينز مش كفاية"); return false; }
        return true;
    }
    /**
     * Every button is appended to controls, so callers must have cleared controls first, which
     * drawControls does.
     */
    private Button btn(String t, View.OnClickListener l) {
        Button b = Ui.button(this, t); b.setOnClickListener(l);
        controls.addView(b, Ui.lp(this,-1,-2,6)); return b;
    }

    /**
     * Last server response for a multi-step round (hilo, 21, crash); null means no round is
     * running, and drawControls uses this to pick which buttons to show.
     */
    private JSONObject round;
    /**
     * True while a post() request is pending, so repeated taps cannot send a second game request.
     */
    private boolean busy;

    /**
     * Called after every state change; it rebuilds the buttons from cur and round rather than
     * toggling existing ones.
     */
    private void drawControls() {
        controls.removeAllViews();
        switch (cur) {
            case "wheel": btn("لف العجلة 🎡", v -> simple("wheel", null)); break;
            case "slots": btn("لف السلوتس 🎰", v -> simple("slots", null)); break;
            case "dice": btn("ارمي الزهر 🎲", v -> simple("dice", null)); break;
            case "race":
                controls.addView(Ui.text(this, "اختار الفايز وابدأ:", 14, Ui.DIM, false));
                // The index is encoded as "pick"+p and decoded in simple() with substring(4), so
                // "pick2" sends pick 2; the label shows p+1.
                for (int i = 0; i < 4; i++) { final int p = i; btn("🏃 متسابق " + (i+1), v -> simple("race", "pick"+p)); }
                break;
            case "boxes":
                controls.addView(Ui.text(this, "اختار صندوق، واحد بس فيه الجايزة", 14, Ui.DIM, false));
                for (int i = 0; i < 3; i++) { final int p = i; btn("🎁 صندوق " + (i+1), v -> simple("boxes", "pick"+p)); }
                break;
            case "hilo":
                // The multipliers come as strings from the hilo/start response stored in round.
                if (round != null) {
                    btn("أعلى ×" + round.optString("higherMult"), v -> hiloGuess("higher"));
                    btn("أقل ×" + round.optString("lowerMult"), v -> hiloGuess("lower"));
                } else btn("ابدأ جولة 🃏", v -> hiloStart());
                break;
            case "bj":
                // Hit, stand and double are offered only while the round's status is "playing",
                // and double appears only when the server sets canDouble.
                if (round != null && "playing".equals(round.optString("status"))) {
                    btn("كارت 🃏", v -> bjAct("hit"));
                    btn("وقف ✋", v -> bjAct("stand"));
                    if (round.optBoolean("canDouble")) btn("ضاعف ×2", v -> bjAct("double"));
                } else btn("وزّع 🃏", v -> bjStart());
                break;
            case "crash":
                if (round != null) btn("اسحب دلوقتي 💰", v -> crashCash());
                else btn("ابدأ الطيارة 🚀", v -> crashStart());
                break;
            case "greedycat": drawGreedy(); break;
        }
    }

    // ════════════════ عرض النتيجة ════════════════
    private void net(JSONObject r) {
        if (r.has("gamePoints")) setBal(r.optLong("gamePoints"));
        long d = r.optLong(r.has("delta") ? "delta" : "net");
        out.setTextColor(d > 0 ? 0xFF6EE7A0 : d < 0 ? 0xFFFF8A8A : Ui.TXT);
        out.setText(d > 0 ? "+"+fmt(d)+" 🪙 🎉" : d < 0 ? fmt(d)+" 🪙" : "تعادل");
    }

    /**
     * The busy guard drops calls while a request is pending and is cleared before any result
     * handling. A reply that arrives after its game was left is dropped, since open() already
     * cleared busy. On failure the error, or a fallback text, goes to out; cb runs only on
     * success, always with a null error.
     */
    private void post(String path, JSONObject body, Cb cb) {
        if (busy) return; busy = true;
        final String g = cur;
        call("POST", "/api/games/" + path, body, (r, e) -> {
            if (!g.equals(cur)) return;
            busy = false;
            if (r == null) { out.setTextColor(0xFFFF8A8A); out.setText(e == null ? "فشل" : e); return; }
            cb.on(r, null);
        });
    }

    // ════════ ألعاب السحبة الواحدة ════════
    private void simple(final String g, final String pick) {
        // An invalid bet returns early with the reason already shown in out, so no request is
        // sent.
        long b = bet(); if (!checkBet(b)) return;
        // JSON errors are ignored. A pick is sent only for race and boxes, as an integer parsed
        // from the "pickN" string.
        JSONObject body = new JSONObject(); try { body.put("bet", b); if (pick != null) body.put("pick", Integer.parseInt(pick.substring(4))); } catch (Exception ig) {}
        out.setText("");
        post(g, body, (r, e) -> {
            switch (g) {
                case "wheel": stage.setText("🎡 " + r.optString("label")); break;
                // prize and winner are zero-based indexes, shown with +1 so that index 0 reads as
                // box or racer 1.
                case "boxes": stage.setText("🎁 الجايزة في صندوق " + (r.optInt("prize")+1)); break;
                case "race": stage.setText("🏁 الفايز: متسابق " + (r.optInt("winner")+1)); break;
                case "slots": { JSONArray rl = r.optJSONArray("reels");
                    StringBuilder sb = new StringBuilder(); if (rl != null) for (int i=0;i<rl.length();i++) sb.append(rl.opt(i)).append("  ");
                    stage.setText(sb.toString()); break; }
                // This text size stays on stage for the rest of this game view, since only other
                // branches reset it.
                case "dice": // تمثيل الزهر بأوجه النرد
                    JSONArray yd = r.optJSONArray("you"), hd = r.optJSONArray("house");
                    stage.setTextSize(22); stage.setText("انت: "+dice(yd)+"\nالبنك: "+dice(hd)); break;
            }
            net(r);
        });
    }
    /**
     * Each value picks a face glyph after clamping to 1..6, while the total sums the raw values;
     * for example [3,5] gives "⚂ ⚄ = 8".
     */
    private String dice(JSONArray a) { if (a == null) return ""; StringBuilder s = new StringBuilder(); int t = 0; for (int i=0;i<a.length();i++){ t += a.optInt(i); s.append("⚀⚁⚂⚃⚄⚅".charAt(Math.max(0,Math.min(5,a.optInt(i)-1)))); s.append(' ');} return s + "= " + t; }

    // ════════ أعلى/أقل ════════
    static String card(int v) { String suit = "♥"; String[] f = {"", "A","2","3","4","5","6","7","8","9","10","J","Q","K"}; String n = v >= 1 && v <= 13 ? f[v] : String.valueOf(v); return n + suit; }

    /**
     * The start response becomes the round, and it carries the roundId, the first card and both
     * multipliers that drawControls shows.
     */
    private void hiloStart() {
        long b = bet(); if (!checkBet(b)) return;
        out.setText(""); JSONObject body = new JSONObject(); try { body.put("bet", b); } catch (Exception ig) {}
        post("hilo/start", body, (r, e) -> { round = r; setBal(r.optLong("gamePoints", bal)); stage.setText(card(r.optInt("card")) + "  ←  ?"); drawControls(); });
    }
    /**
     * The first card is read before posting, because the callback clears round and still has to
     * show both cards.
     */
    private void hiloGuess(String g) {
        if (round == null) return;
        JSONObject body = new JSONObject(); try { body.put("roundId", round.optString("roundId")).put("guess", g); } catch (Exception ig) {}
        int c1 = round.optInt("card");
        post("hilo/guess", body, (r, e) -> { round = null; stage.setText(card(c1) + "  ←  " + card(r.optInt("card2"))); net(r); drawControls(); });
    }

    // ════════ 21 ════════
    private String bjCards(JSONArray a) { if (a == null) return ""; String[] f = {"A","2","3","4","5","6","7","8","9","10","J","Q","K"}; String[] s = {"♠","♥","♦","♣"}; StringBuilder b = new StringBuilder(); for (int i=0;i<a.length();i++){ int v = a.optInt(i); b.append(f[v%13]).append(s[(v/13)%4]).append("  "); } return b.toString(); }
    /**
     * While the round is playing, the dealer total is hidden and a face-down card glyph is added;
     * once status is "done" the dealer total is shown.
     */
    private void bjShow(JSONObject r) {
        boolean done = "done".equals(r.optString("status"));
        stage.setTextSize(20);
        stage.setText("الديلر" + (done? " · "+r.optInt("dealerTotal") : "") + "\n" + bjCards(r.optJSONArray("dealer")) + (done? "" : "🂠")
                + "\n\nانت · " + r.optInt("playerTotal") + "\n" + bjCards(r.optJSONArray("player")));
    }
    /**
     * Unknown result values give an empty line. The verdict is appended to the hand that bjShow
     * has just written.
     */
    private void bjEnd(JSONObject r) { net(r); String res = r.optString("result"); String m = res.equals("blackjack")?"بلاك جاك! 🎉": res.equals("win")?"كسبت": res.equals("push")?"تعادل": res.equals("lose")?"الديلر كسب": res.equals("bust")?"عدّيت 21":""; stage.setText(stage.getText() + "\n\n" + m); }
    /**
     * The start response may already have status "done", in which case the result is shown right
     * away and round is cleared so the deal button comes back.
     */
    private void bjStart() {
        long b = bet(); if (!checkBet(b)) return;
        out.setText(""); JSONObject body = new JSONObject(); try { body.put("bet", b); } catch (Exception ig) {}
        post("bj/start", body, (r, e) -> { round = r; if (r.has("gamePoints")) setBal(r.optLong("gamePoints")); bjShow(r);
            if ("done".equals(r.optString("status"))) { bjEnd(r); round = null; } drawControls(); });
    }
    /**
     * Each response replaces round, so the status, canDouble and roundId for the next action
     * always come from the latest server state.
     */
    private void bjAct(String act) {
        if (round == null) return;
        JSONObject body = new JSONObject(); try { body.put("roundId", round.optString("roundId")).put("action", act); } catch (Exception ig) {}
        post("bj/act", body, (r, e) -> { round = r; if (r.has("gamePoints")) setBal(r.optLong("gamePoints")); bjShow(r);
            if ("done".equals(r.optString("status"))) { bjEnd(r); round = null; } drawControls(); });
    }

    // ════════ الطيارة (crash) برسم متحرك محلي بينقز لحد قرار الاسحب ════════
    private double crashGrowth; private long crashT0; private Runnable crashTick;
    /**
     * Removing the pending callback and nulling the field stops the tick chain, so nothing
     * reschedules after leaving or cashing out.
     */
    private void stopCrash() { if (crashTick != null) handler.removeCallbacks(crashTick); crashTick = null; }
    /**
     * The multiplier is only a local display that grows linearly: m = 1 + seconds × growth, with
     * growth defaulting to 0.15. After 2 s that gives 1.30, and the tick redraws every 80 ms until
     * round becomes null or stopCrash runs.
     */
    private void crashStart() {
        long b = bet(); if (!checkBet(b)) return;
        out.setText(""); JSONObject body = new JSONObject(); try { body.put("bet", b); } catch (Exception ig) {}
        post("crash/start", body, (r, e) -> {
            round = r; if (r.has("gamePoints")) setBal(r.optLong("gamePoints"));
            crashGrowth = r.optDouble("growth", 0.15); crashT0 = System.currentTimeMillis();
            stage.setTextSize(40);
            crashTick = new Runnable() { @Override public void run() {
                if (round == null) return;
                double m = 1 + ((System.currentTimeMillis() - crashT0) / 1000.0) * crashGrowth;
                // The value is floored to two decimals rather than rounded, so 1.299 shows as
                // 1.29.
                stage.setText("✈️ ×" + String.format(Locale.US, "%.2f", Math.floor(m*100)/100));
                handler.postDelayed(this, 80);
            } };
            handler.post(crashTick); drawControls();
        });
    }
    /**
     * The animation stops before the request is sent; the server's reply decides whether this was
     * a win at "mult" or a crash at "crashMult".
     */
    private void crashCash() {
        if (round == null) return;
        stopCrash();
        JSONObject body = new JSONObject(); try { body.put("roundId", round.optString("roundId")); } catch (Exception ig) {}
        post("crash/cashout", body, (r, e) -> { round = null;
            boolean win = "win".equals(r.optString("result"));
            stage.setText(win ? "✈️ سحبت على ×"+r.optString("mult")+" 🚀" : "💥 الطيارة وقعت على ×"+String.format(Locale.US, "%.2f", r.optDouble("crashMult", 1)));
            net(r); drawControls(); });
    }

    // ════════ القط الجشع ════════
    static final String[] FOODS = {"🥕 جزر ×3","🌽 دره ×5","🍅 طماطم ×5","🌶️ فلفل ×10","🦐 جمبري ×10","🍕 بيتزا ×15","🥗 سلطة ×25","🐟 سمك ×45"};
    /**
     * One bet slot per FOODS entry, matched by index; gcChip is the amount each tap on a food
     * adds.
     */
    private final long[] gcBets = new long[8]; private long gcChip = 100;
    private void drawGreedy() {   // رقاقات الرهان فوق، الأكلات أزرار رهان، زر بدء أخضر
        controls.addView(Ui.text(this,"ضع رهانك على لحد 3 أكلات، والعجلة بتقف على واحدة", 13, Ui.DIM, false));
        LinearLayout chips = new LinearLayout(this);
        HorizontalScrollView hs = new HorizontalScrollView(this); hs.addView(chips);
        long[] q = {10,100,1000,10_000,100_000};
        for (int i = 0; i < q.length; i++) {
            // Amounts of 1000 or more are labelled in thousands, so 10,000 becomes "10K"; 10 and
            // 100 stay plain numbers.
            final long v = q[i]; Button b = Ui.button(this, v>=1000?(v/1000)+"K":String.valueOf(v)); b.setTextSize(13);
            if (v == gcChip) b.setBackground(Ui.round(Ui.GOLD, 14, this));
            b.setOnClickListener(x -> { gcChip = v; drawControls(); });
            chips.addView(b);
        }
        controls.addView(hs, Ui.lp(this,-2,-2,6));
        // The total shown is recomputed from gcBets on each redraw.
        long total = 0; for (long x : gcBets) total += x;
        for (int i = 0; i < 8; i++) {
            Button b = Ui.button(this, FOODS[i] + (gcBets[i] > 0 ? "   ["+fmt(gcBets[i])+"]" : ""));
            final int f = i; b.setOnClickListener(x -> gcAdd(f));
            controls.addView(b, Ui.lp(this,-1,-2,6));
        }
        controls.addView(Ui.text(this, "المجموع: " + fmt(total) + " 🪙", 16, Ui.GOLD, true), Ui.lp(this,-2,-2,8));
        Button spin = Ui.button(this, "ابدأ 🐱"); spin.setBackground(Ui.round(0xFF2E9E5B, 14, this));
        spin.setOnClickListener(v -> gcPlay());
        controls.addView(spin, Ui.lp(this,-1,-2,8));
        Button clr = Ui.button(this, "مسح الرهانات"); clr.setOnClickListener(v -> { Arrays.fill(gcBets, 0); drawControls(); });
        controls.addView(clr, Ui.lp(this,-1,-2,6));
    }
    /**
     * Counts the foods that already have a bet. A fourth food is refused, but adding to a food
     * that already has a bet is allowed. The new total must stay within both the balance and MAXB;
     * for example, 950,000 already placed plus a 100,000 chip is refused.
     */
    private void gcAdd(int f) {
        long sum = 0; int n = 0; for (long x : gcBets) { sum += x; if (x > 0) n++; }
        if (gcBets[f] == 0 && n >= 3) { out.setText("تقدر تختار 3 أكلات بس"); return; }
        if (sum + gcChip > bal) { out.setText("رصيدك مش كفاية"); return; }
        if (sum + gcChip > MAXB) { out.setText("أقصى رهان 1,000,000"); return; }
        gcBets[f] += gcChip; out.setText(""); drawControls();
    }
    /**
     * All eight amounts are sent, zeros included, so each position matches a food index; the
     * combined total must be at least MINB.
     */
    private void gcPlay() {
        JSONArray arr = new JSONArray(); long sum = 0;
        for (long x : gcBets) { sum += x; arr.put(x); }
        if (sum < MINB) { out.setText("اختار أكلة وحط رهان (10 على الأقل)"); return; }
        JSONObject body = new JSONObject(); try { body.put("bets", arr); } catch (Exception ig) {}
        // winner is clamped into 0..7 before indexing FOODS. The bets are cleared only after a
        // successful result.
        post("greedycat", body, (r, e) -> { stage.setTextSize(28); int w = r.optInt("winner");
            stage.setText("🐱 " + FOODS[Math.max(0, Math.min(7, w))]);
            net(r); Arrays.fill(gcBets, 0); drawControls(); });
    }
}
