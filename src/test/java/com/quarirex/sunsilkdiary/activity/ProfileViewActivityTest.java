/*
 * Exercises the screens that show another user's profile, which are built with no intent and take
 * the user to show from Timeline.currentViewId. setUp registers Ann and Bob and points the
 * singleton at Bob. Tests post through the backend, build a screen, wait for its grid or list to
 * fill, and check counts, the follow button image, backend follow state and the User and Timeline
 * singletons. Further cases cover paging, a refused second follow, the shown user kept after
 * visiting another profile, an unknown id, an id that hides the follow button, the viewer's own
 * id, and the sibling screens ProfileUserActivity and FeedViewActivity.
 */
package com.quarirex.sunsilkdiary.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.quarirex.sunsilkdiary.AppTestSupport;
import com.quarirex.sunsilkdiary.R;
import com.quarirex.sunsilkdiary.manager.Timeline;
import com.quarirex.sunsilkdiary.manager.User;
import com.quarirex.sunsilkdiary.model.TimelineItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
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
        String[] uids = AppTestSupport.registerAnnAndBob();
        ann = uids[0];
        bob = uids[1];
        // Set before any screen is built, since each screen reads the user to show from these
        // fields.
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
        // Ann also posted, yet the grid must hold one item, so only Bob's post is loaded.
        AppTestSupport.waitForList(activity, R.id.profileGridView, 1);
        assertEquals("1", AppTestSupport.text(activity, R.id.txtPostCount));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btnGalleryTag).getVisibility());
        assertImage(activity, R.drawable.btn_profile_follow_normal);

        // The first click follows: the follower count becomes 1, the button switches to the
        // unfollow image, the backend records Ann following Bob, User.followingList gains Bob, and
        // timelineFeed holds two items, matching the two posts made above.
        activity.findViewById(R.id.btnFollow).performClick();
        AppTestSupport.waitForText(activity, R.id.txtFollowerCount, "1");
        assertImage(activity, R.drawable.btn_profile_unfollow_normal);
        assertTrue(AppTestSupport.backend.follows(ann, bob));
        assertEquals(bob, User.getInstance().followingList.get(0).uid);
        assertEquals(2, Timeline.getInstance().timelineFeed.size());

        // The second click on the same button unfollows and undoes each of those changes.
        activity.findViewById(R.id.btnFollow).performClick();
        AppTestSupport.waitForText(activity, R.id.txtFollowerCount, "0");
        assertImage(activity, R.drawable.btn_profile_follow_normal);
        assertFalse(AppTestSupport.backend.follows(ann, bob));
        assertTrue(User.getInstance().followingList.isEmpty());

        // Switching to the row view lists the same post with Bob's name, and the delete icon is
        // GONE because the post is not the viewer's own.
        activity.findViewById(R.id.btnGalleryRow).performClick();
        AbsListView rows = AppTestSupport.waitForList(activity, R.id.profileRowView, 1);
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("Bob", AppTestSupport.text(row, R.id.feedDisplayName));
        assertEquals(View.GONE, row.findViewById(R.id.iconDelete).getVisibility());
    }

    @Test
    public void gridPagesTheViewedUsersPosts() throws Exception {
        AppTestSupport.post(ann, "ann's");
        // Twelve posts by Bob and one by Ann, so the grid has to fetch more than one request's
        // worth only if the page size is below twelve; the check below holds either way.
        for (int i = 0; i < 12; i++) {
            AppTestSupport.post(bob, "bob " + i);
        }
        Robolectric.buildActivity(ProfileViewActivity.class).setup();
        AppTestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // An empty timelineUserNext means no further page is left to fetch, so paging has
                // finished.
                return Timeline.getInstance().timelineUserNext.isEmpty();
            }
        });
        // Exactly Bob's 12 posts, with none of Ann's, must end up in timelineUser, so pages are
        // joined without gaps or repeats.
        assertEquals(12, Timeline.getInstance().timelineUser.size());
        for (Object item : Timeline.getInstance().timelineUser) {
            assertEquals(bob, ((TimelineItem) item).uid);
        }
    }

    @Test
    public void followingTwiceIsRefusedWithItsMessage() throws Exception {
        ProfileViewActivity activity = Robolectric.buildActivity(ProfileViewActivity.class).setup().get();
        // The screen is loaded, with no posts, before the follow is made directly on the backend,
        // so its follow button still shows the unfollowed state.
        AppTestSupport.waitForList(activity, R.id.profileGridView, 0);
        AppTestSupport.follow(ann, bob);

        // The click tries to follow again; the backend refuses it, the refusal's message is
        // toasted, and the screen still ends up showing count 1 and the unfollow image.
        activity.findViewById(R.id.btnFollow).performClick();
        AppTestSupport.waitForText(activity, R.id.txtFollowerCount, "1");
        assertTrue(ShadowToast.showedToast("You already follow Bob"));
        assertImage(activity, R.drawable.btn_profile_unfollow_normal);
    }

    @Test
    public void backFromAnotherProfileTheFollowButtonFollowsTheShownUser() throws Exception {
        String carl = AppTestSupport.register("carl@example.com", "Carl");
        ActivityController<ProfileViewActivity> shown = Robolectric.buildActivity(ProfileViewActivity.class).setup();
        AppTestSupport.waitForList(shown.get(), R.id.profileGridView, 0);
        // While this screen is stopped, a second screen for Carl changes currentViewId; the
        // resumed screen's follow must still go to Bob, the user it shows, and not to Carl.
        shown.pause().stop();
        Timeline.getInstance().currentViewId = carl;
        AppTestSupport.waitForList(Robolectric.buildActivity(ProfileViewActivity.class).setup().get(), R.id.profileGridView, 0);
        shown.restart().start().resume();

        shown.get().findViewById(R.id.btnFollow).performClick();
        AppTestSupport.waitForText(shown.get(), R.id.txtFollowerCount, "1");
        assertTrue(AppTestSupport.backend.follows(ann, bob));
        assertFalse(AppTestSupport.backend.follows(ann, carl));
    }

    @Test
    public void anUnknownUserIsReportedWithItsMessage() throws Exception {
        // No user was registered with this id; after the error toast the progress indicator must
        // also be dismissed.
        Timeline.getInstance().currentViewId = "999";
        Robolectric.buildActivity(ProfileViewActivity.class).setup();
        AppTestSupport.waitForToast("User not found");
        AppTestSupport.waitForNoProgress();
    }

    @Test
    public void brandHasNoFollowButtonAndOwnIdOpensOwnProfile() throws Exception {
        // With this id the loaded screen keeps btnFollow invisible.
        Timeline.getInstance().currentViewId = "1";
        ProfileViewActivity brand = Robolectric.buildActivity(ProfileViewActivity.class).setup().get();
        AppTestSupport.waitForList(brand, R.id.profileGridView, 0);
        assertEquals(View.INVISIBLE, brand.findViewById(R.id.btnFollow).getVisibility());

        // Viewing the signed-in user's own id opens ProfileActivity instead and finishes this
        // screen.
        Timeline.getInstance().currentViewId = ann;
        ProfileViewActivity own = Robolectric.buildActivity(ProfileViewActivity.class).setup().get();
        AppTestSupport.assertStarted(own, ProfileActivity.class);
        assertTrue(own.isFinishing());
    }

    @Test
    public void profileUserActivityShowsTheUserAndFollows() throws Exception {
        AppTestSupport.post(bob, "bob's");
        ActivityController<ProfileUserActivity> controller = Robolectric.buildActivity(ProfileUserActivity.class).setup();
        ProfileUserActivity activity = controller.get();
        AppTestSupport.waitForList(activity, R.id.profileGridView, 1);
        assertEquals("1", AppTestSupport.text(activity, R.id.txtPostCount));

        // Back from Ann's profile, a pull reloads Bob's photos.
        controller.pause().stop();
        Timeline.getInstance().currentViewId = ann;
        Robolectric.buildActivity(ProfileUserActivity.class).setup();
        AppTestSupport.waitForNoProgress();
        controller.restart().start().resume();
        // The singleton still points at Ann, who has no posts, so a grid of one item shows that
        // the pull reloaded Bob, the user this screen was opened for.
        AppTestSupport.pullToRefresh((SwipeRefreshLayout) activity.findViewById(R.id.pullToRefreshLayout));
        AppTestSupport.waitForList(activity, R.id.profileGridView, 1);

        activity.findViewById(R.id.btnFollow).performClick();
        AppTestSupport.waitForText(activity, R.id.txtFollowerCount, "1");
        assertImage(activity, R.drawable.btn_profile_unfollow_normal);
        assertTrue(AppTestSupport.backend.follows(ann, bob));
    }

    @Test
    public void feedViewActivityListsTheUsersPosts() throws Exception {
        AppTestSupport.post(bob, "bob's");
        AppTestSupport.post(ann, "ann's");
        // Ann also posted, but the list's first item must be Bob's post, the viewed user's.
        FeedViewActivity activity = Robolectric.buildActivity(FeedViewActivity.class).setup().get();
        AbsListView list = AppTestSupport.waitForList(activity, R.id.feedList, 1);
        assertEquals(bob, ((TimelineItem) list.getAdapter().getItem(0)).uid);
    }

    /**
     * Compares the resource id the follow button's drawable was created from, read through its
     * Robolectric shadow.
     */
    private static void assertImage(Activity activity, int drawable) {
        ImageView button = (ImageView) activity.findViewById(R.id.btnFollow);
        assertEquals(drawable, shadowOf(button.getDrawable()).getCreatedFromResId());
    }
}
