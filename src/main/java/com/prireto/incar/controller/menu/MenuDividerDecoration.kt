/*
 * Draws the menu line drawable under the first two attached rows of a RecyclerView, across its
 * width inside the left and right padding, before the rows themselves are painted.
 */
package com.prireto.incar.controller.menu

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.prireto.incar.controller.R

class MenuDividerDecoration(context: Context) : RecyclerView.ItemDecoration() {

    private val divider: Drawable? = ContextCompat.getDrawable(context, R.drawable.menulinedivider)

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val left = parent.paddingLeft
        val right = parent.width - parent.paddingRight

        // Dividers are drawn only below the first two rows
        var i = 0
        while (i < 2) {
            // getChildAt counts attached views, so these are the first two visible rows rather
            // than adapter positions 0 and 1; each line starts just below the row's bottom margin.
            val child = parent.getChildAt(i)
            val params = child.layoutParams as RecyclerView.LayoutParams
            val top = child.bottom + params.bottomMargin
            val bottom = divider!!.intrinsicHeight + top
            divider.setBounds(left, top, right, bottom)
            divider.draw(c)
            ++i
        }
    }
}
