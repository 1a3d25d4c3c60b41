package com.prireto.incar.controller.Seats

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.GestureDetector
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.gms.common.api.GoogleApiClient
import com.prireto.incar.controller.Activity.BaseActivity
import com.prireto.incar.controller.R
import com.prireto.incar.controller.Massage.MassageStatus
import com.prireto.incar.controller.Temperature.TemperatureSettings
import com.prireto.incar.controller.command.CommandControl
import com.prireto.incar.controller.command.CommandSender
import com.prireto.incar.controller.utilities.Utilities
import com.prireto.incar.crypto.MessageIds
import com.prireto.incar.crypto.CentreStatus
import com.prireto.incar.crypto.EventType
import com.prireto.incar.crypto.IgnitionState
import com.prireto.incar.crypto.JsonKeys
import com.prireto.incar.crypto.OnOff
import com.prireto.incar.crypto.SeatSide
import com.prireto.incar.crypto.util.AppState
import com.prireto.incar.crypto.Logger

class SeatsActivity : BaseActivity(), GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    lateinit var backBounds: Rect
    private var apiClient: GoogleApiClient? = null
    private var programText: TextView? = null
    private var statusText: TextView? = null
    private var leftMassage: MassageStatus? = null
    private var rightMassage: MassageStatus? = null
    private var leftTemperature: TemperatureSettings? = null
    private var centerMassage: MassageStatus? = null
    private var lastPassengerMassage: MassageStatus? = null
    private var centerTemp: TemperatureSettings? = null
    private var lastPassengerTemperature: TemperatureSettings? = null
    private var rightSeatPower: OnOff? = null
    private var leftPanel: FrameLayout? = null
    private lateinit var context: Context
    private var drawableBack: Drawable? = null
    private var drawableBottom: Drawable? = null
    private var drawableBackBottom: Drawable? = null
    private var coolDrawable: Drawable? = null
    private var drawableDeployed: Drawable? = null
    private var drawableHeat: Drawable? = null
    private var demoModeText: TextView? = null
    private var gestureDetector: GestureDetector? = null
    lateinit var seekBar: SeekBar
    lateinit var seatImage: ImageView
    lateinit var seatBitmap: Bitmap
    lateinit var canvas: Canvas
    lateinit var back: Rect
    lateinit var backCoolArea: Rect
    lateinit var armrestBounds: Rect
    lateinit var armrest: Rect
    lateinit var frameBounds: Rect
    private val logTag: String = SeatsActivity::class.java.simpleName
    private var seatSide: SeatSide? = null
    private var centreStatus: CentreStatus? = null

    /**
     * Returns -1 when seatSide is null or neither LEFT nor RIGHT. For LEFT or RIGHT the matching
     * massage status must already be set, or the !! throws NullPointerException.
     */
    val massageIntensity: Int
        get() {
            if (seatSide == SeatSide.LEFT) {
                return leftMassage!!.zone
            } else if (seatSide == SeatSide.RIGHT) {
                return rightMassage!!.zone
            }
            return -1
        }

    /**
     * Same side rule as massageIntensity: -1 for no side, and a null massage status for the chosen
     * side throws.
     */
    val massageProgram: Int
        get() {
            if (seatSide == SeatSide.LEFT) {
                return leftMassage!!.program
            } else if (seatSide == SeatSide.RIGHT) {
                return rightMassage!!.program
            }
            return -1
        }

    // Picks the seat artwork for the centre armrest state and the fitted armrest and calf-rests.
    fun updateSeatBackground() {
        Logger.debug(logTag, "1037 : deciding seatsBG")
        // Every branch below overwrites these six drawables, so this first choice is only what
        // survives where a later branch leaves a drawable untouched. The plain names go with a
        // deployed centre armrest while wheel heating is enabled; otherwise the middle_armrest_up
        // variants are used.
        if (centreStatus == CentreStatus.DEPLOYED && Utilities.getWheelHeatingEnabled()) {
            this.drawableBottom = ContextCompat.getDrawable(this, R.drawable.im_right_seat_massage_off)
            this.coolDrawable = ContextCompat.getDrawable(this, R.drawable.im_right_seat_temp_off)
            this.drawableHeat = ContextCompat.getDrawable(this, R.drawable.right_seat)
            this.drawableBack = ContextCompat.getDrawable(
                this,
                R.drawable.im_left_seat_massage_off
            )
            this.drawableBackBottom = ContextCompat.getDrawable(
                this,
                R.drawable.im_left_seat_temp_off
            )
            this.drawableDeployed = ContextCompat.getDrawable(
                this,
                R.drawable.left_seat
            )
        } else {
            this.drawableBottom = ContextCompat.getDrawable(
                this,
                R.drawable.im_right_seat_massage_off_middle_armrest_up
            )
            this.coolDrawable = ContextCompat.getDrawable(
                this,
                R.drawable.im_right_seat_temp_off_middle_armrest_up
            )
            this.drawableHeat = ContextCompat.getDrawable(
                this,
                R.drawable.right_seat_middle_armrest_up
            )
            this.drawableBack = ContextCompat.getDrawable(
                this,
                R.drawable.im_left_seat_massage_off_middle_armrest_up
            )
            this.drawableBackBottom = ContextCompat.getDrawable(
                this,
                R.drawable.im_left_seat_temp_off_middle_armrest_up
            )
            this.drawableDeployed = ContextCompat.getDrawable(
                this,
                R.drawable.left_seat_middle_armrest_up
            )
        }

        // With air conditioning, ventilation and seat heating all off, all six drawables switch to
        // the no_armrest_no_calfrest set. The armrest condition is tested again because these
        // assignments replace everything picked above.
        if (!Utilities.getAirConditioningEnabled() && !Utilities.getVentilationEnabled() && !Utilities.getSeatHeatingEnabled()) {
            if (centreStatus == CentreStatus.DEPLOYED && Utilities.getWheelHeatingEnabled()) {
                this.drawableBack = ContextCompat.getDrawable(
                    this,
                    R.drawable.im_left_seat_no_armrest_no_calfrest_massage_off
                )
                this.drawableBottom = ContextCompat.getDrawable(
                    this,
                    R.drawable.im_right_seat_no_armrest_no_calfrest_massage_off
                )
                this.drawableBackBottom = ContextCompat.getDrawable(
                    this,
                    R.drawable.im_left_seat_no_armrest_no_calfrest_temp_off
                )
                this.coolDrawable = ContextCompat.getDrawable(
                    this,
                    R.drawable.im_right_seat_no_armrest_no_calfrest_temp_off
                )
                this.drawableDeployed = ContextCompat.getDrawable(
                    this,
                    R.drawable.left_seat_no_armrest_no_calfrest
                )
                this.drawableHeat = ContextCompat.getDrawable(
                    this,
                    R.drawable.right_seat_no_armrest_no_calfrest
                )
            } else {
                this.drawableBack = ContextCompat.getDrawable(
                    this,
                    R.drawable.im_left_seat_no_armrest_no_calfrest_massage_off_middle_armrest_up
                )
                this.drawableBottom = ContextCompat.getDrawable(
                    this,
                    R.drawable.im_right_seat_no_armrest_no_calfrest_massage_off_middle_armrest_up
                )
                this.drawableBackBottom = ContextCompat.getDrawable(
                    this,
                    R.drawable.im_left_seat_no_armrest_no_calfrest_temp_off_middle_armrest_up
                )
                this.coolDrawable = ContextCompat.getDrawable(
                    this,
                    R.drawable.im_right_seat_no_armrest_no_calfrest_temp_off_middle_armrest_up
                )
                this.drawableDeployed = ContextCompat.getDrawable(
                    this,
                    R.drawable.left_seat_no_armrest_no_calfrest_middle_armrest_up
                )
                this.drawableHeat = ContextCompat.getDrawable(
                    this,
                    R.drawable.right_seat_no_armrest_no_calfrest_middle_armrest_up
                )
            }
        } else if (!Utilities.getAirConditioningEnabled()) {
            // Reached when air conditioning is off but ventilation or seat heating is on. All six
            // drawables switch to the no_armrest set, keeping the same armrest-up or deployed
            // split.
            if (centreStatus == CentreStatus.DEPLOYED && Utilities.getWheelHeatingEnabled()) {
                this.drawableBack = ContextCompat.getDrawable(
                    this,
                    R.drawable.im_left_seat_no_armrest_massage_off
                )
                this.drawableBottom = ContextCompat.getDrawable(
                    this,
                    R.drawable.im_right_seat_no_armrest_massage_off
                )
                this.drawableBackBottom = ContextCompat.getDrawable(
                    this,
                    R.drawable.im_left_seat_no_armrest_temp_off
                )
                this.coolDrawable = ContextCompat.getDrawable(
                    this,
                    R.drawable.im_right_seat_no_armrest_temp_off
                )
                this.drawableDeployed = ContextCompat.getDrawable(
                    this,
                    R.drawable.left_seat_no_armrest
                )
                this.drawableHeat = ContextCompat.getDrawable(
                    this,
                    R.drawable.right_seat_no_armrest
                )
            } else {
                this.drawableBack = ContextCompat.getDrawable(
                    this,
                    R.drawable.im_left_seat_no_armrest_massage_off_middle_armrest_up
                )
                this.drawableBottom = ContextCompat.getDrawable(
                    this,
                    R.drawable.im_right_seat_no_armrest_massage_off_middle_armrest_up
                )
                this.drawableBackBottom = ContextCompat.getDrawable(
                    this,
                    R.drawable.im_left_seat_no_armrest_temp_off_middle_armrest_up
                )
                this.coolDrawable = ContextCompat.getDrawable(
                    this,
                    R.drawable.im_right_seat_no_armrest_temp_off_middle_armrest_up
                )
                this.drawableDeployed = ContextCompat.getDrawable(
                    this,
                    R.drawable.left_seat_no_armrest_middle_armrest_up
                )
                this.drawableHeat = ContextCompat.getDrawable(
                    this,
                    R.drawable.right_seat_no_armrest_middle_armrest_up
                )
            }
        } else {
            // From here air conditioning is on. Ventilation being off only swaps the left-seat
            // drawables (drawableBack, drawableBackBottom, drawableDeployed) to the no_calfrest
            // set.
            if (!Utilities.getVentilationEnabled()) {
                if (centreStatus == CentreStatus.DEPLOYED && Utilities.getWheelHeatingEnabled()) {
                    this.drawableBack = ContextCompat.getDrawable(
                        this,
                        R.drawable.im_left_seat_no_calfrest_massage_off
                    )
                    this.drawableBackBottom = ContextCompat.getDrawable(
                        this,
                        R.drawable.im_left_seat_no_calfrest_temp_off
                    )
                    this.drawableDeployed = ContextCompat.getDrawable(
                        this,
                        R.drawable.left_seat_no_calfrest
                    )
                } else {
                    this.drawableBack = ContextCompat.getDrawable(
                        this,
                        R.drawable.im_left_seat_no_calfrest_massage_off_middle_armrest_up
                    )
                    this.drawableBackBottom = ContextCompat.getDrawable(
                        this,
                        R.drawable.im_left_seat_no_calfrest_temp_off_middle_armrest_up
                    )
                    this.drawableDeployed = ContextCompat.getDrawable(
                        this,
                        R.drawable.left_seat_no_calfrest_middle_armrest_up
                    )
                }
            }
            // The early return keeps the right-seat drawables from the first block. Only with seat
            // heating off do they move to the no_calfrest set below.
            if (Utilities.getSeatHeatingEnabled()) {
                return
            }
            // Only the right-seat drawables (drawableBottom, coolDrawable, drawableHeat) change
            // here. The left ones keep whatever the ventilation check left them.
            if (centreStatus == CentreStatus.DEPLOYED && Utilities.getWheelHeatingEnabled()) {
                this.drawableBottom = ContextCompat.getDrawable(
                    this,
                    R.drawable.im_right_seat_no_calfrest_massage_off
                )
                this.coolDrawable = ContextCompat.getDrawable(
                    this,
                    R.drawable.im_right_seat_no_calfrest_temp_off
                )
                this.drawableHeat = ContextCompat.getDrawable(
                    this,
                    R.drawable.right_seat_no_calfrest
                )
            } else {
                this.drawableBottom = ContextCompat.getDrawable(
                    this,
                    R.drawable.im_right_seat_no_calfrest_massage_off_middle_armrest_up
                )
                this.coolDrawable = ContextCompat.getDrawable(
                    this,
                    R.drawable.im_right_seat_no_calfrest_temp_off_middle_armrest_up
                )
                this.drawableHeat = ContextCompat.getDrawable(
                    this,
                    R.drawable.right_seat_no_calfrest_middle_armrest_up
                )
            }
        }
    }

    /**
     * The branch values are function calls, so they are compared in order at runtime. If two of
     * them return the same id, the first branch wins. Ids with no branch are only logged.
     */
    override fun handleEvent(messageId: Int, function: Int) {
        when (messageId) {
            // A successful open clears the reconnecting flag and starts the keep-alive before any
            // seat query is sent.
            MessageIds.sessionOpen() -> if (function == JsonKeys.sessionOpened()) {
                AppState.setReconnecting(false)
                Logger.debug(logTag, "Session Opened successfully")
                CommandControl.startKeepAlive()
                Utilities.trackEvent(EventType.SESSION_SUCCESSFUL)
                // One front query and two rear queries are sent, in this order, each with its own
                // second argument: 0, 1 and 2.
                CommandSender.sendSeatQuery(MessageIds.frontSeatQuery(), 0)
                CommandSender.sendSeatQuery(MessageIds.rearSeatQuery(), 1)
                CommandSender.sendSeatQuery(MessageIds.rearSeatQuery(), 2)
            } else {
                // Only maxSessions and sessionOpenError clear the connection and open the
                // authentication screen. Any other non-success code changes neither but is still
                // tracked as a failure below.
                when (function) {
                    JsonKeys.maxSessions() -> {
                        Logger.debug(logTag, "Max sessions reached")
                        CommandControl.setConnected(false)
                        val tagOne = getString(R.string.er5Title)
                        val bodyMessage = getString(R.string.er5Desc)
                        openAuthentication(tagOne, bodyMessage)
                    }

                    JsonKeys.sessionOpenError() -> {
                        Logger.debug(logTag, "Session Open Error: " + function)
                        CommandControl.setConnected(false)
                        val tagOne = getString(R.string.er3Title)
                        val bodyMessage = getString(R.string.er3Desc)
                        openAuthentication(tagOne, bodyMessage)
                    }
                }
                // Runs for every sessionOpen reply that is not sessionOpened, including codes
                // neither branch above handles.
                Utilities.trackEvent(EventType.SESSION_FAILURE)
            }

            // Any other sessionClose code is ignored and leaves the connection flag as it was.
            MessageIds.sessionClose() -> if (function == JsonKeys.sessionClosed()) {
                CommandControl.setConnected(false)
                val tagOne = getString(R.string.er2Title)
                val bodyMessage = getString(R.string.er2Desc)
                openAuthentication(tagOne, bodyMessage)
            }

            // The ignition state is stored before refreshUi so the redraw reads the new value.
            MessageIds.ignitionStatus() -> {
                Utilities.setIgnitionState(
                    when (function) {
                        // Only codes 6 and 7 are mapped. Every other code, including ones for
                        // other real ignition states, is stored as Notused.
                        6 -> IgnitionState.IgnitionOn_2
                        7 -> IgnitionState.Running_2
                        else -> IgnitionState.Notused
                    }
                )
                refreshUi()
            }

            // Codes not in this list fall to the empty else and do nothing.
            MessageIds.sessionError() ->
                when (function) {
                    // These four codes show the same er2 title and text as a closed session.
                    // Unlike sessionClose, this branch does not call setConnected(false).
                    JsonKeys.invalidSession(), JsonKeys.sessionTimeout(), JsonKeys.sessionRejected(), JsonKeys.sessionLost() -> {
                        val tagOne = getString(R.string.er2Title)
                        val bodyMessage = getString(R.string.er2Desc)
                        openAuthentication(tagOne, bodyMessage)
                    }
                    else -> {
                    }
                }

            else -> Logger.debug(logTag, "Unhandled case statement")
        }
    }
}
