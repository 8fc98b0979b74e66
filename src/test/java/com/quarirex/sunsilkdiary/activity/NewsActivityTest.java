package com.quarirex.sunsilkdiary.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.quarirex.sunsilkdiary.AppTestSupport;
import com.quarirex.sunsilkdiary.R;
import com.quarirex.sunsilkdiary.fragment.news.FeedActivityFragment;
import com.quarirex.sunsilkdiary.fragment.news.FeedAllFragment;
import com.quarirex.sunsilkdiary.manager.Timeline;
import com.quarirex.sunsilkdiary.manager.User;
import com.quarirex.sunsilkdiary.model.TimelineItem;
import com.quarirex.sunsilkdiary.util.SSK;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** News tab: all diaries and the activity addressed to the user, switched by the news action bar. */
@RunWith(RobolectricTestRunner.class)
public class NewsActivityTest {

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
        final String ann = AppTestSupport.register("ann@example.com", "Ann");
        final String bob = AppTestSupport.register("bob@example.com", "Bob");
        AppTestSupport.signIn(ann, "Ann");
        final String gid = AppTestSupport.post(ann, "my day");
        AppTestSupport.post(bob, "hi @Ann");
        AppTestSupport.call(new AppTestSupport.Request() {
            @Override
            public void send(SSK.Callback callback) {
                Timeline.getInstance().like(bob, gid, callback);
            }
        });
        AppTestSupport.call(new AppTestSupport.Request() {
            @Override
            public void send(SSK.Callback callback) {
                Timeline.getInstance().comment(bob, gid, "nice", callback);
            }
        });
        AppTestSupport.call(new AppTestSupport.Request() {
            @Override
            public void send(SSK.Callback callback) {
                User.getInstance().follow(bob, ann, callback);
            }
        });

        final AdapterView<?> grid = open(FeedAllFragment.class, R.id.feedAllGridView, 2);
        assertTrue(button(R.id.btnNewsAll).isSelected());
        assertEquals("hi @Ann", ((TimelineItem) grid.getItemAtPosition(0)).caption);
        assertEquals(gid, ((TimelineItem) grid.getItemAtPosition(1)).gid);
        grid.getChildAt(1).findViewById(R.id.diaryPhoto).performClick();
        assertEquals(FeedDetailActivity.class.getName(), shadowOf(news).getNextStartedActivity().getComponent().getClassName());
        assertEquals(gid, Timeline.getInstance().currentTimelineItem.gid);

        button(R.id.btnNewsActivity).performClick();
        AdapterView<?> list = open(FeedActivityFragment.class, R.id.activityList, 4);
        assertTrue(button(R.id.btnNewsActivity).isSelected());
        assertFalse(button(R.id.btnNewsAll).isSelected());
        assertEquals("Bob", text(row(list, "started following you"), R.id.txtDisplayName));
        row(list, "mentioned you: hi @Ann");
        row(list, "commented on your photo: nice");

        row(list, "started following you").findViewById(R.id.imgProfile).performClick();
        assertEquals(ProfileViewActivity.class.getName(), shadowOf(news).getNextStartedActivity().getComponent().getClassName());
        assertEquals(bob, Timeline.getInstance().currentViewId);

        Timeline.getInstance().currentTimelineItem = null;
        row(list, "liked your photo").findViewById(R.id.imgActivity).performClick();
        AppTestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Timeline.getInstance().currentTimelineItem != null;
            }
        });
        Intent next = shadowOf(news).getNextStartedActivity();
        assertEquals(FeedDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(gid, Timeline.getInstance().currentTimelineItem.gid);

        button(R.id.btnNewsAll).performClick();
        open(FeedAllFragment.class, R.id.feedAllGridView, 2);
        assertTrue(button(R.id.btnNewsAll).isSelected());
    }

    @Test
    public void activityOfAnUnknownUserIsRefusedWithItsMessageAndAnEmptyList() throws Exception {
        AppTestSupport.register("ann@example.com", "Ann");
        AppTestSupport.signIn("99", "Nobody");
        news = Robolectric.buildActivity(NewsActivity.class).setup().get();
        button(R.id.btnNewsActivity).performClick();
        AppTestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "User not found".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        AdapterView<?> list = (AdapterView<?>) news.findViewById(R.id.activityList);
        assertEquals(0, list.getCount());
        assertEquals(1, AppTestSupport.backend.requests("timeline/activity").size());
    }

    /** Waits until the container shows a page of this class whose list has count rows, laid out. */
    private AdapterView<?> open(final Class<? extends Fragment> page, final int listId, final int count) throws Exception {
        if (news == null)
            news = Robolectric.buildActivity(NewsActivity.class).setup().get();
        AppTestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment shown = news.getSupportFragmentManager().findFragmentById(R.id.container);
                AdapterView<?> list = (AdapterView<?>) news.findViewById(listId);
                return page.isInstance(shown) && list != null && list.getCount() == count && list.getChildCount() > 0;
            }
        });
        return (AdapterView<?>) news.findViewById(listId);
    }

    private View button(int id) {
        View bar = news.getSupportActionBar().getCustomView();
        assertNotNull(bar);
        return bar.findViewById(id);
    }

    /** Scrolls the list to each row in turn and returns the shown row with this description. */
    private static View row(AdapterView<?> list, String description) {
        for (int i = 0; i < list.getCount(); i++) {
            list.setSelection(i);
            shadowOf(Looper.getMainLooper()).idle();
            View shown = list.getChildAt(i - list.getFirstVisiblePosition());
            if (description.equals(text(shown, R.id.txtDescription)))
                return shown;
        }
        throw new AssertionError("no row " + description);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
