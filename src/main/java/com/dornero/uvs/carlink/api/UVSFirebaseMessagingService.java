/*
 * Turns incoming Firebase data messages into system notifications. onMessageReceived reads the
 * data payload, and only a message whose "type" is "notification" (any letter case) with a
 * non-empty "body" reaches showNotification. showNotification builds a notification that opens
 * MainActivity, creates the channel where the OS needs one, and posts it. getIconRes picks the
 * small icon from the OS version.
 */
package com.dornero.uvs.carlink.api;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dornero.uvs.carlink.MainActivity;
import com.dornero.uvs.carlink.R;

import java.util.Map;

public class UVSFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("UVSFirebaseMessagingService", "From: " + remoteMessage.getFrom());
        // Every check is nested, so a missing payload, a missing or empty type, or another type
        // value ends the method without showing anything.
        if (remoteMessage.getData().size() > 0) {
            Map<String, String> data = remoteMessage.getData();
            if (data.containsKey("type")) {
                String type = data.get("type");
                if (!TextUtils.isEmpty(type)) {
                    if (type.equalsIgnoreCase("notification")) {
                        String title = data.get("title");
                        String body = data.get("body");
                        // Only the body is required. The title may be null, and the notification
                        // then shows just the text.
                        if (!TextUtils.isEmpty(body)) {
                            showNotification(title, body);
                        }
                    }
                }
            }
        }
        remoteMessage.getNotification();
    }

    private void showNotification(String title, String message) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 and an intent that differs only in extras make every tap open the same
        // MainActivity. CLEAR_TOP brings an existing instance forward rather than stacking a new
        // one.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_IMMUTABLE);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        String channelId = "uvs_notifications";
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(getIconRes())
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // From Android O a notification is shown only on an existing channel. Creating the channel
        // again with the same ID on each message leaves it in place rather than making a
        // duplicate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, "Notifications",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // The fixed ID 0 means each new notification replaces the one still showing, so at most
        // one is visible at a time.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    private int getIconRes() {
        // Lollipop and later get the white icon variant, and older versions get the other one.
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.ic_stat_uvs_white : R.drawable.ic_stat_uvs;
    }
}
