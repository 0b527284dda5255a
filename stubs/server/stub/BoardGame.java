/*
 * Stand-in server (stubs/): the two-player board games (ttt, c4, chess, checkers) as GamePanel's
 * BoardGameView shows them: `bg{board, win, last{f,t}, check, turnCol, draw, reason}` in the state,
 * `moves:[{f?, t, c?}]` in the hand of the seat to move. Seat 0 plays "w", seat 1 "b".
 */
package stub;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

abstract class BoardGame extends Game {
    String[] board;
    final List<Integer> win = new ArrayList<>();
    int lastF = -1, lastT = -1;

    /** The moves open to the seat now, derived from the board: {t} or {f, t[, c]}. */
    abstract List<ObjectNode> moves(int seat);

    /** Applies a move of moves(seat); ends the game when it is won, else the turn passes. */
    abstract void apply(int seat, ObjectNode m);

    static String col(int seat) { return seat == 0 ? "w" : "b"; }

    void empty(int cells) {
        board = new String[cells];
        Arrays.fill(board, "");
    }

    @Override void act(int seat, String t, ObjectNode f) {
        Fail.check("game_play".equals(t), 400, "حركة غلط");
        for (ObjectNode m : moves(seat)) {
            if (m.path("t").asInt() != f.path("to").asInt(-1)) continue;
            if (m.has("f") && m.path("f").asInt() != f.path("from").asInt(-1)) continue;
            lastF = m.path("f").asInt(-1);
            lastT = m.path("t").asInt();
            apply(seat, m);
            if (playing()) next();
            return;
        }
        throw new Fail(400, "الحركة دي مش مسموحة");
    }

    /** True (and the cells marked in win) when n cells of the seat's colour line up from i by step (dr, dc). */
    boolean line(int w, int h, int r, int c, int dr, int dc, int n) {
        if (r < 0 || r >= h || c < 0 || c >= w) return false;
        String v = board[r * w + c];
        List<Integer> cells = new ArrayList<>();
        for (int k = 0; k < n; k++, r += dr, c += dc) {
            if (r < 0 || r >= h || c < 0 || c >= w || !board[r * w + c].equals(v)) return false;
            cells.add(r * w + c);
        }
        win.addAll(cells);
        return !v.isEmpty();
    }

    /** True when the last placed cell t completes n in a line (w x h board). */
    boolean lined(int w, int h, int t, int n) {
        int r = t / w, c = t % w;
        for (int[] d : new int[][]{{0, 1}, {1, 0}, {1, 1}, {1, -1}})
            for (int k = 0; k < n; k++) {
                win.clear();
                if (line(w, h, r - d[0] * k, c - d[1] * k, d[0], d[1], n)) return true;
            }
        win.clear();
        return false;
    }

    @Override void state(ObjectNode g) {
        g.set("bg", J.o("board", J.a((Object[]) board), "win", J.a(win), "last", J.o("f", lastF, "t", lastT),
                "check", false, "turnCol", col(turn), "draw", draw, "reason", reason));
    }

    @Override void hand(int seat, ObjectNode h) {
        h.set("moves", J.a(playing() && seat == turn ? moves(seat) : List.of()));
    }
}
