/*
 * Stand-in server (stubs/): uno, plain rules. Cards 0-51 are colour x 13 + rank (10 skip, 11
 * reverse, 12 draw two), 52 a wild, 53 a wild draw four; seven each, the first coloured card of
 * the pile opens the discard. A card is playable on the same colour or rank, a wild always (it
 * names its colour); game_draw takes one card and sets `drawn`, then {card:-1} passes; skip,
 * reverse (a skip with two players) and the draws act on the next seat; an empty hand wins. The
 * discard is shuffled back into an empty pile.
 */
package stub;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class Uno extends Game {
    static final int WILD = 52, FOUR = 53;
    final List<Integer> pile = new ArrayList<>();
    final List<Integer> discard = new ArrayList<>();
    final List<List<Integer>> hands = new ArrayList<>();
    int top, color, dir = 1;
    boolean drawn;

    @Override int maxPlayers() { return 4; }

    @Override void begin() {
        for (int c = 0; c <= FOUR; c++) pile.add(c);
        Collections.shuffle(pile, Db.RND);
        for (int i = 0; i < players.size(); i++) {
            hands.add(new ArrayList<>(pile.subList(0, 7)));
            pile.subList(0, 7).clear();
        }
        int i = 0;
        while (pile.get(i) >= WILD) i++;
        top = pile.remove(i);
        color = top / 13;
    }

    boolean fits(int c) { return c >= WILD || c / 13 == color || top < WILD && c % 13 == top % 13; }

    List<Integer> playable(int seat) {
        List<Integer> l = new ArrayList<>();
        if (seat == turn && playing()) for (int c : hands.get(seat)) if (fits(c)) l.add(c);
        return l;
    }

    /** The next seat still in, in the play direction. */
    int after(int s) {
        for (int i = 1; i <= players.size(); i++) {
            int n = Math.floorMod(s + dir * i, players.size());
            if (in(n)) return n;
        }
        return s;
    }

    void take(int seat, int n) {
        for (int i = 0; i < n; i++) {
            if (pile.isEmpty()) {
                pile.addAll(discard);
                discard.clear();
                Collections.shuffle(pile, Db.RND);
            }
            if (!pile.isEmpty()) hands.get(seat).add(pile.remove(pile.size() - 1));
        }
    }

    @Override void act(int seat, String t, ObjectNode f) {
        if ("game_draw".equals(t)) {
            Fail.check(!drawn, 400, "سحبت خلاص، العب أو عدّي");
            take(seat, 1);
            drawn = true;
            return;
        }
        Fail.check("game_play".equals(t), 400, "حركة غلط");
        int c = f.path("card").asInt(-2);
        if (c == -1) {
            Fail.check(drawn, 400, "اسحب الأول");
            drawn = false;
            turn = after(seat);
            return;
        }
        Fail.check(playable(seat).contains(c), 400, "الكارت ده مش بينزل");
        int col = c >= WILD ? f.path("color").asInt(-1) : c / 13;
        Fail.check(col >= 0 && col < 4, 400, "اختار اللون");
        hands.get(seat).remove((Integer) c);
        discard.add(top);
        top = c;
        color = col;
        drawn = false;
        if (hands.get(seat).isEmpty()) { win(seat, "line"); return; }
        int r = c >= WILD ? -1 : c % 13;
        if (r == 11) dir = -dir;
        int next = after(seat);
        if (r == 12) take(next, 2);
        if (c == FOUR) take(next, 4);
        boolean skip = r == 10 || r == 12 || c == FOUR || r == 11 && active() == 2;
        turn = skip ? after(next) : next;
    }

    @Override void quit(int seat) {
        if (seat == turn) drawn = false;
        hands.get(seat).clear();
    }

    @Override void state(ObjectNode g) {
        ArrayNode counts = J.a();
        for (List<Integer> h : hands) counts.add(h.size());
        g.set("uno", J.o("top", top, "color", color, "dir", dir, "pile", pile.size(), "drawn", drawn));
        g.set("handCounts", counts);
    }

    @Override void hand(int seat, ObjectNode h) {
        h.set("hand", J.a(hands.get(seat)));
        h.set("playable", J.a(playable(seat)));
    }
}
