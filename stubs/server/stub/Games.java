/*
 * Stand-in server (stubs/): the multiplayer games' table flow in the rooms. Per room one lobby or
 * one game. game_start opens a lobby with its host (the stake is taken on entry), game_join and
 * game_leave add and remove players (stakes given back), game_cancel closes it, game_begin starts
 * the game of Game.TYPES; game_resign and game_leave while playing put the player into `left`; the
 * winner gets bet x players x 0.95, a draw gives the stakes back; a finished quiz or snakes game
 * goes END_MS after its end. Every change sends game_state to the room and game_hand to each seated
 * player. The rules of each type are in its own file.
 */
package stub;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

final class Games {
    /** A table waiting for its players. */
    static final class Lobby {
        String game;
        long bet;
        String hostId;
        final List<String> players = new ArrayList<>();

        ObjectNode json() { return J.o("game", game, "bet", bet, "players", J.a(players), "hostId", hostId); }
    }

    static final Map<String, Lobby> lobbies = new HashMap<>();
    static final Map<String, Game> games = new HashMap<>();
    static final long END_MS = 5000;

    private Games() {}

    static void register() {
        Sock.on("game_start", Games::start);
        Sock.on("game_join", Games::join);
        Sock.on("game_leave", Games::leave);
        Sock.on("game_cancel", Games::cancel);
        Sock.on("game_begin", Games::begin);
        Sock.on("game_resign", (s, f) -> {
            Game g = games.get(room(s));
            Fail.check(g != null && g.playing() && g.seatOf(s.uid) >= 0, 400, "مفيش لعبة");
            quit(s.room, g, g.seatOf(s.uid));
            s.ack(f);
        });
        Sock.on("game_tick", Games::tick);
        Core.onClose.add(Games::closed);
        for (String t : new String[]{"game_play", "game_move", "game_roll", "game_draw", "game_bid", "game_trump", "game_burn"})
            Sock.on(t, Games::act);
    }

    /** The room's game as game_state shows it, or null. */
    static ObjectNode game(String roomId) {
        Game g = games.get(roomId);
        return g == null ? null : g.json();
    }

    /** The room's lobby, or null. */
    static ObjectNode lobby(String roomId) {
        Lobby l = lobbies.get(roomId);
        return l == null ? null : l.json();
    }

    /** After a socket joined a room: sends it its hand when it plays at that table. */
    static void joined(Sock s) {
        Game g = games.get(s.room);
        int seat = g == null ? -1 : g.seatOf(s.uid);
        if (seat >= 0) s.ev("game_hand", g.handJson(seat));
    }

    private static String room(Sock s) {
        Fail.check(s.room != null, 400, "ادخل غرفة الأول");
        return s.room;
    }

    /** game_state to the room, game_hand to each seated player. */
    static void send(String roomId) {
        Sock.toRoom(roomId, "game_state", J.o("game", game(roomId), "lobby", lobby(roomId)));
        for (Sock s : Sock.in(roomId)) joined(s);
    }

    /** Adds coins to a user and tells their sockets the new balance. */
    static long pay(String uid, long delta) {
        ObjectNode u = Db.users.get(uid);
        if (u == null) return 0;
        long now = Db.addCoins(u, delta);
        for (Sock s : Sock.all) if (s.uid.equals(uid)) s.ev("coins", J.o("coins", now));
        return now;
    }

    static void start(Sock s, ObjectNode f) {
        String room = room(s);
        Game cur = games.get(room);
        Fail.check(!lobbies.containsKey(room) && (cur == null || !cur.playing()), 400, "فيه لعبة في الغرفة دلوقتي");
        String type = f.path("game").asText();
        Fail.check(Game.TYPES.containsKey(type), 400, "اللعبة دي مش موجودة");
        if ("bots".equals(f.path("mode").asText())) {
            Game g = Game.TYPES.get(type).get();
            int n = f.path("count").asInt();
            Fail.check(n >= 2 && n <= g.maxPlayers(), 400, "عدد اللاعبين غلط");
            List<String> ps = new ArrayList<>(List.of(s.uid));
            for (int i = 1; i < n; i++) ps.add(Game.BOT + i);
            play(room, type, 0, ps);
            s.ack(f);
            return;
        }
        long bet = f.path("bet").asLong();
        Fail.check(bet >= 10 && bet <= 1_000_000, 400, "الرهان من 10 لـ 1,000,000 كوين");
        Fail.check(Db.coins(s.user()) >= bet, 400, "الكوينز مش كفاية");
        Lobby l = new Lobby();
        l.game = type;
        l.bet = bet;
        l.hostId = s.uid;
        l.players.add(s.uid);
        games.remove(room);
        lobbies.put(room, l);
        s.ack(f, "coins", pay(s.uid, -bet));
        send(room);
    }

    static void join(Sock s, ObjectNode f) {
        String room = room(s);
        Lobby l = lobbies.get(room);
        Fail.check(l != null, 400, "مفيش طاولة مفتوحة");
        Fail.check(!l.players.contains(s.uid), 400, "انت على الطاولة بالفعل");
        Fail.check(l.players.size() < Game.TYPES.get(l.game).get().maxPlayers(), 400, "الطاولة كاملة");
        Fail.check(Db.coins(s.user()) >= l.bet, 400, "الكوينز مش كفاية");
        l.players.add(s.uid);
        s.ack(f, "coins", pay(s.uid, -l.bet));
        send(room);
    }

