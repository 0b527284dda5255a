/*
 * Test helper: reads and taps what an activity shows, as a person would, by its texts.
 */
package dev.a1chat.nat;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

final class Screen {
    private Screen() {}

    static List<TextView> texts(View v, List<TextView> out) {
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), out);
        }
        return out;
    }

    static List<TextView> texts(Activity a) {
        return texts(a.getWindow().getDecorView(), new ArrayList<>());
    }

    /** Every text on the screen, one per line. */
    static String all(Activity a) {
        StringBuilder sb = new StringBuilder();
        for (TextView t : texts(a)) if (t.isShown() && t.getText().length() > 0) sb.append(t.getText()).append('\n');
        return sb.toString();
    }

    /** The text that reads exactly so, else the first that holds it. */
    static TextView find(Activity a, String part) {
        TextView in = null;
        for (TextView t : texts(a)) {
            if (!t.isShown()) continue;
            String s = t.getText().toString();
            if (s.equals(part)) return t;
            if (in == null && s.contains(part)) in = t;
        }
        return in;
    }

    /** Taps the text, or the nearest clickable view holding it. */
    static void tap(Activity a, String part) {
        View v = find(a, part);
        if (v == null) throw new AssertionError("no \"" + part + "\" on screen:\n" + all(a));
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
    }
}
