// Stands in for com.github.barteksc:android-pdf-viewer's scroll handle (not served by Maven Central): a small bar
// at the right edge of the PDF view.
package com.github.barteksc.pdfviewer.scroll;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A static grey bar: unlike the library's handle, it shows no page number and cannot be dragged.
 */
public class DefaultScrollHandle extends View {
    public DefaultScrollHandle(Context context) {
        super(context);
        setBackgroundColor(Color.LTGRAY);
        int size = (int) (40 * context.getResources().getDisplayMetrics().density);
        setLayoutParams(new FrameLayout.LayoutParams(size / 2, size, Gravity.END | Gravity.TOP));
    }
}
