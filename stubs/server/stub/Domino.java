/*
 * Stand-in server (stubs/): dominoes, plain rules: the 28 tiles are dealt 7 each, the rest is the
 * pile; a tile is playable when one of its ends matches an open end of the chain (any tile on an
 * empty board); game_draw takes a tile from the pile while nothing is playable, or passes the turn
 * when the pile is empty; an empty hand wins, and when every player passed in a row the fewest pips
 * win. A turn has 30 s (turnLeftMs); on game_tick past that the tile is played for the player as a
 * bot would. Bots play their first playable tile or draw.
 */
package stub;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class Domino extends Game {
    static final long TURN_MS = 30000;
    final List<int[]> board = new ArrayList<>();
    final List<int[]> pile = new ArrayList<>();
    final List<List<int[]>> hands = new ArrayList<>();
    int passes;
    long deadline;

    @Override int maxPlayers() { return 4; }

    @Override void begin() {
        for (int a = 0; a <= 6; a++) for (int b = a; b <= 6; b++) pile.add(new int[]{a, b});
        Collections.shuffle(pile, Db.RND);
        for (int i = 0; i < players.size(); i++) {
            hands.add(new ArrayList<>(pile.subList(0, 7)));
            pile.subList(0, 7).clear();
        }
        deadline = System.currentTimeMillis() + TURN_MS;
    }

    int openL() { return board.isEmpty() ? -1 : board.get(0)[0]; }

    int openR() { return board.isEmpty() ? -1 : board.get(board.size() - 1)[1]; }

    boolean fits(int[] t, int end) { return t[0] == end || t[1] == end; }

    List<Integer> playable(int seat) {
        List<Integer> l = new ArrayList<>();
        List<int[]> h = hands.get(seat);
        for (int i = 0; i < h.size(); i++)
            if (board.isEmpty() || fits(h.get(i), openL()) || fits(h.get(i), openR())) l.add(i);
        return l;
    }

    @Override void next() {
        super.next();
        deadline = System.currentTimeMillis() + TURN_MS;
    }

    @Override void act(int seat, String t, ObjectNode f) {
        if ("game_draw".equals(t)) {
            Fail.check(playable(seat).isEmpty(), 400, "عندك طابة تنفع");
            draw(seat);
            return;
        }
        Fail.check("game_play".equals(t), 400, "حركة غلط");
        int i = f.path("tile").asInt(-1);
        Fail.check(playable(seat).contains(i), 400, "الطابة دي مش بتركب");
        boolean left = "L".equals(f.path("side").asText());
        Fail.check(board.isEmpty() || fits(hands.get(seat).get(i), left ? openL() : openR()), 400, "الطابة دي مش بتركب هنا");
        place(seat, i, left);
    }

    private void draw(int seat) {
        if (!pile.isEmpty()) {
            hands.get(seat).add(pile.remove(pile.size() - 1));
            return;
        }
        if (++passes >= active()) {
            int best = -1, low = Integer.MAX_VALUE;
            for (int s = 0; s < players.size(); s++) {
                int pips = 0;
                for (int[] x : hands.get(s)) pips += x[0] + x[1];
                if (in(s) && pips < low) { low = pips; best = s; }
            }
            win(best, "blocked");
        } else next();
    }

    private void place(int seat, int i, boolean left) {
        int[] t = hands.get(seat).remove(i);
        if (board.isEmpty()) board.add(t);
        else if (left) board.add(0, t[1] == openL() ? t : new int[]{t[1], t[0]});
        else board.add(t[0] == openR() ? t : new int[]{t[1], t[0]});
        passes = 0;
        if (hands.get(seat).isEmpty()) win(seat, "line");
        else next();
    }

    @Override void bot(int seat) {
        List<Integer> p = playable(seat);
        if (p.isEmpty()) { draw(seat); return; }
        int[] t = hands.get(seat).get(p.get(0));
        place(seat, p.get(0), !board.isEmpty() && !fits(t, openR()));
    }

    @Override boolean tick(long now) {
        if (now < deadline) return false;
        bot(turn);
        return true;
    }

    @Override void quit(int seat) { hands.get(seat).clear(); }

    static ArrayNode tiles(List<int[]> l) {
        ArrayNode a = J.a();
        for (int[] t : l) a.add(J.a(t[0], t[1]));
        return a;
    }

    @Override void state(ObjectNode g) {
        ArrayNode counts = J.a();
        for (List<int[]> h : hands) counts.add(h.size());
        g.set("board", tiles(board));
        g.put("openL", openL());
        g.put("openR", openR());
        g.set("handCounts", counts);
        g.put("pileCount", pile.size());
        if (playing()) g.put("turnLeftMs", Math.max(0, deadline - System.currentTimeMillis()));
    }

    @Override void hand(int seat, ObjectNode h) {
        h.set("hand", tiles(hands.get(seat)));
        h.set("playable", J.a(playable(seat)));
    }
}
