/*
 * Stand-in server (stubs/): chess, plain rules: any own piece steps one square in any direction
 * onto a square without an own piece; taking the king wins. Seat 0 is white (rows 6 and 7).
 */
package stub;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;

final class Chess extends BoardGame {
    @Override void begin() {
        empty(64);
        String back = "RNBQKBNR";
        for (int c = 0; c < 8; c++) {
            board[c] = "b" + back.charAt(c);
            board[8 + c] = "bP";
            board[48 + c] = "wP";
            board[56 + c] = "w" + back.charAt(c);
        }
    }

    @Override List<ObjectNode> moves(int seat) {
        List<ObjectNode> l = new ArrayList<>();
        String me = col(seat);
        for (int f = 0; f < 64; f++) {
            if (!board[f].startsWith(me)) continue;
            for (int dr = -1; dr <= 1; dr++) for (int dc = -1; dc <= 1; dc++) {
                int r = f / 8 + dr, c = f % 8 + dc;
                if ((dr == 0 && dc == 0) || r < 0 || r > 7 || c < 0 || c > 7 || board[r * 8 + c].startsWith(me)) continue;
                l.add(J.o("f", f, "t", r * 8 + c, "c", board[r * 8 + c].isEmpty() ? 0 : 1));
            }
        }
        return l;
    }

    @Override void apply(int seat, ObjectNode m) {
        int f = m.path("f").asInt(), t = m.path("t").asInt();
        boolean king = board[t].endsWith("K");
        board[t] = board[f];
        board[f] = "";
        if (king) win(seat, "mate");
    }
}
