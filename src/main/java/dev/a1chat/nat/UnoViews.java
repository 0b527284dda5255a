/*
 * Custom Android views draw a card table. There are Uno card faces and backs, faces for a standard
 * 52-card deck, small label cards, color markers, a right-to-left wrapping row layout and a
 * felt-covered table center. Each card view asks Art for its bitmap and passes a callback that
 * redraws the view. It then calls Art.peek on every draw and paints a rounded-rect fallback until
 * a bitmap is returned. A card is an int index, and the code reads it the same way throughout. For
 * Uno, 0..51 gives color c/13 and rank c%13, and 52 and up are wilds. For the 52-card deck, c/13
 * picks the suit and c%13 picks the rank.
 */
package dev.a1chat.nat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/** Views for the Uno table and the standard 52-card faces. */
final class UnoViews {

  /**
   * Converts dp to whole pixels with rounding. For example, 26dp at density 2.75 is 71.5, which
   * rounds to 72.
   */
  static int dp(Context c, float d) {
    return Math.round(d * c.getResources().getDisplayMetrics().density);
  }

  // ---- card colors; face art is spr/un-{red,yellow,green,blue,wild}.webp ----
  static final int[] COL = {0xFFD3201E, 0xFFE0A800, 0xFF1B8F3A, 0xFF1C55C7};
  /**
   * COL, ART and NAME share one order, indexed by colorOf, so index 2 is the green entry in all
   * three.
   */
  static final String[] ART = {"red", "yellow", "green", "blue"};
  static final String[] NAME = {"أحمر", "أصفر", "أخضر", "أزرق"};
  /**
   * Suit indices 1 and 2 are the two red suits, and C52 tests exactly those indices to tint the
   * rank text.
   */
  static final String[] SUIT = {"♠", "♥", "♦", "♣"};
  /**
   * Indexed by c % 13, so index 0 shows as "A" and index 12 as "K".
   */
  static final String[] RANK = {"A", "2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K"};

  /** standard 52-card face: rank above suit, centered */
  static class C52 extends View {
    /**
     * Card index in 0..51, where c / 13 picks SUIT and c % 13 picks RANK.
     */
    final int c;
    final float wDp, hDp, rankSp, suitSp;
    /**
     * Read on every draw; any value other than 1 or 2 draws the card normally.
     */
    int state; // 1 highlighted, 2 dimmed

    C52(Context ctx, int c, float wDp, float hDp, float rankSp, float suitSp, int s) {
      super(ctx);
      this.c = c;
      this.wDp = wDp;
      this.hDp = hDp;
      this.rankSp = rankSp;
      this.suitSp = suitSp;
      state = s;
      // The callback only schedules a redraw, so onDraw shows the painted fallback until peek
      // returns the bitmap.
      Art.get("spr/cardface.webp", b -> postInvalidateOnAnimation());
      setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onMeasure(int wSpec, int hSpec) {
      // Size comes only from the dp fields, so the parent's measure specs are ignored.
      setMeasuredDimension(dp(getContext(), wDp), dp(getContext(), hDp));
    }

    @Override
    protected void onDraw(Canvas cv) {
      float d = getResources().getDisplayMetrics().density;
      int w = getWidth(), h = getHeight();
      Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
      p.setFilterBitmap(true);
      // Dimmed cards use alpha 0x59 for the face and both text lines; all other states are fully
      // opaque.
      int a = state == 2 ? 0x59 : 0xFF;
      p.setAlpha(a);
      Bitmap bmp = Art.peek("spr/cardface.webp");
      if (bmp != null) cv.drawBitmap(bmp, null, new RectF(0, 0, w, h), p);
      else {
        p.setColor(Color.argb(a, 0xF5, 0xF0, 0xE6));
        cv.drawRoundRect(new RectF(0, 0, w, h), 6 * d, 6 * d, p);
      }
      if (state == 1) {
        Paint s = new Paint(Paint.ANTI_ALIAS_FLAG);
        s.setStyle(Paint.Style.STROKE);
        s.setStrokeWidth(2 * d);
        s.setColor(0xFFFFD24A);
        cv.drawRect(new RectF(d, d, w - d, h - d), s);
      }
      // For example, c = 27 gives suit index 2 and rank index 1, so this draws "2" over the
      // diamond in the pink tint.
      int suit = c / 13; // suit index
      boolean red = suit == 1 || suit == 2; // hearts and diamonds
      Paint r = new Paint(Paint.ANTI_ALIAS_FLAG);
      r.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
      r.setTextAlign(Paint.Align.CENTER);
      r.setColor(red ? 0xFFFFB3C1 : 0xFFFFD24A);
      r.setAlpha(a);
      r.setShadowLayer(2 * d, 0, d, 0xFF000000);
      r.setTextSize(rankSp * d);
      // rank above suit: center the whole block vertically
      float rk = -r.ascent() + r.descent();
      // ra is the distance from the block top to the rank baseline.
      float ra = -r.ascent();
      Paint su = new Paint(r);
      su.setTextSize(suitSp * d);
      float sk = -su.ascent() + su.descent();
      // The rank line and the suit line are stacked, and the whole block is centered. With h =
      // 100, rk = 30 and sk = 40, the block starts at y = 15.
      float top = (h - (rk + sk)) / 2f;
      cv.drawText(RANK[c % 13], w / 2f, top + ra, r);
      // The suit baseline sits one rank-line height below the top, plus the suit's own ascent.
      cv.drawText(SUIT[suit], w / 2f, top + rk - su.ascent(), su);
    }
  }

