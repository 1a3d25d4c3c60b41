package com.prireto.incar.controller.Seats

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.content.ContextCompat

import com.google.android.gms.common.api.GoogleApiClient
import com.prireto.incar.crypto.Logger
import com.prireto.incar.crypto.ActiveSeatMode
import com.prireto.incar.crypto.CentreStatus
import com.prireto.incar.crypto.OnOff
import com.prireto.incar.crypto.SeatHeatZone
import com.prireto.incar.crypto.SeatSide
import com.prireto.incar.controller.Activity.BaseActivity
import com.prireto.incar.controller.Massage.MassageStatus
import com.prireto.incar.controller.R
import com.prireto.incar.controller.Temperature.TemperatureSettings
import com.prireto.incar.controller.utilities.Utilities

/**
 * This activity shows the climate state of one seat side. Each redraw composes the seat zones as
 * bitmap layers on one overlay bitmap shown in seatOverlay. It also receives GoogleApiClient
 * connection callbacks.
 */
class SeatsActivity : BaseActivity(),
    GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * coolDrawable is shown in centreArmrestImage when the right side is off.
     */
    private var coolDrawable: Drawable? = null
    /**
     * drawableBackBottom is shown in centreArmrestImage when the left side is off.
     */
    private var drawableBackBottom: Drawable? = null
    /**
     * drawableDeployed is shown in centreArmrestImage when the left side is on.
     */
    private var drawableDeployed: Drawable? = null

    /**
     * drawableHeat is shown in centreArmrestImage when the right side is on. A null drawable
     * leaves that view empty.
     */
    private var drawableHeat: Drawable? = null

    private var powerIcon: ImageView? = null
    private var mStatusText: TextView? = null
    private lateinit var seatImage: ImageView
    private var seatOverlay: ImageView? = null
    /**
     * This must be assigned before drawTemperature, which sets its visibility in both power
     * states.
     */
    lateinit var mSeekBar: SeekBar
    private lateinit var context: Context
    private var backgroundImage: ImageView? = null
    private var centreArmrestImage: ImageView? = null
    private lateinit var programText: TextView
    /**
     * This bitmap receives every layer drawn in drawTemperature. It is wiped and recomposed on
     * each call and then wrapped for seatOverlay. Layers are drawn unscaled at its top-left
     * corner, so any part of a layer beyond its bounds is cut off.
     */
    lateinit var bmOverlay: Bitmap
    /**
     * Every layer is drawn through this canvas, and the result is shown by wrapping bmOverlay, so
     * it must draw into bmOverlay. Reading it before assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var canvas: Canvas
    private lateinit var leftMassage: MassageStatus
    /**
     * Only the settings matching seatSide are read by drawTemperature, and they must be non-null
     * at that point.
     */
    private var leftTemperature: TemperatureSettings? = null
    private var rightTemperature: TemperatureSettings? = null
    /**
     * The back layer image and its control are reset to the level 0 defaults and then reassigned
     * on every draw in the on state.
     */
    private var backBitmap: Bitmap? = null
    private var backControlBitmap: Bitmap? = null
    /**
     * The armrest image and control are assigned only inside the intensity branches, so they can
     * carry over from an earlier draw.
     */
    private var armrestBitmap: Bitmap? = null
    private var armrestControlBitmap: Bitmap? = null
    /**
     * These hold the calf rest image and its control. They follow the same carry-over rule as the
     * armrest pair.
     */
    private var bitmapCoolingOn: Bitmap? = null
    private var bitmapCoolingOff: Bitmap? = null

    /**
     * These hold the bottom cushion image and its control, reset to defaults on every draw in the
     * on state.
     */
    private var bitmapBackBottomOn: Bitmap? = null
    private var bitmapBackBottomOff: Bitmap? = null
    /**
     * These resources are used for every decode and for wrapping the overlay, and must be set
     * before the first draw.
     */
    private var seatResources: Resources? = null
    private val logTag = SeatsActivity::class.java.getSimpleName()
    /**
     * The markers are shown and hidden together with mSeekBar, so this must be assigned before the
     * first draw too.
     */
    lateinit var mMarkers: ImageView

    /**
     * RIGHT selects rightTemperature; any other value, including null, selects leftTemperature.
     */
    private var seatSide: SeatSide? = null
    /**
     * The centre armrest layers are drawn only while this is DEPLOYED.
     */
    private var centreStatus: CentreStatus? = null


    /**
     * The footrest outline layer is chosen from pocketMap, whether the side is active and whether
     * heating is active. It is kept from an earlier draw when pocketMap is neither ON nor OFF.
     */
    private var bitmapSeatOutline: Bitmap? = null
    /**
     * The centre armrest pair is drawn last, over every other layer. drawTemperature does not
     * assign it, so it must be set before centreStatus can be DEPLOYED while wheel heating is
     * enabled.
     */
    private var armrestBackgroundBitmap: Bitmap? = null
    private var armrestControlBitmap2: Bitmap? = null




    /**
     * Rebuilds the whole view for the current side from leftTemperature or rightTemperature. The
     * overlay is recomposed from scratch, so the result depends on the current settings and
     * Utilities flags. The exception is the bitmaps that can carry over from an earlier call.
     * Every layer is decoded again from seatResources on each call. BitmapFactory.decodeResource
     * returns null for an image it cannot decode, and the !! at the draw then throws. This method
     * touches views, so it must run on the main thread.
     */
    private fun drawTemperature() {
        Logger.debug(logTag, "drawTemperature")
        // Wipe every pixel of the overlay before redrawing. PorterDuff.Mode.CLEAR zeroes colour
        // and alpha whatever colour is passed. Drawing Color.TRANSPARENT with the default
        // source-over mode would change nothing, so the layers of the previous state would show
        // through the new ones. This step must stay first. Everything below draws through canvas
        // and is then shown by wrapping bmOverlay, so the method relies on canvas having been
        // built over bmOverlay.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)

        // Any seatSide other than RIGHT, including null, takes the left branch. Only the chosen
        // side's settings are read, and they must be non-null.
        if (seatSide == SeatSide.RIGHT) {
            // right side
            if (!rightTemperature!!.powered) {
                // off
                backgroundImage!!.setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.bg_right
                    )
                )
                centreArmrestImage!!.setImageDrawable(coolDrawable)
                powerIcon!!.setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.ic_off
                    )
                )
                // In the off state the status text replaces the slider and its markers. These
                // visibilities are set on every call, and the on branch sets them back.
                mStatusText!!.text = getString(R.string.tempOff)
                mStatusText!!.visibility = View.VISIBLE
                mSeekBar.visibility = View.GONE
                mMarkers.visibility = View.GONE

                // In the off state the footrest outline is the only layer drawn, and only while
                // the right side is active; otherwise the cleared overlay stays empty. There is no
                // disabled variant here: pocketMap alone picks active or normal.
                if (Utilities.isRightSideActive) {
                    if (rightTemperature!!.pocketMap == OnOff.ON)
                        bitmapSeatOutline =
                            BitmapFactory.decodeResource(
                                seatResources,
                                R.drawable.right_seat_footrest_control_active
                            )
                    else if (rightTemperature!!.pocketMap == OnOff.OFF)
                        bitmapSeatOutline =
                            BitmapFactory.decodeResource(
                                seatResources,
                                R.drawable.right_seat_footrest_control_normal
                            )
                    // If pocketMap is neither ON nor OFF, bitmapSeatOutline keeps the value from
                    // an earlier call, and it must be non-null by then for this draw.
                    canvas.drawBitmap(bitmapSeatOutline!!, 0f, 0f, null)
                }
                // The overlay is still wrapped and shown in the off state so the layers of a
                // previous on state are replaced by the cleared or outline-only bitmap.
                val seatDrawable = BitmapDrawable(
                    seatResources, bmOverlay
                )


                seatOverlay!!.setImageDrawable(seatDrawable)
                seatOverlay!!.visibility = View.VISIBLE
            } else {
                //on
                backgroundImage!!.setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.right_bg
                    )
                )
                centreArmrestImage!!.setImageDrawable(drawableHeat)
                powerIcon!!.setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.ic_on
                    )
                )
                // The on state reverses the off state: slider and markers are shown and the status
                // text is hidden.
                mStatusText!!.visibility = View.GONE
                mSeekBar.visibility = View.VISIBLE
                mMarkers.visibility = View.VISIBLE

                // This receives the same raw intensity that the when below switches on.
                updateClimateLevel(rightTemperature!!.intensity, false)

                updateArmrestImages()

                //back bottom
                backBitmap = BitmapFactory.decodeResource(seatResources, R.drawable.right_seat_back_level_0)
                // These are the defaults for the back and bottom layers, decoded together with
                // backBitmap just above: level 0 images with normal controls. They are what gets
                // drawn when the intensity is none of 0 to 5, or the mode is none of BACKBOTTOM,
                // BACK and BOTTOM. They also keep the four !! draws below from seeing a null. Here
                // bitmapBackBottomOn holds the bottom cushion image and bitmapBackBottomOff holds
                // its control.
                bitmapBackBottomOn =
                    BitmapFactory.decodeResource(seatResources, R.drawable.right_seat_bottom_part_level_0)

                backControlBitmap = BitmapFactory.decodeResource(seatResources, R.drawable.right_seat_back_control_normal)
                bitmapBackBottomOff =
                    BitmapFactory.decodeResource(seatResources, R.drawable.right_seat_bottom_control_normal)


                // Intensity picks the level image. 0, 1 and 2 give cooling minus 3, minus 2 and
                // minus 1; 3, 4 and 5 give heating plus 1, plus 2 and plus 3. There is no level 0
                // step, so going from 2 to 3 jumps straight from cooling minus 1 to heating plus
                // 1. Example: intensity 4 with mode BACK, armRest ON and calfRest OFF gives the
                // back at heating plus 2 with an active control. The bottom is at level 0 with a
                // normal control, the armrest at heating plus 2 with an active control, and the
                // calf rest at level 0 with a normal control. An intensity outside 0 to 5 takes no
                // branch.
                when (rightTemperature!!.intensity) {
                    // The cooling levels ignore the armRest and calfRest flags. Both parts are
                    // always drawn at level 0 with their disabled controls. The mode still chooses
                    // which of back and bottom carry the cooling image; the other stays at level 0
                    // with a normal control.
                    0 -> {
                        // BACKBOTTOM: back and bottom both show the level image with active
                        // controls.
                        if (rightTemperature!!.mode == SeatHeatZone.BACKBOTTOM) {
                            backBitmap = BitmapFactory.decodeResource(
                                seatResources,
                                R.drawable.right_seat_back_cooling_level_minus_3
                            )
                            bitmapBackBottomOn =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_bottom_cooling_level_minus_3
                                )

                            backControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_back_control_active
                                )
                            bitmapBackBottomOff =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_bottom_control_active
                                )
                        } else if (rightTemperature!!.mode == SeatHeatZone.BACK) {
                            // BACK: only the back carries the level image, and the bottom is reset
                            // to level 0 with a normal control.
                            backBitmap = BitmapFactory.decodeResource(
                                seatResources,
                                R.drawable.right_seat_back_cooling_level_minus_3
                            )
                            bitmapBackBottomOn =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_bottom_part_level_0
                                )

                            backControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_back_control_active
                                )
                            bitmapBackBottomOff =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_bottom_control_normal
                                )
                        } else if (rightTemperature!!.mode == SeatHeatZone.BOTTOM) {
                            // BOTTOM: the mirror of BACK, with the bottom at the level image and
                            // the back at level 0 with a normal control.
                            backBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_back_level_0
                                )
                            bitmapBackBottomOn = BitmapFactory.decodeResource(
                                seatResources,
                                R.drawable.right_seat_bottom_cooling_level_minus_3
                            )

                            backControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_back_control_normal
                                )
                            bitmapBackBottomOff =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_bottom_control_active
                                )
                        }

                        //armrest
                        armrestBitmap =
                            BitmapFactory.decodeResource(seatResources, R.drawable.right_seat_armrest_level_0)
                        armrestControlBitmap =
                            BitmapFactory.decodeResource(seatResources, R.drawable.right_seat_armrest_control_disable)

                        //calf rest
                        bitmapCoolingOn =
                            BitmapFactory.decodeResource(seatResources, R.drawable.right_seat_calfrest_level_0)
                        bitmapCoolingOff =
                            BitmapFactory.decodeResource(seatResources, R.drawable.right_seat_calfest_control_disable)
                    }
                    // This has the same layout as intensity 0, one step warmer, at cooling minus
                    // 2.
                    1 -> {
                        if (rightTemperature!!.mode == SeatHeatZone.BACKBOTTOM) {
                            backBitmap = BitmapFactory.decodeResource(
                                seatResources,
                                R.drawable.right_seat_back_cooling_level_minus_2
                            )
                            bitmapBackBottomOn =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_bottom_cooling_level_minus_2
                                )

                            backControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_back_control_active
                                )
                            bitmapBackBottomOff =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_bottom_control_active
                                )
                        } else if (rightTemperature!!.mode == SeatHeatZone.BACK) {
                            backBitmap = BitmapFactory.decodeResource(
                                seatResources,
                                R.drawable.right_seat_back_cooling_level_minus_2
                            )
                            bitmapBackBottomOn =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_bottom_part_level_0
                                )

                            backControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_back_control_active
                                )
                            bitmapBackBottomOff =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_bottom_control_normal
                                )
                        } else if (rightTemperature!!.mode == SeatHeatZone.BOTTOM) {
                            backBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_back_level_0
                                )
                            bitmapBackBottomOn = BitmapFactory.decodeResource(
                                seatResources,
                                R.drawable.right_seat_bottom_cooling_level_minus_2
                            )

                            backControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_back_control_normal
                                )
                            bitmapBackBottomOff =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_bottom_control_active
                                )
                        }

                        //armrest
                        armrestBitmap =
                            BitmapFactory.decodeResource(seatResources, R.drawable.right_seat_armrest_level_0)
                        armrestControlBitmap =
                            BitmapFactory.decodeResource(seatResources, R.drawable.right_seat_armrest_control_disable)

                        //calf rest
                        bitmapCoolingOn =
                            BitmapFactory.decodeResource(seatResources, R.drawable.right_seat_calfrest_level_0)
                        bitmapCoolingOff =
                            BitmapFactory.decodeResource(seatResources, R.drawable.right_seat_calfest_control_disable)
                    }
                    // This is the last cooling step, minus 1; the armrest and calf rest are still
                    // forced to disabled.
                    2 -> {
                        if (rightTemperature!!.mode == SeatHeatZone.BACKBOTTOM) {
                            backBitmap = BitmapFactory.decodeResource(
                                seatResources,
                                R.drawable.right_seat_back_cooling_level_minus_1
                            )
                            bitmapBackBottomOn =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_bottom_cooling_level_minus_1
                                )

                            backControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_back_control_active
                                )
                            bitmapBackBottomOff =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_bottom_control_active
                                )
                        } else if (rightTemperature!!.mode == SeatHeatZone.BACK) {
                            backBitmap = BitmapFactory.decodeResource(
                                seatResources,
                                R.drawable.right_seat_back_cooling_level_minus_1
                            )
                            bitmapBackBottomOn =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_bottom_part_level_0
                                )

                            backControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_back_control_active
                                )
                            bitmapBackBottomOff =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_bottom_control_normal
                                )
                        } else if (rightTemperature!!.mode == SeatHeatZone.BOTTOM) {
                            backBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_back_level_0
                                )
                            bitmapBackBottomOn = BitmapFactory.decodeResource(
                                seatResources,
                                R.drawable.right_seat_bottom_cooling_level_minus_1
                            )

                            backControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_back_control_normal
                                )
                            bitmapBackBottomOff =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_bottom_control_active
                                )
                        }

                        //armrest
                        armrestBitmap =
                            BitmapFactory.decodeResource(seatResources, R.drawable.right_seat_armrest_level_0)
                        armrestControlBitmap =
                            BitmapFactory.decodeResource(seatResources, R.drawable.right_seat_armrest_control_disable)

                        //calf rest
                        bitmapCoolingOn =
                            BitmapFactory.decodeResource(seatResources, R.drawable.right_seat_calfrest_level_0)
                        bitmapCoolingOff =
                            BitmapFactory.decodeResource(seatResources, R.drawable.right_seat_calfest_control_disable)
                    }
                    // This is the first heating step, plus 1. From here on the armrest and calf
                    // rest depend on their flags.
                    3 -> {
                        if (rightTemperature!!.mode == SeatHeatZone.BACKBOTTOM) {
                            backBitmap = BitmapFactory.decodeResource(
                                seatResources,
                                R.drawable.right_seat_back_heating_level_plus_1
                            )
                            bitmapBackBottomOn =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_bottom_heating_level_plus_1
                                )

                            backControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_back_control_active
                                )
                            bitmapBackBottomOff =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_bottom_control_active
                                )
                        } else if (rightTemperature!!.mode == SeatHeatZone.BACK) {
                            backBitmap = BitmapFactory.decodeResource(
                                seatResources,
                                R.drawable.right_seat_back_heating_level_plus_1
                            )
                            bitmapBackBottomOn =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_bottom_part_level_0
                                )

                            backControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_back_control_active
                                )
                            bitmapBackBottomOff =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_bottom_control_normal
                                )
                        } else if (rightTemperature!!.mode == SeatHeatZone.BOTTOM) {
                            backBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_back_level_0
                                )
                            bitmapBackBottomOn = BitmapFactory.decodeResource(
                                seatResources,
                                R.drawable.right_seat_bottom_heating_level_plus_1
                            )

                            backControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_back_control_normal
                                )
                            bitmapBackBottomOff =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_bottom_control_active
                                )
                        }

                        //armrest
                        if (rightTemperature!!.armRest == OnOff.ON) {
                            // From intensity 3 upward the armrest follows its own flag. ON shows
                            // the heating image at the same level as back and bottom (plus 1 here)
                            // with an active control. OFF shows level 0 with a normal control. Any
                            // other value leaves both bitmaps as an earlier call set them.
                            armrestBitmap = BitmapFactory.decodeResource(
                                seatResources,
                                R.drawable.right_seat_armrest_heating_level_plus_1
                            )
                            armrestControlBitmap =
                                BitmapFactory.decodeResource(seatResources, R.drawable.right_seat_armrest_control_active)
                        } else if (rightTemperature!!.armRest == OnOff.OFF) {
                            armrestBitmap = BitmapFactory.decodeResource(seatResources, R.drawable.right_seat_armrest_level_0)
                            armrestControlBitmap =
                                BitmapFactory.decodeResource(seatResources, R.drawable.right_seat_armrest_control_normal)
                        }

                        //calf rest
                        if (rightTemperature!!.calfRest == OnOff.ON) {
                            // The calf rest follows the same pattern using calfRest: ON gives
                            // heating plus 1 with an active control, OFF gives level 0 with a
                            // normal control. Any other value keeps the earlier pair.
                            bitmapCoolingOn =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_calfrest_heating_level_plus_1
                                )
                            bitmapCoolingOff =
                                BitmapFactory.decodeResource(seatResources, R.drawable.right_seat_calfest_control_active)
                        } else if (rightTemperature!!.calfRest == OnOff.OFF) {
                            bitmapCoolingOn =
                                BitmapFactory.decodeResource(seatResources, R.drawable.right_seat_calfrest_level_0)
                            bitmapCoolingOff =
                                BitmapFactory.decodeResource(seatResources, R.drawable.right_seat_calfest_control_normal)
                        }

                    }
                    // Heating plus 2; only the level in the image names differs from intensity 3.
                    4 -> {
                        if (rightTemperature!!.mode == SeatHeatZone.BACKBOTTOM) {
                            backBitmap = BitmapFactory.decodeResource(
                                seatResources,
                                R.drawable.right_seat_back_heating_level_plus_2
                            )
                            bitmapBackBottomOn =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_bottom_heating_level_plus_2
                                )

                            backControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_back_control_active
                                )
                            bitmapBackBottomOff =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_bottom_control_active
                                )
                        } else if (rightTemperature!!.mode == SeatHeatZone.BACK) {
                            backBitmap = BitmapFactory.decodeResource(
                                seatResources,
                                R.drawable.right_seat_back_heating_level_plus_2
                            )
                            bitmapBackBottomOn =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_bottom_part_level_0
                                )

                            backControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_back_control_active
                                )
                            bitmapBackBottomOff =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_bottom_control_normal
                                )
                        } else if (rightTemperature!!.mode == SeatHeatZone.BOTTOM) {
                            backBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_back_level_0
                                )
                            bitmapBackBottomOn = BitmapFactory.decodeResource(
                                seatResources,
                                R.drawable.right_seat_bottom_heating_level_plus_2
                            )

                            backControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_back_control_normal
                                )
                            bitmapBackBottomOff =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_bottom_control_active
                                )
                        }
                        //armrest
                        if (rightTemperature!!.armRest == OnOff.ON) {
                            armrestBitmap = BitmapFactory.decodeResource(
                                seatResources,
                                R.drawable.right_seat_armrest_heating_level_plus_2
                            )
                            armrestControlBitmap =
                                BitmapFactory.decodeResource(seatResources, R.drawable.right_seat_armrest_control_active)
                        } else if (rightTemperature!!.armRest == OnOff.OFF) {
                            armrestBitmap = BitmapFactory.decodeResource(seatResources, R.drawable.right_seat_armrest_level_0)
                            armrestControlBitmap =
                                BitmapFactory.decodeResource(seatResources, R.drawable.right_seat_armrest_control_normal)
                        }

                        //calf rest
                        if (rightTemperature!!.calfRest == OnOff.ON) {
                            bitmapCoolingOn =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_calfrest_heating_level_plus_2
                                )
                            bitmapCoolingOff =
                                BitmapFactory.decodeResource(seatResources, R.drawable.right_seat_calfest_control_active)
                        } else if (rightTemperature!!.calfRest == OnOff.OFF) {
                            bitmapCoolingOn =
                                BitmapFactory.decodeResource(seatResources, R.drawable.right_seat_calfrest_level_0)
                            bitmapCoolingOff =
                                BitmapFactory.decodeResource(seatResources, R.drawable.right_seat_calfest_control_normal)
                        }
                    }
                    // The top heating step is plus 3.
                    5 -> {
                        if (rightTemperature!!.mode == SeatHeatZone.BACKBOTTOM) {
                            backBitmap = BitmapFactory.decodeResource(
                                seatResources,
                                R.drawable.right_seat_back_heating_level_plus_3
                            )
                            bitmapBackBottomOn =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_bottom_heating_level_plus_3
                                )

                            backControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_back_control_active
                                )
                            bitmapBackBottomOff =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_bottom_control_active
                                )
                        } else if (rightTemperature!!.mode == SeatHeatZone.BACK) {
                            backBitmap = BitmapFactory.decodeResource(
                                seatResources,
                                R.drawable.right_seat_back_heating_level_plus_3
                            )
                            bitmapBackBottomOn =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_bottom_part_level_0
                                )

                            backControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_back_control_active
                                )
                            bitmapBackBottomOff =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_bottom_control_normal
                                )
                        } else if (rightTemperature!!.mode == SeatHeatZone.BOTTOM) {
                            backBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_back_level_0
                                )
                            bitmapBackBottomOn = BitmapFactory.decodeResource(
                                seatResources,
                                R.drawable.right_seat_bottom_heating_level_plus_3
                            )

                            backControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_back_control_normal
                                )
                            bitmapBackBottomOff =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_bottom_control_active
                                )
                        }
                        //armrest
                        if (rightTemperature!!.armRest == OnOff.ON) {
                            armrestBitmap = BitmapFactory.decodeResource(
                                seatResources,
                                R.drawable.right_seat_armrest_heating_level_plus_3
                            )
                            armrestControlBitmap =
                                BitmapFactory.decodeResource(seatResources, R.drawable.right_seat_armrest_control_active)
                        } else if (rightTemperature!!.armRest == OnOff.OFF) {
                            armrestBitmap = BitmapFactory.decodeResource(seatResources, R.drawable.right_seat_armrest_level_0)
                            armrestControlBitmap =
                                BitmapFactory.decodeResource(seatResources, R.drawable.right_seat_armrest_control_normal)
                        }

                        //calf rest
                        if (rightTemperature!!.calfRest == OnOff.ON) {
                            bitmapCoolingOn =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_calfrest_heating_level_plus_3
                                )
                            bitmapCoolingOff =
                                BitmapFactory.decodeResource(seatResources, R.drawable.right_seat_calfest_control_active)
                        } else if (rightTemperature!!.calfRest == OnOff.OFF) {
                            bitmapCoolingOn =
                                BitmapFactory.decodeResource(seatResources, R.drawable.right_seat_calfrest_level_0)
                            bitmapCoolingOff =
                                BitmapFactory.decodeResource(seatResources, R.drawable.right_seat_calfest_control_normal)
                        }
                    }
                }

                // Layers stack in call order, all at the top-left corner with no paint, so every
                // layer image must share the same size and registration. Back and its control go
                // first, then bottom and its control, then armrest, calf rest, footrest outline
                // and centre armrest. A later layer covers an earlier one where they overlap.
                canvas.drawBitmap(backBitmap!!, 0f, 0f, null)
                canvas.drawBitmap(backControlBitmap!!, 0f, 0f, null)
                canvas.drawBitmap(bitmapBackBottomOn!!, 0f, 0f, null)
                canvas.drawBitmap(bitmapBackBottomOff!!, 0f, 0f, null)

                // The armrest pair is drawn only while Utilities.airConditioningEnabled is set,
                // and then both bitmaps must be non-null. They are assigned only inside the when
                // above. For an intensity outside 0 to 5, or an armRest value other than ON and
                // OFF at intensities 3 to 5, they keep whatever an earlier call left.
                if (Utilities.airConditioningEnabled) {
                    canvas.drawBitmap(armrestBitmap!!, 0f, 0f, null)
                    canvas.drawBitmap(armrestControlBitmap!!, 0f, 0f, null)
                }

                // The calf rest pair is held in bitmapCoolingOn (image) and bitmapCoolingOff
                // (control) and, on this side, is gated on Utilities.seatHeatingEnabled. Like the
                // armrest pair it is set only inside the when, so the same carry-over from an
                // earlier call applies.
                if (Utilities.seatHeatingEnabled) {
                    canvas.drawBitmap(bitmapCoolingOn!!, 0f, 0f, null)
                    canvas.drawBitmap(bitmapCoolingOff!!, 0f, 0f, null)
                }

                if (Utilities.isRightSideActive) {
                    // When the side is active but heating is not, the footrest outline uses its
                    // disabled image whatever pocketMap says. When heating is active, pocketMap
                    // picks the active or normal image. Any other value keeps the outline from an
                    // earlier call, which must be non-null for the draw below.
                    if (isRightHeatingActive()) {
                        if (rightTemperature!!.pocketMap == OnOff.ON)
                            bitmapSeatOutline =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_footrest_control_active
                                )
                        else if (rightTemperature!!.pocketMap == OnOff.OFF)
                            bitmapSeatOutline =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_footrest_control_normal
                                )
                    } else {
                        bitmapSeatOutline =
                            BitmapFactory.decodeResource(
                                seatResources,
                                R.drawable.right_seat_footrest_control_disable
                            )
                    }
                    canvas.drawBitmap(bitmapSeatOutline!!, 0f, 0f, null)
                }

                // The centre armrest pair is drawn only when centreStatus is DEPLOYED and wheel
                // heating is enabled. This method never assigns armrestBackgroundBitmap or
                // armrestControlBitmap2, so both must already be set before that combination can
                // occur. The === check matches only the CentreStatus.DEPLOYED instance.
                if (centreStatus === CentreStatus.DEPLOYED && Utilities.wheelHeatingEnabled) {
                    canvas.drawBitmap(armrestBackgroundBitmap!!, 0f, 0f, null)
                    canvas.drawBitmap(armrestControlBitmap2!!, 0f, 0f, null)
                }

                // A new BitmapDrawable is made on every call. ImageView.setImageDrawable skips its
                // update when handed the drawable it already holds, so a new wrapper is what makes
                // the view pick up the recomposed overlay.
                val seatDrawable = BitmapDrawable(
                    seatResources, bmOverlay
                )

                seatOverlay!!.setImageDrawable(seatDrawable)
                seatOverlay!!.visibility = View.VISIBLE

            }
        } else {
            // left side
            if (!leftTemperature!!.powered) {
                // off
                backgroundImage!!.setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.bg_left
                    )
                )
                centreArmrestImage!!.setImageDrawable(drawableBackBottom)
                powerIcon!!.setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.ic_off
                    )
                )
                mStatusText!!.text = getString(R.string.tempOff)
                mStatusText!!.visibility = View.VISIBLE
                mSeekBar.visibility = View.GONE
                mMarkers.visibility = View.GONE

                // The left off state works like the right one: only the footrest outline is drawn,
                // and only while the left side is active.
                if (Utilities.isLeftSideActive) {
                    if (leftTemperature!!.pocketMap == OnOff.ON)
                        bitmapSeatOutline =
                            BitmapFactory.decodeResource(
                                seatResources,
                                R.drawable.left_seat_footrest_control_active
                            )
                    else if (leftTemperature!!.pocketMap == OnOff.OFF)
                        bitmapSeatOutline =
                            BitmapFactory.decodeResource(
                                seatResources,
                                R.drawable.left_seat_footrest_control_normal
                            )
                    // If pocketMap is neither ON nor OFF, the outline from an earlier call is
                    // drawn, and it must be non-null.
                    canvas.drawBitmap(bitmapSeatOutline!!, 0f, 0f, null)
                }
                // The overlay is wrapped anew so a previous on state is replaced on screen.
                val seatDrawable = BitmapDrawable(
                    seatResources, bmOverlay
                )


                seatOverlay!!.setImageDrawable(seatDrawable)
                seatOverlay!!.visibility = View.VISIBLE

            } else {
                //on
                backgroundImage!!.setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.left_bg
                    )
                )
                centreArmrestImage!!.setImageDrawable(drawableDeployed)
                powerIcon!!.setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.ic_on
                    )
                )
                mStatusText!!.visibility = View.GONE
                mSeekBar.visibility = View.VISIBLE
                mMarkers.visibility = View.VISIBLE

                updateClimateLevel(leftTemperature!!.intensity, false)

                updateArmrestImages()

                //back bottom
                backBitmap = BitmapFactory.decodeResource(seatResources, R.drawable.left_seat_back_level_0)
                // Together with backBitmap just above, these are the level 0 defaults with normal
                // controls. They are drawn when no intensity or mode branch matches.
                bitmapBackBottomOn = BitmapFactory.decodeResource(seatResources, R.drawable.left_seat_bottom_part_level_0)

                backControlBitmap = BitmapFactory.decodeResource(seatResources, R.drawable.left_seat_back_control_normal)
                bitmapBackBottomOff =
                    BitmapFactory.decodeResource(seatResources, R.drawable.left_seat_bottom_control_normal)


                // The mapping is the same as on the right side: 0, 1 and 2 give cooling minus 3,
                // minus 2 and minus 1, and 3, 4 and 5 give heating plus 1, plus 2 and plus 3.
                // Example: intensity 1 with mode BOTTOM gives the bottom at cooling minus 2 with
                // an active control and the back at level 0 with a normal control.
                when (leftTemperature!!.intensity) {
                    // At cooling levels the armrest and calf rest are forced to level 0 with
                    // disabled controls, whatever their flags say.
                    0 -> {
                        if (leftTemperature!!.mode == SeatHeatZone.BACKBOTTOM) {
                            backBitmap = BitmapFactory.decodeResource(
                                seatResources,
                                R.drawable.left_seat_back_cooling_level_minus_3
                            )
                            bitmapBackBottomOn =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_bottom_cooling_level_minus_3
                                )

                            backControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_back_control_active
                                )
                            bitmapBackBottomOff =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_bottom_control_active
                                )
                        } else if (leftTemperature!!.mode == SeatHeatZone.BACK) {
                            backBitmap = BitmapFactory.decodeResource(
                                seatResources,
                                R.drawable.left_seat_back_cooling_level_minus_3
                            )
                            bitmapBackBottomOn =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_bottom_part_level_0
                                )

                            backControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_back_control_active
                                )
                            bitmapBackBottomOff =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_bottom_control_normal
                                )
                        } else if (leftTemperature!!.mode == SeatHeatZone.BOTTOM) {
                            backBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_back_level_0
                                )
                            bitmapBackBottomOn = BitmapFactory.decodeResource(
                                seatResources,
                                R.drawable.left_seat_bottom_cooling_level_minus_3
                            )

                            backControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_back_control_normal
                                )
                            bitmapBackBottomOff =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_bottom_control_active
                                )
                        }

                        //armrest
                        armrestBitmap =
                            BitmapFactory.decodeResource(seatResources, R.drawable.left_seat_armrest_level_0)
                        armrestControlBitmap =
                            BitmapFactory.decodeResource(seatResources, R.drawable.left_seat_armrest_control_disable)

                        //calf rest
                        bitmapCoolingOn =
                            BitmapFactory.decodeResource(seatResources, R.drawable.left_seat_calfrest_level_0)
                        bitmapCoolingOff =
                            BitmapFactory.decodeResource(seatResources, R.drawable.left_seat_calfest_control_disable)
                    }
                    1 -> {
                        if (leftTemperature!!.mode == SeatHeatZone.BACKBOTTOM) {
                            backBitmap = BitmapFactory.decodeResource(
                                seatResources,
                                R.drawable.left_seat_back_cooling_level_minus_2
                            )
                            bitmapBackBottomOn =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_bottom_cooling_level_minus_2
                                )

                            backControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_back_control_active
                                )
                            bitmapBackBottomOff =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_bottom_control_active
                                )
                        } else if (leftTemperature!!.mode == SeatHeatZone.BACK) {
                            backBitmap = BitmapFactory.decodeResource(
                                seatResources,
                                R.drawable.left_seat_back_cooling_level_minus_2
                            )
                            bitmapBackBottomOn =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_bottom_part_level_0
                                )

                            backControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_back_control_active
                                )
                            bitmapBackBottomOff =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_bottom_control_normal
                                )
                        } else if (leftTemperature!!.mode == SeatHeatZone.BOTTOM) {
                            backBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_back_level_0
                                )
                            bitmapBackBottomOn = BitmapFactory.decodeResource(
                                seatResources,
                                R.drawable.left_seat_bottom_cooling_level_minus_2
                            )

                            backControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_back_control_normal
                                )
                            bitmapBackBottomOff =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_bottom_control_active
                                )
                        }

                        //armrest
                        armrestBitmap =
                            BitmapFactory.decodeResource(seatResources, R.drawable.left_seat_armrest_level_0)
                        armrestControlBitmap =
                            BitmapFactory.decodeResource(seatResources, R.drawable.left_seat_armrest_control_disable)

                        //calf rest
                        bitmapCoolingOn =
                            BitmapFactory.decodeResource(seatResources, R.drawable.left_seat_calfrest_level_0)
                        bitmapCoolingOff =
                            BitmapFactory.decodeResource(seatResources, R.drawable.left_seat_calfest_control_disable)
                    }
                    2 -> {
                        if (leftTemperature!!.mode == SeatHeatZone.BACKBOTTOM) {
                            backBitmap = BitmapFactory.decodeResource(
                                seatResources,
                                R.drawable.left_seat_back_cooling_level_minus_1
                            )
                            bitmapBackBottomOn =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_bottom_cooling_level_minus_1
                                )

                            backControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_back_control_active
                                )
                            bitmapBackBottomOff =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_bottom_control_active
                                )
                        } else if (leftTemperature!!.mode == SeatHeatZone.BACK) {
                            backBitmap = BitmapFactory.decodeResource(
                                seatResources,
                                R.drawable.left_seat_back_cooling_level_minus_1
                            )
                            bitmapBackBottomOn =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_bottom_part_level_0
                                )

                            backControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_back_control_active
                                )
                            bitmapBackBottomOff =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_bottom_control_normal
                                )
                        } else if (leftTemperature!!.mode == SeatHeatZone.BOTTOM) {
                            backBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_back_level_0
                                )
                            bitmapBackBottomOn = BitmapFactory.decodeResource(
                                seatResources,
                                R.drawable.left_seat_bottom_cooling_level_minus_1
                            )

                            backControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_back_control_normal
                                )
                            bitmapBackBottomOff =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_bottom_control_active
                                )
                        }

                        //armrest
                        armrestBitmap =
                            BitmapFactory.decodeResource(seatResources, R.drawable.left_seat_armrest_level_0)
                        armrestControlBitmap =
                            BitmapFactory.decodeResource(seatResources, R.drawable.left_seat_armrest_control_disable)

                        //calf rest
                        bitmapCoolingOn =
                            BitmapFactory.decodeResource(seatResources, R.drawable.left_seat_calfrest_level_0)
                        bitmapCoolingOff =
                            BitmapFactory.decodeResource(seatResources, R.drawable.left_seat_calfest_control_disable)
                    }
                    // This is the first heating step on the left; the armrest and calf rest now
                    // follow their flags.
                    3 -> {
                        if (leftTemperature!!.mode == SeatHeatZone.BACKBOTTOM) {
                            backBitmap = BitmapFactory.decodeResource(
                                seatResources,
                                R.drawable.left_seat_back_heating_level_plus_1
                            )
                            bitmapBackBottomOn =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_bottom_heating_level_plus_1
                                )

                            backControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_back_control_active
                                )
                            bitmapBackBottomOff =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_bottom_control_active
                                )
                        } else if (leftTemperature!!.mode == SeatHeatZone.BACK) {
                            backBitmap = BitmapFactory.decodeResource(
                                seatResources,
                                R.drawable.left_seat_back_heating_level_plus_1
                            )
                            bitmapBackBottomOn =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_bottom_part_level_0
                                )

                            backControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_back_control_active
                                )
                            bitmapBackBottomOff =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_bottom_control_normal
                                )
                        } else if (leftTemperature!!.mode == SeatHeatZone.BOTTOM) {
                            backBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_back_level_0
                                )
                            bitmapBackBottomOn = BitmapFactory.decodeResource(
                                seatResources,
                                R.drawable.left_seat_bottom_heating_level_plus_1
                            )

                            backControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_back_control_normal
                                )
                            bitmapBackBottomOff =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_bottom_control_active
                                )
                        }

                        // Armrest ON gives the heating image at plus 1 with an active control, and
                        // OFF gives level 0 with a normal control. Any other value keeps the
                        // earlier pair.
                        if (leftTemperature!!.armRest == OnOff.ON) {
                            armrestBitmap = BitmapFactory.decodeResource(
                                seatResources,
                                R.drawable.left_seat_armrest_heating_level_plus_1
                            )
                            armrestControlBitmap =
                                BitmapFactory.decodeResource(seatResources, R.drawable.left_seat_armrest_control_active)
                        } else if (leftTemperature!!.armRest == OnOff.OFF) {
                            armrestBitmap = BitmapFactory.decodeResource(seatResources, R.drawable.left_seat_armrest_level_0)
                            armrestControlBitmap =
                                BitmapFactory.decodeResource(seatResources, R.drawable.left_seat_armrest_control_normal)
                        }

                        //calf rest
                        if (leftTemperature!!.calfRest == OnOff.ON) {
                            // Calf rest ON gives heating plus 1 with an active control, and OFF
                            // gives level 0 with a normal control.
                            bitmapCoolingOn =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_calfrest_heating_level_plus_1
                                )
                            bitmapCoolingOff =
                                BitmapFactory.decodeResource(seatResources, R.drawable.left_seat_calfest_control_active)
                        } else if (leftTemperature!!.calfRest == OnOff.OFF) {
                            bitmapCoolingOn =
                                BitmapFactory.decodeResource(seatResources, R.drawable.left_seat_calfrest_level_0)
                            bitmapCoolingOff =
                                BitmapFactory.decodeResource(seatResources, R.drawable.left_seat_calfest_control_normal)
                        }
                    }
                    4 -> {
                        if (leftTemperature!!.mode == SeatHeatZone.BACKBOTTOM) {
                            backBitmap = BitmapFactory.decodeResource(
                                seatResources,
                                R.drawable.left_seat_back_heating_level_plus_2
                            )
                            bitmapBackBottomOn =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_bottom_heating_level_plus_2
                                )

                            backControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_back_control_active
                                )
                            bitmapBackBottomOff =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_bottom_control_active
                                )
                        } else if (leftTemperature!!.mode == SeatHeatZone.BACK) {
                            backBitmap = BitmapFactory.decodeResource(
                                seatResources,
                                R.drawable.left_seat_back_heating_level_plus_2
                            )
                            bitmapBackBottomOn =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_bottom_part_level_0
                                )

                            backControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_back_control_active
                                )
                            bitmapBackBottomOff =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_bottom_control_normal
                                )
                        } else if (leftTemperature!!.mode == SeatHeatZone.BOTTOM) {
                            backBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_back_level_0
                                )
                            bitmapBackBottomOn = BitmapFactory.decodeResource(
                                seatResources,
                                R.drawable.left_seat_bottom_heating_level_plus_2
                            )

                            backControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_back_control_normal
                                )
                            bitmapBackBottomOff =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_bottom_control_active
                                )
                        }

                        // The armrest follows its flag at heating plus 2.
                        if (leftTemperature!!.armRest == OnOff.ON) {
                            armrestBitmap = BitmapFactory.decodeResource(
                                seatResources,
                                R.drawable.left_seat_armrest_heating_level_plus_2
                            )
                            armrestControlBitmap =
                                BitmapFactory.decodeResource(seatResources, R.drawable.left_seat_armrest_control_active)
                        } else if (leftTemperature!!.armRest == OnOff.OFF) {
                            armrestBitmap = BitmapFactory.decodeResource(seatResources, R.drawable.left_seat_armrest_level_0)
                            armrestControlBitmap =
                                BitmapFactory.decodeResource(seatResources, R.drawable.left_seat_armrest_control_normal)
                        }
                        //calf rest
                        if (leftTemperature!!.calfRest == OnOff.ON) {
                            bitmapCoolingOn =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_calfrest_heating_level_plus_2
                                )
                            bitmapCoolingOff =
                                BitmapFactory.decodeResource(seatResources, R.drawable.left_seat_calfest_control_active)
                        } else if (leftTemperature!!.calfRest == OnOff.OFF) {
                            bitmapCoolingOn =
                                BitmapFactory.decodeResource(seatResources, R.drawable.left_seat_calfrest_level_0)
                            bitmapCoolingOff =
                                BitmapFactory.decodeResource(seatResources, R.drawable.left_seat_calfest_control_normal)
                        }
                    }
                    5 -> {
                        if (leftTemperature!!.mode == SeatHeatZone.BACKBOTTOM) {
                            backBitmap = BitmapFactory.decodeResource(
                                seatResources,
                                R.drawable.left_seat_back_heating_level_plus_3
                            )
                            bitmapBackBottomOn =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_bottom_heating_level_plus_3
                                )

                            backControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_back_control_active
                                )
                            bitmapBackBottomOff =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_bottom_control_active
                                )
                        } else if (leftTemperature!!.mode == SeatHeatZone.BACK) {
                            backBitmap = BitmapFactory.decodeResource(
                                seatResources,
                                R.drawable.left_seat_back_heating_level_plus_3
                            )
                            bitmapBackBottomOn =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_bottom_part_level_0
                                )

                            backControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_back_control_active
                                )
                            bitmapBackBottomOff =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_bottom_control_normal
                                )
                        } else if (leftTemperature!!.mode == SeatHeatZone.BOTTOM) {
                            backBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_back_level_0
                                )
                            bitmapBackBottomOn = BitmapFactory.decodeResource(
                                seatResources,
                                R.drawable.left_seat_bottom_heating_level_plus_3
                            )

                            backControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_back_control_normal
                                )
                            bitmapBackBottomOff =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_bottom_control_active
                                )
                        }

                        // The armrest follows its flag at heating plus 3.
                        if (leftTemperature!!.armRest == OnOff.ON) {
                            armrestBitmap = BitmapFactory.decodeResource(
                                seatResources,
                                R.drawable.left_seat_armrest_heating_level_plus_3
                            )
                            armrestControlBitmap =
                                BitmapFactory.decodeResource(seatResources, R.drawable.left_seat_armrest_control_active)
                        } else if (leftTemperature!!.armRest == OnOff.OFF) {
                            armrestBitmap = BitmapFactory.decodeResource(seatResources, R.drawable.left_seat_armrest_level_0)
                            armrestControlBitmap =
                                BitmapFactory.decodeResource(seatResources, R.drawable.left_seat_armrest_control_normal)
                        }

                        //calf rest
                        if (leftTemperature!!.calfRest == OnOff.ON) {
                            bitmapCoolingOn =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_calfrest_heating_level_plus_3
                                )
                            bitmapCoolingOff =
                                BitmapFactory.decodeResource(seatResources, R.drawable.left_seat_calfest_control_active)
                        } else if (leftTemperature!!.calfRest == OnOff.OFF) {
                            bitmapCoolingOn =
                                BitmapFactory.decodeResource(seatResources, R.drawable.left_seat_calfrest_level_0)
                            bitmapCoolingOff =
                                BitmapFactory.decodeResource(seatResources, R.drawable.left_seat_calfest_control_normal)
                        }
                    }
                }

                // The draw order matches the right side: back, back control, bottom, bottom
                // control, then the optional layers.
                canvas.drawBitmap(backBitmap!!, 0f, 0f, null)
                canvas.drawBitmap(backControlBitmap!!, 0f, 0f, null)
                canvas.drawBitmap(bitmapBackBottomOn!!, 0f, 0f, null)
                canvas.drawBitmap(bitmapBackBottomOff!!, 0f, 0f, null)

                // This is gated on Utilities.airConditioningEnabled. The armrest pair must be
                // non-null here, which can rely on an earlier call when no branch above set it.
                if (Utilities.airConditioningEnabled) {
                    canvas.drawBitmap(armrestBitmap!!, 0f, 0f, null)
                    canvas.drawBitmap(armrestControlBitmap!!, 0f, 0f, null)
                }

                // On the left side the calf rest pair is gated on Utilities.ventilationEnabled,
                // and it follows the same carry-over rule.
                if (Utilities.ventilationEnabled) {
                    canvas.drawBitmap(bitmapCoolingOn!!, 0f, 0f, null)
                    canvas.drawBitmap(bitmapCoolingOff!!, 0f, 0f, null)
                }

                // When heating is not active the disabled outline is drawn whatever pocketMap
                // says. Otherwise pocketMap picks active or normal.
                if (Utilities.isLeftSideActive) {
                    if (isLeftHeatingActive()) {
                        if (leftTemperature!!.pocketMap == OnOff.ON)
                            bitmapSeatOutline =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_footrest_control_active
                                )
                        else if (leftTemperature!!.pocketMap == OnOff.OFF)
                            bitmapSeatOutline =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_footrest_control_normal
                                )

                    } else {
                        bitmapSeatOutline =
                            BitmapFactory.decodeResource(
                                seatResources,
                                R.drawable.left_seat_footrest_control_disable
                            )
                    }
                    canvas.drawBitmap(bitmapSeatOutline!!, 0f, 0f, null)
                }

                // This is the same identity check and precondition as on the right:
                // armrestBackgroundBitmap and armrestControlBitmap2 must already be set.
                if (centreStatus === CentreStatus.DEPLOYED && Utilities.wheelHeatingEnabled) {
                    canvas.drawBitmap(armrestBackgroundBitmap!!, 0f, 0f, null)
                    canvas.drawBitmap(armrestControlBitmap2!!, 0f, 0f, null)
                }

                // A new wrapper is needed so setImageDrawable takes the recomposed overlay instead
                // of skipping the update.
                val seatDrawable = BitmapDrawable(
                    seatResources, bmOverlay
                )

                seatOverlay!!.setImageDrawable(seatDrawable)

                seatOverlay!!.visibility = View.VISIBLE
            }
        }
        // This runs after both side branches so it overrides the VISIBLE status text set in the
        // off state. Moved earlier, the branches would show it again. This method never sets
        // powerIcon back to VISIBLE, so once hidden here it stays hidden until other code shows
        // it. The === operator compares identity, so only the ActiveSeatMode.NONE instance itself
        // matches.
        if (Utilities.climateMode === ActiveSeatMode.NONE) {
            powerIcon!!.visibility = View.GONE
            mStatusText!!.visibility = View.GONE
        }

    }








}
