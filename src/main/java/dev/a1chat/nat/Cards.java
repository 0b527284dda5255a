/*
 * Builds the native Android views for the Uno, Tarneeb, Trix, Jackaroo and quiz game screens from
 * the game JSON `g` and the player's own hand JSON from `p.hand()`. `render` dispatches on the
 * game type to one builder, which appends views to the supplied `sec` layout. Taps call back into
 * `GamePanel` through `play`, `send` or `render`. Per-screen selection state is kept in static
 * fields (`pendUno`, `qzPick`/`qzKey`, `jkSel`) so it survives the full rebuild on every render,
 * and each builder reads and clears that state. The quiz builder also keeps a static 500 ms redraw
 * loop running through `timer` and `tickAt`.
 */
package dev.a1chat.nat;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.IntConsumer;
import java.util.function.IntFunction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Native renderers for the card games (Uno, Tarneeb, Trix, Jackaroo) and the quiz.
 */
final class Cards {

  /**
   * Shared text colors: MUTED for the phase prompts in Tarneeb and Trix, GOLDT for names, counters
   * and most labels.
   */
  static final int MUTED = 0xFFA899D8, GOLDT = 0xFFFFE9A8;

  /** Games that offer a resign action. */
  static boolean resignable(String type) {
    // Returns true only for the four type keys listed. Any other key, including the card games and
    // the quiz rendered in this class, returns false. `type` must be non-null, because `equals` is
    // called on it.
    return type.equals("ttt") || type.equals("c4") || type.equals("chess") || type.equals("checkers");
  }

  /** Route a card/quiz game to its native renderer (returns false if not handled). */
  static boolean render(GamePanel p, LinearLayout sec, JSONObject g, String type,
                        int me, boolean myTurn) {
    // Each handled case builds its screen and returns true. The caller can use a false result to
    // fall back to another renderer for unknown types. The quiz builder takes no `myTurn` flag.
    switch (type) {
      case "jackaroo": jackaroo(p, sec, g, me, myTurn); return true;
      case "uno":      uno(p, sec, g, me, myTurn); return true;
      case "tarneeb":  tarneeb(p, sec, g, me, myTurn); return true;
      case "trix":     trix(p, sec, g, me, myTurn); return true;
      case "quiz":     quiz(p, sec, g, me); return true;
      default: return false;
    }
  }

  // ── small view helpers ───────────────────────────────────────────────────
  static TextView tv(GamePanel p, String s, int sp, int color, boolean bold) {
    // All text views in this class are created here, so size, color and weight stay consistent
    // across the games.
    return Ui.text(p.act(), s, sp, color, bold);
  }
  /**
   * Creates the button, wires its click handler and appends it to row `r`, then returns it so the
   * caller can restyle it.
   */
  static Button btn(GamePanel p, LinearLayout r, String label, View.OnClickListener c) {
    Button b = Ui.button(p.act(), label);
    b.setOnClickListener(c);
    r.addView(b, Ui.lp(p.act(), -1, -2, 6));
    return b;
  }
  /**
   * Builds a one-key payload for `play` and `send`. If `put` throws (org.json rejects NaN or
   * infinite numbers, for example), it returns an empty object instead of propagating the
   * exception.
   */
  static JSONObject o(String k, Object v) {
    try { return new JSONObject().put(k, v); } catch (JSONException e) { return new JSONObject(); }
  }
  /**
   * A null array becomes an empty int array, so callers can loop and call `has` without null
   * checks. Elements that are not numbers read as 0 through `optInt`.
   */
  static int[] ints(JSONArray a) {
    if (a == null) return new int[0];
    int[] r = new int[a.length()];
    for (int i = 0; i < r.length; i++) r[i] = a.optInt(i);
    return r;
  }
  /**
   * Linear scan. Hands here are small, so O(n) membership per card is enough.
   */
  static boolean has(int[] a, int v) { for (int x : a) if (x == v) return true; return false; }

  /** Single-line rounded label with a 1dp outline. */
  static TextView pill(GamePanel p, String s, int bg, int stroke, int color, int radius,
                       int padH, int padV, int sp, boolean bold) {
    // The drawable gets a fill, a corner radius and a 1-unit stroke. Single-line mode keeps long
    // names from wrapping the tag.
    android.app.Activity a = p.act();
    TextView t = tv(p, s, sp, color, bold);
    android.graphics.drawable.GradientDrawable gd = new android.graphics.drawable.GradientDrawable();
    gd.setColor(bg);
    gd.setCornerRadius(UnoViews.dp(a, radius));
    gd.setStroke(UnoViews.dp(a, 1), stroke);
    t.setBackground(gd);
    t.setPadding(UnoViews.dp(a, padH), UnoViews.dp(a, padV), UnoViews.dp(a, padH), UnoViews.dp(a, padV));
    t.setSingleLine(true);
    return t;
  }

  /** Render hand cards as tap-to-play buttons, 4 per row. */
  static void handRow(GamePanel p, LinearLayout sec, int[] cards, int[] playable, boolean my,
                      IntFunction<String> label, IntConsumer onPlay) {
    // Starts a new horizontal row at every index divisible by 4. For example, 6 cards give rows
    // [0..3] and [4,5]. Each button has weight 1, so the two buttons in the last row each take
    // half its width.
    LinearLayout row = null;
    for (int i = 0; i < cards.length; i++) {
      if (i % 4 == 0) {
        row = new LinearLayout(p.act());
        sec.addView(row, Ui.lp(p.act(), -1, -2, 4));
      }
      final int c = cards[i];
      Button b = Ui.button(p.act(), label.apply(c));
      b.setTextSize(15);
      b.setPadding(Ui.dp(p.act(), 6), Ui.dp(p.act(), 10), Ui.dp(p.act(), 6), Ui.dp(p.act(), 10));
      // Card `c` is tappable when it is this player's turn (`my`) and either no playable list was
      // given (null means every card) or `c` is in it. Non-tappable cards are dimmed to 40% alpha
      // but keep a listener.
      boolean ok = my && (playable == null || has(playable, c));
      b.setAlpha(ok ? 1f : 0.4f);
      // The listener still exists on dimmed cards but does nothing, because `ok` is captured at
      // build time.
      b.setOnClickListener(v -> { if (ok) onPlay.accept(c); });
      row.addView(b, new LinearLayout.LayoutParams(0, -2, 1));
    }
  }

  // ═══════════════════════════════════════════════════════════════════════
  // Uno
  // ═══════════════════════════════════════════════════════════════════════
  static int pendUno = -1; // a wild picked but color not yet chosen
  /**
   * Sort key for Uno cards. Cards 0..51 use their position within a 13-card color block (`c %
   * 13`), card 52 maps to 13 and any higher card to 14. Example: card 28 → 28 % 13 = 2.
   */
  static int unoVal(int c) { return c >= 52 ? (c == 52 ? 13 : 14) : c % 13; }