  /** filled color circle with a rim */
  static class Ring extends View {
    final int col;

    Ring(Context ctx, int col) {
      super(ctx);
      this.col = col;
    }

    @Override
    protected void onMeasure(int ws, int hs) {
      // Fixed 26dp square; the circle radius is half the width.
      int s = dp(getContext(), 26);
      setMeasuredDimension(s, s);
    }

    @Override
    protected void onDraw(Canvas cv) {
      float d = getResources().getDisplayMetrics().density;
      Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
      p.setColor(col);
      cv.drawCircle(getWidth() / 2f, getHeight() / 2f, getWidth() / 2f, p);
      p.setStyle(Paint.Style.STROKE);
      p.setStrokeWidth(3 * d);
      p.setColor(0xFFFFE9A8);
      // The rim radius is shrunk by half the 3dp stroke, so the stroke's outer edge lands on the
      // view bounds and is not clipped.
      cv.drawCircle(getWidth() / 2f, getHeight() / 2f, getWidth() / 2f - 1.5f * d, p);
    }
  }

  /** small colored circle with a rim */
  static View colorDot(Context ctx, int col) {
    // A plain View with this oval background takes its size from whatever layout params the caller
    // attaches.
    View v = new View(ctx);
    GradientDrawable g = new GradientDrawable();
    g.setShape(GradientDrawable.OVAL);
    g.setColor(col);
    g.setStroke(dp(ctx, 3), 0xFFFFE9A8);
    v.setBackground(g);
    return v;
  }

  /** small card showing a text label; ph draws a dashed placeholder instead of the face */
  static class Mini extends View {
    final String t;
    final boolean ph;

