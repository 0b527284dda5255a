/*
 * Custom views that paint seat badges straight onto the canvas at whatever size they are laid out.
 * Owner fills its bounds with a rounded purple gradient and centers a glyph of fixed 13dp width.
 * Mic draws a ring whose color and slash depend on the open flag and scales its glyph with the
 * view width. Both read the display density once in the constructor to convert dp.
 */
package dev.a1chat.nat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

/** Drawable owner/mic seat badges — flat, no border/shadow. */
final class SeatBadges {

    /** Owner badge: purple gradient rounded square, white person glyph with a star. */
    static final class Owner extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float dp;

        Owner(Context c) {
            super(c);
            dp = c.getResources().getDisplayMetrics().density;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The gradient runs corner to corner over the current size, so it is rebuilt on each
            // draw.
            float w = getWidth(), h = getHeight();
            paint.setShader(new LinearGradient(0, 0, w, h,
                0xFFA64BFF, 0xFF7A2CF0, Shader.TileMode.CLAMP));
            canvas.drawRoundRect(new RectF(0, 0, w, h), 10 * dp, 10 * dp, paint);
            // Clearing the shader lets the glyph paint in plain white.
            paint.setShader(null);
            paint.setColor(0xFFFFFFFF);
            paint.setStyle(Paint.Style.FILL);
            // Glyph (24×24 viewBox) drawn 13dp wide, centered: head, shoulders, star.
            final float vb = 24f, ds = 13 * dp, s = ds / vb;
            canvas.save();
            // In a 40 px view at density 2 this shifts by 7 px on each axis; save and restore keep
            // the shift from reaching later drawing.
            canvas.translate((w - ds) / 2f, (h - ds) / 2f);
            canvas.drawCircle(9 * s, 8 * s, 3.6f * s, paint); // head
            Path shoulders = new Path();
            shoulders.moveTo(2.5f * s, 20 * s);
            shoulders.cubicTo(2.5f * s, 16.1f * s, 5.4f * s, 13.6f * s, 9 * s, 13.6f * s);
            shoulders.cubicTo(10.2f * s, 13.6f * s, 11.2f * s, 13.8f * s, 12.1f * s, 14.3f * s);
            // close adds the straight edge back to the start, completing the shoulder shape.
            shoulders.close();
            canvas.drawPath(shoulders, paint);
            Path star = new Path();
            // Ten points alternating outer tip and inner corner form a five-pointed star.
            float[][] pts = {{18, 11}, {19.5f, 14}, {22.8f, 14.4f}, {20.4f, 16.7f}, {21, 20}, {18, 18.4f}, {15, 20}, {15.6f, 16.7f}, {13.2f, 14.4f}, {16.5f, 14}};
            star.moveTo(pts[0][0] * s, pts[0][1] * s);
            for (int i = 1; i < pts.length; i++) star.lineTo(pts[i][0] * s, pts[i][1] * s);
            star.close();
            canvas.drawPath(star, paint);
            canvas.restore();
        }
    }

    /** Mic badge: dark circle; stroke green (open) / pink (muted); white mic glyph. */
    static final class Mic extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float dp;
        private final boolean open;

        Mic(Context c, boolean open) {
            super(c);
            this.open = open;
            dp = c.getResources().getDisplayMetrics().density;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Only the width is read and the centre is (cx, cx), so the view is expected to be
            // square.
            float w = getWidth();
            // Inset by half the 1dp stroke so the ring stays inside the bounds.
            float cx = w / 2f, r = cx - 0.5f * dp;
            int ring = open ? 0xFF7EEFA5 : 0xFFEDB8BF;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFF211034);
            canvas.drawCircle(cx, cx, r, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1f * dp);
            paint.setColor(ring);
            canvas.drawCircle(cx, cx, r, paint);
            // Mic glyph (18×18 viewBox): capsule + arc + stem, in the ring color.
            final float vb = 18f, s = w / vb;
            // The paint keeps STROKE from the ring, so the glyph shapes are outlines, not fills.
            paint.setStrokeWidth(1.5f * s);
            paint.setStrokeCap(Paint.Cap.ROUND);
            canvas.drawRoundRect(new RectF(cx - 2.2f * s, cx - 5.6f * s, cx + 2.2f * s, cx + 1.4f * s), 2.2f * s, 2.2f * s, paint);
            // Sweeping 0 to 180 degrees draws the lower half, the cradle under the capsule.
            canvas.drawArc(new RectF(cx - 4.4f * s, cx - 3.4f * s, cx + 4.4f * s, cx + 3.8f * s), 0, 180, false, paint);
            canvas.drawLine(cx, cx + 3.8f * s, cx, cx + 6.0f * s, paint);
            if (!open) { // slash
                paint.setStrokeWidth(1.6f * s);
                // Diagonal from top-left to bottom-right across the glyph.
                canvas.drawLine(cx - 5.5f * s, cx - 5.5f * s, cx + 5.5f * s, cx + 5.5f * s, paint);
            }
        }
    }
}
