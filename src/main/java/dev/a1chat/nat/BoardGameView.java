/*
 * Renders a game board from a JSON state and turns taps into cell indices. It draws a 3x3 grid for
 * "ttt", a 7x6 grid for "c4", and an 8x8 grid for chess and checkers. update() stores the state
 * and the caller's move, pick and target sets, compares cell strings with the previous call to
 * record when each cell changed, and asks for a redraw. onDraw paints the board from those fields
 * and keeps posting frames while a spawn, bob or win pulse is running. onTouchEvent maps an
 * ACTION_UP position back to an index with the same padding and cell math as drawing, so the two
 * must change together.
 */
package dev.a1chat.nat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Animated board: piece drop/scale-in, win pulse, bobbing pickable pieces. */
final class BoardGameView extends View {

    /**
     * Receives the tapped index: 0–8 for ttt, a column 0–6 for c4, or a board index 0–63 (already
     * unflipped) otherwise.
     */
    interface Click { void cell(int idx); }

    final String type;             // "ttt" | "c4" | "chess" | else checkers
    private final float d;         // density — every pixel constant below is dp-scaled
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private JSONArray board = new JSONArray();
    private Set<Integer> win = new HashSet<>();
    private Set<Integer> pick = new HashSet<>();
    private Set<Integer> moves = new HashSet<>();
    private Map<Integer, JSONObject> targets = new HashMap<>();
    /**
     * last and lastF come from the state's "last" object ("t" and "f"), sel marks the selected
     * square, and checkIndex is recomputed on every update; -1 means none and never equals a real
     * index.
     */
    private int last = -1, lastF = -1, sel = -1, checkIndex = -1;
    /**
     * first stays true only until the first update, so the initial board appears without spawn
     * animation.
     */
    private boolean flip, myTurn, first = true;
    /**
     * Cell strings from the previous update, indexed like board, used for the change check.
     */
    private String[] prev = new String[0];
    /**
     * Maps a cell index to the uptime in ms when its content last changed; entries are never
     * removed, so drawing checks the age against each animation's time window instead.
     */
    private final Map<Integer, Long> born = new HashMap<>();
    private Click click;

    BoardGameView(Context ctx, String type) {
        super(ctx);
        this.type = type;
        d = ctx.getResources().getDisplayMetrics().density;
        // Requests every sprite up front, each with a callback that redraws; drawing skips null
        // bitmaps, so a piece shows up on the next frame after its image arrives.
        for (String k : new String[]{"ttt-x","ttt-o","c4-w","c4-b","ck-wm","ck-bm","ck-wk","ck-bk",
                "ch-wK","ch-wQ","ch-wR","ch-wB","ch-wN","ch-wP","ch-bK","ch-bQ","ch-bR","ch-bB","ch-bN","ch-bP"})
            Art.get("spr/" + k + ".webp", b -> postInvalidateOnAnimation());
    }

