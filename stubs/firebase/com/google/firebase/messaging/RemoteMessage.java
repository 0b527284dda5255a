/* Stand-in for the Firebase messaging library (stubs/): a delivered message's data payload. */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Map<String, String> data = new HashMap<>();

    public RemoteMessage(Bundle extras) {
        if (extras != null) for (String k : extras.keySet()) {
            Object v = extras.get(k);
            if (v instanceof String) data.put(k, (String) v);
        }
    }

    public Map<String, String> getData() { return data; }
}
