/*
 * Robolectric tests of the five-button tab bar shared by the main screens. Each test runs as a
 * newly registered and signed-in user against a local server started before it. Every screen is
 * opened through open(), which waits for the screen's first server loads before any button is
 * clicked.
 */
package com.quarirex.sunsilkdiary.fragment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.FragmentActivity;

import com.quarirex.sunsilkdiary.AppTestSupport;
import com.quarirex.sunsilkdiary.R;
import com.quarirex.sunsilkdiary.activity.CreateActivity;
import com.quarirex.sunsilkdiary.activity.FeedActivity;
import com.quarirex.sunsilkdiary.activity.FeedSunsilkActivity;
import com.quarirex.sunsilkdiary.activity.NewsActivity;
import com.quarirex.sunsilkdiary.activity.ProfileActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The tab bar of the main screens: each button opens its screen; the current screen's does nothing. */
@RunWith(RobolectricTestRunner.class)
public class TabBarMainTest {

    /**
     * BUTTONS[i] pairs with SCREENS[i], so reordering one array without the other breaks both
     * tests.
     */
    private static final int[] BUTTONS = {R.id.btnMain01, R.id.btnMain02, R.id.btnMain03, R.id.btnMain04, R.id.btnMain05};
    private static final Class<?>[] SCREENS = {FeedActivity.class, NewsActivity.class, CreateActivity.class,
            ProfileActivity.class, FeedSunsilkActivity.class};

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startBackend();
        AppTestSupport.signIn(AppTestSupport.register("ann@example.com", "Ann"), "Ann");
    }

    @After
    public void tearDown() {
        AppTestSupport.stopBackend();
    }

    @Test
    public void eachButtonOpensItsScreenAndMarksItself() throws Exception {
        for (int i = 0; i < BUTTONS.length; i++) {
            // The starting screen is never the button's own target. It is News for every button
            // except index 1, the News button, which is pressed from Feed; for example, i = 0
            // presses the Feed button on News.
            FragmentActivity from = open(i == 1 ? FeedActivity.class : NewsActivity.class);
            from.findViewById(BUTTONS[i]).performClick();
            // A click must mark the pressed button selected, start its screen and finish the
            // screen it was pressed on.
            assertTrue(from.findViewById(BUTTONS[i]).isSelected());
            AppTestSupport.assertStarted(from, SCREENS[i]);
            assertTrue(from.isFinishing());
        }
    }

    @Test
    public void theCurrentScreensOwnButtonDoesNothing() throws Exception {
        for (int i = 0; i < BUTTONS.length; i++) {
            // CreateActivity is never opened here, so its button is left out of this check.
            if (SCREENS[i] == CreateActivity.class)
                continue;
            FragmentActivity screen = open(SCREENS[i]);
            assertTrue(screen.findViewById(BUTTONS[i]).isSelected());
            screen.findViewById(BUTTONS[i]).performClick();
            assertTrue(screen.findViewById(BUTTONS[i]).isSelected());
            // No started activity and no finishing show that the click was ignored, while the
            // button stays selected.
            assertNull(shadowOf(screen).getNextStartedActivity());
            assertFalse(screen.isFinishing());
        }
    }

    /** Opens a screen and waits until its first loads are answered. */
    private FragmentActivity open(Class<?> screen) throws Exception {
        // asSubclass throws ClassCastException for a screen that is not a FragmentActivity.
        FragmentActivity activity = (FragmentActivity) Robolectric.buildActivity(screen.asSubclass(FragmentActivity.class)).setup().get();
        AppTestSupport.waitForNoProgress();
        return activity;
    }
}
