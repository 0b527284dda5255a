/*
 * Drives a sign-in or account-link round trip between the WebView, an external browser and the
 * app's server. intercept catches in-page auth links, and begin stores the verifier, state and
 * provider in private preferences before asking the server for a flow id. The browser returns
 * through the custom scheme to onIntent, which checks the state and age, then redeems the code
 * with the verifier. A sign-in token then waits in deliveryToken until deliver finds a fully
 * loaded app page and writes it to localStorage. The flags starting, redeeming and
 * deliveryInFlight allow only one attempt at a time.
 */
package dev.a1chat.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/** Runs Google, Facebook, and TikTok OAuth outside the WebView and returns only a one-time redemption code. */
final class NativeAuthReturn {
  private static final String BASE = "https://a1chat.example";
  private static final String SCHEME = "dev.example.a1chat.next";
  /**
   * Ten minutes in milliseconds; a pending record older than this is discarded at construction and
   * when a return arrives.
   */
  private static final long TTL = 10 * 60 * 1000L;
  private final Activity activity;
  private final WebView webView;
  private final SharedPreferences pending;
  private volatile boolean destroyed;
  private volatile boolean starting;
  private volatile boolean redeeming;
  private String deliveryToken;
  private boolean deliveryInFlight;

  NativeAuthReturn(Activity activity, WebView webView) {
    this.activity = activity;
    this.webView = webView;
    pending = activity.getSharedPreferences("a1_pending_external_auth", Context.MODE_PRIVATE);
    // With no stored record getLong yields 0, so the age is the whole epoch time and clearing
    // empty preferences does nothing.
    if (System.currentTimeMillis() - pending.getLong("created", 0) > TTL) {
      pending.edit().clear().apply();
    }
  }

  private static String random() {
    // 32 bytes encode to 43 URL-safe characters without padding, which is exactly the verifier
    // length onIntent requires.
    byte[] bytes = new byte[32];
    new SecureRandom().nextBytes(bytes);
    return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
  }

  private static String challenge(String verifier) throws Exception {
    // Base64url of the SHA-256 of the verifier's ASCII bytes; only the verifier itself is sent
    // later, to redeem.
    byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
    return Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
  }

  private boolean appOrigin(Uri uri) {
    // The port must be omitted (-1) or an explicit 443, so an https link on :8443 is rejected.
    return uri != null && "https".equals(uri.getScheme()) && "a1chat.example".equals(uri.getHost()) && (uri.getPort() == -1 || uri.getPort() == 443);
  }

  boolean intercept(Uri uri) {
    if (!appOrigin(uri)) return false;
    String path = uri.getPath();
    // The regex must match the whole path, so '/auth/google/' is rejected; substring(6) strips
    // '/auth/', e.g. '/auth/tiktok' gives 'tiktok'.
    if (path == null || !path.matches("/auth/(google|facebook|tiktok)")) return false;
    begin(path.substring(6), uri.getQueryParameter("token"));
    return true;
  }

  private void message(String text) {
    activity.runOnUiThread(() -> { if (!destroyed && !activity.isFinishing()) Toast.makeText(activity, text, Toast.LENGTH_LONG).show(); });
  }

