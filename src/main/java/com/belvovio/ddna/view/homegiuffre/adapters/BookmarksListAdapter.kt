/*
 * Shows bookmarks in a RecyclerView, each row inflated from bookmark_list_item with an icon, a
 * label and an action button. The caller sets items and onLinkClickListener; the items setter does
 * not notify the adapter, so the caller must trigger a refresh after changing the list. Tapping
 * any row reports its URL through onLinkClick. Only favourite rows are highlighted and wire their
 * button to onActionClick with the whole bookmark.
 */
package com.belvovio.ddna.view.homegiuffre.adapters

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.belvovio.ddna.R
import com.belvovio.ddna.controller.extensions.bookmarkDrawableIcon
import com.belvovio.ddna.model.Bookmark

class BookmarksListAdapter(private val context: Context) : RecyclerView.Adapter<BookmarksListAdapter.BookmarkViewHolder>() {

  /**
   * Null counts as an empty list, so getItemCount returns zero and nothing is bound.
   */
  var items: List<Bookmark>? = null
  /**
   * Read when a click happens, not when a row is bound, so it can be set or replaced after rows
   * are shown.
   */
  var onLinkClickListener: OnItemClickListener? = null

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookmarkViewHolder {
    val inflater = LayoutInflater.from(context)
    return BookmarkViewHolder(
        inflater.inflate(R.layout.bookmark_list_item, parent, false)
    )
  }

  override fun getItemCount(): Int = items?.size ?: 0

  override fun onBindViewHolder(holder: BookmarkViewHolder, position: Int) {
    // The position is in range because getItemCount reads the same list; a null list binds
    // nothing.
    items?.get(position)?.let { bookmark ->
      holder.icon.setImageDrawable(bookmark.bookmarkDrawableIcon(context))
      holder.link.text = bookmark.label
      // Each bind replaces the listener, so a recycled row reports the URL of the bookmark it now
      // shows.
      holder.itemView.setOnClickListener {
        onLinkClickListener?.onLinkClick(bookmark.url)
      }
      // The highlighted background is set for favourites and cleared in the other branch, so a
      // recycled row does not keep it.
      if (bookmark.isFav()) {
        holder.button.setImageResource(R.drawable.ic_action_more)
        holder.rootItem.setBackgroundColor(Color.parseColor("#EFF5FF"))
        holder.button.setOnClickListener {
          onLinkClickListener?.onActionClick(bookmark)
        }
      } else {
        holder.button.setImageResource(R.drawable.arrow_right)
        holder.rootItem.setBackgroundColor(Color.TRANSPARENT)
        // Clearing the listener keeps a recycled row from calling onActionClick for a favourite it
        // showed earlier.
        holder.button.setOnClickListener(null)
      }
    }
  }

  interface OnItemClickListener {
    fun onLinkClick(url: String)
    fun onActionClick(bookmark: Bookmark)
  }

  /**
   * Looks up the child views once per inflated row, so binding does not search the layout again.
   */
  class BookmarkViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val rootItem: LinearLayout = itemView.findViewById(R.id.rootItem)
    val icon: ImageView = itemView.findViewById(R.id.imageViewIcon)
    val link: TextView = itemView.findViewById(R.id.textViewLink)
    val button: ImageButton = itemView.findViewById(R.id.imageButtonAction)
  }
}
