/*
 * Runs an interactive help overlay for the temperature screen. onCreate binds five explanation
 * layouts, a helper image and a skip button. Tapping any explanation layout calls hideLayouts, and
 * skip finishes the activity. A touch listener on the helper image waits for the finger to lift,
 * then rebuilds rectangular hot areas as fractions of the image's current size. It tests the tap
 * point against them in a fixed order and shows the matching illustration and explanation layout.
 * The five seat-area rectangles (zone, cushion, center, arm and calf) all lead to the same zone
 * illustration and layout.
 */
package com.prireto.incar.controller.Temperature;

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

public final class TemperatureHelp extends AppCompatActivity {
    private static final String TAG = "[TempHelp]";
    public LinearLayout menuLayout;
    public LinearLayout powerLayout;
    public LinearLayout zoneLayout;
    public LinearLayout sliderLayout;
    public LinearLayout swipeLayout;
    public ImageView helperImage;
    public TextView skipButton;
    /**
     * The Rect fields stay null until the first touch release, and the listener assigns every one
     * of them before reading any.
     */
    public Rect menuRect;
    public Rect powerRect;
    public Rect swipeRect;
    public Rect sliderRect;
    public Rect zoneRect;
    public Rect calfRect;
    public Rect cushionRect;
    public Rect centerRect;
    public Rect armRect;
    /**
     * Last measured pixel size of the touched view, refreshed on every release, so the areas
     * follow layout or size changes.
     */
    private int height;
    private int width;

