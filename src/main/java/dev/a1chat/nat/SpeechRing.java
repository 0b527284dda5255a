/*
 * Draws an animated ring inside a square view with a microphone badge in its bottom-right corner,
 * repainting every animation frame. One constructor derives colour and orbit speed from a tier
 * (0..30) or an admin flag; the other picks a preset shape and hue by id through the parallel VF_
 * arrays. onDraw chooses a branch (preset frame, admin, tier 30, or the three cycling tier
 * styles), then drawMic paints the badge on top. Every shape shares one Paint, so each branch sets
 * its own style, width, colour and alpha and clears any shader or path effect it sets.
 */
package dev.a1chat.nat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.os.SystemClock;
import android.view.View;

final class SpeechRing extends View {
    /**
     * Settings left by one drawing step carry into the next, which is why onDraw starts by setting
     * STROKE and drawMic resets FILL and full alpha.
     */
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Display density, multiplied into every size so strokes and offsets are in dp.
     */
    private final float dp;
    private final int tier;      // 0..30
    private final boolean admin;
    private final int color;
    private final float speed;   // مدة اللفة بالثواني

    // إطار جاهز: لما shape مش null بنرسمه بدل الحلقة العادية
    private final String shape;
    /**
     * Parallel arrays: one index gives an id's shape name and hue.
     */
    static final String[] VF_IDS    = {"voice-ring-circle","voice-ring-dashed","voice-ring-double","voice-ring-soft","voice-ring-rainbow"};
    static final String[] VF_SHAPES = {"circle",           "dashed",           "double",           "soft",           "rainbow"};
    static final int[]    VF_HUES   = {145,                 52,                 226,                318,              0};

    SpeechRing(Context c, int tier, boolean ownerAdmin) {
        super(c);
        this.shape = null;
        dp = c.getResources().getDisplayMetrics().density;
        // 30 مرحلة: لكل مرحلة لون ثابت جديد (توزيع على دايرة الألوان) وسرعة دوران مختلفة
        this.tier = Math.max(0, Math.min(30, tier));
        this.admin = ownerAdmin;
        // Other tiers step 31 degrees around the hue wheel from 195: tier 1 gives 226, tier 5
        // gives 350, tier 30 gives 1125 % 360 = 45.
        float hue = (this.tier == 0) ? 145f : ((this.tier * 31 + 195) % 360);
        this.color = ownerAdmin ? 0xFFFFE4A2 : Color.HSVToColor(new float[]{hue, 0.45f, 1f});
        // Orbit period in seconds: tier 1 gives 3.735 and tier 29 gives 1.915; tier 30 spins its
        // gradient on a fixed 2000 ms cycle, so its 1.85 is never read.
        this.speed = 3.8f - this.tier * 0.065f;   // بطيء ثابت عند 1 → سريع عند 30
    }

    // إطار جاهز حسب المعرّف (شكل ولون ثابتين)
    SpeechRing(Context c, String vfId) {
        super(c);
        dp = c.getResources().getDisplayMetrics().density;
        tier = 0; admin = false;
        // An id not in VF_IDS gives a null shape, so onDraw falls through to the tier-0 thin
        // circle in hue 145.
        shape = shapeOf(vfId);
        int hue = hueOf(vfId);
        color = Color.HSVToColor(new float[]{hue, 0.45f, 1f});
        speed = 3.2f;   // لفة كل 3.2 ثانية
    }

    static String shapeOf(String vfId) {
        // Linear search; String.equals is false for a null argument, so a null id behaves like an
        // unknown one.
        for (int i = 0; i < VF_IDS.length; i++) if (VF_IDS[i].equals(vfId)) return VF_SHAPES[i];
        return null;
    }
    static int hueOf(String vfId) {
        for (int i = 0; i < VF_IDS.length; i++) if (VF_IDS[i].equals(vfId)) return VF_HUES[i];
        return 145;
    }

