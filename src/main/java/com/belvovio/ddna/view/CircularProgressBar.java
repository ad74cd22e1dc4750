package com.belvovio.ddna.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

/**
 * Circular progress view that draws a full background ring, then a progress arc starting at the
 * top, then either the percentage text or an image. The geometry uses the square of side
 * min(width, height) anchored at the top-left.
 */
public class CircularProgressBar extends View
{
    private final float             mStartAngle;
    private float                   mSweepAngle;
    private float                   mMaxSweepAngle;
    private int                     mStrokeWidth;
    private int                     mAnimationDuration;
    private int                     mMaxProgress;
    private boolean                 mDrawText;
    private boolean                 mRoundedCorners;
    private int                     mProgressColor;
    private int                     mTextColor;
    private int                     mTintColor;
    private int                     mProgressImage;
    private int                     mProgressImageMarginLeft;
    private int                     mProgressImageMarginTop;
    private final Paint             mPaint;
    private int                     mViewHeight;
    private int                     mViewWidth;

    /**
     * Constructor
     * @param context
     * @param attrs
     * @param defStyle
     */
    public CircularProgressBar(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        // Touches are dropped while another window covers this view.
        setFilterTouchesWhenObscured(true);

        // -90 degrees puts the start of the arc at twelve o'clock. The draw methods pass -90
        // directly instead of reading this field.
        mStartAngle = -90;
        mSweepAngle = 0;
        mMaxSweepAngle = 360;
        mMaxProgress = 100;

        mStrokeWidth = 20;
        mAnimationDuration = 400;
        mDrawText = true;
        mRoundedCorners = true;

        mProgressColor = Color.BLACK;
        mTextColor = Color.BLACK;
        mTintColor = Color.WHITE;

        // -1 means no image is set. Any other value is treated as a drawable resource id and takes
        // the place of the text.
        mProgressImage = -1;
        mProgressImageMarginLeft = 0;
        mProgressImageMarginTop = 0;

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    }

    /**
     * Constructor
     * @param context
     */
    public CircularProgressBar(Context context)
    {
        // Chains down to the three-argument constructor, which holds all the default values.
        this(context, null);
        setFilterTouchesWhenObscured(true);
    }

    /**
     * Constructor
     * @param context
     * @param attrs
     */
    public CircularProgressBar(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
        setFilterTouchesWhenObscured(true);
    }

    /**
     * Draws the background ring, the progress arc and either the percentage text or the image.
     * @param canvas
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // Sizes are re-read on every draw, so the arcs follow layout changes without needing
        // onSizeChanged.
        initMeasurments();
        drawInlineArc(canvas);

        drawOutlineArc(canvas);

        // An image, when set, wins over the text even if text drawing is on.
        if (mDrawText && mProgressImage == -1)
        {
            drawText(canvas);
        } else if (mProgressImage != -1) {
            drawImage(canvas);
        }
    }

    private void initMeasurments()
    {
        mViewWidth = getWidth();
        mViewHeight = getHeight();
    }

    /**
     * Draws the full background ring in the tint color.
     * @param canvas
     */
    private void drawInlineArc(Canvas canvas)
    {
        int size = Math.min(mViewWidth, mViewHeight);
        // Inset by half the stroke width so the stroke stays inside the square. With size 200 and
        // stroke 20 the rectangle runs from 10 to 190.
        RectF rect = new RectF(mStrokeWidth/2.0f, mStrokeWidth/2.0f, size - (mStrokeWidth/2.0f), size - (mStrokeWidth/2.0f));
        mPaint.setColor(mTintColor);
        mPaint.setStrokeWidth(mStrokeWidth);
        mPaint.setAntiAlias(true);
        mPaint.setStrokeCap(mRoundedCorners ? Paint.Cap.ROUND : Paint.Cap.BUTT);
        mPaint.setStyle(Paint.Style.STROKE);
        // Background ring is always a full 360 degree sweep.
        canvas.drawArc(rect, -90, 360, false, mPaint);
    }

    /**
     * Draws the progress arc in the progress color.
     * @param canvas
     */
    private void drawOutlineArc(Canvas canvas)
    {
        int size = Math.min(mViewWidth, mViewHeight);
        RectF rect = new RectF(mStrokeWidth/2.0f, mStrokeWidth/2.0f, size - (mStrokeWidth/2.0f), size - (mStrokeWidth/2.0f));
        mPaint.setColor(mProgressColor);
        mPaint.setStrokeWidth(mStrokeWidth);
        mPaint.setAntiAlias(true);
        mPaint.setStrokeCap(mRoundedCorners ? Paint.Cap.ROUND : Paint.Cap.BUTT);
        mPaint.setStyle(Paint.Style.STROKE);
        // Sweep follows mSweepAngle, which setProgress animates. 0 draws no progress.
        canvas.drawArc(rect, -90, mSweepAngle, false, mPaint);
    }

