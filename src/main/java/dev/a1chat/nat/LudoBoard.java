/*
 * The ludo board of GamePanel: four seat colours, their pawn sprites and the tokens of each seat.
 * A 15x15 grid: the seats' yards in the corners clockwise from the top-left (seat 0), the 52-square
 * track around the cross, each seat's home column, and the centre left free for the dice GamePanel
 * lays over it. set() reads `tokens` (per seat, four steps along that seat's path: -1 in the yard,
 * 0-50 on the track from the seat's start square, 51-55 in its home column, 56 home), `movable`,
 * `dice`, `rolled` and `rolls`; a tap on a lit token of my own calls back with its index.
 */
package dev.a1chat.nat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

/** Ludo board view. */
final class LudoBoard extends View {
    /** Seat colours: red, green, yellow, blue. */
    static final int[] COLORS = {0xFFE53935, 0xFF43A047, 0xFFFDD835, 0xFF1E88E5};
    /** Pawn sprites under spr/, one per seat colour. */
    static final String[] SPR = {"spr/ludo-red.webp", "spr/ludo-green.webp", "spr/ludo-yellow.webp", "spr/ludo-blue.webp"};

    /** The 52 track squares as {row, col}, clockwise from the top row of the left arm. */
    private static final int[][] TRACK = new int[52][];
    static {
        int n = 0;
        for (int c = 0; c < 6; c++) TRACK[n++] = new int[]{6, c};
        for (int r = 5; r >= 0; r--) TRACK[n++] = new int[]{r, 6};
        TRACK[n++] = new int[]{0, 7};
        for (int r = 0; r < 6; r++) TRACK[n++] = new int[]{r, 8};
        for (int c = 9; c < 15; c++) TRACK[n++] = new int[]{6, c};
        TRACK[n++] = new int[]{7, 14};
        for (int c = 14; c > 8; c--) TRACK[n++] = new int[]{8, c};
        for (int r = 9; r < 15; r++) TRACK[n++] = new int[]{r, 8};
        TRACK[n++] = new int[]{14, 7};
        for (int r = 14; r > 8; r--) TRACK[n++] = new int[]{r, 6};
        for (int c = 5; c >= 0; c--) TRACK[n++] = new int[]{8, c};
        TRACK[n] = new int[]{7, 0};
    }
    /** Per seat: the yard's top-left cell, and the step into the home column {row, col}. */
    private static final int[][] YARD = {{0, 0}, {0, 9}, {9, 9}, {9, 0}};
    private static final int[][] INTO = {{0, 1}, {1, 0}, {0, -1}, {-1, 0}};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float d;
    private int[][] tokens = new int[0][];
    private boolean[] lit = new boolean[4];
    private int seat = -1, rolls = -1;
    private IntConsumer onToken;

    LudoBoard(Context c) {
        super(c);
        d = c.getResources().getDisplayMetrics().density;
        for (String s : SPR) Art.get(s, b -> postInvalidateOnAnimation());
    }

    /**
     * Takes a game snapshot; lights my movable tokens when it is my turn and I rolled. Returns true
     * only for a roll not seen before with dice > 0; the first snapshot only records the count.
     */
    boolean set(JSONObject g, int seat, boolean myTurn, IntConsumer onToken) {
        JSONArray ts = g.optJSONArray("tokens");
        tokens = new int[ts == null ? 0 : ts.length()][4];
        for (int s = 0; s < tokens.length; s++)
            for (int i = 0; i < 4; i++) tokens[s][i] = ts.optJSONArray(s) == null ? -1 : ts.optJSONArray(s).optInt(i, -1);
        lit = new boolean[4];
        JSONArray mv = g.optJSONArray("movable");
        boolean mine = myTurn && g.optBoolean("rolled");
        for (int i = 0; mine && mv != null && i < mv.length(); i++)
            if (mv.optInt(i) >= 0 && mv.optInt(i) < 4) lit[mv.optInt(i)] = true;
        this.seat = seat;
        this.onToken = onToken;
        int was = rolls;
        rolls = g.optInt("rolls");
        invalidate();
        return was >= 0 && rolls != was && g.optInt("dice") > 0;
    }

    @Override protected void onMeasure(int ws, int hs) {
        int s = Math.min(MeasureSpec.getSize(ws), Art.modalBoardPx(getContext()));
        setMeasuredDimension(s, s);
    }

    /** Centre of a token in cell units {x, y}; home tokens wait at the edge of the centre. */
    private static float[] spot(int s, int i, int step) {
        if (step < 0) return new float[]{YARD[s][1] + 2f + 2 * (i % 2), YARD[s][0] + 2f + 2 * (i / 2)};
        if (step <= 50) {
            int[] rc = TRACK[(1 + 13 * s + step) % 52];
            return new float[]{rc[1] + .5f, rc[0] + .5f};
        }
        int[] e = TRACK[(51 + 13 * s) % 52];
        int k = Math.min(step, 56) - 50;
        float off = step >= 56 ? 5.8f : k;
        float side = step >= 56 ? (i - 1.5f) * .5f : 0;
        return new float[]{e[1] + .5f + INTO[s][1] * off + INTO[s][0] * side, e[0] + .5f + INTO[s][0] * off + INTO[s][1] * side};
    }

