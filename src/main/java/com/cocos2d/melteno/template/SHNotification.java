/*
 * Posts local notifications for push messages on one shared channel, which is created when first
 * needed. showNotificationRemote makes sure the channel exists and builds the notification from
 * the app icon, the title and the body. It attaches a tap intent to the launcher activity when
 * there is one, then posts the notification under the caller's id.
 */
package com.cocos2d.melteno.template;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Local notifications on the "default_channel" channel; a tap opens the app's launcher activity.
 */
public class SHNotification {
    public static final String DEFAULT_CHANNEL_ID = "default_channel";

    public static void createNotificationDefaultChannel(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created only on API 26 and up, and only when it does not exist yet, so
        // repeated calls do nothing; the app label becomes the channel's visible name.
        if (Build.VERSION.SDK_INT >= 26 && manager.getNotificationChannel(DEFAULT_CHANNEL_ID) == null) {
            CharSequence name = context.getApplicationInfo().loadLabel(context.getPackageManager());
            manager.createNotificationChannel(new NotificationChannel(DEFAULT_CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    /**
     * Posts a push message's notification under the given id; a later one with the same id replaces it.
     */
    public static void showNotificationRemote(Context context, String body, String title, int id) {
        createNotificationDefaultChannel(context);
        // Builders on API 26 and up must name a channel; older versions have no channels.
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(context, DEFAULT_CHANNEL_ID) : new Notification.Builder(context);
        // A notification needs a small icon, so an app whose icon resource is 0 falls back to a
        // system info icon.
        int icon = context.getApplicationInfo().icon;
        builder.setSmallIcon(icon != 0 ? icon : android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            // The notification id doubles as the request code, so each id gets its own
            // PendingIntent. FLAG_UPDATE_CURRENT replaces the intent of one that already exists
            // for that id. Apps targeting API 31 and later must set a mutability flag, which is
            // why FLAG_IMMUTABLE is set.
            builder.setContentIntent(PendingIntent.getActivity(context, id, launch,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, builder.build());
    }
}
