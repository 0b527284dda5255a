/*
 * Runs a live room screen: it builds its whole view tree in code, opens a websocket, sends a join,
 * and then turns every incoming JSON frame, chosen by its "t" type and "ev" name, into updates of
 * the seat grid, chat list, coins, game panel and effects on the main thread. Shared fields such
 * as seats, users, micStates, lockedSeats, adminIds and myId are written from socket frames and
 * REST replies and read by drawSeats, seatClick, the gift sheet and the voice code. Every outgoing
 * action goes over the same socket, tagged with an increasing seq id; the join alone uses id 0, so
 * its ack can be told apart. Voice flows both ways: the mic streams chunks as "voice" frames,
 * incoming chunks are fed to one Player per sender, and a 60 ms tick shows speaking rings. myId
 * stays empty until loadGifts returns, so own-seat and ownership checks only work after that
 * reply.
 */
package dev.a1chat.nat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import dev.a1chat.next.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** شاشة الغرفة: دردشة + مقاعد المايكات + صوت + ألعاب + هدايا عبر /ws */
public class RoomActivity extends Activity {
    /**
     * Null until the first connect succeeds, and replaced on each reconnect. It is read from the
     * UI thread and from the mic callback, so every send checks it for null and for isOpen first.
     */
    private Ws ws;
    /**
     * Backs the chat adapter. The join ack replaces it wholesale and "message" events append to
     * it, always inside handler.post, so it only changes on the main thread.
     */
    private final List<JSONObject> msgs = new ArrayList<>();
    private BaseAdapter adapter;
    private ListView msgList;
    private TextView status, title, eyeText;
    /**
     * Cleared in onDestroy. It stops the pinger from rescheduling, blocks reconnect attempts and
     * keeps a late background bitmap from being applied.
     */
    private volatile boolean alive = true;
    /**
     * Indexed by seat number. An element that optJSONObject returns as null is an empty seat;
     * otherwise it is the sitter's user object, matched by its "id".
     */
    private JSONArray seats = new JSONArray();

    /** لو true حلقات الكلام تفضل ظاهرة دايماً (للتجربة) */
    static boolean debugSpeak;
    /**
     * Online users from the join ack. They feed the invite list, the gift recipients and the
     * GamePanel supplier, which reads whichever array is current at call time.
     */
    private JSONArray users = new JSONArray();
    /**
     * Empty until loadGifts returns, and openGifts refuses to open while it is still empty.
     */
    private JSONArray gifts = new JSONArray();
    /**
     * myId is empty until /api/me answers in loadGifts; roomId and roomName come from the intent;
     * ownerId comes from the join ack's room object.
     */
    private String myId = "", roomId, roomName, ownerId = "";
    /**
     * lockedSeats holds seat indexes compared as ints by isLocked; adminIds holds user id strings
     * compared by canManage.
     */
    private JSONArray lockedSeats = new JSONArray(), adminIds = new JSONArray();
    /**
     * -1 means not loaded yet. loadGifts sets coins in the same post that fills gifts, so the gift
     * sheet, which needs gifts, never opens with -1.
     */
    private long coins = -1;
    /**
     * Replaced wholesale from the socket thread by the join ack or a mic_state event. A user
     * missing from it counts as muted, because every read uses optBoolean with false.
     */
    private JSONObject micStates = new JSONObject();           // id المستخدم → المايك مفتوح ولا لأ
    private TextView coinsText;
    private ImageView bgView;                                   // خلفية الغرفة
    private android.widget.Button micBtn;

    /**
     * Non-null only between startMic and stopMic.
     */
    private Voice.Mic mic;
    private boolean micOn;
    /**
     * Touched by onVoice on the socket thread and by speechTick, pruneVoice and onDestroy on the
     * main thread, so every access locks on the map itself.
     */
    private final java.util.Map<String, Voice.Player> players = new java.util.HashMap<>();
    /**
     * Next request id. It starts at 1 so that id 0 stays reserved for the join and its ack can be
     * matched.
     */
    private int seq = 1;
    /**
     * Bound to the main looper. Every view change from background threads and socket callbacks is
     * posted here.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Vertical holder for the rows of five seats; drawSeats empties and refills it on each call.
     */
    private LinearLayout seatRow;
    /**
     * Pings every 25 s only while the socket is open, but keeps rescheduling while alive even when
     * disconnected, so pings resume by themselves after a reconnect.
     */
    private final Runnable pinger = new Runnable() { public void run() {
        if (ws != null && ws.isOpen()) ws.sendText("{\"t\":\"ping\"}");
        if (alive) handler.postDelayed(this, 25_000);
    }};

    /**
     * User id to ring view for seated users. drawSeats clears and refills it so the tick never
     * touches views from an old grid.
     */
    private final HashMap<String, SpeechRing> rings = new HashMap<>();
    /** كل 60ms: يظهر حلقة الكلام حوالين اللي بيتكلم ويخفيها عن الباقي */
    private final Runnable speechTick = new Runnable() { public void run() {
        long now = System.currentTimeMillis();
        for (java.util.Map.Entry<String, SpeechRing> en : rings.entrySet()) {
            boolean speaking;
            // Own voice never comes back from the server (onVoice drops frames from myId), so my
            // ring is driven by the local mic's activeUntil.
            if (en.getKey().equals(myId)) {
                // أنا: المايك مفتوح وفيه صوت طالع دلوقتي
                speaking = mic != null && micOn && mic.activeUntil > now;
            } else {
                // الباقي: فيه صوت وارد منه ومايكه مفتوح
                Voice.Player p;
                synchronized (players) { p = players.get(en.getKey()); }
                // Both conditions are needed: for example, a player with activeUntil 200 ms ahead
                // but micStates false for that user keeps the ring hidden.
                speaking = p != null && p.activeUntil > now && micStates.optBoolean(en.getKey(), false);
            }
            en.getValue().setVisibility(speaking || debugSpeak ? android.view.View.VISIBLE : android.view.View.INVISIBLE);
        }
        // Reposts itself with no stop condition; drawSeats removes and reposts it so only one
        // chain runs, and onDestroy removes it for good.
        handler.postDelayed(this, 60);
    }};
    private void pruneVoice() {                                // يقفل مشغّل أي حد قفل مايكه
        synchronized (players) {
            java.util.Iterator<java.util.Map.Entry<String, Voice.Player>> it = players.entrySet().iterator();
            while (it.hasNext()) {
                java.util.Map.Entry<String, Voice.Player> en = it.next();
                // Removing through the iterator allows dropping entries during the walk; a sender
                // missing from micStates is closed as well.
                if (!micStates.optBoolean(en.getKey(), false)) { en.getValue().close(); it.remove(); }
            }
        }
    }

    /** حالة اللعبة بتتشال لو أنا في قايمة "left" بتاعتها */
    private JSONObject leftOf(JSONObject game) {
        JSONArray left = game == null ? null : game.optJSONArray("left");
        for (int i = 0; left != null && i < left.length(); i++) {
            // With myId still empty nothing matches, so the game is kept. Example: left ["u7"] and
            // myId "u7" gives null, so the panel gets no game object.
            if (myId.length() > 0 && myId.equals(left.optString(i))) return null;
        }
        return game;
    }

    /**
     * Builds the layout, wires the buttons, and only then starts the background loads and the
     * socket. Api.init runs first because Api.call and Api.token are used later.
     */
    @Override protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Api.init(this);
        // The room id comes from the intent and goes into every REST path and socket frame this
        // screen sends.
        roomId = getIntent().getStringExtra("id");
        roomName = getIntent().getStringExtra("name");
        getWindow().setStatusBarColor(Ui.BG); getWindow().setNavigationBarColor(Ui.BG);

