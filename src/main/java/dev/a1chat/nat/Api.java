/*
 * REST client for the app's server, with the auth token kept in private shared preferences.
 * Callers run init once, then call(), which sends an optional JSON body with a bearer header while
 * a token is stored, parses the JSON reply and turns failures into ApiEx. A 401 reply clears the
 * stored token, so loggedIn() then turns false.
 */
package dev.a1chat.nat;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/** Tiny REST helper. */
final class Api {
    static final String BASE = "https://api.example";
    static final String HOST = "api.example";
    /**
     * Stays null until init runs, so token, setToken, loggedIn and call all need init first.
     */
    private static SharedPreferences sp;

    static void init(Context c) {
        // Repeat calls are no-ops, and the application context keeps the preferences from holding
        // an activity.
        if (sp == null) sp = c.getApplicationContext().getSharedPreferences("a1", Context.MODE_PRIVATE);
    }
    static String token() { return sp.getString("token", ""); }
    /**
     * A null token is stored as empty, which loggedIn reads as logged out.
     */
    static void setToken(String t) { sp.edit().putString("token", t == null ? "" : t).apply(); }
    static boolean loggedIn() { return token().length() > 0; }

    static class ApiEx extends Exception {
        /**
         * The HTTP status, or 0 when no reply was received.
         */
        final int code;
        ApiEx(String m, int c) { super(m); code = c; }
    }

    static JSONObject call(String method, String path, JSONObject body) throws ApiEx {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(BASE + path).openConnection();
            c.setConnectTimeout(12000);
            c.setReadTimeout(20000);
            c.setRequestMethod(method);
            c.setRequestProperty("Accept", "application/json");
            if (loggedIn()) c.setRequestProperty("Authorization", "Bearer " + token());
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                OutputStream os = c.getOutputStream();
                os.write(body.toString().getBytes("UTF-8"));
                os.close();
            }
            int code = c.getResponseCode();
            // Error replies keep their body in the error stream, which can be null, and that reads
            // as an empty body.
            InputStream is = (code >= 400) ? c.getErrorStream() : c.getInputStream();
            String s = is == null ? "" : read(is);
            JSONObject j;
            // A body that is empty or not JSON becomes an empty object, so the error lookup below
            // falls back to the generic message, e.g. code 503 gives the text carrying 503.
            try { j = s.length() == 0 ? new JSONObject() : new JSONObject(s); }
            catch (Exception e) { j = new JSONObject(); }
            if (code >= 400) {
                if (code == 401 && loggedIn()) setToken(""); // the server rejected the token
                throw new ApiEx(j.optString("error", "حصل خطأ (" + code + ")"), code);
            }
            return j;
        } catch (ApiEx e) {
            // Rethrown as is so the catch below does not replace the server's message and status.
            throw e;
        } catch (Exception e) {
            // Timeouts, I/O and any other failure all map to code 0 with one fixed message.
            throw new ApiEx("مفيش اتصال بالسيرفر، جرّب تاني", 0);
        } finally {
            if (c != null) c.disconnect();
        }
    }

    private static String read(InputStream is) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = is.read(buf)) > 0) bo.write(buf, 0, n);
        // Reads to end of stream and closes it, and the bytes are decoded as UTF-8 only once
        // complete, so multi-byte characters split across buffers stay intact.
        is.close();
        return bo.toString("UTF-8");
    }
}