    // On touch release, recomputes the hot areas from the view size and highlights the one that was hit.
    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public final boolean onTouch(final View v, final MotionEvent event) {
            // 1 is MotionEvent.ACTION_UP. Down and move events skip to return true, which still
            // consumes them so the listener keeps receiving the gesture and gets the up.
            if (event.getAction() == 1) {
                // Clearing first means a tap outside every area ends with the nothing-selected
                // image and all layouts hidden.
                hideLayouts();
                // Coordinates are relative to the touched view, the same space as the rectangles
                // built from its width and height.
                final int x = (int) event.getX();
                final int y = (int) event.getY();
                final TemperatureHelp help = TemperatureHelp.this;
                help.setWidth(v.getWidth());
                TemperatureHelp.this.setHeight(v.getHeight());
                // Example for a 1000x600 view: the menu area is (0,0,170,60), so a tap at (100,50)
                // hits it. The int casts truncate the products.
                TemperatureHelp.this.setMenuRect(new Rect(0, 0, (int) (TemperatureHelp.this.getWidth() * 0.17),
                        (int) (TemperatureHelp.this.getHeight() * 0.1)));
                TemperatureHelp.this.setPowerRect(new Rect(0, (int) (TemperatureHelp.this.getHeight() * 0.14),
                        (int) (TemperatureHelp.this.getWidth() * 0.23), (int) (TemperatureHelp.this.getHeight() * 0.34)));
                // The slider area spans the full width over the bottom 12%. For a height of 600,
                // its top is 528.
                TemperatureHelp.this.setSliderRect(new Rect(0, (int) (TemperatureHelp.this.getHeight() * 0.88),
                        TemperatureHelp.this.getWidth(), TemperatureHelp.this.getHeight()));
                // For 1000x600 the swipe area is (600,390,840,498).
                TemperatureHelp.this.setSwipeRect(new Rect((int) (TemperatureHelp.this.getWidth() * 0.6),
                        (int) (TemperatureHelp.this.getHeight() * 0.65), (int) (TemperatureHelp.this.getWidth() * 0.84),
                        (int) (TemperatureHelp.this.getHeight() * 0.83)));
                TemperatureHelp.this.setZoneRect(new Rect((int) (TemperatureHelp.this.getWidth() * 0.28),
                        (int) (TemperatureHelp.this.getHeight() * 0.39), (int) (TemperatureHelp.this.getWidth() * 0.59),
                        (int) (TemperatureHelp.this.getHeight() * 0.62)));
                // For 1000x600 the calf area (200,450,530,486) mostly lies inside the cushion area
                // (210,372,570,486). Both map to the zone result, so the overlap does not change
                // the outcome.
                TemperatureHelp.this.setCalfRect(new Rect((int) (TemperatureHelp.this.getWidth() * 0.2),
                        (int) (TemperatureHelp.this.getHeight() * 0.75), (int) (TemperatureHelp.this.getWidth() * 0.53),
                        (int) (TemperatureHelp.this.getHeight() * 0.81)));
                TemperatureHelp.this.setCushionRect(new Rect((int) (TemperatureHelp.this.getWidth() * 0.21),
                        (int) (TemperatureHelp.this.getHeight() * 0.62), (int) (TemperatureHelp.this.getWidth() * 0.57),
                        (int) (TemperatureHelp.this.getHeight() * 0.81)));
                TemperatureHelp.this.setCenterRect(new Rect((int) (TemperatureHelp.this.getWidth() * 0.63),
                        (int) (TemperatureHelp.this.getHeight() * 0.55), (int) (TemperatureHelp.this.getWidth() * 0.83),
                        (int) (TemperatureHelp.this.getHeight() * 0.63)));
                TemperatureHelp.this.setArmRect(new Rect((int) (TemperatureHelp.this.getWidth() * 0.07),
                        (int) (TemperatureHelp.this.getHeight() * 0.53), (int) (TemperatureHelp.this.getWidth() * 0.25),
                        (int) (TemperatureHelp.this.getHeight() * 0.64)));
                final LinearLayout layout;
                // Earlier tests win where areas overlap. With the current fractions, menu, power,
                // slider and swipe do not overlap each other or the seat-area group. Changing a
                // fraction could make this order decide the result.
                if (TemperatureHelp.this.getMenuRect().contains(x, y)) {
                    TemperatureHelp.this.getHelperImage().setImageResource(R.drawable.im_help_temp_menu);
                    layout = TemperatureHelp.this.getMenuLayout();
                } else if (TemperatureHelp.this.getPowerRect().contains(x, y)) {
                    TemperatureHelp.this.getHelperImage().setImageResource(R.drawable.im_help_temp_power);
                    layout = TemperatureHelp.this.getPowerLayout();
                } else if (TemperatureHelp.this.getSliderRect().contains(x, y)) {
                    TemperatureHelp.this.getHelperImage().setImageResource(R.drawable.im_help_temp_slider);
                    layout = TemperatureHelp.this.getSliderLayout();
                } else if (TemperatureHelp.this.getSwipeRect().contains(x, y)) {
                    TemperatureHelp.this.getHelperImage().setImageResource(R.drawable.im_help_temp_swipe);
                    layout = TemperatureHelp.this.getSwipeLayout();
                } else {
                    // Rect.contains treats right and bottom as exclusive. A tap outside all nine
                    // areas returns here and keeps the cleared state from hideLayouts.
                    if (!TemperatureHelp.this.getZoneRect().contains(x, y)
                            && !TemperatureHelp.this.getCushionRect().contains(x, y)
                            && !TemperatureHelp.this.getCenterRect().contains(x, y)
                            && !TemperatureHelp.this.getArmRect().contains(x, y)
                            && !TemperatureHelp.this.getCalfRect().contains(x, y)) {
                        return true;
                    }
                    TemperatureHelp.this.getHelperImage().setImageResource(R.drawable.im_help_temp_zone);
                    layout = TemperatureHelp.this.getZoneLayout();
                }
                // 0 is View.VISIBLE, so exactly one explanation layout is shown after a hit.
                layout.setVisibility(0);
            }
            return true;
        }
    };

    /**
     * Resets the helper image to nothing selected and sets all five explanation layouts to GONE.
     * It uses the fields bound in onCreate, so it must not run before them.
     */
    private final void hideLayouts() {
        this.helperImage.setImageResource(R.drawable.im_help_temp_nothing_selected);
        this.menuLayout.setVisibility(8);
        this.powerLayout.setVisibility(8);
        this.zoneLayout.setVisibility(8);
        this.sliderLayout.setVisibility(8);
        this.swipeLayout.setVisibility(8);
    }

    /**
     * These accessors are how the touch listener reads and replaces the areas and the measured
     * size.
     */
    public final Rect getArmRect() {
        return this.armRect;
    }

    public final int getHeight() {
        return this.height;
    }

    public final int getWidth() {
        return this.width;
    }

    public final void setMenuRect(final Rect rect) {
        this.menuRect = rect;
    }

    public final void setHeight(final int height) {
        this.height = height;
    }

    public final void setPowerRect(final Rect rect) {
        this.powerRect = rect;
    }

    public final void setWidth(final int width) {
        this.width = width;
    }

    public final void setSwipeRect(final Rect rect) {
        this.swipeRect = rect;
    }

    public final void setSliderRect(final Rect rect) {
        this.sliderRect = rect;
    }

    public final void setZoneRect(final Rect rect) {
        this.zoneRect = rect;
    }

    public final void setCalfRect(final Rect rect) {
        this.calfRect = rect;
    }

    public final void setCushionRect(final Rect rect) {
        this.cushionRect = rect;
    }

    public final void setCenterRect(final Rect rect) {
        this.centerRect = rect;
    }

    public final void setArmRect(final Rect rect) {
        this.armRect = rect;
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
    @SuppressLint({ "ClickableViewAccessibility" })
    protected void onCreate(final Bundle savedInstanceState) {
        // Every field hideLayouts uses is bound before the touch listener is attached, so the
        // first touch cannot hit a null layout.
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.temp_help);
        final View view = (View)this.findViewById(R.id.menu);
        this.menuLayout = (LinearLayout)view;
        final LinearLayout menuLayout = this.menuLayout;
        // Tapping a shown explanation dismisses it and returns to the nothing-selected image.
        menuLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View v) {
                hideLayouts();
            }
        });
        final View view2 = (View)this.findViewById(R.id.power);
        this.powerLayout = (LinearLayout)view2;
        final LinearLayout powerLayout = this.powerLayout;
        powerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View v) {
                hideLayouts();
            }
        });
        final View view3 = (View)this.findViewById(R.id.zone);
        this.zoneLayout = (LinearLayout)view3;
        final LinearLayout zoneLayout = this.zoneLayout;
        zoneLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View v) {
                hideLayouts();
            }
        });
        final View view4 = (View)this.findViewById(R.id.slider);
        this.sliderLayout = (LinearLayout)view4;
        final LinearLayout sliderLayout = this.sliderLayout;
        sliderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View v) {
                hideLayouts();
            }
        });
        final View view5 = (View)this.findViewById(R.id.swipe);
        this.swipeLayout = (LinearLayout)view5;
        final LinearLayout swipeLayout = this.swipeLayout;
        swipeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View v) {
                hideLayouts();
            }
        });
        final View view6 = (View)this.findViewById(R.id.helper);
        this.helperImage = (ImageView)view6;
        final ImageView helperImage = this.helperImage;
        // Only touches on the helper image are hit-tested, and the rectangles are measured against
        // this view.
        helperImage.setOnTouchListener(this.touchListener);
        final View view7 = (View)this.findViewById(R.id.skip);
        this.skipButton = (TextView)view7;
        final TextView skipButton = this.skipButton;
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View v) {
                // Skip closes the help screen at once.
                TemperatureHelp.this.finish();
            }
        });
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

    public final Rect getCalfRect() {
        return this.calfRect;
    }

    public final Rect getCushionRect() {
        return this.cushionRect;
    }

    public final Rect getCenterRect() {
        return this.centerRect;
    }
}
