package com.prireto.incar.controller.Seats

import android.widget.FrameLayout
import com.google.android.gms.common.api.GoogleApiClient
import com.prireto.incar.common.MessageIds
import com.prireto.incar.crypto.Logger
import com.prireto.incar.crypto.EventType
import com.prireto.incar.crypto.JsonKeys
import com.prireto.incar.crypto.OnOff
import com.prireto.incar.crypto.SeatHeatZone
import com.prireto.incar.controller.Activity.BaseActivity
import com.prireto.incar.controller.Massage.MassageStatus
import com.prireto.incar.controller.Temperature.TemperatureSettings
import com.prireto.incar.controller.command.CommandSender
import com.prireto.incar.controller.utilities.Utilities

class SeatsActivity : BaseActivity(), GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private val logTag: String
    private var leftTemperature: TemperatureSettings? = null
    private var rightTemperature: TemperatureSettings? = null
    private var heatingState: OnOff? = null
    private var rightSeatPower: OnOff? = null

    private var leftMassage: MassageStatus? = null
    private var rightMassage: MassageStatus? = null
    private var centerMassage: MassageStatus? = null
    private var lastPassengerMassage: MassageStatus? = null

    private var centerTemp: TemperatureSettings? = null
    private var lastPassengerTemperature: TemperatureSettings? = null

    private var frameLayout: FrameLayout? = null

    /**
     * Every branch dereferences the seat state objects with !!, so they must all be assigned
     * before the first notification arrives, or this throws a NullPointerException.
     */
    fun onNotificationReceived(commandId: Int, key: Int, value: Int) {
        Logger.log(logTag, "1037 : onNotificationReceived : $commandId, $value")
        val topic = commandId

        // A pending callback is removed only when the second value of its entry is 1; any other
        // entry stays queued even though a notification for that topic arrived.
        if (CommandSender.pendingCallbacks[topic] != null && CommandSender.pendingCallbacks[topic]!!.second == 1) {
            CommandSender.pendingCallbacks.remove(topic) // Success - Remove from Queue
            Utilities.trackEvent(EventType.COMMAND_SUCCESSFUL)
        }
        // Each branch copies left-seat state into the center objects and right-seat state into the
        // lastPassenger objects, so those pairs stay in step after every update.
        when (topic) {
            MessageIds.massagePower() -> {
                when(key)
                {
                    JsonKeys.leftSeat()->{
                        leftMassage!!.powered = value == 1
                        centerMassage!!.powered = true == leftMassage!!.powered
                    }
                    JsonKeys.rightSeat()->{
                        rightMassage!!.powered = value == 1
                        lastPassengerMassage!!.powered = true == rightMassage!!.powered
                    }
                }

            }
            MessageIds.massageProgram() -> {
                when(key)
                {
                    JsonKeys.leftSeat()->{
                        // The received program is 1-based and the stored index is 0-based, so a
                        // value of 3 is stored as 2. A value of 0 would be stored as -1.
                        leftMassage!!.program = value - 1 // Program (1 based array)
                        centerMassage!!.program = leftMassage!!.program
                    }
                    JsonKeys.rightSeat()->{
                        rightMassage!!.program = value - 1 // Program (1 based array)
                        lastPassengerMassage!!.program = rightMassage!!.program
                    }
                }

            }
            MessageIds.massageZone() -> {// Massage Area (1 based array)
                when(key)
                {
                    JsonKeys.leftSeat()->{
                        // Same 1-based to 0-based shift as the program, so a value of 1 is stored
                        // as zone 0.
                        leftMassage!!.zone = value - 1// Area (1 based array)
                        centerMassage!!.zone =   leftMassage!!.zone
                    }
                    JsonKeys.rightSeat()->{
                        rightMassage!!.zone = value - 1// Area (1 based array)
                        lastPassengerMassage!!.zone =  rightMassage!!.zone
                    }
                }

            }
            MessageIds.massageIntensity() -> {// Intensity (1 based array)
                when(key)
                {
                    JsonKeys.leftSeat()->{
                        // Same 1-based shift, so a value of 2 is stored as intensity 1.
                        leftMassage!!.intensity = value - 1
                        centerMassage!!.intensity = leftMassage!!.intensity
                    }
                    JsonKeys.rightSeat()->{
                        rightMassage!!.intensity = value - 1
                        lastPassengerMassage!!.intensity = rightMassage!!.intensity
                    }
                }

            }
            MessageIds.seatHeatPower() -> {
                // Status
                when (key) {
                    JsonKeys.leftSeat() -> {
                        leftTemperature!!.powered =
                            value == 1
                        centerTemp!!.powered = true == leftMassage!!.powered
                    }
                    JsonKeys.rightSeat() -> {
                        rightTemperature!!.powered =
                            value == 1
                        lastPassengerTemperature!!.powered = true == rightMassage!!.powered
                    }
                }

            }
            MessageIds.seatHeatIntensity()  -> {
                // Heat intensity: the received level is mapped to the display's intensity index
                when (key) {
                    JsonKeys.leftSeat() -> {
                        // Only values 1 to 6 are mapped. For example, 1 becomes index 3 and 6
                        // becomes index 0. Any other value leaves the previous intensity in place,
                        // and that previous value is still copied to centerTemp.
                        when (value) {
                            1 -> leftTemperature!!.intensity = 3
                            2 -> leftTemperature!!.intensity = 2
                            3 -> leftTemperature!!.intensity = 4
                            4 -> leftTemperature!!.intensity = 1
                            5 -> leftTemperature!!.intensity = 5
                            6 -> leftTemperature!!.intensity = 0
                        }
                        centerTemp!!.intensity = leftTemperature!!.intensity
                    }
                    JsonKeys.rightSeat() -> {
                        when (value) {
                            1 -> rightTemperature!!.intensity = 3
                            2 -> rightTemperature!!.intensity = 2
                            3 -> rightTemperature!!.intensity = 4
                            4 -> rightTemperature!!.intensity = 1
                            5 -> rightTemperature!!.intensity = 5
                            6 -> rightTemperature!!.intensity = 0
                        }
                        lastPassengerTemperature!!.intensity = rightTemperature!!.intensity
                    }
                }

            }
            MessageIds.seatHeatMode() -> {
                // Mode - Back (1), Bottom (2) or both (0)
                when (key) {
                    JsonKeys.leftSeat() -> {
                        // Values outside 0 to 3 leave the previous mode unchanged, and that mode
                        // is still mirrored to centerTemp.
                        when (value) {
                            0 -> leftTemperature!!.mode = SeatHeatZone.BACKBOTTOM
                            1 -> leftTemperature!!.mode = SeatHeatZone.BACK
                            2 -> leftTemperature!!.mode = SeatHeatZone.BOTTOM
                            3 -> leftTemperature!!.mode = SeatHeatZone.NONE
                        }
                        centerTemp!!.mode = leftTemperature!!.mode
                    }
                    JsonKeys.rightSeat() -> {
                        when (value) {
                            0 -> rightTemperature!!.mode = SeatHeatZone.BACKBOTTOM
                            1 -> rightTemperature!!.mode = SeatHeatZone.BACK
                            2 -> rightTemperature!!.mode = SeatHeatZone.BOTTOM
                            3 -> rightTemperature!!.mode = SeatHeatZone.NONE
                        }
                        lastPassengerTemperature!!.mode = rightTemperature!!.mode
                    }
                }

            }
            MessageIds.armRest() -> {
                // Arm Rest
                when (key) {
                    JsonKeys.leftSeat() -> {
                        // Only 0 and 1 are handled. Any other value keeps the previous arm rest
                        // state.
                        when (value) {
                            0 -> leftTemperature!!.armRest = OnOff.OFF
                            1 -> leftTemperature!!.armRest = OnOff.ON
                        }
                        centerTemp!!.armRest = leftTemperature!!.armRest
                    }
                    JsonKeys.rightSeat() -> {
                        when (value) {
                            0 -> rightTemperature!!.armRest = OnOff.OFF
                            1 -> rightTemperature!!.armRest = OnOff.ON
                        }
                        lastPassengerTemperature!!.armRest = rightTemperature!!.armRest
                    }
                }

            }
            MessageIds.calfRest() -> {
                // Calf rest
                when (key) {
                    JsonKeys.leftSeat() -> {
                        // Only 0 and 1 are handled. Any other value keeps the previous calf rest
                        // state.
                        when (value) {
                            0 -> leftTemperature!!.calfRest = OnOff.OFF
                            1 -> leftTemperature!!.calfRest = OnOff.ON
                        }
                        centerTemp!!.calfRest = leftTemperature!!.calfRest
                    }
                    JsonKeys.rightSeat() -> {
                        when (value) {
                            0 -> rightTemperature!!.calfRest = OnOff.OFF
                            1 -> rightTemperature!!.calfRest = OnOff.ON
                        }
                        lastPassengerTemperature!!.calfRest = rightTemperature!!.calfRest
                    }
                }

            }
            MessageIds.pocketMap() -> {
                // Pocket Map

                when {
                    Utilities.isLeftSideActive -> {
                        when (value) {
                            0 -> leftTemperature!!.pocketMap = OnOff.OFF
                            1 -> leftTemperature!!.pocketMap = OnOff.ON
                        }
                        centerTemp!!.pocketMap = leftTemperature!!.pocketMap
                    }
                    Utilities.isRightSideActive -> {
                        when (value) {
                            0 -> rightTemperature!!.pocketMap = OnOff.OFF
                            1 -> rightTemperature!!.pocketMap = OnOff.ON
                        }
                        lastPassengerTemperature!!.pocketMap = rightTemperature!!.pocketMap
                    }
                }
            }
            MessageIds.heatingState() -> {
                // A value other than 0 or 1 keeps the previous heatingState, which stays null if
                // none has been received yet.
                when (value) {
                    0 -> heatingState = OnOff.OFF
                    1 -> heatingState = OnOff.ON
                }
                // rightSeatPower always follows heatingState, including when heatingState is null.
                rightSeatPower = heatingState
            }
        }
        // Runs for every notification, including topics and keys that matched no branch above.
        refreshUi()
    }
}
