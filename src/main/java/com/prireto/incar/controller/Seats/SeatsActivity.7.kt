package com.prireto.incar.controller.Seats

import android.widget.FrameLayout
import com.google.android.gms.common.api.GoogleApiClient
import com.prireto.incar.controller.Activity.BaseActivity
import com.prireto.incar.controller.Massage.MassageStatus
import com.prireto.incar.controller.Temperature.TemperatureSettings
import com.prireto.incar.controller.vehicle.VehicleStateManager
import com.prireto.incar.crypto.AppConstants.CentreStatus
import com.prireto.incar.crypto.AppConstants.IgnitionState
import com.prireto.incar.crypto.AppConstants.OnOff
import com.prireto.incar.crypto.AppConstants.SeatHeatZone
import com.prireto.incar.crypto.AppConstants.SeatSide
import com.prireto.incar.crypto.PreferenceStore.AppLogger.Logger

class SeatsActivity : BaseActivity(), GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private var leftMassage: MassageStatus? = null
    private var rightMassage: MassageStatus? = null
    private var leftTemperature: TemperatureSettings? = null
    private var rightTemperature: TemperatureSettings? = null
    private var centerMassage: MassageStatus? = null
    private var lastPassengerMassage: MassageStatus? = null
    private var centerTemp: TemperatureSettings? = null
    private var lastPassengerTemperature: TemperatureSettings? = null
    private var heatingState: OnOff? = null
    private var seatLayout: FrameLayout? = null
    private val LOG_TAG: String = "SeatsActivity"
    private var seatSide: SeatSide? = null
    private var centreStatus: CentreStatus? = null

    // Parses a comma or pipe separated vehicle status message for the given seat
    // and takes copies of the resulting seat settings.
    private fun parseVehicleStatus(seatNumber: Int, vehicleStatus: String) {

        Logger.log(LOG_TAG, "VEHICLE STATUS: " + seatNumber + ": " + vehicleStatus)

        var singleCharFound = false

        // A message with neither separator yields one token and is ignored.
        val tokens = vehicleStatus.split(",|\\|".toRegex())
        if (tokens.size == 1)
            singleCharFound = true

        // Nothing is updated unless there are at least two tokens and all four seat objects exist.
        if (!singleCharFound &&
                leftTemperature != null &&
                rightTemperature != null &&
                leftMassage != null &&
                rightMassage != null) {
            // Seat numbers other than 1 and 2 skip the per-seat fields, but the shared fields
            // below are still applied.
            if (seatNumber == 1) {
                // Seat 1 and 2 messages must carry at least ten fields, because indices 0 to 9 are
                // always read.
                leftMassage!!.powered = tokens[0] == "1"
                // The vehicle sends program, intensity and zone 1-based and they are stored
                // 0-based, so "3" becomes 2.
                leftMassage!!.setProgram(tokens[1].toInt() - 1)
                leftMassage!!.setIntensity(tokens[2].toInt() - 1)
                leftMassage!!.zone = tokens[3].toInt() - 1

                leftTemperature!!.powered = tokens[4] == "1"
                // Vehicle heat codes 1 to 6 map to intensities 3, 2, 4, 1, 5 and 0, so "6" gives
                // 0. Any other code keeps the previous intensity.
                when (tokens[5].toInt()) {
                    1 -> leftTemperature!!.intensity = 3
                    2 -> leftTemperature!!.intensity = 2
                    3 -> leftTemperature!!.intensity = 4
                    4 -> leftTemperature!!.intensity = 1
                    5 -> leftTemperature!!.intensity = 5
                    6 -> leftTemperature!!.intensity = 0
                }

                // Codes outside 0 to 3 keep the previous heat zone.
                when (tokens[6].toInt()) {
                    0 -> leftTemperature!!.mode = SeatHeatZone.BACKBOTTOM // both
                    1 -> leftTemperature!!.mode = SeatHeatZone.BACK
                    2 -> leftTemperature!!.mode = SeatHeatZone.BOTTOM
                    3 -> leftTemperature!!.mode = SeatHeatZone.NONE
                }

                when (tokens[7].toInt()) {
                    0 -> leftTemperature!!.armRest = OnOff.OFF
                    1 -> leftTemperature!!.armRest = OnOff.ON
                }

                when (tokens[8].toInt()) {
                    0 -> leftTemperature!!.calfRest = OnOff.OFF
                    1 -> leftTemperature!!.calfRest = OnOff.ON
                }

                when (tokens[9].toInt()) {
                    // This is a single field shared by both seats, so the last parsed seat sets
                    // it.
                    0 -> heatingState = OnOff.OFF
                    1 -> heatingState = OnOff.ON
                }

                // The pocket map status is field 25. When the message is shorter it defaults to
                // OFF. A value other than 0 or 1 keeps the previous setting.
                val status: OnOff?
                if (tokens.size > 25) {
                    when (tokens[25].toInt()) {
                        0 -> status = OnOff.OFF
                        1 -> status = OnOff.ON
                        else -> status = null
                    }
                } else {
                    Logger.log(LOG_TAG, "Vehicle Status without Pocket Map Status")
                    status = OnOff.OFF
                }
                if (status != null) {
                    leftTemperature!!.pocketMap = status
                }
            } else if (seatNumber == 2) {
                rightMassage!!.powered = tokens[0] == "1"
                rightMassage!!.setProgram(tokens[1].toInt() - 1)
                rightMassage!!.setIntensity(tokens[2].toInt() - 1)
                rightMassage!!.zone = tokens[3].toInt() - 1

                rightTemperature!!.powered = tokens[4] == "1"
                when (tokens[5].toInt()) {
                    1 -> rightTemperature!!.intensity = 3
                    2 -> rightTemperature!!.intensity = 2
                    3 -> rightTemperature!!.intensity = 4
                    4 -> rightTemperature!!.intensity = 1
                    5 -> rightTemperature!!.intensity = 5
                    6 -> rightTemperature!!.intensity = 0
                }

                when (tokens[6].toInt()) {
                    0 -> rightTemperature!!.mode = SeatHeatZone.BACKBOTTOM // both
                    1 -> rightTemperature!!.mode = SeatHeatZone.BACK
                    2 -> rightTemperature!!.mode = SeatHeatZone.BOTTOM
                    3 -> rightTemperature!!.mode = SeatHeatZone.NONE
                }

                when (tokens[7].toInt()) {
                    0 -> rightTemperature!!.armRest = OnOff.OFF
                    1 -> rightTemperature!!.armRest = OnOff.ON
                }
                when (tokens[8].toInt()) {
                    0 -> rightTemperature!!.calfRest = OnOff.OFF
                    1 -> rightTemperature!!.calfRest = OnOff.ON
                }
                when (tokens[9].toInt()) {
                    0 -> heatingState = OnOff.OFF
                    1 -> heatingState = OnOff.ON
                }
                val status: OnOff?
                if (tokens.size > 25) {
                    when (tokens[25].toInt()) {
                        0 -> status = OnOff.OFF
                        1 -> status = OnOff.ON
                        else -> status = null
                    }
                } else {
                    Logger.log(LOG_TAG, "Vehicle Status without Pocket Map Status")
                    status = OnOff.OFF
                }
                if (status != null) {
                    rightTemperature!!.pocketMap = status
                }
            }

            // Field 24 is the ignition state. Only 6 and 7 are recognised and every other value
            // maps to Notused.
            if (tokens.size > 24) {
                val ignitionState: IgnitionState
                when (tokens[24].toInt()) {
                    6 -> ignitionState = IgnitionState.IgnitionOn_2
                    7 -> ignitionState = IgnitionState.Running_2
                    else -> ignitionState = IgnitionState.Notused
                }
                VehicleStateManager.setReservedMode(ignitionState)
            }

            // Field 26 is the centre status. Only 5 means deployed and any other value is treated
            // as stowed.
            if (tokens.size > 26) {
                when (tokens[26].toInt()) {

                    4 -> centreStatus = CentreStatus.STOWED
                    5 -> centreStatus = CentreStatus.DEPLOYED
                    else -> centreStatus = CentreStatus.STOWED
                }

                Logger.log(LOG_TAG, "1037 : centreStatus  = " + centreStatus!!)
                // The background is updated before the refresh so the redraw uses the new centre
                // status.
                updateSeatBackground()
                refreshUi()
                Logger.log(LOG_TAG, "1037 : refreshing UI")
            }

            Logger.log(LOG_TAG, "Vehicle Status parsed")


            // After every parse, the centre and last-passenger settings become copies of the left
            // and right settings, whichever seat was parsed.
            centerMassage = MassageStatus(leftMassage!!)
            centerTemp = TemperatureSettings(leftTemperature!!)
            lastPassengerMassage = MassageStatus(rightMassage!!)
            lastPassengerTemperature = TemperatureSettings(rightTemperature!!)

            logSeatSettings()
            refreshUi()
        }
    }

}
