/*
 * Drives the room games from two sides: user A works the real RoomActivity and its games panel as
 * a person would, by tapping texts and touching board views at computed pixel points, while user B
 * is a Peer on a second socket that sends game actions and keeps the latest game_state and
 * game_hand. Each game test calls table(), which runs enter() then stake(), waits for the start
 * button, reads A's balance into coins, lets B join and has A start. After that the test
 * alternates A's taps with B's act() calls and checks the shared state on B's side and the text on
 * A's panel. leaveRoom() runs after every test: it resigns B, closes B's socket, dismisses the
 * app-wide panel and destroys the activity.
 */
package dev.a1chat.nat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** Room games from a room: user A (nour) through the app's GamePanel, user B (sara) over a second socket. */
@RunWith(RobolectricTestRunner.class)
public class RoomGamesTest {
    /**
     * Runs Stub.start once before all the tests of the class, not once before each test.
     */
    @BeforeClass public static void server() throws Exception { Stub.start(); }

    /**
     * Every test begins signed out: the Api is bound to the application and its token emptied, so
     * each test signs in for itself.
     */
    @Before public void signedOut() {
        Api.init(RuntimeEnvironment.getApplication());
        Api.setToken("");
    }

    /** The second player: a plain socket in the room that keeps the last game_state and game_hand. */
    static final class Peer implements Ws.Listener {
        final Ws ws = new Ws(this);
        final String id;
        /**
         * These fields are written from the socket's callback and read by the polling test thread,
         * hence volatile; game and lobby come from the latest game_state, and hand is the whole
         * data of the latest game_hand.
         */
        volatile JSONObject game, lobby, hand;
        volatile boolean joined;
        /**
         * Counters let a waiter tell a frame that arrived after it looked from one it had already
         * seen.
         */
        volatile int states, hands;

        Peer(String user, String room) throws Exception {
            // Passwords follow the user + "1234" pattern; the login reply gives both the user id
            // and the token for the socket query.
            JSONObject in = Api.call("POST", "/api/auth/login", Social.o("username", user, "password", user + "1234"));
            id = in.getJSONObject("user").getString("id");
            ws.connect("/ws?token=" + in.getString("token"));
            send("join", "roomId", room);
        }

        public void onText(String s) {
            try {
                JSONObject m = new JSONObject(s), d = m.optJSONObject("data");
                // send() gives the join frame id 0 and every other frame id 9, so an ack with id 0
                // can only answer the join.
                if (m.optInt("id", -1) == 0 && "ack".equals(m.optString("t"))) joined = true;
                // If a frame carries no data object, d is null, the call on it throws, and the
                // catch below drops that frame.
                if ("game_state".equals(m.optString("ev"))) { game = d.optJSONObject("game"); lobby = d.optJSONObject("lobby"); states++; }
                if ("game_hand".equals(m.optString("ev"))) { hand = d; hands++; }
            } catch (Exception ignored) {}
        }

        public void onClose() {}

        void send(String t, Object... kv) throws Exception {
            JSONObject o = new JSONObject().put("t", t).put("id", "join".equals(t) ? 0 : 9);
            // kv holds alternating keys and values, e.g. send("game_play", "to", 3) sends
            // {"t":"game_play","id":9,"to":3}; an odd count throws on the missing value.
            for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
            ws.sendText(o.toString());
        }

        /**
         * Returns -1 before any state has arrived, so a wait for moves() > was also passes on the
         * first state.
         */
        int moves() { return game == null ? -1 : game.optInt("moves"); }

        /** Sends the action and waits for the game_state and the game_hand it brings. */
        JSONObject act(String t, Object... kv) throws Exception {
            // Both counters are read before sending, so a reply that lands while send() is still
            // running is not missed.
            int was = moves(), had = hands;
            send(t, kv);
            // Waits for both a higher move count and a new game_hand; an action that brings no
            // game_hand would keep this waiting.
            Stub.until(() -> moves() > was && hands > had);
            return game;
        }
    }

    ActivityController<RoomActivity> ctl;
    RoomActivity room;
    Peer b;
    /** A's balance on the panel once A's stake was taken. */
    long coins;

