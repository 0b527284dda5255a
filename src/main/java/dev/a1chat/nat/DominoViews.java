/*
 * Draws domino tiles on a Canvas and provides two views built on that drawing: a tappable row of
 * tiles for the player's hand and a board that lays the played chain out in snaking rows. Both
 * views take their data through set() as JSONArrays of two-number pairs, then re-measure and
 * redraw. Each view requests the tile bitmap from Art and redraws when it arrives; until then
 * tiles are drawn as plain rounded rectangles. The hand builds its hit rectangles while drawing,
 * so taps only register after it has been drawn at least once.
 */
package dev.a1chat.nat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

final class DominoViews {
    /**
     * Pip cells for each value 0 to 6 on a 3x3 grid numbered row by row, so cell idx sits in
     * column idx % 3 and row idx / 3; for 5 that gives the four corners plus the centre.
     */
    private static final int[][] PIPS = {
        new int[0],
        new int[]{4},
        new int[]{0, 8},
        new int[]{0, 4, 8},
        new int[]{0, 2, 6, 8},
        new int[]{0, 2, 4, 6, 8},
        new int[]{0, 2, 3, 5, 6, 8}
    };

    static void tile(Canvas c, Paint paint, float x, float y, float w, float h,
                     int a, int b) {
        tile(c, paint, x, y, w, h, a, b, 255);
    }

    static void tile(Canvas c, Paint paint, float x, float y, float w, float h,
                     int a, int b, int alpha) {
        Bitmap img = Art.peek("spr/dm-tile.webp");
        RectF r = new RectF(x, y, x + w, y + h);
        paint.setShader(null);
        // The shadow is the tile shape shifted down by 12% of the height, at 40% of the requested
        // alpha (255 gives 102).
        paint.setColor(Color.argb(alpha * 102 / 255, 0, 0, 0));
        c.drawRoundRect(new RectF(x, y + h * .12f, x + w, y + h * 1.12f),
                h * .2f, h * .2f, paint);
        // Opaque white carrying the alpha, so the bitmap is faded by the same amount as the pips.
        paint.setColor(Color.argb(alpha, 255, 255, 255));
        if (img != null) c.drawBitmap(img, null, r, paint);
        else {
            paint.setColor(Color.argb(alpha, 243, 230, 200));
            c.drawRoundRect(r, h * .2f, h * .2f, paint);
        }
        // Each half gets 44% of the width after a 6% inset on each side; pips use 88% of a half's
        // width and 82% of the height, split into a 3x3 grid.
        float ox = x + w * .06f, oy = h * .09f, uw = (w - w * .12f) / 2f,
                uh = h - h * .18f, dotW = uw * .88f / 3f, dotH = uh / 3f;
        for (int side = 0; side < 2; side++) {
            int v = side == 0 ? a : b;
            float sx = ox + side * uw + uw * .06f;
            // Values outside 0 to 6 leave that half blank instead of indexing past PIPS.
            if (v < 0 || v > 6) continue;
            for (int idx : PIPS[v]) {
                float px = sx + (idx % 3) * dotW + dotW / 2f;
                float py = y + oy + (idx / 3) * dotH + dotH / 2f;
                float pr = Math.min(dotW, dotH) * .96f / 2f;
                // The gradient centre is offset up and left of the pip to give a highlight; the
                // shader is cleared afterwards because the paint is shared with the caller.
                paint.setShader(new RadialGradient(px - pr * .3f, py - pr * .4f, pr * 1.7f,
                        new int[]{0xFFFFF3B0, 0xFFFFD76A, 0xFFB8860B, 0xFF6B4A05},
                        new float[]{0f, .35f, .8f, 1f}, Shader.TileMode.CLAMP));
                paint.setAlpha(alpha); c.drawCircle(px, py, pr, paint); paint.setShader(null);
            }
        }
    }

