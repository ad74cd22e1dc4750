/*
 * Shows timestamp providers as rows with their name and URL, kept in the adapter's own list.
 * setProviders replaces the whole list. deleteItem removes one row by adapter position, which is
 * the kind of position SwipeToDeleteCallback reports. Tapping a row passes that row's model to the
 * listener given to setOnClickListener.
 */
package com.belvovio.ddna.timestamp.ui.settings.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belvovio.bit4signtool.timestamp.models.TimestampProviderModel
import com.belvovio.ddna.timestamp.R

/** Lists the timestamp providers by name and URL; a tap hands the provider to the click listener. */
class TimestampProviderAdapter : RecyclerView.Adapter<TimestampProviderAdapter.ViewHolder>() {
    /**
     * The adapter's own copy of the rows. setProviders copies the entries in, so later changes to
     * the caller's list only show after setProviders is called again.
     */
    private val providers = mutableListOf<TimestampProviderModel>()
    /**
     * Stays null until setOnClickListener is called, and taps do nothing while it is null.
     */
    private var onClick: ((TimestampProviderModel) -> Unit)? = null

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.textViewProviderName)
        val url: TextView = view.findViewById(R.id.textViewProviderUrl)
    }

    fun setOnClickListener(listener: (TimestampProviderModel) -> Unit) {
        onClick = listener
    }

    /**
     * Rebinds every row instead of animating changes. An empty list leaves no rows.
     */
    fun setProviders(list: List<TimestampProviderModel>) {
        providers.clear()
        providers.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside 0 until getItemCount().
     */
    fun getItem(position: Int): TimestampProviderModel = providers[position]

    /**
     * Removes the row only from this adapter's list and animates its removal. Keeping the provider
     * removed anywhere else is up to the caller.
     */
    fun deleteItem(position: Int) {
        providers.removeAt(position)
        notifyItemRemoved(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_timestamp_provider, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val model = providers[position]
        holder.name.text = model.name
        holder.url.text = model.url
        // The lambda captures the model bound now but reads onClick when tapped, so a listener set
        // after binding is still used.
        holder.itemView.setOnClickListener { onClick?.invoke(model) }
    }

    override fun getItemCount() = providers.size
}