    Mini(Context ctx, String t, boolean ph) {
      super(ctx);
      this.t = t;
      this.ph = ph;
      Art.get("spr/cardface.webp", b -> postInvalidateOnAnimation());
      setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onMeasure(int ws, int hs) {
      Paint p = new Paint();
      p.setTextSize(12 * getResources().getDisplayMetrics().density);
      p.setTypeface(Typeface.DEFAULT_BOLD);
      // Width is the bold 12-unit text plus 8dp of padding, but never less than 26dp; the height
      // is always 34dp.
      int nw = (int) p.measureText(t) + dp(getContext(), 8);
      setMeasuredDimension(Math.max(dp(getContext(), 26), nw), dp(getContext(), 34));
    }

    @Override
    protected void onDraw(Canvas cv) {
      float d = getResources().getDisplayMetrics().density;
      int w = getWidth(), h = getHeight();
      Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
      p.setFilterBitmap(true);
      // Placeholder mode skips the face art and draws a faint fill with a dashed gold outline.
      if (ph) {
        p.setColor(0x14FFFFFF);
        cv.drawRoundRect(new RectF(0, 0, w, h), 6 * d, 6 * d, p);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(1 * d);
        p.setColor(0x88E8B53A);
        p.setPathEffect(new DashPathEffect(new float[] {3 * d, 2 * d}, 0));
        // The outline is inset by half its 1dp stroke so the dashes stay inside the view.
        cv.drawRoundRect(new RectF(0.5f * d, 0.5f * d, w - 0.5f * d, h - 0.5f * d), 6 * d, 6 * d, p);
      } else {
        Bitmap bmp = Art.peek("spr/cardface.webp");
        if (bmp != null) cv.drawBitmap(bmp, null, new RectF(0, 0, w, h), p);
        else { p.setColor(0xFFF5F0E6); cv.drawRoundRect(new RectF(0, 0, w, h), 6 * d, 6 * d, p); }
      }
      Paint f = new Paint(Paint.ANTI_ALIAS_FLAG);
      f.setTypeface(Typeface.DEFAULT_BOLD);
      f.setTextSize(12 * d);
      f.setTextAlign(Paint.Align.CENTER);
      f.setColor(0xFFFFD24A);
      f.setAlpha(ph ? 0x4D : 0xFF);
      // Because ascent is negative, this centers the glyphs vertically. With ascent -12 and
      // descent 3, the baseline lands at h/2 + 4.5.
      cv.drawText(t, w / 2f, h / 2f - (f.ascent() + f.descent()) / 2f, f);
    }
  }

  /** wrapping row layout; rows are centered and filled right to left */
  static class Flow extends ViewGroup {
    /**
     * Pixel spacing used both between children in a row and between rows.
     */
    final int gap;
    /**
     * onMeasure adds this to the height and onLayout starts the first row at it, so both stay in
     * step.
     */
    int topPad; // extra space above the first row

    Flow(Context ctx, int gapDp) {
      super(ctx);
      gap = dp(ctx, gapDp);
      setClipChildren(false);
      setClipToPadding(false);
    }

    @Override
    protected void onMeasure(int ws, int hs) {
      int w = View.MeasureSpec.getSize(ws), y = 0, rw = 0, rh = 0;
      for (int i = 0; i < getChildCount(); i++) {
        View c = getChildAt(i);
        // A spec of 0 is UNSPECIFIED with size 0, so each child reports its natural size
        // regardless of this group's width.
        c.measure(0, 0);
        int cw = c.getMeasuredWidth(), ch = c.getMeasuredHeight();
        // A child wraps only if the row already holds something, so a child wider than w still
        // gets a row of its own.
        if (rw > 0 && rw + gap + cw > w) {
          y += rh + gap; rw = 0; rh = 0;
        }
        rw += (rw > 0 ? gap : 0) + cw;
        rh = Math.max(rh, ch);
      }
      // The last row's height is added here because the loop only adds a row's height when a new
      // row begins.
      setMeasuredDimension(w, y + rh + topPad);
    }

    @Override
    protected void onLayout(boolean ch, int l, int t, int r, int b) {
      // Layout rebuilds the same rows as onMeasure with the same wrap test, so the row breaks must
      // stay identical in both.
      int w = r - l, y = topPad;
      int i = 0, n = getChildCount();
      while (i < n) {
        int rw = 0, rh = 0, j = i;
        while (j < n) {
          View c = getChildAt(j);
          int cw = c.getMeasuredWidth();
          // Example with w = 100, gap = 4 and three 40-wide children: the first row holds two of
          // them (84), because adding the third would reach 128.
          if (j > i && rw + gap + cw > w) break;
          rw += (j > i ? gap : 0) + cw;
          rh = Math.max(rh, c.getMeasuredHeight());
          j++;
        }
        // center the row, placing children from right to left
        int x = w - (w - rw) / 2;
        for (int k = i; k < j; k++) {
          View c = getChildAt(k);
          int cw = c.getMeasuredWidth(), chh = c.getMeasuredHeight();
          // For that 84-wide row, x starts at 100 - 8 = 92, so the first child spans 52..92 and
          // the second spans 8..48.
          c.layout(x - cw, y, x, y + chh);
          x -= cw + gap;
        }
        y += rh + gap;
        i = j;
      }
    }
  }

