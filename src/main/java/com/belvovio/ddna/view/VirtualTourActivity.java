/*
 * Shows a swipeable tutorial whose pages are images named by string resources, with a row of
 * progress dots marking the current page. onCreate builds one dot per entry in imageList and wires
 * left and right swipes to nextPage and previousPage. Those methods move index and call
 * onPageSelected, which tints the dots and loads the image. canSwipe and doAnimate are shared
 * between the page methods and the fade animation: a swipe that changes page disables swiping
 * until the fade-in ends. The skip button records that the tour was shown and closes the activity.
 */
package com.belvovio.ddna.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.belvovio.ddna.CrashHandler;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.utils.GraphicUtils;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.controller.utils.SwipeGesturesListeners;

public class VirtualTourActivity extends TaskActivity {
    private Button skipButton;
    /**
     * Current page, from 0 to imageList.length - 1, kept in range by nextPage and previousPage.
     */
    private byte index = 0;
    /**
     * False while a page fade-in runs. Swipes are ignored until onAnimationEnd sets it back to
     * true.
     */
    private Boolean canSwipe = true;
    /**
     * Whether onPageSelected fades the image in. It is false when a swipe could not move past
     * either end.
     */
    private Boolean doAnimate = true;
    private ImageView tutorialBackground;
    private LinearLayout progressLayout;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_virtual_tour);
        getIntent().getBooleanExtra("enableBackButton", false);
        tutorialBackground = findViewById(R.id.tutorialimages);
        skipButton = findViewById(R.id.skipButton);
        progressLayout = findViewById(R.id.progressLayout);
        for (int i = 0; i < imageList.length; i++) {
            ImageView imageView = new ImageView(this);
            // Dot ids start at 5000, so with three images they are 5000 to 5002. onPageSelected
            // finds the dots again by the same offset.
            imageView.setId(i + 5000);
            // Each dot is 10dp square with a 2dp start margin, converted to pixels for this
            // screen.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(GraphicUtils.convertDptToPixels(10, this), GraphicUtils.convertDptToPixels(10, this));
            layoutParams.setMarginStart(GraphicUtils.convertDptToPixels(2, this));
            imageView.setLayoutParams(layoutParams);
            imageView.setBackground(getDrawable(R.drawable.progress_cicle));
            progressLayout.addView(imageView);
        }
        tutorialBackground.setOnTouchListener(new SwipeGesturesListeners(this, false) {

            @Override
            public void onSwipeLeft() {
                nextPage();
            }

            @Override
            public void onSwipeRight() {
                previousPage();
            }

        });
        ((TextView) findViewById(R.id.skipButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Persists that the tour was shown, then closes the activity.
                PrefUtils.setVirtualTourShown(true);
                finish();
            }
        });
        // Shows the first page while doAnimate is still true, so it fades in. canSwipe stays true
        // throughout.
        onPageSelected(index);
    }

    private void nextPage() {
        if (!canSwipe)
            return;
        // Example with three pages: at index 0, doAnimate becomes true, canSwipe false and index
        // 1. At index 2 the page does not move, no fade runs and swiping stays enabled.
        doAnimate = index != imageList.length - 1;
        canSwipe = !doAnimate;
        index = (byte) (index != imageList.length - 1 ? index + 1 : index);
        onPageSelected(index);
    }

    private void previousPage() {
        if (!canSwipe)
            return;

        // Mirror of nextPage: from index 2, swiping is disabled, the fade is enabled and index
        // becomes 1. At index 0 the index stays 0, with no fade and swiping left on.
        canSwipe = !(index != 0);
        doAnimate = !canSwipe;
        index = index != 0 ? index > 0 ? (byte) (index - 1) : 0 : 0;
        onPageSelected(index);
    }

    /**
     * String resource ids whose values are drawable names. Its length sets the number of pages and
     * dots.
     */
    final int imageList[] = {R.string.first_tour_image, R.string.second_tour_image, R.string.third_tour_image};

    public void onPageSelected(int position) {
        // The selected dot is tinted colorSecondary and all the others colorAccent.
        for (int i = 0; i < imageList.length; i++) {
            ImageView imgViewIcon = findViewById(i + 5000);
            imgViewIcon.getBackground().setColorFilter(getResources().getColor(position == i ? R.color.colorSecondary : R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
        }
        try {
            // Finds the drawable id by reflection, using the string's value as a field name of
            // R.drawable. A name that does not match is logged, and the method returns before
            // invalidating or animating.
            tutorialBackground.setImageResource(R.drawable.class.getField(getString(imageList[(position)])).getInt(null));
        } catch (IllegalAccessException | NoSuchFieldException e) {
            CrashHandler.logException(e);
            e.printStackTrace();
            return;
        }
        tutorialBackground.invalidate();
        // An 800 ms alpha fade from 0 to 1, using an anticipate-overshoot interpolator with
        // tension 0.25. Its end re-enables swiping.
        if (doAnimate) {
            Animation anim = new AlphaAnimation(0.0f, 1.0f);
            anim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    canSwipe = true;
                }

            });
            anim.setInterpolator(new AnticipateOvershootInterpolator(0.25f));
            anim.setDuration(800);
            tutorialBackground.startAnimation(anim);
        }
    }

    /**
     * Takes a View so it can serve as a click handler, and runs the same back handling.
     */
    public void onBackPressed(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Calls finish() after the base back handling.
        super.onBackPressed();
        finish();
    }
    /**
     * Scroller that uses one fixed duration for every startScroll call: 1000 ms by default, or the
     * value given to the four-argument constructor.
     */
    public static class FixedSpeedScroller extends Scroller {

        private int mDuration = 1000;

        public FixedSpeedScroller(Context context) {
            super(context);
        }

        public FixedSpeedScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        public FixedSpeedScroller(Context context, Interpolator interpolator, boolean flywheel) {
            super(context, interpolator, flywheel);
        }

        public FixedSpeedScroller(Context context, Interpolator interpolator, int duration) {
            super(context, interpolator);
            mDuration = duration;
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // Ignore received duration, use fixed one instead
            super.startScroll(startX, startY, dx, dy, mDuration);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            // Ignore received duration, use fixed one instead
            super.startScroll(startX, startY, dx, dy, mDuration);
        }
    }
}
