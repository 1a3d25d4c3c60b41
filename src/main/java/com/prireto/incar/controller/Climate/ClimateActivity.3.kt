package com.prireto.incar.controller.Climate

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.gms.common.api.f
import com.prireto.incar.controller.Activity.BaseActivity
import com.prireto.incar.controller.R
import com.prireto.incar.controller.utilities.Utilities
import com.prireto.incar.crypto.AppConstants
import com.prireto.incar.crypto.ClimateConstants
import com.prireto.incar.crypto.PreferenceStore
import com.prireto.incar.crypto.PreferenceStore.Logger

/**
 * Draws one seat's climate panel. side picks whether passengerZone (RIGHT) or driverZone (any
 * other value) is rendered into a single shared set of widgets, so both sides reuse the same
 * views.
 */
class ClimateActivity : BaseActivity(), f.b_2, f.c_2 {

    private val logTag = ""
    /**
     * Null until assigned. drawClimate treats null the same as the left side.
     */
    private var side: AppConstants.SeatSide? = null
    private var googleApiClient: f? = null

    // Manage the UI state of the activity
    private enum class ClimateState {
        Unavailable,    // Climate settings are not available (control mode not supported, configuration 211 or ignition not on)
        Locked,         // Climate settings are locked
        FrontOff        // Climate settings are available but the front section is switched off
    }

    // UI Widgets
    private lateinit var context: Context
    private lateinit var backgroundImage: ImageView
    private lateinit var powerIcon: ImageView
    /**
     * As drawClimate uses them, acIcon shows the upper silhouette, footFaceIconLeft the lower
     * silhouette, bottomImage the upper airflow wave and autoIconLeft the lower wave.
     */
    private lateinit var acIcon: ImageView
    private lateinit var footFaceIconLeft: ImageView
    private lateinit var bottomImage: ImageView
    private lateinit var autoIconLeft: ImageView
    /**
     * footFaceIconRight carries the temperature-up arrow, and autoIconRight carries the
     * temperature-down arrow.
     */
    private lateinit var footFaceIconRight: ImageView
    private lateinit var autoIconRight: ImageView
    private lateinit var climateOff: TextView
    private lateinit var statusText: TextView
    private lateinit var fanControls: RelativeLayout
    private lateinit var primaryPanel: RelativeLayout
    /**
     * fanIcon is the fan-speed plus control, and faceIconRight is the minus control.
     */
    private lateinit var fanIcon: ImageView
    /**
     * fanSpeedText and driverTempLabel are nullable, while the other widgets are lateinit.
     * drawClimate dereferences fanSpeedText with !! in both the auto and manual branches, so it
     * must be set before a powered zone is drawn. driverTempLabel is null-checked, and the
     * temperature step is skipped without it.
     */
    private var fanSpeedText: TextView? = null
    private lateinit var faceIconRight: ImageView
    private lateinit var climateFrame: FrameLayout
    /**
     * Shows the passenger temperature as well when side is RIGHT.
     */
    private var driverTempLabel: TextView? = null

    /**
     * drawClimate reads only the zone for the current side, but that zone must be assigned before
     * the first draw, or lateinit access throws UninitializedPropertyAccessException.
     */
    private lateinit var driverZone: ClimateSettings
    private lateinit var passengerZone: ClimateSettings

