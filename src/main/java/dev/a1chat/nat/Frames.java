/*
 * Turns a user's "vf" value into a decorative frame drawn around an avatar. id normalises the
 * value, geo looks up its size and offset ratios in the shop or VIP tables, and path builds the
 * image path. load fetches the bytes on Page.EX, caches them by path, decodes them and posts the
 * result to the view's UI thread. wrap overlays a static frame on an existing avatar view, while
 * profile builds its own avatar and asks for the animated image first.
 */
package dev.a1chat.nat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

final class Frames {
  // VIP frames 1..30: {frame size, x offset, y offset}, relative to the avatar size
  static final double[][] VFG =
  {{2.1769, 1.0867, 1.1310}, {2.1122, 1.0446, 1.0528}, {2.1695, 1.0898, 0.9898}, {2.1122, 1.0528, 0.9538}, {2.0253, 1.0111, 1.0427},
   {2.0645, 1.0226, 1.0629}, {2.0984, 1.0492, 1.0000}, {2.1477, 1.0772, 1.0721}, {2.3970, 1.1910, 1.1760}, {2.1333, 1.0650, 1.0517},
   {2.1333, 1.0667, 1.0450}, {2.3358, 1.1679, 1.0639}, {2.2695, 1.1330, 1.0550}, {2.2300, 1.1115, 1.1672}, {2.1993, 1.0859, 1.0928},
   {1.0000, 0.4992, 0.4992}, {2.5197, 1.2402, 1.1791}, {2.1053, 1.0510, 0.9885}, {2.0779, 1.0373, 0.9854}, {2.2145, 1.1090, 1.0138},
   {2.2456, 1.1193, 1.0351}, {2.1053, 1.0477, 0.9819}, {2.2069, 1.1017, 1.0569}, {2.3022, 1.1493, 1.0234}, {2.1405, 1.0686, 0.9967},
   {2.0126, 1.0047, 0.9890}, {2.2145, 1.1055, 1.0657}, {1.0756, 0.5361, 0.5361}, {2.7119, 1.3517, 1.1081}, {2.3188, 1.1576, 1.0906}};

  // Profile placement for VIP frames 1..30: {avatar size, avatar centre x, avatar centre y, top cut, bottom cut},
  // relative to the frame size; null where the generic geometry is used
  static final double[][] PFF =
  {{0.5000, 0.4961, 0.5039, 0.1016, 0.8984}, {0.4766, 0.4922, 0.4844, 0.0547, 0.9453}, {0.4688, 0.5000, 0.4492, 0.0625, 0.9336},
   {0.4375, 0.4961, 0.4375, 0.0547, 0.9453}, {0.5000, 0.4961, 0.4922, 0.0391, 0.9609}, {0.4844, 0.4961, 0.5000, 0.0625, 0.9375},
   {0.4883, 0.4766, 0.4453, 0.0352, 0.9609}, {0.5000, 0.4961, 0.4961, 0.0664, 0.9336}, {0.4180, 0.4961, 0.4766, 0.0781, 0.9141},
   {0.5000, 0.4883, 0.4844, 0.0508, 0.9492}, {0.5000, 0.4727, 0.4844, 0.0547, 0.9453}, {0.5000, 0.4570, 0.4453, 0.0430, 0.9570},
   {0.5000, 0.4805, 0.4570, 0.0430, 0.9570}, {0.4609, 0.4609, 0.5000, 0.0312, 0.9688}, {0.4766, 0.4922, 0.4922, 0.0664, 0.9336},
   null, {0.4492, 0.4766, 0.4570, 0.0469, 0.9531}, {0.4844, 0.4961, 0.4609, 0.0469, 0.9531}, {0.5000, 0.4883, 0.4648, 0.0469, 0.9531},
   {0.4805, 0.5078, 0.4531, 0.0469, 0.9531}, {0.4688, 0.4648, 0.4453, 0.0547, 0.9453}, {0.4766, 0.4961, 0.4570, 0.0312, 0.9688},
   {0.4531, 0.4961, 0.4609, 0.0508, 0.9492}, {0.4688, 0.4922, 0.4375, 0.0391, 0.9609}, {0.4766, 0.4961, 0.4453, 0.0391, 0.9609},
   {0.4609, 0.4961, 0.4648, 0.0352, 0.9648}, null, {0.4727, 0.4961, 0.4609, 0.0430, 0.9531}, {0.4219, 0.4531, 0.3789, 0.0312, 0.9648},
   {0.4297, 0.4961, 0.4570, 0.0352, 0.9609}};

