/*
 * Runs a touch solitaire round whose board and moves are handled by the server: the client renders
 * the returned view and posts moves. onCreate loads the coin balance, then start opens a round.
 * Each tap either changes the local selection (selectMode, selectCol, selectIdx) and redraws, or
 * hands a move to move(), whose reply replaces view and redraws. roundId links start, move and
 * quit, and is cleared once a round is won or abandoned. draw rebuilds the whole screen from the
 * fields, so every state change must be followed by draw.
 */
package dev.a1chat.nat;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

// سوليتير باللمس: حدّد الكارت (أو الدرج) وبعدين اضغط المكان اللي تنقله له.
public class Solitaire extends Page {

    /**
     * Empty means no open round; quit checks its length, and a win or quit resets it.
     */
    String roundId = "";
    /**
     * Server snapshot of the board (stock count, waste, foundTop, tab, moves); null switches draw
     * to the start screen.
     */
    JSONObject view;
    /**
     * Defaults shown until the start reply supplies bet and reward; coins stays -1, drawn as "-",
     * until a balance arrives.
     */
    long reward = 250, bet = 50, coins = -1;
    String msg = "";
    /**
     * Set while a move request is in flight so extra taps are dropped instead of posting
     * overlapping moves; the reply clears it.
     */
    boolean busy = false;
    // وضع الاختيار: 0=مفيش، 1=الهدر، 2=عمود+فهرس، 3=أساس
    int selectMode = 0, selectCol = 0, selectIdx = 0;

    /**
     * Index order matters: a card value / 13 picks the suit here, and empty foundation slot s is
     * drawn as SUITS[s].
     */
    static final String[] SUITS = {"♠", "♥", "♣", "♦"};
    /**
     * A card value % 13 picks the rank, so values 0..51 cover the deck: 27 gives rank index 1 and
     * suit index 2, drawn as "2♣".
     */
    static final String[] RANKS = {"A", "2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K"};

    @Override
    protected void onCreate(Bundle instance) {
        super.onCreate(instance);
        // start runs in this callback whatever the result, so a failed balance lookup still opens
        // a round, with coins left at -1.
        call("GET", "/api/me", null, (r, e) -> {
            if (r != null && r.optJSONObject("user")!=null) coins = r.optJSONObject("user").optLong("coins");
            start();
        });
    }

    /**
     * Abandons any open round before the screen closes.
     */
    @Override
    public void onBackPressed() { quit(); super.onBackPressed(); }

    void quit() {
        if (roundId.length() > 0) {
            // roundId is cleared before posting, so a second quit (surrender, then back) finds it
            // empty and sends nothing; the reply is ignored.
            String rid = roundId; roundId = "";
            call("POST", "/api/games/solitaire/quit", Social.o("roundId", rid), (r, e) -> {});
        }
    }

    void start() {
        // A selection from an earlier board would point at stale columns, so it is dropped.
        selectMode = 0;
        call("POST", "/api/games/solitaire/start", new JSONObject(), (r, e) -> {
            // On failure the error text, or a fixed fallback, is shown and view is nulled so the
            // start button reappears.
            if (r == null) { msg = e == null ? "فشل" : e; view = null; draw(); return; }
            roundId = r.optString("roundId");
            view = r.optJSONObject("view");
            bet = r.optLong("bet", 50); reward = r.optLong("reward", 250);
            // gamePoints falls back to the current coins, so a reply without it leaves the shown
            // balance unchanged.
            coins = r.optLong("gamePoints", coins); msg = "";
            draw();
        });
    }

    void move(final JSONObject m) {
        if (busy) return;
        busy = true;
        call("POST", "/api/games/solitaire/move", Social.o("roundId", roundId, "move", m), (r, e) -> {
            // Selection is cleared on every reply, success or failure, since the board it referred
            // to may have changed.
            busy = false; selectMode = 0;
            if (r == null) { msg = e == null ? "فشل" : e; draw(); return; }
            view = r.optJSONObject("view");
            coins = r.optLong("gamePoints", coins);
            msg = "";
            // A won round is closed locally: roundId is cleared so quit posts nothing, and view is
            // nulled so the win message shows above the start button.
            if (r.optBoolean("won")) {
                roundId = "";
                msg = "🏆 كسبت " + fmt(r.optLong("reward")) + " كوين!";
                view = null;
            }
            draw();
        });
    }

