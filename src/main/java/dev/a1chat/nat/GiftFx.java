/*
 * Draws gift and entrance effects as views laid over the room. Depending on the gift, it shows a
 * queued banner, a gift that flies to the receiver's seat circle, an emoji pop, or a full-screen
 * video. Every effect is added to root(), which is the game dialog's content while that dialog is
 * showing and the activity's content otherwise. Timing runs through one main-looper Handler and
 * through animators. State is kept on the instance: the banner queue and busy flag, the count of
 * active flights and the ledger ids already seen, the splash throttle time, and the current
 * entrance view with its close timer.
 */
package dev.a1chat.nat;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import org.json.JSONObject;

/**
 * طبقة تأثيرات الهدايا داخل الغرفة: بانر الهدية، الهدية الطائرة إلى دائرة
 * المُستلِم، تأثير الهدية فوق الغرفة، وفيديو دخول المطوّر.
 */
final class GiftFx {

    /**
     * Looks up the on-screen seat circle for a user id. A null result means that user has no
     * visible seat, so a flying gift cannot start or must stop.
     */
    interface SeatFinder { View circle(String userId); }

    private final Activity a;
    private final SeatFinder finder;
    /**
     * Tied to the main looper, so the delayed banner fades, pop cleanup, splash timeout and
     * entrance timers all run on the UI thread.
     */
    private final Handler h = new Handler(Looper.getMainLooper());
    GiftFx(Activity a, SeatFinder finder) { this.a = a; this.finder = finder; }

    private android.view.ViewGroup root() {
        // محتوى نافذة اللعبة لو كانت ظاهرة، وإلا محتوى الغرفة نفسها.
        android.app.Dialog d = App.gameDlg;
        // The dialog's content is used only while it is actually showing and has a window.
        // Otherwise effects would be attached to a hidden layer.
        if (d != null && d.isShowing() && d.getWindow() != null) {
            android.view.ViewGroup content = d.findViewById(android.R.id.content);
            if (content != null) return content;
        }
        return a.findViewById(android.R.id.content);
    }
    private int dp(int v) { return Ui.dp(a, v); }
    /** Removes v from the root it was added to, which root() may no longer return. */
    private static void detach(View v) { if (v.getParent() instanceof android.view.ViewGroup) ((android.view.ViewGroup) v.getParent()).removeView(v); }

    /** اسم رسم الهدية من معرّفها، أو "" إن لم يكن لها رسم */
    static String artOf(String giftId) {
        if (giftId == null) return "";
        // The developer gift maps to its own art name. flight() then refuses that name, so this
        // gift never flies.
        if (giftId.equals("dev_gift")) return "dev_lion";
        switch (giftId) {
            case "a1_dog": case "a1_mic": case "a1_tea": case "a1_box_love": case "a1_box_nana":
            // Strips the three-character "a1_" prefix, so "a1_box_love" becomes "box_love". Any id
            // outside this list gets "" and cannot fly.
            case "a1_candy": case "a1_chest": case "a1_cake": return giftId.substring(3);
            default: return "";
        }
    }