  static final String[] SHOP = {"shop-purple-crystal","shop-gold-wing-crown","shop-gold-column-lion"};
  /**
   * Rows line up with SHOP by index and are read by wrap and profile the same way as VFG rows.
   */
  static final double[][] SHOPG = {{2.5,1.2325,1.2250},{2.7027,1.3514,1.3108},{1.7544,0.8772,0.8596}};
  /**
   * Keyed by the request path, not the frame id, so the static and animated images of one frame
   * are cached separately; concurrent because load runs on Page.EX threads.
   */
  static final ConcurrentHashMap<String, byte[]> CACHE = new ConcurrentHashMap<>();

  /**
   * Returns "" when vf is absent, null, 0 or false, so callers test for no frame with an empty
   * string; for example, vf 7 becomes "7".
   */
  static String id(JSONObject u) {
    if (u == null || !u.has("vf") || u.isNull("vf")) return "";
    String f = String.valueOf(u.opt("vf")).trim();
    return (f.equals("0") || f.equals("false")) ? "" : f;
  }

  static double[] geo(String f) {
    if (f.length() == 0) return null;
    for (int i = 0; i < SHOP.length; i++) if (SHOP[i].equals(f)) return SHOPG[i];
    // Non-numeric ids and numbers outside 1..30 fall through to null, and so does an empty or
    // unknown shop name; for example, "12" returns VFG[11].
    try { int n = Integer.parseInt(f); if (n >= 1 && n <= 30 && VFG[n - 1][0] > 0) return VFG[n - 1]; } catch (NumberFormatException ignored) {}
    return null;
  }

  static String path(String f, boolean anim) {
    String ext = anim ? ".anim.webp" : ".webp";
    // One-digit VIP ids get a leading zero, so "7" gives "/vipframes/vip-07.webp"; shop ids drop
    // their "shop-" prefix.
    return f.startsWith("shop-") ? "/shopframes/" + f.substring(5) + ext : "/vipframes/vip-" + (f.length() < 2 ? "0" + f : f) + ext;
  }

