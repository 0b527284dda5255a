/*
 * Loads named game images from the server's games-art endpoint and keeps decoded bitmaps in
 * memory. get serves cache hits at once, and otherwise joins or starts one background fetch per
 * name, whose callbacks run on the main thread. bbox measures and caches the visible region of a
 * bitmap, and modalBoardPx turns a fixed board size into pixels.
 */
package dev.a1chat.nat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Client side of the game art: fetch an asset by name from the server
 *  (GET /games-art/:name), decode it, cache it and hand it out. */
final class Art {
    interface Cb { void got(Bitmap bmp); }

    /**
     * Holds only successful decodes, so a failed name is fetched again on its next get.
     */
    private static final Map<String, Bitmap> cache = new HashMap<String, Bitmap>();
    // asset name -> callbacks waiting for the fetch in flight
    private static final Map<String, List<Cb>> waiting =
            new HashMap<String, List<Cb>>();

    // Bitmap -> bounds of its visible pixels, measured once. A bitmap with
    // nothing visible in it falls back to its full size.
    private static final Map<Bitmap, RectF> boundingBoxes = new HashMap<Bitmap, RectF>();
    /**
     * Synchronized, so the first measurement and the map stay consistent across threads. Every
     * pixel is scanned once per bitmap.
     */
    static synchronized RectF bbox(Bitmap b) {
        if (b == null) return null;
        RectF r = boundingBoxes.get(b);
        if (r != null) return r;
        int w = b.getWidth(), h = b.getHeight();
        int[] px = new int[w * h];
        b.getPixels(px, 0, w, 0, 0, w, h);
        int minX = w, minY = h, maxX = -1, maxY = -1;
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                if ((px[y * w + x] >>> 24) > 40) { // pixels above this alpha count as content
                    if (x < minX) minX = x; if (x > maxX) maxX = x;
                    if (y < minY) minY = y; if (y > maxY) maxY = y;
                }
        // Right and bottom are exclusive, e.g. content only in columns 10 to 19 gives left 10 and
        // right 20. An all-transparent bitmap gets its full size.
        r = maxX < 0 ? new RectF(0, 0, w, h) : new RectF(minX, minY, maxX + 1, maxY + 1);
        boundingBoxes.put(b, r);
        return r;
    }

    static int modalBoardPx(Context c) {
        DisplayMetrics dm = c.getResources().getDisplayMetrics();
        // 440 dp in pixels, e.g. density 2.0 gives 880.
        return (int) (dm.density * 440.0F);
    }

    /** Synchronous cache lookup — null if not fetched yet or the fetch failed. */
    static Bitmap peek(String name) {
        synchronized (cache) { return cache.get(name); }
    }

    /** Return the cached bitmap for an asset name, or fetch it off the main
     *  thread and call back on the MAIN thread once it is decoded; on failure
     *  no callback is made. Concurrent callers for the same name share one
     *  fetch. */
    static void get(final String name, final Cb cb) {
        Bitmap hit = peek(name);
        // A cache hit calls back at once on the caller's thread, not always the main thread.
        if (hit != null) { if (cb != null) cb.got(hit); return; }
        synchronized (waiting) {
            List<Cb> l = waiting.get(name);
            // A fetch for this name is already running, so the callback just joins its list.
            if (l != null) { if (cb != null) l.add(cb); return; }
            l = new ArrayList<Cb>();
            if (cb != null) l.add(cb);
            waiting.put(name, l);
        }
        new Thread(new Runnable() { public void run() {
            Bitmap bmp = null;
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(Api.BASE + "/games-art/" + name).openConnection();
                c.setConnectTimeout(12000); c.setReadTimeout(20000);
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                try (InputStream in = c.getInputStream()) {
                    byte[] buf = new byte[8192]; int n;
                    while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
                } finally { c.disconnect(); }
                bmp = BitmapFactory.decodeByteArray(bo.toByteArray(), 0, bo.size());
            } catch (Exception ignored) {}
            final Bitmap result = bmp;
            final List<Cb> pending;
            // The name leaves the waiting map even on failure, so a later get starts a new fetch.
            synchronized (waiting) { pending = waiting.remove(name); }
            if (result != null) synchronized (cache) { cache.put(name, result); }
            // On failure the queued callbacks are discarded without being called.
            if (pending != null && result != null) {
                Handler h = new Handler(Looper.getMainLooper());
                for (Cb b : pending) {
                    h.post(new Runnable() { public void run() { b.got(result); } });
                }
            }
        } }).start();
    }
}
