package com.quarirex.sunsilkdiary.activity;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.quarirex.sunsilkdiary.AppTestSupport;
import com.quarirex.sunsilkdiary.R;
import com.quarirex.sunsilkdiary.manager.Timeline;
import com.quarirex.sunsilkdiary.model.LikeItem;
import com.quarirex.sunsilkdiary.util.SSK;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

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
        final String gid = AppTestSupport.post(ann, "sunset");
        AppTestSupport.call(new AppTestSupport.Request() {
            @Override
            public void send(SSK.Callback callback) {
                Timeline.getInstance().getGallery(gid, callback);
            }
        });
        like(bob, gid);
        like(carl, gid);

        FeedDetailLikeActivity activity = Robolectric.buildActivity(FeedDetailLikeActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.likeList);
        AppTestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() == 2;
            }
        });
        assertEquals("Carl", ((LikeItem) list.getAdapter().getItem(0)).name);
        assertEquals("Bob", ((LikeItem) list.getAdapter().getItem(1)).name);
    }

    private static void like(final String uid, final String gid) throws Exception {
        AppTestSupport.call(new AppTestSupport.Request() {
            @Override
            public void send(SSK.Callback callback) {
                Timeline.getInstance().like(uid, gid, callback);
            }
        });
    }
}
