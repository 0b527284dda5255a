/*
 * Builds two screens over shared helpers: Bag lists the account's items and the gifts it has
 * received, and Store shows the coin balance, special IDs for sale, frames for sale and background
 * previews. Each screen calls load() on every resume. load() chains its GET requests one after
 * another, and the last callback hands all the results to draw(). draw() empties the page
 * container and rebuilds every view, so any action that changes server state ends by calling
 * load() again to repaint. Purchases always take three steps: a quote request, a dialog whose
 * confirm button does nothing until its checkbox is ticked, and then a buy request that carries
 * the quote's identifiers.
 */
package dev.a1chat.nat;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the shared colours and the background catalogue as static members, so that Bag, Store and
 * their Base superclass all read the same values without an instance.
 */
public class Shop2 {
    /**
     * These are ARGB ints with the alpha byte first. The high FF byte makes each colour opaque.
     */
    static final int CARD2 = 0xFF251D47;
    static final int MUTED = 0xFF9A8FC7, LINE = 0xFF332A5E, GOLD = 0xFFF5C542;
    /**
     * Each row is {key, display name, preview path}. Only index 1 (the title) and index 2 (the
     * path given to remote()) are read. The table has three rows, so the two-per-row layout in
     * Store.draw leaves the third card alone on its own row.
     */
    static final String[][] BG = new String[][] {
        new String[] { "galaxy-purple", "المجرة البنفسجية", "/background-previews/galaxy-purple.jpg" },
        new String[] { "aurora-night", "ليلة الشفق", "/background-previews/aurora-night.jpg" },
        new String[] { "neon-sunset", "غروب مضيء", "/background-previews/neon-sunset.jpg" },
    };
    /**
     * Makes the rounded card background used throughout. The radius is given in the same units as
     * the other Ui.dp arguments. A stroke colour of 0 means no border at all, and any other value
     * adds a border of Ui.dp(context, 1). Callers pass 999 as the radius to get a pill shape,
     * because the corner radius is then larger than half of any short view's height.
     */
    static GradientDrawable box(int color, int stroke, int radius, Context context) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(Ui.dp(context, radius));
        if (stroke != 0) drawable.setStroke(Ui.dp(context, 1), stroke);
        return drawable;
    }
    /**
     * Shows the account's items (inventory) and the gifts it has received, and lets the user equip
     * or unequip frames and voice frames from this list.
     */
    public static class Bag extends Base {
        @Override protected void onResume() { super.onResume(); load(); }
        /**
         * The gifts request starts only after the inventory request returns, and both results
         * reach draw() together. The gifts error (error2) is dropped, so a failed gifts call only
         * shows the empty-gifts message, while a failed inventory call replaces the whole page
         * with the error text.
         */
        void load() { call("GET", "/api/me/inventory", null, (inventory, error1) -> call("GET", "/api/me/gifts", null, (gifts, error2) -> draw(inventory, error1, gifts))); }
        void draw(JSONObject inventory, String error, JSONObject gifts) {
            // The field box is the page container, which is different from the static box(...)
            // helper. Clearing it first is what lets repeated load() calls repaint the page
            // instead of stacking copies of it.
            box.removeAllViews();
            top("الحقيبة");
            // When the inventory is missing, the page shows only the header and the error, and
            // stops before either section is built. If no error text came back, it falls back to a
            // fixed failure word.
            if (inventory == null) { line(error == null ? "فشل" : error, 14, 0xFFFF8A8A); return; }
            LinearLayout slot = section("مقتنيات وصلتك أو كسبتها", "الإطارات والخلفيات والهدايا المعتمدة والمسجلة لحسابك. تجهيز الإطارات متاح من هنا. استخدام وإهداء باقي المقتنيات قيد التجهيز.");
            JSONArray items = inventory.optJSONArray("items");
            // The empty notice is added, but the loop below still runs. Its items != null guard
            // makes it a no-op when the array is absent.
            if (items == null || items.length() == 0) {
                TextView empty = Ui.text(this, "لسه مفيش مقتنيات معتمدة ومسجلة في حقيبتك.", 13, 0xFFB8A8CF, false);
                empty.setGravity(Gravity.CENTER);
                empty.setBackground(box(Color.TRANSPARENT, 0x446E5986, 12, this));
                empty.setPadding(Ui.dp(this, 6), Ui.dp(this, 24), Ui.dp(this, 6), Ui.dp(this, 24));
                slot.addView(empty, Ui.lp(this, -1, -2, 10));
            }
            // This is the frame id the account has equipped. Each frame row compares its id
            // against it to decide whether its button equips or unequips.
            String equippedFrame = inventory.optString("equippedFrame", "");
            // The isNull check matters because org.json's optString turns a JSON null into the
            // text "null". The check maps null to an empty string, so no voice frame id can match
            // by accident.
            String equippedVoiceFrame = inventory.isNull("equippedVoiceFrame") ? "" : inventory.optString("equippedVoiceFrame", "");
            // kinds and labels are parallel arrays. The fallback branch looks up a kind here and
            // shows the label at the same index. Any kind not in the list keeps the generic label.
            String[] kinds = new String[] { "frame", "voice-frame", "background", "gift", "badge" };
            String[] labels = new String[] { "إطار", "إطار صوت", "خلفية", "هدية", "شارة" };
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                String kind = item.optString("kind");
                LinearLayout r = row();
                // A frame item only gets this branch when it carries a non-empty frame field. A
                // frame item without one falls through to the plain text row at the end.
                if (kind.equals("frame") && item.optString("frame").length() > 0) {
                    String id = item.optString("frame");
                    boolean on = id.equals(equippedFrame);
                    r.addView(frameImg(id, 56), new LinearLayout.LayoutParams(Ui.dp(this, 56), Ui.dp(this, 56)));
                    TextView name = Ui.text(this, item.optString("name"), 14, Ui.TXT, false);
                    LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, -2, 1);
                    textParams.leftMargin = textParams.rightMargin = Ui.dp(this, 8);
                    r.addView(name, textParams);
                    Button using = small(on ? "شيل الإطار" : "جهّز", on);
                    using.setOnClickListener(v -> call("POST", "/api/me/frame/equip", Social.o("frame", on ? 0 : (id.matches("\\d+") ? Integer.valueOf(id) : id)), (x, err) -> { if (err != null) Social.toast(this, err); load(); }));
                    r.addView(using);
                } else if (kind.equals("voice-frame") && SpeechRing.shapeOf(item.optString("id")) != null) {
                    String id = item.optString("id");
                    boolean on = id.equals(equippedVoiceFrame);
                    FrameLayout preview = new FrameLayout(this);
                    preview.addView(new SpeechRing(this, id), new FrameLayout.LayoutParams(Ui.dp(this, 64), Ui.dp(this, 64), Gravity.CENTER));
                    r.addView(preview, new LinearLayout.LayoutParams(Ui.dp(this, 64), Ui.dp(this, 64)));
                    LinearLayout names = new LinearLayout(this);
                    names.setOrientation(LinearLayout.VERTICAL);
                    names.addView(Ui.text(this, item.optString("name"), 14, Ui.TXT, false));
                    names.addView(Ui.text(this, "إطار صوت · دائم" + (item.optString("source").equals("developer") ? " · مضافة لحساب المطور" : ""), 13, MUTED, false));
                    LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, -2, 1);
                    textParams.leftMargin = textParams.rightMargin = Ui.dp(this, 8);
                    r.addView(names, textParams);
                    Button using = small(on ? "شيل إطار الصوت" : "جهّز", on);
                    using.setOnClickListener(v -> { JSONObject body = new JSONObject(); try { body.put("voiceFrame", on ? JSONObject.NULL : id); } catch (JSONException ignore) {} call("POST", "/api/me/frame/equip", body, (x, err) -> { if (err != null) Social.toast(this, err); load(); }); });
                    r.addView(using);
                } else if (kind.equals("background") && item.optString("image").length() > 0) {
                    r.addView(remote(item.optString("image"), 54, 80, 8), new LinearLayout.LayoutParams(Ui.dp(this, 54), Ui.dp(this, 80)));
                    LinearLayout names = new LinearLayout(this);
                    names.setOrientation(LinearLayout.VERTICAL);
                    names.addView(Ui.text(this, item.optString("name"), 14, Ui.TXT, false));
                    names.addView(Ui.text(this, "مضافة لحساب المطور · دائمة", 13, MUTED, false));
                    LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, -2, 1);
                    textParams.leftMargin = textParams.rightMargin = Ui.dp(this, 8);
                    r.addView(names, textParams);
                    // name and image are copied into locals so the click lambda captures fixed
                    // values rather than the loop variable item.
                    String name = item.optString("name");
                    String image = item.optString("image");
                    Button see = small("معاينة", false);
                    see.setOnClickListener(v -> previewDialog(name, image, true));
                    r.addView(see);
                } else {
                    String kindLabel = "مقتنى";
                    // The scan keeps going after a match. Because kinds holds no duplicates, the
                    // result is simply the matching label, or the generic default when nothing
                    // matches.
                    for (int j = 0; j < kinds.length; j++) if (kinds[j].equals(kind)) kindLabel = labels[j];
                    r.addView(Ui.text(this, kindLabel + " · " + item.optString("name"), 14, Ui.TXT, false), new LinearLayout.LayoutParams(0, -2, 1));
                    // Only a source of "won" gets the won label. Every other source, including a
                    // missing one, is shown as an incoming gift.
                    r.addView(Ui.text(this, item.optString("source").equals("won") ? "مكسب" : "هدية واردة", 13, MUTED, false));
                }
                slot.addView(r, Ui.lp(this, -1, -2, 8));
            }
            LinearLayout gs = section("سجل الهدايا اللي وصلتك", "ده سجل آخر 20 هدية. الهدايا دي اتحولت وقت إرسالها، مش مخزون تقدر تبعته تاني.");
            // A missing gifts response and an error both lead here as null, which shows the same
            // empty notice as an empty list.
            JSONArray list = gifts == null ? null : gifts.optJSONArray("received");
            if (list == null || list.length() == 0) {
                TextView empty = Ui.text(this, "لسه مفيش هدايا وصلتك.", 13, 0xFFB8A8CF, false);
                empty.setGravity(Gravity.CENTER);
                empty.setBackground(box(Color.TRANSPARENT, 0x446E5986, 12, this));
                empty.setPadding(Ui.dp(this, 6), Ui.dp(this, 24), Ui.dp(this, 6), Ui.dp(this, 24));
                gs.addView(empty, Ui.lp(this, -1, -2, 10));
            }
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject gift = list.optJSONObject(i);
                LinearLayout r = row();
                r.setOrientation(LinearLayout.VERTICAL);
                r.setGravity(Gravity.NO_GRAVITY);
                // The count suffix appears only above 1, so a gift with count 3 reads "… ×3" and a
                // single gift shows no multiplier. When emoji or name is absent, fixed defaults
                // are used instead.
                r.addView(Ui.text(this, (gift.optString("emoji", "🎁") + " " + gift.optString("name", "هدية") + (gift.optInt("count") > 1 ? " ×" + gift.optInt("count") : "")), 14, Ui.TXT, true));
                r.addView(Ui.text(this, "من " + gift.optString("fromUsername"), 11, MUTED, true), Ui.lp(this, -2, -2, 3));
                TextView cost = Ui.text(this, fmt(gift.optLong("cost")) + " 🪙", 12, GOLD, true);
                cost.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                // A radius of 999 with stroke 0 gives a borderless pill behind the gold cost text.
                cost.setBackground(box(CARD2, 0, 999, this));
                cost.setPadding(Ui.dp(this, 10), Ui.dp(this, 3), Ui.dp(this, 10), Ui.dp(this, 3));
                r.addView(cost, Ui.lp(this, -1, -2, 8));
                gs.addView(r, Ui.lp(this, -1, -2, 8));
            }
        }
    }
    /**
     * Shows the balance and three catalogues: special IDs, frames and room-background previews. It
     * drives the quote, confirm and buy steps for IDs and frames.
     */
    public static class Store extends Base {
        @Override protected void onResume() { super.onResume(); load(); }
        /**
         * The three GETs run one after another. The /api/me error (e1) is not passed on, so a
         * failed profile call only shows "-" as the balance. The store and frames sections each
         * show their own error.
         */
        void load() { call("GET", "/api/me", null, (me, e1) -> call("GET", "/api/ids/store", null, (store, e2) -> call("GET", "/api/shop/frames", null, (frames, e3) -> draw(me, store, e2, frames, e3)))); }
        void draw(JSONObject me, JSONObject store, String e2, JSONObject frames, String e3) {
            box.removeAllViews();
            top("المتجر");
            JSONObject user = me == null ? null : me.optJSONObject("user");
            LinearLayout wallet = new LinearLayout(this);
            wallet.setPadding(Ui.dp(this, 4), Ui.dp(this, 13), Ui.dp(this, 4), Ui.dp(this, 13));
            wallet.addView(Ui.text(this, "رصيدك الحالي", 14, 0xFFC4B4DC, false), new LinearLayout.LayoutParams(0, -2, 1));
            TextView coins = Ui.text(this, (user == null ? "-" : fmt(user.optLong("coins"))) + " 🪙", 14, 0xFFC4B4DC, true);
            // Forcing left-to-right keeps the number and the coin emoji in a fixed order inside an
            // otherwise right-to-left layout.
            coins.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            wallet.addView(coins);
            box.addView(wallet);
            LinearLayout slot = section("الأيديات المميزة", "أرقام مميزة لمدة 3 شهور تقويمية. راجع السعر والمدة والروم، وبعدها أكد الخصم بنفسك.");
            if (store == null) {
                slot.addView(Ui.text(this, e2 == null ? "فشل" : e2, 13, MUTED, false), Ui.lp(this, -1, -2, 8));
            } else {
                JSONObject lease = store.optJSONObject("lease");
                if (lease != null) {
                    LinearLayout current = new LinearLayout(this);
                    current.setOrientation(LinearLayout.VERTICAL);
                    current.setBackground(box(Ui.CARD, LINE, 16, this));
                    current.setPadding(Ui.dp(this, 16), Ui.dp(this, 12), Ui.dp(this, 16), Ui.dp(this, 12));
                    current.addView(Ui.text(this, "الايدي الحالي: " + lease.optString("num"), 15, Ui.TXT, true));
                    current.addView(Ui.text(this, lease.optBoolean("permanent") ? "آيدي دائم، بدون انتهاء. لا يُستبدل أو يُطرح للبيع تلقائيًا." : ("ينتهي " + lease.optString("expiresAt") + " بتوقيت القاهرة."), 13, Ui.TXT, false), Ui.lp(this, -1, -2, 4));
                    current.addView(Ui.text(this, "من غير تجديد تلقائي أو شراء رقم آخر أثناء الملكية الحالية.", 13, Ui.TXT, false), Ui.lp(this, -1, -2, 4));
                    slot.addView(current, Ui.lp(this, -1, -2, 10));
                }
                // A non-empty purchaseDisabledReason does three things further down. It is shown
                // as text, it stops room selection being required, and it disables every Review
                // button.
                if (store.optString("purchaseDisabledReason").length() > 0) slot.addView(Ui.text(this, store.optString("purchaseDisabledReason"), 13, MUTED, false), Ui.lp(this, -1, -2, 8));
                slot.addView(Ui.text(this, (store.optBoolean("permanent") ? "دائم لحساب المطور فقط، بدون انتهاء. لباقي الحسابات المدة 3 شهور تقويمية." : "المدة 3 شهور تقويمية.") + " خصم مرة واحدة، من غير تجديد تلقائي. الرقم يظهر لحسابك وروم واحدة مملوكة فقط، مش الرومات اللي أنت أدمن فيها. المعرفات الداخلية والسجلات محفوظة.", 13, MUTED, false), Ui.lp(this, -1, -2, 8));
                JSONArray rooms = store.optJSONArray("ownedRooms");
                // Room choice is asked for only when the server requires it and purchases are not
                // disabled.
                boolean required = store.optBoolean("roomSelectionRequired") && store.optString("purchaseDisabledReason").length() == 0;
                // The selection lives in a one-element array because the spinner listener and the
                // buy lambdas capture it and need a slot they can write to later.
                String[] chosen = new String[] { "" };
                if (required) {
                    slot.addView(Ui.text(this, "اختار روم واحدة للآيدي المميز", 14, Ui.TXT, false), Ui.lp(this, -1, -2, 12));
                    Spinner spinner = new Spinner(this);
                    ArrayList<String> labels = new ArrayList<String>();
                    ArrayList<String> ids = new ArrayList<String>();
                    // Position 0 is a placeholder whose id is an empty string. The spinner starts
                    // on it and reports it as selected, so chosen[0] stays empty until the user
                    // picks a real room.
                    labels.add("اختار الروم، بدون اختيار تلقائي");
                    ids.add("");
                    // labels and ids are filled in step, so a spinner position indexes both lists.
                    // The label also marks rooms flagged closed.
                    for (int i = 0; rooms != null && i < rooms.length(); i++) {
                        JSONObject room = rooms.optJSONObject(i);
                        labels.add(room.optString("name") + " · " + room.optString("id") + (room.optBoolean("closed") ? " · مغلقة حاليًا" : ""));
                        ids.add(room.optString("id"));
                    }
                    spinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, labels));
                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        // Maps the chosen position back to its room id. Choosing the placeholder
                        // again resets the choice to empty, which the buy handler then rejects.
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { chosen[0] = ids.get(position); }
                        public void onNothingSelected(AdapterView<?> parent) {}
                    });
                    slot.addView(spinner, Ui.lp(this, -1, -2, 8));
                }
                JSONArray available = store.optJSONArray("available");
                for (int i = 0; available != null && i < available.length(); i++) {
                    JSONObject id = available.optJSONObject(i);
                    LinearLayout r = row();
                    TextView num = Ui.text(this, "🆔 " + id.optString("num"), 14, Ui.TXT, true);
                    num.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                    r.addView(num, new LinearLayout.LayoutParams(0, -2, 1));
                    r.addView(pill("🪙 " + fmt(id.optLong("price"))));
                    Button buy = small("راجع الشراء", true);
                    // The button is disabled whenever the server gave a reason, but it is still
                    // built, so the price list stays visible.
                    buy.setEnabled(store.optString("purchaseDisabledReason").length() == 0);
                    LinearLayout.LayoutParams buyParams = new LinearLayout.LayoutParams(-2, -2);
                    buyParams.leftMargin = Ui.dp(this, 8);
                    buy.setOnClickListener(v -> {
                        // This guard is reached only when required is true. It stops a quote
                        // request from going out without a room.
                        if (required && chosen[0].length() == 0) {
                            Social.toast(this, "اختار الروم الأول");
                            return;
                        }
                        // Only the number and the policy version always go out. roomId is added
                        // only when a room was required, and the server's quote decides the rest,
                        // including the price.
                        JSONObject body = Social.o("num", id.optString("num"), "purchasePolicyVersion", 2);
                        if (required) try { body.put("roomId", chosen[0]); } catch (JSONException ignore) {}
                        call("POST", "/api/ids/quote", body, (x, err) -> {
                            // A null response shows the error text and goes no further. Otherwise
                            // the quote and the balance returned alongside it feed the
                            // confirmation dialog.
                            if (x == null) Social.toast(this, err);
                            else idReview(x.optJSONObject("quote"), x.optLong("coins"));
                        });
                    });
                    r.addView(buy, buyParams);
                    slot.addView(r, Ui.lp(this, -1, -2, 8));
                }
                // The empty message is added after the loop, so it shows whenever the array is
                // missing or has no entries.
                if (available == null || available.length() == 0) slot.addView(Ui.text(this, "مفيش أرقام متاحة دلوقتي. الأرقام المنتهية لسه محجوزة لحد تحديد قواعد إعادة طرحها.", 13, MUTED, false), Ui.lp(this, -1, -2, 8));
            }
            LinearLayout frameSection = section("الإطارات", "الإطار ملكية دائمة في حقيبتك. راجع الإطار والسعر والحساب، وبعدها أكد خصم الكوينز بنفسك.");
            // Frame loading can fail on its own. The ID section above still renders from its own
            // result.
            if (frames == null) frameSection.addView(Ui.text(this, e3 == null ? "فشل" : e3, 13, MUTED, false), Ui.lp(this, -1, -2, 8));
            else {
                JSONArray items = frames.optJSONArray("items");
                LinearLayout grid = null;
                for (int i = 0; items != null && i < items.length(); i++) {
                    // A new horizontal row starts at every even index, so cards go in pairs. With
                    // five frames, indices 0–1 and 2–3 share rows and index 4 sits alone. Its
                    // weight of 1 lets it fill that row.
                    if (i % 2 == 0) { grid = new LinearLayout(this); frameSection.addView(grid, Ui.lp(this, -1, -2, 12)); }
                    JSONObject frame = items.optJSONObject(i);
                    LinearLayout card = new LinearLayout(this);
                    card.setOrientation(LinearLayout.VERTICAL);
                    card.setGravity(Gravity.CENTER_HORIZONTAL);
                    card.setBackground(box(Color.TRANSPARENT, 0xFF735A28, 14, this));
                    card.setPadding(Ui.dp(this, 6), Ui.dp(this, 12), Ui.dp(this, 6), Ui.dp(this, 12));
                    ImageView image = frameImg(frameId(frame), 130);
                    card.addView(image, new LinearLayout.LayoutParams(Ui.dp(this, 130), Ui.dp(this, 130)));
                    TextView name = Ui.text(this, frame.optString("name"), 15, Ui.TXT, true);
                    name.setGravity(Gravity.CENTER);
                    card.addView(name, Ui.lp(this, -2, -2, 8));
                    TextView price = Ui.text(this, fmt(frame.optLong("price")) + " كوينز · ملكية دائمة", 11, MUTED, false);
                    price.setGravity(Gravity.CENTER);
                    card.addView(price, Ui.lp(this, -2, -2, 8));
                    // The label and the enabled state come from separate flags. The text reflects
                    // owned and the global enabled switch, while only forSale decides whether the
                    // button can be tapped.
                    Button buy = small(frame.optBoolean("owned") ? "موجود في حقيبتك" : frames.optBoolean("enabled") ? "مراجعة الشراء" : "البيع لسه مقفول", true);
                    buy.setEnabled(frame.optBoolean("forSale"));
                    buy.setOnClickListener(v -> frameReview(frame));
                    card.addView(buy, Ui.lp(this, -2, -2, 8));
                    LinearLayout.LayoutParams columnParams = new LinearLayout.LayoutParams(0, -2, 1);
                    columnParams.leftMargin = columnParams.rightMargin = Ui.dp(this, 6);
                    grid.addView(card, columnParams);
                }
            }
            LinearLayout backgroundSection = section("خلفيات الغرف", "معاينة فقط، مش للبيع حاليًا. الأسعار وقواعد الاستخدام لسه ما اتحددتش. المعاينة مش بتضيف الخلفية لحسابك ولا بتغيّر خلفية أي غرفة.");
            LinearLayout backgroundRow = null;
            // This uses the same pairing as the frame grid, but over the fixed BG table rather
            // than server data. Nothing here is bought: the button only opens previewDialog with
            // owned=false.
            for (int i = 0; i < BG.length; i++) {
                if (i % 2 == 0) { backgroundRow = new LinearLayout(this); backgroundSection.addView(backgroundRow, Ui.lp(this, -1, -2, 12)); }
                String[] background = BG[i];
                LinearLayout card = new LinearLayout(this);
                card.setOrientation(LinearLayout.VERTICAL);
                card.setGravity(Gravity.CENTER_HORIZONTAL);
                card.setBackground(box(Color.TRANSPARENT, 0xFF67518C, 14, this));
                int gap = Ui.dp(this, 8);
                card.setPadding(gap, gap, gap, gap);
                // The width and height arguments to remote are not what sizes the image. The
                // layout params give it the full card width and a fixed height, and the image is
                // centre-cropped into that.
                card.addView(remote(background[2], 144, 256, 8), new LinearLayout.LayoutParams(-1, Ui.dp(this, 200)));
                TextView name = Ui.text(this, background[1], 15, Ui.TXT, true);
                name.setGravity(Gravity.CENTER);
                card.addView(name, Ui.lp(this, -2, -2, 10));
                TextView price = Ui.text(this, "معاينة فقط · السعر لم يُحدد", 12, MUTED, false);
                price.setGravity(Gravity.CENTER);
                card.addView(price, Ui.lp(this, -2, -2, 10));
                Button preview = small("تكبير المعاينة", false);
                preview.setOnClickListener(v -> previewDialog(background[1], background[2], false));
                card.addView(preview, Ui.lp(this, -2, -2, 10));
                LinearLayout.LayoutParams c = new LinearLayout.LayoutParams(0, -2, 1);
                c.leftMargin = c.rightMargin = Ui.dp(this, 6);
                backgroundRow.addView(card, c);
            }
        }
        String frameId(JSONObject frame) { return frame.optString("id"); }
        /**
         * Builds the ID confirmation text from the quote. The balance after purchase is computed
         * here on the client as coins minus price: a balance of 5000 and a price of 1200 shows
         * 3800. The actual charge happens only in the buy call below.
         */
        void idReview(JSONObject quote, long coins) {
            // A response without a quote object ends with a failure toast, and no dialog opens.
            if (quote == null) { Social.toast(this, "فشل"); return; }
            boolean permanent = quote.optBoolean("permanent");
            // The text branches twice. A permanent quote shows no expiry while a timed one shows
            // estimatedExpiresAt. A quote with a roomId names the room, falling back to the raw id
            // when roomName is absent.
            String text = "الخصم مرة واحدة: " + fmt(quote.optLong("price")) + " كوين\nرصيدك وقت العرض: " + fmt(coins) + " كوين. بعد الشراء: " + fmt(coins - quote.optLong("price")) + " كوين.\n\nالمدة: " + (permanent ? "دائم لحساب المطور فقط، بدون انتهاء. شراء رقم مختلف بعده غير متاح، ومفيش استبدال أو تنازل تلقائي." : ("3 شهور تقويمية، من غير تجديد تلقائي.\nالانتهاء المتوقع لو أكدت دلوقتي: " + quote.optString("estimatedExpiresAt"))) + "\n\n" + (quote.optString("roomId").length() > 0 ? ("الروم المختارة: " + quote.optString("roomName", quote.optString("roomId"))) : "مفيش روم مملوكة وقت العرض. الرقم لحسابك، ولو عملت رومك الوحيدة خلال المدة هيظهر عليها.") + "\n\nالرقم لحسابك وللروم المختارة فقط. عرض السعر صالح لحد " + quote.optString("validUntil") + ".";
            // This local named box shadows the page container field, so these addView calls build
            // the dialog content and leave the page untouched.
            LinearLayout box = new LinearLayout(this);
            box.setOrientation(LinearLayout.VERTICAL);
            box.setPadding(Ui.dp(this, 20), Ui.dp(this, 8), Ui.dp(this, 20), 0);
            ScrollView scroll = new ScrollView(this);
            TextView body = new TextView(this); body.setText(text); box.addView(body);
            CheckBox ok = new CheckBox(this); ok.setText("راجعت الرقم والروم والسعر والمدة، وموافق على خصم " + fmt(quote.optLong("price")) + " كوين مرة واحدة."); box.addView(ok); scroll.addView(box);
            // Only the quote id is sent back when buying, together with confirm and the same
            // policy version used for the quote.
            String id = quote.optString("id");
            // The positive button gets a null listener here and a real one after show(). getButton
            // returns a button only once the dialog is shown, and a listener set directly on the
            // button replaces the default one that would close the dialog.
            AlertDialog dialog = new AlertDialog.Builder(this).setTitle("تأكيد شراء ID " + quote.optString("num")).setView(scroll).setPositiveButton("تأكيد الخصم والشراء", null).setNegativeButton("إلغاء بدون شراء", null).create();
            dialog.show();
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                // While the box is unticked, the tap only shows a toast and the dialog stays open.
                if (!ok.isChecked()) { Social.toast(this, "لازم تأكد المراجعة"); return; }
                // Disabling the button before the request stops a second tap from sending another
                // buy for the same quote.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                // The dialog closes and the page reloads whether the buy succeeded or failed, so
                // the balance and lease shown afterwards come from the server.
                call("POST", "/api/ids/buy", Social.o("quoteId", id, "confirm", true, "purchasePolicyVersion", 2), (x, err) -> { dialog.dismiss(); Social.toast(this, err == null ? "تم الشراء" : err); load(); });
            });
        }
        void frameReview(JSONObject item) {
            // One request id is generated per review and sent with both the quote and the buy, so
            // the two requests can be tied together.
            String requestId = Social.rid();
            String frameId = item.optString("id");
            call("POST", "/api/shop/frames/quote", Social.o("requestId", requestId, "frameId", frameId), (quoted, error) -> {
                JSONObject quote = quoted == null ? null : quoted.optJSONObject("quote");
                if (quote == null) { Social.toast(this, error == null ? "فشل" : error); return; }
                // A receipt in the quote response means this request was already settled. The page
                // reloads and no dialog or new charge follows.
                if (quoted.optJSONObject("receipt") != null) { Social.toast(this, "الشراء السابق محفوظ، مفيش خصم جديد"); load(); return; }
                LinearLayout box = new LinearLayout(this);
                box.setOrientation(LinearLayout.VERTICAL);
                box.setPadding(Ui.dp(this, 20), Ui.dp(this, 8), Ui.dp(this, 20), 0);
                TextView body = new TextView(this);
                // Unlike the ID dialog, the before and after balances shown here come straight
                // from the quote rather than being computed on the client.
                body.setText("@" + quote.optString("username") + " · ID: " + quote.optString("uid") + "\n\nالسعر: " + fmt(quote.optLong("price")) + " كوينز\nرصيدك قبل الشراء: " + fmt(quote.optLong("before")) + "\nرصيدك بعد الشراء: " + fmt(quote.optLong("after")) + "\n\nملكية دائمة في حقيبتك، بدون انتهاء. الشراء مش بيجهّز الإطار تلقائيًا ولا بيغيّر VIP أو إطار المطور.");
                box.addView(body);
                CheckBox ok = new CheckBox(this); ok.setText("راجعت الإطار والحساب والسعر، وموافق على الخصم."); box.addView(ok);
                AlertDialog dialog = new AlertDialog.Builder(this).setTitle("مراجعة شراء إطار: " + quote.optString("name")).setView(box).setPositiveButton("تأكيد خصم " + fmt(quote.optLong("price")) + " كوينز", null).setNegativeButton("إلغاء", null).create();
                dialog.show();
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                    if (!ok.isChecked()) { Social.toast(this, "لازم تأكد المراجعة"); return; }
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    // The buy prefers the requestId echoed back in the quote and falls back to the
                    // one generated locally. It also returns quoteToken, so the purchase is tied
                    // to the reviewed quote.
                    call("POST", "/api/shop/frames/buy", Social.o("frameId", frameId, "requestId", quote.optString("requestId", requestId), "quoteToken", quote.optString("quoteToken"), "confirm", true), (x, err) -> { dialog.dismiss(); Social.toast(this, err == null ? "الإطار اتضاف لحقيبتك بشكل دائم" : err); load(); });
                });
            });
        }
    }
    /**
     * Shared building blocks for both screens. Every helper either appends to the page container
     * or returns a styled view for the caller to place.
     */
    static abstract class Base extends Page {
        @Override int navTab() { return 5; }
        void top(String title) {
            FrameLayout row = new FrameLayout(this);
            TextView label = Ui.text(this, title, 18, Ui.TXT, true); label.setGravity(Gravity.CENTER);
            row.addView(label, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER));
            // The back control sits at the top END edge, which is on the left in right-to-left
            // layouts. It closes the activity with finish().
            TextView back = Ui.text(this, "›", 24, Color.WHITE, false); back.setGravity(Gravity.CENTER); back.setBackground(box(0x14FFFFFF, 0, 20, this)); back.setOnClickListener(v -> finish());
            row.addView(back, new FrameLayout.LayoutParams(Ui.dp(this, 40), Ui.dp(this, 40), Gravity.END | Gravity.TOP));
            row.setPadding(0, Ui.dp(this, 6), 0, Ui.dp(this, 2)); box.addView(row);
        }
        /**
         * Appends a titled card to the page and returns it, so callers add their rows inside it. A
         * null help skips the subtitle.
         */
        LinearLayout section(String title, String help) {
            LinearLayout s = new LinearLayout(this); s.setOrientation(LinearLayout.VERTICAL); s.setBackground(box(Ui.CARD, LINE, 16, this)); int p = Ui.dp(this, 16); s.setPadding(p,p,p,p);
            s.addView(Ui.text(this, title, 18, Ui.TXT, true)); if (help != null) s.addView(Ui.text(this, help, 13, MUTED, false), Ui.lp(this, -1, -2, 6));
            box.addView(s, Ui.lp(this, -1, -2, 14)); return s;
        }
        /**
         * Returns a horizontal row that has not been attached anywhere. The caller adds it to a
         * section, and the gift list switches it to vertical.
         */
        LinearLayout row() { LinearLayout r = new LinearLayout(this); r.setGravity(Gravity.CENTER_VERTICAL); r.setBackground(box(Ui.CARD, LINE, 12, this)); r.setPadding(Ui.dp(this,12),Ui.dp(this,10),Ui.dp(this,12),Ui.dp(this,10)); return r; }
        TextView pill(String text) { TextView pill = Ui.text(this, text, 12, GOLD, true); pill.setBackground(box(CARD2, 0, 999, this)); pill.setPadding(Ui.dp(this,10),Ui.dp(this,3),Ui.dp(this,10),Ui.dp(this,3)); return pill; }
        Button small(String text, boolean primary) {
            // A primary button gets dark text on a gold gradient. A secondary one gets normal text
            // on the card colour with a border.
            Button b = Ui.button(this, text); b.setTextSize(13); b.setTypeface(Typeface.DEFAULT_BOLD); b.setTextColor(primary ? 0xFF2A1E00 : Ui.TXT);
            b.setBackground(primary ? new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] { GOLD, 0xFFD9A41F }) : box(CARD2, LINE, 9, this));
            // The cast is valid only because the primary branch above just set a GradientDrawable
            // as the background. The constructor that takes colours has no radius argument, so the
            // radius is applied here.
            if (primary) { ((GradientDrawable) b.getBackground()).setCornerRadius(Ui.dp(this, 9)); }
            // Both minimum heights are cleared, on the TextView and on the View, so the padding
            // alone sets the button's height rather than the platform's default minimum.
            b.setPadding(Ui.dp(this, 12), Ui.dp(this, 7), Ui.dp(this, 12), Ui.dp(this, 7)); b.setMinHeight(0); b.setMinimumHeight(0); return b;
        }
        /**
         * Returns the ImageView at once and fills it later. A failed download or an undecodable
         * image leaves it blank without any error shown.
         */
        ImageView remote(String path, int width, int height, int radius) {
            ImageView image = new ImageView(this); image.setScaleType(ImageView.ScaleType.CENTER_CROP); image.setClipToOutline(true);
            final float r = Ui.dp(this, radius);
            // The outline reads the view's size each time it is requested, so the rounded clip
            // follows whatever size the layout gives the image.
            image.setOutlineProvider(new ViewOutlineProvider() { public void getOutline(View view, Outline out) { out.setRoundRect(0, 0, view.getWidth(), view.getHeight(), r); } });
            // Relative paths get the fixed server prefix. Anything starting with "http", which
            // includes https, is used as given.
            String url = path.startsWith("http") ? path : "https://app-server.example" + path;
            // The download runs as a task handed to EX. The bitmap is applied through h.post only
            // when decoding returned a non-null result.
            EX.execute(() -> { try { InputStream inputStream = new URL(url).openStream(); Bitmap bitmap = BitmapFactory.decodeStream(inputStream); inputStream.close(); if (bitmap != null) h.post(() -> image.setImageBitmap(bitmap)); } catch (Exception ignored) {} });
            return image;
        }
        ImageView frameImg(String frame, int size) {
            // Frames prefixed "shop-" load from /shopframes/; the rest are VIP frames, zero-padded to two digits.
            String path = frame.startsWith("shop-") ? "/shopframes/" + frame.substring(5) : "/vipframes/vip-" + (frame.length() < 2 ? "0" + frame : frame);
            // For example, "shop-gold" becomes /shopframes/gold.webp, "7" becomes
            // /vipframes/vip-07.webp, and "12" stays /vipframes/vip-12.webp.
            path = path + ".webp";
            // The frame artwork is fitted rather than cropped, with clipping turned off, so the
            // whole frame stays visible inside the square.
            ImageView v = remote(path, size, size, 0); v.setScaleType(ImageView.ScaleType.FIT_CENTER); v.setClipToOutline(false); return v;
        }
        /**
         * owned only changes the caption: the owned text for bag items, and the preview-only text
         * for store previews. The dialog has a single close button and triggers no request.
         */
        void previewDialog(String title, String path, boolean owned) {
            ScrollView scroll = new ScrollView(this); LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setGravity(Gravity.CENTER_HORIZONTAL); box.setPadding(Ui.dp(this,16),Ui.dp(this,12),Ui.dp(this,16),Ui.dp(this,12));
            box.addView(remote(path, 220, 390, 14), new LinearLayout.LayoutParams(Ui.dp(this,220), Ui.dp(this,390)));
            box.addView(Ui.text(this, owned ? "الخلفية مضافة لحقيبتك بشكل دائم." : "معاينة فقط. مش بتضيف الخلفية لحسابك ولا بتغيّر خلفية أي غرفة.", 13, MUTED, false), Ui.lp(this,-2,-2,10)); scroll.addView(box);
            new AlertDialog.Builder(this).setTitle(title).setView(scroll).setPositiveButton("قفل", null).show();
        }
    }
}
