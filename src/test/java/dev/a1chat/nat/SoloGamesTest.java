/*
 * Robolectric tests for the games tab: inline games run inside SoloActivity, and solitaire, the
 * lion game and fishing open as their own activities. The play helper opens a game and taps
 * through its steps. It then reads the signed result line with delta and checks that the shown
 * balance and the server balance both equal the old balance plus that delta. Other tests cover the
 * lifecycle: leaving before a reply arrives, and the crash counter stopping on destroy. They also
 * cover refused bets and refused moves, and how solitaire, the lion game and fishing reflect
 * server state on screen.
 */
package dev.a1chat.nat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SoloGamesTest {
    @BeforeClass public static void server() throws Exception { Stub.start(); }

    @Before public void signedOut() {
        Api.init(RuntimeEnvironment.getApplication());
        Api.setToken("");
    }

    /**
     * Reads the balance from the server, for comparison with the balance shown on screen.
     */
    static long coins() throws Exception { return Api.call("GET", "/api/me", null).getJSONObject("user").getLong("coins"); }

    /**
     * Builds the exact balance text a game screen shows for v coins, so Screen.find can wait for a
     * given balance.
     */
    static String bal(long v) { return "🪙 " + Page.fmt(v) + " كوين"; }

    /** Signs in and opens the games tab. */
    static SoloActivity solo(String user) throws Exception { return soloScreen(user).get(); }

    static ActivityController<SoloActivity> soloScreen(String user) throws Exception {
        MainActivity main = MainFlowTest.signIn(user, user + "1234");
        Screen.tap(main, "الألعاب");
        // The games tab is built from the intent that the tap recorded, and its controller is
        // returned for lifecycle tests.
        return Robolectric.buildActivity(SoloActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    /** Opens an inline game from its card and waits for its balance. */
    static long game(SoloActivity a, String card) throws Exception {
        // The balance is read before the tap, and the game counts as open once that same balance
        // is on screen.
        long c = coins();
        Screen.tap(a, card);
        Stub.until(() -> Screen.find(a, bal(c)) != null);
        return c;
    }

    static <T extends Activity> T open(SoloActivity a, String card, Class<T> cls) {
        Screen.tap(a, card);
        // The game activity is built from the intent recorded by the card tap.
        return Robolectric.buildActivity(cls, shadowOf(a).getNextStartedActivity()).setup().get();
    }

    /** The result line's delta, or null while none shows. */
    static Long delta(Activity a) {
        for (TextView t : Screen.texts(a)) {
            String s = t.getText().toString();
            // A draw counts as a delta of 0.
            if (s.equals("تعادل")) return 0L;
            Matcher m = Pattern.compile("^([+-][\\d,]+) 🪙").matcher(s);
            // A result line such as "+1,500 🪙" becomes 1500, and "-200 🪙" becomes -200. Commas and
            // a plus sign are stripped, and a minus sign is left for parseLong.
            if (m.find()) return Long.parseLong(m.group(1).replace(",", "").replace("+", ""));
        }
        return null;
    }

    /** Opens the game from its card and taps through; the balance moves by the answer's delta. */
    static void play(String game, String... taps) throws Exception {
        SoloActivity a = solo("omar");
        long before = game(a, game);
        for (String t : taps) {
            // Each step waits until its button appears or a result is already showing. A round can
            // end before every listed tap, and then the remaining taps are skipped.
            Stub.until(() -> Screen.find(a, t) != null || delta(a) != null);
            if (delta(a) == null) Screen.tap(a, t);
        }
        Stub.until(() -> delta(a) != null);
        // For example, a balance of 20000 before the round with a delta of -100 must show and
        // store 19900.
        long after = before + delta(a);
        assertNotNull(Screen.all(a), Screen.find(a, bal(after)));
        assertEquals(after, coins());
    }

    @Test public void wheel() throws Exception { play("عجلة الحظ", "لف العجلة 🎡"); }

    @Test public void slots() throws Exception { play("سلوتس", "لف السلوتس 🎰"); }

    @Test public void dice() throws Exception { play("زهر", "ارمي الزهر 🎲"); }

    @Test public void race() throws Exception { play("سباق", "🏃 متسابق 2"); }

    @Test public void boxes() throws Exception { play("صناديق", "🎁 صندوق 3"); }

    @Test public void hilo() throws Exception { play("أعلى/أقل", "ابدأ جولة 🃏", "أعلى ×"); }

    /**
     * Standing ends the round with the dealt hand.
     */
    @Test public void blackjack() throws Exception { play("21 (بلاك جاك)", "وزّع 🃏", "وقف ✋"); }

    /**
     * Doubling is the second step here, so the delta is taken from the doubled stake.
     */
    @Test public void blackjackDouble() throws Exception { play("21 (بلاك جاك)", "وزّع 🃏", "ضاعف ×2"); }

    @Test public void crash() throws Exception { play("الطيارة", "ابدأ الطيارة 🚀", "اسحب دلوقتي 💰"); }

    /**
     * The bet option is chosen before the round is started.
     */
    @Test public void greedyCat() throws Exception { play("القط الجشع", "🥕 جزر ×3", "ابدأ 🐱"); }

    @Test public void backBeforeTheRoundsReplyKeepsTheMenu() throws Exception {
        SoloActivity a = solo("laila");
        game(a, "أعلى/أقل");
        Screen.tap(a, "ابدأ جولة 🃏");
        // Back is pressed while the round request is still in flight.
        a.onBackPressed();
        // the reply lands after the request thread is done, once the main looper runs
        java.lang.reflect.Field ex = SoloActivity.class.getDeclaredField("executor");
        ex.setAccessible(true);
        ((ExecutorService) ex.get(a)).submit(() -> {}).get();
        shadowOf(Looper.getMainLooper()).idle();
        // The games menu must still be showing after the late reply.
        assertNotNull(Screen.find(a, "عجلة الحظ"));
    }

    @Test public void crashCountStopsWhenTheScreenIsDestroyed() throws Exception {
        ActivityController<SoloActivity> c = soloScreen("omar");
        SoloActivity a = c.get();
        game(a, "الطيارة");
        Screen.tap(a, "ابدأ الطيارة 🚀");
        Stub.until(() -> Screen.find(a, "✈️ ×") != null);
        // The multiplier text is kept so its view can be read after the screen is gone.
        TextView stage = Screen.find(a, "✈️ ×");
        c.pause().stop().destroy();
        String shown = stage.getText().toString();
        Thread.sleep(300);
        // Both real time and looper time move on by 300 ms. Any counter still running would change
        // the text in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(shown, stage.getText().toString());
    }

    @Test public void betOverBalanceIsRefused() throws Exception {
        SoloActivity a = solo("laila");
        game(a, "عجلة الحظ");
        EditText bet = null;
        for (TextView t : Screen.texts(a)) if (t instanceof EditText) bet = (EditText) t;
        // Laila has 20000 coins, so a bet of 20001 is refused on screen with no request.
        bet.setText("20001");
        Screen.tap(a, "لف العجلة 🎡");
        assertNotNull(Screen.find(a, "الكوينز مش كفاية"));
        // Spent elsewhere meanwhile: the screen's balance is stale and the server refuses.
        Api.call("POST", "/api/games/hilo/start", Social.o("bet", 20000));
        bet.setText("50");
        Screen.tap(a, "لف العجلة 🎡");
        // The 50 bet passes the screen's own check but is refused by the server, and the balance
        // stays at 0.
        Stub.until(() -> Screen.find(a, "الكوينز مش كفاية") != null);
        assertEquals(0, coins());
    }

    /** Taps a legal move: an ace to its foundation or a face-up top onto a column; {card, -1 - suit | column}. */
    static int[] move(Solitaire s) {
        // Cards are ints: x % 13 is the rank, with 0 the ace, and x / 13 is the suit. The waste
        // pile is tried first as from -1, then each of the seven columns.
        JSONArray tab = s.view.optJSONArray("tab"), w = s.view.optJSONArray("waste");
        for (int from = -1; from < 7; from++) {
            JSONArray src = from < 0 ? w : tab.optJSONArray(from);
            int x = src.length() > 0 ? src.optInt(src.length() - 1) : -1;
            if (x < 0) continue;
            // An ace goes to its suit's foundation and is reported as -1 - suit. For example, card
            // 13 has suit 1 and gives -2.
            if (x % 13 == 0) {
                Screen.tap(s, Solitaire.label(x)); Screen.tap(s, Solitaire.SUITS[x / 13]);
                return new int[] {x, -1 - x / 13};
            }
            for (int c = 0; c < 7; c++) {
                JSONArray col = tab.optJSONArray(c);
                int t = col.length() > 0 ? col.optInt(col.length() - 1) : -1;
                // A target must be the top of a column, of the other color, and exactly one rank
                // above x.
                if (t >= 0 && Solitaire.red(t) != Solitaire.red(x) && t % 13 == x % 13 + 1) {
                    Screen.tap(s, Solitaire.label(x)); Screen.tap(s, Solitaire.label(t));
                    return new int[] {x, c};
                }
            }
        }
        return null;
    }

    @Test public void solitaireDrawAndMoveShowOnTheBoard() throws Exception {
        Solitaire s = open(solo("omar"), "سوليتير", Solitaire.class);
        Stub.until(() -> s.view != null);
        // The stock shows as a count, and drawing once takes it from 24 to 23.
        Screen.tap(s, "🂠 24");
        Stub.until(() -> Screen.find(s, "🂠 23") != null);
        assertNotNull(Screen.find(s, Solitaire.label(s.view.optJSONArray("waste").optInt(0))));
        int[] mv;
        // While no legal move is on the board, the test draws from the stock, or recycles the
        // waste when the stock is empty. Each time it waits for the move count to rise.
        while ((mv = move(s)) == null) {
            int n = s.view.optInt("moves"), st = s.view.optInt("stock");
            Screen.tap(s, st > 0 ? "🂠 " + st : "↻");
            Stub.until(() -> s.view.optInt("moves") > n);
        }
        int n = s.view.optInt("moves");
        // move only taps the cards, so the test waits for the server to count the move.
        Stub.until(() -> s.view.optInt("moves") > n);
        assertNotNull(Screen.find(s, "حركات: " + (n + 1)));
        JSONArray col = mv[1] < 0 ? null : s.view.optJSONArray("tab").optJSONArray(mv[1]);
        // The moved card must now be the top of its foundation, or the last card of its target
        // column.
        assertEquals(mv[0], mv[1] < 0 ? s.view.optJSONArray("foundTop").optInt(-1 - mv[1]) : col.optInt(col.length() - 1));
    }

    @Test public void solitaireRefusedMoveShowsTheError() throws Exception {
        Solitaire s = open(solo("omar"), "سوليتير", Solitaire.class);
        Stub.until(() -> s.view != null);
        JSONArray tab = s.view.optJSONArray("tab");
        // Column c is searched from 0 for one whose entry at index c is not an ace, because an ace
        // could legally go to a foundation.
        int c = 0;
        while (tab.optJSONArray(c).optInt(c) % 13 == 0) c++;
        String x = Solitaire.label(tab.optJSONArray(c).optInt(c));
        // Putting that non-ace card on the spade foundation must be refused. The error is shown,
        // the move count stays at 0 and the card stays in place.
        Screen.tap(s, x); Screen.tap(s, "♠");
        Stub.until(() -> Screen.find(s, "مايتحطش") != null);
        assertEquals(0, s.view.optInt("moves"));
        assertNotNull(Screen.find(s, x));
    }

    @Test public void lionBetShowsInBetPhaseAndIsRefusedAfter() throws Exception {
        LionActivity l = open(solo("sara"), "الأسد والنمر", LionActivity.class);
        Stub.until(() -> l.lion.state != null);
        // The round opens in its bet phase.
        assertEquals("bet", l.lion.clock().phase);
        Screen.tap(l, "الأسد ×2");
        Stub.until(() -> Screen.find(l, "رهانك: 100") != null);
        // The 100 bet leaves Sara with 19,900 of her 20,000.
        assertEquals(19_900, coins());
        Stub.until(() -> {
            // Each poll advances the looper 25 ms, so the game's clock moves on until the bet
            // phase ends.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            return !l.lion.clock().phase.equals("bet");
        });
        Screen.tap(l, "الأسد ×2");
        // A second bet after the phase ends is refused by a toast, and the earlier 100 bet still
        // shows.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("اتقفل"));
        assertNotNull(Screen.find(l, "رهانك: 100"));
        // the outcome is known during the fight, for the animation, but its line waits for the result
        Stub.until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            return l.lion.resultNow() != null;
        });
        assertEquals("fight", l.lion.clock().phase);
        // During the fight the result is already known to lion, but the result line stays empty.
        assertEquals("", l.resTv.getText().toString());
    }

    @Test public void fishShotReachesServerAndBalanceFollows() throws Exception {
        FishActivity f = open(solo("nour"), "صيد السمك", FishActivity.class);
        long before = coins();
        Stub.until(() -> Screen.find(f, bal(before)) != null);
        Stub.until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (f.sea.shots.isEmpty() && !f.sea.fish.isEmpty()) {
                // k scales the fish's model coordinates to the view's pixels, with FishView.VW as
                // the model width.
                float k = f.sea.getWidth() / (float) FishView.VW;
                FishView.Fish x = f.sea.fish.get(0);
                long t = SystemClock.uptimeMillis();
                // A touch is sent at the first fish only when no shot is in flight, and this
                // repeats until the shown balance moves.
                f.sea.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, (float) x.x * k, (float) x.y * k, 0));
            }
            return Screen.find(f, bal(before)) == null;
        });
        Stub.until(() -> {
            // The screen must then settle on the server's current balance.
            try { return Screen.find(f, bal(coins())) != null; } catch (Exception e) { throw new AssertionError(e); }
        });
    }
}
