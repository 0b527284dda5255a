/*
 * The lion and tiger game's screen, hosting LionView. Each time it shows, GET /api/me gives the
 * balance that starts the view's round clock, and pausing stops it. The chips choose the amount
 * that the lion, tiger and tie cards place; the balance, the phase with its seconds left, my
 * stakes and the result are read from the view whenever its state changes or it draws a frame.
 */
package dev.a1chat.nat;

import android.graphics.Canvas;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/** Lion and tiger screen. */
public class LionActivity extends Page implements LionView.Host {
    /**
     * Indexes line up with NAMES, stakeTv and the three pick cards; these strings are what place
     * and myStake are given.
     */
    static final String[] PICKS = {"lion", "tiger", "tie"};
    static final String[] NAMES = {"الأسد ×2", "النمر ×2", "التعادل ×30"};
    static final long[] CHIPS = {10, 100, 1000, 10_000, 100_000};
    /**
     * Starts at 100, the second chip, so that chip is lit gold until another is tapped.
     */
    long amt = 100;
    LionView lion;
    TextView balTv, phaseTv, resTv;
    final TextView[] stakeTv = new TextView[3];
    final Button[] chips = new Button[CHIPS.length];

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        title("🦁 الأسد والنمر");
        balTv = line("🪙 -", 16, Ui.GOLD);
        phaseTv = line("", 14, Ui.TXT);
        lion = new LionView(this, this);
        box.addView(lion, Ui.lp(this, -1, -2, 8));
        resTv = line("", 15, Ui.GOLD);
        resTv.setGravity(Gravity.CENTER);
        LinearLayout row = new LinearLayout(this);
        HorizontalScrollView hs = new HorizontalScrollView(this); hs.addView(row);
        for (int i = 0; i < CHIPS.length; i++) {
            final long v = CHIPS[i];
            // Amounts of 1000 and up drop three zeros and gain "K", so 100_000 reads "100K";
            // smaller ones stay as digits.
            chips[i] = Ui.button(this, v >= 1000 ? (v / 1000) + "K" : String.valueOf(v)); chips[i].setTextSize(13);
            chips[i].setOnClickListener(x -> { amt = v; paintChips(); });
            row.addView(chips[i]);
        }
        paintChips();
        box.addView(hs, Ui.lp(this, -2, -2, 8));
        LinearLayout picks = new LinearLayout(this);
        for (int i = 0; i < 3; i++) {
            final String p = PICKS[i];
            LinearLayout c = new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL); c.setGravity(Gravity.CENTER_HORIZONTAL);
            c.setBackground(Ui.round(Ui.CARD, 14, this)); c.setPadding(0, Ui.dp(this, 10), 0, Ui.dp(this, 10));
            View face = new View(this) {
                @Override protected void onDraw(Canvas cv) { LionView.drawFace(cv, p, getWidth()); }
            };
            c.addView(face, new LinearLayout.LayoutParams(Ui.dp(this, 40), Ui.dp(this, 40)));
            c.addView(Ui.text(this, NAMES[i], 14, Ui.TXT, true), Ui.lp(this, -2, -2, 6));
            stakeTv[i] = Ui.text(this, "", 12, Ui.DIM, false);
            c.addView(stakeTv[i], Ui.lp(this, -2, -2, 4));
            // amt is read when the card is tapped, so the chip chosen last is what gets placed on
            // this pick.
            c.setOnClickListener(v -> lion.place(p, amt));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
            lp.setMargins(Ui.dp(this, 4), 0, Ui.dp(this, 4), 0);
            picks.addView(c, lp);
        }
        box.addView(picks, Ui.lp(this, -1, -2, 10));
        line("راهن على الأسد أو النمر أو التعادل وقت الرهان، والنتيجة بتطلع بعد القتال.", 12, Ui.DIM);
        // Fills the phase, stake and result texts from the view once, before onResume's request
        // answers and starts the clock.
        state();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only the first; if the request fails or has no user, the view
        // restarts with its own last balance, lion.bal.
        call("GET", "/api/me", null, (r, e) -> {
            JSONObject u = r == null ? null : r.optJSONObject("user");
            lion.start(u != null ? u.optLong("coins") : lion.bal, SoloActivity.MINB);
        });
    }

    @Override
    protected void onPause() {
        // Stopping before super.onPause halts the view's clock while the screen is hidden;
        // onResume starts it again with a fresh balance.
        lion.stop();
        super.onPause();
    }

    void paintChips() {
        for (int i = 0; i < CHIPS.length; i++) chips[i].setBackground(Ui.round(CHIPS[i] == amt ? Ui.GOLD : Ui.ACC, 14, this));
    }

    /** Sets a text only when it changed, since tick asks on every frame. */
    static void set(TextView t, String s) { if (!s.contentEquals(t.getText())) t.setText(s); }

    /**
     * Called from onCreate and from every tick, so it writes through set() and leaves texts that
     * have not changed alone.
     */
    @Override
    public void state() {
        LionView.Clock c = lion.clock();
        set(phaseTv, (c.phase.equals("bet") ? "⏳ الرهان مفتوح" : c.phase.equals("fight") ? "🥊 القتال" : "🏁 النتيجة")
                + " · " + (int) Math.ceil(c.left / 1000) + " ث   ·   جولة " + c.round);
        for (int i = 0; i < 3; i++) set(stakeTv[i], "رهانك: " + fmt(lion.myStake(PICKS[i])));
        // The result is only asked for in the result phase; otherwise the text is cleared and its
        // last colour is kept.
        String[] res = c.phase.equals("result") ? lion.resultNow() : null;
        set(resTv, res == null ? "" : res[0] + "  " + res[1]);
        // res[2] is a colour string parsed by FishView.col, so it may be #rgb, #rrggbb or
        // #aarrggbb.
        if (res != null) resTv.setTextColor(FishView.col(res[2]));
    }

    @Override
    public void balance(long b) { set(balTv, "🪙 " + fmt(b) + " كوين"); }

    @Override
    public void toast(String text, boolean warn) { Social.toast(this, text); }

    /**
     * Comes on every frame the view draws, so the phase's seconds left count down live without a
     * separate timer.
     */
    @Override
    public void tick() { state(); }
}