    // -----------------
    // Update UI Widgets
    // -----------------
    private fun drawClimate() {

        Logger.log(logTag, "drawClimate")

        // Any side other than RIGHT, including null before side is assigned, draws the driver
        // zone.
        if (side == AppConstants.SeatSide.RIGHT) {

            // If climate power is off, we can display the appropriate right passenger 'off' panel
            if (!passengerZone.isPowered) {
                // Power off swaps in the off background, power icon and silhouettes. The fan and
                // temperature widgets are not updated on this path.
                backgroundImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.bg_right_climate_off))
                powerIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_off))
                acIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_silhouette_upper_off))
                footFaceIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_silhouette_lower_off))

                // INVISIBLE keeps the wave images' layout space so the off silhouettes stay
                // aligned. The status text and panels use GONE and collapse.
                bottomImage.visibility = View.INVISIBLE
                autoIconLeft.visibility = View.INVISIBLE
                climateOff.text = getString(R.string.climateOff)
                climateOff.visibility = View.VISIBLE
                statusText.visibility = View.GONE
                primaryPanel.visibility = View.GONE
                fanControls.visibility = View.GONE

            } else {

                // Restores the visibility that the power-off path removed, because the views keep
                // it from the previous draw.
                backgroundImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.right_bg_climate))
                powerIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_on))
                climateOff.visibility = View.GONE
                statusText.visibility = View.VISIBLE
                bottomImage.visibility = View.VISIBLE
                autoIconLeft.visibility = View.VISIBLE
                primaryPanel.visibility = View.VISIBLE
                fanControls.visibility = View.VISIBLE

                // Auto mode ignores blowerSpeed and airDistribution.
                if (passengerZone.isAutoMode) {
                    // Auto mode: silhouettes show auto, airflow waves are off
                    acIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_upper_auto))
                    footFaceIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_lower_auto))
                    bottomImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_upper_wave_off))
                    autoIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_lower_wave_off))
                    // Auto mode gives statusText a green colour, and the manual branch replaces it
                    // with the shape drawable. Each branch must set it, or the other mode's
                    // background would stay.
                    statusText.setBackgroundColor(ContextCompat.getColor(context, R.color.green))
                    // The speed number is blanked and the auto ventilation icon stands in for it.
                    fanSpeedText!!.text = ""
                    fanSpeedText!!.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_climate_ventilation_auto, 0, 0, 0)

                    // Fan speed controls are shown disabled in auto mode
                    fanIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_fan_distribution_control_plus_disabled))
                    faceIconRight.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_fan_distribution_control_minus_disabled))

                } else {

                    // Replaces the auto green background and icon, which would otherwise persist
                    // from an earlier auto draw.
                    statusText.setBackground(ContextCompat.getDrawable(context, R.drawable.startbuttonshape))
                    fanSpeedText!!.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_climate_ventilation_normal, 0, 0, 0)

                    // Only speeds 0 to 7 have a branch. Any other value matches nothing, so the
                    // four silhouette and wave images keep what an earlier draw set, while the
                    // speed text below still shows the raw number.
                    when (passengerZone.blowerSpeed) {

                        // Speed 0 shows the same silhouettes and waves as auto mode, whatever
                        // airDistribution is.
                        0 -> {

                            acIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_upper_auto))
                            footFaceIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_lower_auto))
                            bottomImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_upper_wave_off))
                            autoIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_lower_wave_off))


                        }

                        1 -> {
                            // Within one speed, FACE lights the upper silhouette and wave, FOOT
                            // lights the lower ones, FOOTFACE lights both, and AUTO lights
                            // neither. === compares references, so airDistribution must be the
                            // very same constant object. Any other mode leaves the images from the
                            // previous draw.
                            if (passengerZone.airDistribution === AppConstants.AirflowMode.FACE) {
                                acIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_upper_level140))
                                footFaceIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_lower_auto))
                                bottomImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_upper_wave_on))
                                autoIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_lower_wave_off))
                            } else if (passengerZone.airDistribution === AppConstants.AirflowMode.FOOT) {
                                acIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_upper_auto))
                                footFaceIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_lower_level140))
                                bottomImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_upper_wave_off))
                                autoIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_lower_wave_on))
                            } else if (passengerZone.airDistribution === AppConstants.AirflowMode.FOOTFACE) {

                                acIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_upper_level140))
                                footFaceIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_lower_level140))
                                bottomImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_upper_wave_on))
                                autoIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_lower_wave_on))

                            } else if (passengerZone.airDistribution === AppConstants.AirflowMode.AUTO) {

                                acIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_upper_auto))
                                footFaceIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_lower_auto))
                                bottomImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_upper_wave_off))
                                autoIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_lower_wave_off))

                            }
                        }
                        2 -> {
                            if (passengerZone.airDistribution === AppConstants.AirflowMode.FACE) {
                                acIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_upper_level250))
                                footFaceIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_lower_auto))
                                bottomImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_upper_wave_on))
                                autoIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_lower_wave_off))
                            } else if (passengerZone.airDistribution === AppConstants.AirflowMode.FOOT) {
                                acIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_upper_auto))
                                footFaceIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_lower_level250))
                                bottomImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_upper_wave_off))
                                autoIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_lower_wave_on))
                            } else if (passengerZone.airDistribution === AppConstants.AirflowMode.FOOTFACE) {

                                acIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_upper_level250))
                                footFaceIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_lower_level250))
                                bottomImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_upper_wave_on))
                                autoIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_lower_wave_on))

                            } else if (passengerZone.airDistribution === AppConstants.AirflowMode.AUTO) {

                                acIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_upper_auto))
                                footFaceIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_lower_auto))
                                bottomImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_upper_wave_off))
                                autoIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_lower_wave_off))

                            }
                        }
                        3 -> {
                            if (passengerZone.airDistribution === AppConstants.AirflowMode.FACE) {
                                acIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_upper_level360))
                                footFaceIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_lower_auto))
                                bottomImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_upper_wave_on))
                                autoIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_lower_wave_off))
                            } else if (passengerZone.airDistribution === AppConstants.AirflowMode.FOOT) {
                                acIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_upper_auto))
                                footFaceIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_lower_level360))
                                bottomImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_upper_wave_off))
                                autoIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_lower_wave_on))
                            } else if (passengerZone.airDistribution === AppConstants.AirflowMode.FOOTFACE) {

                                acIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_upper_level360))
                                footFaceIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_lower_level360))
                                bottomImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_upper_wave_on))
                                autoIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_lower_wave_on))

                            } else if (passengerZone.airDistribution === AppConstants.AirflowMode.AUTO) {

                                acIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_upper_auto))
                                footFaceIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_lower_auto))
                                bottomImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_upper_wave_off))
                                autoIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_lower_wave_off))

                            }
                        }
                        4 -> {
                            if (passengerZone.airDistribution === AppConstants.AirflowMode.FACE) {
                                acIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_upper_level470))
                                footFaceIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_lower_auto))
                                bottomImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_upper_wave_on))
                                autoIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_lower_wave_off))
                            } else if (passengerZone.airDistribution === AppConstants.AirflowMode.FOOT) {
                                acIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_upper_auto))
                                footFaceIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_lower_level470))
                                bottomImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_upper_wave_off))
                                autoIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_lower_wave_on))
                            } else if (passengerZone.airDistribution === AppConstants.AirflowMode.FOOTFACE) {

                                acIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_upper_level470))
                                footFaceIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_lower_level470))
                                bottomImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_upper_wave_on))
                                autoIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_lower_wave_on))

                            } else if (passengerZone.airDistribution === AppConstants.AirflowMode.AUTO) {

                                acIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_upper_auto))
                                footFaceIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_lower_auto))
                                bottomImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_upper_wave_off))
                                autoIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_lower_wave_off))

                            }
                        }
                        5 -> {

                            if (passengerZone.airDistribution === AppConstants.AirflowMode.FACE) {
                                acIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_upper_level580))
                                footFaceIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_lower_auto))
                                bottomImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_upper_wave_on))
                                autoIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_lower_wave_off))
                            } else if (passengerZone.airDistribution === AppConstants.AirflowMode.FOOT) {
                                acIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_upper_auto))
                                footFaceIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_lower_level580))
                                bottomImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_upper_wave_off))
                                autoIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_lower_wave_on))
                            } else if (passengerZone.airDistribution === AppConstants.AirflowMode.FOOTFACE) {

                                acIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_upper_level580))
                                footFaceIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_lower_level580))
                                bottomImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_upper_wave_on))
                                autoIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_lower_wave_on))

                            } else if (passengerZone.airDistribution === AppConstants.AirflowMode.AUTO) {

                                acIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_upper_auto))
                                footFaceIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_lower_auto))
                                bottomImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_upper_wave_off))
                                autoIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_lower_wave_off))

                            }
                        }
                        6 -> {
                            if (passengerZone.airDistribution === AppConstants.AirflowMode.FACE) {
                                acIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_upper_level690))
                                footFaceIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_lower_auto))
                                bottomImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_upper_wave_on))
                                autoIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_lower_wave_off))
                            } else if (passengerZone.airDistribution === AppConstants.AirflowMode.FOOT) {
                                acIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_upper_auto))
                                footFaceIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_lower_level690))
                                bottomImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_upper_wave_off))
                                autoIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_lower_wave_on))
                            } else if (passengerZone.airDistribution === AppConstants.AirflowMode.FOOTFACE) {

                                acIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_upper_level690))
                                footFaceIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_lower_level690))
                                bottomImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_upper_wave_on))
                                autoIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_lower_wave_on))

                            } else if (passengerZone.airDistribution === AppConstants.AirflowMode.AUTO) {

                                acIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_upper_auto))
                                footFaceIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_lower_auto))
                                bottomImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_upper_wave_off))
                                autoIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_lower_wave_off))

                            }

                        }
                        7 -> {
                            if (passengerZone.airDistribution === AppConstants.AirflowMode.FACE) {
                                acIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_upper_level7100))
                                footFaceIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_lower_auto))
                                bottomImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_upper_wave_on))
                                autoIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_lower_wave_off))
                            } else if (passengerZone.airDistribution === AppConstants.AirflowMode.FOOT) {
                                acIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_upper_auto))
                                footFaceIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_lower_level7100))
                                bottomImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_upper_wave_off))
                                autoIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_lower_wave_on))
                            } else if (passengerZone.airDistribution === AppConstants.AirflowMode.FOOTFACE) {

                                acIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_upper_level7100))
                                footFaceIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_lower_level7100))
                                bottomImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_upper_wave_on))
                                autoIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_lower_wave_on))

                            } else if (passengerZone.airDistribution === AppConstants.AirflowMode.AUTO) {

                                acIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_upper_auto))
                                footFaceIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_lower_auto))
                                bottomImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_upper_wave_off))
                                autoIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_lower_wave_off))

                            }

                        }
                    }

                    // The plus control is disabled at 7 and the minus control at 0, which bounds
                    // the manual range to 0..7. The text is the raw speed, so speed 4 shows "4".
                    if (null != fanSpeedText) {
                        fanSpeedText!!.text = "" + passengerZone.blowerSpeed
                        if (passengerZone.blowerSpeed == 7) {
                            fanIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_fan_distribution_control_plus_disabled))
                            faceIconRight.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_fan_distribution_control_minus_normal))
                        } else if (passengerZone.blowerSpeed == 0) {
                            faceIconRight.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_fan_distribution_control_minus_disabled))
                            fanIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_fan_distribution_control_plus_normal))
                        } else {
                            fanIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_fan_distribution_control_plus_normal))
                            faceIconRight.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_fan_distribution_control_minus_normal))
                        }
                    }
                }

                // Render the temperature
                if (null != driverTempLabel) {
                    // At the max or min index the label shows HI or LO instead of a number, and
                    // the matching arrow is disabled. value and tempUnits are not read in these
                    // two cases. The limits come from comparing index with
                    // ClimateConstants.MessageIds, not from value.
                    if (passengerZone.index == ClimateConstants.MessageIds.maxTemperature) {
                        driverTempLabel!!.text = getString(R.string.HI)
                        footFaceIconRight.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_climate_temperature_control_up_disabled))
                    } else if (passengerZone.index == ClimateConstants.MessageIds.minTemperature) {
                        driverTempLabel!!.text = getString(R.string.LO)
                        autoIconRight.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_climate_temperature_control_down_disabled))
                    } else {
                        footFaceIconRight.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_climate_temperature_control_up_normal))
                        autoIconRight.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_climate_temperature_control_down_normal))

                        val tempFloat = passengerZone.value
                        var postFix: String = getString(R.string.C)
                        // The suffix is C unless the zone reports FARENHEIGHT; any other unit
                        // value also gets C.
                        if (passengerZone.tempUnits == AppConstants.TemperatureUnit.FARENHEIGHT) {
                            postFix = getString(R.string.F)
                        }

                        val tempFormat: String
                        // Whole values print with no decimal and others with one. Example: 21.0
                        // gives "21°C", 22.5 gives "22.5°C", and 22.75 rounds to "22.8°C".
                        // String.format uses the default locale, so the decimal separator can be a
                        // comma.
                        tempFormat = if (tempFloat % 1 == 0.toDouble()) {
                            "%.0f°$postFix"
                        } else {
                            "%.1f°$postFix"
                        }
                        val clockString = String.format(tempFormat, tempFloat)
                        driverTempLabel!!.text = clockString
                    }
                }
            }

            // Test mode enables the controls without checking ignition, control mode or
            // configuration.
            if (PreferenceStore.AppLog.isTestMode)
                enableControls()
            else if ((Utilities.reservedMode == AppConstants.IgnitionState.Running || Utilities.reservedMode == AppConstants.IgnitionState.IgnitionOn) &&
                    Utilities.zoneOneSharing != AppConstants.HvacControlMode.NOTSUPPORTED &&
                    Utilities.climateConfig != AppConstants.ConfigVariant.Config211)
                // Reached only when ignition is Running or IgnitionOn, the control mode is
                // supported and the configuration is not Config211. isFront is tested before
                // isLocked, so a zone that is both not front and locked shows FrontOff.
                if (!passengerZone.isFront)
                    applyPanelState(ClimateState.FrontOff)
                else if (!passengerZone.isLocked)
                    enableControls()
                else
                    applyPanelState(ClimateState.Locked)
            else
                applyPanelState(ClimateState.Unavailable)
        } else {
            // Mirrors the passenger path with left-side drawables; a change to one side's
            // rendering needs the same change on the other.
            if (!driverZone.isPowered) {
                // Left-side power-off view. It hides the same widgets as the right side, and the
                // temperature label and arrows are not updated here.
                backgroundImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.bg_left_climate_off))
                powerIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_off))
                acIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_silhouette_upper_off))
                footFaceIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_silhouette_lower_off))

                // INVISIBLE keeps the wave images' space; GONE below removes the status text and
                // panels from layout.
                bottomImage.visibility = View.INVISIBLE
                autoIconLeft.visibility = View.INVISIBLE

                climateOff.text = getString(R.string.climateOff)
                climateOff.visibility = View.VISIBLE
                statusText.visibility = View.GONE
                primaryPanel.visibility = View.GONE
                fanControls.visibility = View.GONE
            } else {
                // Powered left side: resets every visibility the off path changed before the
                // mode-specific images are set.
                backgroundImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.left_bg_climate))
                powerIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_on))

                climateOff.visibility = View.GONE
                statusText.visibility = View.VISIBLE
                bottomImage.visibility = View.VISIBLE
                autoIconLeft.visibility = View.VISIBLE
                primaryPanel.visibility = View.VISIBLE
                fanControls.visibility = View.VISIBLE

                // Auto mode ignores blowerSpeed and airDistribution, so stale speed values do not
                // affect the images.
                if (driverZone.isAutoMode) {


                    // Auto mode: silhouettes show auto, airflow waves are off
                    acIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_upper_auto))
                    footFaceIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_lower_auto))
                    bottomImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_upper_wave_off))
                    autoIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_lower_wave_off))
                    // Green marks auto. Manual mode swaps it for the shape drawable, so both
                    // branches must set it.
                    statusText.setBackgroundColor(ContextCompat.getColor(context, R.color.green))
                    // Blank text plus the auto icon replace the number; manual mode writes the
                    // number back.
                    fanSpeedText!!.text = ""
                    fanSpeedText!!.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_climate_ventilation_auto, 0, 0, 0)

                    // Fan speed controls are shown disabled in auto mode
                    fanIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_fan_distribution_control_plus_disabled))
                    faceIconRight.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_fan_distribution_control_minus_disabled))

                } else {

                    // Resets the status background and icon that auto mode changed.
                    statusText.setBackground(ContextCompat.getDrawable(context, R.drawable.startbuttonshape))
                    fanSpeedText!!.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_climate_ventilation_normal, 0, 0, 0)
                    // Same speed table as the passenger side, using the left drawables. Speeds
                    // outside 0..7 leave the silhouette and wave images from the previous draw.
                    when (driverZone.blowerSpeed) {

                        // Speed 0 draws the auto-style silhouettes with both waves off, whatever
                        // airDistribution is.
                        0 -> {

                            acIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_upper_auto))
                            footFaceIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_lower_auto))
                            bottomImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_upper_wave_off))
                            autoIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_lower_wave_off))


                        }
                        1 -> {
                            // Same mode-to-image rule as the passenger side: FACE upper, FOOT
                            // lower, FOOTFACE both, AUTO neither.
                            if (driverZone.airDistribution === AppConstants.AirflowMode.FACE) {
                                acIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_upper_level140))
                                footFaceIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_lower_auto))
                                bottomImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_upper_wave_on))
                                autoIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_lower_wave_off))
                            } else if (driverZone.airDistribution === AppConstants.AirflowMode.FOOT) {
                                acIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_upper_auto))
                                footFaceIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_lower_level140))
                                bottomImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_upper_wave_off))
                                autoIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_lower_wave_on))
                            } else if (driverZone.airDistribution === AppConstants.AirflowMode.FOOTFACE) {

                                acIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_upper_level140))
                                footFaceIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_lower_level140))
                                bottomImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_upper_wave_on))
                                autoIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_lower_wave_on))

                            } else if (driverZone.airDistribution === AppConstants.AirflowMode.AUTO) {

                                acIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_upper_auto))
                                footFaceIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_lower_auto))
                                bottomImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_upper_wave_off))
                                autoIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_lower_wave_off))

                            }
                        }

                        2 -> {
                            if (driverZone.airDistribution === AppConstants.AirflowMode.FACE) {
                                acIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_upper_level250))
                                footFaceIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_lower_auto))
                                bottomImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_upper_wave_on))
                                autoIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_lower_wave_off))
                            } else if (driverZone.airDistribution === AppConstants.AirflowMode.FOOT) {
                                acIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_upper_auto))
                                footFaceIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_lower_level250))
                                bottomImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_upper_wave_off))
                                autoIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_lower_wave_on))
                            } else if (driverZone.airDistribution === AppConstants.AirflowMode.FOOTFACE) {

                                acIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_upper_level250))
                                footFaceIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_lower_level250))
                                bottomImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_upper_wave_on))
                                autoIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_lower_wave_on))

                            } else if (driverZone.airDistribution === AppConstants.AirflowMode.AUTO) {

                                acIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_upper_auto))
                                footFaceIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_lower_auto))
                                bottomImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_upper_wave_off))
                                autoIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_lower_wave_off))

                            }
                        }
                        3 -> {
                            if (driverZone.airDistribution === AppConstants.AirflowMode.FACE) {
                                acIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_upper_level360))
                                footFaceIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_lower_auto))
                                bottomImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_upper_wave_on))
                                autoIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_lower_wave_off))
                            } else if (driverZone.airDistribution === AppConstants.AirflowMode.FOOT) {
                                acIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_upper_auto))
                                footFaceIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_lower_level360))
                                bottomImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_upper_wave_off))
                                autoIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_lower_wave_on))
                            } else if (driverZone.airDistribution === AppConstants.AirflowMode.FOOTFACE) {

                                acIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_upper_level360))
                                footFaceIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_lower_level360))
                                bottomImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_upper_wave_on))
                                autoIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_lower_wave_on))

                            } else if (driverZone.airDistribution === AppConstants.AirflowMode.AUTO) {

                                acIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_upper_auto))
                                footFaceIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_lower_auto))
                                bottomImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_upper_wave_off))
                                autoIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_lower_wave_off))

                            }
                        }
                        4 -> {
                            if (driverZone.airDistribution === AppConstants.AirflowMode.FACE) {
                                acIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_upper_level470))
                                footFaceIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_lower_auto))
                                bottomImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_upper_wave_on))
                                autoIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_lower_wave_off))
                            } else if (driverZone.airDistribution === AppConstants.AirflowMode.FOOT) {
                                acIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_upper_auto))
                                footFaceIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_lower_level470))
                                bottomImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_upper_wave_off))
                                autoIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_lower_wave_on))
                            } else if (driverZone.airDistribution === AppConstants.AirflowMode.FOOTFACE) {

                                acIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_upper_level470))
                                footFaceIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_lower_level470))
                                bottomImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_upper_wave_on))
                                autoIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_lower_wave_on))

                            } else if (driverZone.airDistribution === AppConstants.AirflowMode.AUTO) {

                                acIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_upper_auto))
                                footFaceIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_lower_auto))
                                bottomImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_upper_wave_off))
                                autoIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_lower_wave_off))

                            }
                        }
                        5 -> {

                            if (driverZone.airDistribution === AppConstants.AirflowMode.FACE) {
                                acIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_upper_level580))
                                footFaceIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_lower_auto))
                                bottomImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_upper_wave_on))
                                autoIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_lower_wave_off))
                            } else if (driverZone.airDistribution === AppConstants.AirflowMode.FOOT) {
                                acIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_upper_auto))
                                footFaceIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_lower_level580))
                                bottomImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_upper_wave_off))
                                autoIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_lower_wave_on))
                            } else if (driverZone.airDistribution === AppConstants.AirflowMode.FOOTFACE) {

                                acIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_upper_level580))
                                footFaceIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_lower_level580))
                                bottomImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_upper_wave_on))
                                autoIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_lower_wave_on))

                            } else if (driverZone.airDistribution === AppConstants.AirflowMode.AUTO) {

                                acIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_upper_auto))
                                footFaceIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_lower_auto))
                                bottomImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_upper_wave_off))
                                autoIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_lower_wave_off))

                            }
                        }
                        6 -> {
                            if (driverZone.airDistribution === AppConstants.AirflowMode.FACE) {
                                acIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_upper_level690))
                                footFaceIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_lower_auto))
                                bottomImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_upper_wave_on))
                                autoIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_lower_wave_off))
                            } else if (driverZone.airDistribution === AppConstants.AirflowMode.FOOT) {
                                acIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_upper_auto))
                                footFaceIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_lower_level690))
                                bottomImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_upper_wave_off))
                                autoIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_lower_wave_on))
                            } else if (driverZone.airDistribution === AppConstants.AirflowMode.FOOTFACE) {

                                acIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_upper_level690))
                                footFaceIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_lower_level690))
                                bottomImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_upper_wave_on))
                                autoIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_lower_wave_on))

                            } else if (driverZone.airDistribution === AppConstants.AirflowMode.AUTO) {

                                acIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_upper_auto))
                                footFaceIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_lower_auto))
                                bottomImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_upper_wave_off))
                                autoIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_lower_wave_off))

                            }
                        }
                        7 -> {
                            if (driverZone.airDistribution === AppConstants.AirflowMode.FACE) {
                                acIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_upper_level7100))
                                footFaceIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_lower_auto))
                                bottomImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_upper_wave_on))
                                autoIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_lower_wave_off))
                            } else if (driverZone.airDistribution === AppConstants.AirflowMode.FOOT) {
                                acIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_upper_auto))
                                footFaceIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_lower_level7100))
                                bottomImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_upper_wave_off))
                                autoIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_lower_wave_on))
                            } else if (driverZone.airDistribution === AppConstants.AirflowMode.FOOTFACE) {

                                acIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_upper_level7100))
                                footFaceIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_lower_level7100))
                                bottomImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_upper_wave_on))
                                autoIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_lower_wave_on))

                            } else if (driverZone.airDistribution === AppConstants.AirflowMode.AUTO) {

                                acIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_upper_auto))
                                footFaceIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_lower_auto))
                                bottomImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_upper_wave_off))
                                autoIconLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_lower_wave_off))

                            }
                        }
                    }

                    // Same bounds as the passenger side: plus disabled at 7, minus disabled at 0,
                    // both normal in between.
                    if (null != fanSpeedText) {
                        fanSpeedText!!.text = "" + driverZone.blowerSpeed
                        if (driverZone.blowerSpeed == 7) {
                            fanIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_fan_distribution_control_plus_disabled))
                            faceIconRight.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_fan_distribution_control_minus_normal))
                        } else if (driverZone.blowerSpeed == 0) {
                            faceIconRight.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_fan_distribution_control_minus_disabled))
                            fanIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_fan_distribution_control_plus_normal))
                        } else {
                            fanIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_fan_distribution_control_plus_normal))
                            faceIconRight.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_fan_distribution_control_minus_normal))
                        }
                    }
                }

                if (null != driverTempLabel) {
                    // Same HI/LO rule as the passenger side. At a limit only one arrow image is
                    // set here; the other keeps the image from the previous draw.
                    if (driverZone.index == ClimateConstants.MessageIds.maxTemperature) {
                        driverTempLabel!!.text = getString(R.string.HI)
                        footFaceIconRight.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_climate_temperature_control_up_disabled))
                    } else if (driverZone.index == ClimateConstants.MessageIds.minTemperature) {
                        driverTempLabel!!.text = getString(R.string.LO)
                        autoIconRight.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_climate_temperature_control_down_disabled))
                    } else {
                        footFaceIconRight.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_climate_temperature_control_up_normal))
                        autoIconRight.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_climate_temperature_control_down_normal))

                        val tempFloat = driverZone.value
                        var postFix: String = getString(R.string.C)
                        // Defaults to the C suffix; only FARENHEIGHT switches to F.
                        if (driverZone.tempUnits == AppConstants.TemperatureUnit.FARENHEIGHT) {
                            postFix = getString(R.string.F)
                        }

                        val tempFormat: String
                        // Same whole-or-one-decimal rule as the passenger side. Example: 19.0
                        // gives "19°F" when the unit is FARENHEIGHT, and 19.5 gives "19.5°F".
                        tempFormat = if (tempFloat % 1 == 0.toDouble()) {
                            "%.0f°$postFix"
                        } else {
                            "%.1f°$postFix"
                        }
                        val tempString = String.format(tempFormat, tempFloat)
                        driverTempLabel!!.text = tempString
                    }
                }
            }

            // Test mode bypasses every availability check for the left side too.
            if (PreferenceStore.AppLog.isTestMode)
                enableControls()
            else if ((Utilities.reservedMode == AppConstants.IgnitionState.Running || Utilities.reservedMode == AppConstants.IgnitionState.IgnitionOn) &&
                    Utilities.zoneOneSharing != AppConstants.HvacControlMode.NOTSUPPORTED &&
                    Utilities.climateConfig != AppConstants.ConfigVariant.Config211)
                // Same order as the passenger side: FrontOff wins over Locked, and controls are
                // enabled only for a front zone that is not locked.
                if (!driverZone.isFront)
                    applyPanelState(ClimateState.FrontOff)
                else if (!driverZone.isLocked)
                    enableControls()
                else
                    applyPanelState(ClimateState.Locked)
            else
                applyPanelState(ClimateState.Unavailable)
        }

        // Runs after either side has drawn, so in shared control mode it overrides the fan plus
        // and minus images chosen above, including in auto mode. Test mode skips it, in line with
        // the test-mode bypass of the availability checks. If this block moved before the side
        // branches, the per-speed code would put the normal fan images back.
        if (!PreferenceStore.AppLog.isTestMode && Utilities.zoneOneSharing == AppConstants.HvacControlMode.SHARED) {
            // INVISIBLE rather than GONE keeps the power icon's layout space, so neighbouring
            // views do not shift in shared mode.
            powerIcon.visibility = View.INVISIBLE
            fanIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_fan_distribution_control_plus_disabled))
            faceIconRight.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_fan_distribution_control_minus_disabled))
            // The disabled images alone do not stop clicks on the views; isEnabled = false is what
            // makes them ignore input.
            fanIcon.isEnabled = false
            faceIconRight.isEnabled = false
        }
    }

}
