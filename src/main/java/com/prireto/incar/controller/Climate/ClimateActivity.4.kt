package com.prireto.incar.controller.Climate

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.view.GestureDetector
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.gms.common.api.GoogleApiClient
import com.prireto.incar.controller.Activity.BaseActivity
import com.prireto.incar.controller.R
import com.prireto.incar.controller.command.CommandSender
import com.prireto.incar.controller.utilities.Utilities
import com.prireto.incar.crypto.AppConstants
import com.prireto.incar.crypto.ClimateConstants
import com.prireto.incar.crypto.PreferenceStore

// Climate control screen for the left and right front zones.
class ClimateActivity : BaseActivity(), GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private val logTag: String = ClimateActivity::class.java.simpleName

    private var centreFrame: FrameLayout? = null
    private var leftFrame: FrameLayout? = null
    private var lockScreenFrame: FrameLayout? = null

    private var backgroundImage: ImageView? = null
    private var bottomImage: ImageView? = null
    private var acIcon: ImageView? = null
    private var footFaceIconLeft: ImageView? = null
    private var autoIconLeft: ImageView? = null

    private var fanControls: RelativeLayout? = null
    private var primaryPanel: RelativeLayout? = null

    private var footFaceIconRight: ImageView? = null
    private var autoIconRight: ImageView? = null
    private var faceIconRight: ImageView? = null
    private var fanIcon: ImageView? = null

    private var fanSpeedText: TextView? = null
    private var driverTempLabel: TextView? = null
    private var statusText: TextView? = null
    private var powerIcon: ImageView? = null
    private var climateOff: TextView? = null
    private var demoMode: TextView? = null

    private var gestureDetector: GestureDetector? = null

    private lateinit var context: Context

    private var side: AppConstants.SeatSide = AppConstants.SeatSide.LEFT

    private var leftZoneBackState: ClimateSettings? = ClimateSettings()
    private var passengerZone: ClimateSettings? = ClimateSettings()

    // Touches on the face and foot images go to the gesture detector
    private val touchListener = View.OnTouchListener { _, event ->
        gestureDetector?.onTouchEvent(event) ?: false
    }

    enum class ClimateState {
        Unavailable,
        Locked,
        FrontOff
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setUpViews() {
        // The layout must be inflated before any findViewById call below, or every lookup returns
        // null and the casts fail.
        setContentView(R.layout.activity_climate)

        demoMode = findViewById(R.id.demoMode) as TextView
        if (PreferenceStore.AppLog.isDemoMode()) {
            showMessage(getString(R.string.demoMode))
        }

        leftFrame = findViewById(R.id.climateUnAvailableLayout) as FrameLayout
        lockScreenFrame = findViewById(R.id.lockScreenLayout) as FrameLayout
        centreFrame = findViewById(R.id.frontClimateLayout) as FrameLayout
        climateOff = findViewById(R.id.climateoff) as TextView

        statusText = findViewById(R.id.auto) as TextView
        // Flips auto for the side in use. When zone two is SHARED, the other zone gets the same
        // value, so both zones stay matched.
        statusText!!.setOnClickListener {
            if (side==AppConstants.SeatSide.LEFT) {
                val autoOn = !leftZoneBackState!!.autoMode
                setDriverAuto(autoOn)
                if (Utilities.zoneTwoSharing == AppConstants.HvacControlMode.SHARED) {
                    setPassengerAuto(autoOn)
                }
            } else if (side==AppConstants.SeatSide.RIGHT) {
                val autoOn = !passengerZone!!.autoMode
                setPassengerAuto(autoOn)
                if (Utilities.zoneTwoSharing == AppConstants.HvacControlMode.SHARED) {
                    setDriverAuto(autoOn)
                }
            }
            refreshZones()
        }

        powerIcon = findViewById(R.id.power) as ImageView
        powerIcon!!.setOnClickListener {
            var climateIsOn = false
            if (side==AppConstants.SeatSide.LEFT) {
                // On the left side, power goes off when it is already on or when front is false,
                // so it only turns on from an unpowered, front-enabled state. Both zones' powered
                // flags always change together.
                if (leftZoneBackState!!.powered || !leftZoneBackState!!.front){
                    leftZoneBackState!!.powered = false
                    passengerZone!!.powered = false
                } else {
                    leftZoneBackState!!.powered = true
                    passengerZone!!.powered = true
                    climateIsOn = true
                }
            } else if (side==AppConstants.SeatSide.RIGHT) {
                // On the right side with front false, nothing changes and no command is sent.
                if (!passengerZone!!.front) {
                    refreshZones()
                    return@setOnClickListener
                }
                if (passengerZone!!.powered) {
                    passengerZone!!.powered = false
                    leftZoneBackState!!.powered = false
                } else {
                    passengerZone!!.powered = true
                    leftZoneBackState!!.powered = true
                    climateIsOn = true
                }
            } else {
                // When side is neither LEFT nor RIGHT, no command is sent.
                refreshZones()
                return@setOnClickListener
            }
            powerIcon!!.setImageDrawable(ContextCompat.getDrawable(context, if (climateIsOn) R.drawable.ic_on else R.drawable.ic_off))

            // A single command covers all zones, matching the paired powered flags above.
            CommandSender.sendIntCommand(context, ClimateConstants.MessageIds.powerCommand(), AppConstants.JsonKeys.allZones(), if (climateIsOn) AppConstants.JsonKeys.onValue() else AppConstants.JsonKeys.offValue())
            refreshZones()
        }

        setToolbarTitle(getString(R.string.RightClimate))

        acIcon = findViewById(R.id.face) as ImageView
        bottomImage = findViewById(R.id.faceoverlay) as ImageView
        footFaceIconLeft = findViewById(R.id.foot) as ImageView
        autoIconLeft = findViewById(R.id.footoverlay) as ImageView
        backgroundImage = findViewById(R.id.climatebg) as ImageView

        // Only these two images feed the gesture detector. It is created further down, but the
        // listener tolerates a null detector and reports the touch as unhandled.
        acIcon!!.setOnTouchListener(touchListener)
        footFaceIconLeft!!.setOnTouchListener(touchListener)

        fanControls = findViewById(R.id.fanControls) as RelativeLayout
        primaryPanel = findViewById(R.id.tempControls) as RelativeLayout

        // primaryPanel is raised second, so where the two overlap in the same parent it draws
        // above fanControls.
        fanControls!!.bringToFront()
        primaryPanel!!.bringToFront()

        footFaceIconRight = findViewById(R.id.tempUp) as ImageView
        footFaceIconRight!!.setOnClickListener {
            if (side==AppConstants.SeatSide.LEFT) {
                // The index stops at maxTemperatureIndex, so at the limit nothing is sent. The
                // value is read after the index step.
                if (leftZoneBackState!!.index < ClimateConstants.MessageIds.maxTemperatureIndex()){
                    leftZoneBackState!!.index++
                    var command = ClimateConstants.MessageIds.temperatureCommand()
                    var argument= AppConstants.JsonKeys.leftZone()
                    var commandValue = leftZoneBackState!!.value
                    CommandSender.sendDoubleCommand(context, command, argument, commandValue)
                }
            } else if (side==AppConstants.SeatSide.RIGHT) {
                if (passengerZone!!.index < ClimateConstants.MessageIds.maxTemperatureIndex()) {
                    passengerZone!!.index++
                    if (Utilities.zoneThreeSharing == AppConstants.HvacControlMode.SHARED) {
                        CommandSender.sendDoubleCommand(context, ClimateConstants.MessageIds.temperatureCommand(), AppConstants.JsonKeys.leftZone(), passengerZone!!.value)
                    } else if (Utilities.zoneThreeSharing == AppConstants.HvacControlMode.INDEPENDENT) {
                        CommandSender.sendDoubleCommand(context, ClimateConstants.MessageIds.temperatureCommand(), AppConstants.JsonKeys.rightZone(), passengerZone!!.value)
                    }
                }
            }
            refreshZones()
        }

        autoIconRight = findViewById(R.id.tempDown) as ImageView
        autoIconRight!!.setOnClickListener {
            if (side==AppConstants.SeatSide.LEFT) {
                // The index stops at minTemperatureIndex. Like the up button, the value is read
                // after the index step.
                if (leftZoneBackState!!.index > ClimateConstants.MessageIds.minTemperatureIndex()){
                    leftZoneBackState!!.index--
                    var command = ClimateConstants.MessageIds.temperatureCommand()
                    var argument= AppConstants.JsonKeys.leftZone()
                    var commandValue = leftZoneBackState!!.value
                    CommandSender.sendDoubleCommand(context, command, argument, commandValue)
                }
            } else if (side==AppConstants.SeatSide.RIGHT) {
                if (passengerZone!!.index > ClimateConstants.MessageIds.minTemperatureIndex()) {
                    passengerZone!!.index--
                    if (Utilities.zoneThreeSharing == AppConstants.HvacControlMode.SHARED) {
                        CommandSender.sendDoubleCommand(context, ClimateConstants.MessageIds.temperatureCommand(), AppConstants.JsonKeys.leftZone(), passengerZone!!.value)
                    } else if (Utilities.zoneThreeSharing == AppConstants.HvacControlMode.INDEPENDENT) {
                        CommandSender.sendDoubleCommand(context, ClimateConstants.MessageIds.temperatureCommand(), AppConstants.JsonKeys.rightZone(), passengerZone!!.value)
                    }
                }
            }
            refreshZones()
        }

        // Blower speed runs from 0 to 7 and is the same for both zones
        fanIcon = findViewById(R.id.fanUp) as ImageView
        fanIcon!!.setOnClickListener {
            // Auto is cleared on both zones before the limit check, so a press at the top speed
            // still cancels auto, though it sends nothing and skips the refresh.
            setPassengerAuto(false)
            setDriverAuto(false)
            // The left zone's speed is the source and is copied to both zones. For example, a
            // speed of 3 becomes 4 in both zones, and 4 is sent.
            var fanSpeed = leftZoneBackState!!.blowerSpeed
            if(fanSpeed < 7) {
                fanSpeed++
                leftZoneBackState!!.blowerSpeed = fanSpeed
                passengerZone!!.blowerSpeed = fanSpeed
                CommandSender.sendIntCommand(context, ClimateConstants.MessageIds.fanSpeedCommand(), AppConstants.JsonKeys.allZones(), fanSpeed)
                refreshZones()
            }
        }

        faceIconRight = findViewById(R.id.fanDown) as ImageView
        faceIconRight!!.setOnClickListener {
            // Auto is cleared on both zones even at speed 0, when nothing is sent and no refresh
            // runs.
            setPassengerAuto(false)
            setDriverAuto(false)
            var fanSpeed = leftZoneBackState!!.blowerSpeed
            if(fanSpeed > 0) {
                fanSpeed--
                leftZoneBackState!!.blowerSpeed = fanSpeed
                passengerZone!!.blowerSpeed = fanSpeed
                CommandSender.sendIntCommand(context, ClimateConstants.MessageIds.fanSpeedCommand(), AppConstants.JsonKeys.allZones(), fanSpeed)
                refreshZones()
            }
        }

        driverTempLabel = findViewById(R.id.temp) as TextView
        fanSpeedText = findViewById(R.id.fan) as TextView

        gestureDetector = GestureDetector(this, FlingListener())

        refreshOnUiThread()

        // Only a stored value equal to leftZone() selects LEFT. Any other value, including an
        // unset one, selects RIGHT.
        if (PreferenceStore.AppLog.getInt(AppConstants.JsonKeys.seatSideKey()) == AppConstants.JsonKeys.leftZone()) {
            side = AppConstants.SeatSide.LEFT
            setToolbarTitle(getString(R.string.LeftClimate))
        } else {
            AppConstants.JsonKeys.rightZone()
            side = AppConstants.SeatSide.RIGHT
            setToolbarTitle(getString(R.string.RightClimate))
        }

        powerIcon!!.visibility = View.VISIBLE

        // Demo mode forces the right side whatever was stored. It also keeps the power icon
        // visible even when zone one is SHARED.
        if (PreferenceStore.AppLog.isDemoMode()) {
            side = AppConstants.SeatSide.RIGHT
            setToolbarTitle(getString(R.string.RightClimate))
        } else if (Utilities.zoneOneSharing == AppConstants.HvacControlMode.SHARED) {
            powerIcon!!.visibility = View.INVISIBLE
        }

        // Show the help screen the first time the climate screen is opened
        if (PreferenceStore.AppLog.getString(AppConstants.JsonKeys.climateFirstStartKey()).equals("", ignoreCase = true)) {
            PreferenceStore.AppLogger.Logger.log(logTag, "First start Climate")
            startActivity(Intent(this, ClimateHelp::class.java))
            // Any non-empty value stops the help screen from opening on later starts.
            PreferenceStore.AppLog.putString(AppConstants.JsonKeys.climateFirstStartKey(), "TRUE")
        }
    }

}