    @Override protected void onDraw(Canvas cv) {
        long now = SystemClock.uptimeMillis();
        // Only the width is read and the centre is (cx, cx), so the drawing is centred only when
        // the view is square; ringR leaves 3 dp to the edge.
        float w = getWidth(), cx = w / 2f;
        float ringR = cx - 3 * dp;                 // ضيق شوية
        // Sine with a 1600 ms period mapped into 0..1, driving the size pulse (0.98..1.0 of ringR)
        // and the opacity pulse (0.6..1.0).
        float pulse = (float) (0.5 + 0.5 * Math.sin(now / 800.0 * Math.PI)); // 0..1
        float scale = 0.98f + 0.02f * pulse;       // نبض: الدايرة تكبر/تصغر شوية
        float alpha = 0.6f + 0.4f * pulse;         // نبض شفافية
        // Ring colour with alpha forced to 0x55 for the outer glow; the admin branch keeps that
        // alpha, while the tier branch overrides it with alpha * 90, between 54 and 90.
        int colF = (color & 0x00FFFFFF) | (0x55 << 24); // هالة خارجية
        p.setStyle(Paint.Style.STROKE);

        // الإطار الجاهز (أشكال مختلفة + سرعة ثابتة)
        if (shape != null) {
            drawFrame(cv, now, cx, ringR, scale, alpha, colF);
        } else
        // الأدمن: اطار دهبي
        if (admin) {
            p.setColor(colF); p.setStrokeWidth(5 * dp);
            cv.drawCircle(cx, cx, ringR * scale, p);
            // Opacity swings between about 183 and 255 with the pulse.
            p.setColor(color); p.setAlpha((int) ((0.72f + 0.28f * pulse) * 255));
            p.setStrokeWidth(2 * dp);
            cv.drawCircle(cx, cx, ringR * scale, p);
        } else if (tier == 30) {
            // أسطوري: دايرة بتدور ألوان
            int[] cols = {0xFFF5A0F4, 0xFF9C8BFF, 0xFF6CDAFF, 0xFFF5A0F4};
            // The first colour repeats at the end so the sweep wraps without a seam; null
            // positions spread the stops evenly.
            SweepGradient sg = new SweepGradient(cx, cx, cols, null);
            Matrix m = new Matrix();
            // One spin every 2000 ms regardless of speed: now % 2000 = 500 turns the gradient 90
            // degrees.
            m.setRotate((now % 2000) / 2000f * 360f, cx, cx);
            sg.setLocalMatrix(m);
            p.setShader(sg); p.setStrokeWidth(5 * dp); p.setAlpha(230);
            cv.drawCircle(cx, cx, ringR, p);
            p.setShader(null);
        } else {
            // الشكل يتكرر على 3 أساليب (مستطيل بزوايا دائرية/متقطعة/مزدوجة)، وكل مرحلة لها لونها وسرعتها
            int style = tier % 3;
            // هالة
            p.setColor(colF); p.setStrokeWidth(4 * dp); p.setAlpha((int) (alpha * 90));
            cv.drawCircle(cx, cx, ringR * scale, p);
            // الإطار (لون الشكل الثابت)
            p.setColor(color); p.setAlpha((int) (alpha * 255));
            // Tier 0 is a plain 1 dp circle with no orbiting dots; otherwise tier % 3 picks the
            // outline: 1 dashed (tiers 1, 4, ...), 2 double circle (2, 5, ...), 0 rounded square
            // (3, 6, ...).
            if (tier == 0) {
                p.setStrokeWidth(1 * dp);
                cv.drawCircle(cx, cx, ringR * scale, p);
            } else if (style == 1) {
                p.setStrokeWidth(2 * dp);
                p.setPathEffect(new DashPathEffect(new float[]{5 * dp, 4 * dp}, 0));
                cv.drawCircle(cx, cx, ringR * scale, p);
                p.setPathEffect(null);
            } else if (style == 2) {
                // A 3 dp ring 1 dp outside the radius and a 1 dp ring 1.5 dp inside it.
                p.setStrokeWidth(3 * dp); cv.drawCircle(cx, cx, ringR * scale + dp, p);
                p.setStrokeWidth(1 * dp); cv.drawCircle(cx, cx, ringR * scale - 1.5f * dp, p);
            } else {
                p.setStrokeWidth(2 * dp);
                RectF rr = new RectF(cx - ringR * scale, cx - ringR * scale, cx + ringR * scale, cx + ringR * scale);
                // A corner radius of 0.8 ringR against a half side of ringR * scale rounds the
                // square nearly into a circle.
                float corner = ringR * 0.8f;
                cv.drawRoundRect(rr, corner, corner, p);
            }
            // نقطتين نور بتدوروا + أحجام مختلفة (كبيرة/صغيرة) عشان الشكل يبان حيّ
            if (tier > 0) {
                // Degrees through one period of speed seconds: speed 3.735 gives a 3735 ms period,
                // and now % 3735 = 1867 gives about 180 degrees.
                float rot = (now % (long) (speed * 1000)) / (speed * 1000) * 360f;
                p.setStyle(Paint.Style.FILL); p.setAlpha(255);
                for (int k = 0; k < 2; k++) {
                    // Two dots half a turn apart, offset by -90 so angle 0 sits at the top; they
                    // ride on ringR without the pulse scale.
                    double a = Math.toRadians(rot + k * 180 - 90);
                    float xx = (float) (cx + ringR * Math.cos(a)), yy = (float) (cx + ringR * Math.sin(a));
                    p.setColor((color & 0x00FFFFFF) | 0x66000000);
                    cv.drawCircle(xx, yy, 5 * dp, p);                  // هالة
                    p.setColor(color);
                    if (style == 2) {   // شكل مربع بزاوية 45
                        cv.save();
                        cv.rotate(45f, xx, yy);
                        cv.drawRect(xx - 3 * dp, yy - 3 * dp, xx + 3 * dp, yy + 3 * dp, p);
                        cv.restore();
                    } else {
                        cv.drawCircle(xx, yy, 2.5f * dp, p);           // دايرة صغيرة
                    }
                }
            }
        }

        // 🎤 الميكروفون
        drawMic(cv, w);
        // Requests the next frame, so the view keeps redrawing for as long as it is drawn.
        postInvalidateOnAnimation();   // أنميشن ناعم
    }

