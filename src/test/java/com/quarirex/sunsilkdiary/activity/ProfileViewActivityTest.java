package com.quarirex.sunsilkdiary.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarirex.sunsilkdiary.AppTestSupport;
import com.quarirex.sunsilkdiary.R;
import com.quarirex.sunsilkdiary.manager.Timeline;
import com.quarirex.sunsilkdiary.manager.User;
import com.quarirex.sunsilkdiary.model.TimelineItem;
import com.quarirex.sunsilkdiary.util.SSK;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/**
 * Another user's profile (Timeline.currentViewId): ProfileViewActivity, and the two screens of the
 * same kind, ProfileUserActivity and FeedViewActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileViewActivityTest {

    private String ann;
    private String bob;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startBackend();
        ann = AppTestSupport.register("ann@example.com", "Ann");
        bob = AppTestSupport.register("bob@example.com", "Bob");
        AppTestSupport.signIn(ann, "Ann");
        Timeline.getInstance().currentViewId = bob;
        Timeline.getInstance().currentViewName = "Bob";
    }

    @After
    public void tearDown() {
        AppTestSupport.stopBackend();
    }

    @Test
    public void showsTheUserAndFollowsAndUnfollows() throws Exception {
        AppTestSupport.post(bob, "bob's");
        AppTestSupport.post(ann, "ann's");
        ProfileViewActivity activity = Robolectric.buildActivity(ProfileViewActivity.class).setup().get();
        shown(activity, R.id.profileGridView, 1);
        assertEquals("1", text(activity, R.id.txtPostCount));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btnGalleryTag).getVisibility());
        assertImage(activity, R.drawable.btn_profile_follow_normal);

        activity.findViewById(R.id.btnFollow).performClick();
        waitFor(activity, R.id.txtFollowerCount, "1");
        assertImage(activity, R.drawable.btn_profile_unfollow_normal);
        assertTrue(AppTestSupport.backend.follows(ann, bob));
        assertEquals(bob, User.getInstance().followingList.get(0).uid);
        assertEquals(2, Timeline.getInstance().timelineFeed.size());

        activity.findViewById(R.id.btnFollow).performClick();
        waitFor(activity, R.id.txtFollowerCount, "0");
        assertImage(activity, R.drawable.btn_profile_follow_normal);
        assertFalse(AppTestSupport.backend.follows(ann, bob));
        assertTrue(User.getInstance().followingList.isEmpty());

        activity.findViewById(R.id.btnGalleryRow).performClick();
        AbsListView rows = shown(activity, R.id.profileRowView, 1);
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("Bob", ((TextView) row.findViewById(R.id.feedDisplayName)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.iconDelete).getVisibility());
    }

    @Test
    public void gridPagesTheViewedUsersPosts() throws Exception {
        AppTestSupport.post(ann, "ann's");
        for (int i = 0; i < 12; i++) {
            AppTestSupport.post(bob, "bob " + i);
        }
        Robolectric.buildActivity(ProfileViewActivity.class).setup();
        AppTestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Timeline.getInstance().timelineUserNext.isEmpty();
            }
        });
        assertEquals(12, Timeline.getInstance().timelineUser.size());
        for (Object item : Timeline.getInstance().timelineUser) {
            assertEquals(bob, ((TimelineItem) item).uid);
        }
    }

    @Test
    public void followingTwiceIsRefusedWithItsMessage() throws Exception {
        ProfileViewActivity activity = Robolectric.buildActivity(ProfileViewActivity.class).setup().get();
        shown(activity, R.id.profileGridView, 0);
        follow(ann, bob);

        activity.findViewById(R.id.btnFollow).performClick();
        waitFor(activity, R.id.txtFollowerCount, "1");
        assertTrue(ShadowToast.showedToast("You already follow Bob"));
        assertImage(activity, R.drawable.btn_profile_unfollow_normal);
    }

    @Test
    public void brandHasNoFollowButtonAndOwnIdOpensOwnProfile() throws Exception {
        Timeline.getInstance().currentViewId = "1";
        ProfileViewActivity brand = Robolectric.buildActivity(ProfileViewActivity.class).setup().get();
        shown(brand, R.id.profileGridView, 0);
        assertEquals(View.INVISIBLE, brand.findViewById(R.id.btnFollow).getVisibility());

        Timeline.getInstance().currentViewId = ann;
        ProfileViewActivity own = Robolectric.buildActivity(ProfileViewActivity.class).setup().get();
        assertEquals(ProfileActivity.class.getName(), shadowOf(own).getNextStartedActivity().getComponent().getClassName());
        assertTrue(own.isFinishing());
    }

    @Test
    public void profileUserActivityShowsTheUserAndFollows() throws Exception {
        AppTestSupport.post(bob, "bob's");
        ProfileUserActivity activity = Robolectric.buildActivity(ProfileUserActivity.class).setup().get();
        shown(activity, R.id.profileGridView, 1);
        assertEquals("1", text(activity, R.id.txtPostCount));

        activity.findViewById(R.id.btnFollow).performClick();
        waitFor(activity, R.id.txtFollowerCount, "1");
        assertImage(activity, R.drawable.btn_profile_unfollow_normal);
        assertTrue(AppTestSupport.backend.follows(ann, bob));
    }

    @Test
    public void feedViewActivityListsTheUsersPosts() throws Exception {
        AppTestSupport.post(bob, "bob's");
        AppTestSupport.post(ann, "ann's");
        FeedViewActivity activity = Robolectric.buildActivity(FeedViewActivity.class).setup().get();
        AbsListView list = shown(activity, R.id.feedList, 1);
        assertEquals(bob, ((TimelineItem) list.getAdapter().getItem(0)).uid);
    }

    /** The list the screen or its gallery fragment put in place, once it holds count items. */
    private static AbsListView shown(final Activity activity, final int id, final int count) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        AppTestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AbsListView list = (AbsListView) activity.findViewById(id);
                return list != null && list.getAdapter().getCount() == count;
            }
        });
        return (AbsListView) activity.findViewById(id);
    }

    private static void waitFor(final Activity activity, final int id, final String value) throws Exception {
        AppTestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return value.equals(text(activity, id));
            }
        });
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void assertImage(Activity activity, int drawable) {
        ImageView button = (ImageView) activity.findViewById(R.id.btnFollow);
        assertEquals(drawable, shadowOf(button.getDrawable()).getCreatedFromResId());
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
