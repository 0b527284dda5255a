/*
 * Registers this device's push token with the server for the logged-in user, and removes it on
 * request. register asks Firebase for the current token and hands it to send, which stores it and
 * posts it with a per-install binding id. unregister later reads the stored token and posts it to
 * the unregister endpoint. Both values live in the "a1push" preferences, and every failure is
 * swallowed.
 */
package dev.a1chat.nat;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import java.security.SecureRandom;

import org.json.JSONObject;

/** A1Chat push registration via FCM. */
final class Push {

    /** Initializes Firebase with the app's options if not done yet. */
    static void init(Context c) {
        try {
            // Initializes only when no Firebase app exists yet, so repeat calls do nothing.
            if (FirebaseApp.getApps(c).isEmpty()) {
                FirebaseApp.initializeApp(c, new FirebaseOptions.Builder()
                    .setProjectId("YOUR_PROJECT_ID")
                    .setApplicationId("YOUR_APPLICATION_ID")
                    .setApiKey("YOUR_API_KEY")
                    .setGcmSenderId("YOUR_GCM_SENDER_ID")
                    .build());
            }
        } catch (Throwable ignored) {}
    }

    private static String binding(Context c) {
        SharedPreferences sp = c.getApplicationContext().getSharedPreferences("a1push", Context.MODE_PRIVATE);
        String b = sp.getString("binding", "");
        // A missing value reads as empty, so the first call, or any stored value under 16 chars,
        // creates and persists a new 32-char id of lowercase letters and digits; later calls reuse
        // it.
        if (b.length() < 16) {
            SecureRandom r = new SecureRandom();
            StringBuilder sb = new StringBuilder();
            String chs = "abcdefghijklmnopqrstuvwxyz0123456789";
            for (int i = 0; i < 32; i++) sb.append(chs.charAt(r.nextInt(chs.length())));
            b = sb.toString();
            sp.edit().putString("binding", b).apply();
        }
        return b;
    }

    /** Fetch the FCM token and register it with the server (per-user binding). */
    static void register(Context c) {
        final Context app = c.getApplicationContext();
        try {
            Api.init(app);
            // Nothing is registered while logged out.
            if (!Api.loggedIn()) return;
            init(app);
            // The token arrives asynchronously; a failed task or null result ends registration
            // silently.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                if (!task.isSuccessful() || task.getResult() == null) return;
                send(app, task.getResult());
            });
        } catch (Throwable ignored) {}
    }

    static void send(Context c, final String token) {
        // Runs off the caller's thread because Api.call blocks on the network; login is checked
        // again since onNewToken also calls here.
        new Thread(() -> {
            try {
                Api.init(c);
                if (!Api.loggedIn()) return;
                // Saved before the POST, so unregister finds the token even when this request
                // fails.
                c.getSharedPreferences("a1push", Context.MODE_PRIVATE).edit().putString("token", token).apply();
                Api.call("POST", "/api/me/push/register", new JSONObject()
                    .put("token", token).put("bindingId", binding(c)));
            } catch (Throwable ignored) {}
        }).start();
    }

    /** Drop this device's FCM token server-side; waits up to 3 seconds. */
    static void unregister(Context c) {
        final String token = c.getSharedPreferences("a1push", Context.MODE_PRIVATE).getString("token", "");
        // Also returns when no token was ever saved, since the default is empty.
        if (token.length() < 60) return;
        Api.token();
        Thread t = new Thread(() -> {
            try {
                Api.call("POST", "/api/me/push/unregister", new JSONObject()
                    .put("token", token).put("bindingId", binding(c)));
            } catch (Throwable ignored) {}
        });
        t.start();
        // The caller waits at most 3000 ms; after a timeout the request keeps running in the
        // background.
        try { t.join(3000); } catch (InterruptedException ignored) {}
    }
}
