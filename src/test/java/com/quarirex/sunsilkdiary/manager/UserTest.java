/*
 * Robolectric test of User.init while the server is down. The failed call must show an error
 * dialog. After the server is restarted, its RETRY button must resend the same request and hand
 * the answer to the original callback.
 */
package com.quarirex.sunsilkdiary.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;

import com.quarirex.sunsilkdiary.AppTestSupport;
import com.quarirex.sunsilkdiary.util.SSK;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.concurrent.Callable;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class UserTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startBackend();
    }

    @After
    public void tearDown() {
        AppTestSupport.stopBackend();
    }

    @Test
    public void initRetriesTheSameRequestFromItsErrorDialogWhenTheServerWasDown() throws Exception {
        // This bare Activity is SSK's current activity when init fails and its error dialog
        // appears.
        SSK.getInstance().setCurrentActivity(Robolectric.buildActivity(Activity.class).setup().get());
        String uid = AppTestSupport.register("ann@example.com", "Ann");
        AppTestSupport.signIn(uid, "Ann");
        AppTestSupport.stopBackend();

        // A one-element array lets the anonymous callback pass its reply to the test, since a
        // captured local variable cannot be reassigned.
        final JSONObject[] reply = new JSONObject[1];
        User.getInstance().init(uid, "android", "15", "gcm-token", "tw-token", "tw-secret", "fb-token", new SSK.Callback() {
            @Override
            public void doCallback(JSONObject jObject) {
                reply[0] = jObject;
            }
        });
        AlertDialog alert = AppTestSupport.waitForErrorDialog();
        assertTrue(alert.isShowing());
        // RETRY is the dialog's negative button, not its positive one.
        Button retry = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("RETRY", retry.getText().toString());

        // Restarting on AppTestSupport.PORT keeps the app's base URL valid, and the new server's
        // request log starts empty.
        AppTestSupport.backend = BackendServer.start(AppTestSupport.PORT);
        retry.performClick();
        AppTestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return reply[0] != null;
            }
        });
        // The stand-in started afresh knows no account: the retried init answers 0.
        assertEquals(0, reply[0].getInt("status"));
        // Index 0 of the new log is therefore the retried init. Its fields match init's arguments:
        // the fourth as dvtoken, the sixth as tidtwsc and the seventh as tidfb.
        Map<String, String> sent = AppTestSupport.backend.requests("init").get(0);
        assertEquals(uid, sent.get("uid"));
        assertEquals("gcm-token", sent.get("dvtoken"));
        assertEquals("tw-secret", sent.get("tidtwsc"));
        assertEquals("fb-token", sent.get("tidfb"));
    }
}
