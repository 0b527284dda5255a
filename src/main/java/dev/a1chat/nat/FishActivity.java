/*
 * The fish game's screen: balance, bet chips and the FishView. Each shot that reaches a fish is
 * posted with the chosen bet; the balance follows the answer's gamePoints and a hit takes the fish.
 */
package dev.a1chat.nat;

import android.os.Bundle;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Fish game screen. */
public class FishActivity extends Page implements FishView.Host {
    /**
     * Bet amounts for the chips, in order; the chip labels come from these, so 1000 shows as "1K"
     * and 10_000 as "10K".
     */
    static final long[] CHIPS = {10, 100, 1000, 10_000};
    /**
     * coins stays -1 until /api/me answers; bet starts at 10, the first chip, so paintChips lights
     * that chip gold at the start.
     */
    long coins = -1, bet = 10;
    TextView balTv;
    FishView sea;
    final Button[] chips = new Button[CHIPS.length];

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        title("🐟 صيد السمك");
        balTv = line("🪙 -", 16, Ui.GOLD);
        LinearLayout row = new LinearLayout(this);
        HorizontalScrollView hs = new HorizontalScrollView(this); hs.addView(row);
        for (int i = 0; i < CHIPS.length; i++) {
            final long v = CHIPS[i];
            chips[i] = Ui.button(this, v >= 1000 ? (v / 1000) + "K" : String.valueOf(v)); chips[i].setTextSize(13);
            chips[i].setOnClickListener(x -> { bet = v; paintChips(); });
            row.addView(chips[i]);
        }
        paintChips();
        box.addView(hs, Ui.lp(this, -2, -2, 8));
        sea = new FishView(this, this);
        box.addView(sea, Ui.lp(this, -1, -2, 8));
        line("اضغط على سمكة والمدفع يضرب عليها؛ كل طلقة بالرهان، والسمكة اللي تتصاد تكسبك مضاعفها لحد ×100", 12, Ui.DIM);
        // If the request fails or the answer has no user, setCoins is never called and the balance
        // keeps its "🪙 -" placeholder.
        call("GET", "/api/me", null, (r, e) -> {
            if (r != null && r.optJSONObject("user") != null) setCoins(r.optJSONObject("user").optLong("coins"));
        });
    }

    void paintChips() {
        for (int i = 0; i < CHIPS.length; i++) chips[i].setBackground(Ui.round(CHIPS[i] == bet ? Ui.GOLD : Ui.ACC, 14, this));
    }

    void setCoins(long v) { coins = v; balTv.setText("🪙 " + fmt(v) + " كوين"); }

    @Override
    public void shot(FishView.Fish f) {
        // The bet is copied so that a chip tapped while the shot is in flight does not change the
        // win shown. For example, with a bet of 100 and mult 20 the floating win is "+" followed
        // by fmt(2000).
        final long b = bet;
        call("POST", "/api/games/fish/shot", Social.o("bet", b, "fish", f.kind), (r, e) -> {
            if (r == null) { Social.toast(this, e == null ? "فشل" : e); return; }
            // A missing gamePoints keeps the current coins, which is -1 if /api/me has not
            // answered yet.
            setCoins(r.optLong("gamePoints", coins));
            if (r.optBoolean("hit")) sea.hit(f, b * r.optLong("mult"));
        });
    }
}