    static final class Hand extends View {
        interface Pick { void tile(int index); }
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float dp; private JSONArray hand; private boolean[] dis = new boolean[0];
        private int sel = -1; private final List<RectF> rects = new ArrayList<>(); private Pick pick;
        Hand(Context c) { super(c); dp = c.getResources().getDisplayMetrics().density;
            Art.get("spr/dm-tile.webp", f -> postInvalidateOnAnimation());
        }
        void set(JSONArray hand, boolean[] dis, int sel, Pick pick) {
            this.hand = hand; this.dis = dis; this.sel = sel; this.pick = pick; requestLayout(); invalidate();
        }
        /**
         * Tiles are 72dp wide with 8dp gaps, an 80dp pitch; adding one gap covers the missing
         * trailing gap, so a 328dp view fits (328+8)/80 = 4 per row, and never fewer than one.
         */
        private int perRow(float w) { return Math.max(1, (int) ((w / dp + 8) / 80)); }
        @Override protected void onMeasure(int ws, int hs) {
            int w = MeasureSpec.getSize(ws), n = hand == null ? 0 : hand.length();
            int rows = n == 0 ? 0 : (n + perRow(w) - 1) / perRow(w);
            // Height matches onDraw: 36dp rows, 10dp between rows, 20dp padding; 9 tiles at 4 per
            // row give 3 rows, 148dp.
            setMeasuredDimension(w, (int) ((rows * 36 + Math.max(0, rows - 1) * 10 + 20) * dp));
        }
        @Override protected void onDraw(Canvas c) {
            rects.clear(); if (hand == null) return;
            float w = getWidth(); int per = perRow(w), n = hand.length();
            for (int i = 0; i < n; i++) {
                int row = i / per, rowCount = Math.min(per, n - row * per), col = i % per;
                // Each row is centred and columns count from the right edge, so index 0 is the
                // rightmost tile.
                float x = (w - rowCount * 72 * dp - (rowCount - 1) * 8 * dp) / 2 + (rowCount - 1 - col) * 80 * dp,
                        y = row * 46 * dp + 14 * dp;
                // The rect is stored before the null check so rects index i always matches hand
                // index i, and it holds the unlifted position.
                rects.add(new RectF(x, y, x + 72 * dp, y + 36 * dp));
                JSONArray t = hand.optJSONArray(i); if (t == null) continue;
                c.save();
                if (i == sel) {
                    // The selected tile is lifted 8dp and enlarged 8% around its centre, with a
                    // translucent gold halo behind it.
                    y -= 8 * dp; c.scale(1.08f, 1.08f, x + 36 * dp, y + 18 * dp);
                    paint.setColor(0x55FFD76A);
                    c.drawRoundRect(new RectF(x - 3 * dp, y - 3 * dp, x + 75 * dp, y + 39 * dp), 10 * dp, 10 * dp, paint);
                }
                // Disabled tiles are drawn at alpha 89, about 35%.
                tile(c, paint, x, y, 72 * dp, 36 * dp, t.optInt(0), t.optInt(1), i < dis.length && dis[i] ? 89 : 255);
                // tile() leaves the paint's alpha lowered, so it is reset before the next tile;
                // restore undoes the lift scale.
                paint.setAlpha(255); c.restore();
            }
        }
        @Override public boolean onTouchEvent(MotionEvent e) {
            // Consuming DOWN is needed for the view to receive the matching UP.
            if (e.getAction() == MotionEvent.ACTION_DOWN) return true;
            if (e.getAction() == MotionEvent.ACTION_UP) for (int i = 0; i < rects.size(); i++)
                if (rects.get(i).contains(e.getX(), e.getY() + (i == sel ? 8 * dp : 0)) && (i < dis.length && dis[i]) == false) {
                    if (pick != null) pick.tile(i); break;
                }
            return true;
        }
    }

