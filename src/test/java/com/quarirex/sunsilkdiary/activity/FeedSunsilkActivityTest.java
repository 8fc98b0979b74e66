/*
 * Checks that the brand album screen lists only the posts of the account with uid "1". Two of that
 * account's posts are interleaved with one by the signed-in user. The list must hold exactly those
 * two, newest first, and the screen's first timeline/feed request must carry uid "1".
 */
package com.quarirex.sunsilkdiary.activity;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.quarirex.sunsilkdiary.AppTestSupport;
import com.quarirex.sunsilkdiary.R;
import com.quarirex.sunsilkdiary.model.TimelineItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/** Brand album tab: the brand account's (uid "1") posts, newest first. */
@RunWith(RobolectricTestRunner.class)
public class FeedSunsilkActivityTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startBackend();
    }

    @After
    public void tearDown() {
        AppTestSupport.stopBackend();
    }

    @Test
    public void listsTheBrandAccountsPosts() throws Exception {
        String ann = AppTestSupport.register("ann@example.com", "Ann");
        AppTestSupport.signIn(ann, "Ann");
        // The posts go to uid "1", then ann, then uid "1", which puts ann's post between the two.
        // An unfiltered list would therefore have three rows, with the wrong one in the middle.
        String first = AppTestSupport.post("1", "brand one");
        AppTestSupport.post(ann, "not the brand's");
        String second = AppTestSupport.post("1", "brand two");

        FeedSunsilkActivity activity = Robolectric.buildActivity(FeedSunsilkActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.feedList);
        // Waits for a non-empty list with a laid-out row, because getChildAt(0) below needs a row
        // view.
        AppTestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getCount() > 0 && list.getChildCount() > 0;
            }
        });
        assertEquals(2, list.getCount());
        assertEquals(second, ((TimelineItem) list.getItemAtPosition(0)).gid);
        assertEquals(first, ((TimelineItem) list.getItemAtPosition(1)).gid);
        assertEquals("Brand", AppTestSupport.text(list.getChildAt(0), R.id.feedDisplayName));
        // Index 0 is the first timeline/feed request the backend recorded; its uid field must be
        // "1".
        assertEquals("1", AppTestSupport.backend.requests("timeline/feed").get(0).get("uid"));
    }
}
