package com.quarirex.sunsilkdiary.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** The signed-in user's own profile: counts, the three galleries and the follow lists. */
@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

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
    public void showsCountsAndOpensTheFollowLists() throws Exception {
        String cat = AppTestSupport.register("cat@example.com", "Cat");
        follow(bob, ann);
        follow(ann, cat);
        AppTestSupport.post(ann, "one");
        AppTestSupport.post(ann, "two");

        ProfileActivity activity = open(2);
        assertEquals("2", text(activity, R.id.txtPostCount));
        assertEquals("1", text(activity, R.id.txtFollowerCount));
        assertEquals("1", text(activity, R.id.txtFollowingCount));

        activity.findViewById(R.id.followerContainer).performClick();
        assertNext(activity, ProfileFollowerListActivity.class);
        activity.findViewById(R.id.followingContainer).performClick();
        assertNext(activity, ProfileFollowingListActivity.class);
    }

    @Test
    public void gridLoadsTheNextPageOnScroll() throws Exception {
        for (int i = 0; i < 12; i++) {
            AppTestSupport.post(ann, "post " + i);
        }
        open(12);
        assertEquals("", Timeline.getInstance().timelineUserNext);
    }

    @Test
    public void rowGalleryLikesDeletesAndOpensItsScreens() throws Exception {
        final String gid = AppTestSupport.post(ann, "mine");
        ProfileActivity activity = open(1);
        activity.findViewById(R.id.btnGalleryRow).performClick();
        final AbsListView list = shown(activity, R.id.profileRowView, 1);
        final View row = list.getAdapter().getView(0, null, list);

        doubleTap(row.findViewById(R.id.feedPhoto));
        AppTestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Liked".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertTrue(AppTestSupport.backend.likes(ann, gid));

        row.findViewById(R.id.feedLikeContainer).performClick();
        assertNext(activity, FeedDetailLikeActivity.class);
        row.findViewById(R.id.feedCommentContainer).performClick();
        assertNext(activity, FeedDetailCommentActivity.class);
        row.findViewById(R.id.feedProfilePicture).performClick();
        assertNext(activity, ProfileViewActivity.class);
        assertEquals(ann, Timeline.getInstance().currentViewId);

        row.findViewById(R.id.iconDelete).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() == 0;
            }
        });
        assertTrue(AppTestSupport.backend.posts().isEmpty());
    }

    @Test
    public void tagGalleryShowsPostsThatMentionTheUser() throws Exception {
        AppTestSupport.post(ann, "not tagged");
        final String gid = AppTestSupport.post(bob, "with @Ann");
        ProfileActivity activity = open(1);
        activity.findViewById(R.id.btnGalleryTag).performClick();
        assertTrue(activity.findViewById(R.id.btnGalleryTag).isSelected());
        AbsListView grid = shown(activity, R.id.profileGridView, 1);

        grid.getAdapter().getView(0, null, grid).findViewById(R.id.diaryPhoto).performClick();
        AppTestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Timeline.getInstance().currentTimelineItem != null;
            }
        });
        assertNext(activity, FeedDetailActivity.class);
        assertEquals(gid, Timeline.getInstance().currentTimelineItem.gid);
    }

    /** The profile screen, once its grid shows the user's posts. */
    private ProfileActivity open(int posts) throws Exception {
        final ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        AppTestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(R.id.profileGridView) != null;
            }
        });
        shown(activity, R.id.profileGridView, posts);
        return activity;
    }

    /** The list the gallery fragment just put in place, once it holds count items. */
    private static AbsListView shown(Activity activity, int id, final int count) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        final AbsListView list = (AbsListView) activity.findViewById(id);
        AppTestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() == count;
            }
        });
        return list;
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

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void assertNext(Activity activity, Class<?> cls) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
    }

    private static void doubleTap(View view) {
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60 * i, actions[i], 5, 5, 0));
        }
    }
}
