/*
 * Stand-in server (stubs/): four in a row, plain rules: a disc drops into any column with room
 * (the move's t is the column), four in a line wins, a full board is a draw.
 */
package stub;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;

final class C4 extends BoardGame {
    @Override void begin() { empty(42); }

    @Override List<ObjectNode> moves(int seat) {
        List<ObjectNode> l = new ArrayList<>();
        for (int c = 0; c < 7; c++) if (board[c].isEmpty()) l.add(J.o("t", c));
        return l;
    }

    @Override void apply(int seat, ObjectNode m) {
        int c = m.path("t").asInt(), r = 5;
        while (!board[r * 7 + c].isEmpty()) r--;
        board[r * 7 + c] = col(seat);
        lastT = r * 7 + c;
        if (lined(7, 6, lastT, 4)) win(seat, "line");
        else if (moves(seat).isEmpty()) drawn("full");
    }
}
