/*
 * Stand-in for the Firebase client library (stubs/): the set-up app instance. It keeps the
 * application context that FirebaseMessaging needs.
 */
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseApp {
    private static final List<FirebaseApp> apps = new ArrayList<>();

    public final Context context;
    public final FirebaseOptions options;

    private FirebaseApp(Context c, FirebaseOptions o) { context = c.getApplicationContext(); options = o; }

    public static synchronized List<FirebaseApp> getApps(Context c) { return new ArrayList<>(apps); }

    public static synchronized FirebaseApp initializeApp(Context c, FirebaseOptions o) {
        FirebaseApp app = new FirebaseApp(c, o);
        // Initializing again replaces the app here; Firebase instead throws IllegalStateException
        // when the default app already exists.
        apps.clear();
        apps.add(app);
        return app;
    }

    public static synchronized FirebaseApp getInstance() {
        if (apps.isEmpty()) throw new IllegalStateException("FirebaseApp is not initialized");
        return apps.get(0);
    }
}
