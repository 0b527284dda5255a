/*
 * Stand-in server (stubs/): the solo coin games under /api/games/. Every game takes its bet from the
 * caller's coins, draws its outcome here at random and answers with gamePoints (the balance) and
 * delta (what the game has changed the balance by, so far for a round still open). Rounds of hilo,
 * 21, crash and solitaire are kept by roundId; lion and tiger runs on one round clock for everyone.
 */
package stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.javalin.Javalin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Solo {
    private Solo() {}

    static final long MIN = 10, MAX = 1_000_000;
    static final double[] WHEEL = {0, 0.5, 1, 1.5, 2, 0, 3, 5};
    static final String[] SYMS = {"🍒", "🍋", "🔔", "⭐", "7️⃣"};
    static final int[] TRIPLE = {3, 5, 8, 10, 20};
    /** Greedy cat's foods, as the screen lists them. */
    static final int[] FOODS = {3, 5, 5, 10, 10, 15, 25, 45};
    /** Fish kinds by index, as FishView draws them. */
    static final int[] FISH = {2, 5, 10, 20, 50, 100};

    /** An open round: hilo, bj, crash or solitaire. */
    static final class Round {
        final String id = Db.hex(8), uid, game;
        long bet;
        int card; double hi, lo;                       // hilo
        List<Integer> deck = deck(), player = new ArrayList<>(), dealer = new ArrayList<>(); // bj, solitaire
        double crash, growth; long t0;                 // crash
        List<Integer> waste = new ArrayList<>();       // solitaire: deck is the stock, top last
        List<List<Integer>> tab = new ArrayList<>();
        int[] down = new int[7], found = new int[4];
        int moves;

        Round(ObjectNode u, String game, long bet) {
            uid = u.path("id").asText(); this.game = game; this.bet = bet;
            rounds.put(id, this);
        }
    }

    static final Map<String, Round> rounds = new HashMap<>();

    static List<Integer> deck() {
        List<Integer> d = new ArrayList<>();
        for (int i = 0; i < 52; i++) d.add(i);
        Collections.shuffle(d, Db.RND);
        return d;
    }

    static int rnd(int n) { return Db.RND.nextInt(n); }

    /** Takes a bet in the allowed range from the caller's coins. */
    static long take(ObjectNode u, long bet) {
        Fail.check(bet >= MIN && bet <= MAX, 400, "الرهان من 10 لـ 1,000,000 كوين");
        return Db.addCoins(u, -bet);
    }

    /** Pays out and answers with the fields given, the balance and the net change. */
    static ObjectNode pay(ObjectNode u, long payout, long staked, Object... kv) {
        ObjectNode o = J.o(kv);
        o.put("gamePoints", Db.addCoins(u, payout));
        o.put("delta", payout - staked);
        return o;
    }

    static Round round(Http.Req r, String game) {
        Round x = rounds.get(r.s("roundId"));
        Fail.check(x != null && x.game.equals(game) && x.uid.equals(r.uid()), 404, "الجولة دي مش موجودة");
        return x;
    }

    static String times(double m) { return m == Math.rint(m) ? "×" + (long) m : "×" + m; }

    static double hiloMult(double p) { return Math.max(1.01, Math.floor(96 / p) / 100); }

    static void register(Javalin app) {
        Http.route(app, "GET", "/api/games/config", r -> J.o("minBet", MIN, "maxBet", MAX, "fish", FISH, "foods", FOODS));
        Http.route(app, "POST", "/api/games/wheel", r -> {
            ObjectNode u = r.user(); long b = r.n("bet"); take(u, b);
            double m = WHEEL[rnd(WHEEL.length)];
            return pay(u, Math.round(b * m), b, "label", times(m));
        });
        Http.route(app, "POST", "/api/games/slots", r -> {
            ObjectNode u = r.user(); long b = r.n("bet"); take(u, b);
            int[] s = {rnd(5), rnd(5), rnd(5)};
            long m = s[0] == s[1] && s[1] == s[2] ? TRIPLE[s[0]] : s[0] == s[1] || s[1] == s[2] || s[0] == s[2] ? 1 : 0;
            return pay(u, b * m, b, "reels", J.a(SYMS[s[0]], SYMS[s[1]], SYMS[s[2]]));
        });
        Http.route(app, "POST", "/api/games/dice", r -> {
            ObjectNode u = r.user(); long b = r.n("bet"); take(u, b);
            int y1 = rnd(6) + 1, y2 = rnd(6) + 1, h1 = rnd(6) + 1, h2 = rnd(6) + 1;
            int cmp = Integer.compare(y1 + y2, h1 + h2);
            return pay(u, cmp > 0 ? 2 * b : cmp == 0 ? b : 0, b, "you", J.a(y1, y2), "house", J.a(h1, h2));
        });
        Http.route(app, "POST", "/api/games/race", r -> pick(r, 4, "winner"));
        Http.route(app, "POST", "/api/games/boxes", r -> pick(r, 3, "prize"));

        Http.route(app, "POST", "/api/games/hilo/start", r -> {
            ObjectNode u = r.user(); long b = r.n("bet"); take(u, b);
            Round x = new Round(u, "hilo", b);
            x.card = rnd(13) + 1;
            x.hi = hiloMult((14 - x.card) / 13.0); x.lo = hiloMult(x.card / 13.0);
            return pay(u, 0, b, "roundId", x.id, "card", x.card, "higherMult", x.hi, "lowerMult", x.lo);
        });
        Http.route(app, "POST", "/api/games/hilo/guess", r -> {
            ObjectNode u = r.user(); Round x = round(r, "hilo");
            boolean hi = r.s("guess").equals("higher");
            Fail.check(hi || r.s("guess").equals("lower"), 400, "خمّن أعلى أو أقل");
            rounds.remove(x.id);
            int c2 = rnd(13) + 1;
            boolean win = hi ? c2 >= x.card : c2 <= x.card;
            return pay(u, win ? (long) Math.floor(x.bet * (hi ? x.hi : x.lo)) : 0, x.bet,
                    "card", x.card, "card2", c2, "result", win ? "win" : "lose");
        });

        Http.route(app, "POST", "/api/games/bj/start", r -> {
            ObjectNode u = r.user(); long b = r.n("bet"); take(u, b);
            Round x = new Round(u, "bj", b);
            for (int i = 0; i < 2; i++) { x.player.add(x.deck.remove(0)); x.dealer.add(x.deck.remove(0)); }
            int p = total(x.player), d = total(x.dealer);
            if (p == 21 || d == 21) return bjEnd(u, x, p == d ? "push" : p == 21 ? "blackjack" : "lose");
            return bjView(u, x, "playing", "", 0);
        });
        Http.route(app, "POST", "/api/games/bj/act", r -> {
            ObjectNode u = r.user(); Round x = round(r, "bj");
            String a = r.s("action");
            if (a.equals("double")) {
                Fail.check(x.player.size() == 2, 400, "المضاعفة على أول كارتين بس");
                take(u, x.bet); x.bet *= 2;
            } else Fail.check(a.equals("hit") || a.equals("stand"), 400, "حركة مش معروفة");
            if (!a.equals("stand")) x.player.add(x.deck.remove(0));
            if (total(x.player) > 21) return bjEnd(u, x, "bust");
            if (a.equals("hit")) return bjView(u, x, "playing", "", 0);
            while (total(x.dealer) < 17) x.dealer.add(x.deck.remove(0));
            int p = total(x.player), d = total(x.dealer);
            return bjEnd(u, x, d > 21 || p > d ? "win" : p == d ? "push" : "lose");
        });

        Http.route(app, "POST", "/api/games/crash/start", r -> {
            ObjectNode u = r.user(); long b = r.n("bet"); take(u, b);
            Round x = new Round(u, "crash", b);
            x.crash = Math.min(100, Math.max(1, Math.floor(97 / (1 - Db.RND.nextDouble())) / 100));
            x.growth = (12 + rnd(14)) / 100.0; x.t0 = System.currentTimeMillis();
            return pay(u, 0, b, "roundId", x.id, "growth", x.growth);
        });
        Http.route(app, "POST", "/api/games/crash/cashout", r -> {
            ObjectNode u = r.user(); Round x = round(r, "crash");
            rounds.remove(x.id);
            double m = Math.floor((1 + (System.currentTimeMillis() - x.t0) / 1000.0 * x.growth) * 100) / 100;
            if (m >= x.crash) return pay(u, 0, x.bet, "result", "crash", "crashMult", x.crash);
            return pay(u, (long) Math.floor(x.bet * m), x.bet, "result", "win", "mult", String.format(java.util.Locale.US, "%.2f", m));
        });

        Http.route(app, "POST", "/api/games/greedycat", r -> {
            ObjectNode u = r.user(); JsonNode bets = r.body.path("bets");
            Fail.check(bets.size() == 8, 400, "الرهانات ناقصة");
            long sum = 0; int n = 0; double w = 0;
            for (int i = 0; i < 8; i++) {
                long v = bets.path(i).asLong();
                Fail.check(v >= 0, 400, "رهان غلط");
                sum += v; if (v > 0) n++;
                w += 1.0 / FOODS[i];
            }
            Fail.check(n <= 3, 400, "تقدر تختار 3 أكلات بس");
            take(u, sum);
            // Each food comes up in inverse proportion to what it pays.
            double at = Db.RND.nextDouble() * w; int win = 0;
            while (win < 7 && (at -= 1.0 / FOODS[win]) > 0) win++;
            return pay(u, bets.path(win).asLong() * FOODS[win], sum, "winner", win);
        });

        Http.route(app, "POST", "/api/games/fish/shot", r -> {
            ObjectNode u = r.user(); long b = r.n("bet"); int k = r.body.path("fish").asInt(-1);
            Fail.check(k >= 0 && k < FISH.length, 400, "سمكة مش معروفة");
            take(u, b);
            boolean hit = Db.RND.nextDouble() < 0.9 / FISH[k];
            return pay(u, hit ? b * FISH[k] : 0, b, "hit", hit, "mult", FISH[k]);
        });

        solitaire(app);
        lion(app);
    }

    /** Race and boxes: the pick wins the game's count times the bet. */
    static ObjectNode pick(Http.Req r, int n, String field) {
        ObjectNode u = r.user(); long b = r.n("bet"); int p = r.body.path("pick").asInt(-1);
        Fail.check(p >= 0 && p < n, 400, "اختيار غلط");
        take(u, b);
        int w = rnd(n);
        return pay(u, p == w ? b * n : 0, b, field, w);
    }

    // ── 21 ──
    /** Aces count 11 where that stays within 21; J, Q and K count 10. */
    static int total(List<Integer> cards) {
        int t = 0; boolean ace = false;
        for (int c : cards) { int v = c % 13 + 1; t += Math.min(10, v); ace |= v == 1; }
        return ace && t + 10 <= 21 ? t + 10 : t;
    }

    static ObjectNode bjView(ObjectNode u, Round x, String status, String result, long payout) {
        boolean done = status.equals("done");
        List<Integer> dealer = done ? x.dealer : x.dealer.subList(0, 1);
        return pay(u, payout, x.bet, "roundId", x.id, "status", status, "dealer", dealer, "player", x.player,
                "playerTotal", total(x.player), "dealerTotal", total(dealer),
                "canDouble", !done && x.player.size() == 2 && Db.coins(u) >= x.bet, "result", result);
    }

    static ObjectNode bjEnd(ObjectNode u, Round x, String result) {
        rounds.remove(x.id);
        long pay = result.equals("blackjack") ? x.bet * 5 / 2 : result.equals("win") ? 2 * x.bet : result.equals("push") ? x.bet : 0;
        return bjView(u, x, "done", result, pay);
    }

    // ── Solitaire: Klondike, one card drawn at a time ──
    static final long SOL_BET = 50, SOL_REWARD = 250;

    static void solitaire(Javalin app) {
        Http.route(app, "POST", "/api/games/solitaire/start", r -> {
            ObjectNode u = r.user(); take(u, SOL_BET);
            Round x = new Round(u, "solitaire", SOL_BET);
            for (int c = 0; c < 7; c++) {
                List<Integer> col = new ArrayList<>();
                for (int i = 0; i <= c; i++) col.add(x.deck.remove(x.deck.size() - 1));
                x.tab.add(col); x.down[c] = c;
            }
            return pay(u, 0, SOL_BET, "roundId", x.id, "view", view(x), "bet", SOL_BET, "reward", SOL_REWARD);
        });
        Http.route(app, "POST", "/api/games/solitaire/move", r -> {
            ObjectNode u = r.user(); Round x = round(r, "solitaire");
            JsonNode m = r.body.path("move");
            String type = m.path("type").asText();
            int c;
            switch (type) {
                case "draw":
                    if (x.deck.isEmpty()) {
                        Fail.check(!x.waste.isEmpty(), 400, "مفيش كروت تتسحب");
                        while (!x.waste.isEmpty()) x.deck.add(x.waste.remove(x.waste.size() - 1));
                    } else x.waste.add(x.deck.remove(x.deck.size() - 1));
                    break;
                case "w2f":
                    c = last(x.waste); toFound(x, c); x.waste.remove(x.waste.size() - 1); break;
                case "w2t":
                    c = last(x.waste); fits(x, c, m.path("to")).add(c); x.waste.remove(x.waste.size() - 1); break;
                case "t2f": {
                    int f = col(m.path("from")); c = last(x.tab.get(f)); toFound(x, c); lift(x, f, x.tab.get(f).size() - 1); break;
                }
                case "t2t": {
                    int f = col(m.path("from")), i = m.path("idx").asInt(-1);
                    List<Integer> from = x.tab.get(f);
                    Fail.check(i >= x.down[f] && i < from.size() && col(m.path("to")) != f, 400, "الكارت مش في المكان ده");
                    fits(x, from.get(i), m.path("to")).addAll(lift(x, f, i)); break;
                }
                case "f2t": {
                    int s = m.path("suit").asInt(-1);
                    Fail.check(s >= 0 && s < 4 && x.found[s] > 0, 400, "الأساس ده فاضي");
                    c = s * 13 + x.found[s] - 1; fits(x, c, m.path("to")).add(c); x.found[s]--; break;
                }
                default: throw new Fail(400, "حركة مش معروفة");
            }
            x.moves++;
            boolean won = x.found[0] + x.found[1] + x.found[2] + x.found[3] == 52;
            if (won) rounds.remove(x.id);
            return pay(u, won ? SOL_REWARD : 0, x.bet, "view", view(x), "won", won, "reward", SOL_REWARD);
        });
        Http.route(app, "POST", "/api/games/solitaire/quit", r -> {
            ObjectNode u = r.user(); Round x = round(r, "solitaire");
            rounds.remove(x.id);
            return pay(u, 0, x.bet);
        });
    }

    static int col(JsonNode n) {
        int c = n.asInt(-1);
        Fail.check(c >= 0 && c < 7, 400, "عمود غلط");
        return c;
    }

    static int last(List<Integer> l) {
        Fail.check(!l.isEmpty(), 400, "مفيش كارت هنا");
        return l.get(l.size() - 1);
    }

    static boolean red(int c) { return c / 13 % 2 == 1; }

    static void toFound(Round x, int c) {
        Fail.check(x.found[c / 13] == c % 13, 400, "الكارت ده مايتحطش على الأساس");
        x.found[c / 13]++;
    }

    /** The column a card may go on: a king on an empty one, else one rank under, other colour. */
    static List<Integer> fits(Round x, int c, JsonNode to) {
        List<Integer> col = x.tab.get(col(to));
        int t = col.isEmpty() ? -1 : col.get(col.size() - 1);
        Fail.check(col.isEmpty() ? c % 13 == 12 : red(t) != red(c) && t % 13 == c % 13 + 1, 400, "الكارت ده مايتحطش هنا");
        return col;
    }

    /** Takes the cards from index i of column f and turns up the card they uncover. */
    static List<Integer> lift(Round x, int f, int i) {
        List<Integer> col = x.tab.get(f), run = new ArrayList<>(col.subList(i, col.size()));
        col.subList(i, col.size()).clear();
        if (x.down[f] > 0 && x.down[f] == col.size()) x.down[f]--;
        return run;
    }

    static ObjectNode view(Round x) {
        ArrayNode tab = J.a(), found = J.a();
        for (int c = 0; c < 7; c++) {
            ArrayNode col = tab.addArray();
            for (int i = 0; i < x.tab.get(c).size(); i++) col.add(i < x.down[c] ? -1 : x.tab.get(c).get(i));
        }
        for (int s = 0; s < 4; s++) found.add(x.found[s] > 0 ? s * 13 + x.found[s] - 1 : -1);
        return J.o("stock", x.deck.size(), "waste", x.waste, "foundTop", found, "tab", tab, "moves", x.moves);
    }

    // ── Lion and tiger: one round clock, rounds of betting, fight and result ──
    static final int CYCLE = 27_000, BET = 15_000, FIGHT = 7_000;
    /** The clock starts at the first visit, with LEAD ms of that round's betting left. */
    static final int LEAD = 5_000;
    static long epoch;
    static final Map<Integer, String> outcomes = new HashMap<>();
    /** Stakes not yet settled: round -> user id -> {lion, tiger, tie}. */
    static final Map<Integer, Map<String, ObjectNode>> stakes = new LinkedHashMap<>();
    /** Each user's last settled round: {round, outcome, mine}. */
    static final Map<String, ObjectNode> last = new HashMap<>();

    static long now() {
        long t = System.currentTimeMillis();
        if (epoch == 0) epoch = t - (BET - LEAD);
        return t;
    }

    static int roundAt(long t) { return (int) ((t - epoch) / CYCLE); }

    static String phaseAt(long t) {
        long off = (t - epoch) % CYCLE;
        return off < BET ? "bet" : off < BET + FIGHT ? "fight" : "result";
    }

    /** Drawn once its fight has started: lion or tiger about equally, a tie now and then. */
    static String outcome(int round) {
        return outcomes.computeIfAbsent(round, k -> { int d = rnd(100); return d < 4 ? "tie" : d < 52 ? "lion" : "tiger"; });
    }

    /** Pays every round that has reached its result: lion and tiger x2, tie x30. */
    static void settle(long t) {
        int cur = roundAt(t);
        boolean done = phaseAt(t).equals("result");
        for (var it = stakes.entrySet().iterator(); it.hasNext(); ) {
            var e = it.next();
            if (e.getKey() > cur || e.getKey() == cur && !done) continue;
            String out = outcome(e.getKey());
            for (var s : e.getValue().entrySet()) {
                ObjectNode u = Db.users.get(s.getKey());
                if (u != null) Db.addCoins(u, s.getValue().path(out).asLong() * (out.equals("tie") ? 30 : 2));
                last.put(s.getKey(), J.o("round", e.getKey(), "outcome", out, "mine", s.getValue()));
            }
            it.remove();
        }
    }

    static ObjectNode state(ObjectNode u, long t) {
        settle(t);
        int round = roundAt(t);
        String phase = phaseAt(t), uid = u.path("id").asText();
        ObjectNode mine = stakes.getOrDefault(round, Map.of()).get(uid);
        return J.o("epoch", epoch, "serverNow", t, "cycle", CYCLE, "betMs", BET, "fightMs", FIGHT,
                "phase", phase, "round", round, "outcome", phase.equals("bet") ? null : outcome(round),
                "gamePoints", Db.coins(u), "mine", mine != null ? mine : J.o("lion", 0, "tiger", 0, "tie", 0),
                "last", last.get(uid));
    }

    static void lion(Javalin app) {
        Http.route(app, "POST", "/api/games/lt/state", r -> state(r.user(), now()));
        Http.route(app, "POST", "/api/games/lt/bet", r -> {
            ObjectNode u = r.user(); long t = now(), b = r.n("bet");
            String pick = r.s("pick");
            Fail.check(phaseAt(t).equals("bet"), 400, "الرهان اتقفل، استنى الجولة الجاية");
            Fail.check(pick.equals("lion") || pick.equals("tiger") || pick.equals("tie"), 400, "اختار الأسد أو النمر أو التعادل");
            Fail.check(b >= MIN, 400, "أقل رهان " + MIN + " كوين");
            take(u, b);
            ObjectNode mine = stakes.computeIfAbsent(roundAt(t), k -> new LinkedHashMap<>())
                    .computeIfAbsent(u.path("id").asText(), k -> J.o("lion", 0, "tiger", 0, "tie", 0));
            mine.put(pick, mine.path(pick).asLong() + b);
            return J.o("state", state(u, t), "gamePoints", Db.coins(u));
        });
    }
}
