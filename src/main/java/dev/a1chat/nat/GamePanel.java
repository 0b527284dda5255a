/*
 * Builds and refreshes a full-screen dialog for coin-staked multiplayer games, driven entirely by
 * server snapshots. update() and onHand() store the latest game, lobby and per-player hand JSON,
 * open the dialog when a lobby or a playing game arrives, and call render(). render() rebuilds the
 * content box from those fields as a menu, a lobby or a game modal. User actions never change
 * local game state: they go out through req(), which stamps a type and an id and hands the JSON to
 * the Sender, and the server answers with a new snapshot. A 2.5-second ticker asks for refreshes
 * while a lobby or playing game exists, and a half-second loop counts down the domino turn timer;
 * board, dice and hand views are cached across renders and dropped when the game goes away.
 */
package dev.a1chat.nat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** ألعاب جماعية بالكوينز: اختيار لعبة→رهان→لوبي→لعب. */
final class GamePanel {
    /**
     * Outbound channel: every request built by req() is passed to send, and replies come back
     * through update() and onHand().
     */
    interface Sender { void send(JSONObject o); }

    private final Activity act;
    /**
     * Read on every render and click rather than cached, so the current user id is always taken at
     * the moment it is needed.
     */
    private final Supplier<String> myIdS;
    private final Sender tx;
    /**
     * User list searched by name() to turn ids into display names; it may be null, in which case
     * the fallback name is used.
     */
    private final Supplier<JSONArray> users;
    /**
     * Coin balance, read each time the header or the stake dialog is drawn and when a bet is
     * checked.
     */
    private final LongSupplier coins;

    /**
     * Each is replaced wholesale by update() or onHand(); render() shows the game when game is
     * set, otherwise the lobby, otherwise the menu.
     */
    JSONObject game, lobby, hand; // لقطة من الخادم
    /**
     * dlg is built once and reused. box is the container cleared by every render, and
     * renderModal temporarily points it at its inner modal.
     */
    private Dialog dlg;
    private LinearLayout box;
    /**
     * -1 means nothing selected; cleared whenever the move key changes, so a selection never
     * survives a move.
     */
    private int sel = -1; // خانة القطعة المختارة (شطرنج/داما)

    /**
     * Bound to the main looper, so the ticker and the domino timer callbacks run on the UI thread
     * and may touch views.
     */
    private final Handler H = new Handler(Looper.getMainLooper());
    /**
     * Guards against a second ticker loop; only the loop itself clears it, when it finds the
     * dialog closed.
     */
    private boolean ticking;
    /**
     * Built from type, move count and status; a change means the position moved on, and both
     * selections are reset.
     */
    private String key = "";

    // الدومينو
    private DominoViews.Board dmBoard;
    /**
     * Created once per game and re-parented on each render; update() nulls them when the game goes
     * away.
     */
    private DominoViews.Hand dmHand;
    /**
     * Index into the hand array of the chosen tile, -1 for none; it drives whether the left/right
     * side picker is shown.
     */
    private int domSel = -1;
    private TextView dmStatus, dmTimer; // تحديث مباشر بدون إعادة رسم
    /**
     * Wall-clock millisecond deadline of the current domino turn, or 0 for no timer; only
     * recomputed when dmKey changes, so re-renders do not restart the countdown.
     */
    private long dmEnd;
    /**
     * dmKey identifies the current turn (moves, turn seat, status); dmText is the turn message
     * that tickDm rewrites on each tick.
     */
    private String dmKey = "", dmText = "";
    // لوحات ونرد اللودو والثعبان (بيتعاد استخدامهم بين الرسمات)
    private LudoBoard ludoBoard;
    private DiceView ludoDice;
    private SnakesBoard snakesBoard;
    private DiceView snkDice;
    private FrameLayout ludoFrame, snkFrame;
    /**
     * Last dice value seen, so the roll animation runs only when the value changes.
     */
    private int snkLastDice;

    /**
     * Pairs of the game id sent to the server with its button label; the order is the menu order,
     * and the labels also title lobby and game screens.
     */
    static final String[][] GAMES = {
        {"ludo", "🎲 لودو"}, {"snakes", "🐍 سلم وثعبان"}, {"domino", "🁢 دومينو"}, {"jackaroo", "🃏 جاكارو"},
        {"tarneeb", "🂡 طرنيب"}, {"trix", "🃏 تركس"}, {"uno", "🔴 أونو"},
        {"chess", "♟ شطرنج"}, {"checkers", "⚪ داما"},
        {"c4", "🔴 أربعة في صف"},
        {"ttt", "❌ إكس أو"},
        {"quiz", "🧠 مسابقة"}};
    /**
     * Markers for the first four lobby seats; seats beyond four get a white circle.
     */
    static final String[] LCOL = {"🔴", "🟢", "🟡", "🔵"};

    GamePanel(Activity act, Supplier<String> myId, Sender tx,
              Supplier<JSONArray> users, LongSupplier coins) {
        this.act = act; this.myIdS = myId; this.tx = tx;
        this.users = users; this.coins = coins;
    }

    /* ===== تحكم ===== */

