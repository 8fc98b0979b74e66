/*
 * Tests NewsActivity, whose custom action bar holds two buttons that swap the page in its
 * container between the all-diaries grid and the activity list. open builds the activity on first
 * use and polls until the container shows the wanted fragment class and its list has the expected
 * count with rows laid out. button looks up views in the action bar's custom view, and row scrolls
 * a list to find a row by its description. The tests seed posts, a like, a comment and a follow,
 * then check the rows and that tapping them starts the right screen with the Timeline singleton
 * updated. Another test checks how a failed activity request for an unknown user is shown.
 */
package com.quarirex.sunsilkdiary.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;

import com.quarirex.sunsilkdiary.AppTestSupport;
import com.quarirex.sunsilkdiary.R;
import com.quarirex.sunsilkdiary.fragment.news.FeedActivityFragment;
import com.quarirex.sunsilkdiary.fragment.news.FeedAllFragment;
import com.quarirex.sunsilkdiary.manager.Timeline;
import com.quarirex.sunsilkdiary.model.TimelineItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/** News tab: all diaries and the activity addressed to the user, switched by the news action bar. */
@RunWith(RobolectricTestRunner.class)
public class NewsActivityTest {

    /**
     * null at the start of each test, since JUnit makes a new instance per test. It is set either
     * by open on first use or directly in a test.
     */
    private NewsActivity news;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startBackend();
    }

    @After
    public void tearDown() {
        AppTestSupport.stopBackend();
    }

    @Test
    public void switchesBetweenAllDiariesAndActivityAndOpensTheirRows() throws Exception {
        String[] uids = AppTestSupport.registerAnnAndBob();
        String ann = uids[0];
        String bob = uids[1];
        // ann's diary gets bob's like and comment, and bob also mentions ann and follows her. That
        // gives two diaries in the grid and four activity rows addressed to ann.
        String gid = AppTestSupport.post(ann, "my day");
        AppTestSupport.post(bob, "hi @Ann");
        AppTestSupport.like(bob, gid);
        AppTestSupport.comment(bob, gid, "nice");
        AppTestSupport.follow(bob, ann);

        // The all-diaries page shows first, newest first, with bob's mention at 0 and ann's post
        // at 1.
        AdapterView<?> grid = open(FeedAllFragment.class, R.id.feedAllGridView, 2);
        assertTrue(button(R.id.btnNewsAll).isSelected());
        assertEquals("hi @Ann", ((TimelineItem) grid.getItemAtPosition(0)).caption);
        assertEquals(gid, ((TimelineItem) grid.getItemAtPosition(1)).gid);
        // Tapping the photo in row 1 must set Timeline's current item to that post and start the
        // detail screen.
        grid.getChildAt(1).findViewById(R.id.diaryPhoto).performClick();
        AppTestSupport.assertStarted(news, FeedDetailActivity.class);
        assertEquals(gid, Timeline.getInstance().currentTimelineItem.gid);

        // Switching to the activity page selects its button and deselects the all-diaries button.
        button(R.id.btnNewsActivity).performClick();
        AdapterView<?> list = open(FeedActivityFragment.class, R.id.activityList, 4);
        assertTrue(button(R.id.btnNewsActivity).isSelected());
        assertFalse(button(R.id.btnNewsAll).isSelected());
        assertEquals("Bob", AppTestSupport.text(row(list, "started following you"), R.id.txtDisplayName));
        row(list, "mentioned you: hi @Ann");
        row(list, "commented on your photo: nice");

        row(list, "started following you").findViewById(R.id.imgProfile).performClick();
        AppTestSupport.assertStarted(news, ProfileViewActivity.class);
        assertEquals(bob, Timeline.getInstance().currentViewId);

        // Clearing the current item lets the poll below tell when the tap on the liked-photo row
        // has loaded the post, before the detail screen start is checked.
        Timeline.getInstance().currentTimelineItem = null;
        row(list, "liked your photo").findViewById(R.id.imgActivity).performClick();
        AppTestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Timeline.getInstance().currentTimelineItem != null;
            }
        });
        AppTestSupport.assertStarted(news, FeedDetailActivity.class);
        assertEquals(gid, Timeline.getInstance().currentTimelineItem.gid);

        // Switching back must show the grid page again with both diaries and its button selected.
        button(R.id.btnNewsAll).performClick();
        open(FeedAllFragment.class, R.id.feedAllGridView, 2);
        assertTrue(button(R.id.btnNewsAll).isSelected());
    }

    @Test
    public void activityOfAnUnknownUserIsRefusedWithItsMessageAndAnEmptyList() throws Exception {
        AppTestSupport.register("ann@example.com", "Ann");
        // Signs in as uid "99", which no registered account has. The backend's message appears as
        // a toast, the list stays empty, and exactly one timeline/activity request is made.
        AppTestSupport.signIn("99", "Nobody");
        news = Robolectric.buildActivity(NewsActivity.class).setup().get();
        button(R.id.btnNewsActivity).performClick();
        AppTestSupport.waitForToast("User not found");
        AdapterView<?> list = (AdapterView<?>) news.findViewById(R.id.activityList);
        assertEquals(0, list.getCount());
        assertEquals(1, AppTestSupport.backend.requests("timeline/activity").size());
    }

    /** Waits until the container shows a page of this class whose list has count rows, laid out. */
    private AdapterView<?> open(final Class<? extends Fragment> page, final int listId, final int count) throws Exception {
        // news is built only once per test, so later calls wait on the same activity after a
        // button click.
        if (news == null)
            news = Robolectric.buildActivity(NewsActivity.class).setup().get();
        AppTestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment shown = news.getSupportFragmentManager().findFragmentById(R.id.container);
                AdapterView<?> list = (AdapterView<?>) news.findViewById(listId);
                // Both parts of the check are needed: the container must hold the requested
                // fragment class, and its list must hold count items with at least one child laid
                // out so callers can use getChildAt.
                return page.isInstance(shown) && list != null && list.getCount() == count && list.getChildCount() > 0;
            }
        });
        return (AdapterView<?>) news.findViewById(listId);
    }

    private View button(int id) {
        // The buttons live in the action bar's custom view rather than the activity layout, so
        // they are looked up there.
        View bar = news.getSupportActionBar().getCustomView();
        assertNotNull(bar);
        return bar.findViewById(id);
    }

    /** Scrolls the list to each row in turn and returns the shown row with this description. */
    private static View row(AdapterView<?> list, String description) {
        for (int i = 0; i < list.getCount(); i++) {
            // Selecting position i scrolls it into view. After idling, its view is child i minus
            // the first visible position; for example, row 5 with row 3 first visible is child 2.
            list.setSelection(i);
            shadowOf(Looper.getMainLooper()).idle();
            View shown = list.getChildAt(i - list.getFirstVisiblePosition());
            if (description.equals(AppTestSupport.text(shown, R.id.txtDescription)))
                return shown;
        }
        // Reached only when no row's description matches exactly.
        throw new AssertionError("no row " + description);
    }
}
