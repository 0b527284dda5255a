/*
 * Runs uno, tarneeb, trix, jackaroo and the quiz end to end under Robolectric. Seat 0 plays
 * through the app's game dialog in room r1. Each other seat is a P that talks to the stub server
 * over its own socket and keeps the last game state and hand it was sent. table() signs the app
 * in, opens the chosen game, seats the sockets and starts play. Every move then goes through
 * step(), which waits until each socket and the app's GamePanel hold the next move count and a
 * fresh hand, so assertions read a settled state. playOut() repeats step() by turn, and tidy()
 * clears the table for the next test.
 */
package dev.a1chat.nat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Room games II: uno, tarneeb, trix, jackaroo and the quiz at a table of room r1. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class CardGamesTest {
    /**
     * Starts the stub server once for the class; all tests share it, so each must leave room r1
     * without a game.
     */
    @BeforeClass public static void server() throws Exception { Stub.start(); }

    /**
     * A step's action; it may throw, so a tap or a bot move can be passed as a lambda to step()
     * and playOut().
     */
    interface Act { void run() throws Exception; }

    /** Another seated player over the app's own socket client, keeping the latest game and hand. */
    static final class P {
        /**
         * This player's own socket, closed in tidy() after the game is cleared.
         */
        final Ws w;
        final int seat;
        /**
         * Written only by the socket listener and polled from the test thread through Stub.until,
         * hence volatile; game becomes null when a game_state carries no game object.
         */
        volatile JSONObject game, hand;
        /**
         * Counts game_hand events, so step() can tell that a new hand arrived even when its
         * content repeats.
         */
        volatile int hands;
        /**
         * coins is the last balance seen; staked is the balance right after joining, the baseline
         * the payout checks add to.
         */
        volatile long coins, staked;
        /**
         * Set by the server's reply carrying id 0, the id the join message is sent with.
         */
        volatile boolean joined;
        /**
         * Request id counter; send() pre-increments it, so requests go out as 101, 102 and so on
         * and never reuse the join's 0.
         */
        int id = 100;

        /**
         * Logs in over HTTP with the name plus 1234 as password, opens the socket with the token
         * and joins r1, blocking until the join is answered, so a constructed P is already in the
         * room.
         */
        P(String user, int seat) throws Exception {
            this.seat = seat;
            String token = Api.call("POST", "/api/auth/login", Social.o("username", user, "password", user + "1234")).optString("token");
            w = new Ws(new Ws.Listener() {
                public void onText(String s) {
                    try {
                        JSONObject m = new JSONObject(s), d = m.optJSONObject("data");
                        if (m.optInt("id", -1) == 0) joined = true;
                        // A balance may arrive as a top-level field of any message or as the data
                        // of a coins event; either one updates coins.
                        if (m.has("coins")) coins = m.optLong("coins");
                        if ("coins".equals(m.optString("ev"))) coins = d.optLong("coins");
                        if ("game_state".equals(m.optString("ev"))) game = d.optJSONObject("game");
                        if ("game_hand".equals(m.optString("ev"))) { hand = d; hands++; }
                    } catch (Exception ignored) {}
                }
                public void onClose() {}
            });
            w.connect("/ws?token=" + token);
            w.sendText("{\"t\":\"join\",\"id\":0,\"roomId\":\"r1\"}");
            Stub.until(() -> joined);
        }

        /**
         * Builds the message from key/value pairs, then adds its type t and the next id; a JSON
         * error becomes an AssertionError, so callers need no checked exception.
         */
        void send(String t, Object... kv) {
            try { w.sendText(Social.o(kv).put("t", t).put("id", ++id).toString()); } catch (org.json.JSONException e) { throw new AssertionError(e); }
        }

        /**
         * Reads an array such as playable or options from the last hand; a hand must already have
         * arrived.
         */
        JSONArray mine(String k) { return hand.optJSONArray(k); }
    }

    private ActivityController<RoomActivity> room;
    /**
     * Socket players in seat order: ps.get(i) sits in seat i + 1, since seat 0 is the app.
     */
    private final List<P> ps = new ArrayList<>();

    @Before public void signedOut() {
        Api.init(RuntimeEnvironment.getApplication());
        Api.setToken("");
        // a fresh app has no quiz redraw pending; the static outlives a test's looper
        Cards.timer = false;
    }

    /**
     * Runs after every test, failed ones too, so that room r1 ends with no game for the next test.
     */
    @After public void tidy() throws Exception {
        // the game ends as the others leave; a table opened and closed clears it from the room
        for (P p : ps) p.send("game_leave");
        if (!ps.isEmpty()) {
            // The leaves have ended play once the first socket sees no game, or a game that is no
            // longer playing.
            Stub.until(() -> ps.get(0).game == null || !"playing".equals(ps.get(0).game.optString("status")));
            // Reached only when a finished game still sits on the table; the start and cancel pair
            // replaces it, and the wait below holds until the room reports no game at all.
            if (ps.get(0).game != null) {
                ps.get(0).send("game_start", "game", "uno", "bet", 10, "mode", "online");
                ps.get(0).send("game_cancel");
                Stub.until(() -> ps.get(0).game == null);
            }
        }
        // Sockets close only after the cleanup above, which still reads their messages.
        for (P p : ps) p.w.close();
        // App.gameDlg is static, so it is dismissed here rather than left for the next test's
        // has() and tap() to search.
        if (App.gameDlg != null) App.gameDlg.dismiss();
        if (room != null) room.pause().stop().destroy();
    }

    // ----- the table, and waiting for every move to reach everyone -----

    /** nour opens a table of the game from the room's game menu; the others join by socket; nour begins. */
    void table(String label, int n) throws Exception {
        // Seats 1 to n - 1 come from a list of three names, so n must be 2 to 4; each P is already
        // in the room before the app opens it.
        for (int i = 1; i < n; i++) ps.add(new P(new String[]{"sara", "omar", "laila"}[i - 1], i));
        MainActivity main = MainFlowTest.signIn("nour", "nour1234");
        Screen.tap(main, "سهرة الأصحاب");
        // The room is built from the intent MainActivity started on the tap, so it gets the same
        // extras a real launch would.
        room = Robolectric.buildActivity(RoomActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        Stub.until(() -> Screen.find(room.get(), "قعدة صوت") != null);
        Screen.tap(room.get(), "🎮");
        tap(label);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Stub.until(() -> has("ابدأ اللعبة"));
        for (P p : ps) {
            p.send("game_join");
            // Joins go one at a time. Each one waits until the player has a balance and the app's
            // lobby lists seat + 1 players, so seats fill in order and the app has seen every join
            // before the start.
            Stub.until(() -> p.coins > 0 && panel().lobby != null && panel().lobby.optJSONArray("players").length() == p.seat + 1);
            p.staked = p.coins;
        }
        // The start should produce the state with move count 0, so m is given as -1 rather than
        // read from the game.
        step(() -> tap("ابدأ اللعبة 🚀"), -1);
    }

    /** The room's game panel, read to know when the app has taken in a state. */
    GamePanel panel() {
        try {
            // gamePanel is a private field of RoomActivity, reached by reflection; only its game,
            // hand and lobby are read.
            java.lang.reflect.Field f = RoomActivity.class.getDeclaredField("gamePanel");
            f.setAccessible(true);
            return (GamePanel) f.get(room.get());
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }

    /**
     * The game as the first socket player last saw it; after a step() it matches the app's.
     */
    JSONObject game() { return ps.get(0).game; }

    /** Runs one action and waits until the sockets and the app all hold the state after it, each with its new hand. */
    void step(Act act) throws Exception { step(act, game().optInt("moves")); }

    /**
     * m is the move count before the action, and the wait is for m + 1 everywhere. Example: at
     * moves 4, the step ends once every socket and the panel show moves 5, each socket's hands
     * counter has grown, and the panel holds a hand object other than the earlier one.
     */
    void step(Act act, int m) throws Exception {
        GamePanel gp = panel();
        // Compared by reference: a different object means the app took in a new game_hand, even if
        // its content is the same.
        JSONObject was = gp.hand;
        int[] hs = new int[ps.size()];
        // Counters are read before the action, so a hand that arrives while it runs still counts.
        for (int i = 0; i < hs.length; i++) hs[i] = ps.get(i).hands;
        act.run();
        Stub.until(() -> {
            for (int i = 0; i < hs.length; i++)
                if (ps.get(i).game == null || ps.get(i).game.optInt("moves") != m + 1 || ps.get(i).hands <= hs[i]) return false;
            return gp.game != null && gp.game.optInt("moves") == m + 1 && gp.hand != null && gp.hand != was;
        });
    }

    /** Plays until the game ends: nour (seat 0) through the app's screen, the others by their offered moves. */
    void playOut(Act app, java.util.function.Consumer<P> bot) throws Exception {
        // Each pass is one step(); turn t above 0 maps to ps.get(t - 1), the socket player in that
        // seat.
        while ("playing".equals(game().optString("status"))) {
            int t = game().optInt("turn");
            step(t == 0 ? app : () -> bot.accept(ps.get(t - 1)));
        }
    }

    // ----- what the game dialog shows -----

    static List<TextView> texts() { return Screen.texts(App.gameDlg.getWindow().getDecorView(), new ArrayList<>()); }

    /**
     * Searches only shown TextViews in the game dialog, by substring.
     */
    static boolean has(String part) {
        for (TextView t : texts()) if (t.isShown() && t.getText().toString().contains(part)) return true;
        return false;
    }

    static void tap(String text) {
        View v = null;
        // An exact match wins over a partial one. The first text containing the label is kept
        // until an equal text is found, and a later equal text replaces an earlier one. Example:
        // with texts "17" then "7", tap("7") takes "17" first, then "7".
        for (TextView t : texts()) if (t.isShown() && (t.getText().toString().equals(text) || v == null && t.getText().toString().contains(text))) v = t;
        if (v == null) throw new AssertionError("no \"" + text + "\" in the game");
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
    }

    /**
     * Visits every child, adding views that are instances of c and shown; a child of a hidden
     * parent is not shown, so it is left out too.
     */
    static <T extends View> List<T> views(Class<T> c, View v, List<T> out) {
        if (c.isInstance(v) && v.isShown()) out.add(c.cast(v));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(c, ((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    static <T extends View> List<T> views(Class<T> c) { return views(c, App.gameDlg.getWindow().getDecorView(), new ArrayList<>()); }

    static <T extends View> List<T> tappable(Class<T> c) {
        List<T> l = views(c);
        // Keeps views with a click listener whose class is exactly c; subclasses drop out, so
        // tappable(View.class) finds only plain clickable Views.
        l.removeIf(v -> !v.hasOnClickListeners() || v.getClass() != c);
        return l;
    }

    /** The 52-deck cards of the given width on the table (46 the trick, 42 the hand). */
    static List<Integer> cards(int wDp) {
        List<Integer> l = new ArrayList<>();
        for (UnoViews.C52 c : views(UnoViews.C52.class)) if (c.wDp == wDp) l.add(c.c);
        return l;
    }

    static void winnerShown(String line) {
        assertTrue(line + " in:\n" + texts(), has(line));
    }

    String winnerName() {
        JSONArray ids = game().optJSONArray("players");
        // Matches the winner id against players and takes the display name at the same index in
        // playersInfo; "?" when none matches, which makes the shown-line check fail.
        for (int i = 0; i < ids.length(); i++)
            if (ids.optString(i).equals(game().optString("winner"))) return game().optJSONArray("playersInfo").optJSONObject(i).optString("displayName");
        return "?";
    }

    // ----- uno -----

    /** nour's move: the first raised card (a colour for a wild), else draw, else pass; the card laid or -1. */
    int unoApp() {
        List<UnoViews.Card> ok = tappable(UnoViews.Card.class);
        // No clickable card means nothing can be laid: pass if the pass label shows, else draw.
        if (ok.isEmpty()) { tap(has("عدّي") ? "عدّي" : "السحب"); return -1; }
        ok.get(0).performClick();
        // Cards numbered 52 and up need a colour, chosen by clicking the first clickable plain
        // View after the card.
        if (ok.get(0).c >= 52) tappable(View.class).get(0).performClick();
        return ok.get(0).c;
    }

    /**
     * Socket seat's uno move: the first playable card (colour 2 for any card that needs one), else
     * a draw if none was drawn this turn, else a pass sent as card -1; returns the card laid or
     * -1.
     */
    static int unoBot(P p) {
        JSONArray ok = p.mine("playable");
        if (ok.length() > 0) p.send("game_play", "card", ok.optInt(0), "color", 2);
        else if (!p.game.optJSONObject("uno").optBoolean("drawn")) p.send("game_draw");
        else p.send("game_play", "card", -1);
        return ok.length() > 0 ? ok.optInt(0) : -1;
    }

    /**
     * The pile's top is the Card view drawn 70 dp wide; -1 when none is shown.
     */
    int discard() { for (UnoViews.Card c : views(UnoViews.Card.class)) if (c.wDp == 70) return c.c; return -1; }

    @Test public void unoCardsLaidFromBothSeatsShowOnThePile() throws Exception {
        table("🔴 أونو", 2);
        // Runs until each seat has laid at least one card; a draw or pass lays nothing, and the
        // loop just takes the next turn.
        for (int[] laid = {-1, -1}; laid[0] < 0 || laid[1] < 0; ) {
            boolean mine = game().optInt("turn") == 0;
            int[] c = {-1};
            // mine is fixed before the step because the turn moves on; c is an array so the lambda
            // can hand back the card laid.
            step(() -> c[0] = mine ? unoApp() : unoBot(ps.get(0)));
            if (c[0] >= 0) {
                // The pile the app shows must be the card just laid, whether the app or the socket
                // laid it.
                assertEquals(c[0], discard());
                laid[mine ? 0 : 1] = c[0];
            }
        }
    }

    @Test public void unoDrawThenPassHandsTheTurnOn() throws Exception {
        table("🔴 أونو", 2);
        step(() -> tap("السحب"));
        assertTrue(has("العبه أو عدّي · فاضل 8 كروت معاك"));
        step(() -> tap("عدّي"));
        assertTrue(has("استنى سارة"));
        // The pass moved the turn to seat 1, the socket player.
        assertEquals(1, game().optInt("turn"));
    }

    @Test public void unoPlayedOutShowsItsWinner() throws Exception {
        table("🔴 أونو", 2);
        playOut(this::unoApp, CardGamesTest::unoBot);
        winnerShown("🏆 " + winnerName() + " كسب أونو");
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) public void seatTableDrawsItsViewsWhereTheyAreLaidOut() {
        UnoViews.Mid t = new UnoViews.Mid(RuntimeEnvironment.getApplication());
        t.pad = 40;
        View tag = new View(t.getContext());
        tag.setBackgroundColor(0xFF00FF00);
        t.addAt(tag, 50, 50);
        tag.getLayoutParams().width = tag.getLayoutParams().height = 20;
        t.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        t.layout(0, 0, 300, 200);
        Bitmap shot = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        t.draw(new Canvas(shot));
        // x 150 is the middle of the 300 width and tag.getTop() + 10 the middle of the tag's 20
        // height, so the pixel is green only if the tag is drawn where layout put it.
        assertEquals(0xFF00FF00, shot.getPixel(150, tag.getTop() + 10));
    }

    // ----- tarneeb: nour bids 7 and names clubs, the others pass; nour's team takes what it can, the other plays low -----

    static boolean over(int c, int b, int trump) { return c / 13 == trump && b / 13 != trump || c / 13 == b / 13 && (c + 12) % 13 > (b + 12) % 13; }

    /** Seats 0 and 2 lead their best card and take a trick the other team holds as cheaply as they can; 1 and 3 play low. */
    static int tnCard(JSONObject tn, JSONArray ok, int seat) {
        JSONArray tr = tn.optJSONArray("trick");
        // by starts at 1, so an empty trick counts as held by the other team and seats 0 and 2 go
        // on to choose a lead; pick defaults to the first playable card.
        int trump = tn.optInt("trump"), best = -1, by = 1, pick = ok.optInt(0);
        for (int i = 0; i < tr.length(); i++) {
            int c = tr.optJSONObject(i).optInt("c");
            // over() holds when c is trump against a non-trump, or the same suit with a higher
            // rank; suit is c / 13 and rank (c + 12) % 13, so the card with c % 13 == 0 ranks
            // highest. The loop leaves best as the trick's winning card and by as the seat that
            // laid it.
            if (best < 0 || over(c, best, trump)) { best = c; by = tr.optJSONObject(i).optInt("pi"); }
        }
        // Seats 1 and 3, and a team-0 seat whose side already holds the trick, play the first
        // playable card.
        if (seat % 2 == 1 || by % 2 == 0) return pick;
        // Scanning from the end, pick moves to any card that qualifies against it or the trick.
        // Leading, it ends on the strongest card, with trump scored 13 above any rank. Otherwise
        // it ends on the earliest listed card that beats best. Example: trump 0, best 15 (rank 1),
        // ok [14, 16, 3]: 3 beats as trump, 16 (rank 2) beats, 14 (rank 0) does not, so 16 is
        // played.
        for (int i = ok.length() - 1; i >= 0; i--) {
            int c = ok.optInt(i);
            if (best < 0 ? (c / 13 == trump ? 13 : 0) + (c + 12) % 13 > (pick / 13 == trump ? 13 : 0) + (pick + 12) % 13 : over(c, best, trump)) pick = c;
        }
        return pick;
    }

    /**
     * Reads the phase from the prompt on screen: bid 7, name clubs, or else play the card tnCard
     * picks for seat 0.
     */
    void tnApp() {
        if (has("دورك تزايد")) tap("7");
        else if (has("اختار الحكم")) tap("♣");
        else {
            // Uses the panel's own state, since the hand is seat 0's.
            int c = tnCard(panel().game.optJSONObject("tn"), panel().hand.optJSONArray("playable"), 0);
            for (UnoViews.C52 v : tappable(UnoViews.C52.class)) if (v.c == c) v.performClick();
        }
    }

    /**
     * Socket seats always pass in the bid (bid 0), then play by tnCard for their own seat.
     */
    static void tnBot(P p) {
        if ("bid".equals(p.game.optJSONObject("tn").optString("phase"))) p.send("game_bid", "bid", 0);
        else p.send("game_play", "card", tnCard(p.game.optJSONObject("tn"), p.mine("playable"), p.seat));
    }

    @Test public void tarneebBidTrumpAndCardsShowOnTheTable() throws Exception {
        table("🂡 طرنيب", 4);
        step(() -> tap("7"));
        assertTrue(has("نور (انت) · 7"));
        // After the app bids 7, seats 1 to 3 pass in order, which leaves the app to name trump.
        step(() -> ps.get(0).send("game_bid", "bid", 0));
        assertTrue(has("سارة · باس"));
        step(() -> ps.get(1).send("game_bid", "bid", 0));
        step(() -> ps.get(2).send("game_bid", "bid", 0));
        step(() -> tap("♣"));
        assertTrue(has("المزايدة 7 ♣ · نور"));
        List<UnoViews.C52> ok = tappable(UnoViews.C52.class);
        step(() -> ok.get(0).performClick());
        // answer is read once the lead has settled, so it is seat 1's first playable card, the
        // card tnBot sends for an odd seat.
        int led = ok.get(0).c, answer = ps.get(0).mine("playable").optInt(0);
        step(() -> tnBot(ps.get(0)));
        // Cards 46 dp wide are the trick, in the order laid.
        assertEquals(Arrays.asList(led, answer), cards(46));
    }

    @Test public void tarneebAllPassingDealsAgain() throws Exception {
        table("🂡 طرنيب", 4);
        step(() -> tap("باس"));
        for (P p : ps) step(() -> p.send("game_bid", "bid", 0));
        // Four passes redeal: bidding round 2 waits on seat 1, and no pass mark from round 1
        // remains.
        assertTrue(has("مزايدة · جولة 2") && has("استنى سارة يزايد"));
        assertTrue(!has("· باس"));
    }

    @Test public void leavingTarneebGivesTheGameAndPotToTheOtherTeam() throws Exception {
        table("🂡 طرنيب", 4);
        tap("انسحب");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the leave ends the game at once; the games menu text shows the dialog is back
        // at the menu.
        Stub.until(() -> "done".equals(game().optString("status")) && has("ألعاب جماعية بالكوينز"));
        assertEquals(1, game().optJSONObject("tn").optInt("winnerTeam"));
        // Example: four stakes of 50 make a pot of 200, 190 after 5%, so seats 1 and 3 each end 95
        // above their balance after joining, and seats 0 and 2 end level with it.
        for (P p : ps) Stub.until(() -> p.coins == p.staked + (p.seat % 2 == 1 ? 95 : 0));
    }

    @Test public void tarneebPlayedToTheTargetShowsTheWinningTeam() throws Exception {
        table("🂡 طرنيب", 4);
        playOut(this::tnApp, CardGamesTest::tnBot);
        JSONObject tn = game().optJSONObject("tn");
        int team = tn.optInt("winnerTeam");
        // Play stops only once a team's score has reached the target.
        assertTrue(tn.optJSONArray("scores").optInt(team) >= tn.optInt("target"));
        winnerShown(team == 0 ? "فريقك كسب!" : "الخصم كسب");
        // the pot of 4 x 50, less 5%, goes half to each partner
        for (P p : ps) assertEquals(p.staked + (p.seat % 2 == team ? 95 : 0), p.coins);
    }

    // ----- trix: nour as king takes trix, the others their first free contract; everyone plays the first card that fits, or passes -----

    void txApp() {
        // The king prompt comes first; the contract is picked by its label in Cards.CS.
        if (has("انت الملك")) { tap(Cards.CS[5]); return; }
        List<UnoViews.C52> ok = tappable(UnoViews.C52.class);
        if (ok.isEmpty()) tap("باس"); else ok.get(0).performClick();
    }

    static void txBot(P p) {
        JSONObject tx = p.game.optJSONObject("tx");
        JSONArray ok = p.mine("playable");
        // c becomes the smallest number from 1 whose text does not occur in the seat's used list
        // as JSON text; it is sent as the contract only in the choose phase.
        int c = 1;
        while (tx.optJSONArray("used").optJSONArray(p.seat).toString().contains("" + c)) c++;
        if ("choose".equals(tx.optString("phase"))) p.send("game_bid", "bid", c);
        else p.send("game_play", "card", ok.length() > 0 ? ok.optInt(0) : -1);
    }

    @Test public void trixContractAndCardsShowOnTheTable() throws Exception {
        table("🃏 تركس", 4);
        step(() -> tap(Cards.CS[4]));
        assertTrue(has("الملك: نور · العقد: اللمّة"));
        List<UnoViews.C52> ok = tappable(UnoViews.C52.class);
        step(() -> ok.get(0).performClick());
        int led = ok.get(0).c, answer = ps.get(0).mine("playable").optInt(0);
        step(() -> txBot(ps.get(0)));
        assertEquals(Arrays.asList(led, answer), cards(46));
    }

    @Test public void trixPlayedThroughItsDealsShowsTheWinners() throws Exception {
        table("🃏 تركس", 4);
        playOut(this::txApp, CardGamesTest::txBot);
        JSONObject tx = game().optJSONObject("tx");
        // Play stops only after the last deal, when the deal counter hand equals the deal count
        // hands.
        assertEquals(tx.optInt("hands"), tx.optInt("hand"));
        winnerShown("🏆 " + winnerName());
        winnerShown("كسب التركس");
    }

    // ----- jackaroo: the first card with a move and its first marble, else a burn -----

    /** nour's move through the screen: the marble moved, or -1 for a burn. */
    int jkApp() throws Exception {
        List<Cards.JkCard> cs = views(Cards.JkCard.class);
        // Card views and options share indexes: option i holds the moves of the i-th card shown.
        JSONArray opts = panel().hand.optJSONArray("options");
        for (int i = 0; i < cs.size(); i++) {
            JSONArray mv = opts.optJSONObject(i).optJSONArray("moves");
            if (mv.length() == 0) continue;
            // A card with a move must be drawn at full opacity.
            assertEquals(1f, cs.get(i).getAlpha(), 0);
            cs.get(i).performClick();
            int m = mv.optJSONObject(0).optInt("marble");
            // After the card, the marble of its first move is chosen by touching the board where
            // that marble is drawn.
            touch(board(), m);
            return m;
        }
        // With no card able to move, tapping the first card burns it.
        cs.get(0).performClick();
        return -1;
    }

    /**
     * Same choice over the socket: card i with its first move's marble, else burn card 0.
     */
    static int jkBot(P p) {
        JSONArray o = p.mine("options");
        for (int i = 0; i < o.length(); i++) {
            JSONArray mv = o.optJSONObject(i).optJSONArray("moves");
            if (mv.length() > 0) { p.send("game_play", "card", i, "marble", mv.optJSONObject(0).optInt("marble")); return mv.optJSONObject(0).optInt("marble"); }
        }
        p.send("game_burn", "card", 0);
        return -1;
    }

    static JackarooBoard board() throws Exception {
        // Waits for layout, so that spot() gives positions on a sized board.
        Stub.until(() -> views(JackarooBoard.class).get(0).getWidth() > 0);
        return views(JackarooBoard.class).get(0);
    }

    static void touch(View v, int marble) throws Exception {
        float[] at = ((JackarooBoard) v).spot(marble);
        // A down and an up at the same point make a tap on the marble's spot.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, at[0], at[1], 0));
    }

    @Test public void jackarooMarblesMovedFromBothSeatsMoveOnTheBoard() throws Exception {
        table("🃏 جاكارو", 2);
        for (boolean[] moved = {false, false}; !moved[0] || !moved[1]; ) {
            boolean mine = game().optInt("turn") == 0;
            int[] m = {-1};
            float[][] was = new float[8][];
            // Spots of marbles 0 to 7 are read before the step; the moved marble's spot is then
            // compared with its own earlier one as "x,y" text.
            for (int i = 0; i < 8; i++) was[i] = board().spot(i);
            step(() -> m[0] = mine ? jkApp() : jkBot(ps.get(0)));
            if (m[0] >= 0) {
                assertNotEquals(was[m[0]][0] + "," + was[m[0]][1], board().spot(m[0])[0] + "," + board().spot(m[0])[1]);
                moved[mine ? 0 : 1] = true;
            }
        }
    }

    @Test public void jackarooPlayedHomeShowsItsWinner() throws Exception {
        table("🃏 جاكارو", 2);
        playOut(this::jkApp, CardGamesTest::jkBot);
        winnerShown("🏆 الفائز: " + winnerName() + " كسب 🪙 100");
    }

    // ----- quiz: nour answers right, sara wrong -----

    String[] answers() throws Exception {
        // Finds the current question in the stub's seed file by its text; a is the index of the
        // right option.
        JSONObject q = game().optJSONObject("quiz");
        JSONArray seed = new JSONObject(Files.readString(Path.of("stubs/seed.json"))).getJSONArray("quiz");
        for (int i = 0; i < seed.length(); i++)
            if (seed.getJSONObject(i).getString("q").equals(q.optString("q"))) {
                JSONArray o = seed.getJSONObject(i).getJSONArray("o");
                int a = seed.getJSONObject(i).getInt("a");
                // Returns the right option's text for the screen tap and a wrong option's index
                // for the socket, the one after a with wrap-around. Example: 4 options with a = 3
                // give 0.
                return new String[]{o.getString(a), String.valueOf((a + 1) % o.length())};
            }
        throw new AssertionError("not a seeded question");
    }

    /** Both answer, which reveals the answer. */
    void answerBoth() throws Exception {
        String[] a = answers();
        // Seat 0 answers right through the screen and seat 1 wrong by index over the socket; the
        // second answer reveals the right one.
        step(() -> tap(a[0]));
        step(() -> ps.get(0).send("game_play", "card", Integer.parseInt(a[1])));
    }

    @Test public void quizAnswersFromBothSeatsScoreTheRightOne() throws Exception {
        table("🧠 مسابقة", 2);
        String[] a = answers();
        step(() -> tap(a[0]));
        // After one answer the app marks it and counts 1 of 2 answered.
        assertTrue(has("✓") && has("(1/2)"));
        step(() -> ps.get(0).send("game_play", "card", Integer.parseInt(a[1])));
        assertTrue(has("✅ إجابة صح!") && has("+10"));
    }

    /** The countdown runs on the app's clock between the states (which come every 2.5 s). */
    @Test public void quizCountdownRunsBetweenStates() throws Exception {
        table("🧠 مسابقة", 2);
        assertTrue(has("⏱ 15"));
        Thread.sleep(2000);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        // About 2.6 s pass after the start at 15, so the count should read near 12; the bounds 10
        // to 13 allow for timing, and left stays 99 if no countdown is shown.
        int left = 99;
        for (TextView t : texts()) if (t.getText().toString().startsWith("⏱ ")) left = Integer.parseInt(t.getText().toString().substring(2));
        assertTrue("⏱ " + left, left <= 13 && left >= 10);
    }

    @Test public void quizPlayedThroughItsQuestionsShowsItsWinner() throws Exception {
        table("🧠 مسابقة", 2);
        while ("playing".equals(game().optString("status"))) {
            answerBoth();
            int m = game().optInt("moves");
            // Once both have answered, a tick goes out every 300 ms until the move count changes,
            // moving to the next question or the end; m is passed so step() waits for exactly that
            // one move.
            step(() -> { while (game().optInt("moves") == m) { ps.get(0).send("game_tick"); Thread.sleep(300); } }, m);
        }
        // Five questions were played, and seat 0, right every time, wins.
        assertEquals(5, game().optJSONObject("quiz").optInt("total"));
        winnerShown("🏆 نور كسب");
        winnerShown("مبروك! 🎉");
        // with no leave in a quiz, the finished game goes by itself and the games menu is back
        Stub.until(() -> game() == null && has("🧠 مسابقة"));
    }
}
