/*
 * Fills a list of massage program names for SeatsActivity. Each row reuses a recycled view or
 * inflates a new one, and the row whose index matches the activity's massageProgram is
 * highlighted.
 */
package com.prireto.incar.controller.Massage

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.prireto.incar.controller.R
import com.prireto.incar.controller.Seats.SeatsActivity

class MassageProgramAdapter(mData: java.util.ArrayList<String>, mContext: Context): BaseAdapter(){

    private val items: java.util.ArrayList<String>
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
            view = vi.inflate(R.layout.massage_program_item, null)

        }
        val textView = view!!.findViewById<TextView>(R.id.text)
        textView.text = items[i]
        // Both colors are set on every call because a recycled view keeps the color of the row it
        // last showed; with massageProgram 2, only the third row gets spinnerselected.
        view.setBackgroundColor(if( i == activity.massageProgram) ContextCompat.getColor(context,R.color.spinnerselected) else ContextCompat.getColor(context,R.color.spinnerdefault))

        return view
    }

}
