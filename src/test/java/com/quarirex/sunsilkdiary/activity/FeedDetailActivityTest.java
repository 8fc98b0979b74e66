/*
 * Drives FeedDetailActivity under Robolectric against a local backend that is started before each
 * test and stopped after it. Each test seeds posts, likes and comments through AppTestSupport, and
 * AppTestSupport.loadItem sets the Timeline singleton's current item, which the screen shows when
 * it is opened with an empty intent. open() waits until HttpClient reports no chained load, so the
 * assertions read views filled from the screen's own reply. Each action (double tap, comment,
 * delete) is followed by a wait on a view's text, a toast or the activity finishing, because
 * replies arrive asynchronously. The backend is then queried directly to confirm what it stored.
 */
package com.quarirex.sunsilkdiary.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.quarirex.sunsilkdiary.AppTestSupport;
import com.quarirex.sunsilkdiary.R;
import com.quarirex.sunsilkdiary.manager.Timeline;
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

import java.util.concurrent.Callable;

/** The photo detail: item, double-tap like, comments, delete and the owner's profile. */
@RunWith(RobolectricTestRunner.class)
public class FeedDetailActivityTest {

    /**
     * User ids of the two accounts that registerAnnAndBob creates: index 0 is ann and index 1 is
     * bob. They are set again in every setUp, because each test starts its own backend.
     */
    private String ann;
    private String bob;

    @Before
    public void setUp() throws Exception {
        // Started before any seeding call, so those calls have a backend to reach; tearDown stops
        // it after every test.
        AppTestSupport.startBackend();
        String[] uids = AppTestSupport.registerAnnAndBob();
        ann = uids[0];
        bob = uids[1];
    }

    @After
    public void tearDown() {
        AppTestSupport.stopBackend();
    }

    @Test
    public void showsTheItemAfterTimelineItemAndTheOwnersPictureOpensTheProfile() throws Exception {
        // One like from ann and one comment from bob make each expected total below "1". loadItem
        // runs after the seeding and sets the Timeline item that open() displays.
        String gid = AppTestSupport.post(bob, "sunset");
        AppTestSupport.like(ann, gid);
        AppTestSupport.comment(bob, gid, "first!");
        AppTestSupport.loadItem(gid);
        FeedDetailActivity activity = open();

        assertEquals("Bob", AppTestSupport.text(activity, R.id.feedDisplayName));
        // Compared with the held item's own timeago string rather than a fixed text, because the
        // label depends on when the post was made.
        assertEquals(Timeline.getInstance().currentTimelineItem.timeago, AppTestSupport.text(activity, R.id.feedCreatedTime));
        assertEquals("1", AppTestSupport.text(activity, R.id.feedLikeTotal));
        assertEquals("1", AppTestSupport.text(activity, R.id.feedCommentTotal));
        assertEquals("first!", comment(activity, 0).description);

        // The owner's picture must both start the profile screen and set Timeline.currentViewId to
        // the owner, bob.
        activity.findViewById(R.id.feedProfilePicture).performClick();
        AppTestSupport.assertStarted(activity, ProfileViewActivity.class);
        assertEquals(bob, Timeline.getInstance().currentViewId);
    }

    @Test
    public void doubleTapOnThePhotoLikesThePost() throws Exception {
        String gid = AppTestSupport.post(bob, "sunset");
        AppTestSupport.loadItem(gid);
        FeedDetailActivity activity = open();

        // The double tap acts as ann. Waiting for the like total to read "1" ensures the reply was
        // handled before the toast and the backend's record of ann's like are checked.
        AppTestSupport.doubleTap(activity.findViewById(R.id.feedPhoto));
        AppTestSupport.waitForText(activity, R.id.feedLikeTotal, "1");
        assertEquals("Liked", ShadowToast.getTextOfLatestToast());
        assertTrue(AppTestSupport.backend.likes(ann, gid));
    }

