/*
 * Shows one of three help pages, each a header image over a scrolling list of rows, where a row
 * has a title, a description and an icon. A caller builds the fragment through newInstance, which
 * puts the page number into the arguments bundle. onCreate reads that number back into page.
 * onCreateView inflates one shared layout and fills its text and image views for that page. Pages
 * 0 and 2 show five rows and hide the sixth, while page 1 shows all six and gives row2 a fixed
 * height.
 */
package com.prireto.incar.controller.Settings

import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.prireto.incar.controller.R

/**
 * Its only per-instance input is the page number; the row references are reassigned on each call
 * to onCreateView, since each call inflates a fresh view.
 */
class HelpFragment : Fragment() {

    /**
     * Selects the branch in onCreateView: 0, 1 and 2 each have a branch, and any other value
     * leaves the inflated layout's own texts and images in place.
     */
    private var page: Int = 0

    // Layout references
    private var helpLayout: LinearLayout? = null
    private var scrollView: ScrollView? = null
    private var row2Layout: LinearLayout? = null
    private var row3Layout: LinearLayout? = null
    private var row4Layout: LinearLayout? = null
    private var row5Layout: LinearLayout? = null
    /**
     * Of the row containers, only row6 and row2 are changed per page; the safe calls on them mean
     * nothing happens if the layout lacks that id.
     */
    private var row6Layout: LinearLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The non-null assertion throws if the fragment was built without arguments, so instances
        // must come from newInstance. A bundle without the key reads as 0, which is the first
        // page.
        page = arguments!!.getInt(PAGE_KEY)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false, so the container only supplies layout params and the fragment
        // manager adds the returned view itself. The cast requires the layout's root to be a
        // ViewGroup.
        val view = inflater.inflate(R.layout.fragment_help, container, false) as ViewGroup

        helpLayout = view.findViewById(R.id.helpFragmentLinearLayout)
        row2Layout = view.findViewById(R.id.row2)
        row3Layout = view.findViewById(R.id.row3)
        row4Layout = view.findViewById(R.id.row4)
        row5Layout = view.findViewById(R.id.row5)
        row6Layout = view.findViewById(R.id.row6)
        scrollView = view.findViewById(R.id.scrollView)
        // The fading edge length is given in pixels, so the fade stays 250 px tall whatever the
        // screen density.
        scrollView!!.setFadingEdgeLength(250)

