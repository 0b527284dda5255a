/*
 * Gives a stateful, chainable drawing context on an Android Canvas. Callers build the current Path
 * with begin, mv, ln, quad, bez, oval and circ, then paint it with fill or stroke using the
 * current style St. save and restore push and pop a copy of St together with the Canvas's own save
 * stack, so style and transforms unwind as one. Gradients stay descriptions (G) until a draw call
 * turns them into a new Shader. One shared Paint is reconfigured on every draw, so each draw
 * method sets whatever it depends on.
 */
package dev.a1chat.nat;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;

import java.util.ArrayList;

/**
 * 2D drawing context backed by android.graphics.Canvas, with an API shaped
 * like CanvasRenderingContext2D.
 */
final class Cx {
    /**
     * Gradient description whose stops sit in two parallel lists: o holds offsets and c holds
     * colors, paired by index. The coordinates are read as a line or as two circles, depending on
     * radial.
     */
    static final class G {
        final ArrayList<Float> o = new ArrayList<>();
        final ArrayList<Integer> c = new ArrayList<>();
        float x0, y0, x1, y1, r0, r1;
        boolean radial;

        /**
         * The color goes through css, so it accepts the same formats. Stops keep their call order,
         * and the method returns this so calls can chain.
         */
        G stop(float at, String hex) {
            o.add(at);
            c.add(css(hex));
            return this;
        }

        /**
         * Copies the stops into arrays and builds a new Shader every time it is called.
         */
        Shader build() {
            int[] colorArray = new int[o.size()];
            float[] offsetArray = new float[o.size()];
            for (int i = 0; i < colorArray.length; i++) {
                colorArray[i] = c.get(i);
                offsetArray[i] = o.get(i);
            }
            if (!radial) {
                return new LinearGradient(x0, y0, x1, y1, colorArray, offsetArray, Shader.TileMode.CLAMP);
            }
            // From API 29 on, the two-circle constructor takes packed long colors, so each int
            // color is converted. The start radius may be 0, but the end radius is kept at 0.01 or
            // more, because RadialGradient rejects a radius that is not positive.
            if (Build.VERSION.SDK_INT >= 29) {
                long[] longColors = new long[colorArray.length];
                for (int i = 0; i < longColors.length; i++) {
                    longColors[i] = Color.pack(colorArray[i]);
                }
                return new RadialGradient(x0, y0, Math.max(0f, r0),
                        x1, y1, Math.max(0.01f, r1), longColors, offsetArray, Shader.TileMode.CLAMP);
            }
            // Older APIs lack two-point radial gradients; fall back to the end circle only.
            return new RadialGradient(x1, y1, Math.max(0.01f, r1), colorArray, offsetArray, Shader.TileMode.CLAMP);
        }
    }

    /** Parses "#..." colors or "rgb(...)"/"rgba(...)" strings. */
    static int css(String value) {
        // Hex strings go to FishView.col. Other strings use the text between the first '(' and the
        // first ')', split on commas. For example, "rgba(255, 128, 0, 0.5)" gives r=255, g=128,
        // b=0 and alpha round(0.5*255)=128. A missing ')' makes substring throw, and fewer than
        // three parts makes the array index throw.
        String v = value.trim();
        if (v.startsWith("#")) {
            return FishView.col(v);
        }
        String inner = v.substring(v.indexOf('(') + 1, v.indexOf(')'));
        String[] parts = inner.split(",");
        int r = Math.round(Float.parseFloat(parts[0].trim()));
        int g = Math.round(Float.parseFloat(parts[1].trim()));
        int b = Math.round(Float.parseFloat(parts[2].trim()));
        float a = parts.length > 3 ? Float.parseFloat(parts[3].trim()) : 1f;
        return Color.argb(Math.round(a * 255), r, g, b);
    }

    /**
     * Current drawing style. When the gradient fg or sg is non-null, it overrides the solid fill
     * or stroke color, and alpha multiplies every draw.
     */
    static final class St {
        int fill = Color.BLACK;
        int stroke = Color.BLACK;
        G fg;
        G sg;
        float lw = 1f;
        float alpha = 1f;
    }

