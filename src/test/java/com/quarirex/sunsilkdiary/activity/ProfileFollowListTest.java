package com.quarirex.sunsilkdiary.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quarirex.sunsilkdiary.AppTestSupport;
import com.quarirex.sunsilkdiary.R;
import com.quarirex.sunsilkdiary.manager.Timeline;
import com.quarirex.sunsilkdiary.manager.User;
import com.quarirex.sunsilkdiary.util.SSK;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/** The follower and following lists: list, pull to refresh, a tap opens that user's profile. */
@RunWith(RobolectricTestRunner.class)
public class ProfileFollowListTest {

    private String ann;
    private String bob;
    private String cat;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startBackend();
        ann = AppTestSupport.register("ann@example.com", "Ann");
        bob = AppTestSupport.register("bob@example.com", "Bob");
        cat = AppTestSupport.register("cat@example.com", "Cat");
        AppTestSupport.signIn(ann, "Ann");
    }

    @After
    public void tearDown() {
        AppTestSupport.stopBackend();
    }

    @Test
    public void followerListRefreshesAndOpensAProfile() throws Exception {
        follow(bob, ann);
        Activity activity = Robolectric.buildActivity(ProfileFollowerListActivity.class).setup().get();
        ListView list = listed(activity, R.id.followerList, 1);
        assertEquals("Bob", name(list, 0));

        follow(cat, ann);
        refresh(activity, list, 2);
        assertEquals("Cat", name(list, 0));
        assertEquals("Bob", name(list, 1));

        assertOpensProfile(activity, list, cat);
    }

    @Test
    public void followingListRefreshesAndOpensAProfile() throws Exception {
        follow(ann, bob);
        Activity activity = Robolectric.buildActivity(ProfileFollowingListActivity.class).setup().get();
        ListView list = listed(activity, R.id.followingList, 1);
        assertEquals("Bob", name(list, 0));

        follow(ann, cat);
        refresh(activity, list, 2);
        assertEquals("Cat", name(list, 0));

        assertOpensProfile(activity, list, cat);
    }

    private static ListView listed(Activity activity, int id, final int count) throws Exception {
        final ListView list = (ListView) activity.findViewById(id);
        AppTestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() == count;
            }
        });
        return list;
    }

    /** Pulls to refresh through the listener the screen registered. */
    private static void refresh(Activity activity, ListView list, int count) throws Exception {
        final SwipeRefreshLayout layout = (SwipeRefreshLayout) activity.findViewById(R.id.pullToRefreshLayout);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        listed(activity, list.getId(), count);
        assertFalse(layout.isRefreshing());
    }

    private static String name(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.txtDisplayName)).getText().toString();
    }

    private static void assertOpensProfile(Activity activity, ListView list, String uid) {
        list.getAdapter().getView(0, null, list).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileViewActivity.class.getName(), next == null ? null : next.getComponent().getClassName());
        assertEquals(uid, Timeline.getInstance().currentViewId);
    }

    private static void follow(final String uid, final String fid) throws Exception {
        JSONObject reply = AppTestSupport.call(new AppTestSupport.Request() {
            @Override
            public void send(SSK.Callback callback) {
                User.getInstance().follow(uid, fid, callback);
            }
        });
        assertEquals(1, reply.getInt("status"));
    }
}