  static void load(ImageView iv, String path, boolean anim, String fb) {
    iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
    // Network access and decoding stay off the UI thread, and every view change goes back through
    // iv.post.
    Page.EX.execute(() -> {
      try {
        byte[] b = CACHE.get(path);
        if (b == null) {
          ByteArrayOutputStream out = new ByteArrayOutputStream();
          try (InputStream in = new URL("https://frames.example" + path).openStream()) {
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
          }
          b = out.toByteArray();
          CACHE.put(path, b);
        }
        // ImageDecoder needs API 28; if it throws, the same bytes go on to the static bitmap
        // decode below.
        if (anim && Build.VERSION.SDK_INT >= 28) {
          try {
            Drawable d = ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(b)));
            iv.post(() -> { iv.setImageDrawable(d); if (d instanceof AnimatedImageDrawable) { AnimatedImageDrawable a = (AnimatedImageDrawable) d; a.setRepeatCount(AnimatedImageDrawable.REPEAT_INFINITE); a.start(); }});
            return;
          } catch (Throwable ignored) {}
        }
        Bitmap bm = BitmapFactory.decodeByteArray(b, 0, b.length);
        // When decoding gives null, the view is left unchanged and the fallback is not tried.
        if (bm != null) iv.post(() -> iv.setImageBitmap(bm));
      } catch (Exception e) {
        // A failed fetch retries once with fb as a static image, passing a null fallback so the
        // recursion stops there; the equality check stops a retry of the same path.
        if (fb != null && !fb.equals(path)) load(iv, fb, false, null);
      }
    });
  }

  static FrameLayout.LayoutParams at(int w, int h, int x, int y) {
    // Left and top margins give absolute placement, and they may be negative so a frame can start
    // above or left of its wrapper.
    FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(w, h, Gravity.LEFT | Gravity.TOP);
    p.leftMargin = x; p.topMargin = y; return p;
  }

  static View wrap(Context c, View a, JSONObject u, int avSize) {
    String f = id(u);
    double[] g = geo(f);
    if (g == null) return a;
    int sz = Ui.dp(c, avSize);
    FrameLayout wr = new FrameLayout(c);
    wr.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
    wr.setClipChildren(false);
    wr.addView(a, at(sz, sz, 0, 0));
    // Example: with sz 100 and frame 7 {2.0984, 1.0492, 1.0000}, fs is 209, left is (int)(50 -
    // 104.92) = -54 and top is -50, so the frame sits centred over the avatar.
    int fs = (int) (g[0] * sz);
    ImageView iv = new ImageView(c);
    double h = sz / 2.0;
    wr.addView(iv, at(fs, fs, (int) (h - g[1] * sz), (int) (h - g[2] * sz)));
    load(iv, path(f, false), false, null);
    // The wrapper reports only the avatar's size, so layout ignores the frame, which still draws
    // outside because clipping is off.
    wr.setLayoutParams(new ViewGroup.LayoutParams(sz, sz));
    return wr;
  }

  static View profile(Context c, JSONObject u, int sz) {
    String f = id(u);
    double[] g = geo(f);
    if (g == null) return null;
    int outer = Ui.dp(c, sz);
    FrameLayout wr = new FrameLayout(c);
    wr.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
    wr.setClipChildren(false);
    int id = -1;
    try { id = Integer.parseInt(f); } catch (NumberFormatException ignored) {}
    // Shop ids fail to parse and leave id at -1, so they take the generic branch, as do frames 16
    // and 27 whose PFF entries are null.
    double[] pk = (id >= 1 && id <= 30) ? PFF[id - 1] : null;
    ImageView iv = new ImageView(c);
    if (pk != null) {
      // Example: with outer 200 and frame 1, face is 100, top is 20 and boxH is (int)(200 *
      // 0.7968) = 159; the avatar goes to (49, 30) and the frame goes to y -20.
      int face = (int) (outer * pk[0]);
      int top = (int) (outer * pk[3]);
      int boxH = (int) (outer * (pk[4] - pk[3]));
      View av = Ui.avatar(c, u, 0, false, face);
      wr.addView(av, at(face, face, (int) (outer * pk[1] - face / 2.0), (int) (outer * pk[2] - face / 2.0) - top));
      wr.addView(iv, at(outer, outer, 0, -top));
      wr.setLayoutParams(new ViewGroup.LayoutParams(outer, boxH));
    } else {
      // The avatar shrinks so the scaled frame fills outer; for example, with outer 200 and ratio
      // 2.5, inner is 80 and off is 60.
      int inner = (int) (outer / g[0]);
      int off = (outer - inner) / 2;
      wr.addView(Ui.avatar(c, u, 0, false, inner), at(inner, inner, off, off));
      double cx = off + inner / 2.0;
      wr.addView(iv, at(outer, outer, (int) (cx - g[1] * inner), (int) (cx - g[2] * inner)));
      wr.setLayoutParams(new ViewGroup.LayoutParams(outer, outer));
    }
    // profile asks for the animated image first and falls back to the static one.
    load(iv, path(f, true), true, path(f, false));
    return wr;
  }
}
