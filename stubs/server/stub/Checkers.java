/*
 * Stand-in server (stubs/): checkers, plain rules: a man steps diagonally forward onto an empty
 * square or jumps an opposing piece onto the empty square beyond (a capture, c = 1); a king ("W",
 * "B") both ways; a man reaching the far row is crowned. A player left without moves loses. Seat 0
 * is white (rows 5 to 7) and moves up.
 */
package stub;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;

final class Checkers extends BoardGame {
    @Override void begin() {
        empty(64);
        for (int i = 0; i < 64; i++) {
            if ((i / 8 + i % 8) % 2 == 0) continue;
            if (i / 8 < 3) board[i] = "b";
            else if (i / 8 > 4) board[i] = "w";
        }
    }

    private static boolean own(String v, int seat) { return v.equalsIgnoreCase(col(seat)); }

    @Override List<ObjectNode> moves(int seat) {
        List<ObjectNode> l = new ArrayList<>();
        for (int f = 0; f < 64; f++) {
            if (!own(board[f], seat)) continue;
            boolean king = Character.isUpperCase(board[f].charAt(0));
            for (int dr : new int[]{-1, 1}) {
                if (!king && dr != (seat == 0 ? -1 : 1)) continue;
                for (int dc : new int[]{-1, 1}) {
                    int r = f / 8 + dr, c = f % 8 + dc;
                    if (r < 0 || r > 7 || c < 0 || c > 7) continue;
                    String over = board[r * 8 + c];
                    if (over.isEmpty()) l.add(J.o("f", f, "t", r * 8 + c));
                    else if (own(over, 1 - seat) && r + dr >= 0 && r + dr <= 7 && c + dc >= 0 && c + dc <= 7
                            && board[(r + dr) * 8 + c + dc].isEmpty())
                        l.add(J.o("f", f, "t", (r + dr) * 8 + c + dc, "c", 1));
                }
            }
        }
        return l;
    }

    @Override void apply(int seat, ObjectNode m) {
        int f = m.path("f").asInt(), t = m.path("t").asInt();
        board[t] = board[f];
        board[f] = "";
        if (m.path("c").asInt() > 0) board[(f + t) / 2] = "";
        if (t / 8 == (seat == 0 ? 0 : 7)) board[t] = col(seat).toUpperCase();
        if (moves(1 - seat).isEmpty()) win(seat, "blocked");
    }
}
