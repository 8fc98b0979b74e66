/*
 * Robolectric test that a push broadcast becomes a notification. It sends the C2DM receive intent
 * with a "message" extra and idles the main looper so the receiver starts SSKGCMService. It then
 * runs the service's work itself and checks the notification that was posted.
 */
package com.quarirex.sunsilkdiary.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SSKGCMServiceTest {

    @Test
    public void aPushMessageIsShownAsANotification() {
        Application app = RuntimeEnvironment.getApplication();
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(app.getPackageName())
                .putExtra("message", "Bob commented on your diary");
        app.sendBroadcast(push);
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SSKGCMService.class.getName(), started.getComponent().getClassName());
        // The controller only creates the service, so onHandleIntent is called directly with the
        // intent that started it.
        Robolectric.buildService(SSKGCMService.class, started).create().get().onHandleIntent(started);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> notifications = shadowOf(manager).getAllNotifications();
        // Exactly one notification must be posted, with the pushed message unchanged as its
        // content text.
        assertEquals(1, notifications.size());
        assertEquals("Bob commented on your diary", shadowOf(notifications.get(0)).getContentText().toString());
    }
}
