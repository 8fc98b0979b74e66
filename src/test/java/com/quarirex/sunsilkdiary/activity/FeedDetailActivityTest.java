package com.quarirex.sunsilkdiary.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quarirex.sunsilkdiary.AppTestSupport;
import com.quarirex.sunsilkdiary.R;
import com.quarirex.sunsilkdiary.manager.Timeline;
import com.quarirex.sunsilkdiary.manager.User;
import com.quarirex.sunsilkdiary.model.CommentItem;
import com.quarirex.sunsilkdiary.util.HttpClient;
import com.quarirex.sunsilkdiary.util.SSK;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

/** The photo detail: item, double-tap like, comments, delete and the owner's profile. */
@RunWith(RobolectricTestRunner.class)
public class FeedDetailActivityTest {

    private String ann;
    private String bob;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startBackend();
        ann = AppTestSupport.register("ann@example.com", "Ann");
        bob = AppTestSupport.register("bob@example.com", "Bob");
        AppTestSupport.signIn(ann, "Ann");
    }

    @After
    public void tearDown() {
        AppTestSupport.stopBackend();
    }

    @Test
    public void showsTheItemAfterTimelineItemAndTheOwnersPictureOpensTheProfile() throws Exception {
        String gid = AppTestSupport.post(bob, "sunset");
        like(ann, gid);
        comment(bob, gid, "first!");
        item(gid);
        FeedDetailActivity activity = open();

        assertEquals("Bob", text(activity, R.id.feedDisplayName));
        assertEquals(Timeline.getInstance().currentTimelineItem.timeago, text(activity, R.id.feedCreatedTime));
        assertEquals("1", text(activity, R.id.feedLikeTotal));
        assertEquals("1", text(activity, R.id.feedCommentTotal));
        assertEquals("first!", comment(activity, 0).description);

        activity.findViewById(R.id.feedProfilePicture).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(bob, Timeline.getInstance().currentViewId);
    }

    @Test
    public void doubleTapOnThePhotoLikesThePost() throws Exception {
        String gid = AppTestSupport.post(bob, "sunset");
        item(gid);
        final FeedDetailActivity activity = open();

        doubleTap(activity.findViewById(R.id.feedPhoto));
        AppTestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "1".equals(text(activity, R.id.feedLikeTotal));
            }
        });
        assertEquals("Liked", ShadowToast.getTextOfLatestToast());
        assertTrue(AppTestSupport.backend.likes(ann, gid));
    }

    @Test
    public void aCommentSentAppearsAtTheTopAndIsStored() throws Exception {
        String gid = AppTestSupport.post(bob, "sunset");
        comment(bob, gid, "first!");
        item(gid);
        final FeedDetailActivity activity = open();

        ((EditText) activity.findViewById(R.id.txtCommentDetail)).setText("lovely");
        activity.findViewById(R.id.btnComment).performClick();
        AppTestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "2".equals(text(activity, R.id.feedCommentTotal));
            }
        });
        assertEquals("lovely", comment(activity, 0).description);
        assertEquals("first!", comment(activity, 1).description);
        assertEquals("", text(activity, R.id.txtCommentDetail));
        assertEquals("lovely", AppTestSupport.backend.comments(gid).get(1).get("message"));
    }

    @Test
    public void theOwnerDeletesThePostAndTheFeedNoLongerListsIt() throws Exception {
        AppTestSupport.call(new AppTestSupport.Request() {
            @Override
            public void send(SSK.Callback callback) {
                User.getInstance().follow(ann, bob, callback);
            }
        });
        AppTestSupport.post(bob, "keep");
        AppTestSupport.post(ann, "remove");
        ActivityController<FeedActivity> feed = Robolectric.buildActivity(FeedActivity.class).setup();
        final ListView list = (ListView) feed.get().findViewById(R.id.feedList);
        AppTestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getCount() == 2 && list.getChildCount() > 0;
            }
        });
        View photo = list.getChildAt(0).findViewById(R.id.feedPhoto);
        long now = SystemClock.uptimeMillis();
        photo.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        photo.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent next = shadowOf(feed.get()).getNextStartedActivity();
        feed.pause().stop();
        final FeedDetailActivity activity = open(next);

        activity.findViewById(R.id.iconDelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(1, AppTestSupport.backend.posts().size());
        assertEquals("keep", AppTestSupport.backend.posts().get(0).get("caption"));

        feed.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getCount());
        assertEquals("Bob", ((TextView) list.getChildAt(0).findViewById(R.id.feedDisplayName)).getText().toString());
    }

    @Test
    public void statusZeroRepliesShowTheirMessage() throws Exception {
        final String gid = AppTestSupport.post(bob, "sunset");
        like(ann, gid);
        item(gid);
        final FeedDetailActivity activity = open();

        doubleTap(activity.findViewById(R.id.feedPhoto));
        waitForToast("You already like this photo");
        assertEquals("1", text(activity, R.id.feedLikeTotal));

        AppTestSupport.call(new AppTestSupport.Request() {
            @Override
            public void send(SSK.Callback callback) {
                Timeline.getInstance().delete(bob, gid, callback);
            }
        });
        Robolectric.buildActivity(FeedDetailActivity.class).setup();
        waitForToast("This post no longer exists");
    }

    private FeedDetailActivity open() throws Exception {
        return open(new Intent());
    }

    /** Opens the detail and waits until its timeline/item reply is handled. */
    private FeedDetailActivity open(Intent intent) throws Exception {
        FeedDetailActivity activity = Robolectric.buildActivity(FeedDetailActivity.class, intent).setup().get();
        AppTestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !HttpClient.getInstance().isChainLoading;
            }
        });
        return activity;
    }

    private static void item(final String gid) throws Exception {
        AppTestSupport.call(new AppTestSupport.Request() {
            @Override
            public void send(SSK.Callback callback) {
                Timeline.getInstance().getGallery(gid, callback);
            }
        });
    }

    private static void like(final String uid, final String gid) throws Exception {
        AppTestSupport.call(new AppTestSupport.Request() {
            @Override
            public void send(SSK.Callback callback) {
                Timeline.getInstance().like(uid, gid, callback);
            }
        });
    }

    private static void comment(final String uid, final String gid, final String message) throws Exception {
        AppTestSupport.call(new AppTestSupport.Request() {
            @Override
            public void send(SSK.Callback callback) {
                Timeline.getInstance().comment(uid, gid, message, callback);
            }
        });
    }

    private static CommentItem comment(FeedDetailActivity activity, int position) {
        return (CommentItem) ((ListView) activity.findViewById(R.id.commentList)).getAdapter().getItem(position);
    }

    private static String text(FeedDetailActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void waitForToast(final String message) throws Exception {
        AppTestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return message.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    private static void doubleTap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now + 100, now + 100, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now + 100, now + 150, MotionEvent.ACTION_UP, 10, 10, 0));
    }
}
