// Stand-in for the Groupie library (not served by any registry here): a RecyclerView adapter over
// items that inflate and bind their own rows; only the members this app calls.
package com.xwray.groupie

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

open class GroupieViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    internal var item: Item<*>? = null
}

abstract class Item<VH : GroupieViewHolder> {
    abstract fun bind(viewHolder: VH, position: Int)

    abstract fun getLayout(): Int

    abstract fun getId(): Long

    open fun onViewDetachedFromWindow(viewHolder: VH) {}
}

class GroupAdapter<VH : GroupieViewHolder> : RecyclerView.Adapter<VH>() {
    private val items = mutableListOf<Item<VH>>()

    init {
        setHasStableIds(true)
    }

    /**
     * Shows exactly [newItems], in their order.
     */
    fun update(newItems: Collection<Item<VH>>) {
        // Replaces every item and calls notifyDataSetChanged, so all rows rebind. Groupie's update
        // instead diffs the old and new items with DiffUtil and notifies only the changes.
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    fun clear() = update(emptyList())

    override fun getItemCount() = items.size

    override fun getItemId(position: Int) = items[position].getId()

    override fun getItemViewType(position: Int) = items[position].getLayout()

    @Suppress("UNCHECKED_CAST")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        GroupieViewHolder(LayoutInflater.from(parent.context).inflate(viewType, parent, false)) as VH

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.item = items[position]
        items[position].bind(holder, position)
    }

    @Suppress("UNCHECKED_CAST")
    override fun onViewDetachedFromWindow(holder: VH) {
        (holder.item as Item<VH>?)?.onViewDetachedFromWindow(holder)
    }
}
