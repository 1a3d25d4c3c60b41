/*
 * Interactive help screen for the massage controls: the user taps regions of one helper image, and
 * the tapped region swaps in a matching picture and reveals one explanation panel. onCreate binds
 * the six panels, the image and the skip text, then attaches the touch listener to the image. On
 * each finger lift the listener hides every panel, rebuilds six hit rectangles as fractions of the
 * image's current size, and shows the first panel whose rectangle holds the touch point. Tapping
 * any panel hides them all again, and tapping the skip text closes the activity.
 */
package com.prireto.incar.controller.Massage;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.prireto.incar.controller.R;

public final class MassageHelp extends AppCompatActivity {

    /**
     * Built with the activity, so it holds MassageHelp.this; it reads the views through getters,
     * which onCreate fills before the listener is attached to the image.
     */
    private final View.OnTouchListener touchListener = new View.OnTouchListener() {

        @Override
        public final boolean onTouch(View v, MotionEvent event) {
            // 1 is MotionEvent.ACTION_UP, so the work runs once per tap, on lift; down and move
            // events fall through to the return below.
            if (event.getAction() == 1) {
                // Reset first so that at most one panel is visible after this tap, and a tap
                // outside every rectangle leaves the nothing-selected picture.
                hideAllLayouts();
                // Coordinates are relative to the touched view, the same space as the rectangles
                // built below from its width and height.
                int x = (int) event.getX();
                int y = (int) event.getY();
                MassageHelp massageHelp = MassageHelp.this;
                // Size is read on every lift rather than once, so the rectangles follow any change
                // in the image's laid-out size.
                massageHelp.setViewWidth(v.getWidth());
                MassageHelp.this.setViewHeight(v.getHeight());
                // Touch areas are fractions of the helper image size
                MassageHelp.this.setMenuRect(new Rect(0,
                        0, (int) ((double) MassageHelp.this.getViewWidth() * 0.17d), (int) ((double) MassageHelp.this.getViewHeight() * 0.10d)));
                MassageHelp.this.setPowerRect(new Rect(0,
                        (int) ((double) MassageHelp.this.getViewHeight() * 0.14d),
                        (int) ((double) MassageHelp.this.getViewWidth() * 0.23d),
                        (int) ((double) MassageHelp.this.getViewHeight() * 0.34d)));
                // The slider band spans the full width and the bottom 12 percent of the height;
                // for height 600 it covers y from 528 up to 600.
                MassageHelp.this.setSliderRect(new Rect(0,
                        (int) ((double) MassageHelp.this.getViewHeight() * 0.88d), MassageHelp.this.getViewWidth(), MassageHelp.this.getViewHeight()));
                // The top edge uses integer division by 4, e.g. 150 for height 600.
                MassageHelp.this.setSwipeRect(new Rect((int) ((double) MassageHelp.this.getViewWidth() * 0.6d),
                        MassageHelp.this.getViewHeight() / 4,
                        (int) ((double) MassageHelp.this.getViewWidth() * 0.84d),
                        (int) ((double) MassageHelp.this.getViewHeight() * 0.83d)));
                MassageHelp.this.setZoneRect(new Rect((int) ((double) MassageHelp.this.getViewWidth() * 0.28d),
                        (int) ((double) MassageHelp.this.getViewHeight() * 0.39d),
                        (int) ((double) MassageHelp.this.getViewWidth() * 0.59d),
                        (int) ((double) MassageHelp.this.getViewHeight() * 0.62d)));
                // The program band overlaps the swipe box where x is about 60 to 72 percent and y
                // about 25 to 29 percent; the swipe check runs first, so taps there show the swipe
                // panel.
                MassageHelp.this.setProgramRect(new Rect((int) ((double) MassageHelp.this.getViewWidth() * 0.27d),
                        (int) ((double) MassageHelp.this.getViewHeight() * 0.21d),
                        (int) ((double) MassageHelp.this.getViewWidth() * 0.72d),
                        (int) ((double) MassageHelp.this.getViewHeight() * 0.29d)));
                // Rect.contains includes the left and top edges but not the right and bottom. For
                // a 1000x600 image the menu rectangle is (0,0,170,60), so a tap at (100,40) shows
                // the menu panel while (170,40) misses it. Checks run in this order and the first
                // hit wins.
                if (MassageHelp.this.getMenuRect().contains(x, y)) {
                    MassageHelp.this.getHelperImage().setImageResource(R.drawable.im_help_massage_menu);
                    // 0 is View.VISIBLE. Each branch pairs one image resource with one panel; a
                    // new region needs a rectangle, a branch here and a line in hideAllLayouts.
                    MassageHelp.this.getMenuLayout().setVisibility(0);
                } else if (MassageHelp.this.getPowerRect().contains(x, y)) {
                    MassageHelp.this.getHelperImage().setImageResource(R.drawable.im_help_massage_power);
                    MassageHelp.this.getPowerLayout().setVisibility(0);
                } else if (MassageHelp.this.getSliderRect().contains(x, y)) {
                    MassageHelp.this.getHelperImage().setImageResource(R.drawable.im_help_massage_slider);
                    MassageHelp.this.getSliderLayout().setVisibility(0);
                } else if (MassageHelp.this.getSwipeRect().contains(x, y)) {
                    MassageHelp.this.getHelperImage().setImageResource(R.drawable.im_help_massage_swipe);
                    MassageHelp.this.getSwipeLayout().setVisibility(0);
                } else if (MassageHelp.this.getZoneRect().contains(x, y)) {
                    MassageHelp.this.getHelperImage().setImageResource(R.drawable.im_help_massage_zone);
                    MassageHelp.this.getZoneLayout().setVisibility(0);
                } else if (MassageHelp.this.getProgramRect().contains(x, y)) {
                    MassageHelp.this.getHelperImage().setImageResource(R.drawable.im_help_massage_programs);
                    MassageHelp.this.getProgramLayout().setVisibility(0);
                }
            }
            // Returning true for every action, down included, consumes the whole gesture so the
            // view keeps receiving events up to the lift handled above.
            return true;
        }
    };
    /**
     * Explanation panels, one per hit rectangle; null until onCreate binds them.
     */
    public LinearLayout menuLayout;
    public LinearLayout powerLayout;
    public LinearLayout zoneLayout;
    public LinearLayout programLayout;
    public LinearLayout sliderLayout;
    public LinearLayout swipeLayout;
    public ImageView helperImage;
    public TextView skipText;
    private final static String TAG = "[MassageHelp]";
    /**
     * Hit rectangles stay null until the first lift on the helper image builds them, so their
     * getters return null before that.
     */
    public Rect menuRect;
    /**
     * Last measured size of the helper image in pixels, stored on each lift and read back by the
     * rectangle math.
     */
    private int viewWidth;
    public Rect powerRect;
    public Rect swipeRect;
    public Rect sliderRect;
    public Rect zoneRect;
    public Rect programRect;
    private int viewHeight;

