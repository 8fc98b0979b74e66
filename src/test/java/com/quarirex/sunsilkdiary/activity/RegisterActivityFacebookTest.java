/*
 * Registers through the Facebook button after setting the facebook.id, facebook.name and
 * facebook.email system properties, which tearDown clears again. The test waits for the email
 * field to be prefilled, checks the display name, types matching passwords, and checks that the
 * feed opens and the backend account holds the Facebook id, the fb task, the name and the token.
 */
package com.quarirex.sunsilkdiary.activity;

import static org.junit.Assert.assertEquals;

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
        // The properties are JVM-wide, so they are cleared to keep them from reaching later tests.
        System.clearProperty("facebook.id");
        System.clearProperty("facebook.name");
        System.clearProperty("facebook.email");
    }

    @Test
    public void registerPrefilledFromFacebook() throws Exception {
        System.setProperty("facebook.id", "777888999");
        System.setProperty("facebook.name", "Dana Lee");
        System.setProperty("facebook.email", "dana@example.com");
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        final EditText email = (EditText) register.findViewById(R.id.txtUsername);
        register.findViewById(R.id.btnConnectFacebook).performClick();
        // The prefill arrives asynchronously, so the looper is idled until the email field holds
        // the value.
        AppTestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return email.getText().toString().equals("dana@example.com");
            }
        });
        // Only "Dana" from "Dana Lee" must land in the display name field.
        assertEquals("Dana", AppTestSupport.text(register, R.id.txtDisplayName));

        AppTestSupport.typeAndClick(register, R.id.btnRegister, new int[]{R.id.txtPassword, R.id.txtConfirmPassword},
                "pw123", "pw123");
        // waitForNextStarted returns the next started intent, whose target must be FeedActivity.
        assertEquals(FeedActivity.class.getName(), AppTestSupport.waitForNextStarted(register).getComponent().getClassName());
        Map<String, String> account = AppTestSupport.backend.account("dana@example.com");
        assertEquals("777888999", account.get("fbid"));
        assertEquals("fb", account.get("task"));
        assertEquals("Dana", account.get("name"));
        // The stored token is "fbtoken-" followed by the Facebook id, here fbtoken-777888999.
        assertEquals("fbtoken-777888999", account.get("tidfb"));
    }
}
