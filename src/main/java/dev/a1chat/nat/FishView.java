/*
 * The fish game's sea: fish swimming across and the cannon that shoots at them.
 */
package dev.a1chat.nat;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

/** Fish game view. */
final class FishView extends View {
    FishView(Context c) { super(c); }

    /** "#rgb" or "#rrggbb" (or "#aarrggbb") to a colour int; #rgb doubles each digit. */
    static int col(String hex) {
        String h = hex.trim();
        if (h.length() == 4) {
            h = "#" + h.charAt(1) + h.charAt(1) + h.charAt(2) + h.charAt(2) + h.charAt(3) + h.charAt(3);
        }
        return Color.parseColor(h);
    }
}
