package com.prireto.incar.controller.Climate

import android.view.View
import android.widget.FrameLayout
import com.google.android.gms.common.api.GoogleApiClient
import com.prireto.incar.controller.Activity.BaseActivity
import com.prireto.incar.controller.R
import com.prireto.incar.controller.command.CommandControl
import com.prireto.incar.controller.command.CommandSender
import com.prireto.incar.controller.utilities.Utilities
import com.prireto.incar.crypto.AppConstants
import com.prireto.incar.crypto.ClimateConstants
import com.prireto.incar.crypto.PreferenceStore

class ClimateActivity : BaseActivity(), GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private val logTag = ClimateActivity::class.java.simpleName
    private enum class ClimateState {
        Unavailable,
        Locked,
        FrontOff
    }

    private var driverZone: ClimateSettings? = null
    private var passengerZone: ClimateSettings? = null
    private var driverSeat: ClimateSettings? = null
    private var leftZoneBackState: ClimateSettings? = null

    private var leftFrame: FrameLayout? = null
    private var rightFrame: FrameLayout? = null
    private var centreFrame: FrameLayout? = null


    private fun initClimates() {
        // All four settings start with the same defaults: blower 3 to 11, 16.0 to 28.0 degrees
        // Celsius, FOOTFACE airflow.
        driverZone = ClimateSettings(on = true,
                front = false,
                blowerMinimum = 3,
                blowerMaximum = 11,
                airflowMode = AppConstants.AirflowMode.FOOTFACE,
                temperatureMin = 16.0,
                temperatureMax = 28.0,
                unit = AppConstants.TemperatureUnit.CENTIGRADE,
                showFrame = true,
                state = false)

        passengerZone = ClimateSettings(on = true,
                front = false,
                blowerMinimum = 3,
                blowerMaximum = 11,
                airflowMode = AppConstants.AirflowMode.FOOTFACE,
                temperatureMin = 16.0,
                temperatureMax = 28.0,
                unit = AppConstants.TemperatureUnit.CENTIGRADE,
                showFrame = true,
                state = false)

        driverSeat = ClimateSettings(on = true,
                front = false,
                blowerMinimum = 3,
                blowerMaximum = 11,
                airflowMode = AppConstants.AirflowMode.FOOTFACE,
                temperatureMin = 16.0,
                temperatureMax = 28.0,
                unit = AppConstants.TemperatureUnit.CENTIGRADE,
                showFrame = true,
                state = false)

        leftZoneBackState = ClimateSettings(on = true,
                front = false,
                blowerMinimum = 3,
                blowerMaximum = 11,
                airflowMode = AppConstants.AirflowMode.FOOTFACE,
                temperatureMin = 16.0,
                temperatureMax = 28.0,
                unit = AppConstants.TemperatureUnit.CENTIGRADE,
                showFrame = true,
                state = false)

        // Frames are hidden until a state reload shows them; null frames are skipped.
        leftFrame?.visibility = View.GONE
        rightFrame?.visibility = View.GONE
        centreFrame?.visibility = View.GONE
    }


    private fun refreshOnUiThread() {
        // reloadState touches views, so it must run on the UI thread; runOnUiThread runs it at
        // once if already there.
        runOnUiThread {
            reloadState(this)
        }
    }

    private fun noOp() {}

    private fun logClimates() {
        // Throws if initClimates has not run yet, because both zones start as null.
        PreferenceStore.AppLogger.logger.debug(tag = logTag, string = "Left Climate = ${driverZone!!.toString()}")
        PreferenceStore.AppLogger.logger.debug(tag = logTag, string = "Right Climate = ${passengerZone!!.toString()}")
    }

    fun onEvent(type: Int, value: Int) {
        when (type) {
            ClimateConstants.MessageIds.sessionOpenResponse() -> {
                when (value) {
                    AppConstants.JsonKeys.sessionOpenSuccess() -> {
                        PreferenceStore.appLog.setSessionPending(false)
                        PreferenceStore.AppLogger.logger.debug(tag = logTag, string = "Session Opened successfully")
                        // Keep-alive starts only after a successful open; failure paths never
                        // start it.
                        CommandControl.startKeepAlive()
                        Utilities.trackEvent(
                                eventType = AppConstants.EventType.SESSION_SUCCESSFUL)
                        /* Read current state */
                        CommandSender.sendSeatQuery(ClimateConstants.MessageIds.climateStateQuery(), 0)
                        CommandSender.sendSeatQuery(ClimateConstants.MessageIds.seatStateQuery(), 1)
                        CommandSender.sendSeatQuery(ClimateConstants.MessageIds.seatStateQuery(), 2)
                    }
                    else -> {
                        // A failure code other than these two shows no dialog and leaves the
                        // connection flag alone, but SESSION_FAILURE is still tracked below.
                        when (value) {
                            AppConstants.JsonKeys.maxSessionsReached() -> {
                                PreferenceStore.AppLogger.logger.debug(tag = logTag, string = "Max sessions reached")
                                // Mark the connection as down before the dialog opens, so nothing
                                // sent meanwhile treats the session as live.
                                CommandControl.setConnected(false)
                                openAuthentication(title = getString(R.string.er5Title), description = getString(R.string.er5Desc))
                            }
                            AppConstants.JsonKeys.sessionOpenError() -> {
                                PreferenceStore.AppLogger.logger.debug(tag = logTag, string = "Session Open Error: $value")
                                CommandControl.setConnected(false)
                                openAuthentication(title = getString(R.string.er3Title), description = getString(R.string.er3Desc))
                            }
                        }
                        Utilities.trackEvent(AppConstants.EventType.SESSION_FAILURE)
                    }
                }
            }
            // Every listed session error shows the same dialog; unlisted values are ignored
            // without logging.
            ClimateConstants.MessageIds.sessionError() -> when (value) {
                AppConstants.JsonKeys.connectionLostError() -> {
                    openAuthentication(title = getString(R.string.er2Title), description = getString(R.string.er2Desc))
                }
                AppConstants.JsonKeys.sessionTimeoutError() -> {
                    openAuthentication(title = getString(R.string.er2Title), description = getString(R.string.er2Desc))
                }
                AppConstants.JsonKeys.sessionClosedError() -> {
                    openAuthentication(title = getString(R.string.er2Title), description = getString(R.string.er2Desc))
                }
                AppConstants.JsonKeys.sessionRejectedError() -> {
                    openAuthentication(title = getString(R.string.er2Title), description = getString(R.string.er2Desc))
                }
            }
            ClimateConstants.MessageIds.sessionStatus() -> {
                when (value) {
                    // Only a disconnected status is acted on; other status values change nothing.
                    AppConstants.JsonKeys.disconnected() -> {
                        CommandControl.setConnected(false)
                        openAuthentication(title = getString(R.string.er2Title), description = getString(R.string.er2Desc))
                    }
                }
            }
            ClimateConstants.MessageIds.ignitionState() -> {
                // Only 6 and 7 map to a running ignition state; any other value, including unknown
                // ones, becomes Notused.
                val i = when (value) {
                    6 -> AppConstants.IgnitionState.IgnitionOn_2
                    7 -> AppConstants.IgnitionState.Running_2
                    else -> AppConstants.IgnitionState.Notused
                }
                Utilities.setReservedMode(ignitionState = i)
                refreshOnUiThread()
            }
            else -> PreferenceStore.AppLogger.logger.debug(tag = logTag, string = "Unhandled case statement")
        }
    }

    fun onTemperatureChanged(i: Int, zone: Int, solidTemp: Double) {
        // Runs for every message id before the switch below, so any reply whose pending entry has
        // second == 1 is removed and counted as a successful command, even if it is not a
        // temperature change.
        if (CommandSender.getPendingCallbacks()[i] != null && CommandSender.getPendingCallbacks()[i]!!.second == 1) {
            CommandSender.getPendingCallbacks().remove(i)
            Utilities.trackEvent(eventType = AppConstants.EventType.COMMAND_SUCCESSFUL)
        }
        when (i) {
            ClimateConstants.MessageIds.temperatureChanged() -> {
                when {
                    // Shared mode wins over the zone argument: all four settings take the same
                    // temperature whatever zone was sent.
                    Utilities.getZoneThreeSharing() == AppConstants.HvacControlMode.SHARED -> {
                        // These settings are null until initClimates runs; a temperature event
                        // before then throws here.
                        driverZone!!.setTemperature(solidTemp)
                        driverSeat!!.setTemperature(solidTemp)
                        passengerZone!!.setTemperature(solidTemp)
                        leftZoneBackState!!.setTemperature(solidTemp)
                    }
                    // A zone that is neither left nor right updates nothing, but the screen is
                    // still refreshed below.
                    zone == AppConstants.JsonKeys.leftZone() -> {
                        driverZone!!.setTemperature(solidTemp)
                        driverSeat!!.setTemperature(solidTemp)
                    }
                    zone == AppConstants.JsonKeys.rightZone() -> {
                        passengerZone!!.setTemperature(solidTemp)
                        leftZoneBackState!!.setTemperature(solidTemp)
                    }
                }

            }
        }
        refreshOnUiThread()
    }

}
