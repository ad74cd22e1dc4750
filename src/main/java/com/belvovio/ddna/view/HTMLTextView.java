/*
 * Parses the text given to the view at inflation as HTML, so layouts can use markup.
 */
package com.belvovio.ddna.view;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/** A TextView whose text, given in the layout, is HTML. */
public class HTMLTextView extends AppCompatTextView {

    public HTMLTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only the text present at construction is parsed; later setText calls show their text
        // unparsed. This fromHtml overload needs API 24.
        setText(Html.fromHtml(getText().toString(), Html.FROM_HTML_MODE_LEGACY));
    }
}