    final Canvas cv;
    /**
     * Shared by all draw calls, which each reset style, shader, color and alpha before drawing.
     */
    final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    Path path = new Path();
    /**
     * Tells whether the path has a current point. ln, quad and bez check it to decide whether to
     * start with a move.
     */
    boolean has;
    St s = new St();
    final ArrayList<St> stack = new ArrayList<>();

    Cx(Canvas cv) {
        this.cv = cv;
        p.setStrokeCap(Paint.Cap.ROUND);
    }

    G lin(float x0, float y0, float x1, float y1) {
        G gradient = new G();
        gradient.x0 = x0;
        gradient.y0 = y0;
        gradient.x1 = x1;
        gradient.y1 = y1;
        return gradient;
    }

    G rad(float x0, float y0, float r0, float x1, float y1, float r1) {
        G gradient = new G();
        gradient.radial = true;
        gradient.x0 = x0;
        gradient.y0 = y0;
        gradient.r0 = r0;
        gradient.x1 = x1;
        gradient.y1 = y1;
        gradient.r1 = r1;
        return gradient;
    }

    /**
     * Clears the fill gradient so that the solid color takes effect. fs(G) leaves s.fill alone, so
     * the gradient wins until a color is set again.
     */
    Cx fs(String color) {
        s.fill = css(color);
        s.fg = null;
        return this;
    }

    Cx fs(G gradient) {
        s.fg = gradient;
        return this;
    }

    Cx ss(String color) {
        s.stroke = css(color);
        s.sg = null;
        return this;
    }

    Cx ss(G gradient) {
        s.sg = gradient;
        return this;
    }

    Cx lw(double width) {
        s.lw = (float) width;
        return this;
    }

    Cx ga(double alpha) {
        s.alpha = (float) alpha;
        return this;
    }

    /**
     * Copies the fields because the setters change s in place. The G objects are shared by
     * reference. The paired cv.save keeps the style stack and the canvas stack in step.
     */
    void save() {
        St snapshot = new St();
        snapshot.fill = s.fill;
        snapshot.stroke = s.stroke;
        snapshot.fg = s.fg;
        snapshot.sg = s.sg;
        snapshot.lw = s.lw;
        snapshot.alpha = s.alpha;
        stack.add(snapshot);
        cv.save();
    }

    /**
     * When the stack is empty the style is left unchanged, but cv.restore is still called.
     */
    void restore() {
        if (!stack.isEmpty()) {
            s = stack.remove(stack.size() - 1);
        }
        cv.restore();
    }

    void translate(double x, double y) {
        cv.translate((float) x, (float) y);
    }

    void rotate(double radians) {
        // Canvas.rotate takes degrees, so Math.PI/2 becomes 90.
        cv.rotate((float) Math.toDegrees(radians));
    }

    void scale(double x, double y) {
        cv.scale((float) x, (float) y);
    }

    /**
     * Starts a new Path, so the shapes drawn before are not painted again.
     */
    void begin() {
        path = new Path();
        has = false;
    }

    void mv(double x, double y) {
        path.moveTo((float) x, (float) y);
        has = true;
    }

    /**
     * When there is no current point, the first lineTo becomes a moveTo.
     */
    void ln(double x, double y) {
        if (!has) {
            mv(x, y);
            return;
        }
        path.lineTo((float) x, (float) y);
    }

    void quad(double cx, double cy, double x, double y) {
        // When there is no current point, the path first moves to the control point.
        if (!has) {
            mv(cx, cy);
        }
        path.quadTo((float) cx, (float) cy, (float) x, (float) y);
    }

    void bez(double c1x, double c1y, double c2x, double c2y, double x, double y) {
        if (!has) {
            mv(c1x, c1y);
        }
        path.cubicTo((float) c1x, (float) c1y, (float) c2x, (float) c2y, (float) x, (float) y);
    }

    void close() {
        path.close();
    }

