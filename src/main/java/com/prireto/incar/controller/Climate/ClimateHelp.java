/*
 * Shows a tap-to-explore help screen for the climate controls. The helper image is split into
 * rectangular zones, and lifting a finger inside one swaps the image for that zone's highlighted
 * drawable and reveals its matching hint panel. onCreate binds the seven hint panels, the skip
 * label and the image, and from then on the touch listener drives everything. Each touch-up first
 * calls hideAllHints, then rebuilds the zone rectangles from the image's current size and shows at
 * most one panel. Tapping a visible panel hides all hints again, and the skip label closes the
 * screen.
 */
package com.prireto.incar.controller.Climate;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import kotlin.jvm.internal.Intrinsics;

import com.prireto.incar.controller.R;

/**
 * Views and zone rectangles are public but read through getters that throw
 * UninitializedPropertyAccessException while the field is still null. Views can therefore be read
 * only after onCreate, and zone rectangles only after the first touch-up on the helper image.
 */
public final class ClimateHelp extends AppCompatActivity {
    private static final String TAG = "[ClimateHelp]";
    /**
     * Last measured size of the helper view in pixels, rewritten on every touch-up and zero until
     * the first one.
     */
    private int height;
    private int width;
    public LinearLayout power;
    public LinearLayout area;
    public LinearLayout fan;
    public LinearLayout temp;
    public LinearLayout passenger;
    public LinearLayout auto;
    public LinearLayout menu;
    public ImageView helper;
    public TextView skipButton;
    /**
     * Zone rectangles in the helper view's own coordinates; they are built on every touch-up, so
     * none exist before the first tap.
     */
    public Rect powerR;
    public Rect areaR;
    public Rect fanR;
    public Rect tempR;
    public Rect passengerR;
    public Rect autoR;
    public Rect menuR;
    /**
     * Returns true for every action, including ACTION_DOWN; without claiming the down event the
     * view would not be sent the later ACTION_UP this listener acts on.
     */
    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public final boolean onTouch(View view, MotionEvent event) {
            Intrinsics.checkNotNullExpressionValue(event, "motionEvent");
            // Action 1 is MotionEvent.ACTION_UP, so a hint changes only when the finger lifts, not
            // during a press or drag.
            if (event.getAction() == 1) {
                // Clearing first means at most one panel is visible after this tap, and a tap on
                // empty space leaves none.
                hideAllHints();
                // Event coordinates are relative to the touched view, which matches rectangles
                // built from that view's own width and height; the int cast drops fractions.
                int x = (int) event.getX();
                int y = (int) event.getY();
                ClimateHelp help = ClimateHelp.this;
                Intrinsics.checkNotNullExpressionValue(view, "view");
                // Reading the size on each tap keeps the zones in step with the view's current
                // size, for example after a relayout.
                help.setWidth(view.getWidth());
                ClimateHelp.this.setHeight(view.getHeight());
                // Touch zones are fractions of the helper image size
                ClimateHelp.this.setPowerR(new Rect(0, (int) (ClimateHelp.this.getHeight() * 0.14),
                        (int) (ClimateHelp.this.getWidth() * 0.23), (int) (ClimateHelp.this.getHeight() * 0.34)));
                // Rect.contains includes the top and left edges but excludes the bottom and right.
                // So area's 70% edge hands over to the passenger strip, and fan's 85% edge to
                // temp, without overlap.
                ClimateHelp.this.setAreaR(new Rect(0, (int) (ClimateHelp.this.getHeight() * 0.35),
                        ClimateHelp.this.getWidth(), (int) (ClimateHelp.this.getHeight() * 0.7)));
                ClimateHelp.this.setFanR(new Rect(0, (int) (ClimateHelp.this.getHeight() * 0.75),
                        ClimateHelp.this.getWidth(), (int) (ClimateHelp.this.getHeight() * 0.85)));
                ClimateHelp.this.setTempR(new Rect(0, (int) (ClimateHelp.this.getHeight() * 0.85),
                        ClimateHelp.this.getWidth(), ClimateHelp.this.getHeight()));
                // Passenger is a narrow centre strip from 45% to 55% of the width and 70% to 75%
                // of the height; taps at that height outside the strip hit no zone.
                ClimateHelp.this.setPassengerR(new Rect((int) (ClimateHelp.this.getWidth() * 0.45),
                        (int) (ClimateHelp.this.getHeight() * 0.7), (int) (ClimateHelp.this.getWidth() * 0.55),
                        (int) (ClimateHelp.this.getHeight() * 0.75)));
                // Auto shares the power zone's vertical band but covers 33% to 66% of the width.
                // Taps between 23% and 33% in that band fall in a gap and show nothing.
                ClimateHelp.this.setAutoR(new Rect((int) (ClimateHelp.this.getWidth() * 0.33),
                        (int) (ClimateHelp.this.getHeight() * 0.14), (int) (ClimateHelp.this.getWidth() * 0.66),
                        (int) (ClimateHelp.this.getHeight() * 0.34)));
                // Menu is the top-left tenth of the view in both directions, above the 14% line
                // where power and auto start.
                ClimateHelp.this.setMenuR(new Rect(0, 0, (int) (ClimateHelp.this.getWidth() * 0.1),
                        (int) (ClimateHelp.this.getHeight() * 0.1)));
                LinearLayout layout;
                // Zones are tested in this order and the first hit wins. With a 1000x500 view,
                // power is Rect(0, 70, 230, 170): a tap at (100, 100) shows the power image and
                // panel. A tap at (280, 100) misses power, and also auto, which starts at x 330,
                // so it falls through.
                if (ClimateHelp.this.getPowerR().contains(x, y)) {
                    ClimateHelp.this.getHelper().setImageResource(R.drawable.im_climate_help_power);
                    layout = ClimateHelp.this.getPower();
                } else if (ClimateHelp.this.getAreaR().contains(x, y)) {
                    ClimateHelp.this.getHelper().setImageResource(R.drawable.im_climate_help_fan_distribution);
                    layout = ClimateHelp.this.getArea();
                } else if (ClimateHelp.this.getFanR().contains(x, y)) {
                    ClimateHelp.this.getHelper().setImageResource(R.drawable.im_climate_help_fan_speed);
                    layout = ClimateHelp.this.getFan();
                } else if (ClimateHelp.this.getTempR().contains(x, y)) {
                    ClimateHelp.this.getHelper().setImageResource(R.drawable.im_climate_help_temperature);
                    layout = ClimateHelp.this.getTemp();
                } else if (ClimateHelp.this.getPassengerR().contains(x, y)) {
                    ClimateHelp.this.getHelper().setImageResource(R.drawable.im_climate_help_swipe);
                    layout = ClimateHelp.this.getPassenger();
                } else if (ClimateHelp.this.getAutoR().contains(x, y)) {
                    ClimateHelp.this.getHelper().setImageResource(R.drawable.im_climate_help_auto);
                    layout = ClimateHelp.this.getAuto();
                } else {
                    // A tap outside every zone ends here, with everything left hidden by
                    // hideAllHints.
                    if (!ClimateHelp.this.getMenuR().contains(x, y)) {
                        return true;
                    }
                    ClimateHelp.this.getHelper().setImageResource(R.drawable.im_climate_help_menu);
                    layout = ClimateHelp.this.getMenu();
                }
                // Visibility 0 is View.VISIBLE; hideAllHints set every panel to 8 (View.GONE), so
                // only the chosen panel shows.
                layout.setVisibility(0);
            }
            return true;
        }
    };

    public final Rect getMenuR() {
        Rect rect = this.menuR;
        if (rect == null) {
            Intrinsics.throwUninitializedPropertyAccessException("menuR");
        }
        return rect;
    }

    public final int getHeight() {
        return this.height;
    }

    public final Rect getPowerR() {
        Rect rect = this.powerR;
        if (rect == null) {
            Intrinsics.throwUninitializedPropertyAccessException("powerR");
        }
        return rect;
    }

    public final int getWidth() {
        return this.width;
    }

    public final Rect getAreaR() {
        Rect rect = this.areaR;
        if (rect == null) {
            Intrinsics.throwUninitializedPropertyAccessException("areaR");
        }
        return rect;
    }

    public final void setHeight(int height) {
        this.height = height;
    }

    public final Rect getFanR() {
        Rect rect = this.fanR;
        if (rect == null) {
            Intrinsics.throwUninitializedPropertyAccessException("fanR");
        }
        return rect;
    }

    public final void setWidth(int width) {
        this.width = width;
    }

    public final Rect getTempR() {
        Rect rect = this.tempR;
        if (rect == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tempR");
        }
        return rect;
    }

    public final Rect getPassengerR() {
        Rect rect = this.passengerR;
        if (rect == null) {
            Intrinsics.throwUninitializedPropertyAccessException("passengerR");
        }
        return rect;
    }

    public final Rect getAutoR() {
        Rect rect = this.autoR;
        if (rect == null) {
            Intrinsics.throwUninitializedPropertyAccessException("autoR");
        }
        return rect;
    }

    public final void setPowerR(Rect rect) {
        this.powerR = rect;
    }

    public final void setAreaR(Rect rect) {
        this.areaR = rect;
    }

    public final void setFanR(Rect rect) {
        this.fanR = rect;
    }

    public final void setTempR(Rect rect) {
        this.tempR = rect;
    }

    public final void setPassengerR(Rect rect) {
        this.passengerR = rect;
    }

    public final void setAutoR(Rect rect) {
        this.autoR = rect;
    }

    public final void setMenuR(Rect rect) {
        this.menuR = rect;
    }

    public final LinearLayout getPower() {
        LinearLayout linearLayout = this.power;
        if (linearLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("power");
        }
        return linearLayout;
    }

    public final LinearLayout getArea() {
        LinearLayout linearLayout = this.area;
        if (linearLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("area");
        }
        return linearLayout;
    }

    public final LinearLayout getFan() {
        LinearLayout linearLayout = this.fan;
        if (linearLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("fan");
        }
        return linearLayout;
    }

    @Override
    @SuppressLint({"ClickableViewAccessibility"})
    protected void onCreate(Bundle bundle) {
        // setContentView inflates the layout, and each findViewById below depends on it having
        // run.
        super.onCreate(bundle);
        setContentView(R.layout.climate_help);
        View findViewById = findViewById(R.id.power);
        // checkNotNullExpressionValue throws NullPointerException if the id is missing from the
        // inflated layout, so a layout mismatch fails here at startup rather than at the first
        // tap.
        Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById<LinearLayout>(R.id.power)");
        this.power = (LinearLayout) findViewById;
        LinearLayout linearLayout = this.power;
        if (linearLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("power");
        }
        // Clicking a visible panel dismisses it. The other six panels below get the same listener,
        // so any open hint closes when tapped.
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                hideAllHints();
            }
        });
        View findViewById2 = findViewById(R.id.area);
        Intrinsics.checkNotNullExpressionValue(findViewById2, "findViewById<LinearLayout>(R.id.area)");
        this.area = (LinearLayout) findViewById2;
        LinearLayout linearLayout2 = this.area;
        if (linearLayout2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("area");
        }
        linearLayout2.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                hideAllHints();
            }
        });
        View findViewById3 = findViewById(R.id.fan);
        Intrinsics.checkNotNullExpressionValue(findViewById3, "findViewById<LinearLayout>(R.id.fan)");
        this.fan = (LinearLayout) findViewById3;
        LinearLayout linearLayout3 = this.fan;
        if (linearLayout3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("fan");
        }
        linearLayout3.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                hideAllHints();
            }
        });
        View findViewById4 = findViewById(R.id.temp);
        Intrinsics.checkNotNullExpressionValue(findViewById4, "findViewById<LinearLayout>(R.id.temp)");
        this.temp = (LinearLayout) findViewById4;
        LinearLayout linearLayout4 = this.temp;
        if (linearLayout4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("temp");
        }
        linearLayout4.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                hideAllHints();
            }
        });
        View findViewById5 = findViewById(R.id.passenger);
        Intrinsics.checkNotNullExpressionValue(findViewById5, "findViewById<LinearLayout>(R.id.passenger)");
        this.passenger = (LinearLayout) findViewById5;
        LinearLayout linearLayout5 = this.passenger;
        if (linearLayout5 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("passenger");
        }
        linearLayout5.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                hideAllHints();
            }
        });
        View findViewById6 = findViewById(R.id.auto);
        Intrinsics.checkNotNullExpressionValue(findViewById6, "findViewById<LinearLayout>(R.id.auto)");
        this.auto = (LinearLayout) findViewById6;
        LinearLayout linearLayout6 = this.auto;
        if (linearLayout6 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("auto");
        }
        linearLayout6.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                hideAllHints();
            }
        });
        View findViewById7 = findViewById(R.id.menu);
        Intrinsics.checkNotNullExpressionValue(findViewById7, "findViewById<LinearLayout>(R.id.menu)");
        this.menu = (LinearLayout) findViewById7;
        LinearLayout linearLayout7 = this.menu;
        if (linearLayout7 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("menu");
        }
        linearLayout7.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                hideAllHints();
            }
        });
        View findViewById8 = findViewById(R.id.skip);
        Intrinsics.checkNotNullExpressionValue(findViewById8, "findViewById<TextView>(R.id.skip)");
        // The error name passed below is "skip", not the field name skipButton.
        this.skipButton = (TextView) findViewById8;
        TextView textView = this.skipButton;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("skip");
        }
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Finishing the activity ends the help screen; no hint state is kept.
                ClimateHelp.this.finish();
            }
        });
        View findViewById9 = findViewById(R.id.helper);
        Intrinsics.checkNotNullExpressionValue(findViewById9, "findViewById<ImageView>(R.id.helper)");
        this.helper = (ImageView) findViewById9;
        ImageView imageView = this.helper;
        if (imageView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("helper");
        }
        // The listener reads every panel and the helper image through their throwing getters or
        // fields, and it relies on all of them being assigned above.
        imageView.setOnTouchListener(this.touchListener);
    }

    public final LinearLayout getTemp() {
        LinearLayout linearLayout = this.temp;
        if (linearLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("temp");
        }
        return linearLayout;
    }

    public final LinearLayout getPassenger() {
        LinearLayout linearLayout = this.passenger;
        if (linearLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("passenger");
        }
        return linearLayout;
    }

    public final LinearLayout getAuto() {
        LinearLayout linearLayout = this.auto;
        if (linearLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("auto");
        }
        return linearLayout;
    }

    public final LinearLayout getMenu() {
        LinearLayout linearLayout = this.menu;
        if (linearLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("menu");
        }
        return linearLayout;
    }

    /**
     * Resets the helper image to its blank drawable and sets each of the seven panels to 8
     * (View.GONE), which also removes them from layout, unlike INVISIBLE.
     */
    private final void hideAllHints() {
        ImageView imageView = this.helper;
        if (imageView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("helper");
        }
        imageView.setImageResource(R.drawable.im_climate_help_nothing);
        LinearLayout linearLayout = this.power;
        if (linearLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("power");
        }
        linearLayout.setVisibility(8);
        LinearLayout linearLayout2 = this.area;
        if (linearLayout2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("area");
        }
        linearLayout2.setVisibility(8);
        LinearLayout linearLayout3 = this.fan;
        if (linearLayout3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("fan");
        }
        linearLayout3.setVisibility(8);
        LinearLayout linearLayout4 = this.temp;
        if (linearLayout4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("temp");
        }
        linearLayout4.setVisibility(8);
        LinearLayout linearLayout5 = this.passenger;
        if (linearLayout5 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("passenger");
        }
        linearLayout5.setVisibility(8);
        LinearLayout linearLayout6 = this.auto;
        if (linearLayout6 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("auto");
        }
        linearLayout6.setVisibility(8);
        LinearLayout linearLayout7 = this.menu;
        if (linearLayout7 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("menu");
        }
        linearLayout7.setVisibility(8);
    }

    /**
     * The touch listener swaps drawables through this getter.
     */
    public final ImageView getHelper() {
        ImageView imageView = this.helper;
        if (imageView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("helper");
        }
        return imageView;
    }
}