  /**
   * Builds the Uno screen top to bottom: the opponent row, the table (draw pile, discard, current
   * color, direction), a status strip or color picker, then this player's hand. Returns with
   * nothing added when the game has no "uno" object.
   */
  static void uno(GamePanel p, LinearLayout sec, JSONObject g, int me, boolean myTurn) {
    JSONObject u = g.optJSONObject("uno");
    if (u == null) return;
    android.app.Activity a = p.act();
    // our hand, sorted by color then value
    JSONObject mine = p.hand();
    java.util.List<Integer> hand = new java.util.ArrayList<>();
    for (int c : ints(mine == null ? null : mine.optJSONArray("hand"))) hand.add(c);
    // Sorts by color first and then by `unoVal`. Cards whose `colorOf` is negative are given color
    // key 9, so they sort after the four real colors.
    java.util.Collections.sort(hand, (x, y) -> {
      int cx = UnoViews.colorOf(x) < 0 ? 9 : UnoViews.colorOf(x);
      int cy = UnoViews.colorOf(y) < 0 ? 9 : UnoViews.colorOf(y);
      return cx != cy ? cx - cy : unoVal(x) - unoVal(y);
    });
    int[] playable = ints(mine == null ? null : mine.optJSONArray("playable"));
    boolean playing = "playing".equals(g.optString("status")), ended = "done".equals(g.optString("status"));
    int turn = g.optInt("turn", -1);
    // A pending wild is kept only while it is this player's turn. Once `myTurn` is false the
    // selection is dropped, so a stale color picker never reappears on a later turn.
    if (!myTurn) pendUno = -1;
    JSONArray counts = g.optJSONArray("handCounts"), players = g.optJSONArray("players");
    boolean drawn = u.optBoolean("drawn");

    // ── opponents — a wrapping row of face-down backs with names ──
    UnoViews.Flow opps = new UnoViews.Flow(a, 6);
    // Loops over every seat except our own index `me`. The seat whose index equals `turn` gets the
    // brighter box, the gold border and the "▶ " name prefix, but only while status is "playing".
    for (int i = 0; players != null && i < players.length(); i++) {
      if (i == me) continue;
      boolean turnI = playing && turn == i;
      LinearLayout pl = new LinearLayout(a);
      pl.setOrientation(LinearLayout.VERTICAL);
      pl.setGravity(Gravity.CENTER_HORIZONTAL);
      pl.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
      pl.setPadding(UnoViews.dp(a, 8), UnoViews.dp(a, 4), UnoViews.dp(a, 8), UnoViews.dp(a, 4));
      pl.setMinimumWidth(UnoViews.dp(a, 74));
      android.graphics.drawable.GradientDrawable box = new android.graphics.drawable.GradientDrawable();
      box.setCornerRadius(UnoViews.dp(a, 12));
      box.setColor(turnI ? 0xFF3A1A80 : 0xFF1D0B45);
      box.setStroke(UnoViews.dp(a, 1), turnI ? 0xFFFFD24A : 0x55E8B53A);
      pl.setBackground(box);
      // small back card showing the hand count
      FrameLayout fan = new FrameLayout(a);
      fan.setClipChildren(false);
      // The back card shows that seat's entry in `handCounts`, or 0 when the array is missing.
      fan.addView(new UnoViews.Back(a, 34, 52, counts == null ? 0 : counts.optInt(i)));
      pl.addView(fan, new LinearLayout.LayoutParams(-2, -2));
      TextView nm = tv(p, (turnI ? "▶ " : "") + p.pn(g, i), 11, GOLDT, false);
      nm.setSingleLine(true);
      LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(-2, -2);
      nlp.topMargin = UnoViews.dp(a, 2);
      pl.addView(nm, nlp);
      opps.addView(pl);
    }
    sec.addView(opps, Ui.lp(a, -1, -2, 6));

    // ── table: draw pile, discard, current color ring, direction ──
    UnoViews.Mid table = new UnoViews.Mid(a);
    LinearLayout pairRow = new LinearLayout(a);
    pairRow.setGravity(Gravity.CENTER);
    pairRow.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); // draw pile right, discard left
    pairRow.setClipChildren(false);
    FrameLayout drawStack = new FrameLayout(a);
    drawStack.setClipChildren(false);
    // The pile is tappable only on our turn while playing and before a card has been drawn this
    // turn. After a draw, the "pass" button below takes over.
    boolean canDraw = playing && myTurn && !drawn;
    UnoViews.Back pile = new UnoViews.Back(a, 64, 98, -1); // unknown top card
    drawStack.addView(pile);
    TextView pileTxt = tv(p, "السحب " + u.optInt("pile"), 11, GOLDT, false);
    pileTxt.setGravity(Gravity.CENTER);
    FrameLayout.LayoutParams pl2 = new FrameLayout.LayoutParams(-1, -2);
    pl2.gravity = Gravity.BOTTOM;
    pileTxt.setTranslationY(UnoViews.dp(a, 20));
    drawStack.addView(pileTxt, pl2);
    if (canDraw) {
      drawStack.setOnClickListener(v -> p.send("game_draw", null));
      // a slow bob inviting the tap
      android.animation.ObjectAnimator bob = android.animation.ObjectAnimator.ofFloat(
          drawStack, "translationY", 0, -UnoViews.dp(a, 4), 0);
      // Bobs 4 units up and back over 1.2 s and repeats forever. It starts only when `canDraw` is
      // true, so the pile stays still on other players' turns.
      bob.setDuration(1200);
      bob.setRepeatCount(android.animation.ObjectAnimator.INFINITE);
      bob.start();
    }
    pairRow.addView(drawStack, new LinearLayout.LayoutParams(
        UnoViews.dp(a, 64), UnoViews.dp(a, 98)));
    // The discard shows the server's "top" card. `optInt` yields 0 if the key is missing.
    UnoViews.Card disc = new UnoViews.Card(a, u.optInt("top"), 70, 106, 32, 0);
    LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(-2, -2);
    dlp.setMarginEnd(0);
    dlp.setMarginStart(UnoViews.dp(a, 22));
    pairRow.addView(disc, dlp);
    table.addView(pairRow, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
    // current color
    int curCol = u.optInt("color") % 4;
    UnoViews.Ring ring = new UnoViews.Ring(a, UnoViews.COL[curCol]);
    FrameLayout.LayoutParams rlp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.RIGHT);
    rlp.topMargin = UnoViews.dp(a, 10);
    rlp.rightMargin = UnoViews.dp(a, 12);
    table.addView(ring, rlp);
    // play direction
    TextView dir = tv(p, u.optInt("dir") > 0 ? "↻" : "↺", 20, GOLDT, false);
    // The direction glyph sits in the top-left corner opposite the color ring. A positive "dir"
    // picks the clockwise arrow, and anything else picks the counter-clockwise one.
    FrameLayout.LayoutParams drlp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.LEFT);
    drlp.topMargin = UnoViews.dp(a, 8);
    drlp.leftMargin = UnoViews.dp(a, 12);
    table.addView(dir, drlp);
    LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(-1, UnoViews.dp(a, 150));
    tlp.topMargin = UnoViews.dp(a, 8);
    tlp.bottomMargin = UnoViews.dp(a, 8);
    sec.addView(table, tlp);

    // ── status / center strip ─────────────────────────────────────────────
    if (ended) {
      // Finds the seat index whose player id equals "winner". If none matches, `wIdx` stays -1 and
      // the trophy line shows no name.
      int wIdx = -1;
      String w = g.optString("winner", "");
      for (int i = 0; players != null && i < players.length(); i++)
        if (w.equals(players.optString(i))) wIdx = i;
      TextView tr = tv(p, "🏆 " + (wIdx >= 0 ? p.pn(g, wIdx) : "") + " كسب أونو وخد الرهان كله!", 18, 0xFFF6F1FF, false);
      tr.setGravity(Gravity.CENTER);
      LinearLayout.LayoutParams lm = new LinearLayout.LayoutParams(-1, -2);
      lm.topMargin = lm.bottomMargin = UnoViews.dp(a, 10);
      sec.addView(tr, lm);
    } else if (pendUno >= 0) {
      // wild was tapped: pick the color
      TextView pick = tv(p, "اختار اللون", 12, GOLDT, false);
      // Shown only while `pendUno` holds a wild: four color chips replace the status strip until
      // one is tapped.
      pick.setGravity(Gravity.CENTER);
      sec.addView(pick, Ui.lp(a, -1, -2, 4));
      LinearLayout cr = new LinearLayout(a);
      cr.setGravity(Gravity.CENTER);
      cr.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
      for (int c = 0; c < 4; c++) {
        final int col = c;
        View chip = UnoViews.colorDot(a, UnoViews.COL[c]);
        // Clears `pendUno` before playing, so the next render shows the normal status strip. Sends
        // the wild's card number with the chosen color index 0..3.
        chip.setOnClickListener(v -> {
          int card = pendUno; pendUno = -1;
          try { p.play(new JSONObject().put("card", card).put("color", col)); } catch (JSONException e) {}
        });
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(UnoViews.dp(a, 52), UnoViews.dp(a, 52));
        clp.setMarginStart(c > 0 ? UnoViews.dp(a, 10) : 0);
        cr.addView(chip, clp);
      }
      LinearLayout.LayoutParams crlp = new LinearLayout.LayoutParams(-1, -2);
      crlp.topMargin = crlp.bottomMargin = UnoViews.dp(a, 10);
      sec.addView(cr, crlp);
    } else {
      // On our turn the text depends on `drawn` and on whether any card is playable. On other
      // turns it names the player at `turn`. Our remaining card count is appended in every case.
      String status = (myTurn ? (drawn ? "سحبت كارت ينفع، العبه أو عدّي"
          : (playable.length > 0 ? "دورك! العب كارت أو اسحب" : "مفيش كارت ينفع، اسحب من الكوتشينة"))
          : "استنى " + p.pn(g, turn) + "...") + " · فاضل " + hand.size() + " كروت معاك";
      TextView s2 = tv(p, status, 12, GOLDT, false);
      s2.setGravity(Gravity.CENTER);
      s2.setAlpha(0.9f);
      LinearLayout.LayoutParams s2lp = new LinearLayout.LayoutParams(-1, -2);
      s2lp.topMargin = s2lp.bottomMargin = UnoViews.dp(a, 4);
      sec.addView(s2, s2lp);
      // Shown after a draw on our turn. Playing card -1 is the pass move that ends the turn
      // without playing the drawn card.
      if (myTurn && drawn) {
        // pass button after drawing
        LinearLayout pr = new LinearLayout(a);
        pr.setGravity(Gravity.CENTER);
        Button pass = p.webBtn("عدّي", true, true);
        pass.setPadding(UnoViews.dp(a, 18), UnoViews.dp(a, 8), UnoViews.dp(a, 18), UnoViews.dp(a, 8));
        pass.setOnClickListener(v -> p.play(o("card", -1)));
        pr.addView(pass);
        LinearLayout.LayoutParams prlp = new LinearLayout.LayoutParams(-1, -2);
        prlp.topMargin = prlp.bottomMargin = UnoViews.dp(a, 10);
        sec.addView(pr, prlp);
      }
    }

    // ── our hand — a wrapping row of cards ──
    UnoViews.Flow hf = new UnoViews.Flow(a, 5);
    hf.topPad = UnoViews.dp(a, 8);
    for (int c : hand) {
      // A card is playable only on our turn, while the game is playing, and when the server lists
      // it in "playable".
      boolean ok = myTurn && playing && has(playable, c);
      // Card state passed to `UnoViews.Card`: 0 when we cannot act, 1 for playable, 2 for held but
      // not playable right now.
      int st = !myTurn || !playing ? 0 : (ok ? 1 : 2);
      UnoViews.Card cd = new UnoViews.Card(a, c, 52, 78, 24, st);
      // Only playable cards get a listener. All other cards stay inert no matter what is tapped.
      if (ok) {
        cd.setTranslationY(-UnoViews.dp(a, 8)); // playable cards sit raised
        cd.setOnClickListener(v -> {
        // wilds: open the color picker; everything else plays straight
        if (c >= 52) { pendUno = c; p.render(); } else p.play(o("card", c));
      });
      }
      hf.addView(cd);
    }
    LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams(-1, -2);
    hlp.topMargin = UnoViews.dp(a, 4);
    sec.addView(hf, hlp);
  }

  // ═══════════════════════════════════════════════════════════════════════
  // Tarneeb
  // ═══════════════════════════════════════════════════════════════════════
  static final String[] SU = {"♠", "♥", "♦", "♣"};
  static final String[] RK = {"A", "2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K"};
  static final String[] UCOL = {"🟥", "🟨", "🟩", "🟦"};
  static final String[] UCN = {"أحمر", "أصفر", "أخضر", "أزرق"};

  /**
   * Label for a 52-card deck index: rank from `c % 13`, suit from `(c / 13) % 4`. Example: 14 →
   * RK[1] + SU[1] = "2♥"; 0 → "A♠".
   */
  static String c52(int c) { return RK[c % 13] + SU[(c / 13) % 4]; }
  /**
   * Text label for an Uno card. Values 0–9 show the digit, 10, 11 and 12 show a symbol, and cards
   * 52+ are the two wilds. Example: 25 → color block 1, value 12 → UCOL[1] + " +2".
   */
  static String unoLabel(int c) {
    if (c >= 52) return c == 52 ? "🌈 ★" : "🌈 +4";
    // The final "★" branch is reached only for value 13, which `c % 13` never produces for cards
    // below 52.
    int v = c % 13; String sy = v <= 9 ? String.valueOf(v) : v == 10 ? "⊘" : v == 11 ? "⇄" : v == 12 ? "+2" : "★";
    return UCOL[c / 13] + " " + sy;
  }

  // seat positions on the table by relative slot, in percent of the table box;
  // slot 0 is this player
  static final float[][] SLOT = {{50, 86}, {10, 48}, {50, 12}, {90, 48}};

  /**
   * Builds the Tarneeb screen: a team score strip, a bid summary line, the seat table with the
   * current trick, the previous trick, phase-specific actions (bid, trump choice or play), and the
   * hand.
   */
  static void tarneeb(GamePanel p, LinearLayout sec, JSONObject g, int me, boolean myTurn) {
    JSONObject tn = g.optJSONObject("tn");
    if (tn == null) return;
    android.app.Activity a = p.act();
    // Seats alternate teams: `my` is `me % 2` and `op` is the other team. Example: me = 3 → my =
    // 1, op = 0. Spectators (me < 0) get -1 for both, and the score lookups below then fall back
    // to team 0 as "ours" and team 1 as the opponent.
    int my = me < 0 ? -1 : me % 2, op = my >= 0 ? 1 - my : -1;
    JSONArray scores = tn.optJSONArray("scores"), tricks = tn.optJSONArray("tricks");
    boolean playing = "playing".equals(g.optString("status")), ended = "done".equals(g.optString("status"));

    // ── score strip: our team, target, opponents ─────────────────────────
    LinearLayout ss = new LinearLayout(a);
    ss.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
    for (int i = 0; i < 3; i++) {
      // Builds the three labels: our team score, the target, then the opponent score.
      String t = i == 0 ? "فريقك " + (scores == null ? 0 : scores.optInt(my >= 0 ? my : 0))
               : i == 1 ? "الهدف " + tn.optInt("target")
                        : "الخصم " + (scores == null ? 0 : scores.optInt(op >= 0 ? op : 1));
      ss.addView(pill(p, t, 0xFF1D0B45, 0xFFE8B53A, GOLDT, 10, 12, 4, 14, true));
      if (i < 2) { ss.addView(new View(a), new LinearLayout.LayoutParams(0, 1, 1)); }
    }
    ss.setGravity(Gravity.CENTER_VERTICAL);
    LinearLayout.LayoutParams ssl = new LinearLayout.LayoutParams(-1, -2);
    ssl.topMargin = ssl.bottomMargin = UnoViews.dp(a, 6);
    // rebuild with a spacer on every side so the three pills spread evenly
    ss.setWeightSum(0);
    // The strip is rebuilt here with a weight-1 spacer before and after every pill, so the three
    // pills spread evenly across the width.
    ss.removeAllViews();
    ss.addView(new View(a), new LinearLayout.LayoutParams(0, 1, 1));
    for (int i = 0; i < 3; i++) {
      String t = i == 0 ? "فريقك " + (scores == null ? 0 : scores.optInt(my >= 0 ? my : 0))
               : i == 1 ? "الهدف " + tn.optInt("target")
                        : "الخصم " + (scores == null ? 0 : scores.optInt(op >= 0 ? op : 1));
      ss.addView(pill(p, t, 0xFF1D0B45, 0xFFE8B53A, GOLDT, 10, 12, 4, 14, true));
      ss.addView(new View(a), new LinearLayout.LayoutParams(0, 1, 1));
    }
    sec.addView(ss, ssl);

    // An explicit JSON null for "trump" is checked first, so "no trump yet" reliably becomes -1
    // and the suit glyph is left out.
    int trump = tn.isNull("trump") ? -1 : tn.optInt("trump", -1);
    // Once a bid above 0 exists, the line shows the bid, the trump suit, the bidder and both
    // teams' trick counts. Before that it shows the bidding round number.
    String bidInfo = tn.optInt("bid") > 0
        ? "المزايدة " + tn.optInt("bid") + " " + (trump >= 0 ? SU[trump] : "") + " · "
          + p.pn(g, tn.optInt("bidder")) + " · أكلات فريقك "
          + (tricks == null ? 0 : tricks.optInt(my >= 0 ? my : 0)) + " / الخصم " + (tricks == null ? 0 : tricks.optInt(op >= 0 ? op : 1))
        : "مزايدة · جولة " + tn.optInt("round");
    addCenter(p, sec, bidInfo, 11, 0xFFF6F1FF, 0.8f, 0, 0);

    // ── seating + table box ──────────────────────────────────────────────
    JSONArray trick = tn.optJSONArray("trick"), bids = tn.optJSONArray("bids"),
        passed = tn.optJSONArray("passed");
    // Each seat tag gets a suffix: our own seat is marked, a non-zero entry in "bids" shows that
    // bid, and otherwise a true "passed" flag shows the pass marker.
    seatTable(p, sec, g, me, trick, 230, true, i -> (i == me ? " (انت)" : "")
        + (bids != null && bids.optInt(i) != 0 ? " · " + bids.optInt(i)
            : (passed != null && passed.optBoolean(i) ? " · باس" : "")));

    // last trick, shown as small cards
    JSONObject last = tn.optJSONObject("lastTrick");
    // The previous trick is shown only while playing, labeled with the winning seat and followed
    // by each card in the order the server sent them.
    if (last != null && playing) {
      LinearLayout us = new LinearLayout(a);
      us.setGravity(Gravity.CENTER);
      us.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
      TextView lb = tv(p, "آخر أكلة (" + p.pn(g, last.optInt("winner")) + "): ", 11, 0xFFF6F1FF, false);
      lb.setAlpha(0.8f);
      us.addView(lb);
      JSONArray lc = last.optJSONArray("cards");
      for (int i = 0; lc != null && i < lc.length(); i++) {
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(-2, -2);
        clp.setMarginStart(UnoViews.dp(a, 3));
        // Each entry's "c" field is a 52-card index, drawn as a small card with state 0 (not
        // interactive).
        us.addView(new UnoViews.C52(a, lc.optJSONObject(i).optInt("c"), 26, 38, 11, 12, 0), clp);
      }
      sec.addView(us, Ui.lp(a, -1, -2, 4));
    }

    // ── our hand + phase actions ──────────────────────────────────────────
    JSONObject mine = p.hand();
    int[] hand = ints(mine == null ? null : mine.optJSONArray("hand"));
    int[] playable = ints(mine == null ? null : mine.optJSONArray("playable"));
    String ph = tn.optString("phase");
    if (ended) {
      // The ended banner compares "winnerTeam" with `my` and shows that team's final score.
      int wt = tn.optInt("winnerTeam");
      addCenter(p, sec, "🏆 " + (wt == my ? "فريقك كسب!" : "الخصم كسب") + " "
          + (scores == null ? 0 : scores.optInt(wt)) + " نقطة", 18, 0xFFF6F1FF, 1, 8, 8);
    } else if ("bid".equals(ph)) {
      addCenter(p, sec, myTurn ? "دورك تزايد:" : "استنى " + p.pn(g, g.optInt("turn")) + " يزايد...", 14, MUTED, 1, 0, 0);
      if (myTurn) {
        UnoViews.Flow ch = new UnoViews.Flow(a, 6);
        // Bid buttons run from 7 to 13. Any value at or below the current high bid is disabled and
        // dimmed. Example: bid 9 → 7, 8 and 9 are disabled, 10–13 are enabled.
        for (int b = 7; b <= 13; b++) {
          final int bv = b; boolean under = b <= tn.optInt("bid");
          Button bb = webSmall(p, String.valueOf(b), true);
          bb.setMinWidth(UnoViews.dp(a, 42));
          bb.setEnabled(!under); bb.setAlpha(under ? 0.45f : 1f);
          bb.setOnClickListener(v -> p.send("game_bid", o("bid", bv)));
          ch.addView(bb);
        }
        Button pass = webSmall(p, "باس", false);
        // Passing is sent as a bid of 0. This matches the `bids` display above, where 0 means no
        // bid.
        pass.setOnClickListener(v -> p.send("game_bid", o("bid", 0)));
        ch.addView(pass);
        LinearLayout.LayoutParams chl = new LinearLayout.LayoutParams(-1, -2);
        chl.topMargin = chl.bottomMargin = UnoViews.dp(a, 8);
        sec.addView(ch, chl);
      }
    } else if ("trump".equals(ph)) {
      addCenter(p, sec, myTurn ? "اختار الحكم (الأتو):" : p.pn(g, g.optInt("turn")) + " بيختار الحكم...", 14, MUTED, 1, 0, 0);
      if (myTurn) {
        UnoViews.Flow sr = new UnoViews.Flow(a, 6);
        // One button per suit index 0..3. The index is sent as "suit" with game_trump.
        for (int s = 0; s < 4; s++) {
          final int sv = s;
          Button sb = webSmall(p, SU[s], true);
          sb.setTextSize(26);
          // Indexes 1 and 2 (♥, ♦) get red text and the rest dark text, as in the SU order.
          sb.setTextColor(s == 1 || s == 2 ? 0xFFCC0000 : 0xFF2A1700);
          sb.setMinWidth(UnoViews.dp(a, 56));
          sb.setOnClickListener(v -> p.send("game_trump", o("suit", sv)));
          sr.addView(sb);
        }
        LinearLayout.LayoutParams srl = new LinearLayout.LayoutParams(-1, -2);
        srl.topMargin = srl.bottomMargin = UnoViews.dp(a, 8);
        sec.addView(sr, srl);
      }
    } else {
      addCenter(p, sec, myTurn ? "دورك! العب كارت (لازم نفس النوع لو معاك)" : "استنى " + p.pn(g, g.optInt("turn")) + "...", 14, MUTED, 1, 0, 0);
    }
    // Cards are tappable only in the "play" phase, on our turn, and while the game is playing.
    handFlow(p, sec, hand, playable, myTurn && "play".equals(ph) && playing, true);
  }

  /**
   * Seating box shared by Tarneeb and Trix: a name tag for each of the four
   * seats at its SLOT position, plus the card each player has put into the
   * current trick.
   */
  static void seatTable(GamePanel p, LinearLayout sec, JSONObject g, int me, JSONArray trick,
                        int h, boolean felt, IntFunction<String> sub) {
    // A `Mid` box that places each view at a percentage position. When `felt` is true it uses the
    // table art and bold gradient tags; otherwise it uses plain translucent pills.
    android.app.Activity a = p.act();
    UnoViews.Mid t = new UnoViews.Mid(a);
    if (felt) t.useArt("tn-table.webp");
    t.pad = UnoViews.dp(a, 14);
    boolean playing = "playing".equals(g.optString("status"));
    for (int r = 0; r < 4; r++) {
      // Rotates seats so we sit at slot 0. Example: me = 2, r = 0 → idx 2 (top, across); r = 3 →
      // idx 1 (left). For a spectator (me = -1) the formula becomes (r + 5) % 4, which puts seat 3
      // at the bottom.
      int idx = (r - me + 4) % 4; // me at slot 0 (bottom), partner across
      float[] sxy = SLOT[idx];
      // tags sit on the bottom edge for me, the top edge for the partner,
      // and a little above the card for the side seats
      float topPct = idx == 0 ? 98 : (idx == 2 ? -2 : (sxy[1] + (idx == 1 || idx == 3 ? -24 : 0)));
      // Tag text: a "▶ " marker for the seat on turn while playing, then the seat's name, then the
      // caller's `sub` suffix.
      TextView tag = pill(p,
          (playing && g.optInt("turn") == r ? "▶ " : "") + p.pn(g, r) + sub.apply(r),
          0xAA000000, 0x88E8B53A, GOLDT, 20, 8, 2, 11, false);
      // In felt mode the pill's background is replaced by a vertical gradient with a gold outline,
      // and its text is made bold.
      if (felt) {
        tag.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        android.graphics.drawable.GradientDrawable gdr = new android.graphics.drawable.GradientDrawable(
            android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM,
            new int[] {0xFF5A2AA8, 0xFF2A1260});
        gdr.setCornerRadius(UnoViews.dp(a, 20));
        gdr.setStroke(UnoViews.dp(a, 1), 0xFFFFD76A);
        tag.setBackground(gdr);
      }
      // Side seats are lifted 24 points above their card position. Example: slot 1 → card at y 48,
      // tag at y 24.
      t.addAt(tag, sxy[0], topPct);
      // Searches the trick for the entry whose "pi" equals seat `r` and draws that card at the
      // seat's SLOT point, below its tag.
      if (trick != null) for (int i = 0; i < trick.length(); i++) {
        JSONObject pl = trick.optJSONObject(i);
        if (pl != null && pl.optInt("pi") == r)
          t.addAt(new UnoViews.C52(a, pl.optInt("c"),
              46, 66, 17, 20, 0), sxy[0], sxy[1]);
      }
    }
    // The caller's height `h` plus 28 leaves room for the tags that sit on or past the top and
    // bottom edges (topPct -2 and 98).
    LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(-1, UnoViews.dp(a, h + 28));
    // The plain Trix table (felt false) pulls up 8 units to sit closer to the standings line.
    tl.topMargin = UnoViews.dp(a, felt ? 4 : -8);
    tl.bottomMargin = UnoViews.dp(a, 2);
    sec.addView(t, tl);
  }
  /**
   * Shorthand for the panel's small web-style button. The third argument is always true here.
   */
  static Button webSmall(GamePanel p, String label, boolean primary) {
    return p.webBtn(label, primary, true);
  }

  // ═══════════════════════════════════════════════════════════════════════
  // Quiz
  // ═══════════════════════════════════════════════════════════════════════
  static int qzPick = Integer.MIN_VALUE; // option tapped this round; MIN_VALUE = none yet, -2 = already answered
  /**
   * Identifies the current question-phase-status combination. A change to this key is what clears
   * `qzPick`.
   */
  static String qzKey = "";

  /** Thin rounded progress bar for the quiz countdown. */
  static class Bar extends View {
    /**
     * The fill fraction and warning style are fixed at construction, because each render creates a
     * new Bar.
     */
    final float frac; final boolean low;
    Bar(android.content.Context c, float frac, boolean low) { super(c); this.frac = frac; this.low = low; }
    @Override protected void onMeasure(int wS, int hS) {
      // Takes whatever width it is offered and a fixed height, whatever the height spec says.
      setMeasuredDimension(MeasureSpec.getSize(wS), UnoViews.dp(getContext(), 10));
    }
    @Override protected void onDraw(Canvas cv) {
      float d = getResources().getDisplayMetrics().density;
      int w = getWidth(), h = getHeight();
      Paint pt = new Paint(Paint.ANTI_ALIAS_FLAG);
      // The rectangle is inset by half the density, so the 1-density outline stroked on its edge
      // stays inside the view bounds.
      android.graphics.RectF rc = new android.graphics.RectF(d / 2, d / 2, w - d / 2, h - d / 2);
      pt.setColor(0xFF1D0B45); // track
      cv.drawRoundRect(rc, 6 * d, 6 * d, pt);
      // Clipping to the rounded track gives the rectangular fill rounded ends where it meets the
      // track's corners.
      android.graphics.Path clip = new android.graphics.Path();
      clip.addRoundRect(rc, 6 * d, 6 * d, android.graphics.Path.Direction.CW);
      cv.save();
      cv.clipPath(clip);
      // Fill width is the inner width times `frac` clamped to 0..1. Example: w = 300, d = 2, frac
      // 0.5 → 149.
      float fw = (w - d) * Math.max(0f, Math.min(1f, frac));
      // fill: warm when there is time left, red when low
      pt.setShader(new LinearGradient(0, 0, w, 0,
          low ? 0xFFFF7A5A : 0xFFFFD24A, low ? 0xFFE83A3A : 0xFFE8932A, Shader.TileMode.CLAMP));
      // The fill always starts at the left inset and grows to the right.
      cv.drawRect(d / 2, d / 2, d / 2 + fw, h - d / 2, pt);
      cv.restore();
      pt.setShader(null);
      // The outline is drawn last, after `restore`, so it sits above the fill and is not clipped.
      pt.setStyle(Paint.Style.STROKE);
      pt.setStrokeWidth(d);
      pt.setColor(0x88E8B53A); // outline
      cv.drawRoundRect(rc, 6 * d, 6 * d, pt);
    }
  }

  /** Diagonal gradient box; {@code stroke} is in tenths of a dp. */
  static android.graphics.drawable.GradientDrawable grad(int[] colors, int radius, int stroke,
                                                         int strokeColor, android.content.Context c) {
    // Gradient runs from top-left to bottom-right across the given colors, with a rounded radius.
    android.graphics.drawable.GradientDrawable gd = new android.graphics.drawable.GradientDrawable(
        android.graphics.drawable.GradientDrawable.Orientation.TL_BR, colors);
    gd.setCornerRadius(UnoViews.dp(c, radius));
    if (stroke > 0) {
      // `stroke` is divided by 10 after scaling by density, with a minimum of 1 pixel. Example:
      // stroke 20 at density 3 → round(6.0) = 6 px. A stroke of 0 or less skips the outline.
      gd.setStroke(Math.max(1, Math.round(stroke * c.getResources().getDisplayMetrics().density / 10f)),
          strokeColor);
    }
    return gd;
  }

  /**
   * Builds the quiz screen: player tiles with scores, then either the end screen or the timer,
   * question, answer cards and status line. It also keeps a 500 ms redraw loop running while the
   * quiz is open.
   */
  static void quiz(GamePanel p, LinearLayout sec, JSONObject g, int me) {
    JSONObject q = g.optJSONObject("quiz");
    if (q == null) return;
    android.app.Activity a = p.act();
    JSONArray players = g.optJSONArray("players");
    JSONObject scores = q.optJSONObject("scores"), got = q.optJSONObject("got"),
        picks = q.optJSONObject("picks");
    String uid = p.myId();
    boolean done = "done".equals(g.optString("status"));
    boolean reveal = "reveal".equals(q.optString("phase")) || done;
    // new question → reset the local pick
    String key = q.optInt("qi") + ":" + q.optString("phase") + ":" + g.optString("status");
    // The local pick is cleared only when the key changes into an "ask" phase. It survives the
    // switch to "reveal", so our highlighted choice stays visible through that change.
    if (!key.equals(qzKey)) { qzKey = key; if ("ask".equals(q.optString("phase"))) qzPick = Integer.MIN_VALUE; }
    JSONArray answered = q.optJSONArray("answered");
    java.util.Set<String> ansSet = new java.util.HashSet<>();
    for (int i = 0; answered != null && i < answered.length(); i++) ansSet.add(answered.optString(i));
    // Spectators (me < 0) can see the options but never pick.
    boolean canPick = me >= 0;
    // The -2 marker also blocks taps, because the click handler requires `qzPick` to be MIN_VALUE.
    if (ansSet.contains(uid) && qzPick == Integer.MIN_VALUE) qzPick = -2; // server already has our answer

    // player tiles, two per row
    LinearLayout grid = new LinearLayout(a);
    grid.setOrientation(LinearLayout.VERTICAL);
    LinearLayout pgr = null;
    // A new row starts at every even index, so each row holds two tiles.
    for (int i = 0; players != null && i < players.length(); i++) {
      if (i % 2 == 0) {
        pgr = new LinearLayout(a);
        pgr.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        LinearLayout.LayoutParams glp = new LinearLayout.LayoutParams(-1, -2);
        glp.bottomMargin = UnoViews.dp(a, 6);
        grid.addView(pgr, glp);
      }
      String pid = players.optString(i);
      // After the reveal, a positive "got" value for this player id greens the tile border and
      // shows "+points". Before the reveal, players listed in "answered" get a check mark instead.
      boolean justGot = reveal && got != null && got.optInt(pid) > 0;
      LinearLayout tile = new LinearLayout(a);
      tile.setGravity(Gravity.CENTER_VERTICAL);
      tile.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
      android.graphics.drawable.GradientDrawable tb = new android.graphics.drawable.GradientDrawable();
      tb.setCornerRadius(UnoViews.dp(a, 12));
      tb.setColor(i == me ? 0xFF3A1A80 : 0xFF1D0B45);
      tb.setStroke(UnoViews.dp(a, 1), justGot ? 0xFF7DFFB0 : 0x55E8B53A);
      tile.setBackground(tb);
      tile.setPadding(UnoViews.dp(a, 10), UnoViews.dp(a, 5), UnoViews.dp(a, 10), UnoViews.dp(a, 5));
      TextView nm = tv(p, p.pn(g, i) + (i == me ? " (انت)" : ""), 12, GOLDT, true);
      nm.setSingleLine(true);
      nm.setEllipsize(android.text.TextUtils.TruncateAt.END);
      tile.addView(nm, new LinearLayout.LayoutParams(0, -2, 1));
      TextView sc = tv(p, String.valueOf(scores == null ? 0 : scores.optInt(pid)), 14, 0xFFFFD24A, true);
      LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(-2, -2);
      slp.setMarginStart(UnoViews.dp(a, 6));
      tile.addView(sc, slp);
      // points won this round after the reveal, or a check mark while answering
      String badge = justGot ? "+" + got.optInt(pid) : (!reveal && ansSet.contains(pid) ? "✓" : "");
      // An empty badge adds no view, so tiles without news keep the score flush to the edge.
      if (badge.length() > 0) {
        TextView bd = tv(p, badge, 11, 0xFF7DFFB0, false);
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(-2, -2);
        blp.setMarginStart(UnoViews.dp(a, 6));
        tile.addView(bd, blp);
      }
      LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0, -2, 1);
      if (i % 2 == 1) tlp.setMarginEnd(0);
      if (i % 2 == 0) tlp.setMarginStart(0); else tlp.setMarginEnd(UnoViews.dp(a, 6));
      pgr.addView(tile, tlp);
    }
    // With an odd player count, the last row gets a weight-1 empty view so the lone tile keeps
    // half width. Example: 3 players → second row has tile 2 plus a spacer.
    if (players != null && players.length() % 2 == 1) { pgr.addView(new View(a), new LinearLayout.LayoutParams(0, 1, 1)); }
    LinearLayout.LayoutParams grl = new LinearLayout.LayoutParams(-1, -2);
    grl.topMargin = UnoViews.dp(a, 6);
    sec.addView(grid, grl);

    // When the game is done, the end screen replaces the timer, question and answers, and the
    // method returns before arming the timer.
    if (done) {
      // end screen: trophy, winners, congratulations
      LinearLayout win = new LinearLayout(a);
      win.setOrientation(LinearLayout.VERTICAL);
      win.setGravity(Gravity.CENTER_HORIZONTAL);
      android.widget.ImageView trophy = new android.widget.ImageView(a);
      trophy.setAdjustViewBounds(true);
      // The trophy image is set from the asset callback.
      Art.get("spr/qz-trophy.webp", b -> trophy.setImageBitmap(b));
      win.addView(trophy, new LinearLayout.LayoutParams(UnoViews.dp(a, 84), UnoViews.dp(a, 84)));
      JSONArray wins = q.optJSONArray("winners");
      StringBuilder wn = new StringBuilder();
      boolean meWon = false;
      // Joins the winner names with the Arabic conjunction and notes whether our own id is among
      // them, which enables the congratulations line.
      for (int i = 0; wins != null && i < wins.length(); i++) {
        wn.append(i > 0 ? " و " : "").append(p.nameOf(wins.optString(i)));
        if (wins.optString(i).equals(uid)) meWon = true;
      }
      // A true "draw" flag replaces the winners line with the no-winner text.
      TextView tr = tv(p, q.optBoolean("draw") ? "🤝 مفيش فايز · اترد الرهان" : "🏆 " + wn + " كسب", 18, 0xFFFFD24A, true);
      tr.setGravity(Gravity.CENTER);
      LinearLayout.LayoutParams trl = new LinearLayout.LayoutParams(-2, -2);
      trl.topMargin = UnoViews.dp(a, 6);
      win.addView(tr, trl);
      // The congratulations line shows only for a non-draw win that includes us. Otherwise it
      // stays empty but keeps its minimum height.
      TextView cong = tv(p, meWon && !q.optBoolean("draw") ? "مبروك! 🎉" : "", 13, GOLDT, false);
      cong.setMinHeight(UnoViews.dp(a, 18)); // keep the line even when empty
      cong.setGravity(Gravity.CENTER);
      LinearLayout.LayoutParams gl = new LinearLayout.LayoutParams(-2, -2);
      gl.topMargin = gl.bottomMargin = UnoViews.dp(a, 8);
      win.addView(cong, gl);
      LinearLayout.LayoutParams wlp = new LinearLayout.LayoutParams(-1, -2);
      wlp.topMargin = wlp.bottomMargin = UnoViews.dp(a, 10);
      sec.addView(win, wlp);
      return;
    }

    // timer bar — server phase clock corrected by the clock skew
    if (q.optLong("now") != qzNow) { qzNow = q.optLong("now"); qzSkew = q.optLong("now", System.currentTimeMillis()) - System.currentTimeMillis(); }
    long skew = qzSkew;
    // `skew` is the server's "now" minus local time when that "now" first arrived. When "now" is
    // missing it falls back to the local clock, giving a skew of about 0.
    long now = System.currentTimeMillis() + skew;
    // Remaining ask time is askMs minus the time since "phaseTs", clamped at 0. It is always 0
    // during the reveal. Example: askMs 15000, elapsed 11000 → 4000.
    long rem = reveal ? 0 : Math.max(0, q.optLong("askMs") - (now - q.optLong("phaseTs")));
    LinearLayout meta = new LinearLayout(a);
    meta.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
    meta.setGravity(Gravity.CENTER_VERTICAL);
    meta.addView(tv(p, "السؤال " + (q.optInt("qi") + 1) + " من " + q.optInt("total"), 12, GOLDT, true));
    meta.addView(new View(a), new LinearLayout.LayoutParams(0, 1, 1));
    // Whole seconds rounded up: rem 4000 → 4, rem 4001 → 5, rem 0 → 0.
    meta.addView(tv(p, reveal ? "" : "⏱ " + (rem + 999) / 1000, 12, GOLDT, true));
    LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(-1, -2);
    mlp.topMargin = UnoViews.dp(a, 6); mlp.bottomMargin = UnoViews.dp(a, 4);
    mlp.leftMargin = mlp.rightMargin = UnoViews.dp(a, 2);
    sec.addView(meta, mlp);
    // Clamped to at least 1, so the fraction below never divides by zero when "askMs" is missing.
    long total = Math.max(1, q.optLong("askMs"));
    // The bar uses the red warning gradient once fewer than 5000 ms remain. Example: rem 4000 →
    // low.
    Bar bar = new Bar(a, reveal ? 0 : (float) rem / total, rem < 5000);
    sec.addView(bar, new LinearLayout.LayoutParams(-1, UnoViews.dp(a, 10)));

    // question card
    TextView qc = tv(p, q.optString("q"), 17, 0xFFFFF3CF, true);
    qc.setGravity(Gravity.CENTER);
    qc.setLineSpacing(0, 1.3f);
    qc.setBackground(grad(new int[] {0xFF4A22A0, 0xFF22104F}, 16, 20, 0xFFE8B53A, a));
    qc.setPadding(UnoViews.dp(a, 12), UnoViews.dp(a, 16), UnoViews.dp(a, 12), UnoViews.dp(a, 16));
    qc.setMinHeight(UnoViews.dp(a, 64));
    LinearLayout.LayoutParams qlp = new LinearLayout.LayoutParams(-1, -2);
    qlp.topMargin = qlp.bottomMargin = UnoViews.dp(a, 10);
    sec.addView(qc, qlp);

    // answer cards with an Arabic letter chip
    JSONArray opts = q.optJSONArray("o");
    // Our answer as recorded by the server. A missing or null entry means no answer (-1), which
    // turns into the missed-question status at the reveal.
    int myPick = picks != null && picks.has(uid) && !picks.isNull(uid) ? picks.optInt(uid) : -1;
    // A JSON null "a" becomes -1, so no option is marked correct.
    int ans = q.isNull("a") ? -1 : q.optInt("a", -1);
    String[] letters = {"أ", "ب", "ج", "د"};
    for (int i = 0; opts != null && i < opts.length(); i++) {
      final int oi = i;
      int[] fill = {0xFF5A30B8, 0xFF2E1670}; int border; float op = 1f;
      // At the reveal the correct option turns green, our wrong pick turns red, and the rest fade.
      // Before it, our local pick is highlighted and the others fade slightly once any pick exists
      // (including the -2 marker).
      if (reveal) {
        if (i == ans) { fill = new int[] {0xFF1F9A5A, 0xFF0D5A33}; border = 0xFF7DFFB0; }        // correct answer
        else if (picks != null && picks.has(uid) && !picks.isNull(uid) && picks.optInt(uid) == i)
        { fill = new int[] {0xFFA03030, 0xFF5A1010}; border = 0xFFFF7A7A; }                        // our wrong pick
        else { border = 0xFFE8B53A; op = 0.45f; }                                                   // others
      } else if (qzPick == i) { fill = new int[] {0xFF7A4AE0, 0xFF3A1A80}; border = 0xFFFFD24A; }  // our pick
      else if (qzPick != Integer.MIN_VALUE) { border = 0xFFE8B53A; op = 0.85f; }                    // waiting
      else { border = 0xFFE8B53A; }                                                                  // open

      // Each option is a gradient card with a round letter chip and the option text, laid out
      // right to left.
      LinearLayout card = new LinearLayout(a);
      card.setGravity(Gravity.CENTER_VERTICAL);
      card.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
      card.setBackground(grad(fill, 14, 15, border, a));
      card.setAlpha(op);
      card.setPadding(UnoViews.dp(a, 12), UnoViews.dp(a, 10), UnoViews.dp(a, 12), UnoViews.dp(a, 10));
      TextView chip = tv(p, letters[i % 4], 13, 0xFF3A1A00, true);
      chip.setGravity(Gravity.CENTER);
      android.graphics.drawable.GradientDrawable cb = new android.graphics.drawable.GradientDrawable(
          android.graphics.drawable.GradientDrawable.Orientation.TL_BR,
          new int[] {0xFFFFF3B0, 0xFFE8B53A, 0xFF8A5C12});
      cb.setShape(android.graphics.drawable.GradientDrawable.OVAL);
      chip.setBackground(cb);
      card.addView(chip, new LinearLayout.LayoutParams(UnoViews.dp(a, 28), UnoViews.dp(a, 28)));
      TextView ot = tv(p, opts.optString(i), 15, 0xFFFFF3CF, true);
      ot.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
      LinearLayout.LayoutParams olp = new LinearLayout.LayoutParams(0, -2, 1);
      olp.setMarginStart(UnoViews.dp(a, 10));
      card.addView(ot, olp);
      // A tap is accepted once per question, only while answering and only for players. The pick
      // is stored before `play` and re-render, so a second tap in the same round is ignored.
      card.setOnClickListener(v -> {
        if (!reveal && canPick && qzPick == Integer.MIN_VALUE) {
          qzPick = oi;
          p.play(o("card", oi));
          p.render();
        }
      });
      LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(-1, -2);
      clp.bottomMargin = UnoViews.dp(a, 8);
      sec.addView(card, clp);
    }

    // Status line: after the reveal it reports missed, right or wrong from the server's pick.
    // While answering it shows either the waiting count (answered players over the total) or the
    // prompt. Spectators always see the watcher text.
    TextView st = tv(p, reveal
            ? (myPick < 0 ? "⏰ فاتك السؤال" : (myPick == ans ? "✅ إجابة صح!" : "❌ إجابة غلط"))
            : (canPick ? (qzPick != Integer.MIN_VALUE ? "استنى باقي اللاعبين… (" + ansSet.size() + "/" + (players == null ? 0 : players.length()) + ")"
                                                      : "اختار إجابتك بسرعة، السرعة بتزود النقط")
                       : "بتتفرج 👀"), 13, GOLDT, false);
    st.setGravity(Gravity.CENTER);
    st.setMinHeight(UnoViews.dp(a, 18));
    LinearLayout.LayoutParams ssl = new LinearLayout.LayoutParams(-1, -2);
    ssl.topMargin = ssl.bottomMargin = UnoViews.dp(a, 8);
    sec.addView(st, ssl);
    // re-render every 500 ms while the quiz runs; once the phase's time is up,
    // ask the server to advance (at most once every 1.2 s)
    if (!timer) {
      // Only one delayed runnable is pending at a time. Every render passes here, but the flag is
      // cleared only when the runnable fires, so the 500 ms rate stays steady.
      timer = true;
      // The callback is posted on `sec`, so it runs on the UI thread.
      sec.postDelayed(new Runnable() {
        @Override
        public void run() {
          timer = false;
          // The loop stops once the panel shows another game type or is no longer open, because no
          // new runnable is posted after that.
          if (p.game != null && "quiz".equals(p.game.optString("type")) && p.isOpen()) {
            JSONObject qq = p.game.optJSONObject("quiz");
            if (qq != null && "playing".equals(p.game.optString("status"))) {
              // Computes the current time with the skew taken above from the latest server "now".
              long nowQ = System.currentTimeMillis() + qzSkew;
              // The deadline uses the reveal duration during the reveal and the ask duration
              // during the ask.
              long dur = qq.optLong("reveal".equals(qq.optString("phase")) ? "revMs" : "askMs");
              // A tick is sent only 150 ms past the phase deadline and at most once per 1200 ms,
              // so several redraws past the deadline produce one request. Example: elapsed 15200
              // with askMs 15000 → 15200 ≥ 15150 → tick.
              if (nowQ - qq.optLong("phaseTs") >= dur + 150 && System.currentTimeMillis() - tickAt > 1200) {
                tickAt = System.currentTimeMillis();
                p.send("game_tick", null);
              }
              // Re-rendering calls `quiz` again, which re-arms the timer, so the loop continues
              // while the game is playing.
              p.render();
            }
          }
        }
      }, 500);
    }
  }
  /**
   * Shared by all quiz screens, since the class holds one static value.
   */
  static long tickAt = 0; // last time this client sent game_tick
  /** The last server "now" seen and the clock skew taken when it arrived. */
  static long qzNow, qzSkew;
  /**
   * True while a redraw runnable is pending.
   */
  static boolean timer = false;

  // ═══════════════════════════════════════════════════════════════════════
  // Jackaroo: player legend, board, then the hand cards to pick and a marble
  // to move.
  // ═══════════════════════════════════════════════════════════════════════

  static int jkSel = -1; // selected hand card index

  /**
   * A wrapping row of player chips, each with a seat-colored dot and outline. The seat on turn
   * gets a gold outline instead. When `showCounts` is true the chip also shows the hand count ("?"
   * without counts).
   */
  static void legend(GamePanel p, LinearLayout sec, JSONObject g, int me, boolean showCounts) {
    android.app.Activity a = p.act();
    JSONArray pls = g.optJSONArray("players"), counts = g.optJSONArray("handCounts");
    boolean playing = "playing".equals(g.optString("status"));
    int turn = g.optInt("turn", -1);
    UnoViews.Flow lg = new UnoViews.Flow(a, 6);
    // Seat colors, indexed by seat number modulo 4.
    int[] plc = {0xFFEF4444, 0xFF22C55E, 0xFFEAB308, 0xFF3B82F6};
    for (int i = 0; pls != null && i < pls.length(); i++) {
      LinearLayout chip = new LinearLayout(a);
      chip.setGravity(Gravity.CENTER_VERTICAL);
      chip.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
      android.graphics.drawable.GradientDrawable cb = new android.graphics.drawable.GradientDrawable();
      boolean on = playing && turn == i;
      cb.setColor(0xFF241547); cb.setCornerRadius(UnoViews.dp(a, 16));
      cb.setStroke(UnoViews.dp(a, 2), on ? 0xFFFFD76A : plc[i % 4]);
      chip.setBackground(cb); chip.setPadding(UnoViews.dp(a, 12), UnoViews.dp(a, 8), UnoViews.dp(a, 12), UnoViews.dp(a, 8));
      View d = new View(a);
      android.graphics.drawable.GradientDrawable dd = new android.graphics.drawable.GradientDrawable();
      dd.setShape(android.graphics.drawable.GradientDrawable.OVAL); dd.setColor(plc[i % 4]);
      d.setBackground(dd);
      LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(UnoViews.dp(a, 10), UnoViews.dp(a, 10));
      dlp.setMarginStart(UnoViews.dp(a, 0)); dlp.setMarginEnd(UnoViews.dp(a, 5));
      chip.addView(d, dlp);
      // The two label forms differ only in whether the hand count is shown and how our own chip is
      // marked.
      TextView t = tv(p, showCounts
          ? p.pn(g, i) + " (" + (counts == null ? "?" : String.valueOf(counts.optInt(i))) + ")" + (i == me ? " · انت" : "")
          : p.pn(g, i) + (i == me ? " (انت)" : ""), 13, 0xFFEEEEEE, false);
      t.setTextSize(13);
      t.setSingleLine(true);
      chip.addView(t);
      lg.addView(chip);
    }
    sec.addView(lg, Ui.lp(a, -1, -2, 8));
  }

  /**
   * Builds the Jackaroo screen: the legend, the board with the selected card's marbles lit, a
   * status line, then the hand cards. Picking a card and then a lit marble sends the move. When no
   * card has any move, tapping a card burns it.
   */
  static void jackaroo(GamePanel p, LinearLayout sec, JSONObject g, int me, boolean myTurn) {
    android.app.Activity a = p.act();
    JSONArray pls = g.optJSONArray("players"), counts = g.optJSONArray("handCounts");
    boolean playing = "playing".equals(g.optString("status"));
    int turn = g.optInt("turn", -1);
    // The legend always gets true here, so the hand counts are always shown.
    legend(p, sec, g, me, true);
    JSONObject mine = p.hand();
    JSONArray handOf = mine == null ? null : mine.optJSONArray("hand");
    JSONArray opts = mine == null ? null : mine.optJSONArray("options");
    boolean anyMoves = false;
    // `anyMoves` becomes true as soon as any option has a non-empty "moves" list. When it is
    // false, no card can move a marble.
    for (int i = 0; opts != null && i < opts.length(); i++) {
      JSONObject o = opts.optJSONObject(i);
      if (o != null && o.optJSONArray("moves") != null && o.optJSONArray("moves").length() > 0) anyMoves = true;
    }

    // marbles the selected card can move
    java.util.Set<Integer> lit = new java.util.HashSet<>();
    int lSel = jkSel;
    // Marbles are lit only on our turn, while playing, and when `jkSel` is a valid option index.
    // Each move's "marble" id goes into `lit` for the board.
    if (playing && myTurn && lSel >= 0 && opts != null && lSel < opts.length()) {
      JSONArray mv = opts.optJSONObject(lSel).optJSONArray("moves");
      for (int i = 0; mv != null && i < mv.length(); i++) lit.add(mv.optJSONObject(i).optInt("marble"));
    }
    JackarooBoard board = new JackarooBoard(a);
    // Tapping a lit marble clears the selection and plays the stored card index together with that
    // marble.
    board.set(g, me, lit, mar -> { int s = jkSel; jkSel = -1; p.play(mk(s, mar)); });
    LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(-1, -2);
    blp.topMargin = UnoViews.dp(a, 8);
    blp.gravity = Gravity.CENTER_HORIZONTAL;
    sec.addView(board, blp);
    // The done text multiplies "bet" by the player count. Example: bet 50 with 4 players → 200.
    // Otherwise it prompts for a card or a marble, or names the seat on turn.
    String st0 = "done".equals(g.optString("status"))
        ? "🏆 الفائز: " + p.nameOf(g.optString("winner", "")) + " كسب 🪙 " + (g.optLong("bet") * (pls == null ? 0 : pls.length()))
        : (myTurn ? (lSel >= 0 ? "دوس على مرمرة مضيئة عشان تلعبها" : "دورك! اختار كارت من إيدك 🃏") : "دور " + p.pn(g, turn) + "...");
    TextView st = tv(p, st0, 14, Ui.DIM, false);
    st.setGravity(Gravity.CENTER);
    sec.addView(st, Ui.lp(a, -1, -2, 6));
    // When the game is not playing, no hand row or burn hint is shown.
    if (!playing) return;
    LinearLayout mr = new LinearLayout(a);
    mr.setGravity(Gravity.CENTER);
    mr.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
    // Option `i` describes hand card `i`: both arrays are read with the same index.
    for (int i = 0; handOf != null && i < handOf.length(); i++) {
      JSONObject mo = opts == null ? null : opts.optJSONObject(i);
      // Uses the option's "label" when one exists. Otherwise it uses the raw hand value as text.
      String lab = mo == null ? String.valueOf(handOf.opt(i)) : mo.optString("label");
      // A card counts as movable when no card has moves at all (every card is then a burn choice),
      // or when its own option has moves. Only the cards left out are dimmed on our turn.
      boolean withMoves = !anyMoves || (mo != null && mo.optJSONArray("moves") != null && mo.optJSONArray("moves").length() > 0);
      JkCard cardView = new JkCard(a, lab);
      cardView.sel = i == jkSel;
      cardView.dim = myTurn && !withMoves;
      cardView.setAlpha(myTurn && !withMoves ? 0.35f : 1f);
      if (i == jkSel) cardView.setTranslationY(-UnoViews.dp(a, 8));
      final int idx = i;
      final boolean canMove = anyMoves;
      // Taps are ignored when `myTurn` is false. When no option has moves the tap sends game_burn
      // with the card index; otherwise it toggles `jkSel` and re-renders so the board lights that
      // card's marbles.
      cardView.setOnClickListener(v -> {
        if (!myTurn) return;
        if (!canMove) p.send("game_burn", o("card", idx));
        else { jkSel = jkSel == idx ? -1 : idx; p.render(); }
      });
      LinearLayout.LayoutParams glp = new LinearLayout.LayoutParams(-2, -2);
      glp.setMargins(UnoViews.dp(a, 4), UnoViews.dp(a, 8), UnoViews.dp(a, 4), 0);
      mr.addView(cardView, glp);
    }
    // The selected card is raised and draws its glow past its own bounds, so clipping is turned
    // off to keep both visible.
    mr.setClipChildren(false);
    mr.setClipToPadding(false);
    LinearLayout.LayoutParams mrl = new LinearLayout.LayoutParams(-1, -2);
    mrl.topMargin = UnoViews.dp(a, 12);
    sec.addView(mr, mrl);
    // The burn hint appears only on our turn when no option has any moves.
    if (myTurn && !anyMoves) {
      TextView hint = tv(p, "مفيش حركة - اختار كارت تحرقه 🔥", 14, Ui.DIM, false);
      hint.setGravity(Gravity.CENTER);
      sec.addView(hint, Ui.lp(a, -1, -2, 6));
    }
  }

  /**
   * Move payload for the board tap. It falls back to an empty object if `put` throws.
   */
  static JSONObject mk(int card, int marble) {
    try {
      return new JSONObject().put("card", card).put("marble", marble);
    } catch (JSONException e) {
      return new JSONObject();
    }
  }

  /** Jackaroo hand card: card-face art (or a plain rounded fallback) with the
   *  label on top; a soft glow behind it while selected. */
  static final class JkCard extends TextView {
    /**
     * `sel` turns on the glow. `dim` is set by the caller, while the visible fading comes from the
     * alpha set there.
     */
    boolean sel, dim;
    private final Paint bp = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float D;
    JkCard(android.content.Context c, String label) {
      super(c);
      D = c.getResources().getDisplayMetrics().density;
      setText(label);
      setTextColor(0xFFFFD76A);
      setTextSize(21);
      setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
      setGravity(Gravity.CENTER);
      setShadowLayer(2 * D, 0, 1 * D, 0xFF000000);
      // Requests the face art and redraws once it arrives. `onDraw` reads it with `peek` and draws
      // the fallback shape until it is cached.
      Art.get("spr/cardface.webp", bm -> postInvalidateOnAnimation());
    }
    @Override protected void onMeasure(int wS, int hS) {
      // Fixed size of 52 by 74 times density, whatever the parent offers.
      setMeasuredDimension((int) (52 * D), (int) (74 * D));
    }
    @Override protected void onDraw(Canvas c) {
      Bitmap face = Art.peek("spr/cardface.webp");
      // The glow rectangle extends 2 density units past every edge, so the parent must not clip
      // it.
      if (sel) {
        bp.setColor(0x55FFD76A); // selection glow
        RectF rg = new RectF(-2 * D, -2 * D, getWidth() + 2 * D, getHeight() + 2 * D);
        c.drawRoundRect(rg, 8 * D, 8 * D, bp);
      }
      // The same paint is reused, so its alpha is made opaque again after the translucent glow.
      if (face != null) { bp.setAlpha(0xFF); c.drawBitmap(face, null, new RectF(0, 0, getWidth(), getHeight()), bp); }
      else { bp.setColor(0xFF3A1A78); c.drawRoundRect(new RectF(0, 0, getWidth(), getHeight()), 6 * D, 6 * D, bp); }
      // The TextView's own drawing comes last, so the label sits above the face.
      super.onDraw(c);
    }
  }

  /**
   * Returns a centered, alpha-adjusted text view without adding it to any layout.
   */
  static TextView center(GamePanel p, String s, int sp,
      int color, float alpha, int mt, int mb) {
    TextView t = tv(p, s, sp, color, false); t.setGravity(Gravity.CENTER); t.setAlpha(alpha);
    return t;
  }
  static void addCenter(GamePanel p, LinearLayout sec, String s, int sp,
      int color, float alpha, int mt, int mb) {
    // Full-width centered line with the given top and bottom margins. Most one-line status
    // messages in these screens are added through this.
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
    lp.topMargin = UnoViews.dp(p.act(), mt);
    lp.bottomMargin = UnoViews.dp(p.act(), mb);
    TextView t = tv(p, s, sp, color, false);
    t.setGravity(Gravity.CENTER);
    t.setAlpha(alpha);
    sec.addView(t, lp);
  }
  /** Wrapping row of the player's cards; playable ones sit raised and play on tap. */
  static UnoViews.Flow handFlow(GamePanel p, LinearLayout sec, int[] hand, int[] playable,
                                boolean canPlay, boolean row) {
    // Four-gap `Flow` of 52-card faces. Playable cards are raised by 4 units and play on tap; the
    // others get state 2, or state 0 when `canPlay` is false.
    android.app.Activity a = p.act();
    UnoViews.Flow hf = new UnoViews.Flow(a, 4);
    hf.topPad = UnoViews.dp(a, 4);
    for (int c : hand) {
      boolean ok = canPlay && has(playable, c);
      // Same three states as the Uno hand: 0 when we cannot act, 1 for playable, 2 for not
      // playable.
      int st = !canPlay ? 0 : (ok ? 1 : 2);
      UnoViews.C52 cd = new UnoViews.C52(a, c, 42, 60, 17, 20, st);
      if (ok) {
        cd.setTranslationY(-UnoViews.dp(a, 4));
        cd.setOnClickListener(v -> p.play(o("card", c)));
      }
      hf.addView(cd);
    }
    LinearLayout.LayoutParams hl = new LinearLayout.LayoutParams(-1, -2);
    hl.topMargin = UnoViews.dp(a, 4);
    sec.addView(hf, hl);
    return hf;
  }

  // ═══════════════════════════════════════════════════════════════════════
  // Trix
  // ═══════════════════════════════════════════════════════════════════════
  static void trix(GamePanel p, LinearLayout sec, JSONObject g, int me, boolean myTurn) {
    // Builds the Trix screen: standings pills, a deal and contract line, then the contract
    // chooser, the ladder board or the seat table depending on phase and contract, the last-deal
    // summary, and the hand.
    JSONObject t = g.optJSONObject("tx");
    if (t == null) return;
    android.app.Activity a = p.act();
    JSONArray scores = t.optJSONArray("scores"), pls = g.optJSONArray("players");
    boolean playing = "playing".equals(g.optString("status")), ended = "done".equals(g.optString("status"));
    int turn = g.optInt("turn", -1);

    // standings, the player on turn highlighted
    UnoViews.Flow bar = new UnoViews.Flow(a, 4);
    for (int i = 0; pls != null && i < pls.length(); i++) {
      boolean turnI = playing && turn == i;
      bar.addView(pill(p, p.pn(g, i) + (i == me ? " (انت)" : "") + " · " + (scores == null ? 0 : scores.optInt(i)),
          turnI ? 0xFFE8B53A : 0xFF1D0B45, 0xFFE8B53A, turnI ? 0xFF2A1260 : GOLDT, 20, 9, 3, 12, true));
    }
    LinearLayout.LayoutParams barlp = new LinearLayout.LayoutParams(-1, -2);
    barlp.topMargin = barlp.bottomMargin = UnoViews.dp(a, 6);
    sec.addView(bar, barlp);

    String contract = t.optString("contract");
    // Finds the contract key's position in CNAME. Unknown keys give -1 and the empty key gives 0,
    // and both are excluded by the `cIdx > 0` check below.
    int cIdx = java.util.Arrays.asList(CNAME).indexOf(contract);
    int handNo = t.optInt("hand"), handsOf = t.optInt("hands");
    // Caps the shown deal number at the total. Example: hand 9 of 8 → shown as "8 of 8".
    addCenter(p, sec, "توزيع " + Math.min(handNo, handsOf) + " من " + handsOf
        + " · الملك: " + p.pn(g, t.optInt("king"))
        + (contract.length() > 0 && cIdx > 0 ? " · العقد: " + CK[cIdx] : ""), 12, 0xFFF6F1FF, 0.9f, 4, 4);

    JSONObject mine = p.hand();
    int[] hand = ints(mine == null ? null : mine.optJSONArray("hand"));
    int[] playable = ints(mine == null ? null : mine.optJSONArray("playable"));
    String ph = t.optString("phase");

    if (ended) {
      JSONArray win = t.optJSONArray("winners");
      StringBuilder wn = new StringBuilder();
      // Winner entries are seat indexes, joined by the Arabic conjunction.
      for (int i = 0; win != null && i < win.length(); i++) wn.append(i > 0 ? " و" : "").append(p.pn(g, win.optInt(i)));
      int top = Integer.MIN_VALUE;
      // The highest score among all seats, starting from MIN_VALUE.
      for (int i = 0; scores != null && i < scores.length(); i++) top = Math.max(top, scores.optInt(i));
      addCenter(p, sec, "🏆 " + wn + " كسب التركس · " + top + " نقطة", 18, 0xFFF6F1FF, 1, 10, 10);
    } else if ("choose".equals(ph)) {
      addCenter(p, sec, myTurn ? "انت الملك، اختار عقد (كل عقد مرة واحدة ليك):" : "استنى " + p.pn(g, t.optInt("king")) + " يختار العقد...", 14, MUTED, 1, 0, 0);
      if (myTurn) {
        // Reads our own list of contracts already used. Missing data leaves every contract
        // enabled.
        JSONArray used = t.optJSONArray("used") == null ? null : t.optJSONArray("used").optJSONArray(me);
        LinearLayout cc = new LinearLayout(a);
        cc.setOrientation(LinearLayout.VERTICAL);
        // Contracts 1 to 5 match the CS, CK and CNAME entries. Each button is disabled once its
        // number appears in our used list. The number is sent as "bid" with game_bid.
        for (int c = 1; c <= 5; c++) {
          boolean u = false;
          for (int i = 0; used != null && i < used.length(); i++) if (used.optInt(i) == c) u = true;
          Button cb = webSmall(p, CS[c], true);
          cb.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
          cb.setEnabled(!u); cb.setAlpha(u ? 0.45f : 1f);
          final int cv = c;
          cb.setOnClickListener(v -> p.send("game_bid", o("bid", cv)));
          LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(-1, -2);
          clp.bottomMargin = UnoViews.dp(a, 6);
          cc.addView(cb, clp);
        }
        LinearLayout.LayoutParams ccl = new LinearLayout.LayoutParams(-1, -2);
        ccl.topMargin = UnoViews.dp(a, 8);
        sec.addView(cc, ccl);
      }
    } else if ("t".equals(contract)) {
      // Trix contract: one ladder of laid cards per suit
      JSONArray lad = t.optJSONArray("ladders");
      LinearLayout lc = new LinearLayout(a);
      lc.setOrientation(LinearLayout.VERTICAL);
      // Trix ladders run one row per suit index 0..3, forced left to right so the values read
      // upward.
      for (int s = 0; s < 4; s++) {
        JSONObject ld = lad == null ? null : lad.optJSONObject(s);
        LinearLayout lr = new LinearLayout(a);
        lr.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        lr.setGravity(Gravity.CENTER_VERTICAL);
        TextView glyph = tv(p, UnoViews.SUIT[s], 22, (s == 1 || s == 2) ? 0xFFFFB3C1 : 0xFFFFD24A, true);
        glyph.setGravity(Gravity.CENTER);
        lr.addView(glyph, new LinearLayout.LayoutParams(UnoViews.dp(a, 26), -2));
        // A suit with no ladder shows a single "J" mini card marked with the true flag.
        if (ld == null) {
          LinearLayout.LayoutParams stub = new LinearLayout.LayoutParams(-2, -2);
          stub.setMarginStart(UnoViews.dp(a, 4));
          lr.addView(new UnoViews.Mini(a, "J", true), stub);
        } else {
          // Shows every value from "lo" to "hi". Values 11–14 are shown as J, Q, K, A. Example: lo
          // 9, hi 12 → 9, 10, J, Q.
          for (int v = ld.optInt("lo"); v <= ld.optInt("hi"); v++) {
            LinearLayout.LayoutParams ml = new LinearLayout.LayoutParams(-2, -2);
            ml.setMarginStart(UnoViews.dp(a, 4));
            lr.addView(new UnoViews.Mini(a,
                v == 14 ? "A" : v == 13 ? "K" : v == 12 ? "Q" : v == 11 ? "J" : String.valueOf(v), false), ml);
          }
        }
        LinearLayout.LayoutParams lrl = new LinearLayout.LayoutParams(-1, UnoViews.dp(a, 34));
        lrl.topMargin = lrl.bottomMargin = UnoViews.dp(a, 3);
        lc.addView(lr, lrl);
      }
      LinearLayout.LayoutParams lll = new LinearLayout.LayoutParams(-1, -2);
      lll.topMargin = lll.bottomMargin = UnoViews.dp(a, 6);
      sec.addView(lc, lll);
      // The finish order is numbered from 1. Before anyone finishes, the line shows the
      // first-finisher rule instead.
      JSONArray fin = t.optJSONArray("finished");
      StringBuilder sb = new StringBuilder();
      for (int i = 0; fin != null && i < fin.length(); i++)
        sb.append(i > 0 ? " · " : "").append(i + 1).append(". ").append(p.pn(g, fin.optInt(i)));
      addCenter(p, sec, fin != null && fin.length() > 0 ? ("خلّصوا: " + sb) : "أول واحد يخلّص كروته ياخد 200",
          12, 0xFFF6F1FF, 0.9f, 4, 4);
      addCenter(p, sec, myTurn ? (playable.length > 0 ? "دورك! ابدأ بولد أو كمّل سلسلة"
                                                    : "مفيش كارت تنفع، قول باس") : "استنى " + p.pn(g, turn) + "...", 14, MUTED, 1, 0, 0);
      // Shown only on our turn with no playable card. Playing card -1 is the pass.
      if (myTurn && playable.length == 0) {
        Button pass = webSmall(p, "باس", true);
        pass.setOnClickListener(v -> p.play(o("card", -1)));
        LinearLayout.LayoutParams ppl = new LinearLayout.LayoutParams(-1, -2);
        ppl.topMargin = ppl.bottomMargin = UnoViews.dp(a, 8);
        sec.addView(pass, ppl);
      }
    } else {
      // trick-taking contracts: seating table with tricks taken per player
      JSONArray taken = t.optJSONArray("taken");
      // The seat tags here show each seat's entry in "taken" instead of bids.
      seatTable(p, sec, g, me, t.optJSONArray("trick"), 190, false,
          i -> " · " + (taken == null ? 0 : taken.optInt(i)));
      addCenter(p, sec, myTurn ? "دورك! العب كارت (لازم نفس النوع لو معاك)" : "استنى " + p.pn(g, turn) + "...", 14, MUTED, 1, 0, 0);
    }

    // Summary of the previous deal, shown only while playing: each seat's score change, with a "+"
    // added to positive values and negative values keeping their own minus sign.
    JSONObject lastDeal = t.optJSONObject("lastHand");
    if (lastDeal != null && playing) {
      JSONArray ds = lastDeal.optJSONArray("scores");
      StringBuilder dd = new StringBuilder();
      for (int i = 0; ds != null && i < ds.length(); i++)
        dd.append(i > 0 ? " · " : "").append(p.pn(g, i)).append(" ").append(ds.optInt(i) > 0 ? "+" : "").append(ds.optInt(i));
      // Looks up the previous deal's contract short name the same way as the current contract,
      // leaving it blank for unknown keys.
      int dc = java.util.Arrays.asList(CNAME).indexOf(lastDeal.optString("contract"));
      addCenter(p, sec, "آخر توزيع (" + (dc > 0 ? CK[dc] : "") + "): " + dd, 12, 0xFFF6F1FF, 0.9f, 4, 4);
    }
    // Same rule as Tarneeb: cards are tappable only in the "play" phase, on our turn, while
    // playing.
    handFlow(p, sec, hand, playable, myTurn && "play".equals(ph) && playing, true);
  }

  // contract labels (button text), short names, and the keys sent by the server
  static final String[] CS = {"", "ملك الكوبة ♥K -75", "البنات ♛ -25 للبنت", "الديناري ♦ -10 للورقة", "اللمّة -15 للأكلة", "تركس 🪜 ترتيب الخلاص"};
  /**
   * Short contract names, indexed by the same contract number as CS and CNAME. Index 0 is an empty
   * placeholder.
   */
  static final String[] CK = {"", "ملك الكوبة", "البنات", "الديناري", "اللمّة", "تركس"};
  /**
   * Contract keys as they appear in the game JSON. `indexOf` on this array turns a key into the
   * contract number used by CS and CK.
   */
  static final String[] CNAME = {"", "kh", "q", "d", "c", "t"};

}
