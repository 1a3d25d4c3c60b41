package com.prireto.incar.controller.Seats

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Rect
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.prireto.incar.controller.Activity.BaseActivity
import com.prireto.incar.controller.Authentication.AuthenticationActivity
import com.prireto.incar.controller.Massage.MassageStatus
import com.prireto.incar.controller.R
import com.prireto.incar.controller.command.CommandControl
import com.prireto.incar.controller.command.CommandSender
import com.prireto.incar.controller.utilities.Utilities
import com.prireto.incar.crypto.MessageIds
import com.prireto.incar.crypto.AppLog
import com.prireto.incar.crypto.Logger
import com.prireto.incar.crypto.CentreStatus
import com.prireto.incar.crypto.model.Constants
import com.prireto.incar.crypto.OnOff
import com.prireto.incar.crypto.SeatSide
import org.json.JSONException
import org.json.JSONObject

class SeatsActivity : BaseActivity(), GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private val logTag: String = SeatsActivity::class.java.simpleName
    private var rightPanel: FrameLayout? = null
    private var leftPanel: FrameLayout? = null

    private lateinit var context: Context

    private var seatSide: SeatSide? = null

    private var resources: Resources? = null

    override fun onMessage(type: Int, value: Int, data: String) {
        // Demo mode is entered and the log cleared before openAuthentication, which disconnects
        // and finishes this activity.
        if (type == MessageIds.er3Error) {
            onDemoModeEnter()
            AppLog.clear()
            val title = getString(R.string.er3Title)
            val desc = getString(R.string.er3Desc)
            openAuthentication(title, desc)
        } else if (type == MessageIds.vehicleConfig) {
            Utilities.parseVehicleConfig(data)
            refreshClimateState()
        } else if (type == MessageIds.stringMessage) {
            parseVehicleStatus(value, data)
        } else {
            Logger.log(logTag, "Unhandled case statement")
        }
    }

    override fun onConnected(bundle: Bundle?) {
        MessageSendThread("/message_path", "Hello wearable\n Via the Main Activity").start()

    }

    override fun onConnectionFailed(connectionResult: ConnectionResult) {

    }

    override fun onConnectionSuspended(i: Int) {

    }


    fun openAuthentication(title: String, desc: String) {
        CommandControl.disconnect()
        val intent = Intent(this, AuthenticationActivity::class.java)
        intent.putExtra("TITLE", title)
        intent.putExtra("DESC", desc)
        startActivity(intent)
        // Finishing keeps this screen off the back stack, so it is not reopened after the
        // connection was dropped.
        finish()
    }
    protected fun showDialog(title: String, message: String, button: String, isShowCancel: Boolean) {
        // A dialog shown on a finishing activity has no valid window, so it is skipped.
        if (!isFinishing) {
            Utilities.showOkDialog(this@SeatsActivity, title, message, button, isShowCancel = isShowCancel)
        }
    }

    fun onNotificationReceived(msgObj: JSONObject) {
        Logger.log(logTag, " onNotificationReceived")
        try {
            val messageType = msgObj.getInt(Constants.typeKey)
            // The header is read before any type is checked, so a message without it is dropped
            // for every type, not only for the timeout.
            val header = msgObj.getString(Constants.JSON_KEY_HEADER)
            if (messageType == MessageIds.centreStatus) {
                val result = msgObj.getInt(Constants.JSON_KEY_DATA)
                // Only a data value of exactly 5 marks the centre as deployed. Any other value,
                // including an unexpected one, falls back to STOWED.
                if (result != 5) {
                    centreStatus = CentreStatus.STOWED
                } else {
                    centreStatus = CentreStatus.DEPLOYED
                }
                Logger.log(logTag, "1037 : centreStatus  = " + centreStatus)
                updateSeatBackground()
                Logger.log(logTag, "1037 : refreshing UI")
                refreshUi()
            } else if (messageType == MessageIds.massageOn || messageType == MessageIds.seatHeatLeft ||
                    messageType == MessageIds.seatHeatRight || messageType == MessageIds.seatVentLeft ||
                    messageType == MessageIds.seatVentRight || messageType == MessageIds.massageZone ||
                    messageType == MessageIds.massageIntensity || messageType == MessageIds.massageProgram ||
                    messageType == MessageIds.backHeat || messageType == MessageIds.calfHeat ||
                    messageType == MessageIds.armrestHeat || messageType == MessageIds.pocketHeat) {
                val value = msgObj.getInt(Constants.JSON_KEY_DATA)
                val data = msgObj.getInt(Constants.valueKey)

                updateSeatStatus(messageType, data, value)
            } else if (messageType == MessageIds.seatPowerLevel || messageType == MessageIds.seatPosition ||
                    messageType == MessageIds.seatConfig || messageType == MessageIds.seatSideChange) {

                val value = msgObj.getInt(Constants.JSON_KEY_DATA)
                handleEvent(messageType, value)
            } else if (messageType == MessageIds.vehicleConfig || messageType == MessageIds.er3Error) {
                // These types carry only a string payload, so 0 is passed as the value.
                val string = msgObj.getString(Constants.JSON_KEY_DATA)
                onMessage(messageType, 0, string)
            } else if (messageType == MessageIds.stringMessage) {
                val string = msgObj.getString(Constants.JSON_KEY_DATA)
                val data = msgObj.getInt(Constants.valueKey)
                onMessage(messageType, data, string)
            } else if (messageType == MessageIds.seatTimeout && header.equals(AppLog.header, ignoreCase = true)) {
                onCommandTimeout(messageType)
            }
        } catch (e: JSONException) {
            Logger.log(logTag, "JSON Exception: " + e.message)
        }

    }

    override fun showMessage(text: String) {
        demoModeText?.let {
            it.text = text
            Utilities.expand(it)
            // Hide the message again once the display delay has passed
            demoModeText?.postDelayed({
                Utilities.collapse(demoModeText!!)
            }, Constants.delayMillis)
        }
        // This runs even when there is no demo text view.
        initSeats()
    }

    private var leftMassage: MassageStatus? = null
    private var rightMassage: MassageStatus? = null

    private var rightSeatPower: OnOff? = null
    var leftLevel: Int = 0
    var rightLevel: Int = 0

    lateinit var back: Rect
    lateinit var backCoolArea: Rect
    lateinit var armrestBounds: Rect
    lateinit var backBounds: Rect
    lateinit var armrest: Rect
    lateinit var frameBounds: Rect

    private var centreStatus: CentreStatus? = null

    fun applyMassageProgram(index: Int) {
        // If no side is set, the selection is ignored. The massage status for the chosen side must
        // already exist.
        if (seatSide == SeatSide.LEFT) {
            val leftStatus = leftMassage!!
            // An unchanged program sends nothing, so repeated selections send no duplicate
            // commands.
            if (leftStatus.program == index) return
            // The index must lie within the dropdown array, or the lookup throws.
            programText!!.text = "${resources!!.getStringArray(R.array.massage_program_dropdown)[index]}  ${resources!!.getString(R.string.dropdown)}"
            leftStatus.program = index
            // The index is zero-based, but the command is one-based: selecting index 0 sends 1.
            CommandSender.sendIntCommand(context, MessageIds.massageProgram, Constants.seatHeatLeftKey, index + 1)
        } else if (seatSide == SeatSide.RIGHT) {
            val rightStatus = rightMassage!!
            if (rightStatus.program == index) return
            programText!!.text = "${resources!!.getStringArray(R.array.massage_program_dropdown)[index]}  ${resources!!.getString(R.string.dropdown)}"
            rightStatus.program = index
            CommandSender.sendIntCommand(context, MessageIds.massageProgram, Constants.seatHeatRightKey, index + 1)
        }
    }

    private var demoModeText: TextView? = null

    private var programText: TextView? = null

    fun selectMassageProgram(index: Int) {
        if (seatSide == SeatSide.LEFT) {
            leftMassage!!.apply {
                if (zone != index) {
                    setZoneIcon(index)
                    // The command is sent only on a change, and it is one-based: index 2 sends 3.
                    CommandSender.sendIntCommand(context, MessageIds.massageZone, Constants.seatHeatLeftKey, index + 1)
                }
            }
            // The zone is stored even when it is unchanged. This is harmless, since it is then the
            // same value.
            leftMassage!!.zone = index
        } else if (seatSide == SeatSide.RIGHT) {
            rightMassage!!.apply {
                if (zone != index) {
                    setZoneIcon(index)
                    CommandSender.sendIntCommand(context, MessageIds.massageZone, Constants.seatHeatRightKey, index + 1)
                }
            }
            rightMassage!!.zone = index
        }
    }

}
