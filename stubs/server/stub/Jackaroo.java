/*
 * Stand-in server (stubs/): jackaroo, plain rules. Each seat has four marbles (marble id = seat x
 * 4 + k); `marbles` holds per seat the four steps along that seat's path: -1 in the base, 0-47 on
 * the 48-square track counted from the seat's start square, 48-51 in its home column. Four cards
 * each from a fresh deck whenever the hands are empty. A card (game_play {card: hand index,
 * marble}) moves one of my marbles forward by its value (ace 1 ... jack 11, queen 12, king 13); an
 * ace or a king brings a marble out of the base onto the start square; a marble passing the end of
 * the track goes home, into the deepest free square of its home column. A player whose cards move
 * nothing burns one (game_burn {card}). All four home wins.
 */
package stub;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;

final class Jackaroo extends Game {
    static final int TRACK = 48, HOME = 4;
    static final String[] RANK = {"A", "2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K"};
    int[][] marbles;
    final List<List<Integer>> hands = new ArrayList<>();

    @Override int maxPlayers() { return 4; }

    @Override void begin() {
        marbles = new int[players.size()][4];
        for (int[] m : marbles) java.util.Arrays.fill(m, -1);
        deal();
    }

    void deal() {
        List<Integer> d = Deck.shuffled();
        hands.clear();
        for (int s = 0; s < players.size(); s++) hands.add(new ArrayList<>(in(s) ? d.subList(s * 4, s * 4 + 4) : List.of()));
    }

    /** Where the card takes marble k of the seat, or -2 when it cannot move it. */
    int target(int seat, int k, int card) {
        int r = card % 13, p = marbles[seat][k];
        if (p < 0) return r == 0 || r == 12 ? 0 : -2;
        if (p >= TRACK) return -2;
        if (p + r + 1 < TRACK) return p + r + 1;
        int home = 0;
        for (int q : marbles[seat]) if (q >= TRACK) home++;
        return TRACK + HOME - 1 - home;
    }

    boolean canMove(int seat) {
        for (int c : hands.get(seat)) for (int k = 0; k < 4; k++) if (target(seat, k, c) >= 0) return true;
        return false;
    }

    @Override void act(int seat, String t, ObjectNode f) {
        List<Integer> h = hands.get(seat);
        int i = f.path("card").asInt(-1);
        Fail.check(i >= 0 && i < h.size(), 400, "اختار كارت");
        if ("game_burn".equals(t)) {
            Fail.check(!canMove(seat), 400, "عندك حركة، مينفعش تحرق");
        } else {
            Fail.check("game_play".equals(t), 400, "حركة غلط");
            int m = f.path("marble").asInt(-1), k = m - seat * 4;
            Fail.check(k >= 0 && k < 4 && target(seat, k, h.get(i)) >= 0, 400, "الكارت ده مش بيحرك المرمرة دي");
            marbles[seat][k] = target(seat, k, h.get(i));
            boolean all = true;
            for (int p : marbles[seat]) all &= p >= TRACK;
            if (all) { h.remove(i); win(seat, "line"); return; }
        }
        h.remove(i);
        next();
        boolean empty = true;
        for (List<Integer> x : hands) empty &= x.isEmpty();
        if (empty) deal();
    }

    @Override void quit(int seat) { hands.get(seat).clear(); }

    @Override void state(ObjectNode g) {
        ArrayNode ms = J.a(), counts = J.a();
        for (int[] m : marbles) ms.add(J.a(m[0], m[1], m[2], m[3]));
        for (List<Integer> h : hands) counts.add(h.size());
        g.set("marbles", ms);
        g.set("handCounts", counts);
    }

    @Override void hand(int seat, ObjectNode h) {
        ArrayNode opts = J.a();
        for (int c : hands.get(seat)) {
            ArrayNode moves = J.a();
            for (int k = 0; k < 4; k++) if (target(seat, k, c) >= 0) moves.add(J.o("marble", seat * 4 + k));
            opts.add(J.o("label", RANK[c % 13], "moves", moves));
        }
        h.set("hand", J.a(hands.get(seat)));
        h.set("options", opts);
    }
}
