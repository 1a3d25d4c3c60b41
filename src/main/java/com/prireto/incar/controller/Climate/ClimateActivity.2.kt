package com.prireto.incar.controller.Climate

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.GestureDetector
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.common.api.f
import com.prireto.incar.crypto.AppConstants
import com.prireto.incar.crypto.AppLogger
import com.prireto.incar.crypto.AirflowMode
import com.prireto.incar.crypto.ClimateConstants
import com.prireto.incar.common.model.ClimateControl
import com.prireto.incar.crypto.HvacControlMode
import com.prireto.incar.crypto.IgnitionState
import com.prireto.incar.crypto.TemperatureUnit
import com.prireto.incar.controller.Activity.BaseActivity
import com.prireto.incar.controller.command.CommandSender
import com.prireto.incar.controller.vehicle.VehicleState

class ClimateActivity : BaseActivity(), f.b, f.c {

    private val logTag: String = ClimateActivity::class.java.simpleName

    private lateinit var context: Context

    private lateinit var apiClient: f

    private var gestureDetector: GestureDetector? = null

    private var fanSpeedText: TextView? = null
    private var driverTempLabel: TextView? = null

    private var driverZone: ClimateSettings? = null
    private var passengerZone: ClimateSettings? = null
    private var driverSeat: ClimateSettings? = null
    private var leftZoneBackState: ClimateSettings? = null

    private var activeControl: ClimateControl? = null

    private var fanIcon: ImageView? = null
    private var acIcon: ImageView? = null
    private var powerIcon: ImageView? = null

    private var statusText: TextView? = null
    private var climateOff: TextView? = null

    private var faceIconRight: ImageView? = null
    private var autoIconRight: ImageView? = null
    private var autoIconLeft: ImageView? = null
    private var footFaceIconLeft: ImageView? = null
    private var footFaceIconRight: ImageView? = null
    private var bottomImage: ImageView? = null
    private var demoMode: TextView? = null
    private var leftFrame: FrameLayout? = null
    private var rightFrame: FrameLayout? = null
    private var centreFrame: FrameLayout? = null