    /** Diff against the previous state so only cells whose content changed
     * get the spawn animation; the first load never animates. */
    void update(JSONObject state, Set<Integer> moves, Set<Integer> pick, Map<Integer, JSONObject> targets,
            int sel, boolean flip, boolean myTurn, Click click) {
        // A missing state or board array gives an empty board, so every later loop runs zero
        // times.
        board = state != null && state.optJSONArray("board") != null ? state.optJSONArray("board") : new JSONArray();
        win.clear();
        JSONArray w = state == null ? null : state.optJSONArray("win");
        for (int i = 0; w != null && i < w.length(); i++) win.add(w.optInt(i));
        JSONObject l = state == null ? null : state.optJSONObject("last");
        // Missing "t" or "f" default to -1, so nothing is highlighted.
        last = l == null ? -1 : l.optInt("t", -1);
        lastF = l == null ? -1 : l.optInt("f", -1);
        this.moves = moves; this.pick = pick; this.targets = targets;
        this.sel = sel; this.flip = flip; this.myTurn = myTurn; this.click = click;
        checkIndex = -1;
        // Runs only when the state flags check. The king string is the side-to-move colour plus
        // "K" (e.g. "w" gives "wK"), and the loop keeps the last match.
        if (type.equals("chess") && state != null && state.optBoolean("check")) {
            String kc = state.optString("turnCol") + "K";
            for (int i = 0; i < board.length(); i++) if (kc.equals(board.optString(i))) checkIndex = i;
        }
        String[] next = new String[board.length()];
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i < next.length; i++) {
            next[i] = cellValue(i);
            // A cell is stamped when it becomes non-empty, changes to a different piece, or lies
            // past the previous board's length; cells that empty out get no stamp. For example,
            // prev[4]="" and next[4]="w" stamps index 4 with now.
            if (!first && !next[i].isEmpty() && (i >= prev.length || !next[i].equals(prev[i]))) born.put(i, now);
        }
        prev = next; first = false;
        requestLayout();
        postInvalidateOnAnimation();
    }

    /**
     * JSON null entries read back as the text "null", so they are treated as empty, like missing
     * entries.
     */
    private String cellValue(int i) { String s = board.optString(i, ""); return "null".equals(s) ? "" : s; }
    private boolean isC4() { return type.equals("c4"); }
    private boolean isTTT() { return type.equals("ttt"); }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is capped at Art.modalBoardPx, and height equals width except for c4. With d=1 and
        // s=300, c4 gives 12+8+18 + (276/7)*6 + 8 + 8 ≈ 290.6, truncated to 290, which matches the
        // wood rectangle's bottom in onDraw.
        int s = Math.min(MeasureSpec.getSize(widthMeasureSpec), Art.modalBoardPx(getContext()));
        int h = s;
        if (isC4()) { float p = 12*d, frame = 8*d, wellTop = 18*d; h = (int)(p + frame + wellTop + (s - 24*d)/7f*6 + 2*4*d + frame); }
        setMeasuredDimension(s, h);
    }

    private Bitmap sprite(String cell) {
        // For ttt, "w" maps to x and anything else to o. For checkers, "w"/"b" are men, "W" is a
        // white king and any other value is "bk". c4 and chess prefix the cell string unchanged.
        String k = isTTT() ? "ttt-" + (cell.equals("w")?"x":"o")
            : isC4() ? "c4-" + cell
            : type.equals("chess") ? "ch-" + cell
            : "ck-" + (cell.equals("w")?"wm":cell.equals("b")?"bm":cell.equals("W")?"wk":"bk");
        return Art.peek("spr/" + k + ".webp");
    }

    private void drawSpr(Canvas c, Bitmap b, RectF r, int alpha) {
        if (b == null) return;
        paint.setShader(null); paint.setStyle(Paint.Style.FILL); paint.setColor(0xFFFFFFFF); paint.setAlpha(alpha);
        c.drawBitmap(b, null, r, paint);
        paint.setAlpha(255);
    }

    /** Drop shadow + sprite: a translucent black silhouette offset downward,
     * then the sprite itself on top. */
    private void shadowed(Canvas c, Bitmap b, RectF r, float off) {
        if (b == null) return;
        // SRC_IN keeps the sprite's alpha but replaces its colour, producing a dark silhouette.
        // The filter is cleared before the second draw so the sprite keeps its own colours.
        paint.setColorFilter(new PorterDuffColorFilter(0xAA000000, PorterDuff.Mode.SRC_IN));
        RectF s = new RectF(r); s.offset(0, off);
        c.drawBitmap(b, null, s, paint);
        paint.setColorFilter(null);
        paint.setColor(0xFFFFFFFF);
        c.drawBitmap(b, null, r, paint);
    }

    @Override protected void onDraw(Canvas c) {
        float w = getWidth();
        long now = SystemClock.uptimeMillis();
        // paint is shared by the whole pass, so a reset clears any shader, style or filter left
        // from the last frame.
        paint.reset(); paint.setAntiAlias(true);
        // pulse swings between 0 and 1 with a period of 2π·400 ≈ 2513 ms.
        float pulse = (float)(Math.sin(now / 400.0) * 0.5 + 0.5);
        // Set by any live animation, and decides at the end whether another frame is posted.
        boolean anim = false;

        if (isTTT()) {
            // With w=300 and d=1, cell = (300-10-10)/3 ≈ 93.3; index i sits in column i%3 and row
            // i/3.
            float pad = 5*d, gap = 5*d, cell = (w - 2*pad - 2*gap)/3f;
            RectF frame = new RectF(0, 0, w, w);
            paint.setShader(new LinearGradient(0,0,w,w, 0xFFE8B53A, 0xFF8A5C12, Shader.TileMode.CLAMP));
            c.drawRoundRect(frame, 10*d, 10*d, paint); paint.setShader(null);
            for (int i = 0; i < 9; i++) {
                int cx = i % 3, cy = i / 3;
                float x = pad + cx * (cell + gap), y = pad + cy * (cell + gap);
                RectF r = new RectF(x, y, x + cell, y + cell);
                boolean isWin = win.contains(i), isMove = myTurn && moves.contains(i);
                // Colour priority is win, then legal move, then plain; legal moves are only
                // highlighted on the local player's turn.
                int top = isWin ? 0xFF8A5CFF : isMove ? 0xFF5A30B8 : 0xFF4A22A0;
                int bot = isWin ? 0xFF4A22A0 : isMove ? 0xFF2E1670 : 0xFF22104F;
                paint.setShader(new LinearGradient(r.left, r.top, r.right, r.bottom, top, bot, Shader.TileMode.CLAMP));
                c.drawRoundRect(r, 8*d, 8*d, paint); paint.setShader(null);
                if (i == last) { paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(3*d); paint.setColor(0xAA7DFFB0); RectF ring = new RectF(r); ring.inset(1.5f*d, 1.5f*d); c.drawRoundRect(ring, 7*d, 7*d, paint); paint.setStyle(Paint.Style.FILL); }
                if (isWin) { paint.setColor(0x33FFFFFF); c.drawRoundRect(r, 8*d, 8*d, paint); }
                String v = cellValue(i);
                if (!v.isEmpty()) {
                    Bitmap b = sprite(v);
                    if (b != null) {
                        Long bt = born.get(i);
                        // Spawn scale rises from 0.3 to 1 over 250 ms; at 125 ms it is
                        // 0.3+0.35=0.65.
                        float k = bt != null && now - bt < 250 ? 0.3f + (now - bt) / 250f * 0.7f : 1;
                        if (bt != null && now - bt < 250) anim = true;
                        // Winning pieces grow by up to 10% with pulse, multiplied on top of any
                        // spawn scale.
                        if (isWin) { k *= 1 + 0.1f * pulse; anim = true; }
                        float size = cell * 0.74f * k, ccx = r.centerX(), ccy = r.centerY();
                        RectF br = new RectF(ccx - size/2f, ccy - size/2f, ccx + size/2f, ccy + size/2f);
                        shadowed(c, b, br, 3*d);
                    }
                }
            }
        } else if (isC4()) {
            // These offsets follow onMeasure: top margin p, the frame, then an 18dp strip for the
            // column arrows.
            float p = 12*d, frame = 8*d, wellTop = p + frame + 18*d;
            float pad = frame + 4*d, cell = (w - 2*pad)/7f, boardH = cell*6 + 2*4*d + frame;
            RectF wood = new RectF(0, p, w, wellTop + boardH);
            paint.setShader(new LinearGradient(0, wood.top, w, wood.bottom,
                new int[]{0xFFE8B53A, 0xFF7A5410, 0xFFE8B53A}, new float[]{0, 0.55f, 1}, Shader.TileMode.CLAMP));
            c.drawRoundRect(wood, 16*d, 16*d, paint); paint.setShader(null);
            paint.setColor(0xFFFFD24A); paint.setTextAlign(Paint.Align.CENTER); paint.setTextSize(12*d);
            // Here moves holds column numbers, not cell indices. Each arrow bobs ±3dp with a 1200
            // ms period.
            for (int col = 0; col < 7; col++) if (myTurn && moves.contains(col)) {
                double off = Math.sin((now / 1200.0) * Math.PI * 2) * 3;
                c.drawText("▼", pad + col * cell + cell/2f, p + frame + 12*d + (float)(off * d), paint);
                anim = true;
            }
            RectF board = new RectF(frame, wellTop, w - frame, wellTop + cell*6 + 8*d);
            paint.setShader(new LinearGradient(0, board.top, w, board.bottom, 0xFF4A22A0, 0xFF2A1068, Shader.TileMode.CLAMP));
            c.drawRoundRect(board, 10*d, 10*d, paint); paint.setShader(null);
            for (int col = 0; col < 7; col++) for (int row = 0; row < 6; row++) {
                // Cells are row-major with row 0 at the top.
                int i = row*7 + col;
                float ccx = pad + col*cell + cell/2f, ccy = wellTop + 4*d + row*cell + cell/2f, r = cell/2f - 2*d;
                paint.setColor(0xFFFFFFFF); paint.setAlpha(255);
                paint.setShader(new RadialGradient(ccx, ccy + 0.2f*r, r*1.1f,
                    new int[]{0xFF0C0420, 0xFF0C0420, 0xFF1D0B45}, new float[]{0, 0.73f, 1}, Shader.TileMode.CLAMP));
                c.drawCircle(ccx, ccy, r, paint); paint.setShader(null);
                paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(d); paint.setColor(0x888A5CFF);
                c.drawArc(new RectF(ccx - r, ccy - r, ccx + r, ccy + r), 20, 140, false, paint);
                paint.setStyle(Paint.Style.FILL);
                String v = cellValue(i);
                if (!v.isEmpty()) {
                    Bitmap b = sprite(v);
                    Long bt = born.get(i);
                    float drop = 0;
                    // The piece starts (row+1) diameters above its hole and falls to zero offset
                    // over 380 ms, shaped by exponent 2.2. A row 5 piece starts 12r up; at 190 ms
                    // the factor is 0.5^2.2 ≈ 0.218.
                    if (bt != null && now - bt < 380) { drop = -(row + 1) * 2 * r * (float)Math.pow(1 - (now - bt)/380f, 2.2); anim = true; }
                    float k = win.contains(i) ? 1 + 0.1f*pulse : 1;
                    if (win.contains(i)) anim = true;
                    if (i == last) { paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2*d); paint.setColor(0xAA7DFFB0); c.drawCircle(ccx, ccy, r + 2*d, paint); paint.setStyle(Paint.Style.FILL); }
                    if (win.contains(i)) { paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2*d); paint.setColor(0xFFFFFFFF); c.drawCircle(ccx, ccy, r + 3*d, paint); paint.setStyle(Paint.Style.FILL); }
                    // Null sprites still reach this point, and shadowed returns early for them.
                    RectF br = new RectF(ccx - r*k, ccy - r*k + drop, ccx + r*k, ccy + r*k + drop);
                    shadowed(c, b, br, 2*d);
                }
            }
        } else {
            float pad = 7*d, cell = (w - 2*pad)/8f;
            RectF frame = new RectF(0, 0, w, w);
            paint.setShader(new LinearGradient(0,0,w,w, new int[]{0xFFE8B53A, 0xFF7A5410, 0xFFE8B53A}, new float[]{0,0.55f,1}, Shader.TileMode.CLAMP));
            c.drawRoundRect(frame, 14*d, 14*d, paint); paint.setShader(null);
            boolean chess = type.equals("chess");
            List<int[]> pieces = new ArrayList<>();
            // r and ccol are screen positions, and flip mirrors both to get the board index.
            // Square colour uses board coordinates, so the pattern follows the board rather than
            // the screen.
            for (int r = 0; r < 8; r++) for (int ccol = 0; ccol < 8; ccol++) {
                int vr = flip ? 7-r : r, vc = flip ? 7-ccol : ccol, i = vr*8 + vc;
                float x = pad + ccol*cell, y = pad + r*cell;
                RectF rr = new RectF(x, y, x + cell, y + cell);
                boolean light = (vr + vc)%2 == 0;
                paint.setColor(0xFFFFFFFF); paint.setAlpha(255);
                paint.setShader(new LinearGradient(rr.left, rr.top, rr.right, rr.bottom,
                    light ? 0xFFF4E3AD : 0xFF5A30A8, light ? 0xFFD8B45C : 0xFF3A1A78, Shader.TileMode.CLAMP));
                c.drawRect(rr, paint); paint.setShader(null);
                // Both the origin and destination of the last move are tinted.
                if (i == last || i == lastF) { paint.setColor(0x66FFD24A); c.drawRect(rr, paint); }
                if (i == sel) {
                    paint.setColor(0x667DFFB0); c.drawRect(rr, paint);
                    paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(3*d); paint.setColor(0xFF7DFFB0);
                    RectF sr = new RectF(rr); sr.inset(1.5f*d, 1.5f*d); c.drawRect(sr, paint);
                    paint.setStyle(Paint.Style.FILL);
                }
                if (i == checkIndex) {
                    paint.setShader(new RadialGradient(rr.centerX(), rr.centerY(), cell*0.75f, 0xCCFF3B3B, 0x00FF3B3B, Shader.TileMode.CLAMP));
                    c.drawRect(rr, paint); paint.setShader(null);
                }
                if (targets.containsKey(i)) {
                    // A target shows a capture ring when its square holds a piece or its target
                    // object has a positive "c"; otherwise it shows a small dot.
                    boolean hasPiece = !cellValue(i).isEmpty() || targets.get(i).optInt("c") > 0;
                    if (hasPiece) { paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(3*d); paint.setColor(0xFFFF6B6B); c.drawCircle(rr.centerX(), rr.centerY(), cell*0.42f, paint); paint.setStyle(Paint.Style.FILL); }
                    else { paint.setColor(0xAA7DFFB0); c.drawCircle(rr.centerX(), rr.centerY(), cell*0.15f, paint); }
                }
                // Pieces are drawn in a second pass after every square, so a tall chess sprite
                // reaching into the square above is not painted over by that square.
                if (!cellValue(i).isEmpty()) pieces.add(new int[]{r, ccol, i});
            }
            for (int[] pc : pieces) {
                int i = pc[2];
                Bitmap b = sprite(cellValue(i)); if (b == null) continue;
                float x = pad + pc[1]*cell, y = pad + pc[0]*cell;
                Long bt = born.get(i);
                float dy = 0, k = 1;
                // A landing piece starts 8dp up at 1.12 scale and settles to rest over 180 ms.
                if (bt != null && now - bt < 180) {
                    float t = (now - bt)/180f;
                    dy = -8*d * (1 - t); k = 1.12f - 0.12f*t; anim = true;
                }
                // A pickable piece bobs on the local player's turn unless its own square is a move
                // target. The bob has amplitude 1.5dp and period 1400 ms, plus a constant 1.5dp
                // lift.
                if ((myTurn && pick.contains(i) && targets.isEmpty()) || (myTurn && pick.contains(i) && !targets.containsKey(i))) {
                    double off = -Math.sin((now / 1400.0) * Math.PI * 2) * 1.5;
                    dy += (float)(off * d) - 1.5f*d; anim = true;
                }
                RectF br;
                if (chess) {
                    // Chess sprites keep their aspect ratio, are 1.18 cells tall and stand on a
                    // baseline 6% above the square's bottom, so they overhang upward.
                    float size = cell * 1.18f * k, aspect = (float)b.getWidth()/b.getHeight(), sw = size * aspect;
                    float ccx = x + cell/2f, baseY = y + cell - 0.06f*cell;
                    br = new RectF(ccx - sw/2f, baseY - size + dy, ccx + sw/2f, baseY + dy);
                } else {
                    float half = cell*0.8f*k/2f, ccx = x + cell/2f, ccy = y + cell/2f;
                    br = new RectF(ccx - half, ccy - half + dy, ccx + half, ccy + half + dy);
                }
                shadowed(c, b, br, 3*d);
            }
        }
        // A non-empty win set alone keeps frames coming, even if no other animation is live.
        if (anim || !win.isEmpty()) postInvalidateOnAnimation();
    }

    private float ease(float t) { return t*t*(3-2*t); }

    @Override public boolean onTouchEvent(MotionEvent e) {
        // Consuming ACTION_DOWN is required for this view to receive the matching ACTION_UP.
        if (e.getAction() == MotionEvent.ACTION_DOWN) return true;
        if (e.getAction() == MotionEvent.ACTION_UP && click != null) {
            float w = getWidth();
            if (isTTT()) {
                float pad = 5*d, gap = 5*d, cell = (w - 2*pad - 2*gap)/3f, step = cell + gap;
                // Casting truncates toward zero, so a tap up to one step left of or above pad maps
                // to index 0 rather than failing the bounds check; taps in a gap go to the cell on
                // the left or above.
                int cx = (int)((e.getX() - pad)/step), cy = (int)((e.getY() - pad)/step);
                if (cx < 0 || cx > 2 || cy < 0 || cy > 2) return true;
                click.cell(cy*3 + cx);
            } else if (isC4()) {
                // Only x is used, so a tap anywhere in a column's vertical strip selects that
                // column.
                float p = 12*d, cell = (w - 2*p)/7f; int col = (int)((e.getX() - p)/cell);
                if (col < 0 || col > 6) return true; click.cell(col);
            } else {
                float pad = 7*d, cell = (w - 2*pad)/8f;
                int col = (int)((e.getX() - pad)/cell), row = (int)((e.getY() - pad)/cell);
                if (col < 0 || col > 7 || row < 0 || row > 7) return true;
                // Undoes the screen mirroring so the callback gets a board index; on a flipped
                // board the top-left square reports 63.
                if (flip) { row = 7 - row; col = 7 - col; }
                click.cell(row*8 + col);
            }
            return true;
        }
        // Other actions fall through to the default View handling.
        return super.onTouchEvent(e);
    }
}