    // إطار جاهز: اللون ثابت، والدوران بسرعة ثابتة
    private void drawFrame(Canvas cv, long now, float cx, float ringR, float scale, float alpha, int colF) {
        float rot = (now % (long)(speed * 1000)) / (speed * 1000) * 360f;
        // The circle preset pulses on a 2000 ms period; other presets use the alpha passed in from
        // onDraw's 1600 ms pulse.
        float pulse = (float) (0.5 + 0.5 * Math.sin(now / 1000.0 * Math.PI));
        boolean circle = shape.equals("circle");
        float a = circle ? (0.6f + 0.4f * pulse) : alpha;
        // This size pulse spans 0.98..1.07, wider than onDraw's, so the ring can grow past ringR.
        float sc = circle ? 0.98f + 0.09f * pulse : 0.98f + 0.09f * (float)(0.5 + 0.5*Math.sin(now/800.0*Math.PI));   // نبض الحجم
        p.setStrokeWidth(2 * dp);
        if (shape.equals("rainbow")) {
            int[] cols = {0xFFF5A0F4, 0xFF9C8BFF, 0xFF6CDAFF, 0xFFF5A0F4};   // تدرج متحرك (مش لون واحد)
            SweepGradient sg = new SweepGradient(cx, cx, cols, null);
            Matrix m = new Matrix();
            m.setRotate((now % 2000) / 2000f * 360f, cx, cx);
            sg.setLocalMatrix(m);
            // A stroke of 0.18 ringR on a radius of about 0.734 ringR (0.655 * 1.12) keeps the
            // band inside the ring radius: with ringR 40 px it is 7.2 px wide at radius 29.3 px.
            p.setShader(sg); p.setStrokeWidth(ringR * 0.09f * 2f); p.setAlpha(230);   // تدرج سميك يبان كله
            cv.drawCircle(cx, cx, (ringR * 0.655f) * 1.12f, p);            // جوّا الحدود
            p.setShader(null);
        } else {
        // Glow opacity runs 42..70 as a runs 0.6..1.0.
        p.setColor(colF); p.setStrokeWidth(4 * dp); p.setAlpha((int)(a * 70));
        cv.drawCircle(cx, cx, ringR * sc, p);
        p.setColor(color); p.setAlpha((int)(a * 255));
        if (circle) {
            // دايرة متصلة (بدون نجوم)
            p.setStrokeWidth(1 * dp);
            cv.drawCircle(cx, cx, ringR * sc, p);
        } else if (shape.equals("dashed")) {
            p.setStrokeWidth(2 * dp);
            p.setPathEffect(new DashPathEffect(new float[]{5*dp, 4*dp}, 0));
            cv.drawCircle(cx, cx, ringR * sc, p);
            p.setPathEffect(null);
        } else if (shape.equals("double")) {
            p.setStrokeWidth(1 * dp);   // إطار رفيع مش سميك
            // Fixed radii, so the double ring itself does not pulse; only its glow does.
            cv.drawCircle(cx, cx, ringR + dp, p);
            cv.drawCircle(cx, cx, ringR - 2*dp, p);
        } else { // soft: مستطيل بزوايا دائرية مختلفة — يلف مع الوقت
            float side = ringR * 2f;                      // العرض/الطول = القطر
            // Each corner gets its own radius, so the shape is lopsided and its rotation shows:
            // with ringR 40 px the top-left radius is 0.38 * 80 * 0.9615, about 29.2 px.
            float cTL = 0.38f * side * 0.9615f, cTR = 0.62f * side * 0.9615f;
            float cBR = 0.42f * side * 0.9615f, cBL = 0.58f * side * 0.9615f;
            Path path = new Path();
            path.addRoundRect(new RectF(cx-ringR, cx-ringR, cx+ringR, cx+ringR),
                new float[]{cTL,cTL, cTR,cTR, cBR,cBR, cBL,cBL}, Path.Direction.CW);
            cv.save();
            // The canvas is rotated by the orbit angle and restored afterwards, so the dots and
            // badge are drawn unrotated.
            cv.rotate(rot, cx, cx);
            p.setStrokeWidth(2 * dp);
            cv.drawPath(path, p);
            cv.restore();
        }
        }   // نهاية فرع rainbow/else
        // Every preset except circle, rainbow included, gets two orbiting dots; the double preset
        // draws them as 7 dp diamonds.
        if (!circle) {
        // نقطتين بيلفوا على الدايرة بسرعة الإطار
        p.setStyle(Paint.Style.FILL); p.setAlpha(255);
        for (int k = 0; k < 2; k++) {
            double ang = Math.toRadians(rot + k * 180 - 90);
            float xx = (float) (cx + ringR * Math.cos(ang)), yy = (float) (cx + ringR * Math.sin(ang));
            p.setColor((color & 0x00FFFFFF) | 0x66000000);
            cv.drawCircle(xx, yy, 5 * dp, p);
            p.setColor(color);
            if (shape.equals("double")) {
                cv.save();
                cv.rotate(45f, xx, yy);
                cv.drawRect(xx - 3.5f*dp, yy - 3.5f*dp, xx + 3.5f*dp, yy + 3.5f*dp, p);
                cv.restore();
            } else { cv.drawCircle(xx, yy, 2.5f * dp, p); }
        }
        }
    }

