/*
 * The fish game's sea: fish swimming across and the cannon that shoots at them. A tick on the
 * view's own handler moves the fish and the shots in virtual 360×440 units; onDraw scales them to
 * the view's width, as LionView does, and draws them with Cx. A tap turns the cannon toward it and
 * fires; a shot that reaches a fish is handed to the Host, which asks the server, and hit() takes
 * the fish away with its win floating up.
 */
package dev.a1chat.nat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

/** Fish game view. */
final class FishView extends View {
    interface Host { void shot(Fish f); }

    static final int VW = 360, VH = 440, CX = VW / 2, CY = VH - 14;
    /** Kinds by index, as the server pays them: multiplier, colours, size, speed and how often. */
    static final int[] MULT = {2, 5, 10, 20, 50, 100};
    static final String[] BODY = {"#ffb347", "#7fd3ff", "#ff7fa8", "#9dff8a", "#c58bff", "#9fb3c8"};
    static final String[] FIN = {"#e0701f", "#2f8fd0", "#d0406a", "#3fae4a", "#7a3fd0", "#4f6378"};
    static final int[] SIZE = {14, 17, 21, 26, 32, 44}, SPEED = {70, 62, 54, 46, 38, 30}, OFTEN = {30, 24, 18, 12, 9, 7};

    static final class Fish { int kind; double x, y, dir, ph; }
    static final class Shot { double x, y, dx, dy; }
    static final class Win { double x, y, age; String text; }

    final ArrayList<Fish> fish = new ArrayList<>();
    final ArrayList<Shot> shots = new ArrayList<>();
    final ArrayList<Win> wins = new ArrayList<>();
    private final Host host;
    private final Random rng = new Random();
    /** The cannon's angle; straight up at first. */
    double aim = -Math.PI / 2;
    private long lastT = 0;

    FishView(Context c, Host host) { super(c); this.host = host; }

