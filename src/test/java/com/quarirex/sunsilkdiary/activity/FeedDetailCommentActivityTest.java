/*
 * Tests FeedDetailCommentActivity against a local backend. setUp registers two accounts, has bob
 * post once and comment once, and loads that post as Timeline's current item, so every test opens
 * the screen on a post with one stored comment. One test checks the comment list, newest first,
 * and posting a new comment. The other follows three users, waits for User.followingList to fill,
 * then types into the comment box one key at a time to check that the @mention suggestions are
 * filtered from that list.
 */
package com.quarirex.sunsilkdiary.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;

import com.quarirex.sunsilkdiary.AppTestSupport;
import com.quarirex.sunsilkdiary.R;
import com.quarirex.sunsilkdiary.manager.Timeline;
import com.quarirex.sunsilkdiary.manager.User;
import com.quarirex.sunsilkdiary.model.CommentItem;
import com.quarirex.sunsilkdiary.model.FollowingItem;
import com.quarirex.sunsilkdiary.model.TimelineItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyTypeface;

import java.util.concurrent.Callable;

/** The comments of a post: the list, posting a comment and @mention completion. */
@RunWith(RobolectricTestRunner.class)
public class FeedDetailCommentActivityTest {

    private String ann;
    private String bob;
    /**
     * Id of bob's post, shared by both tests; its one seeded comment is "first!".
     */
    private String gid;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startBackend();
        String[] uids = AppTestSupport.registerAnnAndBob();
        ann = uids[0];
        bob = uids[1];
        gid = AppTestSupport.post(bob, "sunset");
        AppTestSupport.comment(bob, gid, "first!");
        AppTestSupport.loadItem(gid);
    }

    @After
    public void tearDown() {
        AppTestSupport.stopBackend();
    }

    @Test
    public void listsTheCommentsAndPostsANewOne() throws Exception {
        // Written after the item was loaded: the screen's own load of the item lists it.
        AppTestSupport.comment(bob, gid, "second");
        // Kept so the test can check that the comments the screen fetches are not added to this
        // held object.
        TimelineItem opened = Timeline.getInstance().currentTimelineItem;
        FeedDetailCommentActivity activity = Robolectric.buildActivity(FeedDetailCommentActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.commentList);
        Adapter comments = list.getAdapter();
        // Two rows means the screen fetched the comment written after loadItem. Newest first puts
        // "second" at position 0.
        AppTestSupport.waitForCount(list, 2);
        assertEquals("second", ((CommentItem) comments.getItem(0)).description);
        // The item the screen was opened with keeps its own comments.
        assertEquals(1, opened.comment.data.size());

        // After posting, three rows are awaited: "lovely" at 0 and "first!" at 2. The backend
        // stores "lovely" third (index 2), the input is cleared, and the current item's comment
        // count becomes 3.
        AppTestSupport.typeAndClick(activity, R.id.btnComment, new int[]{R.id.txtCommentDetail}, "lovely");
        AppTestSupport.waitForCount(list, 3);
        assertEquals("lovely", ((CommentItem) comments.getItem(0)).description);
        assertEquals("first!", ((CommentItem) comments.getItem(2)).description);
        assertEquals("", AppTestSupport.text(activity, R.id.txtCommentDetail));
        assertEquals("lovely", AppTestSupport.backend.comments(gid).get(2).get("message"));
        assertEquals(3, Timeline.getInstance().currentTimelineItem.comment.count);
    }

    @Test
    public void typingAnAtOffersTheMatchingFollowedUsers() throws Exception {
        // Two of the three followed users have names starting "Car", so "@carl" matches one of
        // them and "@car" matches two.
        String carl = AppTestSupport.register("carl@example.com", "Carl");
        String cara = AppTestSupport.register("cara@example.com", "Cara");
        AppTestSupport.follow(ann, bob);
        AppTestSupport.follow(ann, carl);
        AppTestSupport.follow(ann, cara);
        FeedDetailCommentActivity activity = Robolectric.buildActivity(FeedDetailCommentActivity.class).setup().get();
        // Suggestions come from User.followingList, so typing starts only after all three followed
        // users have loaded.
        AppTestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return User.getInstance().followingList.size() == 3;
            }
        });

        final MultiAutoCompleteTextView box = (MultiAutoCompleteTextView) activity.findViewById(R.id.txtCommentDetail);
        // Reads the family name from the shadow typeface to check that the comment box uses the
        // app's bundled font file.
        assertEquals("fonts/sunsilk_nine.ttf", ((ShadowLegacyTypeface) Shadow.extract(box.getTypeface())).getFontDescription().getFamilyName());
        box.requestFocus();
        // Typed a key at a time, each key's suggestions filtered before the next, as a person types.
        for (char key : "hi @carl".toCharArray()) {
            // Each key is inserted at the cursor, then the thread sleeps 100 ms and the main
            // looper is drained. Filtering runs off the main thread and posts its results, so each
            // key's filter finishes before the next key is typed.
            box.getText().insert(box.getSelectionEnd(), String.valueOf(key));
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // After "hi @carl", only Carl is left among the adapter's items.
        AppTestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return box.getAdapter().getCount() == 1;
            }
        });
        assertEquals("Carl", ((FollowingItem) box.getAdapter().getItem(0)).name);

        // Back to "hi @car": Cara is offered again.
        box.getText().delete(box.length() - 1, box.length());
        // Removing the last character leaves "hi @car", which matches both Carl and Cara, so the
        // adapter's count rises back to 2.
        AppTestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return box.getAdapter().getCount() == 2;
            }
        });
    }
}
