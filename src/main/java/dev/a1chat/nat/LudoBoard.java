/*
 * The ludo board of GamePanel: four seat colours, their pawn sprites and the tokens of each seat.
 */
package dev.a1chat.nat;

import android.content.Context;
import android.view.View;

import java.util.function.IntConsumer;

import org.json.JSONObject;

/** Ludo board view. */
final class LudoBoard extends View {
    /** Seat colours: red, green, yellow, blue. */
    static final int[] COLORS = {0xFFE53935, 0xFF43A047, 0xFFFDD835, 0xFF1E88E5};
    /** Pawn sprites under spr/, one per seat colour. */
    static final String[] SPR = {"spr/ludo-red.webp", "spr/ludo-green.webp", "spr/ludo-yellow.webp", "spr/ludo-blue.webp"};

    LudoBoard(Context c) { super(c); }

    boolean set(JSONObject g, int seat, boolean myTurn, IntConsumer onToken) {
        return false;
    }
}
