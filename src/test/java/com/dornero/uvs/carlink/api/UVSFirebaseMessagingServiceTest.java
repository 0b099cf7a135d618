package com.dornero.uvs.carlink.api;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A push message of type notification becomes a notification that opens the launcher; others
 * don't.
 */
@RunWith(RobolectricTestRunner.class)
public class UVSFirebaseMessagingServiceTest {

    private static RemoteMessage message(String type, String body) {
        Bundle data = new Bundle();
        data.putString("type", type);
        data.putString("title", "CarLink");
        data.putString("body", body);
        return new RemoteMessage(data);
    }

    @Test
    public void onlyANotificationMessageWithABodyIsShown() {
        UVSFirebaseMessagingService service = Robolectric.setupService(UVSFirebaseMessagingService.class);
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

        service.onMessageReceived(message("update", "ignored"));
        service.onMessageReceived(message("notification", ""));
        assertEquals(0, shadowOf(manager).size());

        service.onMessageReceived(message("Notification", "A new version is out."));
        Notification shown = shadowOf(manager).getNotification(0);
        assertEquals("A new version is out.", shadowOf(shown).getContentText().toString());
    }
}
