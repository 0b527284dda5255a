/*
 * Stand-in server (stubs/): ludo, plain rules: game_roll sets the dice (1 to 6) and `rolled`;
 * game_move {token} moves that token by the dice: a 6 brings a token out of the yard (-1) onto
 * step 0 of its seat's path, and a token goes home at step 56 only by the exact count. A roll with
 * nothing to move passes the turn; all four tokens home win. State: tokens (per seat, four steps
 * along that seat's path, -1 in the yard), movable (the tokens the seat to move may move with this
 * dice), dice, rolled, rolls (counts the rolls, so the app animates each new one).
 */
package stub;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class Ludo extends Game {
    static final int HOME = 56;
    int[][] tokens;
    int dice, rolls;
    boolean rolled;

    @Override int maxPlayers() { return 4; }

    @Override void begin() {
        tokens = new int[players.size()][4];
        for (int[] t : tokens) Arrays.fill(t, -1);
    }

    List<Integer> movable() {
        List<Integer> l = new ArrayList<>();
        if (!rolled || !playing()) return l;
        for (int i = 0; i < 4; i++) {
            int s = tokens[turn][i];
            if (s < 0 ? dice == 6 : s + dice <= HOME && s < HOME) l.add(i);
        }
        return l;
    }

    @Override void act(int seat, String t, ObjectNode f) {
        if ("game_roll".equals(t)) {
            Fail.check(!rolled, 400, "رميت النرد خلاص");
            dice = 1 + rnd(6);
            rolls++;
            rolled = true;
            if (movable().isEmpty()) { rolled = false; next(); }
            return;
        }
        Fail.check("game_move".equals(t) && rolled, 400, "ارمي النرد الأول");
        int k = f.path("token").asInt(-1);
        Fail.check(movable().contains(k), 400, "البيدق ده مش بيتحرك");
        tokens[seat][k] = tokens[seat][k] < 0 ? 0 : tokens[seat][k] + dice;
        rolled = false;
        boolean all = true;
        for (int s : tokens[seat]) all &= s == HOME;
        if (all) win(seat, "line");
        else next();
    }

    @Override void quit(int seat) { rolled = rolled && turn != seat; }

    @Override void state(ObjectNode g) {
        ArrayNode ts = J.a();
        for (int[] t : tokens) ts.add(J.a(t[0], t[1], t[2], t[3]));
        g.set("tokens", ts);
        g.set("movable", J.a(movable()));
        g.put("dice", dice);
        g.put("rolled", rolled);
        g.put("rolls", rolls);
    }
}