    private void drawMic(Canvas c, float w) {
        // Badge of radius 9 dp centred 10.5 dp in from the right and bottom edges, both taken from
        // w; it is filled dark, then outlined in the ring colour.
        float r = 9 * dp, mx = w - 10.5f * dp, my = w - 10.5f * dp;
        p.setStyle(Paint.Style.FILL); p.setColor(0xFF211034); p.setAlpha(0xFF);
        c.drawCircle(mx, my, r, p);
        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1 * dp); p.setColor(color);
        c.drawCircle(mx, my, r, p);
        // رمز الميكروفون
        p.setStyle(Paint.Style.FILL);
        float cw = 2 * dp, ch = 5 * dp;
        // The capsule is 4 dp wide, running from 5 dp above to 1.5 dp below the badge centre; a
        // corner radius equal to its half width rounds the ends.
        RectF capsule = new RectF(mx - cw, my - ch, mx + cw, my + 1.5f * dp);
        c.drawRoundRect(capsule, cw, cw, p);
        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1.2f * dp);
        RectF arc = new RectF(mx - 3.6f * dp, my - 3.6f * dp, mx + 3.6f * dp, my + 3.4f * dp);
        // Sweeping 0 to 180 degrees runs clockwise from the right through the bottom, giving the
        // U-shaped holder under the capsule; the line adds a 2 dp stem below it.
        c.drawArc(arc, 0, 180, false, p);
        c.drawLine(mx, my + 3.4f * dp, mx, my + 5.4f * dp, p);
    }
}