    @After public void leaveRoom() throws Exception {
        // B resigns so the table ends; the 200 ms pause gives that frame time to go out before the
        // socket closes.
        if (b != null) { b.send("game_resign"); Thread.sleep(200); b.ws.close(); }
        // the panel's dialog is App-wide (gift effects go into it while it shows): closed as ✕ would
        if (App.gameDlg != null) App.gameDlg.dismiss();
        // The controller is null when enter() failed before building the activity.
        if (ctl != null) ctl.pause().stop().destroy();
    }

    /** A signs in, opens the room and its games panel; B joins the room over its own socket. */
    void enter(String user, String roomId) throws Exception {
        // A's token is set on the Api before the activity is built, so the room loads as A.
        Api.setToken(Api.call("POST", "/api/auth/login", Social.o("username", user, "password", user + "1234")).optString("token"));
        Intent i = new Intent(RuntimeEnvironment.getApplication(), RoomActivity.class)
                .putExtra("id", roomId).putExtra("name", "غرفة").putExtra("owner", "").putExtra("displayId", "1");
        ctl = Robolectric.buildActivity(RoomActivity.class, i).setup();
        room = ctl.get();
        // The room screen counts as built once the text "قعدة صوت" can be found on it.
        Stub.until(() -> Screen.find(room, "قعدة صوت") != null);
        // B is sara unless A is sara, in which case B is omar, so the two sides are always
        // different users.
        b = new Peer(user.equals("sara") ? "omar" : "sara", roomId);
        Stub.until(() -> b.joined);
        // the panel's header shows the balance once the room loaded it (and my id with it)
        Stub.until(() -> {
            Screen.tap(room, "🎮");
            return App.gameDlg != null && App.gameDlg.isShowing() && !shown().contains("🪙 -1");
        });
    }

    /** A opens a table of the game with the stake; B joins it; A begins. */
    void table(String user, String label, String bet) throws Exception {
        // Every table game runs in room r2.
        enter(user, "r2");
        stake(label, bet);
        Stub.until(() -> shown().contains("ابدأ اللعبة"));
        // Takes the digits between "🪙 " and " كوين" from the panel text; because the leading .* is
        // greedy, the last such number wins, e.g. "🪙 4900 كوين" gives 4900.
        coins = Long.parseLong(shown().replaceAll("(?s).*🪙 (\\d+) كوين.*", "$1"));
        b.send("game_join");
        // The count "(2)" on the panel shows that B's join reached A's table.
        Stub.until(() -> shown().contains("(2)"));
        tap("ابدأ اللعبة");
        // The game counts as started once B's own state reads "playing", not just A's panel.
        Stub.until(() -> b.game != null && "playing".equals(b.game.optString("status")));
    }

    void stake(String label, String bet) {
        // Tapping the game's label opens a dialog; each EditText in it gets the bet before the
        // positive button sends it.
        tap(label);
        AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
        for (TextView t : Screen.texts(a.getWindow().getDecorView(), new ArrayList<>()))
            if (t instanceof EditText) t.setText(bet);
        a.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    static View panel() { return App.gameDlg.getWindow().getDecorView(); }

    static String shown() {
        StringBuilder sb = new StringBuilder();
        // Only views that are shown are counted, one text per line, so hidden parts of the panel
        // never satisfy a check.
        for (TextView t : Screen.texts(panel(), new ArrayList<>())) if (t.isShown()) sb.append(t.getText()).append('\n');
        return sb.toString();
    }

    /** Taps the panel's text that reads exactly so, else the first that holds it. */
    static void tap(String part) {
        View v = null;
        for (TextView t : Screen.texts(panel(), new ArrayList<>()))
            if (t.isShown() && (t.getText().toString().equals(part) || v == null && t.getText().toString().contains(part))) v = t;
        assertNotNull("no \"" + part + "\" in the panel:\n" + shown(), v);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
    }

    /**
     * Confirms whatever alert dialog opened last, such as the one that asks before a resign.
     */
    static void yes() { ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); }

