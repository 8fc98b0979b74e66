/*
 * Robolectric tests of how the splash screen starts against a local HTTP backend. Each test resets
 * the app and may start the server and seed accounts through AppTestSupport. It then builds
 * SplashActivity and waits for the outcome: an error message, a visible login button, or a started
 * FeedActivity. tearDown stops the server after each test.
 */
package com.quarirex.sunsilkdiary.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.facebook.Session;
import com.quarirex.sunsilkdiary.AppTestSupport;
import com.quarirex.sunsilkdiary.R;
import com.quarirex.sunsilkdiary.manager.User;
import com.quarirex.sunsilkdiary.util.SSK;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void setUp() {
        // A fresh app whose base URL names the tests' loopback port, where no server listens yet.
        AppTestSupport.resetApp();
    }

    @After
    public void tearDown() {
        AppTestSupport.stopBackend();
    }

    @Test
    public void startsAndReportsAnUnreachableServer() throws Exception {
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNotNull(activity.getSupportActionBar());
        // No server is listening in this test, so nothing has been answered and the login button
        // must still be hidden.
        assertTrue(activity.findViewById(R.id.btnLogin).getVisibility() != View.VISIBLE);

        // The exact wording of the unreachable-server message is compared, so any change to that
        // text in the app breaks this test.
        assertEquals("Can't connect to server please try again later", AppTestSupport.waitForErrorMessage());
    }

    @Test
    public void anUnknownUserSeesTheLoginButtonWhichOpensLogin() throws Exception {
        AppTestSupport.startBackend();
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        final View btnLogin = activity.findViewById(R.id.btnLogin);
        // The button turns visible only after the start-up calls are answered, so the test waits
        // for that instead of checking once.
        AppTestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return btnLogin.getVisibility() == View.VISIBLE;
            }
        });
        btnLogin.performClick();
        AppTestSupport.assertStarted(activity, LoginActivity.class);
    }

    @Test
    public void aStoredUserGoesOnToTheFeedAndTheNextStartReusesThePushRegistration() throws Exception {
        AppTestSupport.startBackend();
        // registerAnnAndBob returns the uids in order, Ann's first. The checks below expect the
        // app to start as Ann, with Bob as the account she follows.
        String[] uids = AppTestSupport.registerAnnAndBob();
        String ann = uids[0];
        AppTestSupport.follow(ann, uids[1]);

        final Activity first = startUntilFeed();
        AppTestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The push registration id is stored some time after the first start. Its
                // non-empty value is what the second start must send again.
                return !SSK.getInstance().getRegistrationId(first).isEmpty();
            }
        });
        String registrationId = SSK.getInstance().getRegistrationId(first);

        // The next start, as a new process has it.
        AppTestSupport.resetApp();
        startUntilFeed();
        // The server logs each init in the order it arrives. Index 1 is the second init, which
        // must carry Ann's uid and the stored registration id as dvtoken rather than a new one.
        List<Map<String, String>> inits = AppTestSupport.backend.requests("init");
        assertEquals(ann, inits.get(1).get("uid"));
        assertEquals(registrationId, inits.get(1).get("dvtoken"));
        assertEquals("ann@example.com", User.getInstance().userProfile.email);
        assertEquals("Bob", User.getInstance().followingList.get(0).name);
    }

    @Test
    public void aCachedFacebookSessionStartsTheAppOnce() throws Exception {
        AppTestSupport.startBackend();
        AppTestSupport.registerAnnAndBob();
        // The property is set only while openActiveSession runs and is cleared right after, so it
        // affects just the opening of this cached session.
        System.setProperty("facebook.id", "555000333");
        Session.openActiveSession(null, true, null);
        System.clearProperty("facebook.id");
        startUntilFeed();

        // A later change of the session, such as a permission granted, starts nothing again.
        Session.getActiveSession().requestNewPublishPermissions(new Session.NewPermissionsRequest(null, SSK.getInstance().fbPublishPermissions));
        shadowOf(Looper.getMainLooper()).idle();
        AppTestSupport.waitForNoPending();
        assertEquals(1, AppTestSupport.backend.requests("init").size());
    }

    /**
     * Fails unless the activity the splash screen starts is FeedActivity. It returns the splash
     * activity itself, which callers use as a Context.
     */
    private static Activity startUntilFeed() throws Exception {
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(FeedActivity.class.getName(), AppTestSupport.waitForNextStarted(activity).getComponent().getClassName());
        return activity;
    }
}
