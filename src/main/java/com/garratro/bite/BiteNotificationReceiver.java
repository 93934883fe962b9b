/*
 * Turns a fired alarm into a visible notification: the title and message come from the alarm's
 * intent extras, a channel is created first on Android 8 and later, and tapping the notification
 * starts the app again from its splash screen.
 */
package com.garratro.bite;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.garratro.xwt.R;

/**
 * Receives the alarms set by ScheduleLocalNotification and posts the notification, which opens
 * the game when tapped.
 */
public class BiteNotificationReceiver extends BroadcastReceiver
{
    private static final String CHANNEL_ID = "bite_notifications";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Either extra may be absent; getStringExtra then returns null and the notification shows
        // no title or no text.
        String title = intent.getStringExtra("extra_title");
        String message = intent.getStringExtra("extra_message");

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent gameIntent = new Intent(context, BiteSplashScreen.class);
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
        // PendingIntent, which carries no extras of its own.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, gameIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Android 8 and later drop notifications that have no channel; creating a channel
            // whose id already exists keeps the existing one, so doing this on every alarm is
            // harmless.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            nm.createNotificationChannel(channel);

            builder = new Notification.Builder(context, CHANNEL_ID);
        } else
        {
            builder = new Notification.Builder(context);
        }

        builder.setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(message)
            .setAutoCancel(true)
            .setContentIntent(contentIntent);

        // Each notification gets its own id so a new one does not replace the last.
        nm.notify((int) System.currentTimeMillis(), builder.build());
    }
}
