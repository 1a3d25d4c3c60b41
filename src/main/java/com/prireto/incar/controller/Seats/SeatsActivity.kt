package com.prireto.incar.controller.Seats

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import com.google.android.gms.common.api.GoogleApiClient
import com.prireto.incar.controller.Activity.BaseActivity
import com.prireto.incar.controller.Massage.MassageStatus
import com.prireto.incar.controller.R
import com.prireto.incar.controller.Temperature.TemperatureSettings
import com.prireto.incar.controller.command.CommandSender
import com.prireto.incar.controller.utilities.Utilities
import com.prireto.incar.crypto.ClimateConstants
import com.prireto.incar.crypto.CentreStatus
import com.prireto.incar.crypto.constants.HeatZone
import com.prireto.incar.crypto.JsonKeys
import com.prireto.incar.crypto.OnOff
import com.prireto.incar.crypto.SeatChangeEvent
import com.prireto.incar.crypto.SeatSide

/**
 * Seat screen that turns touches on a seat image into heating, cooling, footrest, calf rest,
 * centre console and massage commands for the seat chosen by seatSide.
 */
class SeatsActivity : BaseActivity(), GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private lateinit var apiClient: GoogleApiClient

    private lateinit var programText: TextView
    private lateinit var statusText: TextView
    private lateinit var seatImage: ImageView

    private var leftMassage: MassageStatus? = null
    private var rightMassage: MassageStatus? = null

    private var leftTemperature: TemperatureSettings? = null
    private var rightTemperature: TemperatureSettings? = null

    private lateinit var centerMassage: MassageStatus
    private lateinit var lastPassengerMassage: MassageStatus

    private lateinit var centerTemp: TemperatureSettings
    private lateinit var lastPassengerTemperature: TemperatureSettings

    private lateinit var heatingState: OnOff
    private lateinit var rightSeatPower: OnOff

    private lateinit var leftPanel: FrameLayout
    private lateinit var rightPanel: FrameLayout

    private lateinit var leftIcon: ImageView
    private lateinit var mDecreaseButton: ImageView

    private lateinit var context: Context

    private lateinit var centreArmrestImage: ImageView
    private lateinit var backgroundImage: ImageView
    private lateinit var seatOverlay: ImageView

    private lateinit var drawableBack: Drawable
    private lateinit var drawableBottom: Drawable
    private lateinit var drawableBackBottom: Drawable
    private lateinit var coolDrawable: Drawable
    private lateinit var drawableDeployed: Drawable
    private lateinit var drawableHeat: Drawable

    private lateinit var powerIcon: ImageView
    private lateinit var demoModeText: TextView
    private lateinit var mStatusText: TextView

    lateinit var frameBounds: Rect

    private lateinit var bitmapBackOn: Bitmap
    private lateinit var bitmapBackOff: Bitmap
    private lateinit var backBitmap: Bitmap
    private lateinit var backControlBitmap: Bitmap
    private lateinit var bitmapBackBottomOn: Bitmap
    private lateinit var bitmapBackBottomOff: Bitmap
    private lateinit var armrestBitmap: Bitmap
    private lateinit var armrestControlBitmap: Bitmap
    private lateinit var bitmapCoolingOn: Bitmap
    private lateinit var bitmapCoolingOff: Bitmap
    private lateinit var armrestBackgroundBitmap: Bitmap
    private lateinit var armrestControlBitmap2: Bitmap
    private lateinit var bitmapSeatOutline: Bitmap

    var seatWidth: Int = 0
    var seatHeight: Int = 0

    private lateinit var resources: Resources
    private var gestureDetector: GestureDetector? = null

    lateinit var seekBar: SeekBar
    lateinit var markers: ImageView
    lateinit var seatBitmap: Bitmap
    lateinit var canvas: Canvas
    lateinit var back: Rect
    lateinit var backCoolArea: Rect
    lateinit var armrestBounds: Rect
    lateinit var armrest: Rect
    lateinit var calf: Rect

    private val logTag = "[SeatsActivity]"

    /**
     * Starts on the right seat. The hit regions below are laid out separately for each side.
     */
    private var seatSide = SeatSide.RIGHT

    /**
     * Starts in temperature mode, so touches go to the heating regions until the mode is switched
     * to massage.
     */
    private var activeMode = SeatChangeEvent.TEMPERATURE

    var centreStatus = CentreStatus.DEPLOYED

    /**
     * Returns true for every event, including ACTION_DOWN. Android only delivers the rest of a
     * gesture, and so the ACTION_UP handled here, to a listener that took its ACTION_DOWN.
     */
    private val touchListener = View.OnTouchListener { view, event ->
        if (gestureDetector!!.onTouchEvent(event)) {
            return@OnTouchListener true
        }

        // Acts only on release, so one tap yields one command. Moves and cancels are ignored.
        if (event.action == MotionEvent.ACTION_UP) {
            val touchX = event.x.toInt()
            val touchY = event.y.toInt()

            // Hit regions are rebuilt from the view's current size on every release, so they track
            // the laid-out image size. They are fractions of width and height, not fixed pixels.
            seatWidth = view.width
            seatHeight = view.height

            // 🔧 MASSAGE TOUCH LOGIC
            if (activeMode == SeatChangeEvent.MASSAGE) {

                // Massage touches count only while that seat's massage is powered. The !! throws
                // if the status was never set.
                if (seatSide == SeatSide.RIGHT
                    && rightMassage!!.isPowered) {

                    // Same back region as temperature mode. For a 1000x800 view it is Rect(330,
                    // 224, 570, 432). Rect.contains includes left and top but excludes right and
                    // bottom.
                    back = Rect(
                        (seatWidth * 0.33).toInt(),
                        (seatHeight * 0.28).toInt(),
                        (seatWidth * 0.57).toInt(),
                        (seatHeight * 0.54).toInt()
                    )

                    // 🔧 Massage area touched on back area
                    if (back.contains(touchX, touchY)) {
                        onMassageAreaTouched()
                    }
                }
                else if (seatSide == SeatSide.LEFT
                    && leftMassage!!.isPowered) {

                    back = Rect(
                        (seatWidth * 0.43).toInt(),
                        (seatHeight * 0.26).toInt(),
                        (seatWidth * 0.70).toInt(),
                        (seatHeight * 0.54).toInt()
                    )

                    if (back.contains(touchX, touchY)) {
                        onMassageAreaTouched()
                    }
                }
            }

            // 🔧 TEMPERATURE TOUCH LOGIC
            else if (activeMode == SeatChangeEvent.TEMPERATURE){

                if (seatSide == SeatSide.RIGHT) {

                    // For a 1000x800 view: back (330,224,570,432), backCoolArea (220,440,570,560),
                    // armrestBounds (210,560,520,640), frameBounds (10,560,210,720). The else-if
                    // order decides which region wins where they touch. Bottom and right edges are
                    // exclusive, so y = 560 falls in armrestBounds, not backCoolArea.
                    back = Rect((seatWidth * 0.33).toInt(), (seatHeight * 0.28).toInt(),(seatWidth * 0.57).toInt(), (seatHeight * 0.54).toInt())
                    backCoolArea = Rect((seatWidth * 0.22).toInt(), (seatHeight * 0.55).toInt(),(seatWidth * 0.57).toInt(), (seatHeight * 0.70).toInt())
                    armrestBounds = Rect((seatWidth * 0.21).toInt(), (seatHeight * 0.70).toInt(),(seatWidth * 0.52).toInt(), (seatHeight * 0.80).toInt())
                    frameBounds = Rect((seatWidth * 0.01).toInt(), (seatHeight * 0.70).toInt(),(seatWidth * 0.21).toInt(), (seatHeight * 0.90).toInt())
                    armrest = Rect((seatWidth * 0.07).toInt(), (seatHeight * 0.43).toInt(),(seatWidth * 0.26).toInt(), (seatHeight * 0.54).toInt())
                    calf = Rect((seatWidth * 0.65).toInt(), (seatHeight * 0.45).toInt(),(seatWidth * 0.83).toInt(), (seatHeight * 0.56).toInt())

                    // Touching the back steps through the heated zones one way
                    if (back.contains(touchX, touchY) && rightTemperature!!.powered) {
                        // Net effect: the back zone is toggled and the bottom zone kept. BACK and
                        // NONE swap, and BACKBOTTOM and BOTTOM swap.
                        if (rightTemperature!!.mode == HeatZone.BACKBOTTOM)
                            rightTemperature!!.mode = HeatZone.BOTTOM
                        else if (rightTemperature!!.mode == HeatZone.BACK)
                            rightTemperature!!.mode = HeatZone.NONE
                        else if (rightTemperature!!.mode == HeatZone.BOTTOM)
                            rightTemperature!!.mode = HeatZone.BACKBOTTOM
                        else if (rightTemperature!!.mode == HeatZone.NONE)
                            rightTemperature!!.mode = HeatZone.BACK
                        // The command is sent after every hit, even if the mode matched none of
                        // the four cases and stayed unchanged.
                        CommandSender.sendCommand(context, ClimateConstants.seatZoneMessageId(), JsonKeys.rightSeatKey(), rightTemperature!!.modeIndex())
                    } else if (backCoolArea.contains(touchX, touchY) && rightTemperature!!.powered) {
                        // Touching below the back steps through the heated zones the other way
                        if (rightTemperature!!.mode == HeatZone.BACKBOTTOM)
                            rightTemperature!!.mode = HeatZone.BACK
                        else if (rightTemperature!!.mode == HeatZone.BACK)
                            rightTemperature!!.mode = HeatZone.BACKBOTTOM
                        else if (rightTemperature!!.mode == HeatZone.BOTTOM)
                            rightTemperature!!.mode = HeatZone.NONE
                        else if (rightTemperature!!.mode == HeatZone.NONE)
                            rightTemperature!!.mode = HeatZone.BOTTOM
                        // Net effect of the chain above: the bottom zone is toggled and the back
                        // zone kept. BOTTOM and NONE swap, and BACKBOTTOM and BACK swap.
                        CommandSender.sendCommand(context, ClimateConstants.seatZoneMessageId(), JsonKeys.rightSeatKey(), rightTemperature!!.modeIndex())
                    } else if (armrestBounds.contains(touchX, touchY) && rightTemperature!!.powered) {
                        // When the feature flag is off, the touch is dropped with no toast. The
                        // toast is shown only when the flag is on and the seat cannot be changed.
                        if (Utilities.getSeatHeatingEnabled()) {
                            if (canChangeRightSeat()) {
                                // Only ON and OFF are flipped. Any other value is sent back as it
                                // is.
                                if (rightTemperature!!.armRest == OnOff.OFF)
                                    rightTemperature!!.armRest = OnOff.ON
                                else if (rightTemperature!!.armRest == OnOff.ON)
                                    rightTemperature!!.armRest = OnOff.OFF
                                CommandSender.sendCommand(context, ClimateConstants.armRestMessageId(), JsonKeys.rightSeatKey(), rightTemperature!!.armRestIndex())
                            } else {
                                Utilities.toast(context, getString(R.string.Cooling))
                            }
                        }
                    } else if (frameBounds.contains(touchX, touchY)) {
                        // Unlike the other regions, the footrest does not require the seat to be
                        // powered. Its command goes under the common key rather than the right
                        // seat key.
                        if (Utilities.getRightFootRestEnabled()) {
                            if (canChangeRightSeat()) {
                                if (rightTemperature!!.footRest == OnOff.OFF)
                                    rightTemperature!!.footRest = OnOff.ON
                                else if (rightTemperature!!.footRest == OnOff.ON)
                                    rightTemperature!!.footRest = OnOff.OFF
                                CommandSender.sendCommand(context, ClimateConstants.footRestMessageId(), JsonKeys.commonSeatKey(), rightTemperature!!.footRestIndex())
                            } else {
                                Utilities.toast(context, getString(R.string.Cooling))
                            }
                        }
                    } else if (armrest.contains(touchX, touchY) && rightTemperature!!.powered) {
                        if (Utilities.getAirConditioningEnabled()) {
                            if (canChangeRightSeat()) {
                                if (rightTemperature!!.calfRest == OnOff.OFF)
                                    rightTemperature!!.calfRest = OnOff.ON
                                else if (rightTemperature!!.calfRest == OnOff.ON)
                                    rightTemperature!!.calfRest = OnOff.OFF
                                CommandSender.sendCommand(context, ClimateConstants.calfRestMessageId(), JsonKeys.rightSeatKey(), rightTemperature!!.calfRestIndex())
                            } else {
                                Utilities.toast(context, getString(R.string.Cooling))
                            }
                        }
                    } else if (calf.contains(touchX, touchY)
                        && centreStatus == CentreStatus.DEPLOYED
                        && Utilities.getCentreConsoleEnabled()) {
                        // The centre console is shared, so the other seat's state is checked as well
                        onCentreConsoleTouched()
                        // Toasts unless the left seat is powered at level 3 or above. Both
                        // branches show the same message.
                        if (!canChangeRightSeat()) {
                            if (leftTemperature!!.powered && leftTemperature!!.level < 3)
                                Utilities.toast(context, getString(R.string.Cooling))
                            else if (!leftTemperature!!.powered)
                                Utilities.toast(context, getString(R.string.Cooling))
                        }
                    }

                } else if (seatSide == SeatSide.LEFT) {

                    back = Rect((seatWidth * 0.43).toInt(), (seatHeight * 0.26).toInt(),(seatWidth * 0.70).toInt(), (seatHeight * 0.54).toInt())
                    backCoolArea = Rect((seatWidth * 0.46).toInt(), (seatHeight * 0.55).toInt(),(seatWidth * 0.79).toInt(), (seatHeight * 0.70).toInt())
                    armrestBounds = Rect((seatWidth * 0.48).toInt(), (seatHeight * 0.70).toInt(),(seatWidth * 0.79).toInt(), (seatHeight * 0.80).toInt())
                    // The right edge is seatWidth itself, so the region reaches the view's edge.
                    // For a 1000x800 view it is (790,560,1000,720). backCoolArea and armrestBounds
                    // stop at 790 because right edges are exclusive.
                    frameBounds = Rect((seatWidth * 0.79).toInt(), (seatHeight * 0.70).toInt(), seatWidth, (seatHeight * 0.90).toInt())
                    armrest = Rect((seatWidth * 0.74).toInt(), (seatHeight * 0.44).toInt(),(seatWidth * 0.95).toInt(), (seatHeight * 0.52).toInt())
                    calf = Rect((seatWidth * 0.20).toInt(), (seatHeight * 0.43).toInt(),(seatWidth * 0.40).toInt(), (seatHeight * 0.54).toInt())

                    // The same zone toggling as the right seat: a back touch toggles the back
                    // zone, and backCoolArea below toggles the bottom zone.
                    if (back.contains(touchX, touchY) && leftTemperature!!.powered) {
                        if (leftTemperature!!.mode == HeatZone.BACKBOTTOM)
                            leftTemperature!!.mode = HeatZone.BOTTOM
                        else if (leftTemperature!!.mode == HeatZone.BACK)
                            leftTemperature!!.mode = HeatZone.NONE
                        else if (leftTemperature!!.mode == HeatZone.BOTTOM)
                            leftTemperature!!.mode = HeatZone.BACKBOTTOM
                        else if (leftTemperature!!.mode == HeatZone.NONE)
                            leftTemperature!!.mode = HeatZone.BACK
                        CommandSender.sendCommand(context, ClimateConstants.seatZoneMessageId(), JsonKeys.leftSeatKey(), leftTemperature!!.modeIndex())
                    } else if (backCoolArea.contains(touchX, touchY) && leftTemperature!!.powered) {
                        if (leftTemperature!!.mode == HeatZone.BACKBOTTOM)
                            leftTemperature!!.mode = HeatZone.BACK
                        else if (leftTemperature!!.mode == HeatZone.BACK)
                            leftTemperature!!.mode = HeatZone.BACKBOTTOM
                        else if (leftTemperature!!.mode == HeatZone.BOTTOM)
                            leftTemperature!!.mode = HeatZone.NONE
                        else if (leftTemperature!!.mode == HeatZone.NONE)
                            leftTemperature!!.mode = HeatZone.BOTTOM
                        CommandSender.sendCommand(context, ClimateConstants.seatZoneMessageId(), JsonKeys.leftSeatKey(), leftTemperature!!.modeIndex())
                    } else if (armrestBounds.contains(touchX, touchY) && leftTemperature!!.powered) {
                        // The left seat checks its own heating flag. The right seat uses
                        // getSeatHeatingEnabled.
                        if (Utilities.getLeftSeatHeatingEnabled()) {
                            if (canChangeLeftSeat()) {
                                if (leftTemperature!!.armRest == OnOff.OFF)
                                    leftTemperature!!.armRest = OnOff.ON
                                else if (leftTemperature!!.armRest == OnOff.ON)
                                    leftTemperature!!.armRest = OnOff.OFF
                                CommandSender.sendCommand(context, ClimateConstants.armRestMessageId(), JsonKeys.leftSeatKey(), leftTemperature!!.armRestIndex())
                            } else {
                                Utilities.toast(context, getString(R.string.Cooling))
                            }
                        }
                    } else if (frameBounds.contains(touchX, touchY)) {
                        if (Utilities.getLeftFootRestEnabled()) {
                            if (canChangeLeftSeat()) {
                                if (leftTemperature!!.footRest == OnOff.OFF)
                                    leftTemperature!!.footRest = OnOff.ON
                                else if (leftTemperature!!.footRest == OnOff.ON)
                                    leftTemperature!!.footRest = OnOff.OFF
                                // Both seats send the footrest under the common key, so the left
                                // and right footrest commands differ only in the value sent.
                                CommandSender.sendCommand(context, ClimateConstants.footRestMessageId(), JsonKeys.commonSeatKey(), leftTemperature!!.footRestIndex())
                            } else {
                                Utilities.toast(this, getString(R.string.Cooling))
                            }
                        }
                    } else if (armrest.contains(touchX, touchY) && leftTemperature!!.powered) {
                        if (Utilities.getAirConditioningEnabled()) {
                            if (canChangeLeftSeat()) {
                                if (leftTemperature!!.calfRest == OnOff.OFF)
                                    leftTemperature!!.calfRest = OnOff.ON
                                else if (leftTemperature!!.calfRest == OnOff.ON)
                                    leftTemperature!!.calfRest = OnOff.OFF
                                CommandSender.sendCommand(context, ClimateConstants.calfRestMessageId(), JsonKeys.leftSeatKey(), leftTemperature!!.calfRestIndex())
                            } else {
                                Utilities.toast(context, getString(R.string.Cooling))
                            }
                        }
                    } else if (calf.contains(touchX, touchY)
                        && centreStatus == CentreStatus.DEPLOYED
                        && Utilities.getCentreConsoleEnabled()) {
                        onCentreConsoleTouched()
                        // Mirror of the right seat: toasts unless the right seat is powered at
                        // level 3 or above.
                        if (!canChangeLeftSeat()) {
                            if (rightTemperature!!.powered && rightTemperature!!.level < 3)
                                Utilities.toast(context, getString(R.string.Cooling))
                            else if (!rightTemperature!!.powered)
                                Utilities.toast(context, getString(R.string.Cooling))
                        }
                    }
                }

                // Refreshes the views after every temperature-mode release, even when no region
                // was hit. Massage touches do not refresh here.
                updateSeatTemperatureViews()
            }
        }

        true
    }

}