    /** "#rgb" or "#rrggbb" (or "#aarrggbb") to a colour int; #rgb doubles each digit. */
    static int col(String hex) {
        String h = hex.trim();
        if (h.length() == 4) {
            h = "#" + h.charAt(1) + h.charAt(1) + h.charAt(2) + h.charAt(2) + h.charAt(3) + h.charAt(3);
        }
        return Color.parseColor(h);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(w, Math.round(w * (float) VH / VW));
    }

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            long t = SystemClock.uptimeMillis();
            step(lastT == 0 ? 0 : Math.min(0.1, (t - lastT) / 1000.0));
            lastT = t;
            invalidate();
            postDelayed(this, 33);
        }
    };

    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); post(tick); }

    @Override protected void onDetachedFromWindow() { removeCallbacks(tick); super.onDetachedFromWindow(); }

    /** A new fish of a kind drawn by how often it comes: anywhere at the start, else from a side. */
    private void spawn(boolean anywhere) {
        int at = rng.nextInt(100), k = 0;
        while (k < MULT.length - 1 && (at -= OFTEN[k]) >= 0) k++;
        Fish f = new Fish();
        f.kind = k; f.dir = rng.nextBoolean() ? 1 : -1; f.ph = rng.nextDouble() * 6;
        f.x = anywhere ? 30 + rng.nextDouble() * (VW - 60) : f.dir > 0 ? -SIZE[k] * 1.6 : VW + SIZE[k] * 1.6;
        f.y = 40 + rng.nextDouble() * (VH - 150);
        fish.add(f);
    }

    void step(double dt) {
        while (fish.size() < 6) spawn(lastT == 0);
        for (Fish f : fish) f.x += f.dir * SPEED[f.kind] * dt;
        fish.removeIf(f -> f.x < -80 || f.x > VW + 80);
        for (Iterator<Shot> it = shots.iterator(); it.hasNext(); ) {
            Shot b = it.next();
            b.x += b.dx * dt; b.y += b.dy * dt;
            Fish to = null;
            for (Fish f : fish) if (Math.hypot(f.x - b.x, f.y - b.y) < SIZE[f.kind]) { to = f; break; }
            if (to != null) { it.remove(); host.shot(to); }
            else if (b.x < 0 || b.x > VW || b.y < 0) it.remove();
        }
        for (Win w : wins) w.age += dt;
        wins.removeIf(w -> w.age > 1.5);
    }

    /** The server's hit: the fish goes and its win shows where it was. */
    void hit(Fish f, long win) {
        fish.remove(f);
        Win w = new Win();
        w.x = f.x; w.y = f.y; w.text = "+" + Page.fmt(win);
        wins.add(w);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (e.getAction() != MotionEvent.ACTION_DOWN) return true;
        float s = getWidth() / (float) VW;
        double tx = e.getX() / s, ty = e.getY() / s;
        if (ty > CY - 20) return true;
        aim = Math.atan2(ty - CY, tx - CX);
        Shot b = new Shot();
        b.dx = Math.cos(aim) * 700; b.dy = Math.sin(aim) * 700;
        b.x = CX + Math.cos(aim) * 44; b.y = CY + Math.sin(aim) * 44;
        shots.add(b);
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        double t = SystemClock.uptimeMillis() / 1000.0;
        canvas.save();
        float s = getWidth() / (float) VW;
        canvas.scale(s, s);
        canvas.clipRect(0, 0, VW, VH);
        Cx g = new Cx(canvas);
        g.fs(g.lin(0, 0, 0, VH).stop(0, "#0d4f86").stop(0.7f, "#07325e").stop(1, "#041c38"));
        g.fillRect(0, 0, VW, VH);
        // Light from above and a few bubbles rising.
        g.ga(0.08).fs("#ffffff");
        for (int i = 0; i < 4; i++) {
            double x = 40 + i * 95 + Math.sin(t * 0.5 + i) * 12;
            g.begin(); g.mv(x, 0); g.ln(x + 40, 0); g.ln(x + 10, VH); g.ln(x - 30, VH); g.close(); g.fill();
        }
        g.ga(0.35);
        for (int i = 0; i < 9; i++) {
            double y = VH - ((t * 28 + i * 53) % VH), x = 20 + (i * 41) % (VW - 40) + Math.sin(t + i) * 5;
            g.begin(); g.circ(x, y, 2 + i % 3); g.fill();
        }
        g.ga(1).fs("#c9a86a"); g.begin(); g.oval(CX, VH + 16, VW * 0.75, 34); g.fill();
        for (Fish f : fish) drawFish(g, f, t);
        g.fs("#ffe27a");
        for (Shot b : shots) { g.begin(); g.circ(b.x, b.y, 4); g.fill(); }
        // The cannon at the bottom, turned toward the last tap.
        g.save(); g.translate(CX, CY); g.rotate(aim + Math.PI / 2);
        g.fs(g.lin(-9, 0, 9, 0).stop(0, "#d6e2f2").stop(1, "#5f7393"));
        g.rr(-9, -46, 18, 42, 5); g.fill();
        g.restore();
        g.fs("#3a4a66"); g.begin(); g.circ(CX, CY + 6, 24); g.fill();
        g.fs("#f5c542"); g.begin(); g.circ(CX, CY, 11); g.fill();
        for (Win w : wins) {
            g.ga(Math.max(0, 1 - w.age / 1.5)).fs("#ffe27a");
            g.text(w.text, w.x, w.y - w.age * 30, 18);
        }
        g.ga(1);
        canvas.restore();
    }

    private void drawFish(Cx g, Fish f, double t) {
        int k = f.kind; double s = SIZE[k], y = f.y + Math.sin(t * 2 + f.ph) * 3;
        g.save(); g.translate(f.x, y); g.scale(f.dir, 1);
        g.fs(FIN[k]);
        g.begin(); g.mv(-s * 0.8, 0); g.ln(-s * 1.5, -s * 0.55); g.ln(-s * 1.5, s * 0.55); g.close(); g.fill();
        g.begin(); g.mv(-s * 0.35, -s * 0.45); g.quad(0, -s * 1.05, s * 0.4, -s * 0.45); g.close(); g.fill();
        g.fs(g.lin(0, (float) (-s * 0.6), 0, (float) (s * 0.6)).stop(0, BODY[k]).stop(1, FIN[k]));
        g.begin(); g.oval(0, 0, s, s * 0.6); g.fill();
        g.fs("#ffffff"); g.begin(); g.circ(s * 0.55, -s * 0.12, s * 0.16); g.fill();
        g.fs("#10203a"); g.begin(); g.circ(s * 0.6, -s * 0.12, s * 0.08); g.fill();
        g.restore();
        g.fs("#ffffff"); g.text("×" + MULT[k], f.x, y - s * 0.7 - 4, 11);
    }
}
