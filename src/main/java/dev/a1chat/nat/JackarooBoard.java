/*
 * The jackaroo board of Cards: track, bases and home columns with each seat's marbles.
 */
package dev.a1chat.nat;

import android.content.Context;
import android.view.View;

import java.util.Set;
import java.util.function.IntConsumer;

import org.json.JSONObject;

/** Jackaroo board view. */
final class JackarooBoard extends View {
    JackarooBoard(Context c) { super(c); }

    void set(JSONObject g, int me, Set<Integer> lit, IntConsumer onMarble) {
    }
}