    /**
     * Appends a closed oval to the current path, bounded by the centre plus or minus the radii.
     */
    void oval(double cx, double cy, double rx, double ry) {
        path.addOval(new RectF((float) (cx - rx), (float) (cy - ry), (float) (cx + rx), (float) (cy + ry)),
                Path.Direction.CW);
        has = true;
    }

    void circ(double cx, double cy, double radius) {
        path.addCircle((float) cx, (float) cy, (float) radius, Path.Direction.CW);
        has = true;
    }

    /**
     * Calls begin first, so any path already built is dropped, unlike oval and circ, which append.
     * The corner radius is capped at half the shorter side: w=40, h=20 and radius=15 give
     * min(15,10)=10. abs handles a negative width or height.
     */
    void rr(double x, double y, double w, double h, double radius) {
        begin();
        float corner = (float) Math.min(radius, Math.min(Math.abs(w), Math.abs(h)) / 2.0);
        path.addRoundRect(new RectF((float) x, (float) y, (float) (x + w), (float) (y + h)), corner, corner,
                Path.Direction.CW);
        has = true;
    }

    /**
     * With a gradient, the color is white so the shader's colors show unchanged, and only the
     * global alpha applies. With a solid color, the alpha is the color's own alpha times the
     * global alpha: 128 * 0.5 = 64.
     */
    private void fillPaint() {
        p.setStyle(Paint.Style.FILL);
        p.setShadowLayer(0f, 0f, 0f, Color.TRANSPARENT);
        if (s.fg != null) {
            p.setShader(s.fg.build());
            p.setColor(Color.WHITE);
            p.setAlpha(Math.round(s.alpha * 255));
        } else {
            p.setShader(null);
            p.setColor(s.fill);
            p.setAlpha(Math.round(Color.alpha(s.fill) * s.alpha));
        }
    }

    void fill() {
        fillPaint();
        cv.drawPath(path, p);
    }

    /**
     * Follows the same color and alpha rules as fillPaint, using the stroke style. Afterwards the
     * style is set back to FILL.
     */
    void stroke() {
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(s.lw);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setShadowLayer(0f, 0f, 0f, Color.TRANSPARENT);
        if (s.sg != null) {
            p.setShader(s.sg.build());
            p.setColor(Color.WHITE);
            p.setAlpha(Math.round(s.alpha * 255));
        } else {
            p.setShader(null);
            p.setColor(s.stroke);
            p.setAlpha(Math.round(Color.alpha(s.stroke) * s.alpha));
        }
        cv.drawPath(path, p);
        p.setStyle(Paint.Style.FILL);
    }

    /**
     * Draws straight onto the canvas and does not use or change the current path.
     */
    void fillRect(double x, double y, double w, double h) {
        fillPaint();
        cv.drawRect((float) x, (float) y, (float) (x + w), (float) (y + h), p);
    }

    /**
     * The text is centred horizontally on x, with y as the baseline. Typeface and alignment are
     * reset afterwards because p is shared.
     */
    void text(String text, double x, double y, double size) {
        fillPaint();
        p.setTextSize((float) size);
        p.setTextAlign(Paint.Align.CENTER);
        p.setTypeface(Typeface.DEFAULT_BOLD);
        cv.drawText(text, (float) x, (float) y, p);
        p.setTypeface(null);
        p.setTextAlign(Paint.Align.LEFT);
    }

    /**
     * White with the global alpha means only that alpha changes the bitmap. A null source rect
     * scales the whole bitmap into the destination. Bitmap filtering stays on in p after this
     * call.
     */
    void img(Bitmap bitmap, double x, double y, double w, double h) {
        p.setShader(null);
        p.setShadowLayer(0f, 0f, 0f, Color.TRANSPARENT);
        p.setColor(Color.WHITE);
        p.setAlpha(Math.round(s.alpha * 255));
        p.setFilterBitmap(true);
        cv.drawBitmap(bitmap, null, new RectF((float) x, (float) y, (float) (x + w), (float) (y + h)), p);
    }
}