    /**
     * Draws the progress percentage centered in the view.
     * @param canvas
     */
    private void drawText(Canvas canvas)
    {
        // Text height is one fifth of the shorter side: 40 px for a 200 px view.
        mPaint.setTextSize(Math.min(mViewWidth, mViewHeight) / 5.0f);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setStrokeWidth(0);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mTextColor);
        int xPos = canvas.getWidth()  / 2;
        // Moves the baseline by half of (ascent + descent) so the glyphs are centred vertically.
        int yPos = (int) ((canvas.getHeight() / 2) - ((mPaint.descent() + mPaint.ascent()) / 2)) ;
        // Truncates to a whole percentage. A sweep of 179 degrees shows 49%.
        canvas.drawText(((int) calcProgressFromSweepAngle(mSweepAngle)) + "%", xPos, yPos, mPaint);
    }

    /**
     * Draws the progress image centered in the view, shifted by the configured margins.
     * @param canvas
     */
    private void drawImage(Canvas canvas)
    {
        // The bitmap is rebuilt on every draw.
        Bitmap progressImage = drawableToBitmap(getResources().getDrawable(mProgressImage, null));
        int xPos = (canvas.getWidth() / 2) - (progressImage.getWidth() / 2);
        int yPos = (canvas.getHeight() / 2) - (progressImage.getHeight() / 2 );
        if (progressImage != null)
            canvas.drawBitmap(progressImage, xPos + mProgressImageMarginLeft, yPos + mProgressImageMarginTop, mPaint);

    }

    /**
     * Converts a drawable to a bitmap, scaling non-bitmap drawables to 3/5 of the view size.
     * @param drawable
     * @return the bitmap
     */
    private Bitmap drawableToBitmap(Drawable drawable)
    {
        if (drawable instanceof BitmapDrawable)
            return ((BitmapDrawable) drawable).getBitmap();


        int width;
        int height;

        if (drawable.getIntrinsicHeight() >= drawable.getIntrinsicWidth())
        {
            // Taller-than-wide drawables are scaled to 3/5 of the view height with their aspect
            // ratio kept. Integer division first: a height of 200 gives 200/5*3 = 120.
            height = mViewHeight / 5 * 3;
            width = height * drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight();
        }
        else
        {
            width = mViewWidth / 5 * 3;
            height = width * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth();
        }

        // Width or height must come out positive here, or createBitmap throws.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    private float calcSweepAngleFromProgress (int progress)
    {
        // Progress maps linearly to degrees: 360/100 * 25 = 90 degrees.
        return (mMaxSweepAngle / mMaxProgress) * progress;
    }

    private int calcProgressFromSweepAngle (float sweepAngle)
    {
        return (int) ((sweepAngle * mMaxProgress)/mMaxSweepAngle);
    }

    /**
     * Animates the progress arc from its current value to the given progress.
     * @param progress
     */
    public void setProgress (int progress)
    {
        // Animates from the current sweep, so repeated calls continue from wherever the previous
        // animation got to.
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(mSweepAngle, calcSweepAngleFromProgress(progress));
        valueAnimator.setInterpolator(new DecelerateInterpolator());
        valueAnimator.setDuration(mAnimationDuration);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
            {
                public void onAnimationUpdate(ValueAnimator animation)
                {
                    // Each frame stores the new sweep and redraws.
                    mSweepAngle = (float) animation.getAnimatedValue();
                    invalidate();
                }
            });
        valueAnimator.start();
    }

    /**
     * Sets the image used for the progress background.
     * @param drawable
     *      a drawable of image
     */
    public void setProgressImage (int drawable)
    {
        // Does not invalidate, so the image appears on the next redraw.
        mProgressImage = drawable;
    }

    /**
     * Sets the margins of the progress image.
     * leftMargin
     *      pixels to offset image from left
     * topMargin
     *      pixels to offset image from top
     */
    public void setProgressImageMargin (int leftMargin, int topMargin)
    {
        // Margins only shift the image. The text is unaffected.
        mProgressImageMarginLeft = leftMargin;
        mProgressImageMarginTop = topMargin;
    }

    /**
     * Sets the color of the progress line.
     *
     * @param color
     *      A hexadecimal <span class="code">int</span> of a color, e.g. 0xff00ff00
     */
    public void setProgressColor (int color)
    {
        mProgressColor = color;
        invalidate();
    }

    /**
     * Sets the progress background line color.
     *
     * @param color
     *      A hexadecimal <span class="code">int</span> of a color, e.g. 0xff00ff00
     */
    public void setTintColor (int color)
    {
        mTintColor = color;
        invalidate();
    }

    /**
     * Sets the width of the line that draws the progress. Default 20.
     *
     * @param width width of line in pixels
     */
    public void setProgressWidth (int width)
    {
        mStrokeWidth = width;
        invalidate();
    }

    /**
     * Sets the text color. Default 0xff000000.
     *
     * @param color
     *      A hexadecimal <span class="code">int</span> of a color, e.g. 0xff00ff00
     */
    public void setTextColor (int color)
    {
        mTextColor = color;
        invalidate();
    }

    /**
     * Set the visibility of the text.
     *
     * @param showText
     *      <ul>
     *      <li>True = Shows the progress percentage</li>
     *      <li>False = Shows no text</li>
     *      </ul>
     */
    public void showProgressText (boolean showText)
    {
        mDrawText = showText;
        invalidate();
    }

    /**
     * Makes the stroke ends rounded.
     *
     * @param use
     *      <ul>
     *      <li>True = Lines end with rounded corners</li>
     *      <li>False = Default lines with no rounded corners</li>
     *      </ul>
     */
    public void useRoundedCorners (boolean use)
    {
        mRoundedCorners = use;
        invalidate();
    }
}
