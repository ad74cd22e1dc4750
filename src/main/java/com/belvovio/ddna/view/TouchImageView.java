/*
 * Fits a drawable centred in the view, then lets a pinch zoom it and a one-finger drag pan it
 * while zoomed. The shown matrix is base, rebuilt by fit for each new drawable or size, followed
 * by user, which holds the pinch and the drag. Every change goes through apply, which combines the
 * two, pulls the image back into place, sets the image matrix and tells the listener.
 */
package com.belvovio.ddna.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image fitted to the view that zooms with two fingers (up to 4x) and pans with one while
 * zoomed; the listener hears of every change.
 */
public class TouchImageView extends AppCompatImageView {

    public interface OnTouchImageViewListener {
        void onMove();
    }

    private static final float MAX_ZOOM = 4f;
    private final Matrix base = new Matrix(), user = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private OnTouchImageViewListener listener;
    /**
     * A lastX of -1 means there is no previous point, so the next move only records one.
     */
    private float zoom = 1f, lastX = -1, lastY;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the total zoom to 1..4, then turns it back into a step. At zoom 3 a
                // detector factor of 1.5 targets 4.5, which is capped to 4, so the step is 4/3.
                float factor = Math.max(1f, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor())) / zoom;
                zoom *= factor;
                user.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                apply();
                return true;
            }
        });
    }

    public void setOnTouchImageViewListener(OnTouchImageViewListener listener) {
        this.listener = listener;
    }

    public boolean isZoomed() {
        return zoom > 1f;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (user != null) { // null while the super constructor runs
            zoom = 1f;
            fit();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    private void fit() {
        Drawable d = getDrawable();
        // Before layout the width is 0, so this returns; onSizeChanged or setImageDrawable fits
        // again later.
        if (d == null || getWidth() == 0 || d.getIntrinsicWidth() <= 0)
            return;
        base.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        apply();
    }

    /** Keeps the zoomed image covering the view (or centred when smaller) and shows it. */
    private void apply() {
        if (zoom <= 1f)
            user.reset();
        Matrix m = new Matrix(base);
        m.postConcat(user);
        Drawable d = getDrawable();
        if (d != null) {
            RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            m.mapRect(r);
            // An axis that fits is centred; otherwise an edge pulled inside the view is pushed
            // back out. In a 1000 px view, a 2000 px image whose left is -1500 has its right at
            // 500, so dx is 500.
            float dx = r.width() <= getWidth() ? (getWidth() - r.width()) / 2 - r.left : r.left > 0 ? -r.left : Math.max(0, getWidth() - r.right);
            float dy = r.height() <= getHeight() ? (getHeight() - r.height()) / 2 - r.top : r.top > 0 ? -r.top : Math.max(0, getHeight() - r.bottom);
            // The shift is kept in user too, so the next gesture starts from the clamped position.
            user.postTranslate(dx, dy);
            m.postTranslate(dx, dy);
        }
        setImageMatrix(m);
        if (listener != null)
            listener.onMove();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        // Any other action clears lastX, a two-finger move included, so the drag does not jump
        // when a finger lifts.
        if (action == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
            if (lastX >= 0 && isZoomed()) {
                user.postTranslate(event.getX() - lastX, event.getY() - lastY);
                apply();
            }
            lastX = event.getX();
            lastY = event.getY();
        } else if (action == MotionEvent.ACTION_DOWN) {
            lastX = event.getX();
            lastY = event.getY();
        } else {
            lastX = -1;
        }
        return true;
    }
}