        // Layers from bottom to top: room background image, a dark veil, then the content column.
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Ui.BG);
        bgView = new ImageView(this);
        bgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // A bundled image shows until loadBg replaces it with the room's own background.
        bgView.setImageResource(R.drawable.brand_lion);
        root.addView(bgView, new FrameLayout.LayoutParams(-1, -1));
        View veil = new View(this); veil.setBackgroundColor(0x55000000);   // تعتيم عشان القراءة
        root.addView(veil, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout col = new LinearLayout(this);          // المحتوى فوق الخلفية
        col.setOrientation(LinearLayout.VERTICAL);
        // In RTL the first child added is placed rightmost, so every row below lists its items
        // from right to left.
        col.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        root.addView(col, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(dp(10), dp(10), dp(10), dp(4));
        title = Ui.text(this, roomName == null ? "" : roomName, 18, Ui.TXT, true);
        status = Ui.text(this, "بيتوصل...", 12, Ui.GOLD, true);
        coinsText = new TextView(this);
        // The close button is the first child of the top bar, which is why getChildAt(0) finds it.
        top.addView(roundBtn("✕", 40), new LinearLayout.LayoutParams(dp(40), dp(40)));
        top.getChildAt(0).setOnClickListener(v -> finish());
        View gear = roundBtn("⚙️", 40);
        gear.setOnClickListener(v -> roomSettings());
        LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(dp(40), dp(40)); gp.rightMargin = dp(6);
        top.addView(gear, gp);
        eyeText = Ui.text(this, "👁 0", 13, Ui.TXT, true);     // عدد الموجودين في الغرفة
        eyeText.setGravity(Gravity.CENTER);
        eyeText.setBackground(Ui.round(0xCC15102A, 12, this));
        LinearLayout.LayoutParams ep = new LinearLayout.LayoutParams(dp(56), dp(40));
        ep.rightMargin = dp(6);
        top.addView(eyeText, ep);
        // دايرة المالك: أول حرفين من اسمه بإطار ذهبي
        String ownerName = getIntent().getStringExtra("owner");
        // Shows up to the first two characters of the owner extra: "abc" gives "ab", "a" gives
        // "a", and a missing or empty name gives an empty circle.
        TextView oav = Ui.text(this, ownerName == null || ownerName.length() == 0 ? "" :
                ownerName.substring(0, Math.min(2, ownerName.length())), 15, Ui.TXT, true);
        oav.setGravity(Gravity.CENTER);
        android.graphics.drawable.GradientDrawable ob = new android.graphics.drawable.GradientDrawable();
        ob.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        ob.setColor(0xFF251D47);
        ob.setStroke(dp(3), Ui.GOLD);
        oav.setBackground(ob);
        LinearLayout.LayoutParams oap = new LinearLayout.LayoutParams(dp(44), dp(44));
        oap.rightMargin = dp(8); oap.leftMargin = dp(8);
        top.addView(oav, oap);

        LinearLayout mid = new LinearLayout(this); mid.setOrientation(LinearLayout.VERTICAL);
        // Forces left-to-right inside the RTL bar for the title, id and status stack.
        mid.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        mid.addView(title);
        String roomDisplayId = getIntent().getStringExtra("displayId");
        mid.addView(Ui.text(this, "ID: " + (roomDisplayId == null ? "" : roomDisplayId), 11, Ui.DIM, false));
        mid.addView(status);
        // Zero width with weight 1 lets this stack fill whatever width the fixed-size buttons
        // leave.
        top.addView(mid, new LinearLayout.LayoutParams(0, -2, 1));
        col.addView(top, new LinearLayout.LayoutParams(-1, -2));

        // المقاعد: صفوف من 5
        seatRow = new LinearLayout(this); seatRow.setOrientation(LinearLayout.VERTICAL);
        seatRow.setPadding(dp(8), dp(14), dp(8), dp(8));
        col.addView(seatRow, new LinearLayout.LayoutParams(-1, -2));

        msgList = new ListView(this);
        msgList.setDivider(null);
        // New rows appended by notifyDataSetChanged always scroll the list to the bottom.
        msgList.setTranscriptMode(android.widget.AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        msgList.setPadding(dp(10), dp(8), dp(10), dp(8));
        msgList.setBackground(Ui.round(0xE60D0A1A, 18, this));   // صندوق الدردشة شبه شفاف بإطار
        ((android.graphics.drawable.GradientDrawable) msgList.getBackground()).setStroke(dp(1), 0xFF332A5E);
        // Builds a new view for every row and ignores the recycled one. "system" rows are centered
        // dim text; every other row is a card with the sender's name and body.
        adapter = new BaseAdapter() {
            public int getCount() { return msgs.size(); }
            public Object getItem(int i) { return msgs.get(i); }
            public long getItemId(int i) { return i; }
            public View getView(int i, View v, ViewGroup p) {
                JSONObject m = msgs.get(i);
                LinearLayout box = new LinearLayout(RoomActivity.this);
                box.setOrientation(LinearLayout.VERTICAL);
                int pad = dp(10); box.setPadding(pad, pad, pad, pad);
                if ("system".equals(m.optString("kind"))) {
                    TextView t = Ui.text(RoomActivity.this, m.optString("text"), 12, Ui.DIM, false);
                    t.setGravity(Gravity.CENTER);
                    box.addView(t);
                } else {
                    box.setBackground(Ui.round(Ui.CARD, 14, RoomActivity.this));
                    // Falls back to username when displayName is missing.
                    String who = m.optString("displayName", m.optString("username"));
                    box.addView(Ui.vtext(RoomActivity.this, m, who, 13, Ui.GOLD, true));
                    String body = m.optString("text");
                    // A gift message with no text still gets a visible body.
                    if (m.has("gift") && body.length() == 0) body = "🎁 هدية";
                    box.addView(Ui.text(RoomActivity.this, body, 15, Ui.TXT, false),
                            Ui.lp(RoomActivity.this, -2, -2, 2));
                }
                FrameLayout wrap = new FrameLayout(RoomActivity.this);
                wrap.setPadding(0, dp(3), 0, dp(3));
                wrap.addView(box);
                return wrap;
            }
        };
        msgList.setAdapter(adapter);
        LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(-1, 0, 1);   // الرسايل تاخد المساحة الباقية
        mlp.setMargins(dp(10), dp(4), dp(10), dp(4));
        col.addView(msgList, mlp);

    // Input bar, right to left: gift, game, mic, text field, send.
    LinearLayout input = new LinearLayout(this);
        input.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        input.setGravity(Gravity.CENTER_VERTICAL);
        input.setPadding(dp(10), dp(8), dp(10), dp(10));
        EditText et = Ui.edit(this, "اكتب رسالة...", false);
        et.setBackground(Ui.round(0xCC1D1738, 22, this));
        android.widget.Button send = new Ui.CoinButton(this);
        send.setText("➤"); send.setTextColor(0xFFFFFFFF);
        send.setTextSize(18);
        send.setBackground(Ui.round(Ui.ACC, 16, this));
        send.setPadding(0, 0, 0, 0);
        styleRound(micBtn = new Ui.CoinButton(this), "🎤");
        micBtn.setOnClickListener(v -> toggleMic());
        android.widget.Button gameBtn = new Ui.CoinButton(this);
        styleRound(gameBtn, "🎮");
        // Same lazy construction as ensureGp. The suppliers read myId, users and coins at call
        // time, so later updates reach the panel without rebuilding it.
        gameBtn.setOnClickListener(v -> {
            if (gamePanel == null) gamePanel = new GamePanel(this, () -> myId,
                o -> { if (ws != null && ws.isOpen()) ws.sendText(o.toString()); },
                () -> users, () -> coins);
            gamePanel.open();
        });
        android.widget.Button gift = new Ui.CoinButton(this);
        styleRound(gift, "🎁");
        gift.setOnClickListener(v -> openGifts());
        // One params object is shared by the three round buttons, so they all get the same size
        // and margin.
        LinearLayout.LayoutParams lp4 = new LinearLayout.LayoutParams(dp(46), dp(46));
        lp4.leftMargin = dp(6);
        input.addView(gift, lp4);
        input.addView(gameBtn, lp4);
        input.addView(micBtn, lp4);
        input.addView(et, new LinearLayout.LayoutParams(0, dp(46), 1));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(52), dp(46));
        lp.leftMargin = dp(6);
        input.addView(send, lp);
        col.addView(input, new LinearLayout.LayoutParams(-1, -2));
        setContentView(Nav.wrap(this, root, 0));

        // Trimmed empty text is ignored. The field is cleared only after the frame is handed to
        // the socket, so text typed while disconnected stays in place.
        send.setOnClickListener(v -> {
            String body = et.getText().toString().trim();
            if (body.length() == 0) return;
            if (ws == null || !ws.isOpen()) { Ui.toast(this, "مش متصل، استنى لحظة"); return; }
            try {
                JSONObject o = new JSONObject();
                o.put("t", "msg"); o.put("id", seq++); o.put("text", body);
                ws.sendText(o.toString());
                et.setText("");
            } catch (JSONException ignored) {}
        });

        // These three run on separate threads and may finish in any order; both the join ack and
        // loadGifts call drawSeats, so the grid is redrawn once myId is known.
        loadBg();
        loadGifts();
        connect();
        // The first ping goes out 25 s after creation; later ones come from the pinger
        // rescheduling itself.
        handler.postDelayed(pinger, 25_000);
    }

    /** إعدادات الغرفة: بنجيب معلوماتها الحالية ونعرض قايمة الخيارات */
    private void roomSettings() {
        new Thread(() -> {
            String err = null; JSONObject info = null;
            try { info = Api.call("GET", "/api/rooms/info?roomId=" + roomId, null); }
            catch (Api.ApiEx ex) { err = ex.getMessage(); }
            final JSONObject in = info; final String fe = err;
            handler.post(() -> {
                if (in == null) { Ui.toast(this, fe == null ? "فشل" : fe); return; }
                StringBuilder adm = new StringBuilder();
                JSONArray a = in.optJSONArray("admins");
                for (int i = 0; a != null && i < a.length(); i++)
                    adm.append(a.optJSONObject(i).optString("username")).append(i + 1 < a.length() ? "، " : "");
                new AlertDialog.Builder(this).setTitle("إعدادات الغرفة")
                    .setMessage("الأدمنز: " + (adm.length() == 0 ? "مفيش" : adm))
                    .setItems(new String[]{"✏️ غيّر الاسم", "🖼️ صورة الغرفة", "🌄 خلفية الغرفة",
                        "➕ أدمن جديد", "➖ شيل أدمن"}, (d, w) -> {
                        // The length range is only in the hint; the entered text is sent as-is.
                        if (w == 0) askText("اسم الغرفة الجديد (2-40 حرف)", v -> roomPost("/api/rooms/customize", "name", v));
                        else if (w == 1 || w == 2) {
                            Intent pick = new Intent(Intent.ACTION_GET_CONTENT); pick.setType("image/*");
                            // The request code tells onActivityResult whether the picked image is
                            // the room picture (31) or the background (32).
                            startActivityForResult(pick, w == 1 ? 31 : 32);
                        } else askText(w == 3 ? "username الأدمن الجديد" : "username الأدمن اللي هيتشال",
                            v -> { try { roomPostObj("/api/rooms/admins", new JSONObject()
                                .put("roomId", roomId).put("username", v)
                                .put("action", w == 3 ? "grant" : "revoke")); } catch (JSONException ignored) {} });
                    })
                    .setPositiveButton("تمام", null).show();
            });
        }).start();
    }

    /**
     * Calls the callback only for non-empty trimmed text; cancel or blank input does nothing.
     */
    private void askText(String hint, java.util.function.Consumer<String> ok) {
        EditText et = Ui.edit(this, hint, false);
        new AlertDialog.Builder(this).setView(et).setPositiveButton("تمام", (d, w) -> {
            String v = et.getText().toString().trim(); if (v.length() > 0) ok.accept(v);
        }).setNegativeButton("إلغاء", null).show();
    }

    /**
     * Wraps one key and value together with the room id into the body.
     */
    private void roomPost(String path, String key, String val) {
        try { JSONObject body = new JSONObject().put("roomId", roomId).put(key, val);
            roomPostObj(path, body); } catch (JSONException ignored) {}
    }
    /**
     * Posts on a worker thread and toasts the outcome on the main thread: a reply with "pending"
     * true shows the review message, an Api.ApiEx shows its message.
     */
    private void roomPostObj(String path, JSONObject body) {
        new Thread(() -> {
            String msg;
            try { JSONObject r = Api.call("POST", path, body);
                  msg = r.optBoolean("pending") ? "اتبعت للمراجعة" : "تم"; }
            catch (Api.ApiEx ex) { msg = ex.getMessage(); }
            final String fm = msg; handler.post(() -> Ui.toast(this, fm));
        }).start();
    }

    /** صورة من الجهاز لصورة الغرفة (31) أو خلفيتها (32) */
    @Override protected void onActivityResult(int rc, int res, Intent data) {
        // The guard returns early for other request codes, a cancelled picker or a missing URI.
        super.onActivityResult(rc, res, data);
        if (!((rc == 31 || rc == 32) && res == RESULT_OK && data != null && data.getData() != null)) return;
        // Passes 512 for the room picture and 1280 for the background; a null result means the
        // image could not be read.
        String durl = Social.imageData(this, data.getData(), rc == 31 ? 512 : 1280, 80);
        if (durl == null) { Ui.toast(this, "الصورة مش متاحة"); return; }
        roomPost("/api/rooms/customize", rc == 31 ? "pic" : "bg", durl);
    }

    /** يوصل بالـws ويبعت join، ولو الاتصال وقع يعيد المحاولة */
    private void connect() {
        new Thread(() -> {
            try {
                // Every frame goes to handle; onClose retries after 3 s, and a failure in the
                // setup below retries after 4 s. Each retry starts a new thread and a new Ws.
                Ws cl = new Ws(new Ws.Listener() {
                    public void onText(String s) { handle(s); }
                    public void onClose() {
                        if (alive) handler.post(() -> {
                            status.setText("انقطع الاتصال... بيعيد المحاولة");
                            handler.postDelayed(() -> { if (alive) connect(); }, 3000);
                        });
                    }
                });
                // The session token goes in the URL query of the socket path.
                cl.connect("/ws?token=" + Api.token());
                // Assigned before the join is sent, so UI actions can use the socket as soon as it
                // is connected.
                ws = cl;
                // onDestroy ran during the connect and found no socket, so it is closed here.
                if (!alive) { cl.close(); return; }
                JSONObject join = new JSONObject();
                // id 0 marks the join; handle matches its ack by that id.
                join.put("t", "join"); join.put("id", 0); join.put("roomId", roomId);
                cl.sendText(join.toString());
            } catch (Exception e) {
                if (alive) handler.post(() -> {
                    status.setText("مفيش اتصال... بيعيد المحاولة");
                    handler.postDelayed(() -> { if (alive) connect(); }, 4000);
                });
            }
        }).start();
    }

    /**
     * Runs on the socket's thread. Field and view changes are posted to the main thread, except
     * micStates, which is assigned here directly. Branches are tried in order, so an ack carrying
     * both "error" and "seats" only shows the error. Unparseable frames are dropped.
     */
    private void handle(String raw) {
        try {
            JSONObject m = new JSONObject(raw);
            String t = m.optString("t");
            // Only the join's ack has id 0; an error here means the room can't be entered, so the
            // screen closes.
            if ("ack".equals(t) && m.optInt("id", -1) == 0) {   // رد الـjoin
                if (m.has("error")) {
                    handler.post(() -> { Ui.toast(this, m.optString("error")); finish(); });
                    return;
                }
                JSONArray messages = m.optJSONArray("messages");
                int online = m.optInt("online");
                JSONArray seatsArr = m.optJSONArray("seats"), usersArr = m.optJSONArray("users");
                JSONObject roomObj = m.optJSONObject("room");
                JSONObject gameObj = leftOf(m.optJSONObject("game")), lobbyObj = m.optJSONObject("lobby");
                // Posted before the seat and message updates, so the handler runs it first.
                handler.post(() -> { if (gameObj != null || lobbyObj != null) { ensureGp(); gamePanel.update(gameObj, lobbyObj); } });
                // Set before the drawSeats post runs, so the mic badges of the first drawing
                // reflect it.
                JSONObject ms = m.optJSONObject("micStates"); if (ms != null) micStates = ms;
                handler.post(() -> {
                    if (seatsArr != null) seats = seatsArr;
                    if (usersArr != null) users = usersArr;
                    if (roomObj != null) {
                        ownerId = roomObj.optString("ownerId");
                        if (roomObj.optJSONArray("admins") != null) adminIds = roomObj.optJSONArray("admins");
                    }
                    JSONArray lkA = m.optJSONArray("locked"); if (lkA != null) lockedSeats = lkA;
                    drawSeats();
                });
                // Replaces the history rather than appending, so a rejoin after reconnect does not
                // duplicate messages.
                handler.post(() -> {
                    msgs.clear();
                    if (messages != null) for (int i = 0; i < messages.length(); i++) msgs.add(messages.optJSONObject(i));
                    adapter.notifyDataSetChanged();
                    status.setText("قعدة صوت · A1Chat");
                    eyeText.setText("👁 " + online);
                });
            } else if ("ack".equals(t) && m.has("error")) {
                handler.post(() -> Ui.toast(this, m.optString("error")));
            } else if ("ack".equals(t) && (m.has("locked") || m.has("seats"))) {
                JSONArray lk = m.optJSONArray("locked"), sc = m.optJSONArray("seats");
                handler.post(() -> { if (lk != null) lockedSeats = lk; if (sc != null) seats = sc; drawSeats(); });
            } else if ("ack".equals(t) && m.has("coins")) {
                handler.post(() -> setCoins(m.optLong("coins")));
            } else if ("ev".equals(t) && "seats".equals(m.optString("ev"))) {
                JSONObject dd = m.optJSONObject("data");
                if (dd != null && dd.optJSONArray("seats") != null) {
                    JSONArray sa = dd.optJSONArray("seats"), lk = dd.optJSONArray("locked");
                    handler.post(() -> { seats = sa; if (lk != null) lockedSeats = lk; drawSeats(); });
                }
            } else if ("ev".equals(t) && "mic_state".equals(m.optString("ev"))) {
                JSONObject dd = m.optJSONObject("data");
                if (dd != null && dd.optJSONObject("micStates") != null) {
                    micStates = dd.optJSONObject("micStates");
                    handler.post(this::pruneVoice);
                }
            } else if ("ev".equals(t) && "game_state".equals(m.optString("ev"))) {
                JSONObject dd = m.optJSONObject("data");
                // Game updates create the panel if needed, so state arrives even before the game
                // button is pressed.
                if (dd != null) handler.post(() -> { ensureGp(); gamePanel.update(leftOf(dd.optJSONObject("game")), dd.optJSONObject("lobby")); });
            } else if ("ev".equals(t) && "game_hand".equals(m.optString("ev"))) {
                JSONObject dd = m.optJSONObject("data");
                if (dd != null) handler.post(() -> { ensureGp(); gamePanel.onHand(dd); });
            } else if ("ev".equals(t) && "voice".equals(m.optString("ev"))) {
                JSONObject dd = m.optJSONObject("data");
                // Voice is fed directly on the socket thread, not posted; onVoice does its own
                // locking on players.
                if (dd != null) onVoice(dd.optString("from"), dd.optString("d"));
            } else if ("ev".equals(t) && "coins".equals(m.optString("ev"))) {
                JSONObject dd = m.optJSONObject("data");
                // When the event has no "coins" field, the current balance is kept.
                if (dd != null) handler.post(() -> setCoins(dd.optLong("coins", coins)));
            } else if ("ev".equals(t) && "developer_entrance".equals(m.optString("ev"))) {
                JSONObject dd = m.optJSONObject("data");
                // Entrance and gift effects go to App.fxFor together with the room id.
                if (dd != null) handler.post(() -> App.fxFor(this).entrance(dd, roomId));
            } else if ("ev".equals(t) && "gift".equals(m.optString("ev"))) {
                JSONObject g = m.optJSONObject("data");
                if (g != null) handler.post(() -> App.fxFor(this).gift(g, roomId));
            } else if ("ev".equals(t) && "message".equals(m.optString("ev"))) {
                JSONObject msg = m.optJSONObject("data");
                // Appends to the end; transcript mode scrolls it into view.
                if (msg != null) handler.post(() -> { msgs.add(msg); adapter.notifyDataSetChanged(); });
            }
        } catch (JSONException ignored) {}
    }

    /**
     * Created lazily and shared by the game button and ensureGp.
     */
    private GamePanel gamePanel;
    private void ensureGp() {
        if (gamePanel == null) gamePanel = new GamePanel(this, () -> myId,
            o -> { if (ws != null && ws.isOpen()) ws.sendText(o.toString()); },
            () -> users, () -> coins);
    }
    /**
     * The field is what the GamePanel supplier and the gift sheet read.
     */
    private void setCoins(long n) { coins = n; coinsText.setText("🪙 " + n); }
    /**
     * With myId empty, a seat object whose "id" is missing also matches, since optString gives "";
     * drawSeats guards its own call with a myId length check.
     */
    private boolean seated() {                         // أنا قاعد على مايك؟
        for (int i = 0; i < seats.length(); i++) {
            JSONObject s = seats.optJSONObject(i);
            if (s != null && s.optString("id").equals(myId)) return true;
        }
        return false;
    }
    /**
     * Order matters: an open mic always closes, opening needs a seat, then the record permission.
     * After a later grant, startMic runs without checking the seat again.
     */
    private void toggleMic() {
        if (micOn) { stopMic(); return; }
        if (!seated()) { Ui.toast(this, "اقعد على ميك الأول"); return; }
        if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{ android.Manifest.permission.RECORD_AUDIO }, 7);
            return;
        }
        startMic();
    }
    @Override public void onRequestPermissionsResult(int rc, String[] p, int[] res) {
        // 7 is the request code used by toggleMic; denial or an empty result shows the settings
        // hint.
        if (rc == 7 && res.length > 0 && res[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) startMic();
        else if (rc == 7) Ui.toast(this, "لازم تسمح بالمايك من إعدادات التطبيق");
    }
    /** يبلّغ السيرفر إن المايك اتفتح أو اتقفل */
    private void sendVoiceStatus(boolean open) {
        try {
            JSONObject s = new JSONObject();
            s.put("t", "voice_status"); s.put("id", seq++); s.put("open", open);
            if (ws != null) ws.sendText(s.toString());
        } catch (JSONException ignored) {}
    }
    private void startMic() {
        // Returns before any state changes on older systems, so micOn stays false and the button
        // keeps its icon.
        if (android.os.Build.VERSION.SDK_INT < 29) { Ui.toast(this, "المايك محتاج أندرويد 10 أو أحدث"); return; }
        micOn = true; micBtn.setText("🔴");
        sendVoiceStatus(true);
        // Each chunk is put into the JSON text by concatenation and sent without an id, and only
        // while the socket is open.
        mic = new Voice.Mic(data -> {                   // كل حتة صوت بتتبعت للغرفة
            if (ws != null && ws.isOpen())
                ws.sendText("{\"t\":\"voice\",\"d\":\"" + data + "\"}");
        });
        mic.start();
    }
    /**
     * Works when mic is already null; the closed status is sent after the mic stops.
     */
    private void stopMic() {
        micOn = false; micBtn.setText("🎤");
        if (mic != null) mic.stop(); mic = null;
        sendVoiceStatus(false);
    }
    private void onVoice(String from, String d) {
        // My own frames and empty chunks are dropped.
        if (from.equals(myId) || d.length() == 0) return;
        // صوت من حد مايكه مش مفتوح بيتجاهل
        if (!micStates.optBoolean(from, false)) return;
        Voice.Player p;
        synchronized (players) {
            p = players.get(from);
            // One Player per sender, created on the first chunk under the lock; feeding happens
            // outside the lock.
            if (p == null) { p = new Voice.Player(); players.put(from, p); }
        }
        p.feed(d);
    }

    /** خلفية الغرفة من السيرفر (data URL) بتتصغّر على عرض ~900 */
    private void loadBg() {
        new Thread(() -> {
            try {
                JSONObject j = Api.call("GET", "/api/rooms/info?roomId=" + roomId, null);
                String b = j.optString("bg");
                // Only inline image data is used; anything else leaves the bundled image in place.
                if (!b.startsWith("data:image")) return;
                // Decodes the base64 after the first comma, which skips the data URL header.
                byte[] raw = android.util.Base64.decode(b.substring(b.indexOf(',') + 1), 0);
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inJustDecodeBounds = true;
                // The first pass reads only the dimensions into outWidth without allocating
                // pixels.
                BitmapFactory.decodeByteArray(raw, 0, raw.length, o);
                // For example, 2700 px wide gives 2700/900 = 3; anything under 1800 gives 1; a
                // failed bounds pass leaves a non-positive width, and the max keeps the value at
                // 1.
                o.inSampleSize = Math.max(1, o.outWidth / 900);     // تصغير على الميموري
                o.inJustDecodeBounds = false;
                Bitmap bm = BitmapFactory.decodeByteArray(raw, 0, raw.length, o);
                // bm is null for undecodable data, and alive keeps a late result off a destroyed
                // screen.
                if (bm != null) handler.post(() -> { if (alive) bgView.setImageBitmap(bm); });
            } catch (Throwable ignored) {}
        }).start();
    }

    /**
     * Returns a centered icon TextView on a dark rounded background; its size comes from the
     * caller's layout params.
     */
    private android.view.View roundBtn(String ico, int s) {
        TextView b = Ui.text(this, ico, 16, Ui.TXT, true);
        b.setGravity(Gravity.CENTER);
        b.setBackground(Ui.round(0xCC15102A, 12, this));
        return b;
    }

    /** زرار دايري شفاف بإطار */
    private void styleRound(android.widget.Button b, String ico) {
        // All-caps is off so the emoji text is shown unchanged.
        b.setText(ico); b.setTextSize(18); b.setAllCaps(false);
        b.setPadding(0, 0, 0, 0);
        android.graphics.drawable.GradientDrawable d = new android.graphics.drawable.GradientDrawable();
        d.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        d.setColor(0xCC1D1738);
        d.setStroke(dp(1), 0xFF332A5E);
        b.setBackground(d);
    }

    private boolean isLocked(int idx) {
        // The default of -2 never equals a seat index, including -1, so entries that are not ints
        // match nothing.
        for (int i = 0; i < lockedSeats.length(); i++) if (lockedSeats.optInt(i, -2) == idx) return true;
        return false;
    }
    // أدمن التطبيق أو صاحب الغرفة أو أدمن فيها
    private boolean canManage() {
        // The owner check needs a non-empty myId; with it empty, the admin loop can only match an
        // empty entry.
        if (Nav.isAdmin || (myId.length() > 0 && myId.equals(ownerId))) return true;
        for (int i = 0; i < adminIds.length(); i++) if (myId.equals(adminIds.optString(i))) return true;
        return false;
    }
    /**
     * Stamps the next seq id and drops the frame silently when the socket is closed, with no
     * toast.
     */
    private void wsSend(JSONObject o) {
        try { o.put("id", seq++); if (ws != null && ws.isOpen()) ws.sendText(o.toString()); }
        catch (JSONException ignored) {}
    }
    /**
     * index -1 is what seatClick sends to leave my own seat.
     */
    private void toggleSeat(int index) {
        try { wsSend(new JSONObject().put("t", "seat").put("index", index)); }
        catch (JSONException ignored) {}
    }

    /** ضغطة على مقعد
     *  — مشغول بغيري = بروفايله · مقعدي = انزل · فاضي = قعدة أو تحكم للأدمن */
    private void seatClick(int i) {
        JSONObject s = seats.optJSONObject(i);
        boolean locked = isLocked(i);
        // Someone else's seat opens their profile.
        if (s != null && !s.optString("id").equals(myId)) {
            Intent pi = new Intent(this, Social.Profile.class);
            pi.putExtra("uid", s.optString("id"));
            startActivity(pi);
            return;
        }
        // My own seat means stand up.
        if (s != null) { toggleSeat(-1); return; }
        // فاضي
        if (canManage()) { seatManage(i, locked); return; }
        if (locked) { Ui.toast(this, "الميك ده مقفول من الإدارة 🔒"); return; }
        toggleSeat(i);
    }

    /** تحكم الأدمن في مقعد فاضي: قفل/فتح، قعدة، أو دعوة حد من الموجودين */
    private void seatManage(int i, boolean locked) {
        LinearLayout p = new LinearLayout(this);
        p.setOrientation(LinearLayout.VERTICAL);
        p.setPadding(dp(20), dp(8), dp(20), dp(8));
        // The one-element array lets the button lambdas dismiss a dialog that is created only
        // after them.
        final AlertDialog[] ref = new AlertDialog[1];

        android.widget.Button lockBtn = Ui.button(this,
            locked ? "🔓 افتح الميك" : "🔒 اقفل الميك");
        lockBtn.setOnClickListener(v -> {
            ref[0].dismiss();
            try {
                // The same seat_lock frame is sent for locking and unlocking; the toast text
                // follows the lock state read when the dialog opened.
                wsSend(new JSONObject().put("t", "seat_lock").put("roomId", roomId).put("index", i));
                Ui.toast(this, locked ? "🔓 الميك اتفتح" : "🔒 الميك اتقفل");
            } catch (JSONException ignored) {}
        });
        p.addView(lockBtn, Ui.lp(this, -1, -2, 8));
        android.widget.Button sitBtn = Ui.button(this, "🪑 اقعد عليه");
        sitBtn.setBackground(Ui.round(Ui.GOLD, 14, this)); sitBtn.setTextColor(0xFF2A1E00);
        sitBtn.setOnClickListener(v -> { ref[0].dismiss(); toggleSeat(i); });
        p.addView(sitBtn, Ui.lp(this, -1, -2, 8));
        p.addView(Ui.text(this, "ادعُ حد من الموجودين يطلع عليه:", 13, Ui.DIM, false),
            Ui.lp(this, -1, -2, 12));
        // Only users not sitting on any seat are offered as invitees.
        boolean any = false;
        for (int u = 0; u < users.length(); u++) {
            JSONObject user = users.optJSONObject(u);
            if (user == null) continue;
            boolean taken = false;
            for (int x = 0; x < seats.length(); x++) {
                JSONObject s = seats.optJSONObject(x);
                if (s != null && s.optString("id").equals(user.optString("id"))) taken = true;
            }
            if (taken) continue;
            any = true;
            android.widget.Button b = Ui.button(this, user.optString("displayName", user.optString("username")));
            b.setTextSize(14); b.setBackground(Ui.round(Ui.CARD, 12, this));
            b.setOnClickListener(v -> {
                ref[0].dismiss();
                try {
                    wsSend(new JSONObject().put("t", "seat_invite")
                        .put("roomId", roomId).put("index", i).put("userId", user.optString("id")));
                    Ui.toast(this, "الدعوة اتبعتت ✉️🎤");
                } catch (JSONException ignored) {}
            });
            p.addView(b, Ui.lp(this, -1, -2, 6));
        }
        if (!any) p.addView(Ui.text(this, "مفيش حد تحت الميكات دلوقتي", 13, Ui.DIM, false),
            Ui.lp(this, -1, -2, 6));
        ScrollView sv = new ScrollView(this); sv.addView(p);
        // Seat numbers are shown 1-based.
        ref[0] = new AlertDialog.Builder(this).setTitle("🎤 ميك " + (i + 1))
            .setView(sv).setNegativeButton("قفل", null).create();
        ref[0].show();
    }

    private void drawSeats() {
        // Both maps are refilled from scratch while the grid is rebuilt below.
        seatCirc.clear();
        rings.clear();                             // الحلقات بتتسجل من جديد وهي بترسم تحت
        handler.removeCallbacks(speechTick); handler.post(speechTick);
        // لو نزلت من المقعد والمايك مفتوح يتقفل
        if (micOn && !seated() && myId.length() > 0) stopMic();
        seatRow.removeAllViews();
        int n = seats.length();
        // Five seats per row: for 8 seats, row 0 holds 0–4 and row 1 holds 5–7, and row 2 fails 10
        // < 8.
        for (int row = 0; row * 5 < n; row++) {
        LinearLayout line = new LinearLayout(this);
        line.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        for (int k = 0; k < 5 && row * 5 + k < n; k++) {  // 5 مقاعد في الصف
            int i = row * 5 + k;
            JSONObject s = seats.optJSONObject(i);
            boolean me = s != null && s.optString("id").equals(myId);
            LinearLayout cell = new LinearLayout(this);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER_HORIZONTAL);
            cell.setPadding(0, dp(4), 0, dp(4));
            cell.setMinimumHeight(dp(78));
            FrameLayout circle = new FrameLayout(this);
            // Only occupied seats are registered, keyed by the sitter's id; seatCircle reads this
            // map.
            if (s != null) seatCirc.put(s.optString("id"), circle);
            GradientDrawable bg = new GradientDrawable();
            bg.setShape(GradientDrawable.OVAL);
            if (s == null) {
                // فاضي: أيقونة مايك بإطار متقطع
                bg.setColor(0x4D15102A);
                bg.setStroke(dp(1), 0x889D7BFF, dp(3), dp(3));
                ImageView micIcon = new ImageView(this);
                micIcon.setImageResource(R.drawable.ic_mic);
                micIcon.setImageTintList(android.content.res.ColorStateList.valueOf(0xFFB7ACE0));
        micIcon.setPadding(dp(13), dp(13), dp(13), dp(13));
        circle.addView(micIcon, new FrameLayout.LayoutParams(-1, -1));
        // The lock icon is drawn only on empty seats.
        if (isLocked(i)) {
                    TextView lk = Ui.text(this, "🔒", 20, Ui.TXT, false);
                    lk.setGravity(Gravity.CENTER);
                    circle.addView(lk, new FrameLayout.LayoutParams(-1, -1));
                }
            } else {
                // مشغول: أفاتار + حلقة كلام + شارة المايك
                bg.setColor(me ? 0xFF5B34D6 : 0xFF251D47);
                bg.setStroke(dp(2), Ui.GOLD);
                View av = Ui.avatar(this, s, 52, false);
                // الحلقة والشارات بتطلع برا حدود الدايرة
                circle.setClipChildren(false); cell.setClipChildren(false);
                line.setClipChildren(false); seatRow.setClipChildren(false);
                circle.addView(av, new FrameLayout.LayoutParams(dp(52), dp(52), Gravity.CENTER));
                // A recognized "vfr" shape wins; otherwise the ring is built from the vip level
                // and verified flag.
                SpeechRing ring = SpeechRing.shapeOf(s.optString("vfr")) != null
                    ? new SpeechRing(this, s.optString("vfr"))
                    : new SpeechRing(this, s.optInt("vip"), s.optBoolean("verified"));
                ring.setVisibility(android.view.View.INVISIBLE);
                circle.addView(ring, new FrameLayout.LayoutParams(dp(68), dp(68), Gravity.CENTER));
                rings.put(s.optString("id"), ring);
                // The mic badge goes bottom-left for verified or "vfr" users and bottom-right
                // otherwise, with negative margins pushing it partly outside the circle.
                boolean badgeLeft = s.optBoolean("verified") || SpeechRing.shapeOf(s.optString("vfr")) != null;
                boolean opened = micStates.optBoolean(s.optString("id"), false);
                FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(dp(18), dp(18),
                    (badgeLeft ? Gravity.LEFT : Gravity.RIGHT) | Gravity.BOTTOM);
                if (badgeLeft) bp.leftMargin = -dp(4); else bp.rightMargin = -dp(11);
                bp.bottomMargin = -dp(badgeLeft ? 2 : 11);
                circle.addView(new SeatBadges.Mic(this, opened), bp);
            }
            circle.setBackground(bg);
            cell.addView(circle, new LinearLayout.LayoutParams(dp(52), dp(52)));
            // Empty seats are labelled with their 1-based number.
            String label = s == null ? String.valueOf(i + 1)
                : s.optString("displayName", s.optString("username"));
            TextView name = Ui.text(this, label, 11,
                s == null ? Ui.DIM : Ui.TXT, false);
            // Ui.seatName gives the label and an optional second line; empty seats never have one.
            CharSequence[] nm = s == null ? new CharSequence[]{label, null} : Ui.seatName(this, s, label);
            name.setText(nm[0]);
            name.setGravity(Gravity.CENTER);
            name.setMaxLines(1);
            name.setEllipsize(android.text.TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(dp(62), -2);
            nlp.topMargin = dp(7);
            cell.addView(name, nlp);
            // سطر تاني تحت الاسم لو موجود
            if (nm[1] != null) {
                TextView vip = Ui.text(this, "", 11, Ui.TXT, false);
                vip.setText(nm[1]);
                vip.setGravity(Gravity.CENTER);
                vip.setMaxLines(1);
                LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(-2, -2);
                vlp.topMargin = dp(1); cell.addView(vip, vlp);
            }
            FrameLayout stack = new FrameLayout(this);
            stack.setClipChildren(false);
            stack.addView(cell, new FrameLayout.LayoutParams(-1, -2));
            if (s != null && s.optString("id").equals(ownerId)) {
                // شارة المالك فوق مقعده
                FrameLayout.LayoutParams op = new FrameLayout.LayoutParams(dp(26), dp(16), Gravity.TOP | Gravity.LEFT);
                op.leftMargin = dp(2);
                stack.addView(new SeatBadges.Owner(this), op);
            }
            // The click is on the whole stack, so taps on the name or badges also count.
            stack.setOnClickListener(v -> seatClick(i));
            // Equal weights share the row width among its seats, so a short last row gets wider
            // cells.
            line.addView(stack, new LinearLayout.LayoutParams(0, -2, 1));
        }
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2);
        if (row > 0) rp.topMargin = dp(4);
        seatRow.addView(line, rp);
        }
    }

    private void loadGifts() {
        new Thread(() -> {
            try {
                // The two calls run one after the other; if either fails, myId, coins and gifts
                // all stay unset until a retry 4 s later succeeds.
                JSONObject me = Api.call("GET", "/api/me", null).getJSONObject("user");
                JSONArray g = Api.call("GET", "/api/topup/config", null).optJSONArray("gifts");
                handler.post(() -> {
                    myId = me.optString("id");
                    setCoins(me.optLong("coins"));
                    if (g != null) gifts = g;
                    // Redraws so my own seat is highlighted now that myId is known.
                    drawSeats();
                });
            } catch (Exception e) {
                if (alive) handler.postDelayed(() -> { if (alive) loadGifts(); }, 4000);
            }
        }).start();
    }
    /** مفتاح رسم الهدية → صورتها، أو 0 لو مفيش */
    static int giftArt(String artKey) {
        // Callers pass optString values, which are never null, so the switch always gets a string.
        switch (artKey) {
            case "cake": return R.drawable.gift_cake;
            case "candy": return R.drawable.gift_candy;
            case "tea": return R.drawable.gift_tea;
            case "dog": return R.drawable.gift_dog;
            case "mic": return R.drawable.gift_mic;
            case "box_nana": return R.drawable.gift_box_nana;
            case "box_love": return R.drawable.gift_box_love;
            case "chest": return R.drawable.gift_chest;
            case "dev_lion": return R.drawable.gift_dev_lion;
            default: return 0;
        }
    }
    /**
     * Returns the circle view for a user id from the latest drawSeats, or null when that user
     * isn't seated.
     */
    View seatCircle(String userId) { return seatCirc.get(userId); }
    private final HashMap<String, View> seatCirc = new HashMap<>();

    // حالة لوحة الهدايا
    private String selGift = "";
    private int selCount = 1, selTab = 0;   // 0=عادية 1=VIP

    /** لوحة إرسال الهدايا من تحت: المستلم + تابات + شبكة 4 أعمدة + العدد + إرسال */
    private void openGifts() {
        if (gifts.length() == 0) { Ui.toast(this, "الهدايا لسه بتحمّل"); return; }
        java.util.List<String> ids = new java.util.ArrayList<>(), names = new java.util.ArrayList<>();
        // ids and names are parallel lists without me, so a spinner position indexes ids directly.
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.optJSONObject(i);
            if (u != null && !u.optString("id").equals(myId)) {
                ids.add(u.optString("id"));
                names.add(u.optString("displayName", u.optString("username")));
            }
        }
        if (ids.isEmpty()) { Ui.toast(this, "مفيش مستلم تاني للهدية في الغرفة"); return; }

        final android.app.Dialog d = new android.app.Dialog(this);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable(
                android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF2A1650, 0xFF1C0F38});
        float r = dp(18);
        bg.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0});   // حواف فوق بس
        bg.setStroke(dp(1), 0x22FFFFFF);
        root.setBackground(bg);
        root.setPadding(dp(10), dp(8), dp(10), dp(14));

        android.view.View handle = new android.view.View(this);       // مقبض السحب فوق
        handle.setBackground(Ui.round(0x33FFFFFF, 2, this));
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(dp(40), dp(4));
        hp.gravity = Gravity.CENTER_HORIZONTAL; hp.bottomMargin = dp(8);
        root.addView(handle, hp);

        // المستلم
        LinearLayout trow = new LinearLayout(this);
        trow.setGravity(Gravity.CENTER_VERTICAL);
        trow.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        trow.addView(Ui.text(this, "لمين؟", 13, 0xFFCDBFE8, false));
        Spinner toSpin = new Spinner(this);
        toSpin.setAdapter(new android.widget.ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, names));
        toSpin.setBackground(Ui.round(0x1AFFFFFF, 10, this));
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, dp(40), 1);
        tp.leftMargin = dp(8); tp.rightMargin = dp(8);
        trow.addView(toSpin, tp);
        root.addView(trow);

        // تابات عادية / VIP (تاب الـVIP بيظهر بس لو فيه هدايا VIP)
        boolean anyVip = false;
        // The VIP tab exists only if some gift has a vipMin above zero.
        for (int gi = 0; gi < gifts.length(); gi++) if (gifts.optJSONObject(gi).optInt("vipMin") > 0) anyVip = true;
        final TextView tabN, tabV;
        LinearLayout tabs = new LinearLayout(this);
        tabs.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        tabs.setPadding(0, dp(8), 0, dp(6));
        tabN = Ui.text(this, "العادية", 14, 0xFFFFD76A, true);
        tabs.addView(tabN);
        tabV = anyVip ? Ui.text(this, "VIP", 14, 0xFFCDBFE8, false) : null;
        if (tabV != null) { LinearLayout.LayoutParams tvP = new LinearLayout.LayoutParams(-2, -2); tvP.rightMargin = dp(18); tabs.addView(tabV, tvP); }
        root.addView(tabs);
        View tabLine = new View(this); tabLine.setBackgroundColor(0x14FFFFFF);
        root.addView(tabLine, new LinearLayout.LayoutParams(-1, 1));

        // الشبكة
        LinearLayout grid = new LinearLayout(this);
        grid.setOrientation(LinearLayout.VERTICAL);
        grid.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        ScrollView sv = new ScrollView(this); sv.addView(grid);
        root.addView(sv, new LinearLayout.LayoutParams(-1, dp(250)));

        TextView total = Ui.text(this, "", 12, 0xFFCDBFE8, false);
        // Held in an array so the card click lambdas inside it can call the rebuild itself.
        final Runnable[] rebuild = new Runnable[1];

        selCount = 1; selTab = 0;
        // Defaults to the first gift only when nothing was chosen before.
        if (selGift.length() == 0) selGift = gifts.optJSONObject(0).optString("id");

        // Clears the grid, then adds only gifts of the open tab, skipping "custom" ones, four
        // cards per row.
        rebuild[0] = () -> {
            grid.removeAllViews();
            LinearLayout row = null; int col = 0;
            for (int gi = 0; gi < gifts.length(); gi++) {
                JSONObject g = gifts.optJSONObject(gi);
                boolean gVip = g.optInt("vipMin") > 0;                       // بس هدايا التاب المفتوح
                if ((selTab == 1) != gVip) continue;
                if (g.optBoolean("custom")) continue;
                // A new row starts every fourth card; col counts only the cards actually shown.
                if (col % 4 == 0) { row = new LinearLayout(this); row.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                    grid.addView(row, Ui.lp(this, -1, -2, 6)); }
                col++;
                LinearLayout card = new LinearLayout(this);
                card.setOrientation(LinearLayout.VERTICAL); card.setGravity(Gravity.CENTER_HORIZONTAL);
                boolean sel = g.optString("id").equals(selGift);
                android.graphics.drawable.GradientDrawable cb = Ui.round(sel ? 0x18FFD76A : 0x08FFFFFF, 12, this);
                cb.setStroke(dp(2), sel ? 0xFFFFD76A : 0x1AFFFFFF);
                card.setBackground(cb);
                card.setPadding(dp(4), dp(8), dp(4), dp(8));
                int artRes = giftArt(g.optString("art"));
                if (artRes != 0) {
                    ImageView iv = new ImageView(this);
                    iv.setImageResource(artRes);
        card.addView(iv, new LinearLayout.LayoutParams(dp(44), dp(44)));
                } else {
                    TextView bigE = Ui.text(this, g.optString("emoji"), 26, Ui.TXT, false);
                    bigE.setGravity(Gravity.CENTER);
                    card.addView(bigE, new LinearLayout.LayoutParams(dp(44), dp(44)));
                }
                TextView nm = Ui.text(this, g.optString("name"), 12, Ui.TXT, false);
                nm.setGravity(Gravity.CENTER); nm.setMaxLines(1);
                card.addView(nm, Ui.lp(this, -2, -2, 2));
                card.addView(Ui.text(this, "🪙 " + g.optLong("cost"), 11, 0xFFFFD76A, false));
                if (gVip) card.addView(Ui.text(this, "VIP " + g.optInt("vipMin"), 9, 0xFFCDBFE8, true));
                card.setOnClickListener(v -> { selGift = g.optString("id"); rebuild[0].run(); });
                LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, -2, 1);
                cp.setMargins(dp(3), 0, dp(3), 0);
                row.addView(card, cp);
            }
            // Pads the last row: 6 cards give rows of 4 and 2, and the second row gets 2 blank
            // spacers so the cards keep their width.
            while (col % 4 != 0 && row != null) { row.addView(new android.view.View(this), new LinearLayout.LayoutParams(0, 1, 1)); col++; }   // تكملة آخر صف بفراغات
            // The total uses the selected gift even when it belongs to the other tab; for example,
            // cost 50 at ×5 shows 250.
            long cost = 0;
            for (int gi = 0; gi < gifts.length(); gi++)
                if (gifts.optJSONObject(gi).optString("id").equals(selGift))
                    cost = gifts.optJSONObject(gi).optLong("cost");
            total.setText("الإجمالي: 🪙 " + (cost * selCount));
        };

        android.view.View.OnClickListener tabClick = v -> {
            // The tab is found by identity; with no VIP tab, every click selects tab 0.
            selTab = (v == tabV) ? 1 : 0;
            tabN.setTextColor(selTab == 0 ? 0xFFFFD76A : 0xFFCDBFE8);
            if (tabV != null) tabV.setTextColor(selTab == 1 ? 0xFFFFD76A : 0xFFCDBFE8);
            rebuild[0].run();
        };
        tabN.setOnClickListener(tabClick);
        if (tabV != null) tabV.setOnClickListener(tabClick);

        // العدد ×1 / ×5 / ×10
        LinearLayout dr = new LinearLayout(this);
        dr.setGravity(Gravity.CENTER); dr.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        // Multipliers for the count; ×1 starts highlighted to match the reset of selCount.
        int[] counts = {1, 5, 10};
        android.widget.Button[] countBtns = new android.widget.Button[3];
        for (int di = 0; di < 3; di++) {
            int m = counts[di];
            android.widget.Button b = new Ui.CoinButton(this); b.setText("×" + m); b.setAllCaps(false);
            b.setTextSize(13); b.setPadding(0, 0, 0, 0);
            countBtns[di] = b;
            b.setOnClickListener(v -> {
                selCount = m;
                for (int bi = 0; bi < 3; bi++) {
                    countBtns[bi].setBackground(Ui.round(counts[bi] == selCount ? Ui.GOLD : 0x1AFFFFFF, 10, this));
                    countBtns[bi].setTextColor(counts[bi] == selCount ? 0xFF2A1B00 : 0xFFFFFFFF);
                }
                rebuild[0].run();
            });
            b.setBackground(Ui.round(m == 1 ? Ui.GOLD : 0x1AFFFFFF, 10, this));
            b.setTextColor(m == 1 ? 0xFF2A1B00 : 0xFFFFFFFF);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(64), dp(38));
            lp.setMargins(dp(4), 0, dp(4), 0);
            dr.addView(b, lp);
        }
        root.addView(dr, Ui.lp(this, -1, -2, 8));
        root.addView(total, Ui.lp(this, -2, -2, 6));

        // إرسال/إلغاء
        LinearLayout act = new LinearLayout(this);
        act.setGravity(Gravity.CENTER_VERTICAL);
        act.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        android.widget.Button send = new Ui.CoinButton(this); send.setText("إرسال"); send.setAllCaps(false);
        send.setTextColor(0xFF2A1B00);
        send.setBackground(new android.graphics.drawable.GradientDrawable(
                android.graphics.drawable.GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xFFD9A521, Ui.GOLD, 0xFFD9A521}));
        ((android.graphics.drawable.GradientDrawable) send.getBackground()).setCornerRadius(dp(14));
        // Sends only when the selected gift exists and the spinner position is valid; otherwise
        // the sheet stays open. VIP gifts marked locked are refused before sending.
        send.setOnClickListener(v -> {
            int ri = toSpin.getSelectedItemPosition();
            for (int si = 0; si < gifts.length(); si++) {
                JSONObject g = gifts.optJSONObject(si);
                if (g.optString("id").equals(selGift) && ri >= 0 && ri < ids.size()) {
                    if (g.optInt("vipMin") > 0 && g.optBoolean("locked")) { Ui.toast(this, "الهدية دي حصرية للـVIP 🔒"); return; }
                    sendGift(g, ids.get(ri), selCount);
                    d.dismiss(); return;
                }
            }
        });
        act.addView(send, new LinearLayout.LayoutParams(0, dp(46), 1));
        // Shows the balance as it was when the sheet opened; it does not refresh while open.
        TextView coinsView = Ui.text(this, "🪙 " + coins, 14, 0xFFFFD76A, true);   // الرصيد الحالي
        coinsView.setPadding(dp(10), 0, dp(10), 0);
        act.addView(coinsView);
        android.widget.Button cancel = new Ui.CoinButton(this); cancel.setText("إلغاء"); cancel.setAllCaps(false);
        cancel.setTextColor(0xFFFFFFFF); cancel.setBackground(Ui.round(0x1AFFFFFF, 12, this));
        cancel.setOnClickListener(v -> d.dismiss());
        act.addView(cancel, new LinearLayout.LayoutParams(dp(72), dp(46)));
        root.addView(act, Ui.lp(this, -1, -2, 6));

        rebuild[0].run();
        d.setContentView(root);
        Window w = d.getWindow();
        // A transparent window lets the rounded top corners show; full width at the bottom makes
        // it a bottom sheet.
        w.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(0));
        w.setLayout(-1, -2);
        w.setGravity(Gravity.BOTTOM);
        w.setDimAmount(0.35f);
        d.show();
    }

    private void sendGift(JSONObject g, String toId, int count) {
        // Returns silently when disconnected or given no gift.
        if (ws == null || !ws.isOpen() || g == null) return;
        try {
            JSONObject m = new JSONObject();
            m.put("t", "gift"); m.put("id", seq++);
            m.put("giftId", g.optString("id")); m.put("count", count);
            m.put("toUserId", toId);
            // Price times count, for example 50 × 10 = 500.
            m.put("expectedCost", g.optLong("cost") * count);
            // A fresh "n" plus 32 hex characters on each send, so two taps make two distinct
            // requests.
            m.put("requestId", "n" + java.util.UUID.randomUUID().toString().replace("-", ""));  // idempotency
            ws.sendText(m.toString());
        } catch (JSONException ignored) {}
    }

    /**
     * Converts dp to pixels through Ui.dp.
     */
    private int dp(int v) { return Ui.dp(this, v); }

    /**
     * Order: stop the tick, clear alive so the pinger, reconnects and the background load stop,
     * stop the mic while the socket can still carry its closed status, close all players under the
     * lock, then close the socket.
     */
    @Override protected void onDestroy() {
        handler.removeCallbacks(speechTick);
        alive = false;
        try { App.fxFor(this).clearEntrance(); } catch (Exception ignored) {}
        if (micOn) stopMic();
        synchronized (players) { for (Voice.Player p : players.values()) p.close(); players.clear(); }
        if (ws != null) ws.close();
        super.onDestroy();
    }
}
