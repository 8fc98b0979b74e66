package com.quarirex.sunsilkdiary.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;

import com.quarirex.sunsilkdiary.AppTestSupport;
import com.quarirex.sunsilkdiary.R;
import com.quarirex.sunsilkdiary.manager.Timeline;
import com.quarirex.sunsilkdiary.model.TimelineItem;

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
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The feed: own and followed posts, paging, refresh and the actions on an item. */
@RunWith(RobolectricTestRunner.class)
public class FeedActivityTest {

    private String ann;
    private String bob;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startBackend();
        String[] uids = AppTestSupport.registerAnnAndBob();
        ann = uids[0];
        bob = uids[1];
        AppTestSupport.follow(ann, bob);
    }

    @After
    public void tearDown() {
        AppTestSupport.stopBackend();
    }

    @Test
    public void listsOwnAndFollowedPostsNewestFirstAndPagesToTheEnd() throws Exception {
        // Carl is not followed, so his post must not appear.
        String carl = AppTestSupport.register("carl@example.com", "Carl");
        AppTestSupport.post(carl, "not followed");
        List<String> gids = new ArrayList<String>();
        for (int i = 0; i < 12; i++) {
            // Each gid is put at the front, so the list runs newest first like the feed.
            gids.add(0, AppTestSupport.post(i % 2 == 0 ? ann : bob, "post " + i));
        }
        final ListView list = open();
        waitForCount(list, 10);
        assertEquals(gids.subList(0, 10), shown(list));

        // Selecting the tenth row of the first page of 10 loads the next page, which brings the
        // other 2.
        list.setSelection(9);
        waitForCount(list, 12);
        assertEquals(gids, shown(list));
        list.setSelection(11);
        // Reaching the end of 12 with a short last page must not ask again: only two feed requests
        // are recorded, the second with p equal to "1".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(12, list.getAdapter().getCount());
        assertEquals(2, AppTestSupport.backend.requests("timeline/feed").size());
        assertEquals("1", AppTestSupport.backend.requests("timeline/feed").get(1).get("p"));
    }

    @Test
    public void pullToRefreshReloadsWithoutDuplicates() throws Exception {
        AppTestSupport.post(ann, "first");
        AppTestSupport.post(bob, "second");
        ListView list = open();
        waitForCount(list, 2);
        String gid = AppTestSupport.post(bob, "third");

        // The list's parent is the refresh layout; refreshing ends with 3 items and the new post
        // on top, with none of the first two repeated.
        final SwipeRefreshLayout swipe = (SwipeRefreshLayout) ((View) list.getParent());
        AppTestSupport.pullToRefresh(swipe);
        AppTestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !swipe.isRefreshing();
            }
        });
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(gid, shown(list).get(0));
    }

    @Test
    public void doubleTapOnThePhotoLikesThePost() throws Exception {
        String gid = AppTestSupport.post(bob, "like me");
        final ListView list = open();
        waitForCount(list, 1);

        AppTestSupport.doubleTap(row(list, 0).findViewById(R.id.feedPhoto));
        AppTestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The like total is shown as text, and the row is read again each time since the
                // list may rebuild it.
                return "1".equals(AppTestSupport.text(row(list, 0), R.id.feedLikeTotal));
            }
        });
        assertEquals("Liked", ShadowToast.getTextOfLatestToast());
        assertTrue(AppTestSupport.backend.likes(ann, gid));
    }

    @Test
    public void itemTapsOpenTheirScreens() throws Exception {
        String gid = AppTestSupport.post(bob, "open me");
        ListView list = open();
        waitForCount(list, 1);
        FeedActivity activity = (FeedActivity) list.getContext();

        AppTestSupport.tap(row(list, 0).findViewById(R.id.feedPhoto));
        AppTestSupport.assertStarted(activity, FeedDetailActivity.class);
        assertEquals(gid, Timeline.getInstance().currentTimelineItem.gid);

        // Cleared so the next check shows that the like tap sets the current item itself.
        Timeline.getInstance().currentTimelineItem = null;
        row(list, 0).findViewById(R.id.feedLikeContainer).performClick();
        AppTestSupport.assertStarted(activity, FeedDetailLikeActivity.class);
        assertEquals(gid, Timeline.getInstance().currentTimelineItem.gid);
        row(list, 0).findViewById(R.id.feedCommentContainer).performClick();
        AppTestSupport.assertStarted(activity, FeedDetailCommentActivity.class);
        row(list, 0).findViewById(R.id.feedProfilePicture).performClick();
        AppTestSupport.assertStarted(activity, ProfileViewActivity.class);
        assertEquals(bob, Timeline.getInstance().currentViewId);
    }

    @Test
    public void ownerDeletesOwnPostOnlyAndTheStandInRefusesOthers() throws Exception {
        String bobs = AppTestSupport.post(bob, "keep");
        String mine = AppTestSupport.post(ann, "remove");
        final ListView list = open();
        waitForCount(list, 2);
        // Row 0 is ann's newer post; row 1 is bob's, and it shows no delete icon.
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.iconDelete).getVisibility());

        row(list, 0).findViewById(R.id.iconDelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForCount(list, 1);
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(bobs, shown(list).get(0));
        assertEquals(1, AppTestSupport.backend.posts().size());
        assertFalse(mine.equals(AppTestSupport.backend.posts().get(0).get("gid")));

        Timeline.getInstance().delete(ann, bobs, null);
        AppTestSupport.waitForToast("Only the owner can delete this post");
        assertEquals(1, AppTestSupport.backend.posts().size());
    }

    @Test
    public void twoDeletesConfirmedTogetherRemoveBothPosts() throws Exception {
        AppTestSupport.post(ann, "one");
        AppTestSupport.post(ann, "two");
        final ListView list = open();
        waitForCount(list, 2);
        for (int i = 0; i < 2; i++) {
            // Each row view comes fresh from the adapter, and both deletes are confirmed before
            // the looper runs.
            list.getAdapter().getView(i, null, list).findViewById(R.id.iconDelete).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        AppTestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppTestSupport.backend.posts().isEmpty() && list.getAdapter().getCount() == 0;
            }
        });
    }

    @Test
    public void aReplacedFeedIsListedWhole() throws Exception {
        AppTestSupport.post(ann, "one");
        ActivityController<FeedActivity> feed = Robolectric.buildActivity(FeedActivity.class).setup();
        ListView list = (ListView) feed.get().findViewById(R.id.feedList);
        waitForCount(list, 1);
        ArrayList<Object> replaced = new ArrayList<Object>(Timeline.getInstance().timelineFeed);
        // The first item is appended again, and after pause and resume the adapter lists both
        // entries, the repeat included.
        replaced.add(replaced.get(0));
        Timeline.getInstance().timelineFeed = replaced;
        feed.pause().resume();
        assertEquals(2, list.getAdapter().getCount());
    }

    private ListView open() {
        FeedActivity activity = Robolectric.buildActivity(FeedActivity.class).setup().get();
        return (ListView) activity.findViewById(R.id.feedList);
    }

    private static void waitForCount(final ListView list, final int count) throws Exception {
        AppTestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Also waits for a laid-out row, so row() has children to return.
                return list.getAdapter().getCount() == count && list.getChildCount() > 0;
            }
        });
    }

    /** The gids of the listed items, top first. */
    private static List<String> shown(ListView list) {
        List<String> gids = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            gids.add(((TimelineItem) list.getAdapter().getItem(i)).gid);
        }
        return gids;
    }

    /** The row on screen for a position, laid out as the list shows it. */
    private static View row(ListView list, int position) {
        // Selecting and idling lays the row out; its child index is the position minus the first
        // visible position.
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }
}