    // ——— بانر الهدايا ———
    private final java.util.ArrayDeque<JSONObject> q = new java.util.ArrayDeque<>();
    /**
     * True from the moment a banner is taken off the queue until it has faded out and nextBanner()
     * has run again. This keeps at most one banner on screen.
     */
    private boolean busy;
    void banner(JSONObject payload) {
        // A payload without both a "from" and a "gift" object is dropped, because nextBanner()
        // reads fields from both without further checks.
        if (payload == null || payload.optJSONObject("from") == null || payload.optJSONObject("gift") == null) return;
        q.add(payload);
        while (q.size() > 6) q.poll();
        if (!busy) nextBanner();
    }
    private void nextBanner() {
        JSONObject p = q.poll();
        // An empty queue ends the chain and clears busy, so the next banner() call starts a fresh
        // cycle.
        if (p == null) { busy = false; return; }
        busy = true;
        JSONObject from = p.optJSONObject("from"), gift = p.optJSONObject("gift");
        LinearLayout row = new LinearLayout(a);
        row.setLayoutDirection(android.view.View.LAYOUT_DIRECTION_RTL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(10), 0, dp(10), 0);
        GradientDrawable rowBg = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
            new int[]{0xFFFFB35A, 0xFFFF6F91, 0xFFFF5C8A});
        rowBg.setCornerRadius(dp(30)); rowBg.setStroke(dp(2), 0xFFFFE08A);
        row.setBackground(rowBg);
        row.setElevation(dp(8));
        // أيقونة الهدية بخلفية شفافة وإطار
        TextView icon = Ui.text(a, gift.optString("emoji", "🎁"), 24, 0xFFFFFFFF, false);
        icon.setGravity(Gravity.CENTER);
        GradientDrawable ib = new GradientDrawable();
        ib.setColor(0x33FFFFFF); ib.setCornerRadius(dp(10)); ib.setStroke(dp(1), 0xFFFFE08A);
        icon.setBackground(ib);
        row.addView(icon, new LinearLayout.LayoutParams(dp(46), dp(46)));
        // الوسط: شريحة المستوى/VIP فوق رسالة الهدية
        LinearLayout mid = new LinearLayout(a); mid.setOrientation(LinearLayout.VERTICAL);
        LinearLayout mr = new LinearLayout(a); mr.setLayoutDirection(android.view.View.LAYOUT_DIRECTION_RTL);
        int lvl = from.optInt("level", 1);
        // A level below 1 shows as 1; for example, a level of 0 displays "1 ★". The VIP chip is
        // added only when vip is positive.
        mr.addView(chip((lvl < 1 ? 1 : lvl) + " ★", 0xFF12B3A0, false));
        if (from.optInt("vip") > 0) {
            View vchip = chip("VIP" + from.optInt("vip"), 0xFF1C9A4A, true);
            LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(-2, -2);
            vlp.rightMargin = dp(4); mr.addView(vchip, vlp);
        }
        mid.addView(mr);
        int qty = p.optInt("count", 1);
        String fromName = from.optString("displayName"), toName = p.optString("toName");
        // The sender's name always starts the message, which is why the bold span below can start
        // at index 0 and run for the length of fromName.
        String msg = fromName + " بعت " + gift.optString("name") + (qty > 1 ? " ×" + qty : "") + " لـ " + toName;
        android.text.SpannableString ss = new android.text.SpannableString(msg);
        ss.setSpan(new android.text.style.StyleSpan(android.graphics.Typeface.BOLD), 0, fromName.length(), android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // lastIndexOf finds the recipient at the end of the message, even when the sender or gift
        // name contains the same text.
        int ti = msg.lastIndexOf(toName);
        if (toName.length() > 0 && ti >= 0)
            ss.setSpan(new android.text.style.StyleSpan(android.graphics.Typeface.BOLD), ti, ti + toName.length(), android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView t = Ui.text(a, "", 12, 0xFFFFFFFF, false); t.setText(ss);
        t.setMaxLines(2); t.setEllipsize(android.text.TextUtils.TruncateAt.END);
        mid.addView(t);
        LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(0, -2, 1f);
        mlp.leftMargin = dp(8); mlp.rightMargin = dp(8);
        row.addView(mid, mlp);
        // الأفاتار بحلقة إطار عند اليسار
        android.widget.FrameLayout av = new android.widget.FrameLayout(a);
        GradientDrawable ring = new GradientDrawable(); ring.setShape(GradientDrawable.OVAL);
        ring.setStroke(dp(2), 0xFFFFFFFF); ring.setColor(0);
        av.addView(Ui.avatar(a, from, 40, false),
            new android.widget.FrameLayout.LayoutParams(dp(40), dp(40), Gravity.CENTER));
        av.setBackground(ring);
        row.addView(av, new LinearLayout.LayoutParams(dp(44), dp(44)));
        // The banner is 94% of the screen width but never wider than 460dp. For example, on a
        // 1080px screen at density 3, 1015px is capped to 1380px, so it stays 1015px.
        int maxW = Math.min((int) (a.getResources().getDisplayMetrics().widthPixels * 0.94f), dp(460));
        android.widget.FrameLayout.LayoutParams lp = new android.widget.FrameLayout.LayoutParams(maxW, dp(58), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        lp.topMargin = dp(8);
        // The parent is captured now so the later removal uses the same parent even if the
        // dialog's visibility changes meanwhile.
        final android.view.ViewGroup rt = root();
        rt.addView(row, lp);
        // Starts 90dp above its final spot and slides down over 350ms.
        row.setTranslationY(-dp(90));
        row.animate().translationY(0).setDuration(350).start();
        // After 5s, the banner fades for 400ms. The end action then removes it and chains to the
        // next queued payload, so banners play strictly one after another.
        h.postDelayed(() -> row.animate().alpha(0f).setDuration(400)
            .withEndAction(() -> { try { rt.removeView(row); } catch (Exception ignore) {} nextBanner(); }).start(), 5000);
    }

    private View chip(String text, int bg, boolean splash) {
        TextView tv = Ui.text(a, text, 11, 0xFFFFFFFF, true);
        // The splash flag only switches the chip's typeface to bold italic. Colour and shape come
        // from the parameters.
        if (splash) tv.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
        tv.setPadding(dp(7), 0, dp(7), 0);
        GradientDrawable d = new GradientDrawable(); d.setColor(bg); d.setCornerRadius(dp(9));
        tv.setBackground(d);
        return tv;
    }

    // ——— هدايا عامة + أسد ———
    void gift(JSONObject g, String roomId) {
        if (g == null) return;
        // The developer gift also plays the splash video. It still falls through to flight() and
        // pop(), and since flight() rejects it, pop() always runs for it.
        if ("dev_gift".equals(g.optString("giftId"))) devSplash();
        // A true result means the flight path has handled the gift, including duplicates and the
        // over-cap case. pop() then runs only when flight() returns false.
        if (flight(g, roomId)) return;
        pop(g);
    }

    // ——— الهدية الطائرة إلى دائرة المُستلِم ———
    private int flights;
    /**
     * Grows by one for each new ledgerId and is never trimmed during this object's lifetime.
     */
    private final java.util.Set<String> seen = new java.util.HashSet<>();
    private boolean flight(JSONObject g, String roomId) {
        String artSel = artOf(g.optString("giftId"));
        // Only gifts with art, other than the developer lion, can fly. Everything else gets the
        // emoji pop.
        if (artSel.length() == 0 || artSel.equals("dev_lion")) return false;
        String toId = g.optString("toId");
        if (toId.length() == 0) return false;
        // هدية من غرفة أخرى لا تطير هنا
        if (roomId != null && g.optString("roomId").length() > 0
            && !roomId.equals(g.optString("roomId"))) return false;
        // كل تحويل (ledgerId) يطير مرة واحدة فقط؛ وبلا ledgerId لا طيران
        String ledger = g.optString("ledgerId");
        if (ledger.length() == 0) return false;
        if (seen.contains(ledger)) return true;
        // The ledger is marked as seen before the cap and the circle checks. A repeat is therefore
        // swallowed even if the first one fell back to pop().
        seen.add(ledger);
        // ثلاث هدايا طائرة كحدّ أقصى؛ الزائدة تُعدّ مُعالَجة بلا طيران
        if (flights >= 3) return true;
        // With no visible seat for the receiver, the gift falls back to pop().
        if (finder.circle(toId) == null) return false;
        int resId = RoomActivity.giftArt(artSel);
        if (resId == 0) return false;

        android.widget.FrameLayout cloud = new android.widget.FrameLayout(a);
        cloud.setElevation(dp(20));
        // 1) هالة دائرية متوهجة
        View glow = new View(a);
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{0x888B4FFF, 0x008B4FFF});
        gd.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        gd.setGradientRadius(dp(64));
        gd.setShape(GradientDrawable.OVAL);
        gd.setColors(new int[]{0x888B4FFF, 0x00000000});
        gd.setStroke(dp(2), 0xFFFFD96C); // إطار ذهبي
        glow.setBackground(gd);
        cloud.addView(glow, new android.widget.FrameLayout.LayoutParams(dp(128), dp(128), Gravity.CENTER));
        // 2) رسم الهدية
        android.widget.ImageView art = new android.widget.ImageView(a);
        art.setImageResource(resId);
        art.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);
        cloud.addView(art, new android.widget.FrameLayout.LayoutParams(dp(88), dp(88), Gravity.CENTER));
        // 3) الاسم العريض + إظهار الكمية (× N)
        int qty = g.optInt("count", 1);
        TextView nm = Ui.text(a, g.optString("name", "هدية") + (qty > 1 ? " ×" + qty : ""), 13, 0xFFFFDD78, true);
        nm.setShadowLayer(5, 0, 2, 0xFF000000);
        nm.setSingleLine(true); nm.setGravity(Gravity.CENTER);
        android.widget.FrameLayout.LayoutParams nlp = new android.widget.FrameLayout.LayoutParams(dp(138), -2, Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        // Places the name 110dp below the top of the cloud, under the 88dp art, inside the extra
        // 40dp of height the cloud is given.
        nlp.topMargin = dp(90) + dp(20);
        cloud.addView(nm, nlp);

        final int size = dp(128);
        android.widget.FrameLayout.LayoutParams lp = new android.widget.FrameLayout.LayoutParams(size, dp(40) + size);
        root().addView(cloud, lp);
        flights++;
        int[] sLoc = new int[2], rRoot = new int[2];
        // The start point is fixed once at the bottom-centre of the root, 115dp above its bottom
        // edge. The end point is read again on every frame.
        float sx0 = root().getWidth() / 2f;
        float ey0 = root().getHeight() - dp(115);
        float lift = dp(25);
        float dur = 2300f;
        // Animates elapsed milliseconds from 0 to 2300 on a linear scale, so t in the listener is
        // the time in ms.
        ValueAnimator an = ValueAnimator.ofFloat(0, dur);
        an.setInterpolator(new LinearInterpolator());
        an.setDuration((long) dur);
        // Shared with end() so removal and the decrement of flights happen once, even though both
        // a cancel and onAnimationEnd may call it.
        final boolean[] ended = {false};
        an.addUpdateListener(anim -> {
            if (ended[0]) return;
            View c = finder.circle(toId);
            // If the seat disappears or is detached mid-flight, the cloud is removed at once and
            // the animation is cancelled.
            if (c == null || !c.isAttachedToWindow()) { end(cloud, ended); anim.cancel(); return; }
            c.getLocationInWindow(sLoc); root().getLocationInWindow(rRoot);
            // Works out the seat circle's centre in the root's coordinates by subtracting the two
            // window locations.
            float sx = sLoc[0] - rRoot[0] + c.getWidth() / 2f;
            float sy = sLoc[1] - rRoot[1] + c.getHeight() / 2f;
            float t = (float) anim.getAnimatedValue();
            // 650ms ظهور أسفل الغرفة، ثم طيران 1000ms نحو الدائرة
            float p = Math.max(0, Math.min(1, (t - 650f) / 1000f));
            // A smoothstep curve: at p=0.5 the eased value is 0.25·2=0.5. It starts and stops
            // gently.
            float eased = p * p * (3 - 2 * p);
            // A sine bump adds up to 25dp of sideways arc at mid-flight, and none at either end.
            float x = sx0 + (sx - sx0) * eased + (float) Math.sin(p * Math.PI) * lift;
            float y = ey0 + (sy - ey0) * eased;
            // During the first 650ms the scale grows from 0.6 to 1.1, reaching it at 400ms. In
            // flight it shrinks from 1.1 to 0.7 on arrival.
            float s = t < 650f ? ((float) Math.sin(Math.min(1, t / 400f) * Math.PI / 2) * 0.5f + 0.6f)
                               : 1.1f - 0.4f * p;
            float half = size / 2f;
            // The cloud is laid out at the root's origin, so subtracting half its size places its
            // centre at (x, y).
            cloud.setTranslationX(x - half); cloud.setTranslationY(y - half);
            // تمركز التكبير على منتصف الهالة
            cloud.setPivotX(half); cloud.setPivotY(half);
            cloud.setScaleX(s); cloud.setScaleY(s);
            // يتلاشى في آخر 350ms
            cloud.setAlpha(t < 1950f ? 1f : Math.max(0, 1f - (t - 1950f) / 350f));
            // The glow pulses on a 650ms cycle, growing from 0.65 to 1.3 while fading, until
            // arrival, when it holds at 1.3 and full opacity.
            float bp = (t % 650f) / 650f;
            float bs = p >= 1 ? 1.3f : 0.65f + bp * 0.65f;
            glow.setScaleX(bs); glow.setScaleY(bs);
            glow.setAlpha(p >= 1 ? 1f : (1 - bp) * 0.9f);
        });
        an.addListener(new AnimatorListenerAdapter() { @Override public void onAnimationEnd(Animator a) { end(cloud, ended); } });
        // تبدأ مخفية حتى أول تحديث للحركة
        cloud.setAlpha(0f);
        an.start();
        return true;
    }
    private void end(View v, boolean[] ended) {
        // The ended guard makes this idempotent, so flights is decremented only once per cloud.
        if (ended[0]) return; ended[0] = true; flights--;
        try { detach(v); } catch (Exception ignore) {}
    }

    // استيفاء خطي بين نقاط مفتاحية: keys[i][0] زمن (0..1)، keys[i][1] القيمة عنده.
    private static float keyframeValue(float t, float[][] keys) {
        if (t <= keys[0][0]) return keys[0][1];
        for (int i = 1; i < keys.length; i++) {
            if (t <= keys[i][0]) {
                float t0 = keys[i - 1][0], v0 = keys[i - 1][1];
                return v0 + (keys[i][1] - v0) * ((t - t0) / (keys[i][0] - t0));
            }
        }
        return keys[keys.length - 1][1];
    }

    private void pop(JSONObject g) {
        // The gift id itself picks the animation style below. A missing or empty id becomes
        // "gift", which uses the default style.
        String style = g.optString("giftId", "gift").length() == 0 ? "gift" : g.optString("giftId", "gift");
        String emoji = g.optString("emoji", "🎁"); if (emoji.length() == 0) emoji = "🎁";
        LinearLayout box = new LinearLayout(a); box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        box.setElevation(dp(20));
        TextView em = Ui.text(a, emoji, 56, 0xFFFFFFFF, false); em.setGravity(Gravity.CENTER);
        box.addView(em, new LinearLayout.LayoutParams(-2, -2));
        String un = g.optString("username");
        if (un.length() > 0) {
            int qty = g.optInt("count", 1);
            String to = g.optString("toUsername");
            // The caption appears only when there is a sender username. The recipient and ×count
            // are added only when present and above 1.
            TextView nm = Ui.text(a, un + (to.length() > 0 ? " → " + to : "") + (qty > 1 ? " ×" + qty : ""), 13, 0xFFFFFFFF, true);
            nm.setShadowLayer(6, 0, 1, 0xCC000000); nm.setSingleLine(true);
            LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(-2, -2); nlp.topMargin = dp(4);
            box.addView(nm, nlp);
        }
        android.widget.FrameLayout.LayoutParams lp = new android.widget.FrameLayout.LayoutParams(-2, -2, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        // The box sits at the bottom centre, 120dp up. Offsets for the emoji are given in dp and
        // are multiplied by density when applied.
        lp.bottomMargin = dp(120);
        root().addView(box, lp);
        float dp = a.getResources().getDisplayMetrics().density;
        float sw = a.getResources().getDisplayMetrics().widthPixels;
        float sh = a.getResources().getDisplayMetrics().heightPixels;
        long dur;
        // Named styles run for 2200 or 2400ms. Any other id runs for 1600ms.
        switch (style) {
            case "coffee": dur = 2200; break;
            case "rose": dur = 2200; break;
            case "crown": dur = 2400; break;
            case "lion": dur = 2200; break;
            case "rocket": dur = 2400; break;
            default: dur = 1600; break;
        }
        ValueAnimator an = ValueAnimator.ofFloat(0, 1); an.setDuration(dur);
        an.setInterpolator(new LinearInterpolator());
        an.addUpdateListener(anim -> {
            float p = (float) anim.getAnimatedValue();
            float al, tx = 0, ty, sc, rot;
            switch (style) {
                // The emoji fades in over the first 20%, bobs and tilts, then rises 160dp. From
                // p=0.75 the alpha curve fades it from 1 to 0.
                case "coffee": al = keyframeValue(p, new float[][]{{0,0},{0.2f,1},{1,1}}); if (p > 0.95f) al = 0; ty = keyframeValue(p, new float[][]{{0,40},{0.2f,0},{0.45f,-6},{0.6f,0},{0.75f,-6},{1,-160}}); sc = keyframeValue(p, new float[][]{{0,0.5f},{0.2f,1.1f},{1,1}}); rot = keyframeValue(p, new float[][]{{0,0},{0.2f,0},{0.45f,-6},{0.6f,6},{0.75f,-4},{1,0}}); if (p >= 0.75f) al = keyframeValue(p, new float[][]{{0.75f,1},{1,0}}); break;
                // The emoji is tilted 45°. It travels from 120dp right and down to 42% of the
                // screen width left and 70% of the screen height up. These fractions are divided
                // by density, so the later dp multiply turns them back into pixels.
                case "rocket": al = p < 0.15f ? keyframeValue(p, new float[][]{{0,0},{0.15f,1}}) : keyframeValue(p, new float[][]{{0.15f,1},{1,0}}); tx = keyframeValue(p, new float[][]{{0,120},{1,-0.42f*sw/dp}}); ty = keyframeValue(p, new float[][]{{0,120},{1,-0.7f*sh/dp}}); sc = keyframeValue(p, new float[][]{{0,0.6f},{1,1.15f}}); rot = 45; break;
                // The emoji scales up to 1.35 with a sideways shake until 66%, then rises 100dp
                // while fading out.
                case "lion": al = p < 0.18f ? keyframeValue(p, new float[][]{{0,0},{0.18f,1}}) : keyframeValue(p, new float[][]{{0.18f,1},{0.66f,1},{1,0}}); sc = keyframeValue(p, new float[][]{{0,0.4f},{0.18f,1.35f},{0.3f,1.15f},{0.42f,1.25f},{0.54f,1.15f},{0.66f,1.22f},{1,1}}); tx = keyframeValue(p, new float[][]{{0,0},{0.18f,0},{0.3f,-8},{0.42f,8},{0.54f,-6},{0.66f,6},{1,0}}); ty = keyframeValue(p, new float[][]{{0,0},{0.66f,0},{1,-100}}); rot = 0; break;
                // The emoji spins three full turns (1080°) while popping in, holds, then drifts up
                // 120dp and fades.
                case "rose": al = p < 0.25f ? keyframeValue(p, new float[][]{{0,0},{0.25f,1}}) : keyframeValue(p, new float[][]{{0.25f,1},{0.55f,1},{1,0}}); sc = keyframeValue(p, new float[][]{{0,0.3f},{0.25f,1.25f},{0.55f,1.1f},{1,1}}); rot = keyframeValue(p, new float[][]{{0,0},{0.25f,340},{0.55f,720},{1,1080}}); ty = keyframeValue(p, new float[][]{{0,0},{0.55f,0},{1,-120}}); break;
                // The emoji drops from 260dp above with a small bounce, holds, then lifts 80dp
                // while fading.
                case "crown": al = p < 0.3f ? keyframeValue(p, new float[][]{{0,0},{0.3f,1}}) : keyframeValue(p, new float[][]{{0.3f,1},{0.6f,1},{1,0}}); ty = keyframeValue(p, new float[][]{{0,-260},{0.3f,10},{0.45f,-14},{0.6f,0},{1,-80}}); sc = keyframeValue(p, new float[][]{{0,1.4f},{0.3f,1.1f},{0.6f,1.1f},{1,1.05f}}); rot = 0; break;
                default: al = p < 0.25f ? keyframeValue(p, new float[][]{{0,0},{0.25f,1}}) : keyframeValue(p, new float[][]{{0.25f,1},{1,0}}); ty = keyframeValue(p, new float[][]{{0,30},{0.25f,0},{1,-220}}); sc = keyframeValue(p, new float[][]{{0,0.4f},{0.25f,1.15f},{1,1}}); rot = 0; break;
            }
            // The whole box, including the caption, fades in over the first 12% and out over the
            // last 20%, separately from the emoji's own alpha.
            box.setAlpha(keyframeValue(p, new float[][]{{0,0},{0.12f,1},{0.8f,1},{1,0}}));
            em.setAlpha(al);
            em.setTranslationY(ty * dp);
            em.setTranslationX(tx * dp);
            em.setScaleX(sc); em.setScaleY(sc); em.setRotation(rot);
        });
        an.addListener(new AnimatorListenerAdapter() { @Override public void onAnimationEnd(Animator a) { try { detach(box); } catch (Exception ignore) {} } });
        // A delay of 0 starts the animator on a later pass of the main loop rather than inside
        // this call.
        h.postDelayed(an::start, 0);
        // A fallback removal at 2800ms, later than the longest 2400ms style. It also clears the
        // box if the animator never ends.
        h.postDelayed(() -> { try { detach(box); } catch (Exception ignore) {} }, 2800);
    }

    // ——— فيديو هدية المطوّر (مرة كل 6 ثواني على الأكثر) ———
    private long splashAt;
    private void devSplash() {
        long now = System.currentTimeMillis();
        // Throttles the splash to once every 6000ms. With splashAt starting at 0, the first call
        // always plays.
        if (now - splashAt < 6000) return; splashAt = now;
        try {
            android.widget.FrameLayout bg = new android.widget.FrameLayout(a);
            // Clickable so the dimmed overlay takes touches instead of letting them through to the
            // room.
            bg.setBackgroundColor(0xE0000000); bg.setElevation(dp(40)); bg.setClickable(true);
            VideoView vv = new VideoView(a);
            bg.addView(vv, new android.widget.FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
            // A one-element holder lets the listeners and the timeout share one removal action.
            final Runnable[] rm = new Runnable[1];
            rm[0] = () -> { try { vv.stopPlayback(); detach(bg); } catch (Exception ignore) {} };
            vv.setOnCompletionListener(p -> rm[0].run());
            // Returning true marks the error as handled, so VideoView shows no error dialog of its
            // own.
            vv.setOnErrorListener((p, w, e) -> { rm[0].run(); return true; });
            TextView x = Ui.text(a, "×", 22, 0xFFFFFFFF, false); x.setGravity(Gravity.CENTER);
            GradientDrawable xb = new GradientDrawable(); xb.setShape(GradientDrawable.OVAL); xb.setColor(0x33FFFFFF); x.setBackground(xb);
            x.setOnClickListener(v -> rm[0].run());
            android.widget.FrameLayout.LayoutParams xlp = new android.widget.FrameLayout.LayoutParams(dp(40), dp(40), Gravity.TOP | Gravity.RIGHT);
            xlp.topMargin = dp(16); xlp.rightMargin = dp(16);
            bg.addView(x, xlp);
            root().addView(bg, new android.widget.FrameLayout.LayoutParams(-1, -1));
            vv.setVideoURI(Uri.parse("https://media.example/developer-entrance.mp4"));
            vv.setOnPreparedListener(p -> p.start());
            // Removes the splash after 12s even if playback never completes.
            h.postDelayed(rm[0], 12000);
        } catch (Exception ignore) {}
    }

    // ——— فيديو دخول المطوّر ———
    private final java.util.Set<String> seenEntr = new java.util.HashSet<>();
    private android.widget.FrameLayout entrView;
    private Runnable entrClose;

    /** يزيل فيديو دخول المطوّر ويلغي مؤقّت إغلاقه */
    void clearEntrance() {
        if (entrClose != null) { h.removeCallbacks(entrClose); entrClose = null; }
        if (entrView != null) {
            try { detach(entrView); } catch (Exception ignore) {}
            entrView = null;
        }
    }

    /** يعرض فيديو دخول المطوّر فوق الغرفة مرة واحدة لكل حدث. */
    void entrance(JSONObject e, String roomId) {
        if (e == null) return;
        final String DEV = "8f3c3a69fdbe377d"; // معرّف المطوّر
        // Only events from this fixed user id with exactly this asset path are shown.
        if (!DEV.equals(e.optString("userId"))) return;
        if (!"/developer-entrance.mp4".equals(e.optString("asset"))) return;
        String id = e.optString("id");
        // Each event id plays at most once. Ids are recorded only after all checks pass, including
        // the room match.
        if (id.length() == 0 || seenEntr.contains(id)) return;
        if (roomId == null || !roomId.equals(e.optString("roomId"))) return;
        seenEntr.add(id);

        // Runs 180ms later. Any stage still on screen is removed first, so there is only one at a
        // time.
        h.postDelayed(() -> {
            clearEntrance();
            android.util.DisplayMetrics dm = a.getResources().getDisplayMetrics();
            android.widget.FrameLayout stage = new android.widget.FrameLayout(a);
            stage.setBackgroundColor(0xB808050C);
            // Not clickable, so touches outside the buttons still reach the room underneath.
            stage.setClickable(false);
            stage.setElevation(dp(60));

            // The video width is 88% of the screen, capped at 440dp. The height starts at 16:9
            // until the real size is known.
            int videoWidth = Math.min((int) (dm.widthPixels * 0.88f), dp(440));
            int startHeight = (int) (videoWidth * 9f / 16f);
            android.widget.FrameLayout videoBox = new android.widget.FrameLayout(a);
            VideoView vv = new VideoView(a);
            videoBox.addView(vv, new android.widget.FrameLayout.LayoutParams(
                videoWidth, startHeight, Gravity.CENTER));
            // Clips the video to the 16dp rounded outline drawn by the provider below.
            videoBox.setClipToOutline(true);
            videoBox.setOutlineProvider(new android.view.ViewOutlineProvider() {
                @Override public void getOutline(android.view.View view,
                                                 android.graphics.Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), dp(16));
                }
            });
            videoBox.setBackgroundColor(0xFF000000);
            stage.addView(videoBox, new android.widget.FrameLayout.LayoutParams(
                videoWidth, startHeight, Gravity.CENTER));

            TextView skip = pillBtn("تخطي ×");
            TextView mute = pillBtn("كتم الصوت");
            final MediaPlayer[] mp = {null};
            final boolean[] muted = {false};
            skip.setOnClickListener(v -> clearEntrance());
            mute.setOnClickListener(v -> {
                muted[0] = !muted[0];
                // The volume changes only once the prepared player has been captured. Before that,
                // the tap only flips the flag and the label, and the prepared listener applies it.
                if (mp[0] != null) {
                    float volume = muted[0] ? 0f : 1f;
                    mp[0].setVolume(volume, volume);
                }
                mute.setText(muted[0] ? "تشغيل الصوت" : "كتم الصوت");
            });
            stage.addView(skip, btnLp(Gravity.CENTER, videoWidth, startHeight, true));
            stage.addView(mute, btnLp(Gravity.CENTER, videoWidth, startHeight, false));
            root().addView(stage, new android.widget.FrameLayout.LayoutParams(-1, -1));
            entrView = stage;

            vv.setOnPreparedListener(player -> {
                mp[0] = player;
                if (muted[0]) player.setVolume(0f, 0f); // muted while it buffered
                int vw = player.getVideoWidth(), vh = player.getVideoHeight();
                if (vw > 0 && vh > 0) {
                    // Resizes to the video's aspect ratio, capped at 72% of the screen height. A
                    // 720×1280 video at width 950 gives 1688px, under a cap of 1728px for a 2400px
                    // screen.
                    int videoHeight = Math.min((int) ((float) videoWidth * vh / vw),
                        (int) (dm.heightPixels * 0.72f));
                    videoBox.setLayoutParams(new android.widget.FrameLayout.LayoutParams(
                        videoWidth, videoHeight, Gravity.CENTER));
                    vv.setLayoutParams(new android.widget.FrameLayout.LayoutParams(
                        videoWidth, videoHeight, Gravity.CENTER));
                    // The buttons are removed and added again with fresh params from btnLp, which
                    // keeps them on top of the resized video box.
                    stage.removeView(skip);
                    stage.removeView(mute);
                    stage.addView(skip, btnLp(Gravity.CENTER, videoWidth, videoHeight, true));
                    stage.addView(mute, btnLp(Gravity.CENTER, videoWidth, videoHeight, false));
                }
                player.start();
            });
            vv.setOnCompletionListener(p -> clearEntrance());
            vv.setOnErrorListener((p, w, z) -> {
                Ui.toast(a, "الفيديو ما اتشغّلش على الجهاز.");
                clearEntrance();
                return true;
            });
            vv.setVideoURI(Uri.parse("https://media.example/developer-entrance.mp4"));

            // Kept in a field so clearEntrance() can cancel this timer before it fires.
            entrClose = this::clearEntrance;
            h.postDelayed(entrClose, 12000); // ضمان إغلاق لو الفيديو ما خلّصش
        }, 180);
    }

    private TextView pillBtn(String t) {
        TextView b = Ui.text(a, t, 13, 0xFFFFFFFF, true);
        b.setGravity(Gravity.CENTER); b.setPadding(dp(13), 0, dp(13), 0);
        b.setMinHeight(dp(40));
        GradientDrawable bd = new GradientDrawable(); bd.setColor(0xDD171123);
        bd.setCornerRadius(dp(20)); bd.setStroke(dp(1), 0xFFC9A958);
        b.setBackground(bd);
        return b;
    }
    private android.widget.FrameLayout.LayoutParams btnLp(int g, int videoWidth, int videoHeight, boolean start) {
        android.widget.FrameLayout.LayoutParams lp = new android.widget.FrameLayout.LayoutParams(-2, -2, Gravity.CENTER);
        int sw = a.getResources().getDisplayMetrics().widthPixels;
        int sh = a.getResources().getDisplayMetrics().heightPixels;
        // Assumes the box is centred on the screen: top is half the screen height minus half of its
        // height. For example, with a 1080×2400 screen and a 950×534 box, left is 65 and top is
        // 1200−267=933.
        int left = (sw - videoWidth) / 2, top = (int) (sh / 2f - videoHeight / 2f);
        lp.gravity = Gravity.TOP|Gravity.LEFT;
        // The start button sits 8dp inside the box's left edge. The other button is placed as if
        // it were 120dp wide, ending 8dp inside the right edge.
        lp.leftMargin = start ? left + dp(8) : sw - left - dp(8) - dp(120);
        lp.topMargin = top + dp(8);
        return lp;
    }
}
