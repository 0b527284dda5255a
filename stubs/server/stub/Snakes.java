/*
 * Stand-in server (stubs/): snakes and ladders, plain rules: game_roll moves the player by the dice
 * (a roll past 100 stays), then up a ladder or down a snake (the tables of the app's SnakesBoard);
 * exactly 100 wins. State: pos{uid: 0-100}, dice.
 */
package stub;

import com.fasterxml.jackson.databind.node.ObjectNode;

final class Snakes extends Game {
    static final int[][] JUMPS = {
        {2, 38}, {4, 14}, {9, 31}, {21, 42}, {28, 84}, {36, 44}, {51, 67}, {71, 91}, {80, 100},
        {16, 6}, {47, 26}, {49, 11}, {56, 53}, {62, 19}, {64, 60}, {87, 24}, {93, 73}, {95, 75}, {99, 78}
    };
    int[] pos;
    int dice;

    @Override int maxPlayers() { return 4; }

    @Override void begin() { pos = new int[players.size()]; }

    @Override void act(int seat, String t, ObjectNode f) {
        Fail.check("game_roll".equals(t), 400, "حركة غلط");
        dice = 1 + rnd(6);
        int p = pos[seat] + dice;
        if (p <= 100) {
            for (int[] j : JUMPS) if (j[0] == p) p = j[1];
            pos[seat] = p;
        }
        if (pos[seat] == 100) win(seat, "line");
        else next();
    }

    @Override void state(ObjectNode g) {
        ObjectNode p = J.o();
        for (int i = 0; i < pos.length; i++) p.put(players.get(i), pos[i]);
        g.set("pos", p);
        g.put("dice", dice);
    }
}
