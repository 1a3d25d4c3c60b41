/*
 * Shows a three-page swipeable help screen. onCreate sets the toolbar to the first help title and
 * calls initPager, which connects a fragment pager adapter and a dot tab strip to the ViewPager.
 * The activity listens to its own pager, so selecting page 0, 1 or 2 rewrites the title to match.
 * Each resume records a help screen view, and Back clears the active screen before finishing.
 */
package com.prireto.incar.controller.Settings;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.prireto.incar.controller.Activity.BaseActivity;
import com.prireto.incar.controller.R;
import com.prireto.incar.controller.utilities.Utilities;
import com.prireto.incar.crypto.AppConstants;

public final class HelpActivity extends BaseActivity implements ViewPager.OnPageChangeListener {
    /**
     * onPageSelected writes to this view, so onCreate must set it before initPager registers the
     * page listener.
     */
    private TextView titleView;
    private ViewPager pager;
    private PagerAdapter pagerAdapter;
    /**
     * The adapter reports this count and the tab dots follow it. onPageSelected has titles only
     * for positions 0 to 2, so a larger value would leave later pages with the previous title.
     */
    private static int pageCount = 3;
    private  final String logTag = "[HelpActivity]";

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        this.titleView = (TextView) this.findViewById(R.id.main_toolbar_title);
        String string = this.getString(R.string.help_title1);
        setToolbarTitle(string);
        this.initPager();
    }

    private void initPager() {
        this.pager = (ViewPager)this.findViewById(R.id.pager);
        final FragmentManager fragmentManager = this.getFragmentManager();
        final HelpPagerAdapter helpPagerAdapter = new HelpPagerAdapter(fragmentManager);
        this.pagerAdapter = (PagerAdapter)helpPagerAdapter;
        ViewPager pager = this.pager;
        pager.setAdapter(this.pagerAdapter);
        final ViewPager pager2 = this.pager;
        // Registering this activity routes page changes to onPageSelected, which keeps the title
        // in step with the visible page.
        pager2.addOnPageChangeListener((ViewPager.OnPageChangeListener)this);
        TabLayout tabLayout=(TabLayout)this.findViewById(R.id.tabDots);
        // The tab dots come from the pager's adapter, so the dot count follows pageCount.
        tabLayout.setupWithViewPager(this.pager);

    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float offset, int offsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // A position with no matching case leaves the current title unchanged.
        switch (position) {
            case 0: {
                titleView.setText((CharSequence)this.getString(R.string.help_title1));
                break;
            }
            case 1: {
                titleView.setText((CharSequence)this.getString(R.string.help_title2));
                break;
            }
            case 2: {
                titleView.setText((CharSequence)this.getString(R.string.help_title3));
                break;
            }
        }
    }



    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The active screen is reset after the superclass handles Back and before the activity
        // finishes.
        Utilities.INSTANCE.resetActiveScreen();
        this.finish();
    }

    @Override protected void onResume() {
        super.onResume();
        // This runs on every resume, so coming back to this screen from elsewhere records another
        // view.
        Utilities.INSTANCE.trackScreenView((Activity)this, AppConstants.ScreenId.HELP_SCREEN);
    }

    private final class HelpPagerAdapter extends androidx.legacy.app.FragmentPagerAdapter {
        @Override
        public Fragment getItem(final int position) {
            // The factory receives the page index, so each position gets its own fragment.
            return (Fragment) HelpFragment.Companion.newInstance(position);
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        public HelpPagerAdapter(final FragmentManager fm) {
            super(fm);
        }
    }
}