  /** Uno card face */
  static class Card extends View {
    /**
     * Uno card index: 0..51 are colored cards with color c/13 and rank c%13, and 52 and above are
     * wilds.
     */
    final int c;
    int state; // 1 highlighted, 2 dimmed

    final float wDp, hDp, fontSp;

    /**
     * A single Paint reused across draws; onDraw resets it first so a filter or alpha from an
     * earlier dimmed draw does not carry over.
     */
    final Paint pa = new Paint(Paint.ANTI_ALIAS_FLAG);

    Card(Context ctx, int c, float wDp, float hDp, float fontSp, int state) {
      super(ctx);
      this.c = c;
      this.wDp = wDp;
      this.hDp = hDp;
      this.fontSp = fontSp;
      this.state = state;
      // face art per color or wild; painted fallback until it loads
      Art.get("spr/un-" + (c >= 52 ? "wild" : ART[colorOf(c)]) + ".webp", b -> postInvalidateOnAnimation());
      // The software layer lets the shadow layer on the round-rect fallback render.
      setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onMeasure(int ws, int hs) {
      setMeasuredDimension(dp(getContext(), wDp), dp(getContext(), hDp));
    }

    @Override
    protected void onDraw(Canvas cv) {
      Context ctx = getContext();
      float d = ctx.getResources().getDisplayMetrics().density;
      int w = getWidth(), h = getHeight();
      pa.reset();
      pa.setAntiAlias(true);
      pa.setFilterBitmap(true);
      // Dimmed cards desaturate to 0.6 and drop to alpha 0x66; the text alpha below uses the same
      // 0x66.
      if (state == 2) { // dimmed: desaturated and translucent
        android.graphics.ColorMatrix grey = new android.graphics.ColorMatrix();
        grey.setSaturation(0.6f);
        pa.setColorFilter(new android.graphics.ColorMatrixColorFilter(grey));
        pa.setAlpha(0x66);
      }
      // drop shadow
      pa.setShadowLayer(4 * d, 0, 3 * d, 0xBB000000);
      Bitmap bmp = Art.peek("spr/un-" + (c >= 52 ? "wild" : ART[colorOf(c)]) + ".webp");
      if (bmp != null) {
        // The copy keeps the dim filter and alpha but drops the shadow, so only the painted
        // fallback casts one.
        Paint bp = new Paint(pa);
        bp.setShadowLayer(0, 0, 0, 0); // no shadow on the bitmap
        cv.drawBitmap(bmp, null, new RectF(0, 0, w, h), bp);
      } else {
        // Every COL lookup here is guarded by c >= 52 or c < 52, because colorOf returns -1 for
        // wilds and that index would throw.
        pa.setColor(c >= 52 ? 0xFF222222 : COL[colorOf(c)]);
        if (state == 2) pa.setAlpha(0x66); // setColor made it opaque again
        cv.drawRoundRect(new RectF(0, 0, w, h), 8 * d, 8 * d, pa);
      }
      if (state == 1) {
        Paint g = new Paint(Paint.ANTI_ALIAS_FLAG);
        g.setStyle(Paint.Style.STROKE);
        g.setStrokeWidth(2 * d);
        g.setColor(0xFFFFD24A);
        cv.drawRoundRect(new RectF(d, d, w - d, h - d), 8 * d, 8 * d, g);
      }
      String lab = label(c);
      int a = state == 2 ? 0x66 : 0xFF;
      Paint f = new Paint(Paint.ANTI_ALIAS_FLAG);
      // corner index, slightly larger on wide cards
      f.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
      // Cards at least 70dp wide get a 13.2-unit corner index instead of 11.
      f.setTextSize(11 * d * (wDp >= 70 ? 1.2f : 1f));
      f.setColor(0xFFFFFFFF);
      f.setAlpha(a);
      f.setShadowLayer(2 * d, 0, d, 0xFF000000);
      cv.drawText(lab, 7 * d, 5 * d - f.ascent(), f);
      f.setTextSize(fontSp * d);
      f.setTextAlign(Paint.Align.CENTER);
      // The center label takes the card's color over the art, and wilds use dark grey.
      f.setColor(c < 52 ? COL[colorOf(c)] : 0xFF222222);
      f.setAlpha(a);
      f.setShadowLayer(0.01f, 0, d, 0x88FFFFFF);
      cv.drawText(lab, w / 2f, h / 2f - (f.ascent() + f.descent()) / 2f, f);
    }
  }

