/*
 * Stand-in server (stubs/): the 52-card deck of tarneeb, trix and jackaroo, as the app draws it:
 * card = suit x 13 + rank, suits spades, hearts, diamonds, clubs, ranks ace, 2 ... 10, jack, queen,
 * king. Deals, and the trick play of tarneeb and trix: follow the led suit if you can, the highest
 * trump takes the trick, or else the highest card of the led suit (the ace high).
 */
package stub;

import com.fasterxml.jackson.databind.node.ArrayNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class Deck {
    private Deck() {}

    static int suit(int c) { return c / 13; }

    /** Strength within a suit: 2 is 1 ... king 12, ace 13. */
    static int power(int c) { return c % 13 == 0 ? 13 : c % 13; }

    static List<Integer> shuffled() {
        List<Integer> d = new ArrayList<>();
        for (int c = 0; c < 52; c++) d.add(c);
        Collections.shuffle(d, Db.RND);
        return d;
    }

    /** Thirteen cards to each of four seats, each hand sorted by suit, then low to high. */
    static List<List<Integer>> deal13() {
        List<Integer> d = shuffled();
        List<List<Integer>> hands = new ArrayList<>();
        for (int s = 0; s < 4; s++) {
            List<Integer> h = new ArrayList<>(d.subList(s * 13, s * 13 + 13));
            h.sort((a, b) -> suit(a) != suit(b) ? suit(a) - suit(b) : power(a) - power(b));
            hands.add(h);
        }
        return hands;
    }

    /** The cards of the hand that may go on the trick (pairs {seat, card}). */
    static List<Integer> follow(List<Integer> hand, List<int[]> trick) {
        if (trick.isEmpty()) return new ArrayList<>(hand);
        List<Integer> l = new ArrayList<>();
        for (int c : hand) if (suit(c) == suit(trick.get(0)[1])) l.add(c);
        return l.isEmpty() ? new ArrayList<>(hand) : l;
    }

    /** The seat that takes the trick; trump -1 for none. */
    static int taker(List<int[]> trick, int trump) {
        int[] best = trick.get(0);
        for (int[] p : trick) {
            boolean pt = suit(p[1]) == trump, bt = suit(best[1]) == trump;
            if (pt && !bt || pt == bt && suit(p[1]) == suit(best[1]) && power(p[1]) > power(best[1])) best = p;
        }
        return best[0];
    }

    /** A trick as the app reads it: [{pi, c}]. */
    static ArrayNode json(List<int[]> trick) {
        ArrayNode a = J.a();
        for (int[] p : trick) a.add(J.o("pi", p[0], "c", p[1]));
        return a;
    }
}
