package com.quarirex.sunsilkdiary.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;

import com.quarirex.sunsilkdiary.AppTestSupport;
import com.quarirex.sunsilkdiary.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @BeforeClass
    public static void pointAtAnIdlePort() {
        // The app's base URL now names a loopback port on which nothing listens in this test.
        assertTrue(AppTestSupport.PORT > 0);
    }

    @Test
    public void startsAndReportsAnUnreachableServer() throws Exception {
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNotNull(activity.getSupportActionBar());
        assertTrue(activity.findViewById(R.id.btnLogin).getVisibility() != View.VISIBLE);

        AppTestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Can't connect to server please try again later",
                org.robolectric.Shadows.shadowOf(dialog).getMessage().toString());
    }
}
