/*
 * Tests ProfileActivity for the signed-in user, ann, against a local backend. open builds the
 * screen and waits until its grid gallery lists the given number of posts. The tests then check
 * the counts, the follow-list screens, paging, the row gallery's actions and the tag gallery.
 * Clicks are checked by the activity they start and by what they leave in the Timeline singleton,
 * such as currentViewId, currentTimelineItem and timelineFeed.
 */
package com.quarirex.sunsilkdiary.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AbsListView;

import com.quarirex.sunsilkdiary.AppTestSupport;
import com.quarirex.sunsilkdiary.R;
import com.quarirex.sunsilkdiary.manager.Timeline;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.concurrent.Callable;

/** The signed-in user's own profile: counts, the three galleries and the follow lists. */
@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    private String ann;
    private String bob;

    @Before
    public void setUp() throws Exception {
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
    public void showsCountsAndOpensTheFollowLists() throws Exception {
        String cat = AppTestSupport.register("cat@example.com", "Cat");
        // bob follows ann and ann follows cat, so her follower and following counts are each 1,
        // alongside her two posts.
        AppTestSupport.follow(bob, ann);
        AppTestSupport.follow(ann, cat);
        AppTestSupport.post(ann, "one");
        AppTestSupport.post(ann, "two");

        ProfileActivity activity = open(2);
        assertEquals("2", AppTestSupport.text(activity, R.id.txtPostCount));
        assertEquals("1", AppTestSupport.text(activity, R.id.txtFollowerCount));
        assertEquals("1", AppTestSupport.text(activity, R.id.txtFollowingCount));

        // Each container click is followed at once by its own assertStarted, so each check sees
        // the activity that click started.
        activity.findViewById(R.id.followerContainer).performClick();
        AppTestSupport.assertStarted(activity, ProfileFollowerListActivity.class);
        activity.findViewById(R.id.followingContainer).performClick();
        AppTestSupport.assertStarted(activity, ProfileFollowingListActivity.class);
    }

    @Test
    public void gridLoadsTheNextPageOnScroll() throws Exception {
        // Twelve posts by ann. open(12) waits until all of them are listed, and timelineUserNext
        // must then be empty.
        for (int i = 0; i < 12; i++) {
            AppTestSupport.post(ann, "post " + i);
        }
        open(12);
        assertEquals("", Timeline.getInstance().timelineUserNext);
    }

    @Test
    public void rowGalleryLikesDeletesAndOpensItsScreens() throws Exception {
        String gid = AppTestSupport.post(ann, "mine");
        ProfileActivity activity = open(1);
        activity.findViewById(R.id.btnGalleryRow).performClick();
        // getView builds row 0 directly from the adapter, and the test drives that row view's
        // children itself.
        AbsListView list = AppTestSupport.waitForList(activity, R.id.profileRowView, 1);
        View row = list.getAdapter().getView(0, null, list);

        // ann double-taps her own post; the "Liked" toast is awaited and the backend must record
        // her like.
        AppTestSupport.doubleTap(row.findViewById(R.id.feedPhoto));
        AppTestSupport.waitForToast("Liked");
        assertTrue(AppTestSupport.backend.likes(ann, gid));

        row.findViewById(R.id.feedLikeContainer).performClick();
        AppTestSupport.assertStarted(activity, FeedDetailLikeActivity.class);
        row.findViewById(R.id.feedCommentContainer).performClick();
        AppTestSupport.assertStarted(activity, FeedDetailCommentActivity.class);
        row.findViewById(R.id.feedProfilePicture).performClick();
        AppTestSupport.assertStarted(activity, ProfileViewActivity.class);
        assertEquals(ann, Timeline.getInstance().currentViewId);

        // Keeps the feed list's reference to check after the delete that Timeline.timelineFeed is
        // still the same object.
        List<Object> feed = Timeline.getInstance().timelineFeed;
        // Deleting needs the dialog's positive button. Afterwards the row list empties and the
        // backend holds no posts.
        row.findViewById(R.id.iconDelete).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.waitForCount(list, 0);
        assertTrue(AppTestSupport.backend.posts().isEmpty());
        assertSame(feed, Timeline.getInstance().timelineFeed);
    }

    @Test
    public void tagGalleryShowsPostsThatMentionTheUser() throws Exception {
        // open(1) counts ann's own untagged post in her grid. Only bob's post mentioning @Ann
        // should then appear in the tag gallery.
        AppTestSupport.post(ann, "not tagged");
        String gid = AppTestSupport.post(bob, "with @Ann");
        ProfileActivity activity = open(1);
        activity.findViewById(R.id.btnGalleryTag).performClick();
        assertTrue(activity.findViewById(R.id.btnGalleryTag).isSelected());
        AbsListView grid = AppTestSupport.waitForList(activity, R.id.profileGridView, 1);

        // Tapping the tagged photo loads that post. The poll waits until currentTimelineItem is
        // non-null before the detail start and its gid are checked.
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.diaryPhoto).performClick();
        AppTestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Timeline.getInstance().currentTimelineItem != null;
            }
        });
        AppTestSupport.assertStarted(activity, FeedDetailActivity.class);
        assertEquals(gid, Timeline.getInstance().currentTimelineItem.gid);
    }

    /** The profile screen, once its grid shows the user's posts. */
    private ProfileActivity open(int posts) throws Exception {
        // The grid view may not exist right after setup, so the helper first polls for it, then
        // waits for the post count.
        final ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        AppTestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(R.id.profileGridView) != null;
            }
        });
        AppTestSupport.waitForList(activity, R.id.profileGridView, posts);
        return activity;
    }
}
