package com.quarirex.sunsilkdiary.util;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.quarirex.sunsilkdiary.activity.SplashActivity;

/**
 * Handles a push message that SSKBroadcastReceiver hands over: shows it as a notification that
 * opens the app, then releases the receiver's wake lock.
 */
public class SSKGCMService extends IntentService {

    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "messages";

    public SSKGCMService() {
        super("SSKGCMService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // The text comes in the "message" extra, named after NotificationItem's field.
            String message = intent.getStringExtra("message");
            // A push without any text (such as a delivery notice) shows nothing.
            if (message != null) {
                sendNotification(message);
            }
        } finally {
            SSKBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    private void sendNotification(String message) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, SplashActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        CharSequence title = getApplicationInfo().loadLabel(getPackageManager());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setAutoCancel(true)
                .setContentIntent(contentIntent);
        Notification notification = builder.build();

        // From Android 8 a notification needs a channel, which this support library cannot set:
        // the channel is created and the notification rebuilt with it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    title, NotificationManager.IMPORTANCE_DEFAULT));
            notification = Notification.Builder.recoverBuilder(this, notification)
                    .setChannelId(CHANNEL_ID)
                    .build();
        }

        notificationManager.notify(NOTIFICATION_ID, notification);
    }
}