        // Each branch sets its own strings and drawables on the same view ids, title1 to title6,
        // desc1 to desc6 and image to image6, so adding a page means adding a branch here.
        when (page) {
            0 -> {
                (view.findViewById<View>(R.id.title1) as TextView).text = getString(R.string.help_temp_row1_title)
                (view.findViewById<View>(R.id.desc1) as TextView).text = getString(R.string.help_temp_row1_desc)
                (view.findViewById<View>(R.id.title2) as TextView).text = getString(R.string.help_temp_row2_title)
                (view.findViewById<View>(R.id.desc2) as TextView).text = getString(R.string.help_temp_row2_desc)
                (view.findViewById<View>(R.id.title3) as TextView).text = getString(R.string.help_temp_row3_title)
                (view.findViewById<View>(R.id.desc3) as TextView).text = getString(R.string.help_temp_row3_desc)
                (view.findViewById<View>(R.id.title4) as TextView).text = getString(R.string.help_temp_row4_title)
                (view.findViewById<View>(R.id.desc4) as TextView).text = getString(R.string.help_temp_row4_desc)
                (view.findViewById<View>(R.id.title5) as TextView).text = getString(R.string.help_temp_row5_title)
                (view.findViewById<View>(R.id.desc5) as TextView).text = getString(R.string.help_temp_row5_desc)

                // Page 0 has five rows. GONE hides the sixth row and also removes its space from
                // the list.
                row6Layout?.visibility = View.GONE

                (view.findViewById<View>(R.id.image) as ImageView).setImageResource(R.drawable.im_tutorial_temperature)
                (view.findViewById<View>(R.id.image1) as ImageView).setImageResource(R.drawable.tutorials_ic_power)
                (view.findViewById<View>(R.id.image2) as ImageView).setImageResource(R.drawable.tutorials_ic_selection)
                (view.findViewById<View>(R.id.image3) as ImageView).setImageResource(R.drawable.tutorials_slider_temperature)
                (view.findViewById<View>(R.id.image4) as ImageView).setImageResource(R.drawable.tutorials_ic_swipe)
                (view.findViewById<View>(R.id.image5) as ImageView).setImageResource(R.drawable.tutorials_im_middle_armrest)
            }
            1 -> {
                (view.findViewById<View>(R.id.title1) as TextView).text = getString(R.string.help_massage_row1_title)
                (view.findViewById<View>(R.id.desc1) as TextView).text = getString(R.string.help_massage_row1_desc)
                (view.findViewById<View>(R.id.title2) as TextView).text = getString(R.string.help_massage_row2_title)
                (view.findViewById<View>(R.id.desc2) as TextView).text = getString(R.string.help_massage_row2_desc)
                (view.findViewById<View>(R.id.title3) as TextView).text = getString(R.string.help_massage_row3_title)
                (view.findViewById<View>(R.id.desc3) as TextView).text = getString(R.string.help_massage_row3_desc)
                (view.findViewById<View>(R.id.title4) as TextView).text = getString(R.string.help_massage_row4_title)
                (view.findViewById<View>(R.id.desc4) as TextView).text = getString(R.string.help_massage_row4_desc)
                (view.findViewById<View>(R.id.title5) as TextView).text = getString(R.string.help_massage_row5_title)
                (view.findViewById<View>(R.id.desc5) as TextView).text = getString(R.string.help_massage_row5_desc)

                // Page 1 is the only page with a sixth row, so title6, desc6 and image6 are filled
                // only in this branch.
                row6Layout?.visibility = View.VISIBLE

                // Set row2 height to a fixed value
                if (row2Layout != null) {
                    val layoutParams = row2Layout!!.layoutParams
                    // Changing the params object in place is enough because the view is not yet
                    // laid out, so the new height applies at its first layout pass. The value is
                    // raw pixels rather than dp, so the row's physical size depends on screen
                    // density.
                    layoutParams?.height = 300  // Height in pixels
                }

                (view.findViewById<View>(R.id.title6) as TextView).text = getString(R.string.help_massage_row6_title)
                (view.findViewById<View>(R.id.desc6) as TextView).text = getString(R.string.help_massage_row6_desc)

                (view.findViewById<View>(R.id.image) as ImageView).setImageResource(R.drawable.im_tutorial_massage)
                (view.findViewById<View>(R.id.image1) as ImageView).setImageResource(R.drawable.tutorials_ic_power)
                (view.findViewById<View>(R.id.image2) as ImageView).setImageResource(R.drawable.tutorials_ic_selection)
                (view.findViewById<View>(R.id.image3) as ImageView).setImageResource(R.drawable.tutorials_ic_massage_indicator)
                (view.findViewById<View>(R.id.image4) as ImageView).setImageResource(R.drawable.tutorials_ic_massage_program_selection)
                (view.findViewById<View>(R.id.image5) as ImageView).setImageResource(R.drawable.tutorials_slider_intensity)
                (view.findViewById<View>(R.id.image6) as ImageView).setImageResource(R.drawable.tutorials_ic_swipe)
            }
            // Page 2 has the same five-row shape as page 0, with climate strings and icons. row2
            // keeps the height from the layout, because this view was freshly inflated.
            2 -> {
                (view.findViewById<View>(R.id.title1) as TextView).text = getString(R.string.help_climate_row1_title)
                (view.findViewById<View>(R.id.desc1) as TextView).text = getString(R.string.help_climate_row1_desc)
                (view.findViewById<View>(R.id.title2) as TextView).text = getString(R.string.help_climate_row2_title)
                (view.findViewById<View>(R.id.desc2) as TextView).text = getString(R.string.help_climate_row2_desc)
                (view.findViewById<View>(R.id.title3) as TextView).text = getString(R.string.help_climate_row3_title)
                (view.findViewById<View>(R.id.desc3) as TextView).text = getString(R.string.help_climate_row3_desc)
                (view.findViewById<View>(R.id.title4) as TextView).text = getString(R.string.help_climate_row4_title)
                (view.findViewById<View>(R.id.desc4) as TextView).text = getString(R.string.help_climate_row4_desc)
                (view.findViewById<View>(R.id.title5) as TextView).text = getString(R.string.help_climate_row5_title)
                (view.findViewById<View>(R.id.desc5) as TextView).text = getString(R.string.help_climate_row5_desc)

                row6Layout?.visibility = View.GONE

                (view.findViewById<View>(R.id.image) as ImageView).setImageResource(R.drawable.im_tutorial_climate)
                (view.findViewById<View>(R.id.image1) as ImageView).setImageResource(R.drawable.tutorials_ic_power)
                (view.findViewById<View>(R.id.image2) as ImageView).setImageResource(R.drawable.tutorials_ic_selection)
                (view.findViewById<View>(R.id.image3) as ImageView).setImageResource(R.drawable.tutorials_ic_climate_speed)
                (view.findViewById<View>(R.id.image4) as ImageView).setImageResource(R.drawable.tutorials_ic_climate_temperature)
                (view.findViewById<View>(R.id.image5) as ImageView).setImageResource(R.drawable.tutorials_ic_climate_auto)
            }
        }

        // The same inflated view is returned whether or not page matched a branch.
        return view
    }

    companion object {
        /**
         * newInstance and onCreate must both use this key for the page number to carry over.
         */
        private val PAGE_KEY = "page"

        /**
         * The page travels in the arguments bundle rather than a constructor, and Android restores
         * that bundle when it recreates the fragment. For example, newInstance(1) stores page=1,
         * and each onCreate, including one after recreation, sets page to 1.
         */
        fun newInstance(page: Int): HelpFragment {
            val fragment = HelpFragment()
            val args = Bundle()
            args.putInt(PAGE_KEY, page)
            fragment.arguments = args
            return fragment
        }
    }
}