  private void begin(String provider, String linkToken) {
    // A running or undelivered attempt blocks a new one, so a second tap cannot overwrite the
    // stored verifier and state.
    if (starting || redeeming || deliveryInFlight || deliveryToken != null) { message("تسجيل الدخول قيد التنفيذ"); return; }
    starting = true;
    new Thread(() -> {
      String verifier = random(), state = random();
      boolean linking = linkToken != null && !linkToken.isEmpty();
      try {
        JSONObject req = new JSONObject().put("provider", provider).put("challenge", challenge(verifier)).put("state", state).put("link", linking).put("edition", "next");
        // commit rather than apply, so the record is on disk before a flow exists; clear() also
        // drops a stale linkUserId from a previous attempt.
        if (!pending.edit().clear().putString("verifier", verifier).putString("state", state).putString("provider", provider).putBoolean("linking", linking).putLong("created", System.currentTimeMillis()).commit()) throw new Exception("pending_write_failed");
        JSONObject res = request("/api/auth/android/start", req, linkToken);
        String flow = res.optString("flowId", ""), target = res.optString("linkUserId", "");
        // The link target is checked only when linking, and redeem later compares it with the
        // userId the server reports.
        if (linking && !target.matches("[a-f0-9]{16,128}")) throw new Exception("invalid_link_target");
        if (!flow.matches("[a-f0-9]{64}")) throw new Exception("invalid_flow");
        activity.runOnUiThread(() -> {
          starting = false;
          // If the stored state no longer matches, a clear or a newer attempt replaced this
          // record, so no browser is opened.
          if (destroyed || activity.isFinishing() || !state.equals(pending.getString("state", ""))) return;
          if (linking && !pending.edit().putString("linkUserId", target).commit()) {
            pending.edit().clear().apply();
            message("تعذر حفظ محاولة الربط. حاول مرة أخرى.");
            return;
          }
          try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(BASE + "/auth/" + provider + "?android_flow=" + flow)).addCategory(Intent.CATEGORY_BROWSABLE));
          } catch (Exception error) {
            pending.edit().clear().apply();
            message("تعذر فتح متصفح آمن لتسجيل الدخول");
          }
        });
      } catch (Exception error) {
        starting = false;
        // Clears only the record this attempt wrote; a mismatch means it was never written or was
        // already replaced.
        if (state.equals(pending.getString("state", ""))) pending.edit().clear().apply();
        message("تعذر بدء تسجيل الدخول. حسابك المحفوظ لم يتغير، حاول مرة أخرى.");
      }
    }, "a1-external-auth-start").start();
  }

  void onIntent(Intent intent) {
    if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) return;
    Uri uri = intent.getData();
    // Only scheme:/auth/return with no authority and no fragment counts; anything else leaves the
    // pending record untouched.
    if (uri == null || !SCHEME.equals(uri.getScheme()) || uri.getAuthority() != null || !"/auth/return".equals(uri.getPath()) || uri.getFragment() != null) return;
    String state = pending.getString("state", "");
    // A return without the matching state is ignored silently, so the genuine return can still
    // succeed.
    if (state.isEmpty() || !state.equals(uri.getQueryParameter("state"))) return;
    long age = System.currentTimeMillis() - pending.getLong("created", 0);
    // A negative age covers a clock set back after the record was written.
    if (age < 0 || age > TTL) {
      pending.edit().clear().apply();
      message("انتهت مهلة تسجيل الدخول. حاول مرة أخرى.");
      return;
    }
    if (uri.getQueryParameter("error") != null) {
      pending.edit().clear().apply();
      message("لم يكتمل تسجيل الدخول. حسابك المحفوظ لم يتغير.");
      return;
    }
    String code = uri.getQueryParameter("code"), verifier = pending.getString("verifier", "");
    // A malformed code or verifier, or a redeem already running, leaves the record in place for a
    // valid later return.
    if (code == null || !code.matches("[a-f0-9]{64}") || !verifier.matches("[A-Za-z0-9_-]{43}") || redeeming) return;
    redeeming = true;
    new Thread(() -> {
      try {
        JSONObject res = request("/api/auth/android/redeem", new JSONObject().put("code", code).put("verifier", verifier).put("state", state), null);
        activity.runOnUiThread(() -> {
          redeeming = false;
          // A state mismatch means the attempt was cleared or replaced while the request ran, so
          // the answer is discarded.
          if (destroyed || !state.equals(pending.getString("state", ""))) return;
          String token = res.optString("token", "");
          boolean linked = pending.getBoolean("linking", false);
          // A sign-in needs a 48-hex token and no linked field; deliver may postpone the token
          // until the page loads.
          if (!linked && token.matches("[a-f0-9]{48}") && !res.has("linked")) { deliveryToken = token; deliver(); return; }
          // A link result must carry no token and must name the stored provider and user id; any
          // other shape ends as a failure.
          if (linked && !res.has("token") && pending.getString("provider", "").equals(res.optString("linked", "")) && pending.getString("linkUserId", "").equals(res.optString("userId", ""))) {
            pending.edit().clear().apply();
            webView.loadUrl(BASE);
            message("تم ربط الحساب اللي بدأت منه العملية. حسابك الحالي لم يتبدل.");
            return;
          }
          pending.edit().clear().apply();
          message("تعذر التحقق من نتيجة الدخول. حسابك المحفوظ لم يتغير.");
        });
      } catch (Exception ignored) {
        redeeming = false;
        message("تعذر استكمال الدخول. حاول الرجوع من المتصفح أو ابدأ تسجيل الدخول من جديد.");
      }
    }, "a1-external-auth-return").start();
  }

  void onPageFinished() { deliver(); }

  private void deliver() {
    // Called after redeem, on page finish and on retry; it continues only while a token waits and
    // no script is running.
    if (destroyed || activity.isFinishing() || deliveryInFlight || deliveryToken == null) return;
    // An early call while loading or off-origin is skipped; the next onPageFinished tries again.
    if (webView.getProgress() < 100 || !appOrigin(Uri.parse(webView.getUrl() == null ? "" : webView.getUrl()))) return;
    String token = deliveryToken;
    deliveryInFlight = true;
    // Stores the token in the page only if no session is already saved there.
    String script = "(function(){try{if(localStorage.getItem('a1_token'))return 'occupied';localStorage.setItem('a1_token'," + JSONObject.quote(token) + ");return localStorage.getItem('a1_token')===" + JSONObject.quote(token) + "?'saved':'failed';}catch(e){return 'failed';}})()";
    webView.evaluateJavascript(script, value -> {
      deliveryInFlight = false;
      if (destroyed || activity.isFinishing()) return;
      // evaluateJavascript returns the script's result JSON-encoded, which is why the strings are
      // compared with their quotes.
      if ("\"saved\"".equals(value)) { deliveryToken = null; pending.edit().clear().apply(); webView.loadUrl(BASE); return; }
      if ("\"occupied\"".equals(value)) { deliveryToken = null; pending.edit().clear().apply(); message("في حساب مسجل بالفعل. لم نبدّل حسابك تلقائيًا."); return; }
      // Any other result, including null, offers a retry with the same token; cancelling or
      // dismissing drops the token and the record.
      new AlertDialog.Builder(activity).setMessage("تعذر حفظ تسجيل الدخول. حسابك المحفوظ لم يتغير.").setPositiveButton("حاول تاني", (dialog, which) -> deliver()).setNegativeButton("إلغاء", (dialog, which) -> { deliveryToken = null; pending.edit().clear().apply(); }).setOnCancelListener(dialog -> { deliveryToken = null; pending.edit().clear().apply(); }).show();
    });
  }

  /**
   * Pending UI callbacks then return early; the preferences record stays until its TTL passes.
   */
  void destroy() { destroyed = true; deliveryToken = null; }

  private JSONObject request(String path, JSONObject payload, String bearer) throws Exception {
    HttpsURLConnection connection = (HttpsURLConnection) new URL(BASE + path).openConnection();
    // A 3xx answer is not followed, so it fails the status check below.
    connection.setInstanceFollowRedirects(false);
    connection.setUseCaches(false);
    connection.setConnectTimeout(15000);
    connection.setReadTimeout(20000);
    connection.setRequestMethod("POST");
    connection.setDoOutput(true);
    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
    connection.setRequestProperty("Accept", "application/json");
    connection.setRequestProperty("User-Agent", "A1Chat-Android/1.13");
    if (bearer != null && !bearer.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + bearer);
    try {
      byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
      try (OutputStream output = connection.getOutputStream()) { output.write(body); }
      if (connection.getResponseCode() != 200) throw new Exception("authentication_request_failed");
      try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
        byte[] chunk = new byte[4096];
        int size, total = 0;
        while ((size = input.read(chunk)) != -1) {
          total += size;
          // The check runs before each write, so at most 2,000,000 bytes are buffered.
          if (total > 2_000_000) throw new Exception("response_too_large");
          output.write(chunk, 0, size);
        }
        return new JSONObject(output.toString("UTF-8"));
      }
    } finally {
      connection.disconnect();
    }
  }
}
