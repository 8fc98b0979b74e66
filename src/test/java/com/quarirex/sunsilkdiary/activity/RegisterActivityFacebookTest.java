package com.quarirex.sunsilkdiary.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.quarirex.sunsilkdiary.AppTestSupport;
import com.quarirex.sunsilkdiary.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.concurrent.Callable;

/** Register with the fields prefilled from Facebook's /me. */
@RunWith(RobolectricTestRunner.class)
public class RegisterActivityFacebookTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startBackend();
    }

    @After
    public void tearDown() {
        AppTestSupport.stopBackend();
        System.clearProperty("facebook.id");
        System.clearProperty("facebook.name");
        System.clearProperty("facebook.email");
    }

    @Test
    public void registerPrefilledFromFacebook() throws Exception {
        System.setProperty("facebook.id", "777888999");
        System.setProperty("facebook.name", "Dana Lee");
        System.setProperty("facebook.email", "dana@example.com");
        final RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        final EditText email = (EditText) register.findViewById(R.id.txtUsername);
        register.findViewById(R.id.btnConnectFacebook).performClick();
        AppTestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return email.getText().toString().equals("dana@example.com");
            }
        });
        assertEquals("Dana", ((EditText) register.findViewById(R.id.txtDisplayName)).getText().toString());

        ((EditText) register.findViewById(R.id.txtPassword)).setText("pw123");
        ((EditText) register.findViewById(R.id.txtConfirmPassword)).setText("pw123");
        register.findViewById(R.id.btnRegister).performClick();
        final Intent[] next = new Intent[1];
        AppTestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                next[0] = shadowOf(register).getNextStartedActivity();
                return next[0] != null;
            }
        });
        assertEquals(FeedActivity.class.getName(), next[0].getComponent().getClassName());
        Map<String, String> account = AppTestSupport.backend.account("dana@example.com");
        assertEquals("777888999", account.get("fbid"));
        assertEquals("fb", account.get("task"));
        assertEquals("Dana", account.get("name"));
        assertEquals("fbtoken-777888999", account.get("tidfb"));
    }
}
