/*
 * Robolectric test that opens the virtual tour through the Help screen's button, swipes its image
 * once to the next picture, and skips the tour.
 */
package com.belvovio.ddna.view;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.belvovio.ddna.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VirtualTourActivityTest {

    /** Help's virtual tour: a left swipe shows the next image (SwipeGesturesListeners), skip ends it. */
    @Test
    public void theTourOpenedFromHelpMovesOnBySwipeAndSkipEndsIt() {
        SupportActivity help = Robolectric.buildActivity(SupportActivity.class).setup().get();
        help.findViewById(R.id.VirtualTour).performClick();
        // The tour is built from the intent Help actually started, so it gets whatever extras Help
        // passes.
        VirtualTourActivity tour = Robolectric.buildActivity(VirtualTourActivity.class, shadowOf(help).getNextStartedActivity()).setup().get();
        ImageView image = tour.findViewById(R.id.tutorialimages);
        // getCreatedFromResId tells which drawable resource the image was last set from.
        assertEquals(R.drawable.tour_1, shadowOf(image.getDrawable()).getCreatedFromResId());

        // One gesture runs from x 300 to x 50 at y 100 over 20 ms. That is a 250-pixel leftward
        // move, which the test expects the swipe listener to treat as a left swipe.
        long t = SystemClock.uptimeMillis();
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200, 100, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 50, 100, 0));
        assertEquals(R.drawable.tour_2, shadowOf(image.getDrawable()).getCreatedFromResId());

        tour.findViewById(R.id.skipButton).performClick();
        assertTrue(tour.isFinishing());
    }
}
