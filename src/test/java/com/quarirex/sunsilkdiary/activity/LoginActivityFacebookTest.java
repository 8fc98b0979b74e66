/*
 * Tests the Facebook button of LoginActivity, with the identity set through the system properties
 * facebook.id and facebook.email. tearDown clears both properties so they cannot leak into later
 * tests. An account linked to a Facebook id is registered first through User.register. Clicking
 * the button must then log in by that id, start FeedActivity and fill User.userProfile. When no id
 * is set, nothing starts and no login request reaches the backend.
 */
package com.quarirex.sunsilkdiary.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.quarirex.sunsilkdiary.AppTestSupport;
import com.quarirex.sunsilkdiary.R;
import com.quarirex.sunsilkdiary.manager.User;
import com.quarirex.sunsilkdiary.util.SSK;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Log in with Facebook through the sign-in stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityFacebookTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startBackend();
    }

    @After
    public void tearDown() {
        AppTestSupport.stopBackend();
        System.clearProperty("facebook.id");
        System.clearProperty("facebook.email");
    }

    @Test
    public void facebookLoginOpensTheFeed() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        JSONObject registered = AppTestSupport.call(new AppTestSupport.Request() {
            @Override
            public void send(SSK.Callback callback) {
                // The fifth argument is the Facebook id that the login later sends as fbid and
                // that facebook.id is set to.
                User.getInstance().register("fb", "cat@example.com", "secret", "Cat", "555000111", "android", "", "15", "", "", "", callback);
            }
        });
        // Resets the signed-in user to an empty uid and name, so only the Facebook login can fill
        // the profile checked below.
        AppTestSupport.signIn("", "");
        System.setProperty("facebook.id", "555000111");
        System.setProperty("facebook.email", "cat@example.com");

        login.findViewById(R.id.btnConnectFacebook).performClick();
        // The login must start FeedActivity, finish the login screen, and put the registered uid
        // and name into User.userProfile. The fbid field of the first user/login request shows
        // that it logged in by id.
        assertEquals(FeedActivity.class.getName(), AppTestSupport.waitForNextStarted(login).getComponent().getClassName());
        assertTrue(login.isFinishing());
        assertEquals(registered.getString("uid"), User.getInstance().userProfile.uid);
        assertEquals("Cat", User.getInstance().userProfile.name);
        assertEquals("555000111", AppTestSupport.backend.requests("user/login").get(0).get("fbid"));
        // Later changes of the session (the publish permission granted) log in no more.
        AppTestSupport.waitForNoPending();
        // Exactly one login request remains once all pending work has run.
        assertEquals(1, AppTestSupport.backend.requests("user/login").size());
    }

    @Test
    public void anIdentityThatSharesNoEmailLogsInByItsId() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        AppTestSupport.call(new AppTestSupport.Request() {
            @Override
            public void send(SSK.Callback callback) {
                User.getInstance().register("fb", "dan@example.com", "secret", "Dan", "555000222", "android", "", "15", "", "", "", callback);
            }
        });
        // Only the id is set, no email, yet the login still reaches Dan's account.
        System.setProperty("facebook.id", "555000222");

        login.findViewById(R.id.btnConnectFacebook).performClick();
        assertEquals(FeedActivity.class.getName(), AppTestSupport.waitForNextStarted(login).getComponent().getClassName());
        assertEquals("Dan", User.getInstance().userProfile.name);
    }

    @Test
    public void withNoFacebookIdentityTheLoginIsCancelledAndStays() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // No facebook.id property is set here. The click must start no activity, leave the login
        // screen open and send no user/login request.
        login.findViewById(R.id.btnConnectFacebook).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
        assertTrue(AppTestSupport.backend.requests("user/login").isEmpty());
    }
}
