/*
 * Stand-in server (stubs/): trix, plain rules. Four seats, 13 cards each deal; the deal's king
 * (seat 0, 1, 2, 3 in turn) picks one of his unused contracts with game_bid 1 to 5: 1 king of
 * hearts (-75 to who takes it), 2 queens (-25 each), 3 diamonds (-10 each), 4 tricks (-15 each),
 * 5 trix, and leads. The trick contracts follow the led suit if they can and the highest card of
 * the led suit takes the trick, until the hands are empty. In trix the players lay cards on the
 * suits' ladders, a jack opens one and the next card below or above extends it, or pass ({card:-1})
 * when none fits; the first to empty the hand gets 200, then 150, 100, 50. The game ends after
 * HANDS deals (or once every king used every contract); the best scores win and share the pot. A
 * player leaving ends the game among the others.
 */
package stub;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;

final class Trix extends Game {
    /** The deals of one game (every king using every contract would be 20). */
    static final int HANDS = 4;
    static final String[] CONTRACTS = {"", "kh", "q", "d", "c", "t"};
    static final int[] FINISH = {200, 150, 100, 50};
    List<List<Integer>> hands;
    String phase;
    int hand, king, contract;
    int[] scores = new int[4], delta, taken;
    /** Per suit {lo, hi} in values 2 to 14 (ace), or null before its jack. */
    int[][] ladders;
    final List<List<Integer>> used = new ArrayList<>();
    final List<Integer> finished = new ArrayList<>(), winners = new ArrayList<>();
    final List<int[]> trick = new ArrayList<>();
    ObjectNode lastHand;

    @Override int maxPlayers() { return 4; }

    @Override int minPlayers() { return 4; }

    @Override void begin() {
        for (int i = 0; i < 4; i++) used.add(new ArrayList<>());
        deal();
    }

    void deal() {
        hand++;
        king = (hand - 1) % 4;
        hands = Deck.deal13();
        phase = "choose";
        contract = 0;
        delta = new int[4];
        taken = new int[4];
        ladders = new int[4][];
        finished.clear();
        trick.clear();
        turn = king;
    }

    static int value(int c) { return c % 13 == 0 ? 14 : c % 13 + 1; }

    List<Integer> playable(int seat) {
        List<Integer> l = new ArrayList<>();
        if (!"play".equals(phase) || seat != turn || !playing()) return l;
        if (contract != 5) return Deck.follow(hands.get(seat), trick);
        for (int c : hands.get(seat)) {
            int[] ld = ladders[Deck.suit(c)];
            if (ld == null ? value(c) == 11 : value(c) == ld[0] - 1 || value(c) == ld[1] + 1) l.add(c);
        }
        return l;
    }

    /** The next seat that still holds cards. */
    int holder(int s) {
        for (int i = 1; i <= 4; i++) if (!hands.get((s + i) % 4).isEmpty()) return (s + i) % 4;
        return s;
    }

    @Override void act(int seat, String t, ObjectNode f) {
        if ("game_bid".equals(t)) {
            int b = f.path("bid").asInt();
            Fail.check("choose".equals(phase), 400, "العقد اتختار خلاص");
            Fail.check(b >= 1 && b <= 5 && !used.get(seat).contains(b), 400, "العقد ده اتلعب قبل كده");
            contract = b;
            used.get(seat).add(b);
            phase = "play";
            return;
        }
        Fail.check("game_play".equals(t) && "play".equals(phase), 400, "مش وقت اللعب");
        int c = f.path("card").asInt(-2);
        List<Integer> ok = playable(seat);
        if (c == -1 && contract == 5) {
            Fail.check(ok.isEmpty(), 400, "معاك كارت ينفع");
            turn = holder(seat);
            return;
        }
        Fail.check(ok.contains(c), 400, "الكارت ده مش بينزل");
        hands.get(seat).remove((Integer) c);
        if (contract == 5) {
            int[] ld = ladders[Deck.suit(c)];
            if (ld == null) ladders[Deck.suit(c)] = new int[]{11, 11};
            else if (value(c) < ld[0]) ld[0] = value(c);
            else ld[1] = value(c);
            if (hands.get(seat).isEmpty()) {
                finished.add(seat);
                delta[seat] += FINISH[finished.size() - 1];
            }
            if (finished.size() == 4) endDeal();
            else turn = holder(seat);
            return;
        }
        trick.add(new int[]{seat, c});
        if (trick.size() < 4) { turn = (turn + 1) % 4; return; }
        int w = Deck.taker(trick, -1);
        taken[w]++;
        for (int[] p : trick) {
            if (contract == 1 && p[1] == 25) delta[w] -= 75;
            if (contract == 2 && p[1] % 13 == 11) delta[w] -= 25;
            if (contract == 3 && Deck.suit(p[1]) == 2) delta[w] -= 10;
        }
        if (contract == 4) delta[w] -= 15;
        trick.clear();
        turn = w;
        if (hands.get(w).isEmpty()) endDeal();
    }

    void endDeal() {
        for (int i = 0; i < 4; i++) scores[i] += delta[i];
        lastHand = J.o("contract", CONTRACTS[contract], "scores", J.a(delta[0], delta[1], delta[2], delta[3]));
        boolean all = true;
        for (List<Integer> u : used) all &= u.size() == 5;
        if (hand >= HANDS || all) end();
        else deal();
    }

    /** Ends the game: the best scores among the seats still in win. */
    void end() {
        int top = Integer.MIN_VALUE;
        for (int i = 0; i < 4; i++) if (in(i)) top = Math.max(top, scores[i]);
        for (int i = 0; i < 4; i++) if (in(i) && scores[i] == top) winners.add(i);
        win(winners.get(0), "line");
    }

    @Override List<String> payees() {
        List<String> l = new ArrayList<>();
        for (int s : winners) l.add(players.get(s));
        return l;
    }

    @Override void quit(int seat) { end(); }

    @Override void state(ObjectNode g) {
        ArrayNode lad = J.a(), usedA = J.a();
        for (int[] ld : ladders) lad.add(ld == null ? null : J.o("lo", ld[0], "hi", ld[1]));
        for (List<Integer> u : used) usedA.add(J.a(u));
        ObjectNode tx = J.o("phase", phase, "contract", CONTRACTS[contract], "hand", hand, "hands", HANDS, "king", king,
                "scores", J.a(scores[0], scores[1], scores[2], scores[3]), "used", usedA, "ladders", lad,
                "finished", J.a(finished), "trick", Deck.json(trick), "taken", J.a(taken[0], taken[1], taken[2], taken[3]),
                "winners", J.a(winners));
        if (lastHand != null) tx.set("lastHand", lastHand);
        g.set("tx", tx);
    }

    @Override void hand(int seat, ObjectNode h) {
        h.set("hand", J.a(hands.get(seat)));
        h.set("playable", J.a(playable(seat)));
    }
}
