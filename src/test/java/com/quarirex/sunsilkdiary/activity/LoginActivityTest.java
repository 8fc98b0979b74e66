/*
 * Tests email login on LoginActivity against a local backend that holds one registered account,
 * with the screen built fresh before each test. logIn types into the username and password fields
 * and clicks the login button. One test checks that the feed opens with the profile loaded, the
 * other that blank and wrong input is refused.
 */
package com.quarirex.sunsilkdiary.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.quarirex.sunsilkdiary.AppTestSupport;
import com.quarirex.sunsilkdiary.R;
import com.quarirex.sunsilkdiary.manager.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private LoginActivity activity;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startBackend();
        AppTestSupport.register("ann@example.com", "Ann");
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        AppTestSupport.stopBackend();
    }

    @Test
    public void theRightPasswordOpensTheFeedWithTheProfileLoaded() throws Exception {
        logIn("ann@example.com", "secret");
        assertEquals(FeedActivity.class.getName(), AppTestSupport.waitForNextStarted(activity).getComponent().getClassName());
        assertEquals("Ann", User.getInstance().userProfile.name);
        assertEquals("ann@example.com", User.getInstance().userProfile.email);
    }

    @Test
    public void blankFieldsAreRefusedAndAWrongPasswordShowsTheServersMessage() throws Exception {
        // Blank fields are refused on the screen itself: each one gets the error "Cannot be blank"
        // and no user/login request is sent.
        logIn("", "secret");
        assertEquals("Cannot be blank", text(R.id.txtUsername).getError().toString());
        logIn("ann@example.com", "");
        assertEquals("Cannot be blank", text(R.id.txtPassword).getError().toString());
        assertEquals(0, AppTestSupport.backend.requests("user/login").size());

        // A wrong password does reach the server, whose message is shown, and no screen starts.
        logIn("ann@example.com", "wrong");
        assertEquals("Invalid email or password", AppTestSupport.waitForErrorMessage());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private EditText text(int id) {
        return (EditText) activity.findViewById(id);
    }

    /**
     * Values fill the fields in the order of the id array, email first and then password.
     */
    private void logIn(String email, String password) {
        AppTestSupport.typeAndClick(activity, R.id.btnLogin, new int[]{R.id.txtUsername, R.id.txtPassword}, email, password);
    }
}
