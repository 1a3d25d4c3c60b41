package com.prireto.incar.controller.Seats

import android.graphics.Rect
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.google.android.gms.common.api.GoogleApiClient
import com.prireto.incar.controller.Activity.BaseActivity
import com.prireto.incar.controller.Massage.MassageStatus
import com.prireto.incar.controller.Temperature.TemperatureSettings
import com.prireto.incar.controller.vehicle.VehicleState
import com.prireto.incar.crypto.AppConfig
import com.prireto.incar.crypto.AppConstants.ActiveSeatMode
import com.prireto.incar.crypto.AppConstants.CentreStatus
import com.prireto.incar.crypto.AppConstants.IgnitionState
import com.prireto.incar.crypto.AppConstants.OnOff
import com.prireto.incar.crypto.AppConstants.SeatHeatZone
import com.prireto.incar.crypto.AppConstants.SeatHeatingType
import com.prireto.incar.crypto.AppConstants.SeatSide

class SeatsActivity : BaseActivity(), GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener {


    private var leftPanel: FrameLayout? = null
    private var rightPanel: FrameLayout? = null

    private var leftMassage: MassageStatus? = null
    private var rightMassage: MassageStatus? = null
    private var leftTemperature: TemperatureSettings? = null
    private var rightTemperature: TemperatureSettings? = null
    private var seatSide: SeatSide? = null
    private var rightSeatPower: OnOff? = null
    private var lastRightSeatPower: OnOff? = null
    private var centreStatus: CentreStatus? = null
    private var centreArmrestImage: ImageView? = null
    private var centerTemp: TemperatureSettings? = null
    private var lastPassengerTemperature: TemperatureSettings? = null
    private var centerMassage: MassageStatus? = null
    private var lastPassengerMassage: MassageStatus? = null
    lateinit var back: Rect

    private val logTag = "SeatsActivity"

    // Puts every seat setting back to its default and hides both seat panels
    private fun resetSeatStates() {
        leftTemperature = TemperatureSettings(
            true, 5, SeatHeatZone.BACKBOTTOM,
            OnOff.ON, OnOff.ON, OnOff.ON
        )
        rightTemperature = TemperatureSettings(
            true, 5, SeatHeatZone.BACKBOTTOM,
            OnOff.ON, OnOff.ON, OnOff.ON
        )
        leftMassage = MassageStatus(true, 2, 0, 0)
        rightMassage = MassageStatus(true, 2, 0, 0)
        rightSeatPower = OnOff.ON
        centerTemp = TemperatureSettings(
            true, 5, SeatHeatZone.BACKBOTTOM,
            OnOff.ON, OnOff.ON, OnOff.ON
        )
        // The last-passenger values get the same defaults, so no earlier passenger setting
        // survives a reset.
        lastPassengerTemperature = TemperatureSettings(
            true, 5, SeatHeatZone.BACKBOTTOM,
            OnOff.ON, OnOff.ON, OnOff.ON
        )
        centerMassage = MassageStatus(true, 2, 0, 0)
        lastPassengerMassage = MassageStatus(true, 2, 0, 0)
        lastRightSeatPower = OnOff.ON
        // The panels may still be null here; the checks skip hiding them then.
        if (leftPanel != null) {
            leftPanel!!.visibility = View.GONE
        }
        if (rightPanel != null) {
            rightPanel!!.visibility = View.GONE
        }
    }

    // Updates the views of the active mode; the panel is shown when the vehicle state
    // does not allow that mode
    private fun refreshUi() {
        // Posted to the UI thread because it touches views, so callers need not be on it.
        runOnUiThread(Runnable {
            if (activeMode == ActiveSeatMode.TEMPERATURE) {
                updateTemperatureViews()
                // In demo mode the vehicle checks are skipped, so the panel is always hidden.
                if (!AppConfig.isDemoMode() && (VehicleState.getSeatHeatingType() == SeatHeatingType.NONE
                            || VehicleState.getIgnitionState() != IgnitionState.Running)
                ) {
                    setPanel(true)
                    return@Runnable
                }
            } else {
                // Any mode other than temperature or massage leaves the views and panel untouched.
                if (activeMode != ActiveSeatMode.MASSAGE) {
                    return@Runnable
                }
                updateMassageViews()
                // Since && binds tighter than ||, massage is blocked when it is unavailable, or
                // when ignition is neither Running nor IgnitionOn; temperature accepts Running
                // alone.
                if (!AppConfig.isDemoMode() && (!VehicleState.isMassageAvailable()
                            || VehicleState.getIgnitionState() != IgnitionState.Running
                            && VehicleState.getIgnitionState() != IgnitionState.IgnitionOn)
                ) {
                    setPanel(false)
                    return@Runnable
                }
            }
            // Reached only when the active mode is usable or demo mode is on.
            hidePanel()
        })
    }

    private fun updateCentreStatus() {
        centreStatus = if (VehicleState.isCentreArmrestDeployed()) CentreStatus.DEPLOYED else CentreStatus.STOWED
        AppConfig.Logger.log(logTag, "1037 : centreStatus  = " + centreStatus)
        // The background is updated from the new centreStatus before the views are refreshed.
        updateSeatBackground()
        AppConfig.Logger.log(logTag, "1037 : refreshing UI")
        refreshUi()
    }

    private fun logSeatSettings() {
        // These !! calls throw if the settings were never assigned, so resetSeatStates must run
        // first.
        AppConfig.Logger.log(logTag, "Left Massage = " + leftMassage!!.toString())
        AppConfig.Logger.log(logTag, "Right Massage = " + rightMassage!!.toString())
        AppConfig.Logger.log(logTag, "Left Temp = " + leftTemperature!!.toString())
        AppConfig.Logger.log(logTag, "Right Temp = " + rightTemperature!!.toString())
        AppConfig.Logger.log(logTag, "Centre Armrest stowed = " + centreStatus)
    }

}
