/*
 * Drives the profile edit screen under Robolectric against the backend started by AppTestSupport.
 * setUp registers and signs in Ann, opens ProfileActivity, waits for it to load and pauses it,
 * then builds the edit screen on top of it. One test logs out and follows the started intent into
 * a real SplashActivity, then checks that the next init request carries no uid. The other sends a
 * picture through the picker and crop results, submits a new name and email, and compares the
 * backend account, the User singleton, the resumed profile title and the colour of the stored
 * picture.
 */
package com.quarirex.sunsilkdiary.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.quarirex.sunsilkdiary.AppTestSupport;
import com.quarirex.sunsilkdiary.R;
import com.quarirex.sunsilkdiary.manager.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ProfileEditActivityTest {

    /**
     * Uid the backend assigned at registration; the edit test reads the account back by it.
     */
    private String uid;
    private ProfileEditActivity activity;
    /**
     * Kept as a controller rather than an activity so the edit test can resume it later and check
     * that its title reflects the edited name.
     */
    private ActivityController<ProfileActivity> profile;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startBackend();
        uid = AppTestSupport.register("ann@example.com", "Ann");
        AppTestSupport.signIn(uid, "Ann");
        // The profile screen is loaded and then paused, so the edit screen opens over a paused
        // profile just as it would when reached from it.
        profile = Robolectric.buildActivity(ProfileActivity.class).setup();
        AppTestSupport.waitForNoProgress();
        profile.pause();
        activity = Robolectric.buildActivity(ProfileEditActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        AppTestSupport.stopBackend();
    }

    @Test
    public void logOutResetsTheStoredUserAndOpensTheStartScreen() throws Exception {
        activity.findViewById(R.id.btnLogout).performClick();
        // assertStarted returns the started intent, so it can be replayed into a real
        // SplashActivity below.
        Intent next = AppTestSupport.assertStarted(activity, SplashActivity.class);
        assertTrue(activity.isFinishing());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, next).setup().get();
        final View btnLogin = splash.findViewById(R.id.btnLogin);
        // The main looper is idled until the login button shows, and only then is the backend's
        // init log read.
        AppTestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return btnLogin.getVisibility() == View.VISIBLE;
            }
        });
        // The first init after logout must have no uid, which shows the stored user was reset and
        // not sent again.
        assertEquals(null, AppTestSupport.backend.requests("init").get(0).get("uid"));
    }

    @Test
    public void editsNameEmailAndAPickedAndCroppedPicture() throws Exception {
        // A real 64-pixel blue PNG is written to the cache dir, so the picker result can point at
        // a file URI that the screen can decode.
        File picked = new File(activity.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            out.write(AppTestSupport.png(Color.BLUE, 64));
        }
        activity.findViewById(R.id.btnEditProfilePicture).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // The picker must be opened with request code 900 and the crop with 902; receiveResult
        // delivers each result back to the edit screen under the request it answers.
        assertEquals(900, picker.requestCode);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(902, crop.requestCode);
        // The crop intent is replayed into a real CropActivity, and the looper is idled so its
        // image is loaded before Done is pressed; its result code and intent are then handed back
        // to the edit screen.
        CropActivity cropActivity = Robolectric.buildActivity(CropActivity.class, crop.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        cropActivity.findViewById(R.id.btnDone).performClick();
        shadowOf(activity).receiveResult(crop.intent, shadowOf(cropActivity).getResultCode(), shadowOf(cropActivity).getResultIntent());

        // typeAndClick fills txtDisplayName and txtEmail in that order with the two strings, then
        // presses Done.
        AppTestSupport.typeAndClick(activity, R.id.btnDone, new int[]{R.id.txtDisplayName, R.id.txtEmail},
                "Ann Lee", "ann.lee@example.com");
        // The toast marks the completion of the update, so the backend can be read after it.
        AppTestSupport.waitForToast("Update Profile Complete");

        Map<String, String> account = AppTestSupport.backend.account(uid);
        assertEquals("Ann Lee", account.get("name"));
        assertEquals("ann.lee@example.com", account.get("email"));
        assertEquals("Ann Lee", AppTestSupport.text(activity, R.id.txtDisplayName));
        assertEquals("ann.lee@example.com", AppTestSupport.text(activity, R.id.txtEmail));
        // The singleton's profile path must equal the one the backend stored, so the uploaded
        // picture's path was copied into User.
        assertEquals(account.get("profile"), User.getInstance().userProfile.profile);
        // Resuming the paused profile screen must refresh its custom action bar title from the
        // edited profile.
        profile.resume();
        TextView title = (TextView) profile.get().getSupportActionBar().getCustomView().findViewById(R.id.txtActionBarTitle);
        assertEquals("Ann Lee", title.getText().toString());
        // The file at the new profile path is decoded, and its centre pixel is checked against
        // ranges rather than exact blue, so small colour shifts from cropping and scaling still
        // pass; the hex value serves as the failure message.
        byte[] served = AppTestSupport.backend.file(User.getInstance().userProfile.profile);
        Bitmap picture = BitmapFactory.decodeByteArray(served, 0, served.length);
        int pixel = picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2);
        assertTrue(Integer.toHexString(pixel), Color.blue(pixel) > 200 && Color.red(pixel) < 50 && Color.green(pixel) < 50);
    }
}