    @SuppressWarnings("unchecked")
    static <T extends View> T view(View v, Class<T> c) {
        if (c.isInstance(v)) return (T) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T f = view(((ViewGroup) v).getChildAt(i), c);
            if (f != null) return f;
        }
        return null;
    }

    /** A finger tap on the view at x, y (pixels). */
    static void touch(View v, float x, float y) {
        // Both events use time 0 and the same point, so the pair reads as a tap with no movement.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    static float dp() { return RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density; }

    /** Taps cell i of the square board game on screen (ttt 3x3, chess and checkers 8x8, seat 0). */
    static void cell(int i, int n) throws Exception {
        // Waits for the turn prompt and for the board to have a width, since every cell position
        // below is a fraction of that width.
        Stub.until(() -> shown().contains("دورك") && view(panel(), BoardGameView.class).getWidth() > 0);
        Thread.sleep(50);
        Stub.until(() -> true);
        BoardGameView v = view(panel(), BoardGameView.class);
        float d = dp(), w = v.getWidth();
        // For n = 8 and a width of 300 dp, step = (300 - 14) / 8 = 35.75 dp; cell 44 (row 5,
        // column 4) is then touched at x = 7 + 4 * 35.75 + 11.92 = 161.92 dp and y = 7 + 5 * 35.75
        // + 11.92 = 197.67 dp.
        float pad = n == 3 ? 5 * d : 7 * d, step = n == 3 ? (w - 20 * d) / 3 + 5 * d : (w - 14 * d) / 8;
        // Aiming a third of a step into the cell keeps the touch inside that cell rather than on a
        // border.
        touch(v, pad + (i % n) * step + step / 3, pad + (i / n) * step + step / 3);
    }

    static JSONArray bg(JSONObject g) { return g.optJSONObject("bg").optJSONArray("board"); }

    @Test public void tttPlayedToItsEndPaysTheWinner() throws Exception {
        // A takes cells 0, 1, 2 (the top row) and B takes 3 and 4, so A completes the row on the
        // third move and B plays only twice.
        table("nour", "إكس أو", "100");
        int[] mine = {0, 1, 2}, theirs = {3, 4};
        for (int k = 0; k < 3; k++) {
            int was = b.moves();
            cell(mine[k], 3);
            Stub.until(() -> b.moves() > was);
            assertEquals("w", bg(b.game).optString(mine[k]));
            if (k < 2) assertEquals("b", bg(b.act("game_play", "to", theirs[k])).optString(theirs[k]));
        }
        Stub.until(() -> shown().contains("كسب"));
        assertTrue(shown(), shown().contains("🏆 نور كسب · صف كامل"));
        // The winner recorded in B's state is the id this test expects for A.
        assertEquals(b.game.optString("winner"), "8f3c3a69fdbe377d");
        // The win array lists the cells of the completed row.
        assertEquals("[0,1,2]", b.game.optJSONObject("bg").optJSONArray("win").toString());
        tap("انسحب");
        yes();
        // After leaving, A's balance must be 190 above the figure read once the stake was taken.
        Stub.until(() -> shown().contains("🪙 " + (coins + 190) + " كوين"));
    }

    @Test public void c4DropsDiscsToTheBottom() throws Exception {
        table("nour", "أربعة في صف", "50");
        Stub.until(() -> shown().contains("دورك") && view(panel(), BoardGameView.class).getWidth() > 0);
        BoardGameView v = view(panel(), BoardGameView.class);
        // Seven columns share the width left after 12 dp of padding on each side; the touch at 3.5
        // column widths lands in the middle of column 3.
        float d = dp(), cw = (v.getWidth() - 24 * d) / 7;
        touch(v, 12 * d + 3.5f * cw, v.getHeight() / 2f);
        Stub.until(() -> b.moves() > 0);
        // On a 7-wide board, index 38 = 5 * 7 + 3, column 3 of row 5, the bottom row; B's disc in
        // the same column stops at 31 = 4 * 7 + 3, one row above it.
        assertEquals("w", bg(b.game).optString(38));
        assertEquals("b", bg(b.act("game_play", "to", 3)).optString(31));
        Stub.until(() -> shown().contains("دورك"));
    }

    @Test public void chessStepsAPieceAndResignGivesTheOtherTheWin() throws Exception {
        table("nour", "شطرنج", "1000");
        // On the 8x8 board, index 52 is row 6, column 4 and index 44 is row 5, column 4; the first
        // tap selects the piece and the second moves it one row up.
        cell(52, 8);
        cell(44, 8);
        Stub.until(() -> b.moves() > 0);
        assertEquals("wP", bg(b.game).optString(44));
        assertEquals("", bg(b.game).optString(52));
        // B moves from 11 (row 1, column 3) to 20 (row 2, column 4).
        assertEquals("bP", bg(b.act("game_play", "from", 11, "to", 20)).optString(20));
        tap("استسلام");
        yes();
        // The resign button disappears once A is off the table, and the panel falls back to its
        // "ألعاب جماعية" list.
        Stub.until(() -> !shown().contains("استسلام"));
        assertTrue(shown().contains("ألعاب جماعية"));
        Stub.until(() -> "done".equals(b.game.optString("status")));
        assertEquals(b.id, b.game.optString("winner"));
        // A's id goes into the left list of the finished game.
        assertEquals("[\"8f3c3a69fdbe377d\"]", b.game.optJSONArray("left").toString());
    }

    @Test public void checkersStepsForwardAndJumps() throws Exception {
        table("nour", "داما", "10");
        // A steps from 44 (row 5, column 4) to 35 (row 4, column 3), and B answers from 21 (row 2,
        // column 5) to 28 (row 3, column 4).
        cell(44, 8);
        cell(35, 8);
        Stub.until(() -> b.moves() > 0);
        assertEquals("w", bg(b.game).optString(35));
        assertEquals("b", bg(b.act("game_play", "from", 21, "to", 28)).optString(28));
        int was = b.moves();
        // From 35, A jumps diagonally over B's piece on 28 and lands on 21, so 28 must be empty
        // afterwards.
        cell(35, 8);
        cell(21, 8);
        Stub.until(() -> b.moves() > was);
        assertEquals("w", bg(b.game).optString(21));
        assertEquals("", bg(b.game).optString(28));
    }

    /** Taps A's first domino tile on screen (index 0 is the rightmost of the first row). */
    static void firstTile() throws Exception {
        Stub.until(() -> shown().contains("حط أي طابة") && view(panel(), DominoViews.Hand.class).getHeight() > 0);
        DominoViews.Hand h = view(panel(), DominoViews.Hand.class);
        // The hand is drawn once into a throwaway bitmap before it is touched.
        h.draw(new Canvas(Bitmap.createBitmap(h.getWidth(), h.getHeight(), Bitmap.Config.ARGB_8888)));
        float d = dp(), w = h.getWidth();
        // Tiles are 72 dp wide with 8 dp gaps, so each takes 80 dp; at 411 dp, (411 + 8) / 80 = 5
        // tiles fit in a row, and never more than 7.
        int row = Math.min(7, (int) ((w / d + 8) / 80));
        // For 5 tiles the row is 5 * 72 + 4 * 8 = 392 dp wide and is centred with a 9.5 dp margin,
        // so the rightmost tile's centre is at 9.5 + 320 + 36 = 365.5 dp, 32 dp from the top.
        touch(h, (w - row * 72 * d - (row - 1) * 8 * d) / 2 + (row - 1) * 80 * d + 36 * d, 32 * d);
    }

    @Test public void dominoTilesGoOnTheChainFromBothPlayers() throws Exception {
        table("nour", "🁢 دومينو", "20");
        // Each of the two hands starts with 7 tiles and 14 stay in the pile.
        assertEquals("[7,7]", b.game.optJSONArray("handCounts").toString());
        assertEquals(14, b.game.optInt("pileCount"));
        firstTile();
        Stub.until(() -> b.moves() > 0 && b.hands > 0);
        assertEquals(1, b.game.optJSONArray("board").length());
        // B keeps playing as long as the turn is seat 1, drawing whenever its hand has nothing
        // playable.
        while (b.game.optInt("turn") == 1) {
            JSONArray pl = b.hand.optJSONArray("playable");
            if (pl.length() == 0) { b.act("game_draw"); continue; }
            JSONArray t = b.hand.optJSONArray("hand").optJSONArray(pl.optInt(0));
            int l = b.game.optInt("openL");
            // B plays on the left whenever either end of the tile matches the open left end, e.g.
            // tile [3,5] with openL 5 goes L; otherwise it goes R.
            b.act("game_play", "tile", pl.optInt(0), "side", t.optInt(0) == l || t.optInt(1) == l ? "L" : "R");
        }
        // A's opening tile plus B's one tile make a chain of 2.
        assertEquals(2, b.game.optJSONArray("board").length());
        Stub.until(() -> shown().contains("دورك! اختار طابة"));
    }

    @Test public void dominoAgainstBotsFillsTheirSeatsAndTheyAnswer() throws Exception {
        enter("nour", "r3");
        tap("دومينو ضد الكمبيوتر");
        // Picks the second item of the list dialog that the bot-game button opens.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Stub.until(() -> shown().contains("كمبيوتر 2 (7)"));
        assertTrue(shown(), shown().contains("كمبيوتر 1 (7)") && shown().contains("تدريب"));
        firstTile();
        // After A plays, A's count drops from 7 to 6 and the turn returns to A, so no bot may
        // still show 7 tiles.
        Stub.until(() -> shown().contains("نور (6) · انت") && shown().contains("دورك"));
        assertTrue(shown(), !shown().contains("كمبيوتر 1 (7)") && !shown().contains("كمبيوتر 2 (7)"));
        tap("انسحب");
        yes();
        Stub.until(() -> shown().contains("ألعاب جماعية"));
    }

    @Test public void ludoRollsAndASixBringsATokenOut() throws Exception {
        table("nour", "لودو", "10");
        boolean bRolled = false;
        // till A's six brought token 0 out and B rolled once (after A's move the turn is B's)
        while (b.game.optJSONArray("tokens").optJSONArray(0).optInt(0) < 0 || !bRolled) {
            if (b.game.optInt("turn") == 1) {
                int rolls = b.game.optInt("rolls");
                JSONObject g = b.act("game_roll");
                // Each roll gives a die from 1 to 6 and raises the rolls counter by exactly one.
                assertTrue(g.optInt("dice") >= 1 && g.optInt("dice") <= 6 && g.optInt("rolls") == rolls + 1);
                // When the roll left a move to make, B moves its first movable token.
                if (g.optBoolean("rolled")) b.act("game_move", "token", g.optJSONArray("movable").optInt(0));
                bRolled = true;
                continue;
            }
            Stub.until(() -> shown().contains("دورك! ارمي النرد"));
            int was = b.moves();
            tap("ارمي النرد 🎲");
            Stub.until(() -> b.moves() > was);
            // A roll that leaves no move to make sends the loop round again for the next turn.
            if (!b.game.optBoolean("rolled")) continue;
            assertEquals("[0,1,2,3]", b.game.optJSONArray("movable").toString());
            Stub.until(() -> shown().contains("دوس على البيدق"));
            LudoBoard lb = view(panel(), LudoBoard.class);
            // The board is treated as a 15 by 15 grid; A touches the square two cells in from the
            // top-left corner.
            float cs = lb.getWidth() / 15f;
            touch(lb, 2 * cs, 2 * cs);
            // The wait needs two new moves past was: one for the roll and one for the token's
            // move.
            Stub.until(() -> b.moves() > was + 1);
        }
        // Only token 0 has come out, onto square 0; the other three stay at -1.
        assertEquals("[0,-1,-1,-1]", b.game.optJSONArray("tokens").optJSONArray(0).toString());
    }

    @Test public void snakesPlayedToExactlyHundred() throws Exception {
        table("nour", "سلم وثعبان", "10");
        while ("playing".equals(b.game.optString("status"))) {
            // B only rolls; A rolls by tapping, and after each of A's rolls its position must be
            // above 0.
            if (b.game.optInt("turn") == 1) { b.act("game_roll"); continue; }
            Stub.until(() -> shown().contains("دورك - ارمي النرد"));
            int was = b.moves();
            tap("ارمي النرد 🎲");
            Stub.until(() -> b.moves() > was);
            assertTrue(b.game.optJSONObject("pos").optInt("8f3c3a69fdbe377d") > 0);
        }
        // The game ends with the winner on square 100.
        assertEquals(100, b.game.optJSONObject("pos").optInt(b.game.optString("winner")));
        Stub.until(() -> shown().contains("كسب الجولة"));
    }

    @Test public void stakeAboveTheBalanceIsRefusedBeforeSending() throws Exception {
        enter("omar", "r1");
        stake("إكس أو", "50000");
        // Runs the main looper so the toast from the refused stake is posted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("الكوينز مش كفاية", ShadowToast.getTextOfLatestToast());
        int had = b.states;
        // A game_tick makes the server send a fresh game_state, so lobby reflects the table list
        // after the refusal.
        b.send("game_tick");
        Stub.until(() -> b.states > had);
        // A null lobby shows that no table was opened, because the stake never left the app.
        assertNull(b.lobby);
        assertTrue(shown().contains("ألعاب جماعية"));
    }
}
