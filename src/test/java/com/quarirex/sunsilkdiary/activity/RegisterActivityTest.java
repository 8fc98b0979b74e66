/*
 * Tests email registration on RegisterActivity against the test backend, which is started in setUp
 * and stopped in tearDown. One test registers and checks that the feed opens, the backend account
 * has the name, and the User singleton holds the new uid and name. The other checks the field
 * errors for a blank name and a mismatched confirmation, which send no register request, and the
 * error message returned for an email that is already registered.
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
public class RegisterActivityTest {

    private RegisterActivity activity;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startBackend();
        activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        AppTestSupport.stopBackend();
    }

    @Test
    public void registersByEmailAndOpensTheFeed() throws Exception {
        // The helper fills the email, password, confirmation and display name fields in that
        // order, then presses Register.
        register("ann@example.com", "secret", "secret", "Ann");
        assertEquals(FeedActivity.class.getName(), AppTestSupport.waitForNextStarted(activity).getComponent().getClassName());
        // The account is found by email to learn the uid, then read again by that uid to check the
        // stored name.
        String uid = AppTestSupport.backend.account("ann@example.com").get("uid");
        assertEquals("Ann", AppTestSupport.backend.account(uid).get("name"));
        assertEquals(uid, User.getInstance().userProfile.uid);
        assertEquals("Ann", User.getInstance().userProfile.name);
    }

    @Test
    public void blankFieldsMismatchAndATakenEmailAreRefused() throws Exception {
        register("ann@example.com", "secret", "secret", "");
        assertEquals("Cannot be blank", text(R.id.txtDisplayName).getError().toString());
        // The check is case-sensitive: "secret" and "Secret" do not match.
        register("ann@example.com", "secret", "Secret", "Ann");
        assertEquals("Password & Confirm Password not match", text(R.id.txtConfirmPassword).getError().toString());
        // Neither refusal reached the backend, so both checks run on the device before any
        // request.
        assertEquals(0, AppTestSupport.backend.requests("user/register").size());

        // Registering the email directly on the backend makes the next attempt a duplicate,
        // refused by the server with its message and without opening any screen.
        AppTestSupport.register("ann@example.com", "Ann");
        register("ann@example.com", "secret", "secret", "Ann");
        assertEquals("This email is already registered", AppTestSupport.waitForErrorMessage());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private EditText text(int id) {
        return (EditText) activity.findViewById(id);
    }

    private void register(String email, String password, String confirm, String name) {
        AppTestSupport.typeAndClick(activity, R.id.btnRegister,
                new int[]{R.id.txtUsername, R.id.txtPassword, R.id.txtConfirmPassword, R.id.txtDisplayName},
                email, password, confirm, name);
    }
}