    void open() {
        // The dialog, the RTL content box and its scroll view are built only on the first open;
        // later calls just show and refresh it.
        if (dlg == null) {
            dlg = new Dialog(act,
                    android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
            box = new LinearLayout(act);
            box.setOrientation(LinearLayout.VERTICAL);
            box.setPadding(Ui.dp(act, 14), Ui.dp(act, 14),
                    Ui.dp(act, 14), Ui.dp(act, 14));
            box.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            // تمرير عمودي
            ScrollView sv = new ScrollView(act);
            sv.setBackgroundColor(Ui.BG);
            sv.addView(box);
            dlg.setContentView(sv);
            // Clears App.gameDlg only if it still points at this dialog, so a different dialog
            // registered later is not cleared.
            dlg.setOnDismissListener(d -> { if (App.gameDlg == dlg) App.gameDlg = null; });
        }
        // Showing only when hidden, but always re-registering and re-rendering, lets open() also
        // serve as a refresh of an already visible dialog.
        if (!dlg.isShowing()) dlg.show();
        App.gameDlg = dlg;
        render();
        // A no-op when a loop is already running.
        startTicker();
    }

    private void startTicker() {
        // One self-rescheduling Runnable; it keeps posting itself every 2500 ms and ends only when
        // it finds the dialog closed.
        if (ticking) return;
        ticking = true;
        H.postDelayed(new Runnable() { public void run() {
            // Clearing the flag here lets the next open() start a fresh loop; an open() before
            // this check runs reuses the old loop.
            if (!isOpen()) { ticking = false; return; }
            // بيطلب تحديث كل 2.5 ثانية طول ما فيه لوبي أو لعبة شغالة
            boolean needs = lobby != null
                    || (game != null && "playing".equals(game.optString("status")));
            // Sends an empty game_tick request; the fresh snapshot arrives later through update().
            if (needs) req("game_tick", null);
            H.postDelayed(this, 2500);
        }}, 2500);
    }

    /**
     * True only when the dialog exists and is currently showing.
     */
    boolean isOpen() { return dlg != null && dlg.isShowing(); }
    void close() { if (dlg != null) dlg.dismiss(); }

    /** يستقبل لقطة الخادم. */
    void update(JSONObject g, JSONObject l) {
        // When the game goes null, every cached board, dice and frame is dropped, so the next game
        // builds fresh views and no old state carries over.
        game = g; lobby = l;
        if (g == null) { dmBoard = null; dmHand = null; ludoBoard = null;
            ludoDice = null; ludoFrame = null; snakesBoard = null;
            snkDice = null; snkFrame = null; }
        // A playing game or any lobby forces the dialog open, and open() renders it; a finished
        // game or an empty snapshot only redraws a dialog that is already showing.
        if (g != null && "playing".equals(g.optString("status")) && !isOpen())
            open();
        else if (l != null && !isOpen())
            open();
        else if (isOpen()) render();
    }

    /**
     * Hand data carries this player's legal moves or tiles; a redraw happens only while the dialog
     * is visible.
     */
    void onHand(JSONObject h) { hand = h; if (isOpen()) render(); }

    /**
     * The body passed in is modified (t and id are added to it); a null body becomes a fresh
     * object. The id is the clock modulo 100000 plus 5000, so it lies in 5000..104999; a time
     * ending in 12345 gives 17345. If a put throws, the request is not sent and nothing is
     * reported.
     */
    private void req(String t, JSONObject b) {
        try {
            if (b == null) b = new JSONObject();
            b.put("t", t);
            b.put("id", (int) (System.currentTimeMillis() % 100000) + 5000);
            tx.send(b);
        } catch (JSONException ignored) {}
    }

    /**
     * Linear scan of the user list for a matching id, returning displayName or else username; a
     * null list or no match gives the generic player label. id must not be null.
     */
    private String name(String id) {
        JSONArray arr = users.get();
        if (arr != null) for (int i = 0; i < arr.length(); i++) {
            JSONObject u = arr.optJSONObject(i);
            if (u != null && id.equals(u.optString("id")))
                return u.optString("displayName", u.optString("username"));
        }
        return "لاعب";
    }

    /**
     * Reads the seat-indexed playersInfo of a game snapshot, with the same display-name fallback;
     * a missing array or seat gives the generic label.
     */
    private String pname(JSONObject g, int seat) {
        JSONArray pi = g.optJSONArray("playersInfo");
        JSONObject p = pi == null ? null : pi.optJSONObject(seat);
        return p != null ? p.optString("displayName", p.optString("username", "لاعب")) : "لاعب";
    }

    /* ===== عناصر واجهة ===== */

    private TextView txt(String s, int sp, int color, boolean bold) {
        return Ui.text(act, s, sp, color, bold);
    }

    /**
     * Adds the button to whatever box currently is, so inside renderModal buttons land in
     * the modal rather than the outer container.
     */
    private Button btn(String s, View.OnClickListener l) {
        Button b = Ui.button(act, s);
        b.setOnClickListener(l);
        box.addView(b, Ui.lp(act, -1, -2, 8));
        return b;
    }

    /**
     * Title row with a close button, followed by the current coin balance on its own line.
     */
    private void head(String title) {
        LinearLayout r = new LinearLayout(act);
        r.addView(txt(title, 20, Ui.TXT, true),
                new LinearLayout.LayoutParams(0, -2, 1));
        Button x = Ui.button(act, "✕");
        x.setOnClickListener(v -> close());
        r.addView(x);
        box.addView(r);
        box.addView(txt("🪙 " + coins.getAsLong() + " كوين", 15, Ui.GOLD, true),
                Ui.lp(act, -2, -2, 4));
    }

    /* ===== اللوحة الرئيسية ===== */

    void render() {
        // render() can run before open() has built the box, for example from onHand; it then does
        // nothing.
        if (box == null) return;
        box.removeAllViews();
        if (game != null) renderGame();
        else if (lobby != null) renderLobby();
        else renderMenu();
    }

    /**
     * Menu when there is neither game nor lobby: one button per GAMES entry, each opening the
     * stake dialog, plus the unstaked domino-versus-bots entry.
     */
    private void renderMenu() {
        head("🎮 ألعاب جماعية بالكوينز");
        box.addView(txt("افتح طاولة في الغرفة بالكوينز. فيه رسوم 5% من جايزة الطاولة. "
                + "الفايز بياخد الجايزة.", 13, Ui.DIM, false),
                Ui.lp(act, -1, -2, 6));
        for (String[] g : GAMES)
            btn(g[1], v -> stakeDialog(g));
        btn("🁢 دومينو ضد الكمبيوتر (تدريب)",
                v -> botsDialog()); // وضع غير مشمول بالرهان
    }

    /**
     * Stake form: a numeric field starting at 50 and a row of preset chips that overwrite the
     * field; validation happens only when the positive button is pressed.
     */
    private void stakeDialog(String[] g) {
        LinearLayout v = new LinearLayout(act); v.setOrientation(LinearLayout.VERTICAL);
        v.setPadding(Ui.dp(act, 16), Ui.dp(act, 8), Ui.dp(act, 16), 0);
        v.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        TextView info = txt("رصيدك: 🪙 " + coins.getAsLong()
                + "\nالرهان من 10 لـ 1,000,000 كوين",
                14, 0xFF444444, false);
        v.addView(info);
        // حقل رهان رقمي + أزرار قيم جاهزة
        EditText et = new EditText(act);
        et.setInputType(InputType.TYPE_CLASS_NUMBER);
        et.setText("50");
        v.addView(et);
        LinearLayout chips = new LinearLayout(act);
        HorizontalScrollView csh = new HorizontalScrollView(act);
        csh.addView(chips);
        long[] vals = {100, 1000, 10000, 50000, 100000, 1000000};
        String[] labels = {"100", "1K", "10K", "50K", "100K", "1M"};
        for (int i = 0; i < vals.length; i++) {
            final long val = vals[i];
            Button x = new Button(act);
            x.setText(labels[i]); x.setOnClickListener(ev -> et.setText(String.valueOf(val)));
            chips.addView(x);
        }
        v.addView(csh);
        new AlertDialog.Builder(act)
            .setTitle(g[1] + " · بالكوينز").setView(v)
            .setPositiveButton("افتح الطاولة 🎮", (d, w) -> {
                // Unparsable input leaves bet at 0, which the range check rejects; "abc" gives 0
                // and "2000000" exceeds the cap, and both show the range toast without sending.
                long bet = 0;
                try { bet = Long.parseLong(et.getText().toString().trim()); } catch (Exception ignored) {}
                if (bet < 10 || bet > 1_000_000) {
                    Ui.toast(act, "الرهان من 10 لـ 1,000,000 كوين"); return;
                }
                // The balance check uses the balance at press time; when it passes, a game_start
                // with game id, bet and mode online is sent.
                if (bet > coins.getAsLong()) { Ui.toast(act, "الكوينز مش كفاية"); return; }
                try { req("game_start", new JSONObject().put("game", g[0]).put("bet", bet).put("mode", "online")); } catch (JSONException ignored) {} })
            .setNegativeButton("إلغاء", null).show();
    }

    /**
     * Picker for two to four players against bots; setItems gives index 0..2, so count w+2 is 2, 3
     * or 4, always with bet 0 and mode bots.
     */
    private void botsDialog() {
        // دومينو ضد الكمبيوتر — من غير رهان، للتدريب.
        String[] labels = {"2 (انت + كمبيوتر)", "3", "4"};
        new AlertDialog.Builder(act)
            .setTitle("دومينو ضد الكمبيوتر (من غير رهان)")
            .setItems(labels, (d, w) -> {
                try { req("game_start", new JSONObject().put("game", "domino").put("bet", 0).put("mode", "bots").put("count", w + 2)); } catch (JSONException ignored) {}
            }).show();
    }

    /**
     * A missing game id defaults to ludo, and an id not in GAMES is shown raw as its own label.
     */
    private void renderLobby() {
        JSONObject l = lobby;
        String gid = l.optString("game", "ludo"), label = gid;
        for (String[] g : GAMES) if (g[0].equals(gid)) label = g[1];
        head(label + " · رهان 🪙 " + l.optLong("bet"));
        JSONArray arr = l.optJSONArray("players");
        String me = myIdS.get();
        boolean in = false;
        StringBuilder sb = new StringBuilder();
        // Lists the joined ids in seat order and notes whether the current user is among them.
        if (arr != null) for (int i = 0; i < arr.length(); i++) {
            String id = arr.optString(i);
            if (id.equals(me)) in = true;
            sb.append(i < LCOL.length ? LCOL[i] : "⚪").append(' ')
              .append(name(id)).append('\n');
        }
        box.addView(txt("اللاعبين (" + (arr == null ? 0 : arr.length())
                        + "):\n" + sb, 16, Ui.TXT, false),
                Ui.lp(act, -1, -2, 10));
        // Button matrix: not seated gives Join; seated non-host gives Leave; the host gets Begin
        // and Cancel. Assumes myId() is non-null.
        boolean hostIsMe = me.equals(l.optString("hostId"));
        if (!in) btn("انضم للطاولة 🎮", v -> req("game_join", null));
        if (in && !hostIsMe) btn("انسحب (الكوينز بترجع)", v -> req("game_leave", null));
        if (hostIsMe) {
            btn("ابدأ اللعبة 🚀", v -> req("game_begin", null));
            btn("اقفل الطاولة وارجع الكوينز",
                    v -> req("game_cancel", null));
        }
    }

    /**
     * Every type in this list goes to the modal renderer and returns at once; the rest of this
     * method runs only for other types, such as one with no handler here.
     */
    private void renderGame() {
        JSONObject g = game;
        String type = g.optString("type");
        if ("domino".equals(type) || "uno".equals(type) || "tarneeb".equals(type)
                || "trix".equals(type) || "quiz".equals(type)
                || "chess".equals(type) || "checkers".equals(type) || "c4".equals(type)
                || "ttt".equals(type) || "jackaroo".equals(type) || "ludo".equals(type)
                || "snakes".equals(type)) {
            renderModal(g); return;
        }
        JSONArray players = g.optJSONArray("players");
        String me = myIdS.get();
        int seat = -1;
        if (players != null) for (int i = 0; i < players.length(); i++)
            if (me.equals(players.optString(i))) seat = i;
        String label = type;
        for (String[] gg : GAMES) if (gg[0].equals(type)) label = gg[1];
        head(label + " · رهان 🪙 " + g.optLong("bet"));
        boolean playing = "playing".equals(g.optString("status"));
        int turn = g.optInt("turn", -1);
        boolean myTurn = playing && turn == seat;
        // Same selection reset as in renderModal, for the types that stay on this path.
        String key = type + g.optInt("moves") + g.optString("status");
        if (!key.equals(this.key)) { this.key = key; sel = -1; domSel = -1; }

        // الأسماء + الدور
        StringBuilder who = new StringBuilder();
        if (players != null) for (int i = 0; i < players.length(); i++) {
            // The arrow marks the seat whose turn it is, and only while the game is playing.
            who.append(i == turn && playing ? "▶ " : "").append(pname(g, i))
               .append(i == seat ? " (انت)" : "").append("   ");
        }
        box.addView(txt(who.toString(), 14, Ui.DIM, false),
                Ui.lp(act, -1, -2, 6));

        if ("ttt".equals(type) || "c4".equals(type))
            gridGame(g, seat, myTurn, "c4".equals(type));
        else if ("chess".equals(type) || "checkers".equals(type))
            boardGame(g, seat, myTurn, "chess".equals(type));
        else if ("ludo".equals(type))
            ludo(g, seat, myTurn);
        else if ("snakes".equals(type))
            snakes(g, seat, myTurn);
        else if ("domino".equals(type))
            domino(g, seat, myTurn);
        else if (Cards.render(this, box, g, type, seat, myTurn)) {}
        else box.addView(txt("اللعبة دي مش مدعومة هنا", 15, Ui.DIM, false));

        // حالة النهاية + أزرار
        if ("done".equals(g.optString("status"))) {
            String win = g.optString("winner", "");
            JSONObject bgd = g.optJSONObject("bg");
            boolean drawn = bgd != null && bgd.optBoolean("draw");
            // Draw takes priority over a winner. The prize is bet × player count × 0.95,
            // truncated: a bet of 100 with 3 players shows 285; with no player array the count is
            // 1.
            String msg = drawn ? "🤝 تعادل · اترد الرهان"
                    : win.length() > 0 ? "🏆 الفايز: " + name(win)
                            + (g.optLong("bet") > 0 ? " · جايزة 🪙 "
                                    + (long) (g.optLong("bet")
                                    * (players == null ? 1 : players.length()) * 0.95)
                            : "")
                    : "انتهت اللعبة";
            box.addView(txt(msg, 20, Ui.GOLD, true), Ui.lp(act, -1, -2, 12));
            btn("قفل", v -> close());
        } else if (seat >= 0 && playing && Cards.resignable(type)) {
            btn("استسلام",
                    v -> new AlertDialog.Builder(act)
                            .setMessage("تستسلم؟")
                            .setPositiveButton("أيوه",
                                    (d, w) -> req("game_resign", null))
                            .setNegativeButton("لا", null).show());
        }
        // Two-player grid and board games get no Leave button on this path.
        if (seat >= 0 && playing && !"ttt".equals(type) && !"c4".equals(type)
                && !"chess".equals(type) && !"checkers".equals(type))
            btn("انسحب",
                v -> new AlertDialog.Builder(act)
                    .setMessage("تنسحب من اللعبة؟")
                    .setPositiveButton("أيوه", (d, w) -> req("game_leave", null))
                    .setNegativeButton("لا", null).show());
    }

    /* ===== زر المودال: متدرّج (hot) أو بحدود ===== */
    Button webBtn(String label, boolean hot, boolean small) {
        Button b = new Button(act);
        b.setText(label); b.setAllCaps(false);
        b.setTextSize(small ? 13 : 16);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        GradientDrawable gd;
        if (hot) {
            gd = new GradientDrawable(
                    GradientDrawable.Orientation.TL_BR,
                    new int[] {-4955392, -542680, -5465, -2258917});
            b.setTextColor(-14018816);
        } else {
            gd = new GradientDrawable();
            gd.setColor(-13755556);
            gd.setStroke(Ui.dp(act, 1), -1718919937);
            b.setTextColor(-593409);
        }
        gd.setCornerRadius(Ui.dp(act, small ? 10 : 14));
        b.setBackground(gd);
        // Zeroing the minimum sizes lets the padding alone set the button's size instead of the
        // platform defaults.
        b.setMinHeight(0); b.setMinimumHeight(0); b.setMinWidth(0); b.setMinimumWidth(0);
        b.setPadding(small ? Ui.dp(act, 12) : Ui.dp(act, 16), small ? Ui.dp(act, 7) : Ui.dp(act, 12),
                small ? Ui.dp(act, 12) : Ui.dp(act, 16), small ? Ui.dp(act, 7) : Ui.dp(act, 12));
        // Removes the default press elevation animation.
        b.setStateListAnimator(null);
        return b;
    }

    /* ===== مودال اللعبة: رأس + جسم اللعبة ===== */
    private void renderModal(JSONObject g) {
        JSONArray players = g.optJSONArray("players");
        String me = myIdS.get();
        int seat = -1;
        if (players != null) for (int i = 0; i < players.length(); i++)
            if (me.equals(players.optString(i))) seat = i;
        boolean playing = "playing".equals(g.optString("status"));
        int turn = g.optInt("turn", -1);
        boolean myTurn = playing && turn == seat;
        String type = g.optString("type");
        // isBoardGame marks the two-player grid and board games, cards marks jackaroo, and
        // otherCards is whatever remains apart from domino, ludo and snakes (uno, tarneeb, trix,
        // quiz).
        boolean isBoardGame = "chess".equals(type) || "checkers".equals(type)
                || "c4".equals(type) || "ttt".equals(type);
        boolean cards = "jackaroo".equals(type);
        boolean isludo = "ludo".equals(type);
        boolean isSnakes = "snakes".equals(type);
        // أونو/طرنيب/تركس/مسابقة
        boolean otherCards = !"domino".equals(type) && !isBoardGame && !cards && !isludo && !isSnakes;

        // renderGame returns before its own reset for these types, so this is the only place the
        // selection is cleared for them.
        String key = type + g.optInt("moves") + g.optString("status");
        if (!key.equals(this.key)) { this.key = key; sel = -1; domSel = -1; }

        box.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout modal = new LinearLayout(act);
        modal.setOrientation(LinearLayout.VERTICAL);
        modal.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        GradientDrawable mb = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[] {-15332560, -14872771, -15595482});
        // The remaining card and quiz types get their own vertical gradient and outline color.
        if (otherCards) mb = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, new int[] {-14020000, -15594970});
        mb.setCornerRadius(Ui.dp(act, 18));
        mb.setStroke(Ui.dp(act, 1), otherCards ? -1526470 : -9617936);
        modal.setBackground(mb);
        modal.setPadding(Ui.dp(act, 18), Ui.dp(act, 18), Ui.dp(act, 18), Ui.dp(act, 18));
        LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(-1, -2);
        mlp.gravity = Gravity.CENTER_HORIZONTAL;
        box.addView(modal, mlp);
        // عناصر اللعب تتضاف جوه المودال
        LinearLayout outer = box;
        box = modal;
        try {

        // رأس: عنوان + (انسحب) + قفل
        LinearLayout head = new LinearLayout(act);
        head.setGravity(Gravity.CENTER_VERTICAL);
        // Title by type; domino with bet 0 shows the training label instead of a stake.
        head.addView(txt(isSnakes ? "🐍 سلم وثعبان · رهان 🪙 " + g.optLong("bet")
                        : isludo ? "لودو · رهان 🪙 " + g.optLong("bet")
                        : cards ? "جاكارو · رهان " + g.optLong("bet")
                        : isBoardGame ? ("chess".equals(type) ? "شطرنج"
                                : "checkers".equals(type) ? "داما"
                                : "c4".equals(type) ? "أربعة في صف" : "إكس أو")
                                + " · رهان 🪙 " + g.optLong("bet")
                        : otherCards ? ("uno".equals(type) ? "أونو"
                                : "tarneeb".equals(type) ? "طرنيب"
                                : "quiz".equals(type) ? "المسابقة" : "تركس")
                                + " · رهان 🪙 " + g.optLong("bet")
                        : "دومينو · " + (g.optLong("bet") > 0 ? "رهان " + g.optLong("bet")
                                : "تدريب"),
                19, -989441, true));
        head.addView(new View(act), new LinearLayout.LayoutParams(0, 1, 1));
        // Leave is offered to seated players while playing or after the game ends, but not in quiz
        // or snakes.
        if (seat >= 0 && (playing || "done".equals(g.optString("status")))
                && !"quiz".equals(type) && !isSnakes) {
            Button leave = webBtn("انسحب", false, true);
            leave.setOnClickListener(v -> new AlertDialog.Builder(act)
                    .setMessage("تنسحب من اللعبة؟")
                    .setPositiveButton("أيوه", (d, w) -> req("game_leave", null))
                    .setNegativeButton("لا", null).show());
            head.addView(leave);
            head.addView(new View(act), new LinearLayout.LayoutParams(0, 1, 1));
        }
        Button x = webBtn("✕", false, true);
        x.setOnClickListener(v -> close());
        head.addView(x);
        box.addView(head, new LinearLayout.LayoutParams(-1, -2));

        // Dispatches the body: grid and board games, jackaroo, ludo, snakes, domino, then
        // everything else to Cards.render.
        if (isBoardGame) bgBody(g, seat, myTurn, playing);
        else if (cards) Cards.jackaroo(this, box, g, seat, myTurn);
        else if (isludo) ludo(g, seat, myTurn);
        else if (isSnakes) snakes(g, seat, myTurn);
        else if (!otherCards) domino(g, seat, myTurn);
        else Cards.render(this, box, g, type, seat, myTurn);
        } finally { box = outer; }
    }

    /**
     * Maps an end reason code to its label; an unknown or empty code still returns the separator
     * with an empty label, e.g. "" gives " · ".
     */
    private static String reasonTxt(String r) {
        String label = "";
        for (String[] p : new String[][] {{"line","صف كامل"},{"full","اللوحة امتلأت"},{"mate","كش مات"},
                {"resign","استسلام"},{"timeout","انتهى الوقت"},{"blocked","مفيش حركات"}})
            if (p[0].equals(r)) label = p[1];
        return " · " + label;
    }

    /* جسم المودال لألعاب X/O و4 في صف والشطرنج/الداما: شريط اللاعبين + اللوحة + النتيجة */
    private void bgBody(JSONObject g, int seat, boolean myTurn, boolean playing) {
        // Picks the two sprite names per type; rSprite is indexed by seat, so seat 0 always shows
        // the first sprite whichever seat the viewer holds.
        String type = g.optString("type"), seat0Spr, seat1Spr;
        if ("chess".equals(type)) { seat0Spr = "ch-wK"; seat1Spr = "ch-bK"; }
        else if ("checkers".equals(type)) { seat0Spr = "ck-wm"; seat1Spr = "ck-bm"; }
        else if ("c4".equals(type)) { seat0Spr = "c4-w"; seat1Spr = "c4-b"; }
        else { seat0Spr = "ttt-x"; seat1Spr = "ttt-o"; }
        // شريط اللاعبين: صورة القطعة جنب الاسم
        String[] rSprite = new String[] { seat0Spr, seat1Spr };
        LinearLayout rowL = new LinearLayout(act);
        // RTL direction puts seat 0 on the right and seat 1 on the left.
        rowL.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); // لاعب٠ يمين ولاعب١ شمال
        for (int s = 0; s < 2; s++) {
            // Highlights the cell of the seat whose turn it is, only while playing.
            boolean actv = playing && g.optInt("turn", -1) == s;
            LinearLayout cell = new LinearLayout(act); cell.setGravity(Gravity.CENTER_VERTICAL);
            cell.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            GradientDrawable cg = new GradientDrawable();
            cg.setCornerRadius(Ui.dp(act, 12)); cg.setColor(actv ? -12969344 : 1712457766);
            cg.setStroke(Ui.dp(act, 1), actv ? -1526470 : 1433222640);
            cell.setBackground(cg); cell.setPadding(Ui.dp(act, 8), Ui.dp(act, 8), Ui.dp(act, 8), Ui.dp(act, 8));
            ImageView ico = new ImageView(act);
            // The image is loaded through a callback that sets the bitmap on the ImageView when it
            // arrives.
            Art.get("spr/" + rSprite[s] + ".webp", bm -> ico.setImageBitmap(bm));
            cell.addView(ico, new LinearLayout.LayoutParams(Ui.dp(act, 24), Ui.dp(act, 24)));
            String nm = pname(g, s) + (s == seat ? " (انت)" : "");
            TextView tn = txt(nm, 13, Ui.TXT, true);
            tn.setSingleLine(true);
            // Names shrink from 12 sp down to 8 sp to fit one line instead of wrapping.
            tn.setAutoSizeTextTypeUniformWithConfiguration(8, 12, 1, TypedValue.COMPLEX_UNIT_SP);
            tn.setPadding(Ui.dp(act, 2), 0, Ui.dp(act, 4), 0);
            tn.setTextDirection(View.TEXT_DIRECTION_RTL);
            cell.addView(tn, new LinearLayout.LayoutParams(0, -2, 1));
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, -2, 1);
            cp.setMargins(Ui.dp(act, 4), Ui.dp(act, 10), Ui.dp(act, 4), 0);
            rowL.addView(cell, cp);
        }
        box.addView(rowL, new LinearLayout.LayoutParams(-1, -2));

        // اللوحة
        if ("ttt".equals(type) || "c4".equals(type)) gridGame(g, seat, myTurn, "c4".equals(type));
        else boardGame(g, seat, myTurn, "chess".equals(type));

        // نتيجة النهاية
        if ("done".equals(g.optString("status"))) {
            String win = g.optString("winner", "");
            JSONObject bg = g.optJSONObject("bg");
            boolean drawn = bg != null && bg.optBoolean("draw");
            String fin = drawn ? "🤝 تعادل · اترد الرهان"
                    : win.length() > 0 ? "🏆 " + name(win) + " كسب"
                            + reasonTxt(bg == null ? "" : bg.optString("reason")) : "";
            if (fin.length() > 0)
                box.addView(txt(fin, 18, Ui.GOLD, true), Ui.lp(act, -1, -2, 8));
        } else if (seat >= 0 && playing) {
            Button wb = webBtn("استسلام", false, true);
            wb.setOnClickListener(v -> new AlertDialog.Builder(act)
                    .setMessage("تستسلم؟")
                    .setPositiveButton("أيوه", (d, w) -> req("game_resign", null))
                    .setNegativeButton("لا", null).show());
            LinearLayout.LayoutParams wlp = new LinearLayout.LayoutParams(-2, -2);
            wlp.gravity = Gravity.CENTER_HORIZONTAL;
            wlp.topMargin = Ui.dp(act, 4);
            box.addView(wb, wlp);
        }
    }

    /**
     * Every move goes out as game_play; the server's next snapshot applies it.
     */
    void play(JSONObject move) { req("game_play", move); }
    /* جسور للـ views الخارجية */
    void send(String t, JSONObject b) { req(t, b); }
    Activity act() { return act; }
    String myId() { return myIdS.get(); }
    JSONObject hand() { return hand; }
    String nameOf(String id) { return name(id); }
    String pn(JSONObject g, int seat) { return pname(g, seat); }

    /* ===== XO + Connect4 بشبكة ===== */
    private void gridGame(JSONObject g, int seat, boolean myTurn, boolean isC4) {
        JSONObject bg = g.optJSONObject("bg");
        if (bg == null) return;
        Set<Integer> moves = new HashSet<>();
        JSONArray ml = hand == null ? null : hand.optJSONArray("moves");
        if (myTurn && ml != null)
            for (int i = 0; i < ml.length(); i++)
                moves.add(ml.optJSONObject(i).optInt("t"));
        BoardGameView bv = new BoardGameView(act, isC4 ? "c4" : "ttt");
        bv.update(bg, moves, new HashSet<>(),
                new HashMap<>(), -1, false, myTurn, to -> {
            if (myTurn && moves.contains(to))
                try { play(new JSONObject().put("to", to)); } catch (JSONException ignored) {}
        });
        LinearLayout.LayoutParams bl = new LinearLayout.LayoutParams(-1, -2);
        bl.gravity = Gravity.CENTER_HORIZONTAL;
        bl.topMargin = Ui.dp(act, 10);
        box.addView(bv, bl);
        // Empty text after the game ends; otherwise "your turn" or a wait message naming the seat
        // whose turn it is.
        String msg = myTurn ? "دورك" : "done".equals(g.optString("status")) ? ""
                : "استنى " + pname(g, g.optInt("turn")) + "...";
        TextView mt = txt(msg, 14, -2506118, false);
        mt.setGravity(Gravity.CENTER);
        box.addView(mt, Ui.lp(act, -1, -2, 8));
    }

    /* ===== شطرنج + داما على لوحة مربّعة ===== */
    private static String piece(String cell, boolean isChess) {
        if (cell == null || cell.length() == 0 || "null".equals(cell)) return "";
        if (isChess) {
            boolean w = cell.charAt(0) == 'w';
            switch (cell.charAt(1)) {
                case 'K': return w ? "♔" : "♚"; case 'Q': return w ? "♕" : "♛";
                case 'R': return w ? "♖" : "♜"; case 'B': return w ? "♗" : "♝";
                case 'N': return w ? "♘" : "♞"; default: return w ? "♙" : "♟";
            }
        }
        switch (cell) {
            case "w": return "⚪"; case "W": return "👑";
            case "b": return "⚫"; case "B": return "♛";
        }
        return "";
    }

    /**
     * froms holds every source square with a legal move; dests holds targets only for the selected
     * square. E.g. sel=12 with moves {f:12,t:20}, {f:12,t:28}, {f:5,t:13} gives froms {12,5} and
     * dests {20,28}. Seat 1 is passed as the flip flag.
     */
    private void boardGame(JSONObject g, int seat, boolean myTurn, boolean isChess) {
        JSONObject bg = g.optJSONObject("bg");
        if (bg == null) return;
        JSONArray ml = hand == null ? null : hand.optJSONArray("moves");
        Set<Integer> froms = new HashSet<>();
        Map<Integer, JSONObject> dests = new HashMap<>();
        if (myTurn && ml != null) for (int i = 0; i < ml.length(); i++) {
            JSONObject m = ml.optJSONObject(i);
            froms.add(m.optInt("f"));
            if (sel >= 0 && m.optInt("f") == sel) dests.put(m.optInt("t"), m);
        }
        BoardGameView bv = new BoardGameView(act, isChess ? "chess" : "checkers");
        bv.update(bg, new HashSet<>(), froms, dests, sel,
                seat == 1, myTurn, to -> {
            if (!myTurn) return;
            // Taps follow this order: a target completes the move; a source toggles the selection
            // and redraws; anything else clears an existing selection.
            if (dests.containsKey(to)) {
                JSONObject m = dests.get(to);
                int f = sel;
                // A promotion opens the piece picker and keeps the selection until a choice is
                // made, so cancelling the picker leaves the piece selected.
                if (m.optBoolean("promo")) {
                    promo(f, to, bg.optString("turnCol"));
                } else {
                    // Selection is cleared before sending so the next snapshot does not render a
                    // stale highlight.
                    sel = -1;
                    try { play(new JSONObject().put("from", f).put("to", to)); } catch (JSONException ignored) {}
                }
            } else if (froms.contains(to)) {
                sel = (to == sel) ? -1 : to; render();
            } else if (sel >= 0) { sel = -1; render(); }
        });
        LinearLayout.LayoutParams bl = new LinearLayout.LayoutParams(-1, -2);
        bl.gravity = Gravity.CENTER_HORIZONTAL;
        bl.topMargin = Ui.dp(act, 10);
        box.addView(bv, bl);
        String msg;
        if (myTurn) msg = bg.optBoolean("check") ? "⚠️ كش! دورك" : "دورك";
        else msg = "done".equals(g.optString("status")) ? ""
                : "استنى " + pname(g, g.optInt("turn")) + "...";
        TextView mt = txt(msg, 14, -2506118, false);
        mt.setGravity(Gravity.CENTER);
        box.addView(mt, Ui.lp(act, -1, -2, 8));
    }

    /**
     * The picker index maps directly onto pcs, so choosing the rook (index 1) sends promo "R" with
     * the stored from and to squares.
     */
    private void promo(int f, int t, String col) {
        String[] labs = {"♕ وزير", "♖ طابية", "♗ فيل", "♘ حصان"};
        String[] pcs = {"Q", "R", "B", "N"};
        new AlertDialog.Builder(act).setTitle("اختار القطعة")
            .setItems(labs, (d, w) -> {
                sel = -1;
                try { play(new JSONObject().put("from", f).put("to", t).put("promo", pcs[w])); } catch (JSONException ignored) {}
            }).show();
    }

    /* ===== لودو: لوحة + نرد ===== */
    private void ludo(JSONObject g, int seat, boolean myTurn) {
        boolean playing = "playing".equals(g.optString("status"));
        int turn = g.optInt("turn", -1);
        // Board and dice are built once and stacked centred in one FrameLayout, with the dice
        // drawn over the board.
        if (ludoBoard == null) { ludoBoard = new LudoBoard(act);
            ludoDice = new DiceView(act);
            ludoFrame = new FrameLayout(act);
            ludoFrame.addView(ludoBoard, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER));
            ludoFrame.addView(ludoDice, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER)); }
        // الأسماء فوق اللوحة، والحالة تحتها
        Cards.legend(this, box, g, seat, false);
        // set() reports whether the snapshot is new; only then does the dice animate a roll,
        // otherwise it shows the value statically, using 6 when dice is 0 or less.
        boolean fresh = ludoBoard.set(g, seat, myTurn, tok -> send("game_move",
                tokenMove(tok)));
        int dice = g.optInt("dice");
        if (fresh) ludoDice.roll(dice); else ludoDice.show(dice > 0 ? dice : 6, dice <= 0);
        // The frame is still attached to the previous modal, which render() removed from box but
        // did not empty; it must be detached before it can be added again.
        if (ludoFrame.getParent() != null)
            ((ViewGroup) ludoFrame.getParent()).removeView(ludoFrame);
        box.addView(ludoFrame, Ui.lp(act, -1, -2, 8));

        String status = "done".equals(g.optString("status")) ? ""
                : seat >= 0 && turn == seat
                ? g.optBoolean("rolled") ? "دوس على البيدق المضيء عشان تحركه"
                : "دورك! ارمي النرد 🎲"
                : "دور " + pname(g, turn) + "...";
        // The roll button appears only on the user's turn before rolling; after rolling, the
        // status text asks them to tap a highlighted token instead.
        if (playing && turn == seat && !g.optBoolean("rolled") && myTurn)
            btn("ارمي النرد 🎲", v -> send("game_roll", null));
        if (status.length() > 0)
            box.addView(txt(status, 14, Ui.DIM, false),
                    Ui.lp(act, -2, -2, 8));
    }

    /**
     * Returns null if building the object throws.
     */
    private JSONObject tokenMove(int tok) {
        try {
            return new JSONObject().put("token", tok);
        } catch (JSONException e) { return null; }
    }

    /* ===== سلم وثعبان: لوحة + نرد + اللاعبين ===== */
    private void snakes(JSONObject g, int seat, boolean myTurn) {
        JSONArray players = g.optJSONArray("players");
        JSONObject pos = g.optJSONObject("pos");
        boolean playing = "playing".equals(g.optString("status"));
        int turn = g.optInt("turn", -1);
        if (snakesBoard == null) {
            snakesBoard = new SnakesBoard(act);
            snkDice = new DiceView(act, 1f);
            // Seeding the last value from the first snapshot keeps the dice from animating when
            // the board is first shown.
            snkLastDice = g.optInt("dice");
            snkFrame = new FrameLayout(act);
            snkFrame.addView(snakesBoard, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER));
            snkFrame.addView(snkDice, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER)); }
        // اللاعبين ومواقعهم
        UnoViews.Flow ord = new UnoViews.Flow(act, 6);
        for (int i = 0; players != null && i < players.length(); i++) {
            // Positions are keyed by player id in pos; a position of 0 is left off the name chip.
            int o = pos == null ? 0 : pos.optInt(players.optString(i));
            TextView p = txt(pname(g, i) + (o > 0 ? " · " + o : ""), 13, 0xFFeeeeee, false);
            p.setSingleLine(true);
            p.setPadding(Ui.dp(act, 12), Ui.dp(act, 8), Ui.dp(act, 12), Ui.dp(act, 8));
            GradientDrawable bb = new GradientDrawable();
            bb.setColor(-14412473); bb.setCornerRadius(Ui.dp(act, 16));
            // Border color is chosen by seat, cycling through four colors.
            bb.setStroke(Ui.dp(act, 2), LudoBoard.COLORS[i % 4]);
            p.setBackground(bb); ord.addView(p);
        }
        box.addView(ord, Ui.lp(act, -1, -2, 8));
        snakesBoard.set(g);
        // حركة الرمي بس لما رقم النرد يتغيّر
        int curDice = g.optInt("dice");
        // Animates only for a positive value different from the last one; the same roll twice in a
        // row (4 then 4) is shown without animation.
        if (curDice > 0 && curDice != snkLastDice) { snkDice.roll(curDice); }
        else snkDice.show(curDice > 0 ? curDice : 6, curDice <= 0);
        snkLastDice = curDice;
        if (snkFrame.getParent() != null) ((ViewGroup) snkFrame.getParent()).removeView(snkFrame);
        box.addView(snkFrame, Ui.lp(act, -1, -2, 8));
        Button roll = webBtn("ارمي النرد 🎲", true, false);
        // The button stays in place but is disabled and faded when it is not the user's turn,
        // keeping the layout stable.
        final boolean canRoll = playing && myTurn;
        roll.setEnabled(canRoll);
        roll.setAlpha(canRoll ? 1f : 0.5f);
        roll.setOnClickListener(v -> { if (canRoll) send("game_roll", null); });
        box.addView(roll, Ui.lp(act, -1, -2, 8));
        // Any non-playing state shows the winner line, built from the winner id.
        String status = playing ? (myTurn ? "دورك - ارمي النرد 🎲" : "دور " + pname(g, turn) + "...")
                : "🏆 " + name(g.optString("winner", ""))
                + " كسب الجولة!";
        TextView st = txt(status, 14, Ui.DIM, false);
        st.setGravity(Gravity.CENTER);
        box.addView(st, Ui.lp(act, -1, -2, 6));
    }

    /* ===== دومينو: اللاعبين + اللوحة + الإيد ===== */
    private void domino(JSONObject g, int seat, boolean myTurn) {
        // Player chips show hand counts ("?" when missing) and the border of the seat to move gets
        // the turn color.
        JSONArray board = g.optJSONArray("board");
        boolean playing = "playing".equals(g.optString("status"));
        boolean done = "done".equals(g.optString("status"));
        int turn = g.optInt("turn", -1);
        JSONArray hc = g.optJSONArray("handCounts");
        LinearLayout drow = new LinearLayout(act); drow.setGravity(Gravity.CENTER);
        drow.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        JSONArray players = g.optJSONArray("players");
        for (int i = 0; players != null && i < players.length(); i++) {
            String who = pname(g, i) + " (" + (hc == null ? "?" : String.valueOf(hc.optInt(i))) + ")"
                    + (i == seat ? " · انت" : "");
            TextView pc = txt(who, 13, 0xFFeeeeee, false);
            pc.setPadding(Ui.dp(act, 12), Ui.dp(act, 5), Ui.dp(act, 12), Ui.dp(act, 5));
            GradientDrawable pb = Ui.round(-14412473, 16, act);
            pb.setStroke(Ui.dp(act, 2), playing && turn == i ? -10390
                    : LudoBoard.COLORS[i % 4]);
            pc.setBackground(pb);
            LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(-2, -2);
            clp.setMargins(Ui.dp(act, 3), 0, Ui.dp(act, 3), 0);
            drow.addView(pc, clp);
        }
        box.addView(drow, Ui.lp(act, -1, -2, 8));
        if (dmBoard == null) {
            dmBoard = new DominoViews.Board(act);
            dmHand = new DominoViews.Hand(act);
        }
        dmBoard.set(board);
        if (dmBoard.getParent() != null) ((ViewGroup) dmBoard.getParent()).removeView(dmBoard);
        LinearLayout.LayoutParams blp = Ui.lp(act, -1, -2, 8);
        blp.gravity = Gravity.CENTER_HORIZONTAL;
        box.addView(dmBoard, blp);
        JSONArray ha = hand == null ? null : hand.optJSONArray("hand");
        JSONArray pl = hand == null ? null : hand.optJSONArray("playable");
        Set<Integer> pls = new HashSet<>();
        if (pl != null) for (int i = 0; i < pl.length(); i++) pls.add(pl.optInt(i));
        // An empty board means the first tile needs no side, so a tapped tile is played at once on
        // the right.
        boolean forced = board == null || board.length() == 0;
        // حجر مختار على لوحة فيها حجارة = نختار الجهة (يسار/يمين)
        if (myTurn && domSel >= 0 && ha != null && domSel < ha.length() && !forced) {
            JSONArray t = ha.optJSONArray(domSel);
            int openL = g.optInt("openL"), openR = g.optInt("openR");
            boolean canL = t.optInt(0) == openL || t.optInt(1) == openL;
            boolean canR = t.optInt(0) == openR || t.optInt(1) == openR;
            int captured = domSel;
            LinearLayout pick = new LinearLayout(act);
            pick.setGravity(Gravity.CENTER);
            pick.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            pick.addView(txt("حطها فين؟", 13, -1516289, false));
            Button bl = webBtn("◀︎ " + openL, canL, true);
            bl.setEnabled(canL); bl.setAlpha(canL ? 1f : 0.45f);
            // domSel is reset without a redraw; the next snapshot changes the key and redraws
            // anyway.
            bl.setOnClickListener(v -> { try { play(new JSONObject().put("tile", captured).put("side", "L")); } catch (JSONException ignored) {} domSel = -1; });
            Button br = webBtn(openR + " ▶︎", canR, true);
            br.setEnabled(canR); br.setAlpha(canR ? 1f : 0.45f);
            br.setOnClickListener(v -> { try { play(new JSONObject().put("tile", captured).put("side", "R")); } catch (JSONException ignored) {} domSel = -1; });
            LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(-2, -2);
            hp.setMarginStart(Ui.dp(act, 8));
            pick.addView(bl, hp); pick.addView(br, hp);
            box.addView(pick, Ui.lp(act, -1, -2, 6));
        }
        // The turn seat is part of this key, so a pass with no move still restarts the deadline;
        // without turnLeftMs the deadline is 0 and no timer runs.
        String tkey = "dm" + g.optInt("moves") + turn + g.optString("status");
        if (!tkey.equals(dmKey)) {
            dmKey = tkey;
            if (g.has("turnLeftMs"))
                dmEnd = System.currentTimeMillis() + g.optLong("turnLeftMs");
            else dmEnd = 0;
        }
        // Cleared each render and set again only while playing, so a timer loop from an earlier
        // render sees a different view and stops.
        dmStatus = null; dmTimer = null;
        if (done) {
            String win = g.optString("winner", "");
            int wi = -1;
            for (int i = 0; players != null && i < players.length(); i++)
                if (win.equals(players.optString(i))) wi = i;
            String who = wi >= 0 ? pname(g, wi) : "";
            String full = "🏆 الفائز: " + who
                    + (g.optLong("bet") > 0
                    ? " كسب 🪙 " + (long) (g.optLong("bet") * (players == null ? 1 : players.length()) * 0.95)
                    : "");
            TextView p = txt(full, 13, Ui.DIM, false);
            p.setGravity(Gravity.CENTER);
            // indexOf finds the first occurrence of the name in the line, and that range is made
            // bold and coloured.
            int wIdx = who.isEmpty() ? -1 : full.indexOf(who);
            if (wIdx >= 0) { // اسم الفايز عريض وملوّن
                SpannableString sp = new SpannableString(full);
                sp.setSpan(new StyleSpan(Typeface.BOLD),
                        wIdx, wIdx + who.length(), 0);
                sp.setSpan(new ForegroundColorSpan(-2504449),
                        wIdx, wIdx + who.length(), 0);
                p.setText(sp);
            }
            box.addView(p, Ui.lp(act, -1, -2, 8));
        } else if (playing) {
            dmText = myTurn
                    ? (forced ? "دورك! حط أي طابة"
                            : "دورك! اختار طابة من إيدك")
                    : "استنى دورك...";
            // نص الدور + عدّاد الوقت جنبه — يتحدّث بـ tickDm
            LinearLayout tr = new LinearLayout(act);
            tr.setGravity(Gravity.CENTER);
            tr.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            dmStatus = txt(dmText, 13, Ui.DIM, false);
            tr.addView(dmStatus);
            dmTimer = txt("", 13, -667014, true);
            dmTimer.setPadding(Ui.dp(act, 10), Ui.dp(act, 2), Ui.dp(act, 10), Ui.dp(act, 2));
            LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(-2, -2);
            tl.setMarginStart(Ui.dp(act, 8));
            tr.addView(dmTimer, tl);
            box.addView(tr, Ui.lp(act, -1, -2, 8));
            // Starts a new half-second loop bound to this render's status view.
            tickDm();
        }
        int n = ha == null ? 0 : ha.length();
        // Tiles are dimmed only on the user's own turn and only when a non-empty playable list
        // excludes them.
        boolean[] dimm = new boolean[n];
        for (int i = 0; i < n; i++)
            dimm[i] = myTurn && pl != null && pl.length() > 0 && !pls.contains(i);
        // لوحة فاضية → يمين تلقائي؛ غير كده يختار الحجر وبعدين الجهة
        dmHand.set(ha, dimm, domSel, tile -> {
            if (!myTurn) return;
            if (forced) {
                try { play(new JSONObject().put("tile", tile).put("side", "R")); } catch (JSONException ignored) {}
                return;
            }
            domSel = domSel == tile ? -1 : tile;
            render();
        });
        if (dmHand.getParent() != null) ((ViewGroup) dmHand.getParent()).removeView(dmHand);
        box.addView(dmHand, Ui.lp(act, -1, -2, 4));
        // With no playable tile, the button reads "draw from the pile" while pileCount is above 0,
        // otherwise "pass"; both send game_draw.
        if (myTurn && (pl == null || pl.length() == 0) && playing) {
            String wl = g.optInt("pileCount") > 0
                    ? "اسحب من الكومة (" + g.optInt("pileCount") + ")" : "عدّي دورك ⏭️";
            Button wb = webBtn(wl, false, false);
            wb.setOnClickListener(v -> send("game_draw", null));
            box.addView(wb, Ui.lp(act, -1, -2, 16));
        }
    }

    /**
     * Remaining seconds are rounded up: (remaining+999)/1000, so 10001 ms shows 11, 1 ms shows 1,
     * and a passed deadline is clamped to 0. At 10 seconds or less the timer switches to the
     * warning style.
     */
    private void tickDm() {
        if (dmEnd <= 0 || dmStatus == null) return;
        final TextView tv = dmStatus;
        final TextView tmr = dmTimer;
        long secs = (dmEnd - System.currentTimeMillis() + 999) / 1000;
        if (secs < 0) secs = 0;
        tv.setText(dmText);
        if (tmr != null) {
            boolean red = secs <= 10; // تحذير قرب انتهاء الدور
            tmr.setText("⏱ " + secs + " ث");
            tmr.setTextColor(red ? 0xFFFFFFFF : -667014);
            GradientDrawable tbg = red
                    ? new GradientDrawable()
                    : new GradientDrawable(
                            GradientDrawable.Orientation.TOP_BOTTOM,
                            new int[] { -12965269, -14412472 });
            if (red) tbg.setColor(-8773845);
            tbg.setCornerRadius(Ui.dp(act, 999));
            tbg.setStroke(Ui.dp(act, 1), red ? -38037 : -3562934);
            tmr.setBackground(tbg);
        }
        // Reschedules every 500 ms only while this view is still the current dmStatus and
        // attached, so each re-render or closed dialog ends the old loop.
        H.postDelayed(() -> {
            if (tv == dmStatus && tv.isAttachedToWindow()) tickDm();
        }, 500);
    }
}