    private void cell(Canvas c, float cs, int r, int col, int color) {
        paint.setStyle(Paint.Style.FILL); paint.setColor(color);
        c.drawRect(col * cs, r * cs, (col + 1) * cs, (r + 1) * cs, paint);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(d); paint.setColor(0xFF3A2A6A);
        c.drawRect(col * cs, r * cs, (col + 1) * cs, (r + 1) * cs, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override protected void onDraw(Canvas c) {
        float w = getWidth(), cs = w / 15f;
        paint.reset(); paint.setAntiAlias(true);
        paint.setColor(0xFFF7F1FF);
        c.drawRoundRect(new RectF(0, 0, w, w), 10 * d, 10 * d, paint);
        for (int[] rc : TRACK) cell(c, cs, rc[0], rc[1], 0xFFFFFFFF);
        for (int s = 0; s < 4; s++) {
            int light = (COLORS[s] & 0x00FFFFFF) | 0x66000000;
            int[] st = TRACK[1 + 13 * s], e = TRACK[(51 + 13 * s) % 52];
            cell(c, cs, st[0], st[1], COLORS[s]);
            for (int k = 1; k <= 5; k++) cell(c, cs, e[0] + INTO[s][0] * k, e[1] + INTO[s][1] * k, light);
            // the yard: a coloured block with a pale inner square and four token rings
            paint.setColor(COLORS[s]);
            c.drawRoundRect(new RectF(YARD[s][1] * cs, YARD[s][0] * cs, (YARD[s][1] + 6) * cs, (YARD[s][0] + 6) * cs), 8 * d, 8 * d, paint);
            paint.setColor(0xFFFDFBFF);
            c.drawRoundRect(new RectF((YARD[s][1] + 1) * cs, (YARD[s][0] + 1) * cs, (YARD[s][1] + 5) * cs, (YARD[s][0] + 5) * cs), 6 * d, 6 * d, paint);
            for (int i = 0; i < 4; i++) {
                float[] p = spot(s, i, -1);
                paint.setColor(light);
                c.drawCircle(p[0] * cs, p[1] * cs, cs * .6f, paint);
            }
            // the centre: one triangle per seat, pointing in from its home column
            Path t = new Path();
            float m = 7.5f * cs;
            float[][] corner = {{6, 6}, {9, 6}, {9, 9}, {6, 9}};
            float[] a = corner[(s + 3) % 4], b = corner[s];
            t.moveTo(a[0] * cs, a[1] * cs); t.lineTo(b[0] * cs, b[1] * cs); t.lineTo(m, m); t.close();
            paint.setColor(COLORS[s]);
            c.drawPath(t, paint);
        }
        // tokens: mine lit and pulsing when movable; tokens sharing a square are spread
        long now = SystemClock.uptimeMillis();
        float pulse = (float) (Math.sin(now / 180.0) * .5 + .5);
        boolean anim = false;
        for (int s = 0; s < tokens.length && s < 4; s++) for (int i = 0; i < 4; i++) {
            float[] p = spot(s, i, tokens[s][i]);
            int same = 0;
            for (int s2 = 0; s2 < tokens.length && s2 < 4; s2++) for (int i2 = 0; i2 < 4; i2++) {
                if (s2 * 4 + i2 >= s * 4 + i || tokens[s2][i2] < 0 || tokens[s][i] < 0) continue;
                float[] q = spot(s2, i2, tokens[s2][i2]);
                if (Math.abs(q[0] - p[0]) < .01f && Math.abs(q[1] - p[1]) < .01f) same++;
            }
            float x = (p[0] + same * .18f) * cs, y = (p[1] - same * .18f) * cs, r = cs * .42f;
            if (s == seat && lit[i]) {
                paint.setColor(0xFFFFD76A); paint.setAlpha((int) (120 + 135 * pulse));
                c.drawCircle(x, y, r * 1.35f, paint);
                paint.setAlpha(255);
                anim = true;
            }
            Bitmap b = Art.peek(SPR[s]);
            if (b != null) c.drawBitmap(b, null, new RectF(x - r, y - r, x + r, y + r), paint);
            else {
                paint.setColor(COLORS[s]); c.drawCircle(x, y, r, paint);
                paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.5f * d); paint.setColor(0xFF222222);
                c.drawCircle(x, y, r, paint); paint.setStyle(Paint.Style.FILL);
            }
        }
        if (anim) postInvalidateOnAnimation();
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_DOWN) return true;
        if (e.getAction() == MotionEvent.ACTION_UP && onToken != null && seat >= 0 && seat < tokens.length) {
            float cs = getWidth() / 15f;
            // the nearest lit token of mine within one cell of the tap
            int best = -1;
            float bd = cs;
            for (int i = 0; i < 4; i++) {
                if (!lit[i]) continue;
                float[] p = spot(seat, i, tokens[seat][i]);
                float dist = (float) Math.hypot(p[0] * cs - e.getX(), p[1] * cs - e.getY());
                if (dist < bd) { bd = dist; best = i; }
            }
            if (best >= 0) onToken.accept(best);
            return true;
        }
        return super.onTouchEvent(e);
    }
}
