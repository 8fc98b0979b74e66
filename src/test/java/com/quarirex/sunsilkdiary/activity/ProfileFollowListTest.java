/*
 * Checks the follower and following list screens against the test backend. setUp registers Ann,
 * Bob and Cat and signs in as Ann. Each test creates one follow, opens the list, adds a second
 * follow and pulls to refresh. The helpers wait for the adapter count, read the display name from
 * a freshly built row, and tap row 0 to check that it opens ProfileViewActivity with
 * Timeline.currentViewId set to that user.
 */
package com.quarirex.sunsilkdiary.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;

import com.quarirex.sunsilkdiary.AppTestSupport;
import com.quarirex.sunsilkdiary.R;
import com.quarirex.sunsilkdiary.manager.Timeline;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The follower and following lists: list, pull to refresh, a tap opens that user's profile. */
@RunWith(RobolectricTestRunner.class)
public class ProfileFollowListTest {

    /**
     * Uids returned by the backend at registration, used as follow arguments and expected view
     * ids.
     */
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
        // follow(a, b) makes a follow b, so here Bob becomes Ann's follower; the following test
        // uses follow(ann, bob) the other way round.
        AppTestSupport.follow(bob, ann);
        Activity activity = Robolectric.buildActivity(ProfileFollowerListActivity.class).setup().get();
        ListView list = listed(activity, R.id.followerList, 1);
        assertEquals("Bob", name(list, 0));

        AppTestSupport.follow(cat, ann);
        refresh(activity, list, 2);
        // The newer follow is listed first: Cat, added after Bob, is at position 0 and Bob moves
        // to 1.
        assertEquals("Cat", name(list, 0));
        assertEquals("Bob", name(list, 1));

        // assertOpensProfile always taps row 0, so it is given Cat, the user now at the top.
        assertOpensProfile(activity, list, cat);
    }

    @Test
    public void followingListRefreshesAndOpensAProfile() throws Exception {
        AppTestSupport.follow(ann, bob);
        Activity activity = Robolectric.buildActivity(ProfileFollowingListActivity.class).setup().get();
        ListView list = listed(activity, R.id.followingList, 1);
        assertEquals("Bob", name(list, 0));

        AppTestSupport.follow(ann, cat);
        refresh(activity, list, 2);
        assertEquals("Cat", name(list, 0));

        assertOpensProfile(activity, list, cat);
    }

    /**
     * Blocks until the adapter reports exactly count rows, then returns the list for further
     * checks.
     */
    private static ListView listed(Activity activity, int id, int count) throws Exception {
        ListView list = (ListView) activity.findViewById(id);
        AppTestSupport.waitForCount(list, count);
        return list;
    }

    /** Pulls to refresh through the listener the screen registered. */
    private static void refresh(Activity activity, ListView list, int count) throws Exception {
        SwipeRefreshLayout layout = (SwipeRefreshLayout) activity.findViewById(R.id.pullToRefreshLayout);
        AppTestSupport.pullToRefresh(layout);
        // Looks the list up again by its own id and waits for the new count after the reload.
        listed(activity, list.getId(), count);
        // The refresh spinner must have been turned off once the reload finished.
        assertFalse(layout.isRefreshing());
    }

    private static String name(ListView list, int position) {
        // Passing a null convertView makes the adapter build a new row, so the name read is the
        // one bound for that position.
        return AppTestSupport.text(list.getAdapter().getView(position, null, list), R.id.txtDisplayName);
    }

    private static void assertOpensProfile(Activity activity, ListView list, String uid) {
        list.getAdapter().getView(0, null, list).performClick();
        AppTestSupport.assertStarted(activity, ProfileViewActivity.class);
        // The tapped row's uid must have been placed in the Timeline singleton, where the profile
        // screens take their user from.
        assertEquals(uid, Timeline.getInstance().currentViewId);
    }
}
