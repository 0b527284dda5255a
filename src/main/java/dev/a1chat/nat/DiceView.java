/*
 * Draws one die face on a Canvas: a gradient rounded square with pips placed on a 3x3 grid. show
 * sets a face at once, with an optional faded and shrunken look. roll plays a spin and lift
 * animation while a main-thread Handler flickers random faces, then settles on the result. While
 * rolling is set, both show and roll are ignored.
 */
package dev.a1chat.nat;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.LinearInterpolator;

/** Canvas-drawn die: a rounded square with radial-gradient pips. */
final class DiceView extends View {
    // Pip positions per face, as cells 0..8 of a 3x3 grid.
    private static final int[][] PIPS = {
            {4}, {0, 8}, {0, 4, 8}, {0, 2, 6, 8}, {0, 2, 4, 6, 8}, {0, 2, 3, 5, 6, 8}
    };

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * A pixel unit equal to dieDp times the display density. With the default 0.36 and density 2,
     * dp=0.72, so the die measures (int)(92*0.72)=66 px.
     */
    private final float dp;
    /**
     * Always 1..6 when drawn, because onDraw indexes PIPS with face-1.
     */
    private int face = 6;
    private boolean rolling;
    private final Handler handler = new Handler(Looper.getMainLooper());

    DiceView(Context context, float dieDp) {
        super(context);
        dp = dieDp * context.getResources().getDisplayMetrics().density;
    }

    DiceView(Context context) {
        this(context, 0.36f);
    }

    /**
     * Out-of-range values fall back to 6. highlight fades the die to 0.22 alpha and scales it to
     * 0.7.
     */
    void show(int value, boolean highlight) {
        if (rolling) {
            return;
        }
        face = value < 1 || value > 6 ? 6 : value;
        setAlpha(highlight ? 0.22f : 1f);
        setScaleX(highlight ? 0.7f : 1f);
        setScaleY(highlight ? 0.7f : 1f);
        invalidate();
    }

    /**
     * result is not clamped, so it must be 1..6 or onDraw will index past PIPS.
     */
    void roll(int result) {
        if (rolling) {
            return;
        }
        rolling = true;
        setAlpha(1f);
        setScaleX(1f);
        setScaleY(1f);
        ObjectAnimator spin = ObjectAnimator.ofFloat(this, ROTATION, 0f, 720f);
        spin.setDuration(600);
        spin.setInterpolator(new LinearInterpolator());
        ObjectAnimator lift = ObjectAnimator.ofFloat(this, TRANSLATION_Y, 0f, -12f * dp, 0f);
        lift.setDuration(600);
        ObjectAnimator gx = ObjectAnimator.ofFloat(this, SCALE_X, 0.9f, 1.2f, 1f);
        gx.setDuration(600);
        ObjectAnimator gy = ObjectAnimator.ofFloat(this, SCALE_Y, 0.9f, 1.2f, 1f);
        gy.setDuration(600);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(spin, lift, gx, gy);
        set.start();

        // Flicker through random faces, then settle on the result with a bounce.
        final int[] index = {0};
        Runnable tick = new Runnable() {
            @Override
            public void run() {
                // Checks 0 through 6 pass, giving 7 random faces 75 ms apart. The 8th run sets the
                // result and clears rolling.
                if (index[0]++ < 7) {
                    face = (int) (Math.random() * 6) + 1;
                    invalidate();
                    handler.postDelayed(this, 75);
                } else {
                    face = result;
                    rolling = false;
                    invalidate();
                    setRotation(0f);
                    ObjectAnimator bx = ObjectAnimator.ofFloat(DiceView.this, View.SCALE_X, 1.25f, 0.94f, 1f);
                    bx.setDuration(500);
                    ObjectAnimator by = ObjectAnimator.ofFloat(DiceView.this, View.SCALE_Y, 1.25f, 0.94f, 1f);
                    by.setDuration(500);
                    AnimatorSet settle = new AnimatorSet();
                    settle.playTogether(bx, by);
                    settle.start();
                }
            }
        };
        handler.post(tick);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the measure specs and always reports a square of 92 dp units.
        int size = (int) (92 * dp);
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        // Uses the width for both sides, which assumes the square size set in onMeasure. The body
        // is inset by one dp unit.
        RectF body = new RectF(dp, dp, w - dp, w - dp);
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(new LinearGradient(0, 0, w, w,
                0xFF4A2A9A, 0xFF1D0F45, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(body, 18 * dp, 18 * dp, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * dp);
        paint.setColor(0xFFFFD76A);
        canvas.drawRoundRect(body, 18 * dp, 18 * dp, paint);

        paint.setStyle(Paint.Style.FILL);
        float box = 10 * dp;
        float gap = 4 * dp;
        // Cell size of the 3x3 grid after a 10-unit margin and two 4-unit gaps. With w=66 and
        // dp=0.72: (66-14.4-5.76)/3 = 15.28, and radius = 0.86*7.64 = 6.57.
        float sq = (w - box * 2 - gap * 2) / 3f;
        float radius = 0.86f * sq / 2f;
        for (int pip : PIPS[face - 1]) {
            // The column is pip%3 and the row is pip/3, so pip 5 is column 2, row 1.
            float cx = box + (pip % 3) * (sq + gap) + sq / 2f;
            float cy = box + (pip / 3) * (sq + gap) + sq / 2f;
            // The gradient centre is shifted up and to the left of the pip centre, which puts the
            // light spot off-centre.
            paint.setShader(new RadialGradient(cx - radius * 0.3f, cy - radius * 0.4f,
                    radius * 1.6f, new int[]{0xFFFFF3B0, 0xFFFFD76A, 0xFF9A6B08},
                    new float[]{0f, 0.4f, 1f}, Shader.TileMode.CLAMP));
            canvas.drawCircle(cx, cy, radius, paint);
            paint.setShader(null);
        }
    }
}
