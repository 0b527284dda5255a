/*
 * Draws a 360×250 boxing scene with a lion and a tiger, and runs a betting round whose timing
 * comes from server state rather than local timers. A main-looper poll asks a single background
 * executor to POST for state. It does this every two seconds, or on every 400 ms tick while a
 * fight or result is still missing its outcome. Each response is posted back to the main thread,
 * where it updates the clock offset, the balance and the Host callbacks. clock() turns the last
 * state and that offset into a round, a phase and the time left. drawScene uses this to pick idle,
 * fight or result choreography, and onDraw scales it, shakes it and reschedules itself while
 * running.
 */
package dev.a1chat.nat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/** مشهد "أسد × نمر": حلبة ملاكمة ومقاتلان ودخان، مع ساعة الجولة من الخادم والرهان. */
public final class LionView extends View {
    /**
     * Default cycle, betting window and fight window in milliseconds, used when there is no state
     * yet or a field is absent. With these defaults a cycle runs bet from 0 to 15000, fight from
     * 15000 to 22000, and result from 22000 to 27000.
     */
    static final int DEF_CYCLE = 27_000, DEF_BET = 15_000, DEF_FIGHT = 7_000;
    /**
     * Virtual canvas size. Every scene coordinate below is in these units; onDraw scales them by
     * the view width divided by VW.
     */
    static final int VW = 360, VH = 250;

    /**
     * Callbacks are invoked from main-thread code: state after each applied response, balance
     * after every change, toast for messages (warn marks errors), and tick once per drawn frame.
     */
    interface Host {
        void state();
        void balance(long b);
        void toast(String text, boolean warn);
        void tick();
    }