    /**
     * 8 is View.GONE, so hidden panels also give up their layout space, and the helper image
     * returns to its nothing-selected picture. Runs on every lift and from each panel's click
     * listener.
     */
    private final void hideAllLayouts() {
        this.helperImage.setImageResource(R.drawable.im_help_massage_nothing_selected);
        this.menuLayout.setVisibility(8);
        this.powerLayout.setVisibility(8);
        this.programLayout.setVisibility(8);
        this.zoneLayout.setVisibility(8);
        this.sliderLayout.setVisibility(8);
        this.swipeLayout.setVisibility(8);
    }

    public final int getViewWidth() {
        return this.viewWidth;
    }

    public final void setMenuRect(Rect rect) {
        this.menuRect = rect;
    }

    public final void setViewHeight(int height) {
        this.viewHeight = height;
    }

    public final void setPowerRect(Rect rect) {
        this.powerRect = rect;
    }

    public final void setViewWidth(int width) {
        this.viewWidth = width;
    }

    public final void setSwipeRect(Rect rect) {
        this.swipeRect = rect;
    }

    public final void setSliderRect(Rect rect) {
        this.sliderRect = rect;
    }

    public final void setZoneRect(Rect rect) {
        this.zoneRect = rect;
    }

    public final void setProgramRect(Rect rect) {
        this.programRect = rect;
    }

    public final LinearLayout getMenuLayout() {
        return this.menuLayout;
    }

    public final LinearLayout getPowerLayout() {
        return this.powerLayout;
    }

    public final LinearLayout getZoneLayout() {
        return this.zoneLayout;
    }

    @Override
    @SuppressLint({"ClickableViewAccessibility"})
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, which return null without
        // it.
        setContentView(R.layout.massage_help);
        this.menuLayout = (LinearLayout) findViewById(R.id.menu);
        // Tapping a visible panel dismisses it and resets the image, returning the screen to the
        // unselected state.
        this.menuLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View view) {
                hideAllLayouts();
            }
        });
        this.powerLayout = (LinearLayout) findViewById(R.id.power);
        this.powerLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View view) {
                hideAllLayouts();
            }
        });
        this.zoneLayout = (LinearLayout) findViewById(R.id.zone);
        this.zoneLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View view) {
                hideAllLayouts();
            }
        });
        this.programLayout = (LinearLayout) findViewById(R.id.program);
        this.programLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View view) {
                hideAllLayouts();
            }
        });
        this.sliderLayout = (LinearLayout) findViewById(R.id.slider);
        this.sliderLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View view) {
                hideAllLayouts();
            }
        });
        this.swipeLayout = (LinearLayout) findViewById(R.id.swipe);
        this.swipeLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View view) {
                hideAllLayouts();
            }
        });
        this.helperImage = (ImageView) findViewById(R.id.helper);
        // Only the image gets the touch listener; the SuppressLint on onCreate covers this
        // listener not calling performClick.
        this.helperImage.setOnTouchListener(this.touchListener);
        this.skipText = (TextView) findViewById(R.id.skip);
        this.skipText.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View view) {
                // Skipping closes this screen; no result is set for the caller.
                MassageHelp.this.finish();
            }
        });
    }

    public final LinearLayout getProgramLayout() {
        return this.programLayout;
    }

    public final LinearLayout getSliderLayout() {
        return this.sliderLayout;
    }

    public final LinearLayout getSwipeLayout() {
        return this.swipeLayout;
    }

    public final ImageView getHelperImage() {
        return this.helperImage;
    }

    public final Rect getMenuRect() {
        return this.menuRect;
    }

    public final Rect getPowerRect() {
        return this.powerRect;
    }

    public final Rect getSwipeRect() {
        return this.swipeRect;
    }

    public final Rect getSliderRect() {
        return this.sliderRect;
    }

    public final Rect getZoneRect() {
        return this.zoneRect;
    }

    public final Rect getProgramRect() {
        return this.programRect;
    }

    public final int getViewHeight() {
        return this.viewHeight;
    }
}
