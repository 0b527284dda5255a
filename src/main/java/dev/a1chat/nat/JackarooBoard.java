/*
 * The jackaroo board of Cards: track, bases and home columns with each seat's marbles.
 * A 13x13 grid: the 48-square track runs clockwise round its edge, 12 squares a side; each seat
 * owns a side (seat 0 the top one, the viewer's seat turned to the bottom), starts on the eighth
 * square of it, enters its home column (four squares into the middle) from the seventh, and keeps
 * its base beside the column. set() reads `marbles` (per seat, four steps along that seat's path:
 * -1 in the base, 0-47 on the track from the start square, 48-51 in the home column); marble id =
 * seat x 4 + k. A tap on a lit marble calls back with its id.
 */
package dev.a1chat.nat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashSet;
import java.util.Set;
import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

/** Jackaroo board view. */
final class JackarooBoard extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float d;
    private int[][] marbles = new int[0][];
    private Set<Integer> lit = new HashSet<>();
    /** Quarter turns that bring the viewer's side to the bottom. */
    private int view;
    private IntConsumer onMarble;

    JackarooBoard(Context c) {
        super(c);
        d = c.getResources().getDisplayMetrics().density;
    }

    void set(JSONObject g, int me, Set<Integer> lit, IntConsumer onMarble) {
        JSONArray ms = g.optJSONArray("marbles");
        marbles = new int[ms == null ? 0 : Math.min(4, ms.length())][4];
        for (int s = 0; s < marbles.length; s++)
            for (int k = 0; k < 4; k++) marbles[s][k] = ms.optJSONArray(s) == null ? -1 : ms.optJSONArray(s).optInt(k, -1);
        this.lit = lit;
        this.onMarble = onMarble;
        view = me < 0 ? 0 : (6 - me) % 4;
        invalidate();
    }

    @Override protected void onMeasure(int ws, int hs) {
        int s = Math.min(MeasureSpec.getSize(ws), Art.modalBoardPx(getContext()));
        setMeasuredDimension(s, s);
    }

    /** A point of the top side {x, y} in cell units, turned clockwise a quarter n times. */
    private static float[] turn(float x, float y, int n) {
        for (int i = 0; i < n % 4; i++) { float t = x; x = 13 - y; y = t; }
        return new float[]{x, y};
    }

    /** Centre of track square i (0-47 clockwise from the top-left corner), in cell units. */
    private float[] square(int i) {
        int at = (i + view * 12) % 48;
        return turn(at % 12 + .5f, .5f, at / 12);
    }

    /** Centre of a seat's marble at a step (without the spread of shared squares), in cell units. */
    private float[] place(int s, int k, int step) {
        if (step < 0) return turn(9.5f + k % 2, 2.5f + k / 2, s + view);
        if (step < 48) return square(s * 12 + 7 + step);
        return turn(6.5f, 1.5f + Math.min(step, 51) - 48, s + view);
    }

    /** Centre of a marble in pixels, spread a little from marbles before it on the same square. */
    float[] spot(int id) {
        float cs = getWidth() / 13f;
        float[] p = place(id / 4, id % 4, marbles[id / 4][id % 4]);
        int same = 0;
        for (int o = 0; o < id; o++) {
            float[] q = place(o / 4, o % 4, marbles[o / 4][o % 4]);
            if (Math.abs(q[0] - p[0]) < .01f && Math.abs(q[1] - p[1]) < .01f) same++;
        }
        return new float[]{(p[0] + same * .18f) * cs, (p[1] - same * .18f) * cs};
    }

    /** A round square: its fill, and its rim's colour and width in dp. */
    private void hole(Canvas c, float cs, float[] p, int color, int rim, float width) {
        paint.setStyle(Paint.Style.FILL); paint.setColor(color);
        c.drawCircle(p[0] * cs, p[1] * cs, cs * .38f, paint);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(width * d); paint.setColor(rim);
        c.drawCircle(p[0] * cs, p[1] * cs, cs * .38f, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override protected void onDraw(Canvas c) {
        float w = getWidth(), cs = w / 13f;
        paint.reset(); paint.setAntiAlias(true);
        paint.setColor(0xFF2A1A55);
        c.drawRoundRect(new RectF(0, 0, w, w), 12 * d, 12 * d, paint);
        paint.setColor(0xFF3B2A70);
        c.drawRoundRect(new RectF(cs, cs, w - cs, w - cs), 10 * d, 10 * d, paint);
        for (int i = 0; i < 48; i++) hole(c, cs, square(i), 0xFFF7F1FF, 0xFF3A2A6A, 1);
        // each seat's start square (ringed), home column and base in its colour
        for (int s = 0; s < marbles.length; s++) {
            int col = LudoBoard.COLORS[s], light = (col & 0x00FFFFFF) | 0x77000000;
            hole(c, cs, square(s * 12 + 7), 0xFFF7F1FF, col, 3);
            for (int k = 48; k < 52; k++) hole(c, cs, place(s, 0, k), light, 0xFF3A2A6A, 1);
            float[] a = turn(9f, 2f, s + view), b = turn(11f, 4f, s + view);
            paint.setColor(light);
            c.drawRoundRect(new RectF(Math.min(a[0], b[0]) * cs, Math.min(a[1], b[1]) * cs,
                    Math.max(a[0], b[0]) * cs, Math.max(a[1], b[1]) * cs), 8 * d, 8 * d, paint);
        }
        // marbles: lit ones pulse
        float pulse = (float) (Math.sin(SystemClock.uptimeMillis() / 180.0) * .5 + .5);
        for (int id = 0; id < marbles.length * 4; id++) {
            float[] p = spot(id);
            float r = cs * .34f;
            if (lit.contains(id)) {
                paint.setColor(0xFFFFD76A); paint.setAlpha((int) (120 + 135 * pulse));
                c.drawCircle(p[0], p[1], r * 1.5f, paint);
                paint.setAlpha(255);
            }
            paint.setColor(LudoBoard.COLORS[id / 4]); c.drawCircle(p[0], p[1], r, paint);
            paint.setColor(0x88FFFFFF); c.drawCircle(p[0] - r * .3f, p[1] - r * .3f, r * .3f, paint);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.5f * d); paint.setColor(0xFF222222);
            c.drawCircle(p[0], p[1], r, paint); paint.setStyle(Paint.Style.FILL);
        }
        if (!lit.isEmpty()) postInvalidateOnAnimation();
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_DOWN) return true;
        if (e.getAction() == MotionEvent.ACTION_UP && onMarble != null) {
            // the nearest lit marble within one square of the tap
            int best = -1;
            float bd = getWidth() / 13f;
            for (int id : lit) {
                if (id < 0 || id >= marbles.length * 4) continue;
                float[] p = spot(id);
                float dist = (float) Math.hypot(p[0] - e.getX(), p[1] - e.getY());
                if (dist < bd) { bd = dist; best = id; }
            }
            if (best >= 0) onMarble.accept(best);
            return true;
        }
        return super.onTouchEvent(e);
    }
}