    private final Host host;
    /**
     * Network results are posted here, so state, off and bal are written on the same thread that
     * draws them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single worker, so state fetches and bets run one at a time in the order they were
     * submitted. It ends after a second without work, so a view that is gone leaves no thread.
     */
    private final ExecutorService executor = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    LionView(Context context, Host host) { super(context); this.host = host; }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        // Keeps the 360:250 aspect ratio. For example, a width of 720 gives a measured height of
        // 500.
        setMeasuredDimension(w, Math.round(w * (float) VH / VW));
    }

    // ── ساعة الجولة (أوقات الخادم) ──────────────────────────
    JSONObject state = null;
    /**
     * Set in apply, so elapsedRealtime plus off estimates the server clock in milliseconds.
     */
    double off = 0; // serverNow − elapsedRealtime
    long bal = 0, minBet = 10;
    private boolean running = false, fetching = false;
    /**
     * elapsedRealtime of the last applied response. The poll compares against it for its
     * two-second refresh.
     */
    private double lastFetch = 0;

    /**
     * Estimated server time, which is the basis for every phase decision.
     */
    double tNow() { return SystemClock.elapsedRealtime() + off; }

    static final class Clock {
        /**
         * Per-call snapshot: round index since the epoch, the phase name, the milliseconds into
         * the current cycle, the milliseconds left in this phase, and the three durations.
         */
        int round; String phase; double cycleOffset, left, cycleMs, bet, fight;
    }

    /**
     * Derives round and phase from the elapsed server time. Example: with an elapsed time of 60000
     * and the default lengths, round = floor(60000/27000) = 2 and cycleOffset = 6000, which gives
     * bet with 9000 left. An offset of 20000 gives fight with 2000 left; an offset of 25000 gives
     * result with 2000 left.
     */
    Clock clock() {
        Clock c = new Clock();
        c.cycleMs = state != null ? state.optInt("cycle", DEF_CYCLE) : DEF_CYCLE;
        c.bet = state != null ? state.optInt("betMs", DEF_BET) : DEF_BET;
        c.fight = state != null ? state.optInt("fightMs", DEF_FIGHT) : DEF_FIGHT;
        // Before the first response, reports a fixed round 0 in the bet phase with the whole
        // betting window left.
        if (state == null) { c.round = 0; c.cycleOffset = 0; c.phase = "bet"; c.left = c.bet; return c; }
        // Negative elapsed time (the local estimate is earlier than the epoch) is clamped to 0, so
        // round is never negative.
        double elapsed = Math.max(0, tNow() - state.optDouble("epoch"));
        c.round = (int) Math.floor(elapsed / c.cycleMs);
        c.cycleOffset = elapsed - c.round * c.cycleMs;
        c.phase = c.cycleOffset < c.bet ? "bet"
            : c.cycleOffset < c.bet + c.fight ? "fight" : "result";
        c.left = (c.phase.equals("bet") ? c.bet
            : c.phase.equals("fight") ? c.bet + c.fight : c.cycleMs) - c.cycleOffset;
        return c;
    }

    /** نتيجة الجولة الحالية إن أعلنها الخادم، وإلا null. */
    String outcomeNow() {
        // An outcome counts only if the server says the phase is past betting and its round equals
        // the locally computed round. A stale outcome from the previous round is hidden once the
        // cycle rolls over.
        if (state == null || state.optString("phase", "bet").equals("bet")
            || state.optInt("round", -1) != clock().round) return null;
        // A missing or JSON-null outcome becomes empty, and empty is reported as null.
        String o = state.isNull("outcome") ? "" : state.optString("outcome", "");
        return o.length() == 0 ? null : o;
    }

    void start(long balance, long minbet) {
        // Resetting lastT makes the first frame after start use a dt of 0.
        bal = balance; minBet = minbet; running = true; lastT = 0;
        fetchState();
        // Runs the poll at once; it then reposts itself every 400 ms until stop.
        handler.post(poll);
        invalidate();
    }

    /**
     * Clearing running also stops onDraw from rescheduling. A request already on the executor can
     * still post apply afterwards.
     */
    void stop() { running = false; handler.removeCallbacks(poll); }

    private final Runnable poll = new Runnable() {
        @Override public void run() {
            if (!running) return;
            Clock c = clock();
            // needResult is true when there is no state, when outcome is missing or null, or when
            // it is an empty string. Only a non-empty outcome turns it off.
            boolean needResult = state != null && !state.isNull("outcome")
                ? state.optString("outcome", "").length() == 0 : true;
            // Refetches after two seconds, or on every tick during fight/result until an outcome
            // arrives. Extra calls are dropped by the fetching guard.
            if (SystemClock.elapsedRealtime() - lastFetch > 2000 || (!c.phase.equals("bet") && needResult)) fetchState();
            handler.postDelayed(this, 400);
        }
    };

    void fetchState() {
        // At most one state request in flight. The flag is cleared in finally on the worker
        // thread, whether the call succeeds or throws.
        if (fetching) return;
        fetching = true;
        // A failed call is simply dropped; the next poll tick retries.
        executor.execute(() -> {
            try {
                JSONObject s = Api.call("POST", "/api/games/lt/state", new JSONObject());
                handler.post(() -> apply(s));
            } catch (Exception e) { /* يُعاد الجلب في الدورة التالية */ } finally { fetching = false; }
        });
    }

    void apply(JSONObject s) {
        // A response without an epoch is ignored completely, so the previous state and offset stay
        // in force.
        if (s == null || !s.has("epoch")) return;
        // The offset is recomputed from serverNow on every applied response, so the clock follows
        // the server between fetches.
        state = s; off = s.optDouble("serverNow") - SystemClock.elapsedRealtime();
        // The balance changes only when gamePoints is present and non-null.
        if (s.has("gamePoints") && !s.isNull("gamePoints")) setBal(s.optLong("gamePoints"));
        lastFetch = SystemClock.elapsedRealtime();
        host.state();
    }

    /**
     * Negative balances are clamped to 0 before the host is told.
     */
    void setBal(long b) { bal = Math.max(0, b); host.balance(bal); }

    /**
     * Checks locally in order (minimum bet, balance, phase). The first failure shows a warning
     * toast and returns without any network call. Otherwise it POSTs the pick and amount on the
     * executor and handles the reply on the main thread.
     */
    void place(String pick, long amt) {
        if (amt < minBet) { host.toast("أقل رهان " + minBet + " كوين", true); return; }
        if (amt > bal) { host.toast("الكوينز مش كفاية", true); return; }
        // The phase comes from the locally estimated clock, so the server can still reject a bet
        // placed at the edge of the window.
        if (!clock().phase.equals("bet")) { host.toast("الرهان اتقفل، استنى الجولة الجاية", true); return; }
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("pick", pick); body.put("bet", amt);
                JSONObject r = Api.call("POST", "/api/games/lt/bet", body);
                handler.post(() -> {
                    // The embedded state is applied first, so a gamePoints value in the bet reply
                    // overrides the one inside that state.
                    if (r.optJSONObject("state") != null) apply(r.optJSONObject("state"));
                    if (r.has("gamePoints") && !r.isNull("gamePoints")) setBal(r.optLong("gamePoints"));
                    // Any pick other than lion or tiger is labelled as the tie option in the
                    // confirmation.
                    host.toast("رهانك " + formatAmount(amt) + " على " + (pick.equals("lion") ? "الأسد" : pick.equals("tiger") ? "النمر" : "التعادل"), false);
                });
            } catch (Exception e) {
                // Falls back to a fixed message when the exception carries none.
                String msg = e.getMessage() == null ? "الرهان ما اتحطش" : e.getMessage();
                handler.post(() -> {
                    host.toast(msg, true);
                    // When the server's message contains the same phrases used by the local
                    // closed-betting, insufficient-coins or minimum-bet toasts, state is refetched
                    // to resync the phase and balance.
                    if (msg.contains("اتقفل") || msg.contains("الكوينز") || msg.contains("أقل رهان")) fetchState();
                });
            }
        });
    }

    /**
     * Locale.US grouping gives a fixed format: 15000 becomes "15,000" on every device.
     */
    static String formatAmount(long n) { return String.format(Locale.US, "%,d", n); }

    /** رهان المستخدم على خيار معيّن (من الجولة الحالية أو من آخر جولة منتهية). */
    long myStake(String pick) {
        // Returns 0 until the first state arrives.
        if (state == null) return 0;
        JSONObject mine = state.optJSONObject("mine");
        // The current round's own stake on this pick comes first.
        long total = mine == null ? 0 : mine.optLong(pick);
        if (total > 0) return total;
        // Fallback: the "last" record is used only when its round equals the current local round
        // and its outcome equals this pick. So after settlement, only the winning stake is still
        // found.
        Clock c = clock();
        JSONObject last = state.optJSONObject("last");
        return last != null && last.optInt("round", -2) == c.round
            && pick.equals(last.optString("outcome")) && last.optJSONObject("mine") != null
            ? last.optJSONObject("mine").optLong(pick) : 0;
    }

    /** إعلان النتيجة: [العنوان، السطر الفرعي، اللون] أو null. */
    String[] resultNow() {
        String out = outcomeNow();
        if (out == null) return null;
        // A tie pays 30 times the stake and a side win pays 2 times. For example, 500 on tie gives
        // 15000, and 500 on lion when lion wins gives 1000.
        int mult = out.equals("tie") ? 30 : 2;
        // With no stake on the winning pick, pay is 0 and the subtitle shows only the multiplier
        // and the winning side.
        long pay = myStake(out) * mult;
        String side = out.equals("lion") ? "الأسد" : out.equals("tiger") ? "النمر" : "التعادل";
        return new String[] {
            out.equals("lion") ? "الأسد كسب!" : out.equals("tiger") ? "النمر كسب!" : "تعادل!",
            pay > 0 ? "×" + mult + " · كسبت " + formatAmount(pay) + " كوين" : "×" + mult + " على رهان " + side,
            out.equals("tiger") ? "#7fc4ff" : out.equals("tie") ? "#c58bff" : "#ffd24a" };
    }

    // ── حالة المشهد العابر ─────────────────────────────────
    private double shake = 0, hitAt = -1e9, lastT = 0;
    /**
     * The server round that already produced a floating payout, so each round adds at most one
     * effect.
     */
    private int lastResRound = -1;
    /**
     * Floating payout texts. onDraw ages and prunes them, and drawScene draws them last.
     */
    private final java.util.ArrayList<Effect> fx = new java.util.ArrayList<>();
    private final Random rng = new Random();

    private void resultFx() {
        Clock c = clock();
        // Returns early for a round already handled. lastResRound is only set once the local phase
        // reaches result.
        if (state == null || state.optInt("round", -1) == lastResRound) return;
        if (!c.phase.equals("result")) return;
        lastResRound = state.optInt("round", -1);
        String out = outcomeNow();
        // The effect is added only when the outcome is announced and the user staked on it.
        if (out != null && myStake(out) > 0) {
            Effect e = new Effect();
            e.text = "+" + formatAmount(myStake(out) * (out.equals("tie") ? 30 : 2));
            // Places the text over the winner: lion stands near 250, tiger near 110, and a tie is
            // centred at 180.
            e.x = out.equals("lion") ? 252 : out.equals("tiger") ? 110 : 180;
            // The effect lives 1.8 seconds and rises 26 units per second, about 47 units in total,
            // while fading out.
            e.y = 120; e.col = "#ffe27a"; e.size = 17; e.life = 1.8;
            fx.add(e);
        }
    }

    // ── دوال مساعدة عامة ───────────────────────────────────
    static double clamp(double v, double a, double b) { return Math.max(a, Math.min(b, v)); }
    /**
     * Linear interpolation; t is not clamped here.
     */
    static double lerp(double a, double b, double t) { return a + (b - a) * t; }
    /**
     * Smoothstep on 0..1: smooth(0.5) = 0.5 and smooth(0.25) = 0.15625.
     */
    static double smooth(double t) { return t * t * (3 - 2 * t); }
    /**
     * Cubic ease-out: fast at first, then slow near 1. easeOut(0.5) = 0.875.
     */
    static double easeOut(double t) { return 1 - Math.pow(1 - t, 3); }

    /**
     * Punch extension over time in ms. It is 0 before tt reaches 0, eases up over windUp, holds at
     * 1 for lock, eases back down over ret, then stays 0. Example with (70, 30, 130): tt 35 gives
     * 0.875, tt 85 gives 1, tt 165 gives 1 − smooth(0.5) = 0.5, and tt 230 or later gives 0.
     */
    static double punchCurve(double tt, double windUp, double lock, double ret) {
        if (tt <= 0) return 0;
        if (tt < windUp) return easeOut(tt / windUp);
        if (tt < windUp + lock) return 1;
        if (tt < windUp + lock + ret) return 1 - smooth((tt - windUp - lock) / ret);
        return 0;
    }

    // ── الدخان: صور الدخان المخزّنة + الألوان ───────────────────
    static final String OUT = "rgba(38,12,4,.55)";
    /**
     * Each row is the core and halo colour pair handed to puffSprite. The puff hash picks the row.
     */
    static final String[][] SMOKE = {
        { "#ffffff", "rgba(198,168,236,.95)" },
        { "#fff2fb", "rgba(232,168,220,.95)" },
        { "#f4f1ff", "rgba(176,170,240,.95)" } };
    /**
     * RGB triplets inserted into rgba strings by softSprite.
     */
    static final String[] COVER = { "255,255,255", "255,244,252", "243,240,255" };
    /**
     * Sprites are built once per colour key and reused for the life of the view. Only three keys
     * per cache are ever requested.
     */
    private final Map<String, Bitmap> puffCache = new HashMap<>(), softCache = new HashMap<>();

    /**
     * Builds a 128×128 cloud bitmap. A blurred, slightly lowered pass of six overlapping circles
     * is drawn first, then a tighter pass on top. The alpha is then multiplied by a radial mask so
     * the cloud fades out before the bitmap edge.
     */
    private Bitmap puffSprite(String core, String halo) {
        String key = core + "|" + halo;
        Bitmap hit = puffCache.get(key);
        if (hit != null) return hit;
        Bitmap sp = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
        Canvas g = new Canvas(sp);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG); p.setStyle(Paint.Style.FILL);
        // The wider shadowed pass takes its colour from the halo argument and the upper pass from
        // the core argument.
        int hal = Cx.css(halo), cor = Cx.css(core);
        // Each row is x, y and radius of one lobe inside the 128-unit sprite.
        float[][] L = {{ 64,74,34 }, { 36,66,26 }, { 92,66,26 }, { 50,48,24 }, { 80,46,22 }, { 64,40,20 }};
        p.setColor(hal); p.setShadowLayer(9f, 0, 0, hal);
        // First pass: lowered by 3 with a 9-unit shadow. The second pass below shrinks each lobe
        // to 94% with a 3.6-unit shadow.
        for (float[] l : L) g.drawCircle(l[0], l[1] + 3, l[2], p);
        p.setColor(cor); p.setShadowLayer(3.6f, 0, 0, hal);
        for (float[] l : L) g.drawCircle(l[0], l[1], l[2] * 0.94f, p);
        Paint rp = new Paint(Paint.ANTI_ALIAS_FLAG);
        // DST_IN keeps what is already drawn, scaled by the gradient's alpha. The centre stays
        // opaque and the alpha reaches 0 at radius 64, so no lobe is cut sharply by the bitmap
        // border.
        rp.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        rp.setShader(new RadialGradient(64, 62, 64, new int[] { 0xFF000000, 0xFF000000, 0xFA000000, 0x8C000000, 0x00000000 }, new float[] { 0f, .125f, .7625f, .953f, 1f }, Shader.TileMode.CLAMP));
        g.drawRect(0, 0, 128, 128, rp);
        puffCache.put(key, sp);
        return sp;
    }

    private Bitmap softSprite(String color) {
        Bitmap hit = softCache.get(color);
        if (hit != null) return hit;
        Bitmap sp = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
        Canvas g = new Canvas(sp);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        // A single radial fill from full alpha at the centre down to 0 at radius 64, with 0.97 at
        // 42% and 0.6 at 72%.
        p.setShader(new RadialGradient(64, 64, 64, new int[] { Cx.css("rgba(" + color + ",1)"), Cx.css("rgba(" + color + ",0.97)"), Cx.css("rgba(" + color + ",0.6)"), Cx.css("rgba(" + color + ",0)") }, new float[] { 0f, .42f, .72f, 1f }, Shader.TileMode.CLAMP));
        g.drawRect(0, 0, 128, 128, p);
        softCache.put(color, sp);
        return sp;
    }

    private void puffSoft(Cx g, double x, double y, double r, double alpha, double hash) {
        // Skips puffs that would be nearly invisible or smaller than about one unit.
        if (alpha <= 0.012 || r <= 0.6) return;
        // Maps any int, including negatives, into 0..2. For example, a hash of −4 gives −1, then
        // 2, then 2.
        String c = COVER[((int) hash % 3 + 3) % 3];
        g.ga(clamp(alpha, 0, 1));
        g.img(softSprite(c), x - r, y - r, r * 2, r * 2);
        g.ga(1);
    }

    private void puff(Cx g, double x, double y, double r, double alpha, double hash) {
        if (alpha <= 0.012 || r <= 0.6) return;
        // Same index mapping as puffSoft, choosing one of the three SMOKE pairs.
        String[] smoke = SMOKE[((int) hash % 3 + 3) % 3];
        g.ga(clamp(alpha, 0, 1));
        g.img(puffSprite(smoke[0], smoke[1]), x - r, y - r, r * 2, r * 2);
        g.ga(1);
    }

    // ── الكرة: دائرة بإضاءة عبر تدرّج شعاعي ───────────────────
    private void sphere(Cx g, double x, double y, double r, String hi, String mid, double hx, double hy) {
        // The gradient's inner circle is offset by (hx, hy)·r from the centre with 5% of r as its
        // radius, and the outer one reaches 118% of r. This puts the highlight up and to the left
        // by default.
        Cx.G grad = g.rad(
            (float)(x + hx * r), (float)(y + hy * r), (float)(r * 0.05),
            (float)x, (float)y, (float)(r * 1.18f));
        // The highlight colour blends into mid by 62% of the outer radius, then stays mid to the
        // edge.
        grad.stop(0, hi).stop(0.62f, mid).stop(1, mid);
        g.fs(grad);
        g.begin(); g.circ(x, y, r); g.fill();
    }

    private void sphere(Cx g, double x, double y, double r, String hi, String mid) {
        sphere(g, x, y, r, hi, mid, -0.38, -0.42);
    }

    private void tube(Cx g, double x1, double y1, double x2, double y2, double w, String a, String b) {
        Cx.G grad = g.lin((float)x1, (float)y1, (float)x2, (float)y2);
        grad.stop(0, a).stop(1, b);
        g.ss(grad).lw(w);
        g.begin(); g.mv(x1, y1); g.ln(x2, y2); g.stroke();
    }

    private void star(Cx g, double x, double y, double r, String color) {
        g.fs(color);
        g.begin();
        for (int i = 0; i < 10; i++) {
            // Ten vertices at 36° steps starting straight up, alternating between full radius r
            // and an inner radius of 0.44 r.
            double a = Math.PI * i / 5 - Math.PI / 2, rr = (i % 2 == 1) ? r * 0.44 : r;
            g.ln(x + Math.cos(a) * rr, y + Math.sin(a) * rr);
        }
        g.close(); g.fill();
    }

    /** طرف: أنبوب متدرّج فوق حدّ داكن أعرض منه. */
    private void limb(Cx g, double x1, double y1, double x2, double y2, double w, String a, String b) {
        // The outline stroke is 3 units wider and drawn first, so about 1.5 units of it stay
        // visible on each side of the tube.
        g.ss(OUT).lw(w + 3);
        g.begin(); g.mv(x1, y1); g.ln(x2, y2); g.stroke();
        tube(g, x1, y1, x2, y2, w, a, b);
    }

    // ── الخلفية: حلبة بنفسجية ───────────────────────────────────
    private void drawBg(Cx g, double t) {
        // Vertical purple gradient over the whole canvas, darkening toward the floor.
        Cx.G grad = g.lin(0, 0, 0, VH);
        grad.stop(0, "#7a1fa6").stop(.42f, "#57158a").stop(.72f, "#2e0a4c").stop(1, "#1a0530");
        g.fs(grad); g.fillRect(0, 0, VW, VH);

        // Pink glow centred above the ring.
        Cx.G rad = g.rad(180, 40, 8, 180, 60, 230);
        rad.stop(0, "rgba(255,110,200,.5)").stop(.45f, "rgba(190,60,190,.18)").stop(1, "rgba(90,10,120,0)");
        g.fs(rad); g.fillRect(0, 0, VW, VH);

        // Three spotlight cones at x 40, 180 and 320. Their bottom edge shifts away from the
        // centre by (cx − 180)·0.3, so the outer cones fan out by 42 units.
        for (int cx : new int[] { 40, 180, 320 }) {
            Cx.G lg = g.lin(cx, 0, cx + (cx - 180) * 0.25f, 200);
            lg.stop(0, "rgba(255,220,255,.20)").stop(1, "rgba(255,220,255,0)");
            g.fs(lg); g.begin();
            g.mv(cx - 6, 0); g.ln(cx + 6, 0);
            g.ln(cx + 52 + (cx - 180) * 0.3, 205); g.ln(cx - 52 + (cx - 180) * 0.3, 205);
            g.close(); g.fill();
        }

        for (int i = 0; i < 26; i++) {
            // Twenty-six fixed star positions: x steps by 71 modulo 360, and y falls in the band 6
            // to 75.
            int sx = (i * 71 + 23) % VW, sy = (i * 43) % 70 + 6;
            // Twinkle alpha varies between 0.25 and 0.6, with a different phase for each star
            // index.
            double tw = Math.abs(Math.sin(t * 0.9 + i)) * 0.35 + 0.25;
            g.ga(tw); g.fs("#ffd8f4");
            g.begin(); g.circ(sx, sy, 0.9 + (i % 3) * 0.4); g.fill();
        }
        g.ga(1);

        // ⬡⬡⬡ 3 حبال للحلبة ⬡⬡⬡
        for (int r = 0; r < 3; r++) {
            double ry = 54 + r * 26;
            g.ss("#ff5fb0").lw(3.4);
            g.begin(); g.mv(12, ry); g.ln(348, ry); g.stroke();
            g.ss("rgba(255,220,245,.75)").lw(1.2);
            g.begin(); g.mv(12, ry - 1.4); g.ln(348, ry - 1.4); g.stroke();
        }
        for (int x : new int[] { 12, 348 }) {
            Cx.G pg = g.lin(x - 5, 0, x + 5, 0);
            pg.stop(0, "#a0186a").stop(.45f, "#ff9ad8").stop(1, "#8a0f58");
            // The posts run from y 34 to 202, each topped by a small light circle.
            g.fs(pg); g.fillRect(x - 4, 34, 8, 168);
            g.fs("#ffd8f4");
            g.begin(); g.circ(x, 33, 5); g.fill();
        }

        // المنصّة الدائرية
        g.fs("#240a3c");
        g.begin(); g.oval(2 + 178, 208 + 6, 178, 34); g.fill();
        Cx.G crad = g.rad(140, 208 - 22, 10, 180, 200, 190);
        crad.stop(0, "#c74ad0").stop(.45f, "#8a2aa8").stop(1, "#4a1068");
        g.fs(crad);
        g.begin(); g.oval(2 + 178, 208, 172, 30); g.fill();
        g.ss("#ff8ad8").lw(2.6);
        g.begin(); g.oval(2 + 178, 208, 172, 30); g.stroke();
        g.ss("rgba(255,240,255,.35)").lw(1.1);
        g.begin(); g.oval(2 + 178, 208 - 2, 128, 21); g.stroke();
        g.ss("rgba(255,255,255,.16)");
        g.begin(); g.oval(2 + 178, 208 - 6, 86, 14); g.stroke();
    }

    // ── المقاتلان: الأسد والنمر ────────────
    static final String[][] PAL_LION = {
        {"#f0c084","#d99a5e","#a8682f","#8f1a24","#c07a1e"},
        {"#ff7078","#d2323c","#6d0a12"},
        {"#e0303c","#8f1220"} };
    static final String[][] PAL_TIGER = {
        {"#ffd27a","#f2a93b","#c07a18","#24406e","#3f9fe0"},
        {"#7cc4f8","#1f6bc0","#0a2c62"},
        {"#2f7fe0","#0f3f88"} };

    /**
     * Glove drawn in its own frame, moved to (x, y), turned by ang and sized by r. It has a cuff
     * below the mitt, a thumb, the rounded mitt from three curves, crease lines, highlights and a
     * star. The final restore pairs with the first save.
     */
    private void glove(Cx g, String[] palette, double x, double y, double r, double ang) {
        g.save(); g.translate(x, y); g.rotate(ang);
        g.fs("#f7f1e2");
        g.rr(-r * 0.54, r * 0.5, r * 1.08, r * 0.66, r * 0.2); g.fill();
        g.ss("rgba(40,16,4,.4)").lw(1.1); g.stroke();
        g.ss("rgba(40,16,4,.22)").lw(0.9);
        for (int i = 0; i < 3; i++) {
            g.begin(); g.mv(-r * 0.30 + i * r * 0.30, r * 0.56);
            g.ln(-r * 0.30 + i * r * 0.30, r * 1.10); g.stroke();
        }
        // الإبهام
        g.fs(palette[1]);
        // The thumb's own save and restore keep its extra translate and rotate from affecting the
        // mitt.
        g.begin(); g.save();
        g.translate(-r * 0.55, r * 0.20); g.rotate(-0.4);
        g.oval(0, 0, r * 0.38, r * 0.5); g.fill();
        g.ss("rgba(30,10,4,.4)").lw(1.0); g.stroke();
        g.restore();
        // الجسم المدوّر
        Cx.G bg = g.rad((float)(-r * 0.3), (float)(-r * 0.5), (float)(r * 0.1), 0, 0, (float)(r * 1.15));
        bg.stop(0, palette[0]).stop(.55f, palette[1]).stop(1, palette[2]);
        g.fs(bg);
        g.begin(); g.mv(-r * 0.62, r * 0.52);
        g.bez(-r * 1.04, r * 0.02, -r * 0.98, -r * 0.74, -r * 0.32, -r * 0.99);
        g.bez(r * 0.20, -r * 1.16, r * 0.80, -r * 0.74, r * 0.82, -r * 0.16);
        g.bez(r * 0.84, r * 0.28, r * 0.30, r * 0.58, -r * 0.62, r * 0.52);
        g.close(); g.fill();
        g.ss("rgba(24,8,2,.5)").lw(1.1); g.stroke();
        g.ss("rgba(24,8,2,.28)").lw(1.0);
        g.begin(); g.mv(-r * 0.5, -r * 0.36); g.quad(r * 0.05, -r * 0.16, r * 0.52, -r * 0.44); g.stroke();
        g.begin(); g.mv(-r * 0.55, r * 0.22); g.quad(r * 0.05, r * 0.42, r * 0.55, r * 0.10); g.stroke();
        g.fs("rgba(255,255,255,.5)");
        g.begin(); g.save(); g.translate(-r * 0.34, -r * 0.6); g.rotate(-0.6);
        g.oval(0, 0, r * 0.28, r * 0.14); g.fill(); g.restore();
        g.fs("rgba(255,255,255,.16)");
        g.begin(); g.save(); g.translate(-r * 0.1, -r * 0.14); g.rotate(-0.3);
        g.oval(0, 0, r * 0.52, r * 0.36); g.fill(); g.restore();
        g.fs("rgba(0,0,0,.14)");
        g.begin(); g.save(); g.translate(r * 0.30, r * 0.30); g.rotate(-0.3);
        g.oval(0, 0, r * 0.40, r * 0.24); g.fill(); g.restore();
        star(g, r * 0.08, -r * 0.04, r * 0.40, "#fffdf4");
        g.restore();
    }

    /** ذراع من جزأين بثنية عند المرفق تقلّ كلما امتدّت اللكمة. */
    private void arm(Cx g, String[] palette, double sx, double sy, double ex, double ey,
                     double w, double rest) {
        // len is forced to 1 when the shoulder and glove coincide, so the perpendicular below
        // never divides by 0.
        double dx = ex - sx, dy = ey - sy, len = Math.hypot(dx, dy);
        if (len == 0) len = 1;
        // The elbow bend is up to 9 units at rest 0 and disappears once the pose reaches 1 or
        // more.
        double bend = (1 - clamp(rest, 0, 1)) * 9;
        // The elbow is the midpoint pushed along the perpendicular (−dy, dx)/len. Example:
        // shoulder (0, −124), glove (0, −84), rest 0 gives dx 0, dy 40, bend 9, so the elbow is at
        // (−9, −104).
        double bx = (sx + ex) / 2 - dy / len * bend, by = (sy + ey) / 2 + dx / len * bend;
        limb(g, sx, sy, bx, by, w, palette[0], palette[2]);
        // The forearm segment is 90% as wide as the upper arm.
        limb(g, bx, by, ex, ey, w * 0.9, palette[0], palette[2]);
    }

    /** حالة مقاتل في الإطار الحالي. */
    static final class Fighter {
        /**
         * dir is 1 for facing right (the tiger at x 110) and −1 for facing left (the lion at x
         * 250). Pose values add up per frame from idle, punches and the finish, and drawFighter
         * clamps them.
         */
        String kind; double x, dir, bob, lean, frontPose, backPose, hurt, raise, slump, headHit;
        boolean crown, glow;
        Fighter(String kind, double x, double dir) { this.kind = kind; this.x = x; this.dir = dir; }
    }

    private void drawFighter(Cx g, Fighter f) {
        String[][] pal = f.kind.equals("lion") ? PAL_LION : PAL_TIGER;
        String[] c = pal[0], gl = pal[1], bd = pal[2];
        boolean isLion = f.kind.equals("lion"), isTiger = !isLion;

        // Knockback pushes away from the facing side by up to 9 units for hurt and 13 for slump.
        // Example: the lion (dir −1) with hurt 0.5 moves 4.5 units to the right.
        double kx = (-f.dir) * f.hurt * 9 + (-f.dir) * f.slump * 13;
        g.save();
        // ظل تحت القدمين
        g.fs("rgba(20,0,30,.42)"); g.begin(); g.oval(f.x + kx * 0.6, 208 + 4, 46, 9); g.fill();
        g.translate(f.x + kx, 208 + f.bob);
        // Hurt and slump tilt away from the opponent, while lean tilts toward them.
        g.rotate(f.hurt * (-f.dir) * 0.10 + f.slump * (-f.dir) * 0.18 + f.lean * f.dir);
        // Mirroring lets all the body drawing assume the fighter faces +x.
        g.scale(f.dir, 1);
        if (f.glow) {
            Cx.G rad = g.rad(0, -120, 10, 0, -120, 105);
            rad.stop(0, "rgba(255,226,122,.40)").stop(1, "rgba(255,226,122,0)");
            g.fs(rad); g.begin(); g.circ(0, -120, 105); g.fill();
        }

        // Poses are capped at 1.15, so stacked punches can overshoot the punch pose by at most
        // 15%.
        double restBack = clamp(f.backPose, 0, 1.15), restFront = clamp(f.frontPose, 0, 1.15);
        double raise = f.raise, slump = f.slump;
        // موضع القفازين: راحة ← لكمة ← رفع ← انهيار
        double[] armB = blendPoint(0, 3, -116, 40, -124, -44, -172, 7, -66, restBack, raise, slump);
        double[] armF = blendPoint(0, 27, -146, 72, -142, 50, -176, 26, -72, restFront, raise, slump);

        // ⬡⬡ ساقان + حذاءا ملاكمة ⬡⬡
        for (double s : new double[] { -1, 1 }) {
            double hx = s * 11, fx = s * 15;
            limb(g, hx, -60, fx, -22, 16, c[0], c[2]);
            // الحذاء
            g.fs(c[3]);
            g.begin();
            g.mv(fx - 11, -22);
            g.ln(fx + 11, -22);
            g.quad(fx + 14, -6, fx + 13, -3);
            g.ln(fx - 13, -3);
            g.quad(fx - 13, -12, fx - 11, -22);
            g.close(); g.fill();
            g.ss(OUT).lw(1.6);
            g.stroke();
            g.fs("#fffdf4");
            g.rr(fx - 14, -6, 28, 6, 3);
            g.fill();
            g.fs("rgba(255,255,255,.55)");
            g.rr(fx - 8, -20, 16, 3.4, 1.6);
            g.fill();
        }

        // السروال: تدرّج + حزام أبيض + نجمة
        Cx.G tg = g.lin(0, -88, 0, -54);
        tg.stop(0, bd[0]).stop(1, bd[1]);
        g.fs(tg);
        g.rr(-22, -88, 44, 34, 10); g.fill();
        g.ss(OUT).lw(1.6);
        g.stroke();
        g.fs("#fffdf4");
        g.rr(-22, -88, 44, 6, 3); g.fill();
        g.fs("rgba(255,255,255,.16)");
        g.rr(-18, -80, 9, 20, 4); g.fill();
        star(g, -12, -68, 5.4, "rgba(255,255,255,.9)");

        // ⬡⬡ الجذع ⬡⬡
        Cx.G torsoGrad = g.lin(-24, -132, 22, -84);
        torsoGrad.stop(0, c[0]).stop(.55f, c[1]).stop(1, c[2]);
        g.fs(torsoGrad);
        g.begin();
        g.mv(-26, -128);
        g.quad(-30, -104, -18, -86);
        g.ln(18, -86);
        g.quad(30, -104, 26, -128);
        g.quad(0, -136, -26, -128);
        g.close(); g.fill();
        g.ss(OUT).lw(1.7);
        g.stroke();
        // رقعة البطن الفاتحة
        g.fs(isLion ? "rgba(255,236,206,.72)" : "rgba(255,248,226,.86)");
        g.begin(); g.oval(2, -100, 13, 16); g.fill();
        // خطوط الصدر والبطن
        g.ss("rgba(60,26,6,.28)").lw(1.6);
        g.begin(); g.mv(-14, -118); g.quad(-4, -112, -2, -120); g.stroke();
        g.begin(); g.mv(14, -118); g.quad(6, -112, 4, -120); g.stroke();
        g.begin(); g.mv(2, -108); g.ln(2, -92); g.stroke();
        // خطوط النمر على الجنب
        if (isTiger) {
            g.ss("rgba(120,58,10,.75)").lw(2.6);
            g.begin(); g.mv(-24, -124); g.quad(-16, -118, -22, -108); g.stroke();
            g.begin(); g.mv(-22, -106); g.quad(-14, -100, -20, -92); g.stroke();
        }

        // الذراع الخلفية، والأمامية هنا إن كانت مرفوعة
        arm(g, c, 0, -124, armB[0], armB[1], 13, restBack);
        // The glove turns by half the angle from the shoulder to the glove and grows slightly as
        // the pose extends.
        glove(g, gl, armB[0], armB[1], 16 + restBack * 2, Math.atan2(124 + armB[1], armB[0]) * 0.5);
        // A raised front arm is drawn before the head, so the head stays in front of it. Otherwise
        // the arm is drawn after the head further below.
        if (raise > 0.5) {
            arm(g, c, 2, -128, armF[0], armF[1], 14, restFront);
            glove(g, gl, armF[0], armF[1], 17 + restFront * 2, Math.atan2(128 + armF[1], armF[0]) * 0.5);
        }

        // الرأس يرتدّ للخلف عند تلقي الضربة
        double hit = clamp(f.headHit, 0, 1.6);
        if (hit > 0.01) {
            g.save();
            // At hit 1 the head moves 8 units back and 2.5 up and tilts by −0.17 rad, away from
            // the opponent in the mirrored frame.
            g.translate(hit * -8, -hit * 2.5);
            g.rotate(hit * -0.17);
        }
        // الأذنان
        for (double s : new double[] { -16, 16 }) {
            // Ears at x −16 and 16 share the sphere shading of the head.
            sphere(g, s, -177, 8.5, c[0], c[2]);
            g.ss(OUT).lw(1.4);
            g.begin(); g.circ(s, -177, 8.5); g.stroke();
            g.fs(isLion ? "rgba(120,50,20,.45)" : "rgba(160,96,20,.42)");
            g.begin(); g.circ(s, -177, 4); g.fill();
        }
        // لبدة الأسد
        if (isLion) {
            Cx.G mg = g.rad(-8, -168, 8, 0, -158, 44);
            mg.stop(0, "#d87a34").stop(.55f, "#b4581f").stop(1, "#7d2e0c");
            g.fs(mg);
            // Thirteen mane lobes of radius 11, evenly spaced on a 26-unit ring around the head
            // centre (0, −158), plus a solid disk of radius 30.
            for (int i = 0; i < 13; i++) {
                double ang = i / 13.0 * Math.PI * 2;
                g.begin(); g.circ(Math.cos(ang) * 26, -158 + Math.sin(ang) * 26, 11); g.fill();
            }
            g.begin(); g.circ(0, -158, 30); g.fill();
            g.fs("rgba(255,180,110,.22)");
            // Six faint highlights on a 29-unit ring, rotated 0.5 rad and raised 3 units.
            for (int i = 0; i < 6; i++) {
                double ang = i / 6.0 * Math.PI * 2 + 0.5;
                g.begin(); g.circ(Math.cos(ang) * 29, -158 + Math.sin(ang) * 29 - 3, 5); g.fill();
            }
        }
        // الرأس
        sphere(g, 0, -158, 24, c[0], c[2], -0.36, -0.42);
        g.ss(OUT).lw(1.6);
        g.begin(); g.circ(0, -158, 24); g.stroke();
        // خطوط جبهة النمر وخطوط الخدّين
        if (isTiger) {
            g.ss("rgba(70,32,6,.8)").lw(1.9);
            g.begin(); g.mv(-7, -175); g.ln(7, -175); g.stroke();
            g.begin(); g.mv(-6, -171); g.ln(6, -171); g.stroke();
            g.begin(); g.mv(-8, -167); g.ln(8, -167); g.stroke();
            g.begin(); g.mv(0, -175); g.ln(0, -167); g.stroke();
            g.lw(2.2);
            g.begin(); g.mv(-24, -162); g.ln(-16, -159); g.stroke();
            g.begin(); g.mv(24, -162); g.ln(16, -159); g.stroke();
            g.begin(); g.mv(-22, -150); g.ln(-15, -149); g.stroke();
            g.begin(); g.mv(22, -150); g.ln(15, -149); g.stroke();
        }
        // الخطم والأنف والفم
        g.fs(isLion ? "#ffe4c2" : "#fffaf0");
        g.begin(); g.oval(6, -147, 15, 12); g.fill();
        g.ss("rgba(60,26,6,.18)").lw(1.2); g.stroke();
        g.fs(isLion ? "#f7d3ac" : "#f3e6cf");
        g.begin(); g.oval(6, -143, 10, 6.5); g.fill();
        g.fs("#33160a");
        g.begin(); g.mv(2, -155); g.quad(8, -158.5, 13.5, -154); g.quad(8, -149, 2, -155); g.fill();
        g.ss("#33160a").lw(1.7);
        // Past slump 0.5 the mouth flips to a frown, and the eyes below become slanted closed
        // lines.
        if (f.slump > 0.5) { g.begin(); g.mv(1, -143); g.quad(7, -148, 14, -143); g.stroke(); }
        else { g.begin(); g.mv(0, -147); g.quad(7, -139, 15, -147); g.stroke(); }
        // العيون
        for (double s : new double[] { -7, 11 }) {
            g.fs("#fffdf8"); g.begin(); g.oval(s, -163, 7.4, 8.2); g.fill();
            g.ss("rgba(50,20,6,.5)").lw(1.0); g.stroke();
            if (f.slump > 0.5) {
                g.ss("#2a1004").lw(2.2);
                g.begin(); g.mv(s - 6, -162); g.ln(s + 6, -166); g.stroke();
            } else {
                g.fs(c[4]); g.begin(); g.circ(s + 1, -162.4, 4.9); g.fill();
                g.fs("#1a0a02"); g.begin(); g.circ(s + 1, -162.2, 2.7); g.fill();
                g.fs("#fff"); g.begin(); g.circ(s - 0.6, -164.6, 1.9); g.fill();
                g.fs("rgba(255,255,255,.75)"); g.begin(); g.circ(s + 2.8, -160.2, 1.0); g.fill();
            }
            // الحاجب
            g.ss("#2a1004").lw(2.6);
            g.begin(); g.mv(s - 7, -172); g.ln(s + 6, -170); g.stroke();
        }

        // تاج (منتصر)
        if (f.crown) {
            Cx.G cg = g.lin(0, -208, 0, -186);
            cg.stop(0, "#fff3b0").stop(1, "#d9941a");
            g.fs(cg);
            g.ss("#8a6410").lw(1.2);
            g.begin(); g.mv(-17, -186); g.ln(-17, -202); g.ln(-8, -193);
            g.ln(0, -206); g.ln(8, -193); g.ln(17, -202); g.ln(17, -186);
            g.close(); g.fill(); g.stroke();
            g.fs("#fff"); g.begin(); g.circ(0, -195, 2.4); g.fill();
        }
        if (hit > 0.01) g.restore();

        // الذراع الأمامية فوق الرأس إن لم تكن مرفوعة
        if (raise <= 0.5) {
            arm(g, c, 2, -128, armF[0], armF[1], 14, restFront);
            glove(g, gl, armF[0], armF[1], 17 + restFront * 2, Math.atan2(128 + armF[1], armF[0]) * 0.5);
        }
        g.restore();
    }

    /** يمزج موضع القفاز: من الراحة إلى اللكمة، ثم إلى الرفع، ثم إلى الانهيار. */
    private static double[] blendPoint(int variant, double restX, double restY, double punchX, double punchY,
                                       double raiseX, double raiseY, double slumpX, double slumpY,
                                       double punch, double raise, double slumpAmt) {
        return new double[] {
            lerp(lerp(lerp(restX, punchX, punch), raiseX, raise), slumpX, slumpAmt),
            lerp(lerp(lerp(restY, punchY, punch), raiseY, raise), slumpY, slumpAmt) };
    }

    /** رشقة الشرر الخاطفة (عند ضربة قوية). */
    private void sparks(Cx g, double cx, double cy, int n, String col) {
        // n rays evenly spread from a 0.3 rad start. Lengths cycle through 6, 12 and 18, and each
        // ray runs from 0.5 to 1.6 times its length from the centre.
        for (int i = 0; i < n; i++) {
            double ang = i / (double) n * Math.PI * 2 + 0.3;
            double len = 6 + (i % 3) * 6;
            g.ss(col).lw(2.0);
            g.begin(); g.mv(cx + Math.cos(ang) * len * 0.5, cy + Math.sin(ang) * len * 0.5);
            g.ln(cx + Math.cos(ang) * len * 1.6, cy + Math.sin(ang) * len * 1.6);
            g.stroke();
        }
    }

    // ── شوريوغرافيا الجولة ──────────────────────────────────
    static final class Hit { double time, power; String who, hand; boolean land; }
    static final class Effect { double age, life, x, y, size; String col, text; }

    /**
     * Cache for the last generated round. Integer.MIN_VALUE makes the first call always generate.
     */
    private int choreoRound = Integer.MIN_VALUE;
    private java.util.List<Hit> choreoList = new java.util.ArrayList<>();

    /**
     * Builds the punch script for a round. The same round always gives the same list, so the
     * sequence does not depend on when or how often it is drawn.
     */
    private java.util.List<Hit> fightList(int round) {
        if (choreoRound == round) return choreoList;
        // مولّد LCG حتمي مبذور برقم الجولة: seed = (round+7)*2654435761
        long[] s = { (round + 7) * 2654435761L & 0xFFFFFFFFL };
        // Linear congruential step modulo 2^32, divided by 2^32 to give a value in [0, 1).
        java.util.function.DoubleSupplier rand = () -> { s[0] = (s[0] * 1664525L + 1013904223L) & 0xFFFFFFFFL; return s[0] / 4294967296.0; };
        java.util.List<Hit> list = new java.util.ArrayList<>();
        // The first attacker is decided by one draw; after that the attacker switches with 62%
        // chance per exchange.
        String cur = rand.getAsDouble() < 0.5 ? "lion" : "tiger";
        double time = 240;
        while (time < 5300) {
            if (rand.getAsDouble() < 0.62) cur = cur.equals("lion") ? "tiger" : "lion";
            String hand = rand.getAsDouble() < 0.55 ? "F" : "B";
            // Power ranges from 0.35 to 0.85 and 60% of punches land. The order of draws is fixed;
            // reordering them changes every round's script.
            double power = 0.35 + rand.getAsDouble() * 0.5;
            boolean land = rand.getAsDouble() < 0.6;
            Hit h = new Hit(); h.time = time; h.who = cur; h.hand = hand; h.power = power; h.land = land;
            list.add(h);
            // 45% of exchanges add a follow-up with the other hand 165 to 255 ms later, with power
            // 0.3 to 0.75 and a 55% chance to land.
            if (rand.getAsDouble() < 0.45) {
                Hit h2 = new Hit(); h2.time = time + 165 + rand.getAsDouble() * 90; h2.who = cur;
                h2.hand = hand.equals("F") ? "B" : "F"; h2.power = 0.3 + rand.getAsDouble() * 0.45; h2.land = rand.getAsDouble() < 0.55;
                list.add(h2);
            }
            // Exchanges start 300 to 630 ms apart, from 240 ms until the start time reaches 5300.
            time += 300 + rand.getAsDouble() * 330;
        }
        choreoRound = round; choreoList = list;
        return list;
    }

    /** رسم الإطار (الخلفية، المقاتلان، الدخان، التأثيرات). */
    private void drawScene(Cx g, double t) {
        Clock c = clock();
        String phase = c.phase;
        double time = t / 1000.0;
        drawBg(g, time);

        String out = outcomeNow();

        // Fighters are rebuilt from neutral values every frame, so no pose carries over between
        // frames except the shake field.
        Fighter lion = new Fighter("lion", 250, -1);
        Fighter tiger = new Fighter("tiger", 110, 1);
        double progress = 0;
        // hitAt is reset every frame and set only by a heavy landed hit or the decisive punch. The
        // smoke and spark bursts further down measure their age from it.
        hitAt = -1e9;

        // ───── 1) حالة المقاتلين الأساسية بحسب الطور ─────
        if (phase.equals("bet")) {
            progress = 0;
            // تمايل خفيف أثناء الرهان
            double seedBase = time * 7.6;
            Fighter[] pair = { tiger, lion };
            for (int i = 0; i < 2; i++) {
                Fighter f = pair[i];
                double seed = seedBase + i * 1.7;
                f.bob = Math.sin(seed) * 2.1;
                f.x += Math.sin(seed * 0.5 + 0.6) * 2.2;
                f.lean = Math.sin(seed) * 0.009 + 0.012;
                f.backPose = 0.10 + Math.sin(seed * 1.3 + 0.6) * 0.07;
                f.frontPose = 0.08 + Math.sin(seed * 1.1 + 2.1) * 0.06;
            }
            // لكمات استعراضية دورية من كل مقاتل
            double tigerJab = punchCurve(t % 1900 - 1450, 70, 30, 130);
            tiger.frontPose += tigerJab * 0.5; tiger.lean += tigerJab * 0.05;
            double lionJab = punchCurve(t % 2400 - 1950, 70, 30, 130);
            lion.frontPose += lionJab * 0.45; lion.lean += lionJab * 0.045;
        } else if (phase.equals("fight")) {
            // Fraction of the fight elapsed, from 0 to 1. fightT is the same span in milliseconds.
            progress = clamp((c.cycleOffset - c.bet) / c.fight, 0, 1);
            double fightT = c.cycleOffset - c.bet;
            // تمايل أثناء القتال
            Fighter[] pair = { tiger, lion };
            for (int i = 0; i < 2; i++) {
                Fighter f = pair[i];
                double seed = time * 9.2 + i * 1.3;
                f.bob = Math.sin(seed) * 1.7;
                f.x += Math.sin(seed * 0.45 + 0.8) * 1.6;
                f.backPose = 0.08 + Math.sin(seed * 1.2) * 0.05;
                f.frontPose = 0.06 + Math.sin(seed * 1.05 + 1.9) * 0.05;
            }
            // ضربات الجولة المحسوبة من رقم الجولة
            for (Hit hi : fightList(c.round)) {
                double tt = fightT - hi.time;
                // Only hits between 60 ms before and 330 ms after their start can affect the pose.
                // The punch curve itself lasts 260 ms.
                if (tt < -60 || tt > 330) continue;
                double d = punchCurve(tt, 70, 45, 145) * hi.power;
                if (d <= 0) continue;
                Fighter atk = hi.who.equals("lion") ? lion : tiger;
                Fighter tar = hi.who.equals("lion") ? tiger : lion;
                if (hi.hand.equals("F")) atk.frontPose += d; else atk.backPose += d;
                atk.lean += 0.07 * d;
                atk.x += atk.dir * d * 5;
                if (hi.land) {
                    // Target reaction ramps from 0 to 1 between 50 and 90 ms, then falls back to 0
                    // by 300 ms. Example: tt 70 gives 0.5.
                    double hit = clamp((tt - 50) / 40, 0, 1) * (1 - clamp((tt - 90) / 210, 0, 1));
                    tar.headHit = Math.max(tar.headHit, hi.power * hit * 1.4);
                    tar.hurt = Math.max(tar.hurt, hi.power * hit * 0.7);
                    // A heavy hit (reaction above 0.7 and power above 0.55) marks hitAt and raises
                    // the shake to as much as power × 3.2.
                    if (hit > 0.7 && hi.power > 0.55) { hitAt = fightT; shake = Math.max(shake, hi.power * 3.2); }
                }
            }
            // اللكمة الحاسمة في آخر القتال
            if (progress > 0.7) {
                double fs = c.fight * 0.7;
                double st0 = fightT - fs;
                double d = punchCurve(st0, 90, 70, 380);
                // The winner's punch needs an announced outcome; until one arrives the tie/unknown
                // branch runs.
                if ("lion".equals(out) || "tiger".equals(out)) {
                    Fighter win = out.equals("lion") ? lion : tiger;
                    Fighter lose = out.equals("lion") ? tiger : lion;
                    win.frontPose += 0.95 * d; win.backPose += 0.3 * d; win.lean += 0.10 * d; win.x += win.dir * d * 9;
                    // The loser's reaction ramps over 80 to 140 ms after the start and fades over
                    // 200 to 1100 ms.
                    double hit = clamp((st0 - 80) / 60, 0, 1) * (1 - clamp((st0 - 200) / 900, 0, 1));
                    lose.headHit = Math.max(lose.headHit, hit * 1.5);
                    lose.hurt = Math.max(lose.hurt, hit * 0.9);
                    // Fixes hitAt at 170 ms into the decisive punch, so the burst decays from that
                    // moment over the following frames.
                    if (st0 > 170) { hitAt = Math.max(hitAt, fs + 170); }
                    // The loser slumps from 86% to 96% of the fight, and the winner raises their
                    // arms from 90% to 100%.
                    if (progress > 0.86) lose.slump = clamp((progress - 0.86) / 0.1, 0, 1);
                    if (progress > 0.90) win.raise = clamp((progress - 0.90) / 0.1, 0, 1);
                    shake = Math.max(shake, d * 4.5);
                } else {
                    // A tie or a missing outcome has both fighters push, and both raise their arms
                    // after 90%.
                    lion.frontPose += d * 0.45; tiger.frontPose += d * 0.45;
                    if (progress > 0.9) { lion.raise = clamp((progress - 0.9) / 0.1, 0, 1); tiger.raise = lion.raise; }
                }
            }
        } else {
            // النتيجة: تحيّة وتاج للفائز
            double rb = 2.2 * time;
            // In the result phase, with no outcome yet, both fighters just bob with no crown or
            // slump.
            lion.bob = Math.sin(rb) * 1.2; tiger.bob = Math.sin(rb + 1) * 1.2; progress = 1;
            if ("lion".equals(out)) { lion.raise = 1; lion.crown = true; lion.glow = true; tiger.slump = 1; }
            else if ("tiger".equals(out)) { tiger.raise = 1; tiger.crown = true; tiger.glow = true; lion.slump = 1; }
            else if ("tie".equals(out)) { lion.raise = 1; tiger.raise = 1; }
        }

        // Recomputed here because the fight-phase fightT above is scoped to its branch; it is 0
        // outside the fight.
        double fightT = phase.equals("fight") ? c.cycleOffset - c.bet : 0;

        // ───── 2) ستائر دخان خفيفة ─────
        for (Fighter f : new Fighter[] { tiger, lion }) {
            for (int i = 0; i < 4; i++) {
                // Each of the four puffs cycles every 820 ms. They are staggered by 205 ms, and
                // the lion's set is shifted by 300 ms.
                double pp = ((t + i * 205 + (f == lion ? 300 : 0)) % 820) / 820.0;
                // Puffs grow and rise while they fade out over their cycle, and are fainter during
                // betting.
                double a = (phase.equals("bet") ? 0.20 : 0.34) * (1 - pp);
                puff(g, f.x + Math.sin(i * 2.1 + (f == lion ? 1.7 : 0)) * 15 + pp * 5, 204 - pp * 22, 12 + pp * 26, a, (f == lion ? 1 : 0) + i);
            }
        }

        // ───── 3) دخان حول الحلبة في القتال/النتيجة ─────
        if (phase.equals("fight") || phase.equals("result")) {
            // Ring density is fixed at 0.22 in the result phase. In the fight it ramps from 0 at
            // 15% progress to 1 at 75%.
            double density = phase.equals("result") ? 0.22 : clamp((progress - 0.15) / 0.6, 0, 1);
            if (density > 0.02) {
                for (int i = 0; i < 14; i++) {
                    double ang = i / 14.0 * Math.PI * 2 + t / 2600.0;
                    double rx = 74 + Math.sin(i * 1.7) * 34, ry = 30 + Math.cos(i * 2.3) * 14;
                    double cx = 180 + Math.cos(ang) * rx, cy = 120 + 32 - density * 10 + Math.sin(ang) * ry;
                    // Base radius is 46, 59 or 72 by index, scaled up by density.
                    double br = 46 + (i % 3) / 2.0 * 26, ka = (0.6 + density * 0.7) * br;
                    puff(g, cx, cy, ka, density * 0.72, i);
                }
                for (double s : new double[] { 276, 84 }) {
                    double lb = 176 + Math.sin(t / 700.0 + (s == 84 ? 1 : 0)) * 8;
                    double lr = 40 * (0.6 + 0.6 * density);
                    puff(g, s, lb, lr, density * 0.5, s == 84 ? 6 : 5);
                }
            }
        }

        // ⬡⬡ نفخة دخان عند الضربة ⬡⬡
        if (phase.equals("fight") && fightT - hitAt >= 0 && fightT - hitAt < 420) {
            double k = 1 - (fightT - hitAt) / 420.0;
            for (int i = 0; i < 6; i++) {
                double ang = i / 6.0 * Math.PI * 2 + 0.4, rr = (1 - k) * 26 + 6;
                puff(g, 180 + Math.cos(ang) * rr, 120 + 12 + Math.sin(ang) * rr * 0.6, 8 + (1 - k) * 20, k * 0.45, i);
            }
        }

        // ───── 4) رسم المقاتلين (يختفيان خلف الضباب) ─────
        drawFighter(g, tiger);
        drawFighter(g, lion);

        // ───── 5) ستار دخان يغطي المقاتلين ─────
        if (phase.equals("fight") || phase.equals("result")) {
            // The cover fades in over the first 520 ms of the fight, stays full, then fades out
            // during the first 450 ms of the result phase.
            double k = phase.equals("fight") ? clamp(fightT / 520.0, 0, 1)
                : 1 - clamp((c.cycleOffset - c.bet - c.fight) / 450.0, 0, 1);
            if (k > 0.01) {
                // طبقة أساسية كبيرة ثم حلقة من الدخان حولها
                puffSoft(g, 180, 120, 142, k * 0.72, 0);
                for (int i = 0; i < 26; i++) {
                    double ang = i / 26.0 * Math.PI * 2 + t / 2100.0;
                    double rx = 106 + Math.sin(i * 2.1) * 26, ry = 78 + Math.cos(i * 1.3) * 16;
                    double cx = 180 + Math.cos(ang) * rx, cy = 124 + Math.sin(ang) * ry;
                    double br = (64 + (i % 4) / 3.0 * 22) * (0.85 + 0.3 * k) + Math.sin(t / 900.0 + i) * 5;
                    double ka = k * (0.52 + (i % 3) / 2.0 * 0.16);
                    puffSoft(g, cx, cy, br, ka, i);
                }
                // تعتيم كامل أعلى وعلى الجانبين
                puffSoft(g, 180, 98, 150, k * 0.55, 1);
                puffSoft(g, 250, 92, 82, k * 0.94, 1);
                puffSoft(g, 110, 92, 82, k * 0.94, 2);
            }
        }

        // ⬡⬡ شرر متطاير عند الضربة ⬡⬡
        if (phase.equals("fight") && fightT - hitAt >= 0 && fightT - hitAt < 200) {
            double k = 1 - (fightT - hitAt) / 200.0;
            g.ga(k);
            sparks(g, 180, 120, 9, "#ffe27a");
            g.ga(1);
        }

        // ───── 6) أرقام العائدات العائمة ─────
        for (Effect e : fx) {
            g.ga(clamp(1 - e.age / e.life, 0, 1));
            g.fs(e.col);
            g.text(e.text, e.x, e.y - e.age * 26, e.size);
            g.ga(1);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The frame time is in elapsedRealtime milliseconds. The choreography takes its phase from
        // clock() instead.
        double t = SystemClock.elapsedRealtime();
        // dt is in seconds and capped at 0.05, so a pause does not jump the effects ahead. It is 0
        // on the first frame after start.
        double dt = Math.min(0.05, (t - (lastT == 0 ? t : lastT)) / 1000.0); lastT = t;
        for (Effect e : fx) e.age += dt;
        fx.removeIf(e -> e.age >= e.life);

        canvas.save();
        // Uniform scale from the view width. The height already matches because of onMeasure.
        float s = getWidth() / (float) VW;
        canvas.scale(s, s);
        canvas.clipRect(0, 0, VW, VH);
        // اهتزاز كاميرا
        if (shake > 0) {
            // Shake decays by 26 units per second, so 3.2 lasts about 0.12 s. Each frame moves the
            // canvas by a random amount within ±shake/2 on each axis.
            shake = Math.max(0, shake - dt * 26);
            canvas.translate((float) ((rng.nextDouble() - 0.5) * shake), (float) ((rng.nextDouble() - 0.5) * shake));
        }
        // Any error thrown while drawing is swallowed, so the restore, the result check and the
        // tick below still run.
        try {
            drawScene(new Cx(canvas), t);
        } catch (Throwable ex) {
            // لا ينهار الإطار
        }
        canvas.restore();
        // Runs after drawing, so a new payout effect first appears on the next frame.
        resultFx();
        host.tick();
        // The view redraws itself every frame only while running.
        if (running) postInvalidateOnAnimation();
    }

    /** رسم وجه صغير (أسد أو نمر أو شارة التعادل). */
    static void drawFace(Canvas canvas, String face, float size) {
        Cx g = new Cx(canvas);
        canvas.save();
        float s = size / 24f;
        canvas.scale(s, s);
        if (face.equals("tie")) {
            g.fs("#f5c542"); g.begin(); g.circ(12, 12, 10); g.fill();
            g.fs("#6a4a0c"); g.begin(); g.circ(12, 12, 7); g.fill();
            g.fs("#ffe27a"); g.rr(7.4, 10.1, 9.2, 1.8, 0.9); g.fill();
            g.rr(7.4, 12.9, 9.2, 1.8, 0.9); g.fill();
        } else {
            boolean isLion = face.equals("lion");
            String c = isLion ? "#f2b23a" : "#f08a2a";
            if (isLion) {
                g.fs("#8a3a10"); g.begin(); g.circ(12, 12, 11.2); g.fill();
                g.fs(c); g.begin(); g.circ(12, 12, 8.6); g.fill();
            } else {
                g.fs(c); g.begin(); g.circ(5.6, 5.4, 3.1); g.fill();
                g.begin(); g.circ(18.4, 5.4, 3.1); g.fill();
                g.fs("#3a1a08"); g.begin(); g.circ(5.6, 5.4, 1.5); g.fill();
                g.begin(); g.circ(18.4, 5.4, 1.5); g.fill();
                g.fs(c); g.begin(); g.circ(12, 12, 9.6); g.fill();
                g.ss("#3a1a08").lw(1.6);
                g.begin();
                g.mv(4.2, 9.6); g.ln(7.6, 10.6);
                g.mv(4.6, 13.4); g.ln(7.8, 13.2);
                g.mv(19.8, 9.6); g.ln(16.4, 10.6);
                g.mv(19.4, 13.4); g.ln(16.2, 13.2);
                g.stroke();
            }
            g.fs("#fff3dc"); g.begin(); g.oval(12, 15.1, 5.2, 3.8); g.fill();
            g.fs("#3a1a08");
            g.begin(); g.circ(9.5, 10.6, 1.5); g.fill();
            g.begin(); g.circ(14.5, 10.6, 1.5); g.fill();
            g.begin(); g.oval(12, 13.6, 1.6, 1.15); g.fill();
        }
        canvas.restore();
    }
}
