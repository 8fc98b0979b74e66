/*
 * Checks that FeedDetailLikeActivity lists who liked the current Timeline item. ann signs in and
 * posts, the post is loaded as the current item, then bob and carl like it, and the screen is
 * opened with no intent extras.
 */
package com.quarirex.sunsilkdiary.activity;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.quarirex.sunsilkdiary.AppTestSupport;
import com.quarirex.sunsilkdiary.R;
import com.quarirex.sunsilkdiary.model.LikeItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Who liked a post. */
@RunWith(RobolectricTestRunner.class)
public class FeedDetailLikeActivityTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startBackend();
    }

    @After
    public void tearDown() {
        AppTestSupport.stopBackend();
    }

    @Test
    public void listsWhoLiked() throws Exception {
        String ann = AppTestSupport.register("ann@example.com", "Ann");
        String bob = AppTestSupport.register("bob@example.com", "Bob");
        String carl = AppTestSupport.register("carl@example.com", "Carl");
        AppTestSupport.signIn(ann, "Ann");
        String gid = AppTestSupport.post(ann, "sunset");
        AppTestSupport.loadItem(gid);
        // Both likes are made after loadItem, so seeing two rows means the screen fetched them
        // itself. Carl, who liked last, is listed first and Bob second.
        AppTestSupport.like(bob, gid);
        AppTestSupport.like(carl, gid);

        FeedDetailLikeActivity activity = Robolectric.buildActivity(FeedDetailLikeActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.likeList);
        AppTestSupport.waitForCount(list, 2);
        assertEquals("Carl", ((LikeItem) list.getAdapter().getItem(0)).name);
        assertEquals("Bob", ((LikeItem) list.getAdapter().getItem(1)).name);
    }
}