    static void leave(Sock s, ObjectNode f) {
        String room = room(s);
        Lobby l = lobbies.get(room);
        if (l != null && l.players.contains(s.uid)) {
            if (s.uid.equals(l.hostId)) { cancel(s, f); return; }
            l.players.remove(s.uid);
            s.ack(f, "coins", pay(s.uid, l.bet));
            send(room);
            return;
        }
        Game g = games.get(room);
        int seat = g == null ? -1 : g.seatOf(s.uid);
        Fail.check(seat >= 0 && g.in(seat), 400, "انت مش في اللعبة");
        if (g.playing()) {
            quit(room, g, seat);
        } else {
            g.left.add(s.uid);
            boolean anyone = false;
            for (int i = 0; i < g.players.size(); i++) anyone |= !g.isBot(i) && g.in(i);
            if (!anyone) games.remove(room);
            send(room);
        }
        s.ack(f);
    }

    /** On a socket's close: a finished game goes once none of its players has a socket left in its room. */
    static void closed(Sock s) {
        for (String room : new ArrayList<>(games.keySet())) {
            Game g = games.get(room);
            boolean seen = g.playing();
            for (Sock o : Sock.in(room)) seen |= g.seatOf(o.uid) >= 0;
            if (!seen) {
                games.remove(room);
                send(room);
            }
        }
    }

    static void cancel(Sock s, ObjectNode f) {
        String room = room(s);
        Lobby l = lobbies.get(room);
        Fail.check(l != null && s.uid.equals(l.hostId), 400, "صاحب الطاولة بس يقفلها");
        lobbies.remove(room);
        for (String uid : l.players) if (!uid.equals(s.uid)) pay(uid, l.bet);
        s.ack(f, "coins", pay(s.uid, l.bet));
        send(room);
    }

    static void begin(Sock s, ObjectNode f) {
        String room = room(s);
        Lobby l = lobbies.get(room);
        Fail.check(l != null && s.uid.equals(l.hostId), 400, "صاحب الطاولة بس يبدأ");
        Fail.check(l.players.size() >= Game.TYPES.get(l.game).get().minPlayers(), 400, "لسه مفيش لاعبين كفاية");
        lobbies.remove(room);
        play(room, l.game, l.bet, l.players);
        s.ack(f);
    }

    /** Starts a game of the type with these seats. */
    private static void play(String room, String type, long bet, List<String> seats) {
        Game g = Game.TYPES.get(type).get();
        g.type = type;
        g.bet = bet;
        g.players.addAll(seats);
        g.begin();
        games.put(room, g);
        after(room, g);
    }

    static void tick(Sock s, ObjectNode f) {
        String room = room(s);
        Game g = games.get(room);
        if (g != null && g.playing() && g.tick(System.currentTimeMillis())) {
            g.moves++;
            after(room, g);
            return;
        }
        s.ev("game_state", J.o("game", game(room), "lobby", lobby(room)));
        joined(s);
    }

    static void act(Sock s, ObjectNode f) {
        String room = room(s);
        Game g = games.get(room);
        Fail.check(g != null && g.playing(), 400, "مفيش لعبة شغالة");
        int seat = g.seatOf(s.uid);
        Fail.check(seat >= 0 && g.in(seat), 400, "انت مش في اللعبة");
        String t = f.path("t").asText();
        Fail.check(seat == g.turn || g.anyTurn(t), 400, "مش دورك");
        g.act(seat, t, f);
        g.moves++;
        s.ack(f);
        after(room, g);
    }

    /** A player resigned or left a game still playing. */
    static void quit(String room, Game g, int seat) {
        g.left.add(g.players.get(seat));
        g.quit(seat);
        int humans = 0, last = -1;
        for (int i = 0; i < g.players.size(); i++) {
            if (!g.in(i)) continue;
            last = i;
            if (!g.isBot(i)) humans++;
        }
        if (g.active() == 1) g.win(last, "resign");
        else if (humans == 0) g.status = "done";
        else if (g.turn == seat) g.next();
        g.moves++;
        after(room, g);
    }

    /** The panel offers no leave in a finished quiz or snakes game, so it goes a few seconds after its end. */
    private static void gone(String room, Game g) {
        CompletableFuture.delayedExecutor(END_MS, TimeUnit.MILLISECONDS).execute(() -> {
            synchronized (Db.LOCK) {
                if (games.get(room) != g) return;
                games.remove(room);
                send(room);
            }
        });
    }

    /** Lets the bots play their turns, pays out a finished game once, and sends the state. */
    private static void after(String room, Game g) {
        for (int i = 0; i < 500 && g.playing() && g.isBot(g.turn) && g.in(g.turn); i++) {
            g.bot(g.turn);
            g.moves++;
        }
        if (!g.playing() && !g.paid) {
            g.paid = true;
            if ("quiz".equals(g.type) || "snakes".equals(g.type)) gone(room, g);
            if (g.draw) {
                for (int i = 0; i < g.players.size(); i++) if (g.bet > 0 && g.in(i) && !g.isBot(i)) pay(g.players.get(i), g.bet);
            } else if (g.bet > 0) {
                List<String> to = g.payees();
                for (String w : to) if (Db.users.containsKey(w)) pay(w, (long) (g.bet * g.players.size() * 0.95) / to.size());
            }
        }
        send(room);
    }
}
