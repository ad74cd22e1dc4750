/*
 * Turns a left or right swipe on a RecyclerView row into a call to the given function with that
 * row's adapter position. Rows cannot be dragged.
 */
package com.belvovio.ddna.timestamp.ui.settings.callback

import android.content.Context
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/** Swiping a row left or right hands its adapter position to [onSwiped]. */
class SwipeToDeleteCallback(context: Context, private val onSwiped: (Int) -> Unit) :
    ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {

    /**
     * Drag directions are 0 and onMove returns false, so rows never reorder.
     */
    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) = false

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        // adapterPosition is RecyclerView.NO_POSITION (-1) while the row's position is pending,
        // and that value is passed on unchanged.
        onSwiped(viewHolder.adapterPosition)
    }
}