    private fun handleVehicleStatus(subSwitch: Int, result: String) {
        AppLogger.debug(logTag, "VEHICLE STATUS: $subSwitch: $result")
        // Splits on either a comma or a pipe. A single token means neither delimiter was present,
        // and the message is ignored.
        val tokens: List<String> = result.split(",|\\|".toRegex())
        val count: Int = tokens.size
        if (count != 1) {
            // Both zones must already exist, or the whole message is dropped, including the
            // ignition field.
            if (driverZone != null && passengerZone != null) {
                when (subSwitch) {
                    1 -> {
                        // Fields 10 to 20 are read without a length check. A shorter message
                        // throws IndexOutOfBoundsException, and a non-numeric field throws
                        // NumberFormatException.
                        driverZone!!.front = tokens[10] == "1"
                        if (VehicleState.hvacControlMode == HvacControlMode.INDEPENDENT) {
                            driverZone!!.setPowered(tokens[11] == "1")
                        } else {
                            driverZone!!.setPowered(driverZone!!.front)
                        }
                        driverZone!!.setAutoMode(tokens[12] == "1")
                        // An unknown code leaves the previous air distribution in place. The same
                        // holds for units at field 16.
                        when (tokens[13].toInt()) {
                            0 -> driverZone!!.airDistribution = AirflowMode.AUTO
                            1 -> driverZone!!.airDistribution = AirflowMode.FOOT
                            2 -> driverZone!!.airDistribution = AirflowMode.FACE
                            3 -> driverZone!!.airDistribution = AirflowMode.FOOTFACE
                            else -> Unit
                        }
                        driverZone!!.blowerSpeed = tokens[14].toInt()
                        when (tokens[16].toInt()) {
                            0 -> driverZone!!.tempUnits = TemperatureUnit.CENTIGRADE
                            1 -> driverZone!!.tempUnits = TemperatureUnit.FARENHEIGHT
                            else -> Unit
                        }
                        driverZone!!.maxTemp = tokens[17].toDouble()
                        driverZone!!.setMinTemp(tokens[18].toDouble())
                        driverZone!!.setTemperature(tokens[19].toDouble())
                        driverZone!!.locked = tokens[20] == "1"
                    }
                    2 -> {
                        passengerZone!!.front = tokens[10] == "1"
                        if (VehicleState.hvacControlMode == HvacControlMode.INDEPENDENT) {
                            passengerZone!!.setPowered(tokens[11] == "1")
                        } else {
                            passengerZone!!.setPowered(passengerZone!!.front)
                        }
                        passengerZone!!.setAutoMode(tokens[12] == "1")
                        when (tokens[13].toInt()) {
                            0 -> passengerZone!!.airDistribution = AirflowMode.AUTO
                            1 -> passengerZone!!.airDistribution = AirflowMode.FOOT
                            2 -> passengerZone!!.airDistribution = AirflowMode.FACE
                            3 -> passengerZone!!.airDistribution = AirflowMode.FOOTFACE
                            else -> Unit
                        }
                        passengerZone!!.blowerSpeed = tokens[14].toInt()
                        when (tokens[16].toInt()) {
                            0 -> passengerZone!!.tempUnits = TemperatureUnit.CENTIGRADE
                            1 -> passengerZone!!.tempUnits = TemperatureUnit.FARENHEIGHT
                            else -> Unit
                        }
                        passengerZone!!.maxTemp = tokens[17].toDouble()
                        passengerZone!!.setMinTemp(tokens[18].toDouble())
                        passengerZone!!.setTemperature(tokens[19].toDouble())
                        passengerZone!!.locked = tokens[20] == "1"
                    }
                }
                // Ignition is optional and is read only when index 24 exists, so at least 25
                // tokens. Codes other than 6 and 7 map to Notused. This runs for any subSwitch,
                // not only 1 or 2.
                if (tokens.size > 24) {
                    val ignitionState: Int = tokens[24].toInt()
                    VehicleState.ignitionState = when (ignitionState) {
                        6 -> IgnitionState.IgnitionOn_2
                        7 -> IgnitionState.Running_2
                        else -> IgnitionState.Notused
                    }
                }
                AppLogger.debug(logTag, "Vehicle Status parsed")

                // Snapshots are built after parsing, so they reflect this message. A subSwitch
                // other than 1 or 2 still rebuilds them from the unchanged zones.
                driverSeat = ClimateSettings(driverZone!!)
                leftZoneBackState = ClimateSettings(passengerZone!!)
                logClimates()
                refreshOnUiThread()
            }
        }
    }

    private fun clearViewTree(view: View) {
        // Detaching the drawable's callback means the background no longer refers back to this
        // view.
        val background: Drawable? = view.background
        if (background != null) {
            // clear the callback
            background.callback = null
        }
        if (view is ViewGroup) {
            val group = view
            val lastChildIndex: Int = group.childCount - 1
            // Children are cleared recursively before removeAllViews detaches them. If the group
            // is empty, the range 0..-1 is empty and no children are visited.
            for (childIndex in 0..lastChildIndex) {
                clearViewTree(group.getChildAt(childIndex))
            }
            group.removeAllViews()
        }
    }

    private enum class ClimateState {
        Unavailable,
        Locked,
        FrontOff
    }

