/*
 * Static helpers for bitmaps, ListView heights, TabHost styling, screen metrics and unit
 * conversion. The bitmap helpers build or transform bitmaps with createBitmap and Canvas. The
 * ListView helpers sum row heights from the adapter and write the total into the list's layout
 * params. The tab helpers first style every tab as unselected, then override the current one. The
 * scaling helpers compare a bitmap's ARGB_8888 byte size with the display's and recurse on smaller
 * sizes until it fits.
 */
package com.belvovio.ddna.controller.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.belvovio.ddna.core.Logger;
import com.belvovio.ddna.core.R;
import com.belvovio.ddna.model.ScaledBitmap;

public class GraphicUtils {

    private static final String BITMAP_SCALING = "BitmapScaling";

    //Bitmap Utils

    public static Bitmap rotate(Bitmap bitmap, int degree) {
        // Filtering is on. The result is a new bitmap sized to the rotated bounds, so turning a
        // 200x100 bitmap by 90 degrees gives 100x200.
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }

    /**
     * Returns false and changes nothing when there is no adapter. Otherwise it sums each item's
     * measured height, each item measured without limits.
     */
    public static boolean setListViewHeightBasedOnItems(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter != null) {
            int numberOfItems = listAdapter.getCount();

            int totalItemsHeight = 0;
            // Each row is built without a recycled view and measured with (0, 0), which is
            // UNSPECIFIED on both axes, so rows take their natural size whatever the list width.
            // Three 50 px rows with 2 px dividers give 150 + 2*2 = 154.
            for (int itemPos = 0; itemPos < numberOfItems; itemPos++) {
                View item = listAdapter.getView(itemPos, null, listView);
                item.measure(0, 0);
                totalItemsHeight += item.getMeasuredHeight();
            }

            // Dividers sit only between rows, hence the count minus one.
            int totalDividersHeight = listView.getDividerHeight() * (numberOfItems - 1);

            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = totalItemsHeight + totalDividersHeight;
            listView.setLayoutParams(params);
            listView.requestLayout();

            return true;
        } else {
            return false;
        }
    }

    /**
     * Unlike setListViewHeightBasedOnItems, this builds the width spec from the list's current
     * width, though in UNSPECIFIED mode. The previous row view is passed back as convertView, so
     * the adapter can reuse it. The height is set through setLayoutParams without an explicit
     * requestLayout.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            // pre-condition
            return;
        }

        int totalHeight = 0;
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        View listItem = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            listItem = listAdapter.getView(i, listItem, listView);

            if (i == 0) {
                // Only the first row gets these layout params. Later rows receive the same view as
                // convertView, so a reusing adapter keeps them.
                listItem.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }

    //Tabhost graphics

    public static void setHistoryGiuffreTabhostGraphics(Activity ctx, TabHost tabHost) {
        float pointsSize = (float) (4.25 * ctx.getResources().getDisplayMetrics().density);
        setHistoryGiuffreTabhostGraphics(ctx, tabHost, pointsSize);
    }

    public static void setTabhostGraphics(Activity ctx, TabHost tabHost) {
        // The size is 4.25 times the display density, passed on as an SP text size; at density 2.0
        // that is 8.5 sp.
        float pointsSize = (float) (4.25 * ctx.getResources().getDisplayMetrics().density);
        setTabhostGraphics(ctx, tabHost, pointsSize);
    }

    //Navigation Bar

    public static int statusBarHeight(Resources res) {
        // The height is a fixed 24 dp, not a value read from the system; at density 3.0 that is 72
        // px.
        return (int) (24 * res.getDisplayMetrics().density);
    }

    public static boolean hasSoftNavigationBar(Resources resources) {
        // getIdentifier returns 0 when the resource is absent, which leads to the false branch.
        // Builds whose fingerprint starts with "generic" are reported as having soft keys without
        // checking the resource.
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        boolean hasSoftwareKeys;

        if (Build.FINGERPRINT.startsWith("generic")) {
            hasSoftwareKeys = true;
        } else if (id > 0) {
            hasSoftwareKeys = resources.getBoolean(id);
        } else {
            hasSoftwareKeys = false;
        }

        return hasSoftwareKeys;
    }

    public static int getNavigationBarHeight(Resources resources) {
        // Returns the framework's bar dimension in pixels, or 0 when there is none. It does not
        // say whether the bar is shown; hasSoftNavigationBar answers that.
        int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (id > 0) {
            return resources.getDimensionPixelSize(id);
        }
        return 0;
    }

    //Views Utils

    public static Bitmap drawableToBitmap(Drawable drawable) {

        // A BitmapDrawable's own bitmap is returned directly, with nothing drawn.
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        int width = drawable.getIntrinsicWidth();
        // Drawables with no intrinsic size are drawn at 96 px instead, for example a solid colour
        // reporting -1.
        width = width > 0 ? width : 96;
        int height = drawable.getIntrinsicHeight();
        height = height > 0 ? height : 96;

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    public static Bitmap drawTextToBitmap(Context ctx, String text, int resIdColor) {
        // Prepare the paint
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(48f);
        textPaint.setColor(Color.WHITE);
        // Center alignment makes the x passed to drawText the middle of the text rather than its
        // left edge.
        textPaint.setTextAlign(Paint.Align.CENTER);

        // Create bitmap and canvas to draw to
        Bitmap bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(ContextCompat.getColor(ctx, resIdColor));
        Canvas canvas = new Canvas(bitmap);
        // ascent is negative and descent positive, so their mean is the offset from the baseline
        // to the text's vertical middle. Subtracting it from the centre moves the baseline down.
        // If ascent were -44 and descent 12, the offset is -16 and the baseline sits at 48 + 16 =
        // 64 in the 96 px square.
        float textBottom = (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(
                text, canvas.getWidth() / 2, (int) (canvas.getHeight() / 2 - textBottom), textPaint
        );

        return bitmap;
    }

    /**
     * Every tab is first styled as unselected, then the current tab gets the accent background and
     * primary text colour. The result reflects the tab that is current at call time, so the look
     * only follows a tab change if this runs again. Only the first tab gets its own background.
     */
    public static void setTabhostGraphics(Activity ctx, TabHost tabHost, float pointsSize) {
        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
            View tab = tabHost.getTabWidget().getChildAt(i);

            tab.setPadding(0, 0, 0, 0);
            TextView textView = tab.findViewById(android.R.id.title);
            textView.setAllCaps(false);

            ViewGroup.LayoutParams params = tab.getLayoutParams();
            // The height is 30 dp converted to pixels and written into the tab's existing params
            // object.
            params.height = (int) (30 * ctx.getResources().getDisplayMetrics().density);

            if (i == 0) {
                tab.setBackground(
                        ctx.getDrawable(R.drawable.segmented_control_first)
                );
            } else {
                tab.setBackground(
                        ctx.getDrawable(R.drawable.segmented_control)
                );
            }

            textView.setTextColor(
                    ctx.getResources().getColor(R.color.colorDarkAccent)
            );
            // Passing the current typeface with NORMAL keeps the family while asking for the
            // normal style.
            textView.setTypeface(textView.getTypeface(), Typeface.NORMAL);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, pointsSize);
        }

        tabHost.getCurrentTabView()
                .setBackgroundColor(ctx.getResources().getColor(R.color.colorDarkAccent));

        TextView currentTextView = tabHost.getCurrentTabView()
                .findViewById(android.R.id.title);
        currentTextView.setTypeface(currentTextView.getTypeface(), Typeface.NORMAL);
        currentTextView.setTextColor(ctx.getResources().getColor(R.color.colorPrimary));
    }

    /**
     * Backgrounds depend on position: the first, last or centre drawable, each with an unselected
     * and a selected variant. With a single tab, index 0 matches the first branch before the last
     * one, so it gets the first-tab drawables.
     */
    public static void setGiuffreTabhostGraphics(Activity ctx, TabHost tabHost, float pointsSize) {
        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
            View tab = tabHost.getTabWidget().getChildAt(i);

            tab.setPadding(0, 0, 0, 0);
            TextView textView = tab.findViewById(android.R.id.title);
            textView.setAllCaps(false);

            ViewGroup.LayoutParams params = tab.getLayoutParams();
            params.height = (int) (30 * ctx.getResources().getDisplayMetrics().density);

            if (i == 0) {
                tab.setBackground(
                        ctx.getDrawable(R.drawable.first_tab_unsel_giuffre)
                );
            } else if (i == tabHost.getTabWidget().getChildCount() - 1) {
                tab.setBackground(
                        ctx.getDrawable(R.drawable.last_tab_unsel_giuffre)
                );
            } else {
                tab.setBackground(
                        ctx.getDrawable(R.drawable.center_tab_unsel_giuffre)
                );
            }

            textView.setTextColor(ctx.getResources().getColor(R.color.colorPrimary));
            textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, pointsSize);
        }

        // The selected drawable is chosen by the same first, last or centre rule as in the loop.
        if (tabHost.getCurrentTab() == 0) {
            tabHost.getCurrentTabView()
                    .setBackground(ctx.getDrawable(R.drawable.first_tab_sel_giuffre));
        } else if (tabHost.getCurrentTab() == tabHost.getTabWidget().getChildCount() - 1) {
            tabHost.getCurrentTabView()
                    .setBackground(ctx.getDrawable(R.drawable.last_tab_sel_giuffre));
        } else {
            tabHost.getCurrentTabView()
                    .setBackground(ctx.getDrawable(R.drawable.center_tab_sel_giuffre));
        }

        TextView currentTextView = tabHost.getCurrentTabView()
                .findViewById(android.R.id.title);
        currentTextView.setTypeface(currentTextView.getTypeface(), Typeface.BOLD);
        currentTextView.setTextColor(ctx.getResources().getColor(R.color.white));
    }

    public static void setHistoryGiuffreTabhostGraphics(
            Activity ctx, TabHost tabHost, float pointsSize
    ) {
        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
            View tab = tabHost.getTabWidget().getChildAt(i);

            // Each tab gets 10 px of padding on every side and a 40 dp height. The selected
            // background and white text are applied after the loop, as in the other tab methods.
            tab.setPadding(10, 10, 10, 10);
            TextView textView = tab.findViewById(android.R.id.title);
            textView.setAllCaps(false);

            ViewGroup.LayoutParams params = tab.getLayoutParams();
            params.height = (int) (40 * ctx.getResources().getDisplayMetrics().density);
            tab.setBackground(
                    ctx.getDrawable(R.drawable.history_giuffre_segment_not_selected)
            );

            textView.setTextColor(ctx.getResources().getColor(R.color.colorSecondary));
            textView.setTypeface(textView.getTypeface(), Typeface.NORMAL);
        }

        tabHost.getCurrentTabView()
                .setBackground(ctx.getDrawable(R.drawable.history_giuffre_segment_selected));

        TextView currentTextView = tabHost.getCurrentTabView()
                .findViewById(android.R.id.title);
        currentTextView.setTypeface(currentTextView.getTypeface(), Typeface.NORMAL);
        currentTextView.setTextColor(ctx.getResources().getColor(R.color.white));
    }

    /**
     * Scales a size according to the screen density.
     *
     * @param activity  - Current activity.
     * @param initWidth - Actual width of button.
     * @return - New width adjusted to the screen density.
     */
    public static int calculateSizeByScreenDensity(Activity activity, int initWidth) {
        int densityDpi = activity.getResources().getDisplayMetrics().densityDpi;
        // densityDpi / 72 is integer division done before the multiply. At 480 dpi it gives 6, so
        // an initWidth of 100 becomes 600 / 1.5 = 400.
        return (int) (((densityDpi / 72) * initWidth) / 1.5f);
    }

    /**
     * Calculates the amount of scaling that needs to be applied to a bitmap
     * depending on the device's screen size and the total bitmaps width and height in memory.
     *
     * @param activity   Activity for which to get software size.
     * @param bitmapHgt  Height of the bitmap.
     * @param bitmapWidt Width of the bitmap.
     * @return Scaling. Returns -1 if the calculation fails.
     */
    public static float calculateBitmapScaleByScreenDensity(
            Activity activity, int bitmapHgt, int bitmapWidt
    ) {
        float scaling;
        long bitmapsBytes;

        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // These are the bytes of a full-screen ARGB_8888 image at four bytes per pixel; 1080 x
        // 1920 gives 8,294,400.
        long displayByteCapacity = displayMetrics.widthPixels * displayMetrics.heightPixels * 4;
        try {
            //The total size of a single bitmap in memory. 8 bit for each
            //alpha, red, blue and green channel
            bitmapsBytes = bitmapHgt * bitmapWidt * 4;
            // Each recursion divides both sides by 1.1 until the bitmap fits. On that display,
            // 2000 x 2000 passes through 1818, 1652 and 1501 to 1364 x 1364 (7,441,984 bytes). The
            // long division then yields 1, so 1.0 is returned.
            if (bitmapsBytes > displayByteCapacity) {
                //Downscale
                return calculateBitmapScaleByScreenDensity(
                        activity,
                        (int) (bitmapHgt / 1.1),
                        (int) (bitmapWidt / 1.1)
                );

            } else {
                //Upscale
                scaling = displayByteCapacity / bitmapsBytes;
            }
            return Math.min(10, scaling);

        } catch (Exception e) {
            Logger.error(
                    BITMAP_SCALING,
                    "Buffer overflow. Width and Height are way too large to make a bitmap out of it from a 32 bit integer."
            );
            // This is reached when anything above throws. A zero width or height gives zero bytes,
            // and the division by it throws ArithmeticException.
            return -1.0f;
        }
    }

    public static float convertPixelsToDp(float px, Context context) {
        // densityDpi / 160 is the density factor; at 480 dpi, 90 px becomes 30 dp.
        return px / (context.getResources().getDisplayMetrics().densityDpi / 160f);
    }

    public static int convertDptToPixels(int dp, Context context) {
        // At 420 dpi the factor is 2.625, so 10 dp gives 26.25, rounded to 26 px.
        return Math.round(dp * (context.getResources().getDisplayMetrics().densityDpi / 160f));
    }

    /**
     * Create a new bitmap scaled to the given height and width.
     *
     * @param activity Activity for which to get software size.
     * @param maxHgt   Height of the bitmap.
     * @param maxWidt  Width of the bitmap.
     * @param scaling  Scaling to apply.
     * @return the scaled bitmap, or null if it cannot be created.
     */
    public static Bitmap getScaledBitmap(
            Activity activity, int maxHgt, int maxWidt, float scaling
    ) {
        long bitmapsBytes;

        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        //The total size of a single bitmap in memory. 8 bit for each
        //alpha, red, blue and green channel
        bitmapsBytes = maxHgt * maxWidt * 4;
        long displayByteCapacity = displayMetrics.widthPixels * displayMetrics.heightPixels * 4;

        try {
            // Each oversized step shrinks both sides by 1.2 and adds 1.2 to scaling. A bitmap that
            // needs two reductions ends with scaling + 2.4 and the reduced size, not the requested
            // one.
            if (bitmapsBytes > displayByteCapacity) {
                return getScaledBitmap(
                        activity, (int) (maxHgt / 1.2), (int) (maxWidt / 1.2), scaling + 1.2f
                );
            }

            // Bitmap.createBitmap takes width first, then height.
            Bitmap tempBitmap = Bitmap.createBitmap(maxWidt, maxHgt, Bitmap.Config.ARGB_8888);
            ScaledBitmap bitmap = new ScaledBitmap(tempBitmap, maxHgt, maxWidt, scaling);
            return bitmap.getBitmap();

        } catch (Exception e) {
            Logger.error(
                    "ScaledBitmap",
                    "Buffer overflow. Width and Height are way too large to make a bitmap out of it from a 32 bit integer."
            );
            // createBitmap rejects a width or height of zero or less with
            // IllegalArgumentException, which lands here and yields null.
            return null;
        }
    }

}
