/*
 * Fills the massage zone list for SeatsActivity. Each row, recycled or newly inflated, gets the
 * label and icon resource of the MassageZoneItem at its position, and its background color comes
 * from comparing that position with the activity's massageZone.
 */
package com.prireto.incar.controller.Massage

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.prireto.incar.controller.R
import com.prireto.incar.controller.Seats.SeatsActivity

/**
 * Adapter for the massage zone list. Each row shows a label and an icon, and the selection comes
 * from the activity's massageZone, not from the item.
 */
class MassageZoneAdapter(mData: java.util.ArrayList<MassageZoneItem>, mContext: Context): BaseAdapter(){

    private val items: java.util.ArrayList<MassageZoneItem>
    private val inflater: LayoutInflater
    private val context: Context
    private val activity: SeatsActivity

    init {
        this.items = mData
        this.context = mContext
        // The context must be a SeatsActivity, or this cast throws ClassCastException while the
        // adapter is being constructed.
        this.activity = context as SeatsActivity
        inflater = LayoutInflater.from(context)
    }

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(i: Int): Any?{
        return null
    }

    override fun getItemId(i: Int): Long {
        return 0
    }

    override fun getView(i: Int, initialView: View?, parent: ViewGroup): View {
        var view = initialView

        if (view == null) {
            val vi = context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            view = vi.inflate(R.layout.massage_zone_item, null)

        }
        val textView = view!!.findViewById<TextView>(R.id.text)
        val image = view!!.findViewById<ImageView>(R.id.image)
        textView.text = items[i].label
        image.setImageResource(items[i].iconRes)
        // The color is reset on every call because a recycled row keeps its last background; with
        // massageZone 0, the first row is spinnerselected and every other row is spinnerdefault.
        view.setBackgroundColor(if( i == activity.massageZone) ContextCompat.getColor(context,R.color.spinnerselected) else ContextCompat.getColor(context,R.color.spinnerdefault))

        return view
    }

}
