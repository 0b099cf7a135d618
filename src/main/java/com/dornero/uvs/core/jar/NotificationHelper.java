package com.dornero.uvs.core.jar;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;

import com.dornero.uvs.carlink.R;

/**
 * Posts ongoing notification 1000 using a title string and an icon taken from another package's
 * resources. shown is set only after success, so hideNotification does nothing if showing failed.
 */
public class NotificationHelper {
    boolean shown = false;
    Context context;
    public NotificationHelper(Context context) {
        this.context = context;
    }

    NotificationManager manager;
    Notification.Builder builder;

    public void showNotification(String packageName) {

        PackageManager pm = context.getPackageManager();
        try {
            // A missing package or resource is logged and nothing is shown. getIdentifier returns
            // 0 for an unknown name, and the lookup with that id throws
            // Resources.NotFoundException.
            Resources res = pm.getResourcesForApplication(packageName);
            int nNotificationTitleStr = res.getIdentifier("plugin1_notification_string", "string", packageName);
            String strNotificationTitle = res.getString(nNotificationTitleStr);

            int iResId = res.getIdentifier("ic_uvsservice", "drawable", packageName);
            Drawable dr = res.getDrawable(iResId);
            // The icon must be a BitmapDrawable. Any other type throws ClassCastException, which
            // is not caught here.
            Bitmap bitmap = ((BitmapDrawable) dr).getBitmap();
            manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification noti = new Notification.Builder(context, "uvsservice")
                        .setSmallIcon(R.drawable.ic_stat_uvs)
                        .setLargeIcon(bitmap)
                        .setContentTitle("Plug-in 1")
                        .setContentText(strNotificationTitle)
                        .setOngoing(true)
                        .build();

                // On Android O and later, a notification is not shown unless its channel exists,
                // so the channel is created before notify().
                createChannel(context,"uvsservice");
                manager.notify(1000, noti);
            } else {
                builder = new Notification.Builder(context);
                builder.setSmallIcon(R.drawable.ic_stat_uvs);
                builder.setLargeIcon(bitmap);
                builder.setContentTitle("Plug-in 1");
                builder.setContentText(strNotificationTitle);
                // The pre-O path requires the context to be a Service, because it starts the
                // foreground state with the same id 1000.
                Service s = (Service) context;
                s.startForeground(1000, builder.getNotification());

                manager.notify(1000, builder.getNotification());
            }
            shown = true;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("EntryNotification", e.toString());
        } catch (Resources.NotFoundException e) {
            Log.e("EntryNotification", e.toString());
        }
    }
    private void createChannel(Context context, String id) {
        String name = "uvsService";
        String description = "uvsService";
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel mChannel = new NotificationChannel(id, name, importance);
        mChannel.setDescription(description);
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(mChannel);
    }

    // remove notification
    public void hideNotification() {
        if(shown) {
            manager.cancel(1000);
            // stopForeground runs only before O, because only that path called startForeground.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                Service s = (Service) context;
                s.stopForeground(true);
            }
        }
    }
}
