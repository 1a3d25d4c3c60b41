package com.prireto.incar.controller.Climate

import android.content.Intent
import android.os.Bundle
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.prireto.incar.controller.Activity.BaseActivity
import com.prireto.incar.controller.Authentication.AuthenticationActivity
import com.prireto.incar.controller.R
import com.prireto.incar.controller.command.CommandControl
import com.prireto.incar.controller.command.CommandSender
import com.prireto.incar.controller.utilities.Utilities
import com.prireto.incar.crypto.AppConstants
import com.prireto.incar.crypto.AppLogger
import com.prireto.incar.crypto.ClimateConstants
import org.json.JSONException
import org.json.JSONObject

class ClimateActivity : BaseActivity(), GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * driverSeat always mirrors driverZone and leftZoneBackState always mirrors passengerZone, so
     * every update must copy into both. Missing one leaves that mirror stale.
     */
    private lateinit var driverZone: ClimateSettings
    private lateinit var passengerZone: ClimateSettings

    private lateinit var driverSeat: ClimateSettings
    private lateinit var leftZoneBackState: ClimateSettings


    private val logTag = javaClass.simpleName
    private var side: AppConstants.SeatSide? = null


    enum class ClimateState {
        Unavailable,
        Locked,
        FrontOff
    }


    /**
     * Aplica los valores recibidos del vehículo sobre el estado del HVAC.
     * @param messageId ID del mensaje de clima recibido del vehículo
     * @param zoneId ID de la zona del vehículo
     * @param value Valor asociado al mensaje recibido
     */
    fun applyClimateValue(messageId: Int, zoneId: Int, value: Int) {
        // Si existe un callback pendiente y confirma el cambio, marcarlo como exitoso
        if (CommandSender.pendingCallbacks[messageId] != null && CommandSender.pendingCallbacks[messageId]?.getsecond() == 1) {
            CommandSender.pendingCallbacks.remove(messageId) // Remover comando como ejecutado
            Utilities.trackEvent(AppConstants.EventType.COMMAND_SUCCESSFUL)
        }


        when (messageId) {
            ClimateConstants.MessageIds.FRONT_STATUS -> {
                driverZone.isFront = value == 1
                driverSeat.isFront = driverZone.isFront
                passengerZone.isFront = value == 1
                leftZoneBackState.isFront = passengerZone.isFront

                // With zone one shared, front status also drives power, so turning the front on or
                // off powers both zones too.
                if (Utilities.zoneOneSharing == AppConstants.HvacControlMode.SHARED) {
                    driverZone.isPowered = value == 1
                    driverSeat.isPowered = driverZone.isPowered
                    passengerZone.isPowered = value == 1
                    leftZoneBackState.isPowered = passengerZone.isPowered
                }
            }

            ClimateConstants.MessageIds.LOCK_STATUS -> {
                driverZone.isLocked = value == 1
                driverSeat.isLocked = driverZone.isLocked
                passengerZone.isLocked = value == 1
                leftZoneBackState.isLocked = passengerZone.isLocked
            }

            ClimateConstants.MessageIds.BLOWER_SPEED -> {
                driverZone.blowerSpeed = value
                driverSeat.blowerSpeed = driverZone.blowerSpeed
                passengerZone.blowerSpeed = value
                leftZoneBackState.blowerSpeed = passengerZone.blowerSpeed
            }

            ClimateConstants.MessageIds.TEMPERATURE_UNITS -> {
                // Values other than 0 and 1 keep the current units. The copies into driverSeat and
                // leftZoneBackState below still run.
                when (value) {
                    0 -> { // Celsius
                        driverZone.tempUnits = AppConstants.TemperatureUnit.CENTIGRADE
                        passengerZone.tempUnits = AppConstants.TemperatureUnit.CENTIGRADE
                    }

                    1 -> { // Fahrenheit
                        driverZone.tempUnits = AppConstants.TemperatureUnit.FARENHEIGHT
                        passengerZone.tempUnits = AppConstants.TemperatureUnit.FARENHEIGHT
                    }
                }

                driverSeat.tempUnits = driverZone.tempUnits
                leftZoneBackState.tempUnits = passengerZone.tempUnits
                driverZone.index = driverZone.index
                passengerZone.index = passengerZone.index
            }

            ClimateConstants.MessageIds.POWER_STATUS -> {
                driverZone.isPowered = value == 1
                driverSeat.isPowered = driverZone.isPowered
                passengerZone.isPowered = value == 1
                leftZoneBackState.isPowered = passengerZone.isPowered
            }

            ClimateConstants.MessageIds.AUTO_MODE -> {
                driverZone.isAutoMode = value == 1
                driverSeat.isAutoMode = driverZone.isAutoMode
                passengerZone.isAutoMode = value == 1
                leftZoneBackState.isAutoMode = passengerZone.isAutoMode
            }

            ClimateConstants.MessageIds.AIR_DISTRIBUTION -> {
                // In shared mode one message sets both zones to the same airflow, whatever the
                // zoneId. Values outside 0..3 leave the previous mode in place, but it is still
                // copied to the mirror fields.
                if (Utilities.zoneTwoSharing == AppConstants.HvacControlMode.SHARED) {
                    when (value) {
                        0 -> driverZone.airDistribution = AppConstants.AirflowMode.AUTO
                        1 -> driverZone.airDistribution = AppConstants.AirflowMode.FOOT
                        2 -> driverZone.airDistribution = AppConstants.AirflowMode.FACE
                        3 -> driverZone.airDistribution = AppConstants.AirflowMode.FOOTFACE
                    }

                    driverSeat.airDistribution = driverZone.airDistribution

                    when (value) {
                        0 -> passengerZone.airDistribution = AppConstants.AirflowMode.AUTO
                        1 -> passengerZone.airDistribution = AppConstants.AirflowMode.FOOT
                        2 -> passengerZone.airDistribution = AppConstants.AirflowMode.FACE
                        3 -> passengerZone.airDistribution = AppConstants.AirflowMode.FOOTFACE
                    }
                    leftZoneBackState.airDistribution = passengerZone.airDistribution
                } else {
                    // When the zones are not shared, only ZONE_LEFT and ZONE_RIGHT are applied.
                    // Any other zoneId changes nothing, though the UI is still refreshed.
                    if (zoneId == AppConstants.JsonKeys.ZONE_LEFT) {
                        when (value) {
                            0 -> driverZone.airDistribution = AppConstants.AirflowMode.AUTO
                            1 -> driverZone.airDistribution = AppConstants.AirflowMode.FOOT
                            2 -> driverZone.airDistribution = AppConstants.AirflowMode.FACE
                            3 -> driverZone.airDistribution = AppConstants.AirflowMode.FOOTFACE
                        }
                        driverSeat.airDistribution = driverZone.airDistribution
                    } else if (zoneId == AppConstants.JsonKeys.ZONE_RIGHT) {
                        when (value) {
                            0 -> passengerZone.airDistribution = AppConstants.AirflowMode.AUTO
                            1 -> passengerZone.airDistribution = AppConstants.AirflowMode.FOOT
                            2 -> passengerZone.airDistribution = AppConstants.AirflowMode.FACE
                            3 -> passengerZone.airDistribution = AppConstants.AirflowMode.FOOTFACE
                        }
                        leftZoneBackState.airDistribution = passengerZone.airDistribution
                    }
                }
            }
        }
        // The refresh runs for every messageId, including ones matched by no branch above.
        refreshOnUiThread()
    }

    /**
     * Maneja mensajes con datos adicionales del vehículo
     */
    fun handleDataMessage(id: Int, zoneId: Int, data: String) {
        when (id) {
            // Demo mode and the logger reset happen before openAuthentication finishes this
            // activity.
            ClimateConstants.MessageIds.AUTH_ERROR -> {
                onDemoModeEnter()
                AppLogger.reset()
                val title = getString(R.string.er3Title)
                val desc = getString(R.string.er3Desc)

                openAuthentication(title, desc)
            }

            ClimateConstants.MessageIds.VEHICLE_CONFIG -> {
                Utilities.parseVehicleConfig(data)
                noOp()
            }

            ClimateConstants.MessageIds.VEHICLE_STATUS -> {
                handleVehicleStatus(zoneId, data)
            }

            else -> AppLogger.Logger.error(logTag, "Unhandled case statement")
        }
    }

    override fun onConnected(bundle: Bundle?) {
        // The message is sent from its own thread, so onConnected does not block the thread that
        // delivered the callback.
        val dataMapThread = MessageSender("/message_path", "Hello wearable\n Via the Main Activity")
        dataMapThread.start()
    }

    override fun onConnectionSuspended(cause: Int) {

    }

    override fun onConnectionFailed(connectionResult: ConnectionResult) {

    }

    fun openAuthentication(title: String, desc: String) {
        // The command link is closed before AuthenticationActivity starts. finish() then removes
        // this activity, so Back does not return to it.
        CommandControl.disconnect()
        val authIntent = Intent(this, AuthenticationActivity::class.java)
        authIntent.putExtra("TITLE", title)
        authIntent.putExtra("DESC", desc)
        this.startActivity(authIntent)
        finish()
    }

    protected fun showAlertDialog(title: String, message: String, button: String) {
        // No dialog is shown while the activity is finishing.
        if (!this.isFinishing)
            Utilities.showOkDialog(this,title,message,button)

    }

    fun handleJsonMessage(msgObj: JSONObject) {
        try {
            var id = 0
            var value = 0
            var zoneId = 0
            var stringValue: String? = null
            // Every message needs both the id and the header keys, even ids that never use the
            // header. If either is missing, the whole message is dropped and only logged.
            val msgId = msgObj.getInt(AppConstants.JsonKeys.JSON_KEY_MESSAGE_ID)
            val msgName = msgObj.getString(AppConstants.JsonKeys.JSON_KEY_HEADER)
            if (msgId == ClimateConstants.MessageIds.FRONT_STATUS || msgId == ClimateConstants.MessageIds.TEMPERATURE_UNITS || msgId == ClimateConstants.MessageIds.POWER_STATUS ||
                msgId == ClimateConstants.MessageIds.AUTO_MODE || msgId == ClimateConstants.MessageIds.BLOWER_SPEED || msgId == ClimateConstants.MessageIds.LOCK_STATUS
            ) {
                // For these ids a missing zone or data key throws before any state changes, so no
                // partial update is applied.
                zoneId = msgObj.getInt(AppConstants.JsonKeys.JSON_KEY_ZONE)
                id = msgId
                value = msgObj.getInt(AppConstants.JsonKeys.JSON_KEY_DATA)
            } else if (msgId == ClimateConstants.MessageIds.AIR_DISTRIBUTION) {
                // The following logic helps to identify if the zone is right zone or not.
                val zoneID = if (Utilities.zoneTwoSharing == AppConstants.HvacControlMode.SHARED) {
                    if (side == AppConstants.SeatSide.RIGHT)
                        AppConstants.JsonKeys.ZONE_RIGHT
                    else
                        msgObj.getInt(AppConstants.JsonKeys.JSON_KEY_ZONE)
                } else {
                    msgObj.getInt(AppConstants.JsonKeys.JSON_KEY_ZONE)
                }

                zoneId = zoneID
                id = msgId
                value = msgObj.getInt(AppConstants.JsonKeys.JSON_KEY_DATA)
            } else if (msgId == ClimateConstants.MessageIds.TEMPERATURE) {
                // The following logic helps to identify if the zone is right zone or not.
                val zoneID = if (Utilities.zoneThreeSharing == AppConstants.HvacControlMode.SHARED) {
                    if (side == AppConstants.SeatSide.RIGHT)
                        AppConstants.JsonKeys.ZONE_RIGHT
                    else
                        msgObj.getInt(AppConstants.JsonKeys.JSON_KEY_ZONE)
                } else {
                    msgObj.getInt(AppConstants.JsonKeys.JSON_KEY_ZONE)
                }

                // Temperature is read as a double, so it goes to its own handler instead of
                // through applyClimateValue, which only takes Int values.
                onTemperatureChanged(msgId, zoneID, msgObj.getDouble(AppConstants.JsonKeys.JSON_KEY_DATA))
                return
            } else if (msgId == ClimateConstants.MessageIds.FIRST_EVENT || msgId == ClimateConstants.MessageIds.SECOND_EVENT || msgId == ClimateConstants.MessageIds.THIRD_EVENT || msgId == ClimateConstants.MessageIds.FOURTH_EVENT) {
                onEvent(msgId, msgObj.getInt(AppConstants.JsonKeys.JSON_KEY_DATA))
                return
            } else if (msgId == ClimateConstants.MessageIds.VEHICLE_CONFIG || msgId == ClimateConstants.MessageIds.AUTH_ERROR) {
                stringValue = msgObj.getString(AppConstants.JsonKeys.JSON_KEY_DATA)
                handleDataMessage(msgId, zoneId, stringValue)
                return
            } else if (msgId == ClimateConstants.MessageIds.VEHICLE_STATUS) {
                stringValue = msgObj.getString(AppConstants.JsonKeys.JSON_KEY_DATA)
                handleDataMessage(msgId, msgObj.getInt(AppConstants.JsonKeys.JSON_KEY_ZONE), stringValue)
                return
            } else if (msgId == ClimateConstants.MessageIds.COMMAND_RESPONSE) {
                // A command response clears a pending command only when its header matches
                // commandHeader(), ignoring case. Other headers are dropped.
                if (msgName.equals(AppLogger.commandHeader(), ignoreCase = true)) {
                    clearPendingCommand(msgId)
                }
                return
            } else {
                // Unknown ids are ignored without logging.
                return
            }

            // Only the first two branches reach this call. Every other branch returns after its
            // own handler.
            applyClimateValue(id, zoneId, value)

        } catch (e: JSONException) {
            AppLogger.Logger.error(logTag, "JSON Exception: " + e.message)
        }

    }



}