  /** card back with an optional count badge */
  static class Back extends View {
    final float wDp, hDp;
    /**
     * Zero still shows a badge; only a negative count hides it.
     */
    final int count; // negative = no badge

    Back(Context ctx, float wDp, float hDp, int count) {
      super(ctx);
      this.wDp = wDp;
      this.hDp = hDp;
      this.count = count;
      Art.get("spr/un-back.webp", b -> postInvalidateOnAnimation());
      setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onMeasure(int ws, int hs) {
      // With a badge, the view grows by 10dp in width and 7dp in height so the badge can overhang
      // the card's top-right corner.
      setMeasuredDimension(dp(getContext(), wDp) + (count >= 0 ? dp(getContext(), 10) : 0),
          dp(getContext(), hDp) + (count >= 0 ? dp(getContext(), 7) : 0));
    }

    @Override
    protected void onDraw(Canvas cv) {
      float d = getResources().getDisplayMetrics().density;
      int cardW = dp(getContext(), wDp), cardH = dp(getContext(), hDp);
      // The badge starts 6dp above the card, so shifting down by 7dp brings its top edge 1dp
      // inside the view.
      if (count >= 0) cv.translate(0, 7 * d); // room for the overlapping badge
      Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
      p.setFilterBitmap(true);
      Bitmap bmp = Art.peek("spr/un-back.webp");
      if (bmp != null) cv.drawBitmap(bmp, null, new RectF(0, 0, cardW, cardH), p);
      else {
        p.setColor(0xFF1D0B45);
        cv.drawRoundRect(new RectF(0, 0, cardW, cardH), 6 * d, 6 * d, p);
      }
      if (count >= 0) {
        // count badge on the top-right corner
        String t = String.valueOf(count);
        Paint f = new Paint(Paint.ANTI_ALIAS_FLAG);
        f.setTextSize(12 * d);
        f.setTypeface(Typeface.DEFAULT_BOLD);
        f.setColor(0xFF2A1260);
        f.setTextAlign(Paint.Align.CENTER);
        // badge widens with the text
        float bw = Math.max(20 * d, f.measureText(t) + 10 * d);
        // The badge is at least 20dp wide and grows with the text. Its right edge sits 8dp past
        // the card, which fits inside the extra 10dp of width.
        RectF r = new RectF(cardW - bw + 8 * d, -6 * d, cardW + 8 * d, 14 * d);
        p.setColor(0xFFE8B53A);
        cv.drawRoundRect(r, 10 * d, 10 * d, p);
        cv.drawText(t, r.centerX(), r.centerY() - (f.ascent() + f.descent()) / 2f, f);
      }
    }
  }

  /** table center: felt background, children placed by percentage */
  static class Mid extends FrameLayout {
    /**
     * Null means no art was set, so the drawn gradient oval is used.
     */
    String art; // optional background art path
    /**
     * pad is kept out of both the felt drawing and the percentage placement: the band height is h
     * - 2*pad and starts at y = pad.
     */
    int pad; // vertical padding kept out of the felt

