/*
 * Tests the share flow against the test backend with Ann signed in. A red crop is placed into
 * CreateActivity, which renders a 640 by 640 capture into the SSK singleton and opens
 * ShareActivity for a result; the share screen posts it with a caption, returns RESULT_OK, and
 * CreateActivity then opens the feed showing the post. Other tests press share with no photo, hand
 * the saved capture to an installed Instagram package, run the Twitter OAuth round trip through
 * the backend's oauth pages, and link the account to a Facebook id. tearDown clears the system
 * properties the tests set.
 */
package com.quarirex.sunsilkdiary.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.ToggleButton;

import com.quarirex.sunsilkdiary.AppTestSupport;
import com.quarirex.sunsilkdiary.R;
import com.quarirex.sunsilkdiary.manager.User;
import com.quarirex.sunsilkdiary.model.FollowingItem;
import com.quarirex.sunsilkdiary.model.TimelineItem;
import com.quarirex.sunsilkdiary.util.SSK;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.Callable;

/** Share: post the composed photo, hand it to Instagram, connect Twitter and Facebook. */
@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {

    /**
     * Pairs of twitter4j property suffix and backend path: even entries are suffixes, the
     * following odd entries are paths, so "requestTokenURL" is pointed at oauth base plus
     * "request_token".
     */
    private static final String[] TWITTER_URLS = {"requestTokenURL", "request_token", "authorizationURL", "authorize",
            "accessTokenURL", "access_token", "authenticationURL", "authenticate"};

    private String ann;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startBackend();
        ann = AppTestSupport.register("ann@example.com", "Ann");
        AppTestSupport.signIn(ann, "Ann");
    }

    @After
    public void tearDown() {
        AppTestSupport.stopBackend();
        // Steps by two so only the even entries, the property suffixes, are cleared.
        for (int i = 0; i < TWITTER_URLS.length; i += 2) System.clearProperty("twitter4j.oauth." + TWITTER_URLS[i]);
        System.clearProperty("facebook.id");
        System.clearProperty("facebook.name");
    }

    @Test
    public void sharePostsTheComposedPhotoAndOpensTheFeed() throws Exception {
        String bob = AppTestSupport.register("bob@example.com", "Bob");
        AppTestSupport.follow(ann, bob);
        // Ann's following list is loaded into User through AppTestSupport.call, so the caption's
        // mention suggestions have Bob to offer.
        AppTestSupport.call(new AppTestSupport.Request() {
            @Override
            public void send(SSK.Callback callback) {
                User.getInstance().getFollowing(ann, callback);
            }
        });
        // A red photo comes back from the crop into the frame's placeholder.
        CreateActivity create = Robolectric.buildActivity(CreateActivity.class).setup().get();
        // The crop result is read from the singleton, so the bitmap is set there before
        // onActivityResult is called directly with the "crop" extra.
        SSK.getInstance().currentCropBitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        SSK.getInstance().currentCropBitmap.eraseColor(Color.RED);
        create.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("crop", "true"));
        AppTestSupport.waitForNoProgress();

        // Pressing the right action bar button composes the capture and opens the share screen.
        actionBarButton(create).performClick();
        Bitmap capture = SSK.getInstance().getCaptureToShare();
        // The 200 by 200 crop is drawn into a 640 by 640 capture, and its centre pixel at 320,320
        // must be red.
        assertEquals(640, capture.getWidth());
        assertEquals(640, capture.getHeight());
        assertEquals(Color.RED, capture.getPixel(320, 320));
        ShadowActivity.IntentForResult forShare = shadowOf(create).getNextStartedActivityForResult();
        // The share screen must be opened for a result with request code 999.
        assertEquals(999, forShare.requestCode);
        AppTestSupport.assertStarted(create, ShareActivity.class);
        final ShareActivity share = Robolectric.buildActivity(ShareActivity.class, forShare.intent).setup().get();
        ImageView preview = (ImageView) share.findViewById(R.id.imgSharePreview);
        // assertSame requires the preview to show the very Bitmap object held by the singleton.
        assertSame(capture, ((BitmapDrawable) preview.getDrawable()).getBitmap());

        // "@Bo" offers Bob from the followed users.
        final MultiAutoCompleteTextView caption = (MultiAutoCompleteTextView) share.findViewById(R.id.txtShareCaption);
        caption.append("hello @Bo");
        // Suggestions are filtered asynchronously, so the looper is idled until exactly one
        // matches.
        AppTestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return caption.getAdapter().getCount() == 1;
            }
        });
        assertEquals("Bob", ((FollowingItem) caption.getAdapter().getItem(0)).name);
        caption.setText("hello @Bob");
        ((ToggleButton) share.findViewById(R.id.togglePostToSSK)).setChecked(true);
        // Instagram is not installed: its toggle sends nothing.
        ((ToggleButton) share.findViewById(R.id.togglePostToIG)).setChecked(true);
        // Pressing share posts, and the screen then finishes.
        actionBarButton(share).performClick();
        AppTestSupport.waitForFinishing(share);

        // The first timeline/post request carries the caption, public "1", and "0" for ptw and pfb
        // because the Twitter and Facebook toggles were never turned on.
        Map<String, String> sent = AppTestSupport.backend.requests("timeline/post").get(0);
        assertEquals("hello @Bob", sent.get("caption"));
        assertEquals("1", sent.get("public"));
        assertEquals("0", sent.get("ptw"));
        assertEquals("0", sent.get("pfb"));
        // The stored file is looked up through the first post's path, and its centre pixel must
        // still be red.
        byte[] image = AppTestSupport.backend.file(AppTestSupport.backend.posts().get(0).get("path"));
        assertEquals(Color.RED, BitmapFactory.decodeByteArray(image, 0, image.length).getPixel(320, 320));
        assertEquals(Activity.RESULT_OK, shadowOf(share).getResultCode());
        // The share screen itself started no other activity.
        assertNull(shadowOf(share).getNextStartedActivity());

        // Handing the share screen's result back to CreateActivity makes it open the feed and
        // finish.
        shadowOf(create).receiveResult(forShare.intent, shadowOf(share).getResultCode(), shadowOf(share).getResultIntent());
        Intent next = AppTestSupport.assertStarted(create, FeedActivity.class);
        assertTrue(create.isFinishing());
        FeedActivity feed = Robolectric.buildActivity(FeedActivity.class, next).setup().get();
        ListView list = (ListView) feed.findViewById(R.id.feedList);
        // The feed built from that intent must list the one new post with its caption.
        AppTestSupport.waitForCount(list, 1);
        assertEquals("hello @Bob", ((TimelineItem) list.getAdapter().getItem(0)).caption);
    }

    @Test
    public void shareWithNoComposedPhotoSendsNothing() throws Exception {
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class).setup().get();
        // With no composed photo, pressing share must end without any timeline/post request.
        actionBarButton(share).performClick();
        AppTestSupport.waitForNoProgress();
        assertTrue(AppTestSupport.backend.requests("timeline/post").isEmpty());
    }

    @Test
    public void instagramGetsTheSavedCaptureWhenInstalled() throws Exception {
        // Registers the package with the shadow PackageManager, so the share screen finds
        // Instagram installed.
        PackageInfo instagram = new PackageInfo();
        instagram.packageName = "com.instagram.android";
        instagram.applicationInfo = new ApplicationInfo();
        instagram.applicationInfo.packageName = instagram.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(instagram);
        Bitmap capture = Bitmap.createBitmap(640, 640, Bitmap.Config.ARGB_8888);
        capture.eraseColor(Color.BLUE);
        // The capture is placed in the singleton directly instead of being composed through
        // CreateActivity.
        SSK.getInstance().setCaptureToShare(capture);
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class).setup().get();
        ((ToggleButton) share.findViewById(R.id.togglePostToIG)).setChecked(true);
        actionBarButton(share).performClick();
        AppTestSupport.waitForFinishing(share);

        // The hand-off must be an ACTION_SEND aimed at the Instagram package, with the capture
        // saved to a file and passed as EXTRA_STREAM.
        Intent send = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.instagram.android", send.getPackage());
        File saved = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        int pixel = BitmapFactory.decodeFile(saved.getPath()).getPixel(320, 320);
        // The decoded centre pixel is checked against near-blue ranges rather than exact
        // Color.BLUE.
        assertTrue(Color.blue(pixel) > 240 && Color.red(pixel) < 16 && Color.green(pixel) < 16);
        // The same press also stores exactly one post on the backend alongside the Instagram
        // hand-off.
        assertEquals(1, AppTestSupport.backend.posts().size());
    }

    @Test
    public void connectTwitterStoresTheAccessToken() throws Exception {
        // The oauth base is derived from the backend URL by swapping its path, so a base ending
        // "andromeda/api/" becomes one ending "oauth/".
        String oauth = AppTestSupport.backend.baseUrl().replace("andromeda/api/", "oauth/");
        // Points each twitter4j.oauth URL property at the oauth base plus its path, so the OAuth
        // calls go to the test backend.
        for (int i = 0; i < TWITTER_URLS.length; i += 2) System.setProperty("twitter4j.oauth." + TWITTER_URLS[i], oauth + TWITTER_URLS[i + 1]);
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class).setup().get();
        // The Twitter toggle stays hidden until an account is connected.
        assertEquals(View.GONE, share.findViewById(R.id.togglePostToTW).getVisibility());
        share.findViewById(R.id.btnTwitterAuth).performClick();
        Intent browser = AppTestSupport.waitForNextStarted(share);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().startsWith(oauth + "authenticate?oauth_token="));
        // The browser's own result, with no Facebook session open, is handed on harmlessly.
        shadowOf(share).receiveResult(browser, Activity.RESULT_CANCELED, null);

        // The browser signs in and is sent back to the app's callback URL.
        HttpURLConnection connection = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
        // Redirects are not followed, so the Location header can be read directly: its app scheme
        // could not be fetched over HTTP.
        connection.setInstanceFollowRedirects(false);
        String location = connection.getHeaderField("Location");
        connection.disconnect();
        assertTrue(location.startsWith("mylifemydiary://twitterauth?"));
        // The callback URL is replayed as a VIEW intent into a new ShareActivity, which finishes
        // the connection; the looper is idled until its Twitter toggle appears.
        final ShareActivity back = Robolectric.buildActivity(ShareActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(location))).setup().get();
        AppTestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return back.findViewById(R.id.togglePostToTW).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(View.GONE, back.findViewById(R.id.btnTwitterAuth).getVisibility());
        Map<String, String> account = AppTestSupport.backend.account(ann);
        // The backend account must record the connection, and its tidtw token must map to a stored
        // access token.
        assertEquals("1", account.get("connect_tw"));
        assertNotNull(AppTestSupport.backend.twitterAccess(account.get("tidtw")));
        assertEquals(1, User.getInstance().userProfile.connect_tw);
    }

    @Test
    public void connectFacebookLinksTheAccountToTheFacebookId() throws Exception {
        // Only the id and name are set; no facebook.email is given for this test.
        System.setProperty("facebook.id", "100200300");
        System.setProperty("facebook.name", "Ann Smith");
        final ShareActivity share = Robolectric.buildActivity(ShareActivity.class).setup().get();
        share.findViewById(R.id.btnFacebookAuth).performClick();
        AppTestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return share.findViewById(R.id.togglePostToFB).getVisibility() == View.VISIBLE;
            }
        });
        AppTestSupport.waitForNoProgress();
        assertEquals(View.GONE, share.findViewById(R.id.btnFacebookAuth).getVisibility());
        // After linking, the User singleton's uid becomes the Facebook id, while the user/upgrade
        // request still carried Ann's old uid.
        assertEquals("100200300", User.getInstance().userProfile.uid);
        assertEquals(ann, AppTestSupport.backend.requests("user/upgrade").get(0).get("uid"));
        // The account found under the Facebook id keeps Ann's email and records connect_fb and the
        // token derived from that id.
        Map<String, String> account = AppTestSupport.backend.account("100200300");
        assertEquals("ann@example.com", account.get("email"));
        assertEquals("1", account.get("connect_fb"));
        assertEquals("fbtoken-100200300", account.get("tidfb"));
        // Reloading the user by the new id must bring back Ann's email.
        AppTestSupport.call(new AppTestSupport.Request() {
            @Override
            public void send(SSK.Callback callback) {
                User.getInstance().load("100200300", callback);
            }
        });
        assertEquals("ann@example.com", User.getInstance().userProfile.email);
    }

    private static View actionBarButton(Activity activity) {
        // The cast means the activity must be an AppCompatActivity whose support action bar has a
        // custom view holding btnRight.
        return ((android.support.v7.app.AppCompatActivity) activity).getSupportActionBar().getCustomView().findViewById(R.id.btnRight);
    }
}