    static final class Board extends View {
        /**
         * Positions are in unscaled dp layout units, fitted to the view only when drawing; dbl
         * tiles are drawn upright.
         */
        private static final class PlacedTile { int a, b; float x, y; boolean dbl, turn; }
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); private final float dp;
        private final List<PlacedTile> tiles = new ArrayList<>(); private JSONArray board; private float minX, maxX, chainH;
        Board(Context c) { super(c); dp = c.getResources().getDisplayMetrics().density;
            Art.get("dm-table.jpg", f -> postInvalidateOnAnimation());
            Art.get("spr/dm-tile.webp", f -> postInvalidateOnAnimation());
        }
        void set(JSONArray board) {
            this.board = board; tiles.clear(); float x = 0, y = 0, min = 0, max = 0; int dir = 1, run = 0;
            for (int i = 0; board != null && i < board.length(); i++) { JSONArray t = board.optJSONArray(i); if (t == null) continue;
                int a = t.optInt(0), b = t.optInt(1); PlacedTile p = new PlacedTile(); p.dbl = a == b;
                // After five tiles in a row the next becomes an upright connector at the row's
                // end, 7 units lower; then the direction flips and the row advances without moving
                // x. Five 54-wide tiles end at 270, so the sixth sits at 270 and the seventh at
                // 216 going left.
                if (run == 5) { p.x = dir == 1 ? x : x - 27; p.y = y * 40 + 7; p.dbl = true; p.turn = true; p.a = a; p.b = b; min = Math.min(min, p.x); max = Math.max(max, p.x + 27); dir = -dir; y++; tiles.add(p); run = 0; continue; }
                // Leftward rows swap the pair so the matching end faces the previous tile; doubles
                // are half-length because they stand upright.
                float w = p.dbl ? 27 : 54; p.x = dir == 1 ? x : x - w; p.a = dir == -1 ? b : a; p.b = dir == -1 ? a : b; p.y = y * 40;
                x = dir == 1 ? x + w : x - w; min = Math.min(min, p.x); max = Math.max(max, p.x + w); run++; tiles.add(p);
            } minX = min; maxX = max; chainH = y * 40 + 27 + 54; requestLayout(); invalidate();
        }
        /**
         * Width is capped at Art.modalBoardPx; height is at least 250dp, otherwise the chain
         * height plus 60.
         */
        @Override protected void onMeasure(int ws, int hs) { int w = MeasureSpec.getSize(ws), modalBoard = Art.modalBoardPx(getContext()); if (w > modalBoard) w = modalBoard;
            float h = board == null || board.length() == 0 ? 250f : Math.max(250f, chainH + 60f);
            setMeasuredDimension(w, (int) (h * dp));
        }
        @Override protected void onDraw(Canvas c) {
            float w = getWidth(), h = getHeight(); RectF r = new RectF(0, 0, w, h); Bitmap bg = Art.peek("dm-table.jpg");
            c.save(); Path clip = new Path(); clip.addRoundRect(r, 16 * dp, 16 * dp, Path.Direction.CW); c.clipPath(clip);
            // The background is clipped to rounded corners, with a solid colour until the image
            // loads.
            paint.setShader(null); paint.setColor(0xFF1A0B3A); if (bg != null) c.drawBitmap(bg, null, r, paint); else c.drawRect(r, paint); c.restore();
            // Shadow and alignment are reset after the hint because the paint is shared with the
            // tiles.
            if (board == null || board.length() == 0) { paint.setColor(0xFFE9D9FF); paint.setTextSize(14 * dp); paint.setTextAlign(Paint.Align.CENTER); paint.setShadowLayer(3 * dp, 0, dp, 0xFF000000); c.drawText("الطاولة فاضية - أول لاعب يحط أي طابة", w / 2f, h / 2f, paint); paint.clearShadowLayer(); paint.setTextAlign(Paint.Align.LEFT); return; }
            // Scale only shrinks, fitting the chain into the width less a 48dp margin; the chain
            // is then centred both ways.
            float boardW = maxX - minX, rw = w / dp - 48, scale = boardW > rw ? rw / boardW : 1, ox = (w - boardW * scale * dp) / 2, oy = (h - chainH * scale * dp) / 2;
            for (PlacedTile p : tiles) {
                // This reduces to p.y, minus 13 for doubles, scaled plus oy; the 13 roughly
                // centres a 54-tall upright tile on a 27-tall row.
                float px = ox + (p.x - minX) * scale * dp, py = (p.y + 27 - (p.dbl ? 13 : 0)) * scale * dp + oy - 27 * scale * dp;
                // Doubles are a 54x27 tile rotated 90 degrees about the centre of their 27x54
                // slot, so it spans px to px+27 across and py to py+54 down.
                if (!p.dbl) tile(c, paint, px, py, 54 * scale * dp, 27 * scale * dp, p.a, p.b);
                else { float cx = px + 13.5f * scale * dp, cy = py + 27 * scale * dp; c.save(); c.rotate(90, cx, cy); tile(c, paint, cx - 27 * scale * dp, cy - 13.5f * scale * dp, 54 * scale * dp, 27 * scale * dp, p.a, p.b); c.restore(); }
            }
        }
    }
}