    @Test
    public void aCommentSentAppearsAtTheTopAndIsStored() throws Exception {
        String gid = AppTestSupport.post(bob, "sunset");
        AppTestSupport.comment(bob, gid, "first!");
        AppTestSupport.loadItem(gid);
        FeedDetailActivity activity = open();

        // typeAndClick fills txtCommentDetail and clicks btnComment, and the total going from 1 to
        // 2 marks the reply as handled. The screen lists the new comment at position 0, above
        // "first!". The backend holds it at index 1, after the older comment, and the input box is
        // cleared.
        AppTestSupport.typeAndClick(activity, R.id.btnComment, new int[]{R.id.txtCommentDetail}, "lovely");
        AppTestSupport.waitForText(activity, R.id.feedCommentTotal, "2");
        assertEquals("lovely", comment(activity, 0).description);
        assertEquals("first!", comment(activity, 1).description);
        assertEquals("", AppTestSupport.text(activity, R.id.txtCommentDetail));
        assertEquals("lovely", AppTestSupport.backend.comments(gid).get(1).get("message"));
    }

    @Test
    public void theOwnerDeletesThePostAndTheFeedNoLongerListsIt() throws Exception {
        // ann follows bob, so her feed holds both posts. Two items with at least one laid-out row
        // are awaited before row 0 is tapped. ann's "remove" is posted last, and the later check
        // that only "keep" remains shows that row 0 was hers.
        AppTestSupport.follow(ann, bob);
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
        // Tapping the photo records the detail intent. The feed is then paused and stopped, as
        // when another screen covers it, so that its later restart can be checked.
        AppTestSupport.tap(list.getChildAt(0).findViewById(R.id.feedPhoto));
        Intent next = shadowOf(feed.get()).getNextStartedActivity();
        feed.pause().stop();
        FeedDetailActivity activity = open(next);

        // Deleting needs confirmation. The positive button of the latest AlertDialog is clicked,
        // then the test waits for the detail screen to finish.
        activity.findViewById(R.id.iconDelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.waitForFinishing(activity);
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(1, AppTestSupport.backend.posts().size());
        assertEquals("keep", AppTestSupport.backend.posts().get(0).get("caption"));

        // Restarting the feed and draining the main looper must leave a single row, bob's, without
        // the deleted post.
        feed.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getCount());
        assertEquals("Bob", AppTestSupport.text(list.getChildAt(0), R.id.feedDisplayName));
    }

    @Test
    public void statusZeroRepliesShowTheirMessage() throws Exception {
        final String gid = AppTestSupport.post(bob, "sunset");
        AppTestSupport.like(ann, gid);
        AppTestSupport.comment(bob, gid, "first!");
        AppTestSupport.loadItem(gid);
        FeedDetailActivity activity = open();

        // ann already likes this post, so the double tap gets a status-zero reply. Its message is
        // shown as a toast and the like total stays at "1".
        AppTestSupport.doubleTap(activity.findViewById(R.id.feedPhoto));
        AppTestSupport.waitForToast("You already like this photo");
        assertEquals("1", AppTestSupport.text(activity, R.id.feedLikeTotal));

        // The post is removed on the backend by its owner, bob, while Timeline still holds the
        // item.
        AppTestSupport.call(new AppTestSupport.Request() {
            @Override
            public void send(SSK.Callback callback) {
                Timeline.getInstance().delete(bob, gid, callback);
            }
        });
        // A fresh detail screen asks for the held item again, and the backend's refusal appears as
        // a toast.
        FeedDetailActivity gone = Robolectric.buildActivity(FeedDetailActivity.class).setup().get();
        AppTestSupport.waitForToast("This post no longer exists");
        // The item as held keeps its comment.
        assertEquals("first!", comment(gone, 0).description);
    }

    /**
     * Opens the detail on Timeline's current item with an intent that has no extras.
     */
    private FeedDetailActivity open() throws Exception {
        return open(new Intent());
    }

    /** Opens the detail and waits until its timeline/item reply is handled. */
    private FeedDetailActivity open(Intent intent) throws Exception {
        // setup() runs create through resume, then the poll on isChainLoading waits for the
        // request chain that the screen started to end.
        FeedDetailActivity activity = Robolectric.buildActivity(FeedDetailActivity.class, intent).setup().get();
        AppTestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !HttpClient.getInstance().isChainLoading;
            }
        });
        return activity;
    }

    private static CommentItem comment(FeedDetailActivity activity, int position) {
        // Reads the adapter's item rather than a row view, so any position resolves whether or not
        // it is laid out. The cast assumes the comment list's adapter holds CommentItem objects.
        return (CommentItem) ((ListView) activity.findViewById(R.id.commentList)).getAdapter().getItem(position);
    }
}
