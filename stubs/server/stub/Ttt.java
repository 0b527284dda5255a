/*
 * Stand-in server (stubs/): tic-tac-toe, plain rules: any empty cell, three in a line wins, a full
 * board is a draw.
 */
package stub;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;

final class Ttt extends BoardGame {
    @Override void begin() { empty(9); }

    @Override List<ObjectNode> moves(int seat) {
        List<ObjectNode> l = new ArrayList<>();
        for (int i = 0; i < 9; i++) if (board[i].isEmpty()) l.add(J.o("t", i));
        return l;
    }

    @Override void apply(int seat, ObjectNode m) {
        int t = m.path("t").asInt();
        board[t] = col(seat);
        if (lined(3, 3, t, 3)) win(seat, "line");
        else if (moves(seat).isEmpty()) drawn("full");
    }
}
