/*
 * Feeds a menu RecyclerView from MenuRow entries, where each row's type picks both the layout and
 * the styling. A row is highlighted when its adapter position equals
 * PreferenceStore.instance.selectedIndex, and demo mode changes the text of position 5 and greys
 * out position 2. A click goes through MenuViewHolder, which subtracts one from the adapter
 * position, and the adapter's listener adds it back before calling BaseActivity.selectItem. The
 * selected index and demo flag are read only at bind time, so rows must be rebound to show a
 * change.
 */
package com.prireto.incar.controller.menu

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.prireto.incar.controller.Activity.BaseActivity
import com.prireto.incar.controller.R
import com.prireto.incar.crypto.PreferenceStore

class MenuAdapter(
    private val items: MutableList<MenuRow>,
    private val activity: BaseActivity
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The row's type is used as the view type, so TYPE_MAIN and TYPE_SUB decide the layout in
     * onCreateViewHolder.
     */
    override fun getItemViewType(position: Int): Int {
        return items[position].type
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Any view type other than TYPE_SUB gets the main layout.
        return if (viewType == TYPE_SUB) {
            val view = inflater.inflate(R.layout.sub_item_row, parent, false)
            MenuViewHolder(view, viewType, object : MenuViewHolder.OnItemClickListener {
                // Here position is adapterPosition minus 1, so adding 1 gives back the tapped row:
                // tapping row 3 reaches selectItem(3).
                override fun onItemClick(position: Int) {
                    activity.selectItem(position + 1)
                }
            })
        } else {
            val view = inflater.inflate(R.layout.main_item_row, parent, false)
            MenuViewHolder(view, viewType, object : MenuViewHolder.OnItemClickListener {
                override fun onItemClick(position: Int) {
                    activity.selectItem(position + 1)
                }
            })
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = items[position]
        when (row.type) {
            TYPE_MAIN -> {
                val rowHolder = holder as MenuViewHolder
                rowHolder.textView?.text = row.text
                // Main rows set text color, background and icon in both branches, so a recycled
                // view never keeps the other state's look.
                if (position == PreferenceStore.instance.selectedIndex) {
                    rowHolder.textView?.setTextColor(ContextCompat.getColor(activity, R.color.green))
                    holder.itemView.setBackgroundColor(ContextCompat.getColor(activity, R.color.menu_active))
                    holder.itemView.isSelected = true
                    rowHolder.iconView?.setImageResource(row.iconSelected)
                } else {
                    rowHolder.textView?.setTextColor(Color.WHITE)
                    holder.itemView.setBackgroundColor(ContextCompat.getColor(activity, R.color.menu_normal))
                    holder.itemView.isSelected = false
                    rowHolder.iconView?.setImageResource(row.iconNormal)
                }
            }
            // Sub rows are styled by their fixed position; a sub row at any other position gets no
            // text or styling here.
            TYPE_SUB -> when (position) {
                3, 4 -> {
                    val rowHolder = holder as MenuViewHolder
                    rowHolder.textView?.text = row.text
                    if (position == PreferenceStore.instance.selectedIndex) {
                        rowHolder.textView?.setTextColor(ContextCompat.getColor(activity, R.color.green))
                        holder.itemView.setBackgroundColor(ContextCompat.getColor(activity, R.color.menu_active))
                        holder.itemView.isSelected = true
                    } else {
                        rowHolder.textView?.setTextColor(Color.WHITE)
                        holder.itemView.setBackgroundColor(ContextCompat.getColor(activity, R.color.menu_normal))
                        holder.itemView.isSelected = false
                    }
                }
                // Row 5 ignores row.text and shows the demo toggle label for the current mode; its
                // colors and background are not set.
                5 -> {
                    (holder as MenuViewHolder).textView?.text = activity.getString(
                        if (PreferenceStore.instance.isDemoMode) R.string.ExitDemo else R.string.EnterDemo
                    )
                    holder.itemView.isSelected = false
                }
                2 -> {
                    val rowHolder = holder as MenuViewHolder
                    rowHolder.textView?.text = row.text
                    // In demo mode row 2 is greyed out and never highlighted, even when it is the
                    // selected index, and its background is left as it was.
                    if (PreferenceStore.instance.isDemoMode) {
                        rowHolder.textView?.setTextColor(Color.DKGRAY)
                        holder.itemView.isSelected = false
                    } else if (position == PreferenceStore.instance.selectedIndex) {
                        rowHolder.textView?.setTextColor(ContextCompat.getColor(activity, R.color.green))
                        holder.itemView.setBackgroundColor(ContextCompat.getColor(activity, R.color.menu_active))
                        holder.itemView.isSelected = true
                    } else {
                        rowHolder.textView?.setTextColor(Color.WHITE)
                        holder.itemView.setBackgroundColor(ContextCompat.getColor(activity, R.color.menu_normal))
                        holder.itemView.isSelected = false
                    }
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Values stored in MenuRow.type and returned as RecyclerView view types.
     */
    companion object {
        val TYPE_MAIN = 0
        var TYPE_SUB = 1
    }

    /**
     * iconSelected and iconNormal are image resource ids, read only for TYPE_MAIN rows.
     */
    class MenuRow internal constructor(
        var type: Int,
        var text: String,
        val iconSelected: Int,
        val iconNormal: Int
    )

    /**
     * Looks up rowText and rowIcon once when it is built; findViewById gives null if the inflated
     * layout lacks an id, which is why the adapter uses safe calls.
     */
    class MenuViewHolder internal constructor(
        itemView: View,
        viewType: Int,
        var listener: OnItemClickListener
    ) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        private var selectedIndex = 0
        var textView: TextView? = null
            private set
        var iconView: ImageView? = null
            private set

        init {
            bindRow(viewType)
        }

        /**
         * selectedIndex is set to 0 for main views and 1 for sub views; any other view type leaves
         * it at 0.
         */
        fun bindRow(viewType: Int) {
            textView = itemView.findViewById<TextView>(R.id.rowText)
            iconView = itemView.findViewById<ImageView>(R.id.rowIcon)
            if (viewType == TYPE_MAIN) {
                selectedIndex = 0
            } else if (viewType == TYPE_SUB) {
                selectedIndex = 1
            }
            itemView.isClickable = true
            itemView.setOnClickListener(this)
        }

        override fun onClick(view: View) {
            // Passes the adapter position minus one, so a listener must add 1 back, as the
            // adapter's does, to get the tapped row.
            this.listener.onItemClick(adapterPosition - 1)
        }

        interface OnItemClickListener {
            fun onItemClick(position: Int)
        }
    }
}