    void useArt(String path) {
      art = path;
      Art.get(path, b -> postInvalidateOnAnimation());
    }

    Mid(Context ctx) {
      super(ctx);
      setWillNotDraw(false);
      setClipChildren(false);
      setClipToPadding(false);
    }

    void addAt(View v, float leftPct, float topPct) {
      // The position is stored in the view's tag, and onLayout only repositions children whose tag
      // is a float[].
      v.setTag(new float[] {leftPct, topPct});
      addView(v, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
          ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void onLayout(boolean ch, int l, int t, int r, int b) {
      // super places every child first, and children without a float[] tag keep that FrameLayout
      // position.
      super.onLayout(ch, l, t, r, b);
      int w = r - l, h = b - t - 2 * pad; // band slice (child tops are pad-shifted)
      for (int i = 0; i < getChildCount(); i++) {
        View c = getChildAt(i);
        if (!(c.getTag() instanceof float[])) continue;
        float[] p = (float[]) c.getTag();
        int cw = c.getMeasuredWidth(), chh = c.getMeasuredHeight();
        // The percentages mark the child's center. With w = 400, leftPct = 50 and a 60-wide child,
        // x = 200 - 30 = 170.
        int x = Math.round(w * p[0] / 100f) - cw / 2;
        int y = pad + Math.round(h * p[1] / 100f) - chh / 2;
        c.layout(x, y, x + cw, y + chh);
      }
    }

    @Override
    protected void onDraw(Canvas cv) {
      // background art if loaded, else a radial-gradient oval with a rim
      float d = getResources().getDisplayMetrics().density;
      int w = getWidth(), h = getHeight();
      int band = h - 2 * pad; // height between the top and bottom padding
      // Shifting the canvas by pad lets the band below be drawn from y = 0. The shift is undone
      // before returning, since the children are laid out pad-shifted already.
      cv.save();
      cv.translate(0, pad);
      Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
      Bitmap ab = art != null ? Art.peek(art) : null;
      if (ab != null) {
        p.setFilterBitmap(true);
        cv.drawBitmap(ab, null, new RectF(0, 0, w, band), p);
        cv.restore();
        return;
      }
      // radial gradient fill
      RectF oval = new RectF(1.5f * d, 1.5f * d, w - 1.5f * d, band - 1.5f * d);
      // The gradient is centered on the band, and its radius is half the larger side, so the color
      // stop at 0.75 falls short of the corners.
      float cx = w / 2f, cy = band / 2f, rad = Math.max(w, band) * 0.5f;
      p.setShader(new android.graphics.RadialGradient(cx, cy, rad,
          new int[] {0xFF5A2AA8, 0xFF1D0B45}, new float[] {0f, 0.75f},
          android.graphics.Shader.TileMode.CLAMP));
      float ow = oval.width(), oh = oval.height();
      cv.drawRoundRect(oval, ow / 2f, oh * 0.4f, p);
      p.setShader(null);
      // stroke rim
      p.setStyle(Paint.Style.STROKE);
      p.setStrokeWidth(3 * d);
      p.setColor(0xFFE8B53A);
      cv.drawRoundRect(oval, ow / 2f, oh * 0.4f, p);
      cv.restore();
    }
  }

  /**
   * Returns -1 for wilds, so callers must test c >= 52 before using the result as an array index.
   */
  static int colorOf(int c) { return c >= 52 ? -1 : c / 13; }

  static String label(int c) {
    // Index 52 is the plain wild and every higher index is the +4 wild.
    if (c >= 52) return c == 52 ? "★" : "+4";
    int r = c % 13;
    // Ranks 0..9 show as digits, ranks 10 and 11 show symbols, and rank 12 shows as "+2". For
    // example, c = 25 has rank 12 and shows "+2".
    if (r <= 9) return String.valueOf(r);
    return r == 10 ? "\u2298" : r == 11 ? "⇄" : "+2";
  }
}
