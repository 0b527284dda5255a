/*
 * Turns data-only push messages of two types into a fixed-text notification that opens
 * MainActivity, and forwards refreshed tokens to Push.send, which skips them while logged out.
 */
package dev.a1chat.nat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * FCM receiver. Builds the notification from data messages itself:
 * app_alert → generic new-alert text; topup_alert → new top-up request.
 * Tapping opens the app.
 */
public class PushService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) { Push.send(getApplicationContext(), token); }

    @Override
    public void onMessageReceived(RemoteMessage m) {
        Map<String, String> d = m.getData();
        if (d == null) return;
        String type = d.get("type");
        // Any other type, or a message without one, is ignored.
        if (!"app_alert".equals(type) && !"topup_alert".equals(type)) return;
        String eid = d.get("eventId");              // one notification per event

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from API 26; creating the same id again adds no duplicate.
        if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(new NotificationChannel(
                "a1alerts", "تنبيهات A1Chat", NotificationManager.IMPORTANCE_HIGH));
        }
        Intent open = new Intent(this, MainActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with UPDATE_CURRENT makes every alert share one PendingIntent;
        // FLAG_IMMUTABLE is required from API 31.
        PendingIntent pi = PendingIntent.getActivity(this, 0, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        boolean topupAdm = "topup_alert".equals(type);
        Notification.Builder nb = (Build.VERSION.SDK_INT >= 26)
            ? new Notification.Builder(this, "a1alerts")
            : new Notification.Builder(this);
        nb.setSmallIcon(getApplicationInfo().icon)
          .setContentTitle("A1Chat")
          .setContentText(topupAdm ? "طلب شحن جديد" : "عندك تنبيه جديد")
          .setContentIntent(pi)
          .setAutoCancel(true);
        // The id comes from the event id's hash, so a repeat push for the same event replaces the
        // shown notification; messages without eventId all share id 1.
        nm.notify(eid != null ? Math.abs(eid.hashCode()) : 1, nb.build());
    }
}
