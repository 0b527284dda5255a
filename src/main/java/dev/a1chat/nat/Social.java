/*
 * The social screens (profile, friends, messages, wallet) and the small helpers the pages share:
 * JSON bodies from key-value pairs, toasts, request ids and picked images as data URLs.
 */
package dev.a1chat.nat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/** Social screens + shared helpers. */
final class Social {
    private Social() {}

    /** Alternating keys and values to a JSONObject, e.g. o("a", 1, "b", "x"). */
    static JSONObject o(Object... kv) {
        JSONObject j = new JSONObject();
        try {
            for (int i = 0; i + 1 < kv.length; i += 2) j.put(String.valueOf(kv[i]), kv[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return j;
    }

    static void toast(Context c, String m) {
        Toast.makeText(c, m, Toast.LENGTH_SHORT).show();
    }

    /** A fresh id for a request the server must see only once. */
    static String rid() {
        return UUID.randomUUID().toString();
    }

    /** The picked image as a JPEG data URL, scaled so its longest side is at most maxSide; null if unreadable. */
    static String imageData(Context c, Uri uri, int maxSide, int quality) {
        if (uri == null) return null;
        try (InputStream in = c.getContentResolver().openInputStream(uri)) {
            Bitmap bm = in == null ? null : BitmapFactory.decodeStream(in);
            if (bm == null) return null;
            int w = bm.getWidth(), h = bm.getHeight(), side = Math.max(w, h);
            if (side > maxSide) {
                float k = (float) maxSide / side;
                bm = Bitmap.createScaledBitmap(bm, Math.max(1, Math.round(w * k)), Math.max(1, Math.round(h * k)), true);
            }
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.JPEG, quality, bo);
            return "data:image/jpeg;base64," + Base64.encodeToString(bo.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    /** A user's profile, started with the String extra "uid". */
    public static class Profile extends Page {
        @Override protected void onCreate(Bundle b) {
            super.onCreate(b);
        }

        void _lambda$draw$6$dev_a1chat_nat_Social$Profile(boolean friend, String uid, String name, JSONObject user, View v) {
        }
    }

    /** Tab 2: my friends. */
    public static class Friends extends Page {
        @Override int navTab() { return 2; }
    }

    /** Tab 3: my conversations. */
    public static class DmList extends Page {
        @Override int navTab() { return 3; }
    }

    /** Tab 4: balance and top-up requests. */
    public static class Wallet extends Page {
        @Override int navTab() { return 4; }
    }
}
