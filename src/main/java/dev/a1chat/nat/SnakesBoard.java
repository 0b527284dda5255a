/*
 * Draws a square snakes-and-ladders board: a background image clipped to rounded corners, a glow
 * on square 100, the square numbers, ladder and snake sprites, then up to four player tokens on
 * top. set() reads a JSON game state, works out each token's target in percent of the board and
 * starts a 350 ms move from where the token is currently drawn. onDraw advances those moves with
 * an ease-in-out curve and requests another frame while any token is moving or the current
 * player's token is bouncing. Art loads the bitmaps asynchronously, so the constructor asks for
 * each one and redraws when it arrives.
 */
package dev.a1chat.nat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class SnakesBoard extends View {

    /**
     * Pairs of {first square, second square}; drawArt stretches the ladder sprite between their
     * centres, and swapping the two turns the sprite by 180 degrees.
     */
    static final int[][] LADDERS = {
        {2, 38}, {4, 14}, {9, 31}, {21, 42}, {28, 84}, {36, 44}, {51, 67}, {71, 91}, {80, 100}
    };

    /**
     * Drawn the same way as the ladders; nothing in this view moves a token along them.
     */
    static final int[][] SNAKES = {
        {16, 6}, {47, 26}, {49, 11}, {56, 53}, {62, 19}, {64, 60}, {87, 24}, {93, 73}, {95, 75}, {99, 78}
    };

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    private int playerCount = 0;
    /**
     * Square per player; 0 or less means the token waits in the row below the board.
     */
    private int[] pos = new int[4];
    /**
     * -1 means no player's turn is highlighted.
     */
    private int turnIdx = -1;
    private boolean playing;
    /**
     * cur, from and toPoints hold x and y in percent of the board (0 to 100), one pair per player.
     */
    private final float[][] cur = new float[4][2];
    private final float[][] from = new float[4][2];
    private final float[][] toPoints = new float[4][2];
    /**
     * 0 means the token has never animated, so onDraw places it directly at its target.
     */
    private final long[] moveStartTimes = new long[4];
    /**
     * The first set() snaps every token into place instead of sliding it.
     */
    private boolean first = true;
    // Per drawn token: anchor, foot, sprite size, square centre, cell size, tokens on the square
    final List<float[]> dbg = new ArrayList<>();

    SnakesBoard(Context ctx) {
        super(ctx);
        density = ctx.getResources().getDisplayMetrics().density;
        Art.get("snk-board.jpg", b -> postInvalidateOnAnimation());
        Art.get("spr/snk-snake.webp", b -> postInvalidateOnAnimation());
        Art.get("spr/snk-ladder.webp", b -> postInvalidateOnAnimation());
        for (String s : LudoBoard.SPR) Art.get(s, b -> postInvalidateOnAnimation());
    }

    /**
     * Returns a pixel centre; rows count from the bottom, so square 1 sits at y = padding + 9.5
     * cells.
     */
    private static float boardSquareCenterX(int square, float boardPadding, float cellSize) {
        int[] rc = cell(square);
        return boardPadding + rc[1] * cellSize + cellSize / 2f;
    }

    private static float boardSquareCenterY(int square, float boardPadding, float cellSize) {
        int[] rc = cell(square);
        return boardPadding + (9 - rc[0]) * cellSize + cellSize / 2f;
    }

    // Token position in percent of the board; tokens sharing a square are spread horizontally
    private float[] where(int i, int s, int occ, int of) {
        // Off-board tokens line up along the bottom-left, 7 percent apart by player index.
        if (s <= 0) {
            return new float[]{5f + i * 7f, 95f};
        }
        int idx = s - 1;
        int row = idx / 10;
        int col = idx % 10;
        if (row % 2 == 1) {
            col = 9 - col;
        }
        float x = 50f + col * 100f;
        // Slots are centred on the square 3.4 percent apart: three tokens get offsets of -3.4, 0
        // and +3.4.
        if (of > 1) {
            x += (occ - (of - 1) / 2f) * 34f;
        }
        float y = 50f + (9 - row) * 100f;
        return new float[]{x / 10f, y / 10f};
    }

    // Row (from the bottom) and column of a square on the boustrophedon board
    private static int[] cell(int s) {
        int idx = s - 1;
        int row = idx / 10;
        int col = idx % 10;
        if (row % 2 == 1) {
            col = 9 - col;
        }
        return new int[]{row, col};
    }

    /**
     * Reads "players" (ids in turn order, at most four used), "pos" (id to square), "turn" and
     * "status"; a missing players array clears the tokens, and a missing pos puts everyone at 0.
     */
    void set(JSONObject state) {
        JSONArray plArray = state.optJSONArray("players");
        JSONObject posObj = state.optJSONObject("pos");
        int before = playerCount; // a player added since then appears at its square
        playerCount = plArray != null ? Math.min(4, plArray.length()) : 0;
        turnIdx = state.optInt("turn", -1);
        playing = "playing".equals(state.optString("status"));
        int[] newPos = new int[4];
        for (int i = 0; i < playerCount; i++) {
            newPos[i] = posObj != null ? posObj.optInt(plArray.optString(i)) : 0;
        }
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i < playerCount; i++) {
            // occ counts earlier players on the same square and of counts all of them, so tokens
            // that share a square get distinct slots.
            int occ = 0, of = 0;
            for (int j = 0; j < playerCount; j++) {
                if (newPos[j] == newPos[i]) {
                    of++;
                    if (j < i) occ++;
                }
            }
            float[] target = where(i, newPos[i], occ, of);
            if (first || i >= before) {
                cur[i][0] = toPoints[i][0] = target[0];
                cur[i][1] = toPoints[i][1] = target[1];
            } else if (toPoints[i][0] != target[0] || toPoints[i][1] != target[1]) {
                from[i][0] = cur[i][0];
                from[i][1] = cur[i][1];
                toPoints[i][0] = target[0];
                toPoints[i][1] = target[1];
                moveStartTimes[i] = now;
            }
        }
        pos = newPos;
        first = false;
        postInvalidateOnAnimation();
    }

    @Override
    protected void onMeasure(int wSpec, int hSpec) {
        // The width is capped by Art.modalBoardPx and the height is forced equal to it, so the
        // height spec is ignored.
        int size = Math.min(MeasureSpec.getSize(wSpec), Art.modalBoardPx(getContext()));
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        // 2.6 percent padding on each side; the remaining width is split into 10 cells.
        float boardPadding = w * 0.026f;
        float boardSize = w - boardPadding * 2;
        float cellSize = boardSize / 10f;

        RectF dst = new RectF(0, 0, w, w);
        Bitmap board = Art.peek("snk-board.jpg");

        // The clip is undone after the background so tokens and sprites can reach the rounded
        // corners.
        canvas.save();
        Path clip = new Path();
        clip.addRoundRect(dst, 10f * density, 10f * density, Path.Direction.CW);
        canvas.clipPath(clip);
        paint.reset();
        paint.setAntiAlias(true);
        if (board != null) {
            canvas.drawBitmap(board, null, dst, paint);
        } else {
            // Plain fill until the board image has loaded.
            paint.setColor(0xFF12082B);
            canvas.drawRect(dst, paint);
        }
        canvas.restore();

        int[] rc100 = cell(100);
        float cx = boardPadding + rc100[1] * cellSize;
        float cy = boardPadding + (9 - rc100[0]) * cellSize;
        paint.setShader(new RadialGradient(cx + cellSize / 2f, cy + cellSize / 2f,
            cellSize * 0.7f,
            new int[]{0x8CFFD700, 0x0DFFD700},
            new float[]{0f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawRect(cx, cy, cx + cellSize, cy + cellSize, paint);
        paint.setShader(null);

        paint.setTextSize(9f * density);
        paint.setFakeBoldText(true);
        paint.setColor(0xD9FFD76A);
        paint.setShadowLayer(2f * density, 0f, density, 0xFF000000);
        for (int n = 1; n <= 100; n++) {
            int[] rc = cell(n);
            String num = String.valueOf(n);
            cx = boardPadding + rc[1] * cellSize;
            cy = boardPadding + (9 - rc[0]) * cellSize;
            // Each number sits near its cell's top-left corner, with its baseline one text size
            // plus 2 dp below the top edge.
            canvas.drawText(num, cx + 4f * density, cy + 2f * density + 9f * density, paint);
        }
        paint.clearShadowLayer();
        paint.setFakeBoldText(false);

        drawArt(canvas, "spr/snk-ladder.webp", LADDERS, false, boardPadding, boardSize);
        drawArt(canvas, "spr/snk-snake.webp", SNAKES, true, boardPadding, boardSize);

        long now = SystemClock.uptimeMillis();
        // Tokens are drawn in player order, so later players cover earlier ones on a shared
        // square.
        Integer[] order = new Integer[playerCount];
        for (int i = 0; i < playerCount; i++) order[i] = i;

        boolean animating = false;
        for (int i = 0; i < playerCount; i++) {
            // Fraction of the 350 ms move; tokens with no start time skip interpolation.
            float elapsed = Math.min(1f, (now - moveStartTimes[i]) / 350f);
            if (elapsed < 1f && moveStartTimes[i] > 0) {
                // ease-in-out
                float vt = elapsed < 0.5f ? 2 * elapsed * elapsed : 1 - 2 * (1 - elapsed) * (1 - elapsed);
                cur[i][0] = from[i][0] + (toPoints[i][0] - from[i][0]) * vt;
                cur[i][1] = from[i][1] + (toPoints[i][1] - from[i][1]) * vt;
                animating = true;
            } else {
                cur[i][0] = toPoints[i][0];
                cur[i][1] = toPoints[i][1];
            }
        }

        dbg.clear();
        // Tokens per square clamped to 0 to 100; the count is only recorded in dbg.
        int[] layerCount = new int[101];
        for (int p = 0; p < playerCount; p++) layerCount[Math.max(0, Math.min(100, pos[p]))]++;
        int[] layerIndex = new int[101];
        for (int p : order) {
            int sq = Math.max(0, Math.min(100, pos[p]));
            int count = layerCount[sq];
            layerIndex[sq]++;

            // Percent coordinates map onto the padded grid, matching where().
            float px = boardPadding + cur[p][0] / 100f * boardSize;
            float py = cur[p][1] / 100f * boardSize + boardPadding;

            boolean myTurn = playing && turnIdx == p;
            float jump = 0f, sc = 1f;
            if (myTurn) {
                // A triangle wave with a 1200 ms period: t rises from 0 to 1 and back, so at 900
                // ms t is 0.5, scale is 1.04 and the lift is 0.1 cell.
                long mod = now % 1200L;
                float t = mod / 600f;
                if (t > 1f) t = 2f - t;
                sc = 1f + 0.08f * t;
                jump = 0.2f * t * cellSize;
                animating = true;
            }
            String spr = LudoBoard.SPR[p % 4];
            Bitmap tok = Art.peek(spr);
            RectF bb = Art.bbox(tok);

            if (myTurn) {
                paint.setShader(new RadialGradient(px, py - jump, 0.9f * cellSize,
                    new int[]{0x99FFFFFF, 0x33FFFFFF, 0x00FFFFFF},
                    new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
                canvas.drawCircle(px, py - jump, 0.9f * cellSize, paint);
                paint.setShader(null);
            }
            paint.setColor(0x73000000);
            canvas.drawOval(new RectF(px - 0.25f * cellSize, py + 0.1f * cellSize,
                px + 0.25f * cellSize, py + 0.24f * cellSize), paint);

            if (tok != null && bb != null) {
                // Width is 7.5 percent of the view and height follows a 111:200 aspect; 0.88 of
                // the height sits above the foot point, so the sprite stands just over its shadow.
                float tw = 0.075f * w * sc;
                float th = 200f * tw / 111f;
                float dx = px - tw / 2f;
                float dy = py - jump - 0.88f * th;
                paint.setColor(0xFFFFFFFF);
                canvas.drawBitmap(tok, null, new RectF(dx, dy, dx + tw, dy + th), paint);
                // The square is clamped to at least 1, so an off-board token reports square 1's
                // centre.
                dbg.add(new float[]{px, dy + th / 2f + jump,
                    px, py,
                    tw, th,
                    boardSquareCenterX(Math.max(sq, 1), boardPadding, cellSize),
                    boardSquareCenterY(Math.max(sq, 1), boardPadding, cellSize),
                    cellSize, count});
            } else {
                // Plain coloured disc while the sprite or its bounds are unavailable.
                paint.setColor(LudoBoard.COLORS[p % 4]);
                canvas.drawCircle(px, py - jump, 0.4f * cellSize, paint);
            }
        }

        // Keeps requesting frames only while something moves.
        if (animating) postInvalidateOnAnimation();
    }

    // Draws a sprite stretched between the two squares of each pair, with an offset drop shadow
    private void drawArt(Canvas canvas, String path, int[][] list, boolean isSnake,
                         float boardPadding, float boardSize) {
        Bitmap art = Art.peek(path);
        if (art == null) return;
        for (int[] pair : list) {
            int[] a = cell(pair[0]), b = cell(pair[1]);
            // Centres in percent of the board: col * 10 + 5. Ladder {2, 38} gives (15, 95) and
            // (25, 65), length about 31.6, and width 4.4 after clamping to 3.6 to 6.
            float x1 = a[1] * 10 + 5, y1 = (9 - a[0]) * 10 + 5;
            float x2 = b[1] * 10 + 5, y2 = (9 - b[0]) * 10 + 5;
            float dx = x2 - x1, dy = y2 - y1;
            float len = (float) Math.hypot(dx, dy);
            // atan2(-dx, dy) rotates the sprite's downward axis onto the first-to-second
            // direction; for {2, 38} that is about -161.6 degrees.
            float angle = (float) (Math.atan2(-dx, dy) * 180 / Math.PI);
            float width = isSnake ? Math.min(Math.max(len * 0.2f, 5), 10) : Math.min(Math.max(len * 0.14f, 3.6f), 6);
            float mx = (x1 + x2) / 2f, my = (y1 + y2) / 2f;
            float px = boardPadding + mx / 100f * boardSize;
            float py = boardPadding + my / 100f * boardSize;
            float pw = (width / 100f) * boardSize;
            // Snakes get 4 percent extra length and ladders 2, so the sprite overhangs both
            // centres.
            float ph = ((isSnake ? len + 4 : len + 2) / 100f) * boardSize;

            canvas.save();
            canvas.translate(px, py);
            canvas.rotate(angle);
            RectF dst = new RectF(-pw / 2f, -ph / 2f, pw / 2f, ph / 2f);
            // SRC_IN paints every opaque pixel of the sprite translucent black, giving a
            // silhouette for the shadow.
            paint.setColorFilter(new PorterDuffColorFilter(0xA6000000, PorterDuff.Mode.SRC_IN));
            canvas.save();
            // The rotation is undone before the offset, so the shadow always falls 3 dp right and
            // 5 dp down on screen, whatever the angle.
            canvas.rotate(-angle);
            canvas.translate(3f * density, 5f * density);
            canvas.rotate(angle);
            canvas.drawBitmap(art, null, dst, paint);
            canvas.restore();
            paint.setColorFilter(null);
            paint.setColor(0xFFFFFFFF);
            canvas.drawBitmap(art, null, dst, paint);
            canvas.restore();
        }
    }
}
