/*
 * Stand-in server (stubs/): one multiplayer game at a room's table, with plain rules (no full rule
 * book). Games.java runs the table flow (lobby, coins, payouts, turn check, sending game_state and
 * game_hand); a game type only keeps its own state and applies the actions of its players.
 *
 * How to add a game type:
 *   1. Write `final class Foo extends Game` in its own file Foo.java: begin() deals or sets the
 *      board, act() applies one action, state() adds the public fields of game_state, hand() the
 *      per-player fields of game_hand; override maxPlayers(), anyTurn(), tick() or bot() when the
 *      type needs them. End the game with win(seat, reason) or drawn(); pass the turn with next().
 *   2. Add one registration line to the static block below: TYPES.put("foo", Foo::new);
 */
package stub;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

abstract class Game {
    /** The game types by the id the app sends in game_start. */
    static final Map<String, Supplier<Game>> TYPES = new LinkedHashMap<>();

    static {
        TYPES.put("ttt", Ttt::new);
        TYPES.put("c4", C4::new);
        TYPES.put("chess", Chess::new);
        TYPES.put("checkers", Checkers::new);
        TYPES.put("domino", Domino::new);
        TYPES.put("ludo", Ludo::new);
        TYPES.put("snakes", Snakes::new);
        TYPES.put("uno", Uno::new);
        TYPES.put("tarneeb", Tarneeb::new);
        TYPES.put("trix", Trix::new);
        TYPES.put("jackaroo", Jackaroo::new);
        TYPES.put("quiz", Quiz::new);
    }

    /** Ids of bot seats start with this. */
    static final String BOT = "bot-";

    // The common fields of game_state, filled by Games before begin().
    String type;
    String status = "playing";
    /** Seat order: user ids, and BOT + n for bot seats. */
    final List<String> players = new ArrayList<>();
    /** The seat to act. */
    int turn;
    /** Counts every applied action (Games counts it), so the app sees each move as new. */
    int moves;
    long bet;
    /** The winner's id once done, "" before and on a draw. */
    String winner = "";
    /** Why the game ended: "line", "full", "mate", "resign", "timeout", "blocked", or "". */
    String reason = "";
    /** True when the game ended without a winner (the stakes go back). */
    boolean draw;
    /** Ids of the players who resigned or left; their seats are skipped. */
    final List<String> left = new ArrayList<>();
    /** Set by Games once the pot was paid out. */
    boolean paid;

    /** Most seats at the table (the lobby refuses more). */
    int maxPlayers() { return 2; }

    /** Fewest players that game_begin accepts. */
    int minPlayers() { return 2; }

    /** Sets up the board or deals, once the players are seated; the turn starts at seat 0. */
    abstract void begin();

    /**
     * Applies one action of a seated player: t is the frame type (game_play, game_move, game_roll,
     * game_draw, game_bid, game_trump, game_burn), f the frame. Refuse with Fail (the app shows the
     * error). The turn check is done before, unless anyTurn(t).
     */
    abstract void act(int seat, String t, ObjectNode f);

    /** Adds the type's own public fields to the game object of game_state. */
    void state(ObjectNode g) {}

    /** Adds the seat's own fields (hand, moves, playable...) to its game_hand. */
    void hand(int seat, ObjectNode h) {}

    /** True when action t is taken out of turn too (e.g. quiz answers). */
    boolean anyTurn(String t) { return false; }

    /** On every game_tick (about every 2.5 s per client): timers; true when the state changed. */
    boolean tick(long now) { return false; }

    /** Plays one action for the bot on the turn seat; Games calls it while the turn is a bot's. */
    void bot(int seat) { next(); }

    /** Called when a seat resigned or left a game still playing (before the turn passes on). */
    void quit(int seat) {}

    /** The ids that share the pot of a won game: the winner, or a team or a tie. */
    List<String> payees() { return List.of(winner); }

    // ----- helpers for the game types -----

    boolean isBot(int seat) { return players.get(seat).startsWith(BOT); }

    /** Still in the game: not resigned or left. */
    boolean in(int seat) { return !left.contains(players.get(seat)); }

    int seatOf(String uid) { return players.indexOf(uid); }

    /** Seats still in the game. */
    int active() {
        int n = 0;
        for (int i = 0; i < players.size(); i++) if (in(i)) n++;
        return n;
    }

    /** Passes the turn to the next seat still in. */
    void next() {
        for (int i = 1; i <= players.size(); i++) {
            int s = (turn + i) % players.size();
            if (in(s)) { turn = s; return; }
        }
    }

    void win(int seat, String why) {
        status = "done";
        winner = players.get(seat);
        reason = why;
    }

    void drawn(String why) {
        status = "done";
        draw = true;
        reason = why;
    }

    boolean playing() { return "playing".equals(status); }

    static int rnd(int n) { return Db.RND.nextInt(n); }

    /** The game object of game_state. */
    final ObjectNode json() {
        ArrayNode info = J.a();
        for (String id : players) {
            ObjectNode u = Db.users.get(id);
            info.add(u == null ? J.o("displayName", "كمبيوتر " + id.substring(BOT.length()), "username", id)
                    : J.o("displayName", u.path("displayName"), "username", u.path("username")));
        }
        ObjectNode g = J.o("type", type, "status", status, "players", J.a(players), "playersInfo", info,
                "turn", turn, "moves", moves, "bet", bet, "winner", winner, "left", J.a(left));
        state(g);
        return g;
    }

    /** The data of a seat's game_hand. */
    final ObjectNode handJson(int seat) {
        ObjectNode h = J.o("type", type, "seat", seat);
        if (in(seat)) hand(seat, h);
        return h;
    }
}