    // ===== شكل الكارت =====
    static boolean red(int c) { int s = c / 13; return s == 1 || s == 3; }
    /**
     * Face-down cards arrive as negative values and never reach here; red is true for suit indices
     * 1 and 3, the ♥ and ♦ entries.
     */
    static String label(int c) { return RANKS[c % 13] + SUITS[(c / 13) % 4]; }

    /**
     * Builds every board tile. A textColor equal to Ui.DIM marks a non-card tile (stock, empty
     * slot, face-down card), which gets a dark background and Ui.TXT text; cards get a light
     * background. Selection changes only the background. Minimum sizes are zeroed so seven
     * weighted tiles can share one row.
     */
    Button cell(String text, int textColor, boolean sel, View.OnClickListener h) {
        Button b = new Button(this);
        b.setAllCaps(false); b.setText(text); b.setTextSize(12); b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setMinWidth(0); b.setMinimumWidth(0); b.setMinHeight(0); b.setMinimumHeight(0);
        b.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 8));
        b.setTextColor(textColor);
        b.setBackground(Ui.round(sel ? 0xFF4A3A99 /* أزرق تحديد */ : (textColor == Ui.DIM ? 0xFF2A2250 : 0xFFF2EEFF), 6, this));
        if (textColor == Ui.DIM) b.setTextColor(Ui.TXT);
        if (h != null) b.setOnClickListener(h);
        return b;
    }

    Button cardBtn(int c, boolean sel, View.OnClickListener h) {
        return cell(label(c), red(c) ? 0xFFD32F2F : 0xFF111111, sel, h);
    }

    void draw() {
        box.removeAllViews();
        title("🃏 سوليتير");
        line("🪙 " + (coins < 0 ? "-" : fmt(coins)) + "   ·   الرهان " + bet + "   ·   الجائزة " + reward, 15, Ui.GOLD);

        if (view == null) {
            if (msg.length() > 0) line(msg, 15, Ui.TXT);
            btn("ابدأ لعبة جديدة (رهان " + bet + ")", v -> start());
            return;
        }
        line("حركات: " + view.optInt("moves") + (msg.length() > 0 ? "   ·   " + msg : "")
                + (selectMode != 0 ? "   ·   اختار المكان" : ""), 13, Ui.DIM);

        // صف علوي: الدرج | الهدر | الأسّاسات
        LinearLayout top = new LinearLayout(this);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);   // الترتيب ثابت: درج ثم هدر ثم أساسات
        // The top row holds seven equal-weight tiles (stock, waste, spacer, four foundations), the
        // same count as the tableau columns, so each tile lines up over a column.
        int stock = view.optInt("stock");
        // With the stock empty the tile shows ↻; either way a tap posts a draw move.
        top.addView(cell(stock > 0 ? "🂠 " + stock : "↻", Ui.DIM, false,
                v -> move(Social.o("type", "draw"))), cellParams());
        JSONArray waste = view.optJSONArray("waste");
        int wn = waste == null ? 0 : waste.length();
        if (wn > 0) {
            int topCard = waste.optInt(wn - 1);
            // Only the top waste card is shown; tapping it toggles the waste selection without
            // posting anything.
            top.addView(cardBtn(topCard, selectMode == 1, v -> {
                if (selectMode == 1) selectMode = 0; else selectMode = 1;
                draw();
            }), cellParams());
        } else {
            top.addView(cell(" ", Ui.DIM, false, null), cellParams());
        }
        top.addView(new View(this), cellParams()); // فراغة صغيرة
        JSONArray fo = view.optJSONArray("foundTop");
        for (int s = 0; s < 4; s++) {
            // A missing or negative entry means an empty foundation, drawn as its suit symbol;
            // both kinds of tile send taps to tapFound.
            int fcard = fo == null ? -1 : fo.optInt(s, -1);
            Button fb;
            if (fcard >= 0) {
                boolean sel = selectMode == 3 && selectCol == s;
                final int fs = s;   // للمستمع
                fb = cardBtn(fcard, sel, v -> tapFound(fs));
            } else {
                final int fs = s;   // للمستمع
                fb = cell(SUITS[s], Ui.DIM, false, v -> tapFound(fs));
            }
            top.addView(fb, cellParams());
        }
        box.addView(top, Ui.lp(this, -1, -2, 8));

        // الأعمدة
        LinearLayout cols = new LinearLayout(this);
        cols.setOrientation(LinearLayout.HORIZONTAL);
        cols.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        JSONArray tab = view.optJSONArray("tab");
        for (int c = 0; c < 7; c++) {
            LinearLayout col = new LinearLayout(this);
            col.setOrientation(LinearLayout.VERTICAL);
            JSONArray cc = tab.optJSONArray(c);
            int n = cc == null ? 0 : cc.length();
            // An empty column gets a ＋ tile so it can still be tapped as a destination.
            if (n == 0) {
                final int ec = c;   // للمستمع
                col.addView(cell("＋", Ui.DIM, false, v -> tapCol(ec)), Ui.lp(this, -1, -2, 2));
            }
            for (int i = 0; i < n; i++) {
                int cv = cc.optInt(i);
                Button b;
                // A face-down card acts as a tap on its column, so it can serve as a move target.
                if (cv < 0) {
                    final int ec = c;   // للمستمع
                    b = cell("▒", Ui.DIM, false, v -> tapCol(ec));   // مقلوب
                } else {
                    // Highlights the selected card and everything below it, the run a column move
                    // would carry: selectIdx 3 in a six-card column marks indices 3, 4 and 5.
                    boolean sel = selectMode == 2 && selectCol == c && i >= selectIdx;
                    final int ec = c, ei = i, en = n;   // للمستمع
                    b = cardBtn(cv, sel, v -> tapCard(ec, ei, en));
                }
                col.addView(b, Ui.lp(this, -1, -2, 2));
            }
            cols.addView(col, cellParams());
        }
        box.addView(cols, Ui.lp(this, -1, -2, 10));

        line("اضغط كارت وبعدين المكان. اضغط نفس الكارت تاني (آخر كارت) يطلعه للأساس.",
                12, Ui.DIM);
        // Surrender posts quit, then shows the start screen at once without waiting for the reply.
        btn("استسلام (الرهان يروح)", v -> { quit(); view = null; msg = "اتسلمت اللعبة"; draw(); });
    }

    LinearLayout.LayoutParams cellParams() {
        // Width 0 with weight 1 gives each tile an equal share of the row.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
        lp.leftMargin = Ui.dp(this, 2); lp.rightMargin = Ui.dp(this, 2);
        return lp;
    }

    // ===== منطق التحديد =====
    void tapFound(int s) {
        // A waste or column move to a foundation ignores s and sends no target slot. With nothing
        // selected, a non-empty foundation becomes the source (mode 3, selectCol holding the suit
        // index). Any other tap, including a second foundation tap, only clears the selection.
        if (selectMode == 1) { move(Social.o("type", "w2f")); return; }
        if (selectMode == 2) {
            // عمود→أساس: لازم الكارت المحدد يكون آخر الكارتة
            JSONArray cc = view.optJSONArray("tab").optJSONArray(selectCol);
            // Only the bottom card of a column may go to a foundation; a deeper selection shows a
            // message and is cancelled without a request.
            if (selectIdx == cc.length() - 1) move(Social.o("type", "t2f", "from", selectCol));
            else { msg = "كارت واحد بس للأساس"; selectMode = 0; draw(); }
            return;
        }
        if (selectMode == 0) {
            JSONArray fo = view.optJSONArray("foundTop");
            if (fo.optInt(s, -1) >= 0) { selectMode = 3; selectCol = s; draw(); return; }
        }
        selectMode = 0; draw();
    }

    void tapCol(int c) {
        // Column c is the destination for whatever is selected: the waste card, a foundation card
        // (suit from selectCol) or the run starting at selectIdx. Tapping the selected column
        // itself, or tapping with nothing selected, only clears the selection.
        if (selectMode == 1) { move(Social.o("type", "w2t", "to", c)); return; }
        if (selectMode == 3) { move(Social.o("type", "f2t", "suit", selectCol, "to", c)); return; }
        if (selectMode == 2 && selectCol != c) {
            move(Social.o("type", "t2t", "from", selectCol, "idx", selectIdx, "to", c)); return;
        }
        selectMode = 0; draw();
    }

    void tapCard(int c, int i, int n) {
        if (selectMode == 2 && selectCol == c && selectIdx == i) {
            // دوس نفس الكارت تاني: لو آخر كارت يطلعه للأساس، غير كده يلغي
            if (i == n - 1) move(Social.o("type", "t2f", "from", c));
            else { selectMode = 0; draw(); }
            return;
        }
        if (selectMode == 0 || (selectMode == 2 && selectCol == c)) { // بداية تحديد / تغيير الكارت في نفس العمود
            selectMode = 2; selectCol = c; selectIdx = i; draw(); return;
        }
        // A face-up card in another column, tapped while the waste, a foundation or another column
        // is selected, makes its column the destination.
        tapCol(c);   // هدف النقل
    }
}
