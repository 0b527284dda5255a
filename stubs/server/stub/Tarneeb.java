/*
 * Stand-in server (stubs/): tarneeb, plain rules. Four seats, two teams (seats 0 and 2, 1 and 3),
 * 13 cards each. Bidding from the deal's first seat on: game_bid 7 to 13 above the high bid, or 0
 * to pass (a seat that passed is out of the bidding); when the others passed (or at 13) the
 * highest bidder names trump (game_trump {suit}) and leads. Tricks: follow the led suit if you can;
 * the highest trump, or else the highest card of the led suit, takes it and leads. After 13 tricks
 * the bidding team scores its tricks when it made the bid and loses the bid when not; all four
 * passing deals again. The first team at the target wins (both players share the pot); a player
 * leaving gives the game to the other team.
 */
package stub;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;

final class Tarneeb extends Game {
    /** The score a team plays to. */
    static final int TARGET = 31;
    List<List<Integer>> hands;
    String phase;
    int round, bid, bidder, trump, winnerTeam = -1;
    int[] bids, scores = new int[2], tricks;
    boolean[] passed;
    final List<int[]> trick = new ArrayList<>();
    List<int[]> last;

    @Override int maxPlayers() { return 4; }

    @Override int minPlayers() { return 4; }

    @Override void begin() { deal(); }

    void deal() {
        round++;
        hands = Deck.deal13();
        phase = "bid";
        bid = 0;
        bidder = -1;
        trump = -1;
        bids = new int[4];
        passed = new boolean[4];
        tricks = new int[2];
        trick.clear();
        last = null;
        turn = (round - 1) % 4;
    }

    @Override void act(int seat, String t, ObjectNode f) {
        if ("game_bid".equals(t)) {
            Fail.check("bid".equals(phase), 400, "المزايدة خلصت");
            int b = f.path("bid").asInt(-1);
            Fail.check(b == 0 || b >= 7 && b <= 13 && b > bid, 400, "المزايدة لازم تكون أعلى من " + Math.max(bid, 6) + " لحد 13");
            if (b == 0) {
                passed[seat] = true;
                bids[seat] = 0;
            } else {
                bids[seat] = bid = b;
                bidder = seat;
            }
            int out = 0;
            for (boolean p : passed) if (p) out++;
            if (out == 4) { deal(); return; }
            if (bid == 13 || out == 3 && bid > 0) {
                phase = "trump";
                turn = bidder;
                return;
            }
            do turn = (turn + 1) % 4; while (passed[turn]);
            return;
        }
        if ("game_trump".equals(t)) {
            Fail.check("trump".equals(phase), 400, "مش وقت الحكم");
            int s = f.path("suit").asInt(-1);
            Fail.check(s >= 0 && s < 4, 400, "اختار نوع");
            trump = s;
            phase = "play";
            return;
        }
        Fail.check("game_play".equals(t) && "play".equals(phase), 400, "مش وقت اللعب");
        int c = f.path("card").asInt(-1);
        Fail.check(playable(seat).contains(c), 400, "لازم تلعب من نفس النوع");
        hands.get(seat).remove((Integer) c);
        trick.add(new int[]{seat, c});
        if (trick.size() < 4) { turn = (turn + 1) % 4; return; }
        int w = Deck.taker(trick, trump);
        tricks[w % 2]++;
        last = new ArrayList<>(trick);
        trick.clear();
        turn = w;
        if (!hands.get(w).isEmpty()) return;
        int team = bidder % 2;
        scores[team] += tricks[team] >= bid ? tricks[team] : -bid;
        if (scores[team] >= TARGET) end(team);
        else deal();
    }

    void end(int team) {
        winnerTeam = team;
        win(in(team) ? team : team + 2, "line");
    }

    List<Integer> playable(int seat) {
        return "play".equals(phase) && seat == turn && playing() ? Deck.follow(hands.get(seat), trick) : new ArrayList<>();
    }

    @Override List<String> payees() { return List.of(players.get(winnerTeam), players.get(winnerTeam + 2)); }

    @Override void quit(int seat) { end(1 - seat % 2); }

    @Override void state(ObjectNode g) {
        ArrayNode passedA = J.a();
        for (boolean p : passed) passedA.add(p);
        ObjectNode tn = J.o("phase", phase, "round", round, "bids", J.a(bids[0], bids[1], bids[2], bids[3]), "passed", passedA,
                "bid", bid, "bidder", bidder, "trump", trump < 0 ? null : trump, "trick", Deck.json(trick),
                "tricks", J.a(tricks[0], tricks[1]), "scores", J.a(scores[0], scores[1]), "target", TARGET,
                "winnerTeam", winnerTeam);
        if (last != null) tn.set("lastTrick", J.o("winner", Deck.taker(last, trump), "cards", Deck.json(last)));
        g.set("tn", tn);
    }

    @Override void hand(int seat, ObjectNode h) {
        h.set("hand", J.a(hands.get(seat)));
        h.set("playable", J.a(playable(seat)));
    }
}
