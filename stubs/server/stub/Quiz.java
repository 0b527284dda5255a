/*
 * Stand-in server (stubs/): the quiz, plain rules. TOTAL questions drawn from the seed's "quiz"
 * list ({q, o:[four options], a: the right option}); each is asked for ASK_MS, then revealed for
 * REV_MS, timed from phaseTs and moved on by game_tick; everyone answers at once (game_play {card:
 * option}), once a question, and when all have answered the answer shows at once. The first right
 * answer scores POINTS. After the last question the best scores win and share the pot; when all
 * players tie it is a draw.
 */
package stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class Quiz extends Game {
    static final int TOTAL = 5, POINTS = 10;
    static final long ASK_MS = 15000, REV_MS = 3000;
    final List<JsonNode> qs = new ArrayList<>();
    final List<String> answered = new ArrayList<>(), winners = new ArrayList<>();
    ObjectNode scores = J.o(), got = J.o(), picks = J.o();
    String phase = "ask";
    int qi;
    long phaseTs;

    @Override int maxPlayers() { return 4; }

    @Override void begin() {
        Db.seed.path("quiz").forEach(qs::add);
        Collections.shuffle(qs, Db.RND);
        qs.subList(Math.min(TOTAL, qs.size()), qs.size()).clear();
        for (String p : players) scores.put(p, 0);
        phaseTs = System.currentTimeMillis();
    }

    JsonNode q() { return qs.get(qi); }

    @Override boolean anyTurn(String t) { return true; }

    @Override void act(int seat, String t, ObjectNode f) {
        Fail.check("game_play".equals(t) && "ask".equals(phase), 400, "استنى السؤال الجاي");
        String uid = players.get(seat);
        Fail.check(!answered.contains(uid), 400, "جاوبت خلاص");
        int o = f.path("card").asInt(-1);
        Fail.check(o >= 0 && o < q().path("o").size(), 400, "اختار إجابة");
        answered.add(uid);
        picks.put(uid, o);
        if (o == q().path("a").asInt() && got.size() == 0) {
            got.put(uid, POINTS);
            scores.put(uid, scores.path(uid).asInt() + POINTS);
        }
        if (answered.size() >= active()) reveal(System.currentTimeMillis());
    }

    void reveal(long now) {
        phase = "reveal";
        phaseTs = now;
    }

    @Override boolean tick(long now) {
        if ("ask".equals(phase) && now - phaseTs >= ASK_MS) { reveal(now); return true; }
        if (!"reveal".equals(phase) || now - phaseTs < REV_MS) return false;
        if (qi + 1 < qs.size()) {
            qi++;
            phase = "ask";
            phaseTs = now;
            answered.clear();
            got = J.o();
            picks = J.o();
            return true;
        }
        int top = Integer.MIN_VALUE;
        for (int i = 0; i < players.size(); i++) if (in(i)) top = Math.max(top, scores.path(players.get(i)).asInt());
        for (int i = 0; i < players.size(); i++) if (in(i) && scores.path(players.get(i)).asInt() == top) winners.add(players.get(i));
        if (winners.size() == active()) drawn("full");
        else win(seatOf(winners.get(0)), "line");
        return true;
    }

    @Override List<String> payees() { return winners; }

    @Override void quit(int seat) {
        answered.remove(players.get(seat));
        if ("ask".equals(phase) && answered.size() >= active()) reveal(System.currentTimeMillis());
    }

    @Override void state(ObjectNode g) {
        boolean shown = !"ask".equals(phase);
        g.set("quiz", J.o("phase", phase, "qi", qi, "total", qs.size(), "q", q().path("q"), "o", q().path("o"),
                "a", shown ? q().path("a") : null, "now", System.currentTimeMillis(), "phaseTs", phaseTs,
                "askMs", ASK_MS, "revMs", REV_MS, "scores", scores, "got", got, "picks", shown ? picks : J.o(),
                "answered", J.a(answered), "winners", J.a(winners), "draw", draw));
    }
}
