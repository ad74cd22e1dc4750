/*
 * Shows a dialog with an indeterminate spinner and a message in one horizontal row, built in code.
 * The message is read once, in onCreate, so setMessage must be called before the dialog is first
 * shown; later calls do not update the visible text.
 */
package com.belvovio.ddna.view

import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.belvovio.ddna.core.R

class CustomProgressDialog(context: Context) : Dialog(context) {

    /**
     * A null message leaves the text view empty.
     */
    private var message: String? = null

    fun setMessage(msg: String) {
        this.message = msg
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Create a layout to hold the loading indicator and message text
        val layout = LinearLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            // The padding is 20dp on the left and right and 16dp on the top and bottom.
            setPadding(dpToPx(20), dpToPx(16), dpToPx(20), dpToPx(16))
            gravity = Gravity.CENTER_VERTICAL
            orientation = LinearLayout.HORIZONTAL
        }

        // Create the loading indicator
        val progressBar = ProgressBar(context, null, android.R.attr.progressBarStyle).apply {
            indeterminateTintList = ColorStateList.valueOf(ContextCompat.getColor(context,R.color.colorSecondary))
        }
        val progressParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )

        // Create the message text view
        val textView = TextView(context).apply {
            text = message
        }
        // MATCH_PARENT width makes the text take the rest of the row after the spinner.
        val textParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            setMargins(dpToPx(12), 0, 0, 0)
        }

        // Add the loading indicator and message text view to the layout
        layout.addView(progressBar, progressParams)
        layout.addView(textView, textParams)

        // Set the custom content view
        setContentView(layout)
    }

    private fun dpToPx(dp: Int): Int {
        // densityDpi divided by 160 gives the scale factor; at 480dpi that is 3.0, so 12dp becomes
        // 36px.
        val density = context.resources.displayMetrics.densityDpi.toFloat() / 160
        // toInt truncates rather than rounds: at 420dpi the factor is 2.625, so 12dp gives 31.5,
        // which becomes 31.
        return (dp * density).toInt()
    }
}