    private fun applyPanelState(climateState: ClimateState) {
        // Every control is disabled before the state is checked. Even if the frame selection
        // returns early, the controls stay disabled.
        powerIcon!!.isEnabled = false
        climateOff!!.isEnabled = false

        acIcon!!.isEnabled = false
        footFaceIconLeft!!.isEnabled = false
        bottomImage!!.isEnabled = false
        autoIconLeft!!.isEnabled = false
        statusText!!.isEnabled = false

        footFaceIconRight!!.isEnabled = false

        autoIconRight!!.isEnabled = false
        fanIcon!!.isEnabled = false
        faceIconRight!!.isEnabled = false

        fanSpeedText!!.isEnabled = false
        driverTempLabel!!.isEnabled = false

        val targetFrame: FrameLayout
        val keepFrame: FrameLayout
        val firstGone: FrameLayout
        val secondGone: FrameLayout
        // Unavailable shows the left frame, Locked shows the right and FrontOff shows the centre.
        // The other two frames are hidden.
        if (climateState != ClimateState.FrontOff) {
            if (climateState != ClimateState.Locked) {
                if (climateState != ClimateState.Unavailable) {
                    return
                }
                targetFrame = leftFrame!!
                // The frame brought to the front is always the one made visible.
                keepFrame = targetFrame
                firstGone = centreFrame!!
                secondGone = rightFrame!!
            } else {
                targetFrame = rightFrame!!
                keepFrame = targetFrame
                firstGone = leftFrame!!
                secondGone = centreFrame!!
            }
        } else {
            targetFrame = centreFrame!!
            keepFrame = targetFrame
            firstGone = leftFrame!!
            secondGone = rightFrame!!
        }
        targetFrame.visibility = View.VISIBLE
        keepFrame.bringToFront()
        firstGone.visibility = View.GONE
        secondGone.visibility = View.GONE
    }

    private fun applyDriverAuto(enable: Boolean) {
        // A command is sent only when the auto flag actually changes, so repeated calls send
        // nothing. The local state is updated before the command goes out.
        if (enable && !driverZone!!.isAutoMode) {
            driverZone!!.setAutoMode(true)
            // Turning auto on also forces the air distribution to AUTO. Turning it off leaves the
            // distribution as it was.
            driverZone!!.airDistribution = AirflowMode.AUTO
            val commandContext: Context = context
            val messageId: Int = AppConstants.climateMessageId()
            val firstKey: Int = ClimateConstants.autoModeId()
            val secondKey: Int = ClimateConstants.onValue()
            CommandSender.sendIntCommand(commandContext, messageId, firstKey, secondKey)
            return
        }
        if (!enable && driverZone!!.isAutoMode) {
            driverZone!!.setAutoMode(false)
            val commandContext: Context = context
            val messageId: Int = AppConstants.climateMessageId()
            val firstKey: Int = ClimateConstants.autoModeId()
            val secondKey: Int = ClimateConstants.offValue()
            CommandSender.sendIntCommand(commandContext, messageId, firstKey, secondKey)
        }
    }

    private fun applyPassengerAuto(enable: Boolean) {
        // Only the local passenger state changes here. Unlike the driver path, no command is sent.
        if (enable && !passengerZone!!.isAutoMode) {
            passengerZone!!.setAutoMode(true)
            passengerZone!!.airDistribution = AirflowMode.AUTO
        } else if (!enable && passengerZone!!.isAutoMode) {
            passengerZone!!.setAutoMode(false)
        }
    }

    private fun enableControls() {
        powerIcon!!.isEnabled = true
        climateOff!!.isEnabled = true
        acIcon!!.isEnabled = true
        footFaceIconLeft!!.isEnabled = true
        bottomImage!!.isEnabled = true
        autoIconLeft!!.isEnabled = true
        statusText!!.isEnabled = true
        footFaceIconRight!!.isEnabled = true
        autoIconRight!!.isEnabled = true
        fanIcon!!.isEnabled = true
        faceIconRight!!.isEnabled = true
        fanSpeedText!!.isEnabled = true
        driverTempLabel!!.isEnabled = true
        // Hiding all three overlay frames undoes whatever applyPanelState showed.
        leftFrame!!.visibility = View.GONE
        rightFrame!!.visibility = View.GONE
        centreFrame!!.visibility = View.GONE
    }
}
