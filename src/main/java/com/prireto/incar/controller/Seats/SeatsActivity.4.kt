package com.prireto.incar.controller.Seats

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.content.ContextCompat

import com.google.android.gms.common.api.f
import com.prireto.incar.controller.Activity.BaseActivity
import com.prireto.incar.controller.R
import com.prireto.incar.controller.Massage.MassageZoneDialog
import com.prireto.incar.controller.Massage.MassageStatus
import com.prireto.incar.controller.Temperature.TemperatureSettings
import com.prireto.incar.controller.command.CommandSender
import com.prireto.incar.controller.utilities.Utilities
import com.prireto.incar.crypto.AppConstants
import com.prireto.incar.crypto.MessageIds

/**
 * Seat screen for heating and massage; the UI and state fields below are only bound once the
 * screen is set up, and the helpers unwrap them with !!.
 */
class SeatsActivity : BaseActivity(), f.b,
    f.c {

    /* ===================== UI ===================== */

    private var centreArmrestImage: ImageView? = null
    private var backgroundImage: ImageView? = null
    private var seatOverlay: ImageView? = null
    private var powerIcon: ImageView? = null
    private var mStatusText: TextView? = null
    private var seatImage: ImageView? = null
    private var statusText: TextView? = null

    /* ===================== STATE ===================== */

    private var leftMassage: MassageStatus? = null
    private var rightMassage: MassageStatus? = null
    private var leftTemperature: TemperatureSettings? = null
    private var rightTemperature: TemperatureSettings? = null

    private var centerMassage: MassageStatus? = null
    private var lastPassengerMassage: MassageStatus? = null
    private var centerTemp: TemperatureSettings? = null
    private var lastPassengerTemperature: TemperatureSettings? = null

    private var seatSide: AppConstants.SeatSide? = null
    private var heatingState: AppConstants.OnOff? = null
    private var activeMode: AppConstants.SeatChangeEvent? = null
    private lateinit var context: Context
    private var resources: Resources? = null

    private var armrestBackgroundBitmap: Bitmap? = null
    private var armrestControlBitmap2: Bitmap? = null

    lateinit var mMarkers: ImageView
    private var leftIcon: ImageView? = null
    lateinit var mSeekBar: SeekBar
    private var mDecreaseButton: ImageView? = null
    private var programText: TextView? = null

    private var leftPanel: FrameLayout? = null
    private var rightPanel: FrameLayout? = null

    /* ===================== Helpers ===================== */

    private fun updateArmrestImages() {
        // When wheel heating is disabled, the armrest bitmaps are left exactly as they were.
        if (!Utilities.isWheelHeatingEnabled()) return
        // A level of 0 means no seat has active heating; see resolveHeatLevel.
        val level = resolveHeatLevel()
        if (seatSide == AppConstants.SeatSide.RIGHT) {
            // Only levels 0, 3, 4 and 5 change the images; levels 1 and 2 leave the previous
            // bitmaps in place. Levels 3 to 5 map to plus_1 to plus_3, so level 4 shows the plus_2
            // background.
            if (level == 0) {
                armrestBackgroundBitmap =
                    BitmapFactory.decodeResource(resources, R.drawable.right_seat_armrest_middle_level_0)
                armrestControlBitmap2 =
                    BitmapFactory.decodeResource(resources, R.drawable.right_seat_armrest_middle_control_disable)
            } else when (level) {
                3 -> {
                    // If heatingState is null, neither branch runs and the bitmaps stay unchanged.
                    if (heatingState == AppConstants.OnOff.ON) {
                        armrestBackgroundBitmap =
                            BitmapFactory.decodeResource(resources, R.drawable.right_seat_armrest_middle_heating_level_plus_1)
                        armrestControlBitmap2 =
                            BitmapFactory.decodeResource(resources, R.drawable.right_seat_armrest_middle_control_active)
                    } else if (heatingState == AppConstants.OnOff.OFF) {
                        armrestBackgroundBitmap = BitmapFactory.decodeResource(resources, R.drawable.right_seat_armrest_middle_level_0)
                        armrestControlBitmap2 = BitmapFactory.decodeResource(resources, R.drawable.right_seat_armrest_middle_control_normal)
                    }
                }
                4 -> {
                    if (heatingState == AppConstants.OnOff.ON) {
                        armrestBackgroundBitmap =
                            BitmapFactory.decodeResource(resources, R.drawable.right_seat_armrest_middle_heating_level_plus_2)
                        armrestControlBitmap2 =
                            BitmapFactory.decodeResource(resources, R.drawable.right_seat_armrest_middle_control_active)
                    } else if (heatingState == AppConstants.OnOff.OFF) {
                        armrestBackgroundBitmap = BitmapFactory.decodeResource(resources, R.drawable.right_seat_armrest_middle_level_0)
                        armrestControlBitmap2 = BitmapFactory.decodeResource(resources, R.drawable.right_seat_armrest_middle_control_normal)
                    }
                }
                5 -> {
                    if (heatingState == AppConstants.OnOff.ON) {
                        armrestBackgroundBitmap =
                            BitmapFactory.decodeResource(resources, R.drawable.right_seat_armrest_middle_heating_level_plus_3)
                        armrestControlBitmap2 =
                            BitmapFactory.decodeResource(resources, R.drawable.right_seat_armrest_middle_control_active)
                    } else if (heatingState == AppConstants.OnOff.OFF) {
                        armrestBackgroundBitmap = BitmapFactory.decodeResource(resources, R.drawable.right_seat_armrest_middle_level_0)
                        armrestControlBitmap2 = BitmapFactory.decodeResource(resources, R.drawable.right_seat_armrest_middle_control_normal)
                    }
                }
            }
        } else {
            // The left side returns after the level 0 case; the right side reaches the same result
            // through else-when.
            if (level == 0) {
                armrestBackgroundBitmap =
                    BitmapFactory.decodeResource(resources, R.drawable.left_seat_armrest_middle_level_0)
                armrestControlBitmap2 = BitmapFactory.decodeResource(resources, R.drawable.left_seat_armrest_middle_control_disable)
                return
            }
            when (level) {
                3 -> {
                    if (heatingState == AppConstants.OnOff.ON) {
                        armrestBackgroundBitmap =
                            BitmapFactory.decodeResource(resources, R.drawable.left_seat_armrest_middle_heating_level_plus_1)
                        armrestControlBitmap2 =
                            BitmapFactory.decodeResource(resources, R.drawable.left_seat_armrest_middle_control_active)
                    } else if (heatingState == AppConstants.OnOff.OFF) {
                        armrestBackgroundBitmap =
                            BitmapFactory.decodeResource(resources, R.drawable.left_seat_armrest_middle_level_0)
                        armrestControlBitmap2 =
                            BitmapFactory.decodeResource(resources, R.drawable.left_seat_armrest_middle_control_normal)
                    }
                }
                4 -> {
                    if (heatingState == AppConstants.OnOff.ON) {
                        armrestBackgroundBitmap =
                            BitmapFactory.decodeResource(resources, R.drawable.left_seat_armrest_middle_heating_level_plus_2)
                        armrestControlBitmap2 =
                            BitmapFactory.decodeResource(resources, R.drawable.left_seat_armrest_middle_control_active)
                    } else if (heatingState == AppConstants.OnOff.OFF) {
                        armrestBackgroundBitmap =
                            BitmapFactory.decodeResource(resources, R.drawable.left_seat_armrest_middle_level_0)
                        armrestControlBitmap2 =
                            BitmapFactory.decodeResource(resources, R.drawable.left_seat_armrest_middle_control_normal)
                    }
                }
                5 -> {
                    if (heatingState == AppConstants.OnOff.ON) {
                        armrestBackgroundBitmap =
                            BitmapFactory.decodeResource(resources, R.drawable.left_seat_armrest_middle_heating_level_plus_3)
                        armrestControlBitmap2 =
                            BitmapFactory.decodeResource(resources, R.drawable.left_seat_armrest_middle_control_active)
                    } else if (heatingState == AppConstants.OnOff.OFF) {
                        armrestBackgroundBitmap =
                            BitmapFactory.decodeResource(resources, R.drawable.left_seat_armrest_middle_level_0)
                        armrestControlBitmap2 =
                            BitmapFactory.decodeResource(resources, R.drawable.left_seat_armrest_middle_control_normal)
                    }
                }
            }
        }
    }

    // Strongest intensity among the seats whose heating is active, 0 if none is
    private fun resolveHeatLevel(): Int {
        // Both sides are unwrapped before checking which one is active, so a null on either side
        // throws even if only the other is heating.
        val leftIntensity = leftTemperature!!.intensity
        val rightIntensity = rightTemperature!!.intensity
        return when {
            // With both sides active, the higher value wins and a tie takes the left one. For
            // example, left 4 and right 5 give 5, but left 4 active with right 5 inactive gives 4.
            isLeftHeatingActive() && isRightHeatingActive() ->
                if (leftIntensity >= rightIntensity)
                    leftIntensity
                else
                    rightIntensity
            isLeftHeatingActive() ->
                leftIntensity
            isRightHeatingActive() ->
                rightIntensity
            else -> 0
        }
    }

    private fun toggleHeating() {
        // With no active seat heating, nothing is toggled and no command is sent.
        if (resolveHeatLevel() == 0) return
        // A null heatingState matches neither branch, so nothing is sent.
        if (heatingState == AppConstants.OnOff.OFF) {
            // Local state flips before the command is sent and does not depend on the send result.
            heatingState = AppConstants.OnOff.ON
            // The value 1 switches the zone on and 0 switches it off.
            CommandSender.sendIntCommand(context, MessageIds.messageId(), AppConstants.JsonKeys.zoneId(), 1)
        } else if (heatingState == AppConstants.OnOff.ON) {
            heatingState = AppConstants.OnOff.OFF
            CommandSender.sendIntCommand(context, MessageIds.messageId(), AppConstants.JsonKeys.zoneId(), 0)
        }
    }

    /* ===================== MODE SWITCHING ===================== */

    private fun showZoneDialog() {
        val fm = fragmentManager
        val d = MassageZoneDialog()
        // The dialog is given this activity before it is shown.
        d.setSeatsActivity(this@SeatsActivity)
        d.show(fm, getString(R.string.Zone))
    }

    private fun showMassageMode() {
        activeMode = AppConstants.SeatChangeEvent.MASSAGE
        leftIcon!!.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_tab_bar_temperature_normal))
        mDecreaseButton!!.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_tab_bar_massage_selected))
        mMarkers.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.divider_slider_massage))
        mSeekBar.progressDrawable = ContextCompat.getDrawable(context, R.drawable.seek_bar)
        mSeekBar.thumb = ContextCompat.getDrawable(context, R.drawable.handle_massage)
        // Progress is zeroed both before and after the max changes, so the bar always ends at 0
        // whatever the previous mode left.
        mSeekBar.progress = 0
        // Massage uses steps 0 to 4.
        mSeekBar.max = 4
        mSeekBar.progress = 0
        refreshUi()
    }

    private fun showTemperatureMode() {
        activeMode = AppConstants.SeatChangeEvent.TEMPERATURE
        leftIcon!!.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_tab_bar_temperature_selected))
        mDecreaseButton!!.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_tab_bar_massage_normal))
        mMarkers.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.divider_slider_temp))
        mSeekBar.progressDrawable = ContextCompat.getDrawable(context, R.drawable.slider_active_temp)
        mSeekBar.thumb = ContextCompat.getDrawable(context, R.drawable.handle_heating)
        mSeekBar.progress = 0
        // Temperature uses steps 0 to 5, matching the levels 3 to 5 handled by
        // updateArmrestImages.
        mSeekBar.max = 5
        mSeekBar.progress = 0
        // These views are hidden only in temperature mode; showMassageMode leaves their visibility
        // as it is.
        programText!!.visibility = View.GONE
        seatImage!!.visibility = View.GONE
        refreshUi()
    }

    private fun enableControls() {
        // Every view must already be bound, or the !! throws before the rest are enabled.
        powerIcon!!.isEnabled = true
        programText!!.isEnabled = true
        statusText!!.isEnabled = true
        seatImage!!.isEnabled = true
        mSeekBar.isEnabled = true
        mMarkers.isEnabled = true
        leftIcon!!.isEnabled = true
        mDecreaseButton!!.isEnabled = true
        centreArmrestImage!!.isEnabled = true
        backgroundImage!!.isEnabled = true
        seatOverlay!!.isEnabled = true
        powerIcon!!.isEnabled = true
        mStatusText!!.isEnabled = true
        // Both side panels are hidden whenever the controls are enabled.
        leftPanel!!.visibility = View.GONE
        rightPanel!!.visibility = View.GONE
    }
}
