/*
 * Stand-in for the Firebase messaging library (stubs/). getToken makes this install's token once
 * and keeps it; a new token is also handed to the app's messaging service, as the library does.
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;

public final class FirebaseMessaging {
    private static FirebaseMessaging instance;
    private final Context context;

    private FirebaseMessaging(Context c) { context = c; }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) instance = new FirebaseMessaging(FirebaseApp.getInstance().context);
        return instance;
    }

    public Task<String> getToken() {
        SharedPreferences sp = context.getSharedPreferences("firebase_messaging", Context.MODE_PRIVATE);
        String token = sp.getString("token", "");
        if (token.isEmpty()) {
            byte[] id = new byte[16], key = new byte[105];
            SecureRandom r = new SecureRandom();
            r.nextBytes(id);
            r.nextBytes(key);
            int f = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
            token = Base64.encodeToString(id, f) + ":APA91b" + Base64.encodeToString(key, f);
            sp.edit().putString("token", token).apply();
            // the app's service is the one its manifest registers for the messaging event
            String pkg = context.getPackageName();
            Intent q = new Intent(FirebaseMessagingService.MESSAGING_EVENT).setPackage(pkg);
            for (ResolveInfo ri : context.getPackageManager().queryIntentServices(q, 0)) {
                context.startService(new Intent(FirebaseMessagingService.NEW_TOKEN)
                    .setClassName(pkg, ri.serviceInfo.name).putExtra("token", token));
            }
        }
        return new Task<>(token, null);
    }
}
