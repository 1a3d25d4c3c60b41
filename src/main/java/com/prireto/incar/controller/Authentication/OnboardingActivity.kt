/*
 * Runs a three-page onboarding walkthrough. A ViewPager fills each page with an OnboardingFragment
 * built for that page's index, and a TabLayout shows position dots. Left and right arrows and a
 * proceed button move between pages. A page-change listener stores the selected index in
 * currentPage and shows or hides the arrows and the button to match, and the click handlers read
 * that index to decide what to do. Finishing from the last page stores an onboarding flag in
 * PreferenceStore and returns RESULT_OK to the caller.
 */
package com.prireto.incar.controller.Authentication

import android.app.Activity
import android.app.Fragment
import android.app.FragmentManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView

import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.FragmentActivity
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.prireto.incar.controller.R
import com.prireto.incar.crypto.AppConstants
import com.prireto.incar.crypto.PreferenceStore

class OnboardingActivity : FragmentActivity() {

    private val tag = "[OnboardingActivity]"

    /**
     * The [androidx.viewpager.widget.PagerAdapter] that will provide
     * fragments for each of the sections.
     */
    private var adapter: androidx.viewpager.widget.PagerAdapter? = null

    /**
     * The [ViewPager] that will host the section contents.
     */
    private var pager: ViewPager? = null

    private var proceedButton: Button? = null
    private var leftArrow: ImageView? = null
    private var rightArrow: ImageView? = null
    private var context: Context = this

    /**
     * Index of the selected page, from 0 to 2. Only onPageSelected updates it, and all three click
     * handlers read it, so it changes only when the pager reports a selection.
     */
    private var currentPage = 0


    /**
     * Closes without calling setResult, so the caller gets the default cancelled result and the
     * onboarding flag is not written.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)

        context = this

        // Set up the ViewPager with the sections adapter.
        setupViews()
    }

    /**
     * Helper function for setting up all the views
     */
    private fun setupViews() {

        // Set up the ViewPager with the sections adapter.
        pager = findViewById(R.id.pager)
        // Uses the framework fragment manager because the legacy adapter works with android.app
        // fragments, which is what OnboardingFragment extends.
        adapter = OnboardingPagerAdapter(fragmentManager)
        pager!!.adapter = adapter

        val tabLayout = findViewById<View>(R.id.tabDots) as TabLayout
        // Creates one dot per adapter page and keeps the highlighted dot in step with swipes and
        // arrow taps.
        tabLayout.setupWithViewPager(pager)

        leftArrow = findViewById(R.id.left)
        rightArrow = findViewById(R.id.right)

        leftArrow!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                // Moves back one page only from pages 1 and 2, so a tap on page 0 never asks for
                // index -1.
                when (currentPage) {
                    1, 2 -> {
                        pager!!.currentItem = pager!!.currentItem - 1
                    }
                }
            }
        })

        rightArrow!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                // Moves forward only from pages 0 and 1. On page 2 this arrow is hidden and a tap
                // does nothing.
                when (currentPage) {
                    0, 1 -> {
                        pager!!.currentItem = pager!!.currentItem + 1
                    }
                }
            }
        })

        // Sets the controls for each page. For example, selecting page 2 shows the proceed button
        // as a green get-started button with the custom font and hides the right arrow, while
        // pages 0 and 1 hide the button.
        pager!!.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            // Called with the newly selected page
            override fun onPageSelected(position: Int) {
                // Loaded on every selection, although only the page 2 branch uses it.
                val typeface = ResourcesCompat.getFont(context, R.font.land_rover_regular)
                currentPage = position
                when (currentPage) {
                    0 -> {
                        proceedButton!!.visibility = View.INVISIBLE
                        leftArrow!!.visibility = View.INVISIBLE
                        rightArrow!!.visibility = View.VISIBLE
                    }
                    1 -> {
                        proceedButton!!.visibility = View.INVISIBLE
                        leftArrow!!.visibility = View.VISIBLE
                        rightArrow!!.visibility = View.VISIBLE
                    }
                    2 -> {
                        proceedButton!!.visibility = View.VISIBLE
                        proceedButton!!.setBackgroundResource(R.color.green)
                        proceedButton!!.typeface = typeface
                        proceedButton!!.text = getString(R.string.getstarted)

                        leftArrow!!.visibility = View.VISIBLE
                        rightArrow!!.visibility = View.INVISIBLE
                    }
                }
            }

            override fun onPageScrollStateChanged(value: Int) {

            }
        })

        // Assigned after the listener is attached. The listener touches this button only when a
        // page is selected, which happens after setupViews has returned.
        proceedButton = findViewById(R.id.proceed)
        proceedButton!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                when (currentPage) {
                    0, 1 -> {
                        pager!!.currentItem = pager!!.currentItem + 1
                    }
                    2 -> {
                        // Writes the flag before delivering the result. For example, a tap on page
                        // 2 stores TRUE under the onboarding help key, returns RESULT_OK with an
                        // empty intent, and closes the activity.
                        PreferenceStore.instance.writeString(AppConstants.JsonKeys.onboardingHelpKey(), "TRUE")

                        val intent = Intent()
                        setResult(Activity.RESULT_OK, intent)
                        finish()
                    }
                }
            }
        })
    }

    /**
     * Builds the fragment for each index from 0 to pageCount - 1 through newInstance.
     */
    private inner class OnboardingPagerAdapter(fm: FragmentManager) : androidx.legacy.app.FragmentPagerAdapter(fm) {

        // Returns the fragment for the given page
        override fun getItem(position: Int): Fragment {
            return OnboardingFragment.newInstance(position)
        }

        // Returns the number of pages
        override fun getCount(): Int {
            return pageCount
        }
    }

    companion object {
        /**
         * The count of 3 must match the three page branches handled here and in
         * OnboardingFragment.
         */
        private var pageCount = 3
    }
}
