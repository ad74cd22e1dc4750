package com.belvovio.ddna.controller.utils;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * A touch listener that reports horizontal flings as onSwipeLeft/onSwipeRight. Other touches go on
 * to the view, unless it is built to consume every touch.
 */
public class SwipeGesturesListeners implements View.OnTouchListener {

    private static final int SWIPE_DISTANCE = 100, SWIPE_VELOCITY = 100;
    private final GestureDetector detector;
    private final boolean consumeAll;

    public SwipeGesturesListeners(Context context) {
        this(context, false);
    }

    public SwipeGesturesListeners(Context context, boolean consumeAll) {
        this.consumeAll = consumeAll;
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (e1 == null)
                    return false;
                float dx = e2.getX() - e1.getX();
                if (Math.abs(dx) < Math.abs(e2.getY() - e1.getY()) || Math.abs(dx) < SWIPE_DISTANCE || Math.abs(velocityX) < SWIPE_VELOCITY)
                    return false;
                if (dx > 0) onSwipeRight();
                else onSwipeLeft();
                return true;
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return detector.onTouchEvent(event) || consumeAll;
    }

    public void onSwipeLeft() {
    }

    public void onSwipeRight() {
    }
}
