/*
 * Builds one onboarding page. newInstance stores the page index in the fragment's arguments,
 * onCreate reads it back, and onCreateView inflates the shared layout, applies the font to the
 * title and description, and picks the background and text by index. Indexes 0, 1 and 2 have
 * content, and any other value keeps the layout's own background and text.
 */
package com.prireto.incar.controller.Authentication

import android.app.Fragment
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import com.prireto.incar.controller.R

class OnboardingFragment : Fragment() {

    // Store instance variables based on arguments passed in
    private var page: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws if the fragment was created without newInstance, because arguments would then be
        // null. Fragment arguments are restored when the system recreates the fragment, so the
        // index survives recreation.
        page = arguments!!.getInt(pageArgKey)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Inflate the fragment's layout as a view
        val view: ViewGroup = inflater.inflate(R.layout.fragment_onboarding, container, false) as ViewGroup
        val context: Context = view.context

        val typeface = ResourcesCompat.getFont(context, R.font.land_rover_regular)
        view.findViewById<TextView>(R.id.title).typeface = typeface
        view.findViewById<TextView>(R.id.desc).typeface = typeface

        // For example, page 1 gets the second-step background drawable and the screen2 title and
        // description strings.
        when (page) {
            0 -> {
                view.background = ContextCompat.getDrawable(context, R.drawable.onboarding_1step)
                view.findViewById<TextView>(R.id.title).text = getString(R.string.screen1_title)
                view.findViewById<TextView>(R.id.desc).text = getString(R.string.screen1_desc)
            }
            1 -> {
                view.background = ContextCompat.getDrawable(context, R.drawable.onboarding_2step)
                view.findViewById<TextView>(R.id.title).text = getString(R.string.screen2_title)
                view.findViewById<TextView>(R.id.desc).text = getString(R.string.screen2_desc)
            }
            2 -> {
                view.background = ContextCompat.getDrawable(context, R.drawable.onboarding_3step)
                view.findViewById<TextView>(R.id.title).text = getString(R.string.screen3_title)
                view.findViewById<TextView>(R.id.desc).text = getString(R.string.screen3_desc)
            }
        }

        return view
    }

    companion object {

        // the argument key holding the page index
        private var pageArgKey = "page"

        /**
         * Passes the index through arguments rather than a constructor parameter, because the
         * system recreates fragments with the no-argument constructor and restores only their
         * arguments.
         */
        fun newInstance(page: Int): OnboardingFragment {
            val fragment = OnboardingFragment()
            val args = Bundle()
            args.putInt(pageArgKey, page)
            fragment.arguments = args
            return fragment
        }
    }
}
