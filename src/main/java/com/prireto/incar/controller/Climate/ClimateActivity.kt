package com.prireto.incar.controller.Climate

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.Status
import com.google.android.gms.wearable.MessageApi
import com.google.android.gms.wearable.Wearable
import com.prireto.incar.controller.Activity.BaseActivity
import com.prireto.incar.controller.Authentication.AuthenticationActivity
import com.prireto.incar.controller.R
import com.prireto.incar.controller.command.CommandControl
import com.prireto.incar.controller.command.CommandSender
import com.prireto.incar.controller.command.IntPair
import com.prireto.incar.controller.utilities.Utilities
import com.prireto.incar.crypto.ClimateConstants.MessageIds
import com.prireto.incar.crypto.AppConstants.AirflowMode
import com.prireto.incar.crypto.AppConstants.HvacControlMode
import com.prireto.incar.crypto.AppConstants.JsonKeys
import com.prireto.incar.crypto.AppConstants
import com.prireto.incar.crypto.AppConstants.EventType
import com.prireto.incar.crypto.AppConstants.ScreenId
import com.prireto.incar.crypto.AppConstants.SeatSide
import com.prireto.incar.crypto.ClimateConstants
import com.prireto.incar.crypto.AppConstants.IgnitionState
import com.prireto.incar.crypto.AppConstants.TemperatureUnit
import com.prireto.incar.crypto.PreferenceStore
import com.prireto.incar.crypto.PreferenceStore.AppLogger.INSTANCE as Logger
import org.json.JSONException
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

// Climate control screen for the left and right front zones.
class ClimateActivity : BaseActivity(), GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private val logTag: String = ClimateActivity::class.java.simpleName
    /**
     * Wearable client built in onCreate and null until then. onStart connects it, onStop
     * disconnects it, and MessageSender reads it through getClient once onConnected fires.
     */
    private var apiClient: GoogleApiClient? = null
    /**
     * Set to this activity in onCreate and again in onResume. The CommandSender command calls and
     * every ContextCompat lookup read it, so it must be assigned before any click handler or
     * refreshZones runs.
     */
    private lateinit var context: Context
    //zone properties
    /**
     * driverZoneSnapshot always mirrors driverZone and passengerZoneSnapshot always mirrors passengerZone, so
     * every update must copy into both. Missing one leaves that mirror stale.
     *
     * refreshZones reads only the zone for the current side, but that zone must be assigned before
     * the first draw, or lateinit access throws UninitializedPropertyAccessException.
     */
    private lateinit var driverZone: ClimateSettings
    private lateinit var passengerZone: ClimateSettings

    /**
     * The snapshots hold the last state the vehicle reported. Incoming messages write them and
     * user actions do not, and handleWaitingCommand copies from them back into the live zones when
     * a command goes unanswered.
     */
    private lateinit var driverZoneSnapshot: ClimateSettings
    private lateinit var passengerZoneSnapshot: ClimateSettings
    //touch
    private var unavailableFrame: FrameLayout? = null
    /**
     * The three overlay frames are nullable because setUpViews looks them up only after onCreate
     * has already called initClimates, which reaches them through the ?. operator. applyPanelState
     * and enableControls dereference them with !!, and both are reached only through refreshZones,
     * whose first run comes after the lookups.
     */
    private var lockedFrame: FrameLayout? = null
    private var frontOffFrame: FrameLayout? = null
    /**
     * Zone currently drawn. It starts as RIGHT, is set from the stored seat side in setUpViews, is
     * forced to RIGHT in demo mode and is changed by FlingListener. The touch listener, the
     * buttons and refreshZones all branch on it, and onDemoModeEnter stores it as KEY_ZONE.
     */
    private var side = SeatSide.RIGHT
    // Touches on the face and foot images go to the gesture detector
    // A tap on the upper or lower part of the active zone toggles its face or foot vent;
    // in shared mode the other zone follows.
    private val touchListener = View.OnTouchListener { v, event ->
        if (gestureDetector.onTouchEvent(event)) {
            // Each event goes to gestureDetector first. When it reports the event handled, which
            // on ACTION_UP happens when FlingListener accepts a fling, the listener returns here
            // and the tap logic below is skipped, so one gesture does not both switch side and
            // toggle a vent.
            true
        }
        else {
            // Only ACTION_UP acts. Down and move events fall through, and the listener still
            // returns true at the end, which keeps the view receiving the rest of the gesture.
            when (event.action) {
                MotionEvent.ACTION_UP -> {
                    // Coordinates are relative to the touched view, faceImage or footImage, and
                    // both bands below are fractions of that view's own width and height.
                    val touchX = event.x.toInt()
                    val touchY = event.y.toInt()
                    val screenWidth = v.width
                    val screenHeight = v.height
                    // Passenger branch. In SHARED zone-two mode the driver zone is changed as well
                    // and vent commands go to positionLeft. In INDEPENDENT mode they go to
                    // positionRight. In any other mode the local model still changes but no vent
                    // command is sent.
                    if (side == SeatSide.RIGHT) {
                        // An unpowered zone ignores taps, but refreshZones still runs at the end.
                        if (passengerZone.isPowered) {
                            // Top band: full width, 15% to 45% of the height. Example: a height of
                            // 400 gives y from 60 up to 180. Rect.contains excludes the bottom
                            // edge, so y 180 falls in the bottom band, which runs from 180 up to
                            // 300. Taps above 60 or at 300 and below hit neither band.
                            val topRect =
                                Rect(
                                    0,
                                    (screenHeight * 0.15).toInt(),
                                    screenWidth,
                                    (screenHeight * 0.45).toInt()
                                )
                            val bottomRect =
                                Rect(
                                    0,
                                    (screenHeight * 0.45).toInt(),
                                    screenWidth,
                                    (screenHeight * 0.75).toInt()
                                )
                            // Upper-tap cycle for the passenger: FOOT becomes FOOTFACE and AUTO
                            // becomes FACE, both sending face vent on; FOOTFACE becomes FOOT with
                            // face vent off; FACE puts the zone back into auto. Each manual step
                            // first clears auto mode through setPassengerAuto(false).
                            if (topRect.contains(touchX, touchY)) {
                                if (passengerZone.airDistribution != AirflowMode.FACE) {
                                    if (passengerZone.airDistribution == AirflowMode.FOOT ) {
                                        setPassengerAuto(false)
                                        passengerZone.airDistribution = AirflowMode.FOOTFACE
                                        if (Utilities.zoneTwoSharing == HvacControlMode.SHARED) {
                                            setDriverAuto(false)
                                            driverZone.airDistribution = AirflowMode.FOOTFACE
                                            // In shared mode the face-vent command is addressed to
                                            // positionLeft even though the passenger side was
                                            // tapped.
                                            CommandSender.sendIntCommand(context, MessageIds.ventOn(), JsonKeys.positionLeft(), JsonKeys.faceVent())
                                        }
                                        else if (Utilities.zoneTwoSharing == HvacControlMode.INDEPENDENT) {
                                            // Independent mode addresses only the passenger
                                            // position, and the driver zone is left as it is.
                                            CommandSender.sendIntCommand(context, MessageIds.ventOn(), JsonKeys.positionRight(), JsonKeys.faceVent())
                                        }
                                    }
                                    else if (passengerZone.airDistribution == AirflowMode.FOOTFACE) {
                                        setPassengerAuto(false)
                                        // Dropping the face vent from FOOTFACE leaves only the
                                        // foot vent, so a second top tap would add it back.
                                        passengerZone.airDistribution = AirflowMode.FOOT
                                        if (Utilities.zoneTwoSharing == HvacControlMode.SHARED) {
                                            setDriverAuto(false)
                                            driverZone.airDistribution = AirflowMode.FOOT
                                            CommandSender.sendIntCommand(context, MessageIds.ventOff(), JsonKeys.positionLeft(), JsonKeys.faceVent())
                                        }
                                        else if (Utilities.zoneTwoSharing == HvacControlMode.INDEPENDENT) {
                                            CommandSender.sendIntCommand(context, MessageIds.ventOff(), JsonKeys.positionRight(), JsonKeys.faceVent())
                                        }
                                    }
                                    else if (passengerZone.airDistribution == AirflowMode.AUTO) {
                                        setPassengerAuto(false)
                                        // From AUTO a top tap selects the face vent alone.
                                        passengerZone.airDistribution = AirflowMode.FACE
                                        if (Utilities.zoneTwoSharing == HvacControlMode.SHARED) {
                                            setDriverAuto(false)
                                            driverZone.airDistribution = AirflowMode.FACE
                                            CommandSender.sendIntCommand(context, MessageIds.ventOn(), JsonKeys.positionLeft(), JsonKeys.faceVent())
                                        }
                                        else if (Utilities.zoneTwoSharing == HvacControlMode.INDEPENDENT) {
                                            CommandSender.sendIntCommand(context, MessageIds.ventOn(), JsonKeys.positionRight(), JsonKeys.faceVent())
                                        }
                                    }
                                } else {
                                    // A top tap while only FACE is active returns the zone to
                                    // auto. setPassengerAuto(true) sets airDistribution to AUTO
                                    // only when auto mode was off; if the flag was already on, the
                                    // airflow stays FACE.
                                    setPassengerAuto(true)
                                    if (Utilities.zoneTwoSharing == HvacControlMode.SHARED) {
                                        // setDriverAuto(true) can send an AUTO_MODE command for
                                        // positionLeft, in addition to the face-vent-off command
                                        // below.
                                        setDriverAuto(true)
                                        CommandSender.sendIntCommand(context, MessageIds.ventOff(), JsonKeys.positionLeft(), JsonKeys.faceVent())
                                    } else if (Utilities.zoneTwoSharing == HvacControlMode.INDEPENDENT) {
                                        CommandSender.sendIntCommand(context, MessageIds.ventOff(), JsonKeys.positionRight(), JsonKeys.faceVent())
                                    }
                                }
                            } else if (bottomRect.contains(touchX, touchY)) {
                                // Lower-tap cycle for the passenger: AUTO becomes FOOT and FACE
                                // becomes FOOTFACE, both sending foot vent on; FOOTFACE becomes
                                // FACE with foot vent off; FOOT puts the zone back into auto.
                                if (passengerZone.airDistribution != AirflowMode.FACE) {
                                    if (passengerZone.airDistribution == AirflowMode.FOOT ) {
                                        // Removing the only active vent goes back to auto, the
                                        // same way a top tap on FACE does.
                                        setPassengerAuto(true)
                                        if (Utilities.zoneTwoSharing == HvacControlMode.SHARED) {
                                            setDriverAuto(true)
                                            CommandSender.sendIntCommand(context, MessageIds.ventOff(), JsonKeys.positionLeft(), JsonKeys.footVent())
                                        } else if (Utilities.zoneTwoSharing == HvacControlMode.INDEPENDENT) {
                                            CommandSender.sendIntCommand(context, MessageIds.ventOff(), JsonKeys.positionRight(), JsonKeys.footVent())
                                        }
                                    }
                                    else if (passengerZone.airDistribution == AirflowMode.FOOTFACE) {
                                        setPassengerAuto(false)
                                        // Example: FOOTFACE with a bottom tap leaves FACE, and a
                                        // shared driver zone becomes FACE too.
                                        passengerZone.airDistribution = AirflowMode.FACE
                                        if (Utilities.zoneTwoSharing == HvacControlMode.SHARED) {
                                            setDriverAuto(false)
                                            driverZone.airDistribution = AirflowMode.FACE
                                            CommandSender.sendIntCommand(context, MessageIds.ventOff(), JsonKeys.positionLeft(), JsonKeys.footVent())
                                        }
                                        else if (Utilities.zoneTwoSharing == HvacControlMode.INDEPENDENT) {
                                            CommandSender.sendIntCommand(context, MessageIds.ventOff(), JsonKeys.positionRight(), JsonKeys.footVent())
                                        }
                                    }
                                    else if (passengerZone.airDistribution == AirflowMode.AUTO) {
                                        setPassengerAuto(false)
                                        // From AUTO a bottom tap selects the foot vent alone.
                                        passengerZone.airDistribution = AirflowMode.FOOT
                                        if (Utilities.zoneTwoSharing == HvacControlMode.SHARED) {
                                            setDriverAuto(false)
                                            driverZone.airDistribution = AirflowMode.FOOT
                                            CommandSender.sendIntCommand(context, MessageIds.ventOn(), JsonKeys.positionLeft(), JsonKeys.footVent())
                                        }
                                        else if (Utilities.zoneTwoSharing == HvacControlMode.INDEPENDENT) {
                                            CommandSender.sendIntCommand(context, MessageIds.ventOn(), JsonKeys.positionRight(), JsonKeys.footVent())
                                        }
                                    }
                                } else {
                                    // FACE lands in this else because the test above excludes only
                                    // FACE. A bottom tap adds the foot vent, so the zone becomes
                                    // FOOTFACE.
                                    setPassengerAuto(false)
                                    passengerZone.airDistribution = AirflowMode.FOOTFACE
                                    if (Utilities.zoneTwoSharing == HvacControlMode.SHARED) {
                                        setDriverAuto(false)
                                        driverZone.airDistribution = AirflowMode.FOOTFACE
                                        CommandSender.sendIntCommand(context, MessageIds.ventOn(), JsonKeys.positionLeft(), JsonKeys.footVent())
                                    }
                                    else if (Utilities.zoneTwoSharing == HvacControlMode.INDEPENDENT) {
                                        CommandSender.sendIntCommand(context, MessageIds.ventOn(), JsonKeys.positionRight(), JsonKeys.footVent())
                                    }
                                }
                            }
                        }
                    }
                    else if (side == SeatSide.LEFT) {
                        // Driver branch with the same transitions as the passenger side. Its vent
                        // commands target positionLeft whatever the sharing mode, and in SHARED
                        // zone-two mode the passenger zone follows.
                        if (driverZone.isPowered) {
                            val topRect =
                                Rect(
                                    0,
                                    (screenHeight * 0.15).toInt(),
                                    screenWidth,
                                    (screenHeight * 0.45).toInt()
                                )
                            val bottomRect =
                                Rect(
                                    0,
                                    (screenHeight * 0.45).toInt(),
                                    screenWidth,
                                    (screenHeight * 0.75).toInt()
                                )
                            // Each driver branch first sets the auto flag, then mirrors the
                            // passenger zone in shared mode, then sends one face-vent command.
                            if (topRect.contains(touchX, touchY)) {
                                if (driverZone.airDistribution == AirflowMode.FACE) {
                                    // setDriverAuto(true) can send AUTO_MODE on, so a FACE tap can
                                    // produce two commands: auto on, then face vent off.
                                    setDriverAuto(true)
                                    if (Utilities.zoneTwoSharing == HvacControlMode.SHARED) {
                                        setPassengerAuto(true)
                                    }
                                    // Unlike the passenger side, this command is sent in every
                                    // sharing mode.
                                    CommandSender.sendIntCommand(context, MessageIds.ventOff(), JsonKeys.positionLeft(), JsonKeys.faceVent())
                                } else if (driverZone.airDistribution == AirflowMode.FOOT) {
                                    // Example: FOOT plus a top tap gives FOOTFACE and sends face
                                    // vent on for positionLeft.
                                    setDriverAuto(false)
                                    driverZone.airDistribution = AirflowMode.FOOTFACE
                                    if (Utilities.zoneTwoSharing == HvacControlMode.SHARED) {
                                        setPassengerAuto(false)
                                        passengerZone.airDistribution = AirflowMode.FOOTFACE
                                    }
                                    CommandSender.sendIntCommand(context, MessageIds.ventOn(), JsonKeys.positionLeft(), JsonKeys.faceVent())
                                }
                                else if (driverZone.airDistribution == AirflowMode.FOOTFACE) {
                                    setDriverAuto(false)
                                    driverZone.airDistribution = AirflowMode.FOOT
                                    if (Utilities.zoneTwoSharing == HvacControlMode.SHARED) {
                                        setPassengerAuto(false)
                                        passengerZone.airDistribution = AirflowMode.FOOT
                                    }
                                    CommandSender.sendIntCommand(context, MessageIds.ventOff(), JsonKeys.positionLeft(), JsonKeys.faceVent())
                                }
                                else if (driverZone.airDistribution == AirflowMode.AUTO) {
                                    setDriverAuto(false)
                                    driverZone.airDistribution = AirflowMode.FACE
                                    if (Utilities.zoneTwoSharing == HvacControlMode.SHARED) {
                                        setPassengerAuto(false)
                                        passengerZone.airDistribution = AirflowMode.FACE
                                    }
                                    CommandSender.sendIntCommand(context, MessageIds.ventOn(), JsonKeys.positionLeft(), JsonKeys.faceVent())
                                }
                            }
                            else if (bottomRect.contains(touchX, touchY)) {
                                // Lower tap on the driver zone: FACE and AUTO turn the foot vent
                                // on, giving FOOTFACE and FOOT; FOOTFACE turns it off, giving
                                // FACE; FOOT goes back to auto.
                                if (driverZone.airDistribution == AirflowMode.FACE) {
                                    setDriverAuto(false)
                                    driverZone.airDistribution = AirflowMode.FOOTFACE
                                    if (Utilities.zoneTwoSharing == HvacControlMode.SHARED) {
                                        setPassengerAuto(false)
                                        passengerZone.airDistribution = AirflowMode.FOOTFACE
                                    }
                                    CommandSender.sendIntCommand(context, MessageIds.ventOn(), JsonKeys.positionLeft(), JsonKeys.footVent())
                                } else if (driverZone.airDistribution == AirflowMode.FOOT) {
                                    // The foot-only zone returns to auto, and in shared mode the
                                    // passenger's auto flag is set the same way.
                                    setDriverAuto(true)
                                    if (Utilities.zoneTwoSharing == HvacControlMode.SHARED) {
                                        setPassengerAuto(true)
                                    }
                                    CommandSender.sendIntCommand(context, MessageIds.ventOff(), JsonKeys.positionLeft(), JsonKeys.footVent())
                                }
                                else if (driverZone.airDistribution == AirflowMode.FOOTFACE) {
                                    setDriverAuto(false)
                                    driverZone.airDistribution = AirflowMode.FACE
                                    if (Utilities.zoneTwoSharing == HvacControlMode.SHARED) {
                                        setPassengerAuto(false)
                                        passengerZone.airDistribution = AirflowMode.FACE
                                    }
                                    CommandSender.sendIntCommand(context, MessageIds.ventOff(), JsonKeys.positionLeft(), JsonKeys.footVent())
                                }
                                else if (driverZone.airDistribution == AirflowMode.AUTO) {
                                    setDriverAuto(false)
                                    driverZone.airDistribution = AirflowMode.FOOT
                                    if (Utilities.zoneTwoSharing == HvacControlMode.SHARED) {
                                        setPassengerAuto(false)
                                        passengerZone.airDistribution = AirflowMode.FOOT
                                    }
                                    CommandSender.sendIntCommand(context, MessageIds.ventOn(), JsonKeys.positionLeft(), JsonKeys.footVent())
                                }
                            }
                        }
                    }

                    // Runs on every ACTION_UP, including taps outside both bands or on an
                    // unpowered zone, so the screen is redrawn from the zone models even when
                    // nothing changed.
                    refreshZones()
                }
            }
            // Returning true for every event consumes the touch, so the images' own onTouchEvent
            // is not called.
            true
        }
    }

    // UI Widgets
    //values
    private lateinit var tempControls: RelativeLayout

    //front view
    private lateinit var leftSeat: ImageView
    private lateinit var rightSeat: ImageView
    private lateinit var driverTemp: TextView
    private lateinit var passengerTemp: TextView
    private lateinit var chairOne: ImageView
    private lateinit var chairTwo: ImageView
    private lateinit var fanUpButton: ImageView
    private lateinit var powerIcon: ImageView
    /**
     * Looked up first in setUpViews so the demo banner can be shown before the other views exist;
     * showMessage checks it for null.
     */
    private var demoMode: TextView? = null

    //side view
    private lateinit var faceWaveImage: ImageView

    //top view
    private lateinit var faceImage: ImageView
    private lateinit var recircIcon: ImageView

    //alerts
    private lateinit var climateOff: TextView

    /**
     * Full-screen background. refreshZones swaps it among the left and right, on and off
     * drawables, and onDestroy clears its callback.
     */
    private lateinit var backgroundImage: ImageView
    /**
     * Lateinit: reading it before setUpViews assigns it throws
     * UninitializedPropertyAccessException. Its only listener is a FlingListener.
     */
    private lateinit var gestureDetector: GestureDetector

    //bottom view
    private lateinit var fanControls: RelativeLayout
    /**
     * fanSpeedText and tempText are nullable, while the other widgets are lateinit.
     * refreshZones dereferences fanSpeedText with !! in both the auto and manual branches, so it
     * must be set before a powered zone is drawn. tempText is null-checked, and the
     * temperature step is skipped without it.
     */
    private var fanSpeedText: TextView? = null
    private var tempText: TextView? = null

    /**
     * As refreshZones uses them, faceImage shows the upper silhouette, footImage the lower
     * silhouette, faceWaveImage the upper airflow wave and footWaveImage the lower wave.
     */
    private lateinit var footImage: ImageView
    private lateinit var footWaveImage: ImageView
    private lateinit var tempUpButton: ImageView
    private lateinit var tempDownButton: ImageView
    /**
     * Its background shows the mode: refreshZones paints it green when the shown zone is in auto
     * and sets the shape drawable otherwise.
     */
    private lateinit var autoButton: TextView
    private lateinit var fanDownButton: ImageView


    // Manage the UI state of the activity
    private enum class ClimateState {
        Unavailable,    // Climate settings are not available (control mode not supported, configuration 211 or ignition not on)
        Locked,         // Climate settings are locked
        FrontOff        // Climate settings are available but the front section is switched off
    }

    /**
     * Parses one status record for zoneId into the matching zone model, then rebuilds both
     * snapshots, logs both zones and redraws. Because the snapshots are rebuilt from the live
     * zones, any local change not yet confirmed is also copied into them.
     */
    private fun handleVehicleStatus(zoneId: Int, status: String) {
        Logger.debug(logTag, "VEHICLE STATUS: $zoneId: $status")
        // The regex splits on either ',' or '|', so mixed separators parse alike. Example: "a,b|c"
        // gives three tokens.
        val tokens: List<String> = status.split(",|\\|".toRegex())
        val count: Int = tokens.size
        // A record without any separator yields one token and is ignored, with no snapshot rebuild
        // or redraw. For ZONE_LEFT or ZONE_RIGHT the code reads up to index 20, so such a record
        // needs at least 21 tokens. Indexes 0 to 9 and 15 are never read.
        if (count != 1) {
            when (zoneId) {
                JsonKeys.ZONE_LEFT -> {
                    // Flags compare with the exact string "1"; any other text, including "1" with
                    // surrounding spaces, reads as false.
                    driverZone!!.front = tokens[10] == "1"
                    // Power comes from its own token only when zone one is INDEPENDENT. In every
                    // other mode it follows the front flag, so a record with front 0 also shows
                    // the zone as off.
                    if (Utilities.zoneOneSharing == HvacControlMode.INDEPENDENT) {
                        driverZone!!.setPowered(tokens[11] == "1")
                    } else {
                        driverZone!!.setPowered(driverZone!!.front)
                    }
                    driverZone!!.setAutoMode(tokens[12] == "1")
                    // Airflow codes 0 to 3 map to AUTO, FOOT, FACE and FOOTFACE; any other integer
                    // keeps the previous mode. A token that is not a number throws
                    // NumberFormatException, which this method does not catch.
                    when (tokens[13].toInt()) {
                        0 -> driverZone!!.airDistribution = AirflowMode.AUTO
                        1 -> driverZone!!.airDistribution = AirflowMode.FOOT
                        2 -> driverZone!!.airDistribution = AirflowMode.FACE
                        3 -> driverZone!!.airDistribution = AirflowMode.FOOTFACE
                    }
                    // Blower speed is stored without a range check; refreshZones draws speed
                    // images only for 0 to 7.
                    driverZone!!.blowerSpeed = tokens[14].toInt()
                    // Unit code 0 is Celsius and 1 Fahrenheit; any other code keeps the current
                    // unit.
                    when (tokens[16].toInt()) {
                        0 -> driverZone!!.tempUnits = TemperatureUnit.CENTIGRADE
                        1 -> driverZone!!.tempUnits = TemperatureUnit.FARENHEIGHT
                    }
                    driverZone!!.maxTemp = tokens[17].toDouble()
                    driverZone!!.setMinTemp(tokens[18].toDouble())
                    driverZone!!.setTemperature(tokens[19].toDouble())
                    driverZone!!.locked = tokens[20] == "1"
                }
                JsonKeys.ZONE_RIGHT -> {
                    passengerZone!!.front = tokens[10] == "1"
                    if (Utilities.zoneOneSharing == HvacControlMode.INDEPENDENT) {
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
                    }
                    passengerZone!!.blowerSpeed = tokens[14].toInt()
                    when (tokens[16].toInt()) {
                        0 -> passengerZone!!.tempUnits = TemperatureUnit.CENTIGRADE
                        1 -> passengerZone!!.tempUnits = TemperatureUnit.FARENHEIGHT
                    }
                    passengerZone!!.maxTemp = tokens[17].toDouble()
                    passengerZone!!.setMinTemp(tokens[18].toDouble())
                    passengerZone!!.setTemperature(tokens[19].toDouble())
                    passengerZone!!.locked = tokens[20] == "1"
                }
            }
            // Ignition is optional and is read only when index 24 exists, so at least 25
            // tokens. Codes other than 6 and 7 map to Notused. This runs for any zoneId,
            // not only 1 or 2.
            if (tokens.size > 24) {
                val ignitionState: Int = tokens[24].toInt()
                Utilities.ignitionState = when (ignitionState) {
                    6 -> IgnitionState.IgnitionOn_2
                    7 -> IgnitionState.Running_2
                    else -> IgnitionState.Notused
                }
            }
            Logger.debug(logTag, "Vehicle Status parsed")

            // Snapshots are built after parsing, so they reflect this message. A zoneId
            // other than 1 or 2 still rebuilds them from the unchanged zones.
            driverZoneSnapshot = ClimateSettings(driverZone!!)
            passengerZoneSnapshot = ClimateSettings(passengerZone!!)
            logClimates()
            refreshOnUiThread()
        }
    }

    /**
     * Detaches the background drawable's callback from view and, for a ViewGroup, recurses into
     * each child before removing them all. The children are visited before removeAllViews because
     * after it getChildAt would no longer reach them. For a plain view, only the background
     * callback is cleared.
     */
    private fun clearViewTree(view: View) {
        val background: Drawable? = view.background
        if (background != null) {
            // clear the callback
            background.callback = null
        }
        if (view is ViewGroup) {
            val group = view
            // With no children lastChildIndex is -1, and 0..-1 is an empty range, so the loop body
            // never runs.
            val lastChildIndex: Int = group.childCount - 1
            for (childIndex in 0..lastChildIndex) {
                clearViewTree(group.getChildAt(childIndex))
            }
            group.removeAllViews()
        }
    }

    /**
     * Locks the panel for climateState. It disables every control that enableControls enables,
     * then shows the frame for that state, raises it above its siblings and hides the other two
     * frames. The controls stay on screen underneath; they are only disabled.
     */
    private fun applyPanelState(climateState: ClimateState) {
        powerIcon!!.isEnabled = false
        climateOff!!.isEnabled = false

        faceImage!!.isEnabled = false
        footImage!!.isEnabled = false
        faceWaveImage!!.isEnabled = false
        footWaveImage!!.isEnabled = false
        autoButton!!.isEnabled = false

        tempUpButton!!.isEnabled = false

        tempDownButton!!.isEnabled = false
        fanUpButton!!.isEnabled = false
        fanDownButton!!.isEnabled = false

        // fanSpeedText and tempText are dereferenced with !!, so this may run only after
        // setUpViews has looked them up.
        fanSpeedText!!.isEnabled = false
        tempText!!.isEnabled = false

        val targetFrame: FrameLayout
        val keepFrame: FrameLayout
        val firstGone: FrameLayout
        val secondGone: FrameLayout
        // Each state shows its own frame; the other two frames are hidden.
        if (climateState != ClimateState.FrontOff) {
            if (climateState != ClimateState.Locked) {
                if (climateState != ClimateState.Unavailable) {
                    return
                }
                targetFrame = unavailableFrame!!
                keepFrame = targetFrame
                firstGone = frontOffFrame!!
                secondGone = lockedFrame!!
            } else {
                targetFrame = lockedFrame!!
                keepFrame = targetFrame
                firstGone = unavailableFrame!!
                secondGone = frontOffFrame!!
            }
        } else {
            targetFrame = frontOffFrame!!
            keepFrame = targetFrame
            firstGone = unavailableFrame!!
            secondGone = lockedFrame!!
        }
        targetFrame.visibility = View.VISIBLE
        // bringToFront moves the frame to the end of its parent's child list, so it draws over the
        // controls it covers.
        keepFrame.bringToFront()
        firstGone.visibility = View.GONE
        secondGone.visibility = View.GONE
    }

    /**
     * Changes the driver's auto flag only when it differs from enable, so repeated calls send
     * nothing. Turning auto on also sets airDistribution to AUTO and sends AUTO_MODE on for
     * positionLeft. Turning it off sends AUTO_MODE off and leaves airDistribution as it was.
     */
    private fun setDriverAuto(enable: Boolean) {
        if (enable && !driverZone!!.isAutoMode) {
            driverZone!!.setAutoMode(true)
            driverZone!!.airDistribution = AirflowMode.AUTO
            CommandSender.sendIntCommand(context, MessageIds.AUTO_MODE, JsonKeys.positionLeft(), JsonKeys.switchOn())
            return
        }
        // Reached only when enable is false or auto was already on; a false request while auto is
        // off does nothing.
        if (!enable && driverZone!!.isAutoMode) {
            driverZone!!.setAutoMode(false)
            CommandSender.sendIntCommand(context, MessageIds.AUTO_MODE, JsonKeys.positionLeft(), JsonKeys.switchOff())
        }
    }

    /**
     * Same flag and airflow changes as setDriverAuto, applied to the passenger model only; no
     * command is sent from here.
     */
    private fun setPassengerAuto(enable: Boolean) {
        if (enable && !passengerZone!!.isAutoMode) {
            passengerZone!!.setAutoMode(true)
            passengerZone!!.airDistribution = AirflowMode.AUTO
        } else if (!enable && passengerZone!!.isAutoMode) {
            passengerZone!!.setAutoMode(false)
        }
    }

    /**
     * Reverses applyPanelState: it enables the same thirteen controls and hides all three overlay
     * frames. refreshZones calls it in demo mode or when the vehicle state allows control, and in
     * shared zone-one mode refreshZones disables the fan buttons again right after.
     */
    private fun enableControls() {
        powerIcon!!.isEnabled = true
        climateOff!!.isEnabled = true
        faceImage!!.isEnabled = true
        footImage!!.isEnabled = true
        faceWaveImage!!.isEnabled = true
        footWaveImage!!.isEnabled = true
        autoButton!!.isEnabled = true
        tempUpButton!!.isEnabled = true
        tempDownButton!!.isEnabled = true
        fanUpButton!!.isEnabled = true
        fanDownButton!!.isEnabled = true
        fanSpeedText!!.isEnabled = true
        tempText!!.isEnabled = true
        // Hiding all three frames removes any overlay left by an earlier applyPanelState.
        unavailableFrame!!.visibility = View.GONE
        lockedFrame!!.visibility = View.GONE
        frontOffFrame!!.visibility = View.GONE
    }

    // -----------------
    // Update UI Widgets
    // -----------------
    private fun refreshZones() {

        Logger.log(logTag, "drawClimate")

        // The right side draws passengerZone; the else branch draws driverZone with the left-hand
        // drawables. The two branches follow the same steps, then each decides availability for
        // its own zone.
        if (side == AppConstants.SeatSide.RIGHT) {

            // If climate power is off, we can display the appropriate right passenger 'off' panel
            if (!passengerZone.isPowered) {
                // Unpowered: the off background, off power icon and off silhouettes are shown, and
                // the controls below are hidden.
                backgroundImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.bg_right_climate_off))
                powerIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_off))
                faceImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_silhouette_upper_off))
                footImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_silhouette_lower_off))

                // The wave overlays use INVISIBLE and keep their layout space, while the auto
                // button and the temperature and fan rows use GONE.
                faceWaveImage.visibility = View.INVISIBLE
                footWaveImage.visibility = View.INVISIBLE
                climateOff.text = getString(R.string.climateOff)
                climateOff.visibility = View.VISIBLE
                autoButton.visibility = View.GONE
                tempControls.visibility = View.GONE
                fanControls.visibility = View.GONE

            } else {

                // Powered: the on background is restored and every element the off branch hid is
                // made visible again, since an earlier draw may have hidden it.
                backgroundImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.right_bg_climate))
                powerIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_on))
                climateOff.visibility = View.GONE
                autoButton.visibility = View.VISIBLE
                faceWaveImage.visibility = View.VISIBLE
                footWaveImage.visibility = View.VISIBLE
                tempControls.visibility = View.VISIBLE
                fanControls.visibility = View.VISIBLE

                if (passengerZone.isAutoMode) {
                    // Auto mode: silhouettes show auto, airflow waves are off
                    faceImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_upper_auto))
                    footImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_lower_auto))
                    faceWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_upper_wave_off))
                    footWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_lower_wave_off))
                    // Auto mode gives autoButton a green colour, and the manual branch replaces it
                    // with the shape drawable. Each branch must set it, or the other mode's
                    // background would stay.
                    autoButton.setBackgroundColor(ContextCompat.getColor(context, R.color.green))
                    // Auto mode shows no number, only the auto ventilation icon at the start of
                    // fanSpeedText.
                    fanSpeedText!!.text = ""
                    fanSpeedText!!.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_climate_ventilation_auto, 0, 0, 0)

                    // Fan speed controls are shown disabled in auto mode
                    fanUpButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_fan_distribution_control_plus_disabled))
                    fanDownButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_fan_distribution_control_minus_disabled))

                } else {

                    // Manual mode: the shape drawable replaces the green background and the icon
                    // switches to the normal ventilation drawable. The speed number is written
                    // after the image choice below.
                    autoButton.setBackground(ContextCompat.getDrawable(context, R.drawable.startbuttonshape))
                    fanSpeedText!!.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_climate_ventilation_normal, 0, 0, 0)

                    // Images depend on blower speed and airflow. Speed 0, or AUTO airflow at any
                    // speed, shows the auto silhouettes with both waves off. For speeds 1 to 7,
                    // FACE lights the upper silhouette and wave, FOOT the lower ones, and FOOTFACE
                    // both, each with the level drawable for that speed. A speed outside 0 to 7
                    // matches no branch and keeps the images from the previous draw.
                    when (passengerZone.blowerSpeed) {

                        0 -> {

                            faceImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_upper_auto))
                            footImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_lower_auto))
                            faceWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_upper_wave_off))
                            footWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_lower_wave_off))


                        }

                        1 -> {
                            if (passengerZone.airDistribution === AppConstants.AirflowMode.FACE) {
                                faceImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_upper_level140))
                                footImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_lower_auto))
                                faceWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_upper_wave_on))
                                footWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_lower_wave_off))
                            } else if (passengerZone.airDistribution === AppConstants.AirflowMode.FOOT) {
                                faceImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_upper_auto))
                                footImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_lower_level140))
                                faceWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_upper_wave_off))
                                footWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_lower_wave_on))
                            } else if (passengerZone.airDistribution === AppConstants.AirflowMode.FOOTFACE) {

                                faceImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_upper_level140))
                                footImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_lower_level140))
                                faceWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_upper_wave_on))
                                footWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_lower_wave_on))

                            } else if (passengerZone.airDistribution === AppConstants.AirflowMode.AUTO) {

                                faceImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_upper_auto))
                                footImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_lower_auto))
                                faceWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_upper_wave_off))
                                footWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_lower_wave_off))

                            }
                        }
                        2 -> {
                            if (passengerZone.airDistribution === AppConstants.AirflowMode.FACE) {
                                faceImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_upper_level250))
                                footImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_lower_auto))
                                faceWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_upper_wave_on))
                                footWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_lower_wave_off))
                            } else if (passengerZone.airDistribution === AppConstants.AirflowMode.FOOT) {
                                faceImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_upper_auto))
                                footImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_lower_level250))
                                faceWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_upper_wave_off))
                                footWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_lower_wave_on))
                            } else if (passengerZone.airDistribution === AppConstants.AirflowMode.FOOTFACE) {

                                faceImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_upper_level250))
                                footImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_lower_level250))
                                faceWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_upper_wave_on))
                                footWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_lower_wave_on))

                            } else if (passengerZone.airDistribution === AppConstants.AirflowMode.AUTO) {

                                faceImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_upper_auto))
                                footImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_lower_auto))
                                faceWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_upper_wave_off))
                                footWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_lower_wave_off))

                            }
                        }
                        3 -> {
                            if (passengerZone.airDistribution === AppConstants.AirflowMode.FACE) {
                                faceImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_upper_level360))
                                footImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_lower_auto))
                                faceWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_upper_wave_on))
                                footWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_lower_wave_off))
                            } else if (passengerZone.airDistribution === AppConstants.AirflowMode.FOOT) {
                                faceImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_upper_auto))
                                footImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_lower_level360))
                                faceWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_upper_wave_off))
                                footWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_lower_wave_on))
                            } else if (passengerZone.airDistribution === AppConstants.AirflowMode.FOOTFACE) {

                                faceImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_upper_level360))
                                footImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_lower_level360))
                                faceWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_upper_wave_on))
                                footWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_lower_wave_on))

                            } else if (passengerZone.airDistribution === AppConstants.AirflowMode.AUTO) {

                                faceImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_upper_auto))
                                footImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_lower_auto))
                                faceWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_upper_wave_off))
                                footWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_lower_wave_off))

                            }
                        }
                        4 -> {
                            if (passengerZone.airDistribution === AppConstants.AirflowMode.FACE) {
                                faceImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_upper_level470))
                                footImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_lower_auto))
                                faceWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_upper_wave_on))
                                footWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_lower_wave_off))
                            } else if (passengerZone.airDistribution === AppConstants.AirflowMode.FOOT) {
                                faceImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_upper_auto))
                                footImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_lower_level470))
                                faceWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_upper_wave_off))
                                footWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_lower_wave_on))
                            } else if (passengerZone.airDistribution === AppConstants.AirflowMode.FOOTFACE) {

                                faceImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_upper_level470))
                                footImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_lower_level470))
                                faceWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_upper_wave_on))
                                footWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_lower_wave_on))

                            } else if (passengerZone.airDistribution === AppConstants.AirflowMode.AUTO) {

                                faceImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_upper_auto))
                                footImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_lower_auto))
                                faceWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_upper_wave_off))
                                footWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_lower_wave_off))

                            }
                        }
                        5 -> {

                            if (passengerZone.airDistribution === AppConstants.AirflowMode.FACE) {
                                faceImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_upper_level580))
                                footImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_lower_auto))
                                faceWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_upper_wave_on))
                                footWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_lower_wave_off))
                            } else if (passengerZone.airDistribution === AppConstants.AirflowMode.FOOT) {
                                faceImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_upper_auto))
                                footImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_lower_level580))
                                faceWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_upper_wave_off))
                                footWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_lower_wave_on))
                            } else if (passengerZone.airDistribution === AppConstants.AirflowMode.FOOTFACE) {

                                faceImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_upper_level580))
                                footImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_lower_level580))
                                faceWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_upper_wave_on))
                                footWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_lower_wave_on))

                            } else if (passengerZone.airDistribution === AppConstants.AirflowMode.AUTO) {

                                faceImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_upper_auto))
                                footImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_lower_auto))
                                faceWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_upper_wave_off))
                                footWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_lower_wave_off))

                            }
                        }
                        6 -> {
                            if (passengerZone.airDistribution === AppConstants.AirflowMode.FACE) {
                                faceImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_upper_level690))
                                footImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_lower_auto))
                                faceWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_upper_wave_on))
                                footWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_lower_wave_off))
                            } else if (passengerZone.airDistribution === AppConstants.AirflowMode.FOOT) {
                                faceImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_upper_auto))
                                footImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_lower_level690))
                                faceWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_upper_wave_off))
                                footWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_lower_wave_on))
                            } else if (passengerZone.airDistribution === AppConstants.AirflowMode.FOOTFACE) {

                                faceImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_upper_level690))
                                footImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_lower_level690))
                                faceWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_upper_wave_on))
                                footWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_lower_wave_on))

                            } else if (passengerZone.airDistribution === AppConstants.AirflowMode.AUTO) {

                                faceImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_upper_auto))
                                footImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_lower_auto))
                                faceWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_upper_wave_off))
                                footWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_lower_wave_off))

                            }

                        }
                        7 -> {
                            if (passengerZone.airDistribution === AppConstants.AirflowMode.FACE) {
                                faceImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_upper_level7100))
                                footImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_lower_auto))
                                faceWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_upper_wave_on))
                                footWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_lower_wave_off))
                            } else if (passengerZone.airDistribution === AppConstants.AirflowMode.FOOT) {
                                faceImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_upper_auto))
                                footImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_lower_level7100))
                                faceWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_upper_wave_off))
                                footWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_lower_wave_on))
                            } else if (passengerZone.airDistribution === AppConstants.AirflowMode.FOOTFACE) {

                                faceImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_upper_level7100))
                                footImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_lower_level7100))
                                faceWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_upper_wave_on))
                                footWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_lower_wave_on))

                            } else if (passengerZone.airDistribution === AppConstants.AirflowMode.AUTO) {

                                faceImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_upper_auto))
                                footImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_sillhouttes_lower_auto))
                                faceWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_upper_wave_off))
                                footWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_right_lower_wave_off))

                            }

                        }
                    }

                    // Example: speed 7 shows the plus image as disabled, speed 0 the minus image,
                    // and speed 3 both as normal. Only the images change here, not isEnabled; the
                    // fan click handlers enforce the 0 and 7 limits themselves.
                    if (null != fanSpeedText) {
                        fanSpeedText!!.text = "" + passengerZone.blowerSpeed
                        if (passengerZone.blowerSpeed == 7) {
                            fanUpButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_fan_distribution_control_plus_disabled))
                            fanDownButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_fan_distribution_control_minus_normal))
                        } else if (passengerZone.blowerSpeed == 0) {
                            fanDownButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_fan_distribution_control_minus_disabled))
                            fanUpButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_fan_distribution_control_plus_normal))
                        } else {
                            fanUpButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_fan_distribution_control_plus_normal))
                            fanDownButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_fan_distribution_control_minus_normal))
                        }
                    }
                }

                // Render the temperature
                if (null != tempText) {
                    // HI and LO are chosen from the index, not from the temperature value. At
                    // maxTemperatureIndex the text reads HI and the up arrow looks disabled; at
                    // minTemperatureIndex it reads LO and the down arrow looks disabled. The
                    // arrows stay clickable, and the tempUp and tempDown handlers stop at these
                    // indexes.
                    if (passengerZone.index == ClimateConstants.MessageIds.maxTemperatureIndex) {
                        tempText!!.text = getString(R.string.HI)
                        tempUpButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_climate_temperature_control_up_disabled))
                        tempDownButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_climate_temperature_control_down_normal))
                    } else if (passengerZone.index == ClimateConstants.MessageIds.minTemperatureIndex) {
                        tempText!!.text = getString(R.string.LO)
                        tempDownButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_climate_temperature_control_down_disabled))
                        tempUpButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_climate_temperature_control_up_normal))
                    } else {
                        tempUpButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_climate_temperature_control_up_normal))
                        tempDownButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_climate_temperature_control_down_normal))

                        // Between the limits both arrows show their normal images and the zone's
                        // value is printed in its unit.
                        val temperature = passengerZone.value
                        var postFix: String = getString(R.string.C)
                        if (passengerZone.tempUnits == AppConstants.TemperatureUnit.FARENHEIGHT) {
                            postFix = getString(R.string.F)
                        }

                        val tempFormat: String
                        // Example: 22.0 % 1 is 0.0, so the %.0f pattern prints 22; 22.5 uses %.1f
                        // and prints 22.5. The degree sign and the unit string follow the number.
                        tempFormat = if (temperature % 1 == 0.0) {
                            "%.0f°$postFix"
                        } else {
                            "%.1f°$postFix"
                        }
                        // String.format uses the default locale, so in some locales the decimal
                        // separator prints as a comma.
                        val tempString = String.format(tempFormat, temperature)
                        tempText!!.text = tempString
                    }
                }
            }

            // Availability is decided after drawing. Demo mode enables the controls. Otherwise
            // control needs ignition IgnitionOn_2 or Running_2, zone-one sharing other than
            // NOTSUPPORTED and a config other than Config211. When all three hold, a zone that is
            // not front gets FrontOff, a locked front zone gets Locked, and an unlocked front zone
            // is enabled. Failing any of the three shows Unavailable.
            if (PreferenceStore.instance.isDemoMode)
                enableControls()
            else if ((Utilities.ignitionState == AppConstants.IgnitionState.Running_2 || Utilities.ignitionState == AppConstants.IgnitionState.IgnitionOn_2) &&
                    Utilities.zoneOneSharing != AppConstants.HvacControlMode.NOTSUPPORTED &&
                    Utilities.climateConfig != AppConstants.ConfigVariant.Config211)
                if (!passengerZone.isFront)
                    // Front is tested before lock, so a zone that is both off the front and locked
                    // shows the FrontOff frame.
                    applyPanelState(ClimateState.FrontOff)
                else if (!passengerZone.isLocked)
                    enableControls()
                else
                    applyPanelState(ClimateState.Locked)
            else
                applyPanelState(ClimateState.Unavailable)
        } else {
            // Driver side: the same steps as the passenger branch, using driverZone and the
            // left-hand drawables.
            if (!driverZone.isPowered) {
                backgroundImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.bg_left_climate_off))
                powerIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_off))
                faceImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_silhouette_upper_off))
                footImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_silhouette_lower_off))

                faceWaveImage.visibility = View.INVISIBLE
                footWaveImage.visibility = View.INVISIBLE

                climateOff.text = getString(R.string.climateOff)
                climateOff.visibility = View.VISIBLE
                autoButton.visibility = View.GONE
                tempControls.visibility = View.GONE
                fanControls.visibility = View.GONE
            } else {
                // Powered driver zone: the same visibility changes as the passenger branch, so
                // anything the off state hid comes back.
                backgroundImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.left_bg_climate))
                powerIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_on))

                climateOff.visibility = View.GONE
                autoButton.visibility = View.VISIBLE
                faceWaveImage.visibility = View.VISIBLE
                footWaveImage.visibility = View.VISIBLE
                tempControls.visibility = View.VISIBLE
                fanControls.visibility = View.VISIBLE

                // Driver auto mode draws like the passenger's: auto silhouettes, waves off, green
                // auto button, no fan number and fan images shown as disabled.
                if (driverZone.isAutoMode) {


                    // Auto mode: silhouettes show auto, airflow waves are off
                    faceImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_upper_auto))
                    footImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_lower_auto))
                    faceWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_upper_wave_off))
                    footWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_lower_wave_off))
                    autoButton.setBackgroundColor(ContextCompat.getColor(context, R.color.green))
                    fanSpeedText!!.text = ""
                    fanSpeedText!!.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_climate_ventilation_auto, 0, 0, 0)

                    // Fan speed controls are shown disabled in auto mode
                    fanUpButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_fan_distribution_control_plus_disabled))
                    fanDownButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_fan_distribution_control_minus_disabled))

                } else {

                    autoButton.setBackground(ContextCompat.getDrawable(context, R.drawable.startbuttonshape))
                    fanSpeedText!!.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_climate_ventilation_normal, 0, 0, 0)
                    // Same speed and airflow table as the passenger side. Example: speed 4 with
                    // FOOT shows the upper auto silhouette, the speed-4 level drawable on the
                    // lower silhouette and only the lower wave on.
                    when (driverZone.blowerSpeed) {

                        0 -> {

                            faceImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_upper_auto))
                            footImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_lower_auto))
                            faceWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_upper_wave_off))
                            footWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_lower_wave_off))


                        }
                        1 -> {
                            if (driverZone.airDistribution === AppConstants.AirflowMode.FACE) {
                                faceImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_upper_level140))
                                footImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_lower_auto))
                                faceWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_upper_wave_on))
                                footWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_lower_wave_off))
                            } else if (driverZone.airDistribution === AppConstants.AirflowMode.FOOT) {
                                faceImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_upper_auto))
                                footImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_lower_level140))
                                faceWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_upper_wave_off))
                                footWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_lower_wave_on))
                            } else if (driverZone.airDistribution === AppConstants.AirflowMode.FOOTFACE) {

                                faceImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_upper_level140))
                                footImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_lower_level140))
                                faceWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_upper_wave_on))
                                footWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_lower_wave_on))

                            } else if (driverZone.airDistribution === AppConstants.AirflowMode.AUTO) {

                                faceImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_upper_auto))
                                footImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_lower_auto))
                                faceWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_upper_wave_off))
                                footWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_lower_wave_off))

                            }
                        }

                        2 -> {
                            if (driverZone.airDistribution === AppConstants.AirflowMode.FACE) {
                                faceImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_upper_level250))
                                footImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_lower_auto))
                                faceWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_upper_wave_on))
                                footWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_lower_wave_off))
                            } else if (driverZone.airDistribution === AppConstants.AirflowMode.FOOT) {
                                faceImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_upper_auto))
                                footImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_lower_level250))
                                faceWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_upper_wave_off))
                                footWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_lower_wave_on))
                            } else if (driverZone.airDistribution === AppConstants.AirflowMode.FOOTFACE) {

                                faceImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_upper_level250))
                                footImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_lower_level250))
                                faceWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_upper_wave_on))
                                footWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_lower_wave_on))

                            } else if (driverZone.airDistribution === AppConstants.AirflowMode.AUTO) {

                                faceImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_upper_auto))
                                footImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_lower_auto))
                                faceWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_upper_wave_off))
                                footWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_lower_wave_off))

                            }
                        }
                        3 -> {
                            if (driverZone.airDistribution === AppConstants.AirflowMode.FACE) {
                                faceImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_upper_level360))
                                footImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_lower_auto))
                                faceWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_upper_wave_on))
                                footWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_lower_wave_off))
                            } else if (driverZone.airDistribution === AppConstants.AirflowMode.FOOT) {
                                faceImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_upper_auto))
                                footImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_lower_level360))
                                faceWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_upper_wave_off))
                                footWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_lower_wave_on))
                            } else if (driverZone.airDistribution === AppConstants.AirflowMode.FOOTFACE) {

                                faceImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_upper_level360))
                                footImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_lower_level360))
                                faceWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_upper_wave_on))
                                footWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_lower_wave_on))

                            } else if (driverZone.airDistribution === AppConstants.AirflowMode.AUTO) {

                                faceImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_upper_auto))
                                footImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_lower_auto))
                                faceWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_upper_wave_off))
                                footWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_lower_wave_off))

                            }
                        }
                        4 -> {
                            if (driverZone.airDistribution === AppConstants.AirflowMode.FACE) {
                                faceImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_upper_level470))
                                footImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_lower_auto))
                                faceWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_upper_wave_on))
                                footWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_lower_wave_off))
                            } else if (driverZone.airDistribution === AppConstants.AirflowMode.FOOT) {
                                faceImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_upper_auto))
                                footImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_lower_level470))
                                faceWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_upper_wave_off))
                                footWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_lower_wave_on))
                            } else if (driverZone.airDistribution === AppConstants.AirflowMode.FOOTFACE) {

                                faceImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_upper_level470))
                                footImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_lower_level470))
                                faceWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_upper_wave_on))
                                footWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_lower_wave_on))

                            } else if (driverZone.airDistribution === AppConstants.AirflowMode.AUTO) {

                                faceImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_upper_auto))
                                footImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_lower_auto))
                                faceWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_upper_wave_off))
                                footWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_lower_wave_off))

                            }
                        }
                        5 -> {

                            if (driverZone.airDistribution === AppConstants.AirflowMode.FACE) {
                                faceImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_upper_level580))
                                footImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_lower_auto))
                                faceWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_upper_wave_on))
                                footWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_lower_wave_off))
                            } else if (driverZone.airDistribution === AppConstants.AirflowMode.FOOT) {
                                faceImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_upper_auto))
                                footImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_lower_level580))
                                faceWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_upper_wave_off))
                                footWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_lower_wave_on))
                            } else if (driverZone.airDistribution === AppConstants.AirflowMode.FOOTFACE) {

                                faceImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_upper_level580))
                                footImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_lower_level580))
                                faceWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_upper_wave_on))
                                footWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_lower_wave_on))

                            } else if (driverZone.airDistribution === AppConstants.AirflowMode.AUTO) {

                                faceImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_upper_auto))
                                footImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_lower_auto))
                                faceWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_upper_wave_off))
                                footWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_lower_wave_off))

                            }
                        }
                        6 -> {
                            if (driverZone.airDistribution === AppConstants.AirflowMode.FACE) {
                                faceImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_upper_level690))
                                footImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_lower_auto))
                                faceWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_upper_wave_on))
                                footWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_lower_wave_off))
                            } else if (driverZone.airDistribution === AppConstants.AirflowMode.FOOT) {
                                faceImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_upper_auto))
                                footImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_lower_level690))
                                faceWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_upper_wave_off))
                                footWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_lower_wave_on))
                            } else if (driverZone.airDistribution === AppConstants.AirflowMode.FOOTFACE) {

                                faceImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_upper_level690))
                                footImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_lower_level690))
                                faceWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_upper_wave_on))
                                footWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_lower_wave_on))

                            } else if (driverZone.airDistribution === AppConstants.AirflowMode.AUTO) {

                                faceImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_upper_auto))
                                footImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_lower_auto))
                                faceWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_upper_wave_off))
                                footWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_lower_wave_off))

                            }
                        }
                        7 -> {
                            if (driverZone.airDistribution === AppConstants.AirflowMode.FACE) {
                                faceImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_upper_level7100))
                                footImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_lower_auto))
                                faceWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_upper_wave_on))
                                footWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_lower_wave_off))
                            } else if (driverZone.airDistribution === AppConstants.AirflowMode.FOOT) {
                                faceImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_upper_auto))
                                footImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_lower_level7100))
                                faceWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_upper_wave_off))
                                footWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_lower_wave_on))
                            } else if (driverZone.airDistribution === AppConstants.AirflowMode.FOOTFACE) {

                                faceImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_upper_level7100))
                                footImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_lower_level7100))
                                faceWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_upper_wave_on))
                                footWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_lower_wave_on))

                            } else if (driverZone.airDistribution === AppConstants.AirflowMode.AUTO) {

                                faceImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_upper_auto))
                                footImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_sillhouttes_lower_auto))
                                faceWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_upper_wave_off))
                                footWaveImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_left_lower_wave_off))

                            }
                        }
                    }

                    // Same fan image rule as the passenger side: at 7 the plus looks disabled, at
                    // 0 the minus does.
                    if (null != fanSpeedText) {
                        fanSpeedText!!.text = "" + driverZone.blowerSpeed
                        if (driverZone.blowerSpeed == 7) {
                            fanUpButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_fan_distribution_control_plus_disabled))
                            fanDownButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_fan_distribution_control_minus_normal))
                        } else if (driverZone.blowerSpeed == 0) {
                            fanDownButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_fan_distribution_control_minus_disabled))
                            fanUpButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_fan_distribution_control_plus_normal))
                        } else {
                            fanUpButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_fan_distribution_control_plus_normal))
                            fanDownButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_fan_distribution_control_minus_normal))
                        }
                    }
                }

                if (null != tempText) {
                    // Same HI/LO rule as the passenger side. At a limit only one arrow image is
                    // disabled; the other shows its normal image.
                    if (driverZone.index == ClimateConstants.MessageIds.maxTemperatureIndex) {
                        tempText!!.text = getString(R.string.HI)
                        tempUpButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_climate_temperature_control_up_disabled))
                        tempDownButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_climate_temperature_control_down_normal))
                    } else if (driverZone.index == ClimateConstants.MessageIds.minTemperatureIndex) {
                        tempText!!.text = getString(R.string.LO)
                        tempDownButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_climate_temperature_control_down_disabled))
                        tempUpButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_climate_temperature_control_up_normal))
                    } else {
                        tempUpButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_climate_temperature_control_up_normal))
                        tempDownButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_climate_temperature_control_down_normal))

                        val temperature = driverZone.value
                        var postFix: String = getString(R.string.C)
                        if (driverZone.tempUnits == AppConstants.TemperatureUnit.FARENHEIGHT) {
                            postFix = getString(R.string.F)
                        }

                        val tempFormat: String
                        tempFormat = if (temperature % 1 == 0.0) {
                            "%.0f°$postFix"
                        } else {
                            "%.1f°$postFix"
                        }
                        val tempString = String.format(tempFormat, temperature)
                        tempText!!.text = tempString
                    }
                }
            }

            // Driver availability follows the same rules as the passenger branch, using
            // driverZone's front and lock flags.
            if (PreferenceStore.instance.isDemoMode)
                enableControls()
            else if ((Utilities.ignitionState == AppConstants.IgnitionState.Running_2 || Utilities.ignitionState == AppConstants.IgnitionState.IgnitionOn_2) &&
                    Utilities.zoneOneSharing != AppConstants.HvacControlMode.NOTSUPPORTED &&
                    Utilities.climateConfig != AppConstants.ConfigVariant.Config211)
                if (!driverZone.isFront)
                    applyPanelState(ClimateState.FrontOff)
                else if (!driverZone.isLocked)
                    enableControls()
                else
                    applyPanelState(ClimateState.Locked)
            else
                applyPanelState(ClimateState.Unavailable)
        }

        // The power button shows unless zone one is shared, which the block below checks, so it
        // comes back when the vehicle's configuration changes.
        powerIcon.visibility = View.VISIBLE
        // This block runs after the availability step, so outside demo mode a shared zone one wins
        // over enableControls: the power button is hidden and both fan buttons are disabled,
        // replacing the fan images chosen above.
        if (!PreferenceStore.instance.isDemoMode && Utilities.zoneOneSharing == AppConstants.HvacControlMode.SHARED) {
            powerIcon.visibility = View.INVISIBLE
            fanUpButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_fan_distribution_control_plus_disabled))
            fanDownButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_fan_distribution_control_minus_disabled))
            fanUpButton.isEnabled = false
            fanDownButton.isEnabled = false
        }
    }

    /**
     * Suppresses the lint warning about setOnTouchListener on views whose listener never calls
     * performClick, for the two image listeners set below.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun setUpViews() {
        // Inflates the layout and wires the controls. It calls refreshOnUiThread near its end, and
        // refreshZones reads the zones and every view looked up here, so all lookups must stay
        // above that call.
        setContentView(R.layout.activity_climate)

        // Looked up before the demo check because showMessage writes into this view.
        demoMode = findViewById(R.id.demoMode) as TextView
        // In demo mode the banner shows the demo text; showMessage also resets the four zone
        // settings through initClimates.
        if (PreferenceStore.instance.isDemoMode()) {
            showMessage(getString(R.string.demoMode))
        }

        // The three overlays that applyPanelState switches between; they must exist before the
        // first refreshZones.
        unavailableFrame = findViewById(R.id.climateUnAvailableLayout) as FrameLayout
        lockedFrame = findViewById(R.id.lockScreenLayout) as FrameLayout
        frontOffFrame = findViewById(R.id.frontClimateLayout) as FrameLayout
        climateOff = findViewById(R.id.climateoff) as TextView

        autoButton = findViewById(R.id.auto) as TextView
        // Toggles auto on the shown side from that zone's current flag. When zone two is shared,
        // the other zone is set to the same value rather than toggled. Example: driver auto off
        // and passenger auto on in shared mode; a tap on the left sets both to on.
        autoButton!!.setOnClickListener {
            if (side==AppConstants.SeatSide.LEFT) {
                val autoOn = !driverZone!!.autoMode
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
        // Power toggles both zones together and sends one powerCommand for positionBoth. On the
        // left, a zone that is not front is always switched off; on the right, a tap while not
        // front only redraws and sends nothing. Example: left side, powered false and front false,
        // so the off branch runs and switchOff is sent.
        powerIcon!!.setOnClickListener {
            var climateIsOn = false
            if (side==AppConstants.SeatSide.LEFT) {
                if (driverZone!!.powered || !driverZone!!.front){
                    driverZone!!.powered = false
                    passengerZone!!.powered = false
                } else {
                    driverZone!!.powered = true
                    passengerZone!!.powered = true
                    climateIsOn = true
                }
            } else if (side==AppConstants.SeatSide.RIGHT) {
                // The right side returns here without a command when the front section is off.
                if (!passengerZone!!.front) {
                    refreshZones()
                    return@setOnClickListener
                }
                if (passengerZone!!.powered) {
                    passengerZone!!.powered = false
                    driverZone!!.powered = false
                } else {
                    passengerZone!!.powered = true
                    driverZone!!.powered = true
                    climateIsOn = true
                }
            } else {
                refreshZones()
                return@setOnClickListener
            }
            // refreshZones, called just after, sets the same icon again from the powered flag.
            powerIcon!!.setImageDrawable(ContextCompat.getDrawable(context, if (climateIsOn) R.drawable.ic_on else R.drawable.ic_off))

            // One command covers both zones, matching the two local flags set above.
            CommandSender.sendIntCommand(context, ClimateConstants.MessageIds.powerCommand(), AppConstants.JsonKeys.positionBoth(), if (climateIsOn) AppConstants.JsonKeys.switchOn() else AppConstants.JsonKeys.switchOff())
            refreshZones()
        }

        // The title starts as RightClimate and is replaced below once the stored seat side is
        // read.
        setToolbarTitle(getString(R.string.RightClimate))

        faceImage = findViewById(R.id.face) as ImageView
        faceWaveImage = findViewById(R.id.faceoverlay) as ImageView
        footImage = findViewById(R.id.foot) as ImageView
        footWaveImage = findViewById(R.id.footoverlay) as ImageView
        backgroundImage = findViewById(R.id.climatebg) as ImageView

        // Only these two images feed the gesture detector. It is created further down, before any
        // touch can reach the listener.
        faceImage!!.setOnTouchListener(touchListener)
        footImage!!.setOnTouchListener(touchListener)

        fanControls = findViewById(R.id.fanControls) as RelativeLayout
        tempControls = findViewById(R.id.tempControls) as RelativeLayout

        // tempControls is raised second, so where the two overlap in the same parent it draws
        // above fanControls.
        fanControls!!.bringToFront()
        tempControls!!.bringToFront()

        tempUpButton = findViewById(R.id.tempUp) as ImageView
        // Steps the shown zone's index up by one while it is below maxTemperatureIndex, then sends
        // that zone's value as a double. The driver side targets positionLeft. The passenger side
        // targets positionLeft when zone three is shared and positionRight when it is independent;
        // in any other mode only the local index changes. At the limit nothing is sent and the
        // screen is only redrawn.
        tempUpButton!!.setOnClickListener {
            if (side==AppConstants.SeatSide.LEFT) {
                if (driverZone!!.index < ClimateConstants.MessageIds.maxTemperatureIndex){
                    driverZone!!.index++
                    var command = ClimateConstants.MessageIds.temperatureCommand()
                    var argument= AppConstants.JsonKeys.positionLeft()
                    var commandValue = driverZone!!.value
                    CommandSender.sendDoubleCommand(context, command, argument, commandValue)
                }
            } else if (side==AppConstants.SeatSide.RIGHT) {
                // Only the live passenger zone changes; passengerZoneSnapshot keeps the last
                // reported index for a rollback in handleWaitingCommand.
                if (passengerZone!!.index < ClimateConstants.MessageIds.maxTemperatureIndex) {
                    passengerZone!!.index++
                    if (Utilities.zoneThreeSharing == AppConstants.HvacControlMode.SHARED) {
                        CommandSender.sendDoubleCommand(context, ClimateConstants.MessageIds.temperatureCommand(), AppConstants.JsonKeys.positionLeft(), passengerZone!!.value)
                    } else if (Utilities.zoneThreeSharing == AppConstants.HvacControlMode.INDEPENDENT) {
                        CommandSender.sendDoubleCommand(context, ClimateConstants.MessageIds.temperatureCommand(), AppConstants.JsonKeys.positionRight(), passengerZone!!.value)
                    }
                }
            }
            refreshZones()
        }

        tempDownButton = findViewById(R.id.tempDown) as ImageView
        // Mirror of tempUp: it steps down while the index is above minTemperatureIndex, with the
        // same position rules for each side and sharing mode.
        tempDownButton!!.setOnClickListener {
            if (side==AppConstants.SeatSide.LEFT) {
                if (driverZone!!.index > ClimateConstants.MessageIds.minTemperatureIndex){
                    driverZone!!.index--
                    var command = ClimateConstants.MessageIds.temperatureCommand()
                    var argument= AppConstants.JsonKeys.positionLeft()
                    var commandValue = driverZone!!.value
                    CommandSender.sendDoubleCommand(context, command, argument, commandValue)
                }
            } else if (side==AppConstants.SeatSide.RIGHT) {
                if (passengerZone!!.index > ClimateConstants.MessageIds.minTemperatureIndex) {
                    passengerZone!!.index--
                    if (Utilities.zoneThreeSharing == AppConstants.HvacControlMode.SHARED) {
                        CommandSender.sendDoubleCommand(context, ClimateConstants.MessageIds.temperatureCommand(), AppConstants.JsonKeys.positionLeft(), passengerZone!!.value)
                    } else if (Utilities.zoneThreeSharing == AppConstants.HvacControlMode.INDEPENDENT) {
                        CommandSender.sendDoubleCommand(context, ClimateConstants.MessageIds.temperatureCommand(), AppConstants.JsonKeys.positionRight(), passengerZone!!.value)
                    }
                }
            }
            refreshZones()
        }

        // Blower speed runs from 0 to 7 and is the same for both zones
        fanUpButton = findViewById(R.id.fanUp) as ImageView
        // A fan press first takes both zones out of auto, which sends AUTO_MODE off for the driver
        // if auto was on. The driver zone's speed is the source for both zones. At 7 nothing more
        // happens, not even a redraw, although the auto change has already been made. Example:
        // speed 3 becomes 4 in both zones and fanSpeedCommand 4 goes to positionBoth.
        fanUpButton!!.setOnClickListener {
            setPassengerAuto(false)
            setDriverAuto(false)
            var fanSpeed = driverZone!!.blowerSpeed
            if(fanSpeed < 7) {
                fanSpeed++
                driverZone!!.blowerSpeed = fanSpeed
                passengerZone!!.blowerSpeed = fanSpeed
                // Both zones take the new speed locally before the command is sent, so the redraw
                // below shows it at once.
                CommandSender.sendIntCommand(context, ClimateConstants.MessageIds.fanSpeedCommand(), AppConstants.JsonKeys.positionBoth(), fanSpeed)
                refreshZones()
            }
        }

        fanDownButton = findViewById(R.id.fanDown) as ImageView
        // Same as fanUp but downward with a floor of 0; at 0 the press only clears auto mode.
        fanDownButton!!.setOnClickListener {
            setPassengerAuto(false)
            setDriverAuto(false)
            var fanSpeed = driverZone!!.blowerSpeed
            if(fanSpeed > 0) {
                fanSpeed--
                driverZone!!.blowerSpeed = fanSpeed
                passengerZone!!.blowerSpeed = fanSpeed
                CommandSender.sendIntCommand(context, ClimateConstants.MessageIds.fanSpeedCommand(), AppConstants.JsonKeys.positionBoth(), fanSpeed)
                refreshZones()
            }
        }

        // Both must be assigned before refreshOnUiThread below, because refreshZones dereferences
        // fanSpeedText with !! whenever the shown zone is powered.
        tempText = findViewById(R.id.temp) as TextView
        fanSpeedText = findViewById(R.id.fan) as TextView

        gestureDetector = GestureDetector(this, FlingListener())

        // onCreate runs on the UI thread, so runOnUiThread draws at once, with side still holding
        // the value it had before the preference read below.
        refreshOnUiThread()

        // The stored seat side is compared with positionLeft; any other stored value selects
        // RIGHT.
        if (PreferenceStore.instance.readInt(AppConstants.JsonKeys.seatSideKey()) == AppConstants.JsonKeys.positionLeft()) {
            side = AppConstants.SeatSide.LEFT
            setToolbarTitle(getString(R.string.LeftClimate))
        } else {
            side = AppConstants.SeatSide.RIGHT
            setToolbarTitle(getString(R.string.RightClimate))
        }

        // The power button shows by default. Demo mode forces the right side, and outside demo
        // mode a shared zone one hides the button, matching the rule at the end of refreshZones.
        powerIcon!!.visibility = View.VISIBLE

        if (PreferenceStore.instance.isDemoMode()) {
            side = AppConstants.SeatSide.RIGHT
            setToolbarTitle(getString(R.string.RightClimate))
        } else if (Utilities.zoneOneSharing == AppConstants.HvacControlMode.SHARED) {
            powerIcon!!.visibility = View.INVISIBLE
        }

        // Show the help screen the first time the climate screen is opened
        if (PreferenceStore.instance.readString(AppConstants.JsonKeys.climateFirstStartKey()).equals("", ignoreCase = true)) {
            Logger.log(logTag, "First start Climate")
            startActivity(Intent(this, ClimateHelp::class.java))
            // Once a non-empty value is stored the test above fails, so later opens skip the help
            // screen.
            PreferenceStore.instance.writeString(AppConstants.JsonKeys.climateFirstStartKey(), "TRUE")
        }
    }

    private fun initClimates() {
        // All four settings start with the same defaults: blower 3, temperature index 11, 16.0 to 28.0 degrees
        // Celsius, FOOTFACE airflow.
        // They are powered and front, with auto and lock off. The Java constructor takes them by
        // position: powered, autoMode, blowerSpeed, index, airflowMode, minTemp, maxTemp,
        // temperatureUnit, front, locked.
        driverZone = ClimateSettings(true,
                false,
                3,
                11,
                AppConstants.AirflowMode.FOOTFACE,
                16.0,
                28.0,
                AppConstants.TemperatureUnit.CENTIGRADE,
                true,
                false)

        passengerZone = ClimateSettings(true,
                false,
                3,
                11,
                AppConstants.AirflowMode.FOOTFACE,
                16.0,
                28.0,
                AppConstants.TemperatureUnit.CENTIGRADE,
                true,
                false)

        // The snapshots are separate objects built from the same literals, not references to the
        // live zones, so later edits to the zones leave them unchanged.
        driverZoneSnapshot = ClimateSettings(true,
                false,
                3,
                11,
                AppConstants.AirflowMode.FOOTFACE,
                16.0,
                28.0,
                AppConstants.TemperatureUnit.CENTIGRADE,
                true,
                false)

        passengerZoneSnapshot = ClimateSettings(true,
                false,
                3,
                11,
                AppConstants.AirflowMode.FOOTFACE,
                16.0,
                28.0,
                AppConstants.TemperatureUnit.CENTIGRADE,
                true,
                false)

        // The ?. operator is needed because onCreate runs this before setUpViews looks the frames
        // up; when showMessage runs it later, the frames exist and are hidden.
        unavailableFrame?.visibility = View.GONE
        lockedFrame?.visibility = View.GONE
        frontOffFrame?.visibility = View.GONE
    }


    private fun refreshOnUiThread() {
        // refreshZones touches views, so it must run on the UI thread; runOnUiThread runs it at
        // once if already there.
        runOnUiThread {
            refreshZones()
        }
    }

    private fun noOp() {}

    /**
     * Writes both zones' toString output to the debug log; handleVehicleStatus calls it after each
     * parsed record.
     */
    private fun logClimates() {
        Logger.debug(logTag, "Left Climate = ${driverZone!!.toString()}")
        Logger.debug(logTag, "Right Climate = ${passengerZone!!.toString()}")
    }

    /**
     * Handles session and ignition events keyed by type, with value as the event code. An unknown
     * type is only logged. Unknown codes within a known type are ignored, except under
     * openSession, where any code other than success tracks SESSION_FAILURE.
     */
    fun onEvent(type: Int, value: Int) {
        when (type) {
            ClimateConstants.MessageIds.openSession() -> {
                when (value) {
                    AppConstants.JsonKeys.sessionOpened() -> {
                        // Clearing isConnecting here lets the delayed check posted in onResume
                        // pass without sending the user to authentication.
                        PreferenceStore.instance.isConnecting = false
                        Logger.debug(logTag, "Session Opened successfully")
                        CommandControl.startKeepAlive()
                        Utilities.trackEvent(
                                AppConstants.EventType.SESSION_SUCCESSFUL)
                        /* Read current state */
                        CommandSender.sendSeatQuery(ClimateConstants.MessageIds.climateStateQuery(), JsonKeys.positionBoth())
                        // The same three state queries onCreate sends outside demo mode are
                        // repeated once the session opens.
                        CommandSender.sendSeatQuery(ClimateConstants.MessageIds.seatStateQuery(), JsonKeys.positionLeft())
                        CommandSender.sendSeatQuery(ClimateConstants.MessageIds.seatStateQuery(), JsonKeys.positionRight())
                    }
                    else -> {
                        // A code that is neither sessionMaxReached nor sessionOpenError still
                        // records SESSION_FAILURE below but keeps the activity open.
                        when (value) {
                            AppConstants.JsonKeys.sessionMaxReached() -> {
                                Logger.debug(logTag, "Max sessions reached")
                                CommandControl.isConnected = false
                                openAuthentication(title = getString(R.string.er5Title), description = getString(R.string.er5Desc))
                            }
                            AppConstants.JsonKeys.sessionOpenError() -> {
                                Logger.debug(logTag, "Session Open Error: $value")
                                CommandControl.isConnected = false
                                openAuthentication(title = getString(R.string.er3Title), description = getString(R.string.er3Desc))
                            }
                        }
                        // Runs after either error branch as well, so each failed open is tracked
                        // once.
                        Utilities.trackEvent(AppConstants.EventType.SESSION_FAILURE)
                    }
                }
            }
            // All four session error codes lead to the same er2 message and to authentication;
            // other codes are ignored.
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
                    AppConstants.JsonKeys.disconnected() -> {
                        // Marks the command link down before leaving, in the same way as the
                        // session-open errors above.
                        CommandControl.isConnected = false
                        openAuthentication(title = getString(R.string.er2Title), description = getString(R.string.er2Desc))
                    }
                }
            }
            // Same mapping as token 24 of a vehicle status record: 6 is IgnitionOn_2, 7 is
            // Running_2, anything else is Notused. The redraw then re-evaluates availability.
            ClimateConstants.MessageIds.ignitionState() -> {
                val i = when (value) {
                    6 -> AppConstants.IgnitionState.IgnitionOn_2
                    7 -> AppConstants.IgnitionState.Running_2
                    else -> AppConstants.IgnitionState.Notused
                }
                Utilities.ignitionState = i
                refreshOnUiThread()
            }
            else -> Logger.debug(logTag, "Unhandled case statement")
        }
    }

    /**
     * A pending entry for messageId whose count is 1 is treated as confirmed: it is removed and
     * COMMAND_SUCCESSFUL is tracked. Entries with other counts stay for handleWaitingCommand to
     * count down. Only a messageId equal to temperatureChanged() updates the models, and the
     * redraw runs in every case.
     */
    fun onTemperatureChanged(messageId: Int, zone: Int, temperature: Double) {
        if (CommandSender.pendingCallbacks[messageId] != null && CommandSender.pendingCallbacks[messageId]!!.second == 1) {
            CommandSender.pendingCallbacks.remove(messageId)
            Utilities.trackEvent(AppConstants.EventType.COMMAND_SUCCESSFUL)
        }
        when (messageId) {
            ClimateConstants.MessageIds.temperatureChanged() -> {
                when {
                    // Shared zone three writes the value into all four settings whatever the zone.
                    // Otherwise zone is compared with positionLeft and positionRight, and any
                    // other zone changes nothing. Each live zone and its snapshot are set
                    // together, so a later rollback keeps this value.
                    Utilities.zoneThreeSharing == AppConstants.HvacControlMode.SHARED -> {
                        driverZone!!.setTemperature(temperature)
                        driverZoneSnapshot!!.setTemperature(temperature)
                        passengerZone!!.setTemperature(temperature)
                        passengerZoneSnapshot!!.setTemperature(temperature)
                    }
                    zone == AppConstants.JsonKeys.positionLeft() -> {
                        driverZone!!.setTemperature(temperature)
                        driverZoneSnapshot!!.setTemperature(temperature)
                    }
                    zone == AppConstants.JsonKeys.positionRight() -> {
                        passengerZone!!.setTemperature(temperature)
                        passengerZoneSnapshot!!.setTemperature(temperature)
                    }
                }

            }
        }
        refreshOnUiThread()
    }

    /**
     * Aplica los valores recibidos del vehículo sobre el estado del HVAC.
     * @param messageId ID del mensaje de clima recibido del vehículo
     * @param zoneId ID de la zona del vehículo
     * @param value Valor asociado al mensaje recibido
     */
    fun applyClimateValue(messageId: Int, zoneId: Int, value: Int) {
        // Si existe un callback pendiente y confirma el cambio, marcarlo como exitoso
        if (CommandSender.pendingCallbacks[messageId] != null && CommandSender.pendingCallbacks[messageId]?.second == 1) {
            CommandSender.pendingCallbacks.remove(messageId) // Remover comando como ejecutado
            Utilities.trackEvent(AppConstants.EventType.COMMAND_SUCCESSFUL)
        }


        // Each case writes the live zone and its snapshot, which handleWaitingCommand later
        // restores from. A message id not listed leaves the models unchanged but still redraws.
        when (messageId) {
            // Front status applies to both zones, with 1 meaning front; any other value means not
            // front.
            ClimateConstants.MessageIds.FRONT_STATUS -> {
                driverZone.isFront = value == 1
                driverZoneSnapshot.isFront = driverZone.isFront
                passengerZone.isFront = value == 1
                passengerZoneSnapshot.isFront = passengerZone.isFront

                // In shared zone-one mode power follows front, matching how handleVehicleStatus
                // derives power for that mode.
                if (Utilities.zoneOneSharing == AppConstants.HvacControlMode.SHARED) {
                    driverZone.isPowered = value == 1
                    driverZoneSnapshot.isPowered = driverZone.isPowered
                    passengerZone.isPowered = value == 1
                    passengerZoneSnapshot.isPowered = passengerZone.isPowered
                }
            }

            // Lock applies to both zones; refreshZones then shows the Locked frame for a front
            // zone.
            ClimateConstants.MessageIds.LOCK_STATUS -> {
                driverZone.isLocked = value == 1
                driverZoneSnapshot.isLocked = driverZone.isLocked
                passengerZone.isLocked = value == 1
                passengerZoneSnapshot.isLocked = passengerZone.isLocked
            }

            // No range check: a speed outside 0 to 7 is stored as is, and refreshZones then draws
            // no speed branch for it.
            ClimateConstants.MessageIds.BLOWER_SPEED -> {
                driverZone.blowerSpeed = value
                driverZoneSnapshot.blowerSpeed = driverZone.blowerSpeed
                passengerZone.blowerSpeed = value
                passengerZoneSnapshot.blowerSpeed = passengerZone.blowerSpeed
            }

            ClimateConstants.MessageIds.TEMPERATURE_UNITS -> {
                // Values other than 0 and 1 keep the current units. The copies into driverZoneSnapshot and
                // passengerZoneSnapshot below still run.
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

                // The snapshots copy whatever unit the live zones now hold, including an unchanged
                // one.
                driverZoneSnapshot.tempUnits = driverZone.tempUnits
                passengerZoneSnapshot.tempUnits = passengerZone.tempUnits
                driverZone.index = driverZone.index
                passengerZone.index = passengerZone.index
            }

            ClimateConstants.MessageIds.POWER_STATUS -> {
                // Power and auto compare with switchOn() rather than the literal 1 used for front
                // and lock; any other value means off.
                driverZone.isPowered = value == JsonKeys.switchOn()
                driverZoneSnapshot.isPowered = driverZone.isPowered
                passengerZone.isPowered = value == JsonKeys.switchOn()
                passengerZoneSnapshot.isPowered = passengerZone.isPowered
            }

            ClimateConstants.MessageIds.AUTO_MODE -> {
                driverZone.isAutoMode = value == JsonKeys.switchOn()
                driverZoneSnapshot.isAutoMode = driverZone.isAutoMode
                passengerZone.isAutoMode = value == JsonKeys.switchOn()
                passengerZoneSnapshot.isAutoMode = passengerZone.isAutoMode
            }

            // In shared zone-two mode one message sets both zones. Otherwise zoneId picks the
            // zone, and a zoneId that is neither ZONE_LEFT nor ZONE_RIGHT changes nothing. Codes
            // outside 0 to 3 keep the previous mode, and the snapshot copies that kept mode.
            ClimateConstants.MessageIds.AIR_DISTRIBUTION -> {
                if (Utilities.zoneTwoSharing == AppConstants.HvacControlMode.SHARED) {
                    when (value) {
                        0 -> driverZone.airDistribution = AppConstants.AirflowMode.AUTO
                        1 -> driverZone.airDistribution = AppConstants.AirflowMode.FOOT
                        2 -> driverZone.airDistribution = AppConstants.AirflowMode.FACE
                        3 -> driverZone.airDistribution = AppConstants.AirflowMode.FOOTFACE
                    }

                    driverZoneSnapshot.airDistribution = driverZone.airDistribution

                    when (value) {
                        0 -> passengerZone.airDistribution = AppConstants.AirflowMode.AUTO
                        1 -> passengerZone.airDistribution = AppConstants.AirflowMode.FOOT
                        2 -> passengerZone.airDistribution = AppConstants.AirflowMode.FACE
                        3 -> passengerZone.airDistribution = AppConstants.AirflowMode.FOOTFACE
                    }
                    passengerZoneSnapshot.airDistribution = passengerZone.airDistribution
                } else {
                    if (zoneId == AppConstants.JsonKeys.ZONE_LEFT) {
                        when (value) {
                            0 -> driverZone.airDistribution = AppConstants.AirflowMode.AUTO
                            1 -> driverZone.airDistribution = AppConstants.AirflowMode.FOOT
                            2 -> driverZone.airDistribution = AppConstants.AirflowMode.FACE
                            3 -> driverZone.airDistribution = AppConstants.AirflowMode.FOOTFACE
                        }
                        driverZoneSnapshot.airDistribution = driverZone.airDistribution
                    } else if (zoneId == AppConstants.JsonKeys.ZONE_RIGHT) {
                        when (value) {
                            0 -> passengerZone.airDistribution = AppConstants.AirflowMode.AUTO
                            1 -> passengerZone.airDistribution = AppConstants.AirflowMode.FOOT
                            2 -> passengerZone.airDistribution = AppConstants.AirflowMode.FACE
                            3 -> passengerZone.airDistribution = AppConstants.AirflowMode.FOOTFACE
                        }
                        passengerZoneSnapshot.airDistribution = passengerZone.airDistribution
                    }
                }
            }
        }
        refreshOnUiThread()
    }

    /**
     * Maneja mensajes con datos adicionales del vehículo
     */
    fun handleDataMessage(id: Int, zoneId: Int, data: String) {
        // zoneId matters only for VEHICLE_STATUS; handleJsonMessage passes 0 for the other two
        // ids.
        when (id) {
            // Demo mode and the session reset happen before openAuthentication finishes this
            // activity.
            ClimateConstants.MessageIds.AUTH_ERROR -> {
                onDemoModeEnter()
                PreferenceStore.instance.clearSession()
                val title = getString(R.string.er3Title)
                val desc = getString(R.string.er3Desc)

                openAuthentication(title, desc)
            }

            ClimateConstants.MessageIds.VEHICLE_CONFIG -> {
                // The redraw re-reads the Utilities settings that refreshZones uses for
                // availability and sharing.
                Utilities.parseVehicleConfig(data)
                refreshOnUiThread()
            }

            ClimateConstants.MessageIds.VEHICLE_STATUS -> {
                // The record may carry either zone; handleVehicleStatus picks the model from
                // zoneId.
                handleVehicleStatus(zoneId, data)
            }

            else -> Logger.error(logTag, "Unhandled case statement")
        }
    }

    /**
     * Runs when apiClient connects. It sends a fixed text on a fixed path to each connected
     * wearable node from a separate MessageSender thread, since its await calls block.
     */
    override fun onConnected(bundle: Bundle?) {
        val messageSender = MessageSender("/message_path", "Hello wearable\n Via the Main Activity")
        messageSender.start()
    }

    /**
     * Nothing is done here; onStart connects again the next time it finds the client disconnected.
     */
    override fun onConnectionSuspended(cause: Int) {

    }

    override fun onConnectionFailed(connectionResult: ConnectionResult) {

    }

    /**
     * Disconnects the command channel, opens AuthenticationActivity with the title and description
     * in the TITLE and DESC extras, and finishes this activity, so each error path that calls it
     * leaves the climate screen.
     */
    fun openAuthentication(title: String, description: String) {
        CommandControl.disconnect()
        val authIntent = Intent(this, AuthenticationActivity::class.java)
        authIntent.putExtra("TITLE", title)
        authIntent.putExtra("DESC", description)
        this.startActivity(authIntent)
        finish()
    }

    /**
     * Skipped while the activity is finishing, so no dialog is attached to a window that is going
     * away.
     */
    protected fun showAlertDialog(title: String, message: String, button: String) {
        if (!this.isFinishing)
            Utilities.showOkDialog(this,title,message,button)

    }

    /**
     * Routes one vehicle JSON message by its id. The id and header keys are read first for every
     * message, so a message missing either is dropped by the JSONException handler below. A
     * missing zone or data key for the chosen id is dropped the same way.
     */
    fun handleJsonMessage(msgObj: JSONObject) {
        try {
            var id = 0
            var value = 0
            var zoneId = 0
            var stringValue: String? = null
            // getInt also throws JSONException when the value cannot be read as a number.
            val msgId = msgObj.getInt(AppConstants.JsonKeys.JSON_KEY_MESSAGE_ID)
            val msgName = msgObj.getString(AppConstants.JsonKeys.JSON_KEY_HEADER)
            // These six ids carry an integer in data plus a zone, and fall through to
            // applyClimateValue at the end; every other branch returns before that call.
            if (msgId == ClimateConstants.MessageIds.FRONT_STATUS || msgId == ClimateConstants.MessageIds.TEMPERATURE_UNITS || msgId == ClimateConstants.MessageIds.POWER_STATUS ||
                msgId == ClimateConstants.MessageIds.AUTO_MODE || msgId == ClimateConstants.MessageIds.BLOWER_SPEED || msgId == ClimateConstants.MessageIds.LOCK_STATUS
            ) {
                zoneId = msgObj.getInt(AppConstants.JsonKeys.JSON_KEY_ZONE)
                id = msgId
                value = msgObj.getInt(AppConstants.JsonKeys.JSON_KEY_DATA)
            } else if (msgId == ClimateConstants.MessageIds.AIR_DISTRIBUTION) {
                // The following logic helps to identify if the zone is right zone or not.
                val zoneID = if (Utilities.zoneTwoSharing == AppConstants.HvacControlMode.SHARED) {
                    // In shared zone-two mode the right side labels the message ZONE_RIGHT
                    // whatever zone it carries; the left side and independent mode keep the
                    // message's own zone.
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

                // Temperature data is read with getDouble, so a fractional value such as 21.5 is
                // kept.
                onTemperatureChanged(msgId, zoneID, msgObj.getDouble(AppConstants.JsonKeys.JSON_KEY_DATA))
                return
            } else if (msgId == ClimateConstants.MessageIds.openSession() || msgId == ClimateConstants.MessageIds.sessionError() || msgId == ClimateConstants.MessageIds.sessionStatus() || msgId == ClimateConstants.MessageIds.ignitionState()) {
                // Session and ignition events go to onEvent with their integer data.
                onEvent(msgId, msgObj.getInt(AppConstants.JsonKeys.JSON_KEY_DATA))
                return
            } else if (msgId == ClimateConstants.MessageIds.VEHICLE_CONFIG || msgId == ClimateConstants.MessageIds.AUTH_ERROR) {
                // Config and auth-error messages carry a string and no zone, so zoneId is still 0
                // here.
                stringValue = msgObj.getString(AppConstants.JsonKeys.JSON_KEY_DATA)
                handleDataMessage(msgId, zoneId, stringValue)
                return
            } else if (msgId == ClimateConstants.MessageIds.VEHICLE_STATUS) {
                // Status records carry both a string and a zone, and both are passed on.
                stringValue = msgObj.getString(AppConstants.JsonKeys.JSON_KEY_DATA)
                handleDataMessage(msgId, msgObj.getInt(AppConstants.JsonKeys.JSON_KEY_ZONE), stringValue)
                return
            } else if (msgId == ClimateConstants.MessageIds.COMMAND_RESPONSE) {
                // A command response clears a pending command only when its header matches
                // the stored session token, ignoring case. Other headers are dropped.
                if (msgName.equals(PreferenceStore.instance.sessionToken, ignoreCase = true)) {
                    clearPendingCommand(msgId)
                }
                return
            } else {
                // Any other id is ignored without logging.
                return
            }

            applyClimateValue(id, zoneId, value)

        } catch (e: JSONException) {
            // Only JSONException is caught. Exceptions thrown while applying a message, such as
            // NumberFormatException from a status record, are not caught here.
            Logger.error(logTag, "JSON Exception: " + e.message)
        }

    }

    /**
     * Background reachability probe: doInBackground opens an HTTP connection to a fixed address
     * with CONNECT_TIMEOUT and reports true only for an HTTP_OK response code. onPostExecute, on
     * the UI thread, shows the network alert once, guarded by isNetworkAlertShown.
     */
    inner class ConnectivityCheck : AsyncTask<Void, Void, Boolean>() {

        override fun doInBackground(vararg params: Void): Boolean {
            try {
                val url = URL("http://www.google.com")
                val urlc = url.openConnection() as HttpURLConnection
                urlc.connectTimeout = AppConstants.CONNECT_TIMEOUT
                urlc.connect()

                // Reading responseCode sends the request and waits for the status line; any other
                // status falls through to false.
                if (urlc.responseCode == AppConstants.HTTP_OK) return true
            } catch (ex: Exception) {
                // Any failure, including a timeout or no network, counts as unreachable.
                ex.printStackTrace()
                return false
            }
            return false
        }

        override fun onPostExecute(result: Boolean?) {
            // Setting the flag after the dialog means later checks skip the alert while the stored
            // flag stays true.
            if (result == false && !PreferenceStore.instance.isNetworkAlertShown) {
                val title = getString(R.string.er10Title)
                val msg = getString(R.string.er10Desc)
                val negation = getString(R.string.dismiss)
                showAlertDialog(title, msg, negation)
                PreferenceStore.instance.isNetworkAlertShown = true
            }
        }
    }

    /**
     * Thread that sends message, UTF-8 encoded, on path to each connected wearable node. Each
     * await blocks this thread until the Wearable API answers, so it must not run on the UI
     * thread.
     */
    inner class MessageSender(private var path: String, private var message: String) : Thread() {
        override fun run() {
            // Retrieve the connected devices, blocking if necessary
            val nodes = Wearable.NodeApi.getConnectedNodes(getClient()).await()
            var result: MessageApi.SendMessageResult
            var status: Status
            // With no connected nodes the loop sends nothing and logs nothing.
            for (node in nodes.nodes) {
                result = Wearable.MessageApi.sendMessage(getClient(),
                               node.id, path, message.toByteArray(Charsets.UTF_8)).await()
                // Each node's result is logged on its own, so one failed node does not stop the
                // others.
                status = result.status
                if (status.isSuccess)
                    Logger.debug(logTag, "Message: {" + message + "} sent to: " + node.displayName)
                else
                    Logger.debug(logTag, "ERROR: failed to send Message")
            }
        }
    }

    /**
     * Turns a horizontal fling on the face or foot image into a side switch, then retitles and
     * redraws.
     */
    private inner class FlingListener : GestureDetector.SimpleOnGestureListener() {
        override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            var direction: String

            // The ignored band is measured against faceImage's height, so that view must be laid out
            // before a fling arrives.
            val maxHeight = faceImage!!.height - AppConstants.EDGE_MARGIN

            // Flings that start and end within EDGE_MARGIN of the top, or of the bottom of faceImage,
            // are ignored.
            if (e1.y < AppConstants.EDGE_MARGIN && e2.y < AppConstants.EDGE_MARGIN)
                return false
            if (e1.y > maxHeight && e2.y > maxHeight)
                return false

            // A fling towards smaller x (right to left) that is longer than SWIPE_MIN_DISTANCE and
            // faster than SWIPE_MIN_VELOCITY selects LEFT; the reverse selects RIGHT. Any other
            // fling returns false, and the touch listener then treats the release as a tap.
            direction = if (e1.x - e2.x > AppConstants.SWIPE_MIN_DISTANCE && Math.abs(velocityX) > AppConstants.SWIPE_MIN_VELOCITY) {
                side = SeatSide.LEFT
                getString(R.string.LeftClimate)
            } else if (e2.x - e1.x > AppConstants.SWIPE_MIN_DISTANCE && Math.abs(velocityX) > AppConstants.SWIPE_MIN_VELOCITY) {
                side = SeatSide.RIGHT
                getString(R.string.RightClimate)
            } else
                return false

            // The new side is not saved to preferences here; onDemoModeEnter stores it as
            // KEY_ZONE.
            setToolbarTitle(direction)
            refreshZones()
            // Returning true marks the gesture handled, which makes the touch listener skip its
            // tap logic for this release.
            return true
        }
    }

    /**
     * Schedules a check RESPONSE_DELAY after the call for the pending command msgID. If its count
     * is still positive it is lowered by one, and when the count was 1 the command is treated as
     * failed: COMMAND_FAILURE is tracked and the affected fields are copied back from the
     * snapshots before a redraw. Example: count 2 becomes 1 and only logs; count 1 becomes 0 and
     * rolls back. A reply that arrives earlier removes the entry, and the check then finds
     * nothing.
     */
    fun handleWaitingCommand(msgID: Int) {
        runOnUiThread {
            // Handler() with no argument binds to the calling thread's looper; inside
            // runOnUiThread that is the main looper, so the check and refreshZones run on the UI
            // thread.
            Handler().postDelayed({
                val pendingCallbacks = CommandSender.pendingCallbacks
                val pending = pendingCallbacks[msgID]
                // A missing entry gives zone 0 and count -1, so the positive-count test fails and
                // only the "not a waiting command" log runs.
                val zone = pending?.first ?: 0
                val pendingCount = pending?.second ?: -1

                if (pending != null && pendingCount > 0) {
                    // The lowered pair is written back even when it reaches 0, so the entry stays
                    // in the map and a later reply no longer meets the count-of-1 test in
                    // applyClimateValue or onTemperatureChanged.
                    pendingCallbacks[msgID] = IntPair(zone, pendingCount - 1)

                    // Only the last remaining count triggers the rollback; higher counts just log
                    // below.
                    if (pendingCount == 1) {
                        Logger.debug(logTag, "$msgID waiting command was in the queue")
                        Utilities.trackEvent(EventType.COMMAND_FAILURE)

                        // Restore the last known values of the zones
                        when (msgID) {
                            MessageIds.AUTO_MODE -> {
                                driverZone!!.isAutoMode = driverZoneSnapshot!!.isAutoMode
                                passengerZone!!.isAutoMode = passengerZoneSnapshot!!.isAutoMode
                            }

                            MessageIds.POWER_STATUS -> {
                                driverZone!!.isPowered = driverZoneSnapshot!!.isPowered
                                passengerZone!!.isPowered = passengerZoneSnapshot!!.isPowered
                            }

                            MessageIds.TEMPERATURE -> {
                                // TEMPERATURE restores the pending zone only; LEFT_ZONE also
                                // restores the passenger zone, whose changes are sent as LEFT_ZONE
                                // in shared mode. The other commands restore both zones.
                                if (zone == AppConstants.LEFT_ZONE) {
                                    driverZone!!.index = driverZoneSnapshot!!.index
                                    passengerZone!!.index = passengerZoneSnapshot!!.index
                                } else if (zone == AppConstants.RIGHT_ZONE) {
                                    passengerZone!!.index = passengerZoneSnapshot!!.index
                                }
                            }

                            MessageIds.BLOWER_SPEED -> {
                                driverZone!!.blowerSpeed = driverZoneSnapshot!!.blowerSpeed
                                passengerZone!!.blowerSpeed = passengerZoneSnapshot!!.blowerSpeed
                            }

                            MessageIds.AIR_DISTRIBUTION -> {
                                driverZone!!.airDistribution = driverZoneSnapshot!!.airDistribution
                                passengerZone!!.airDistribution = passengerZoneSnapshot!!.airDistribution
                            }
                        }

                        // Returns after the redraw, so the multiple-waiting and not-waiting logs
                        // are skipped.
                        refreshZones()
                        return@postDelayed
                    } else
                        Logger.debug(logTag, "There are multiple waiting commands in the queue")
                } else
                    Logger.debug(logTag, "$msgID is not a waiting command")
            },
                AppConstants.RESPONSE_DELAY
            )
        }
    }

    /**
     * Shows text in the demo banner by expanding it and collapses it after MESSAGE_DURATION. Then,
     * whether or not the banner exists, it resets all four zone settings and hides the overlay
     * frames through initClimates, so any state received before is replaced by the defaults.
     */
    override fun showMessage(text: String) {
        if (demoMode != null) {
            demoMode!!.text = text
            Utilities.expand(demoMode!!)

            // postDelayed on the view runs the collapse on the UI thread once the delay passes.
            demoMode!!.postDelayed(
                {
                    Utilities.collapse(demoMode!!)
                },
                AppConstants.MESSAGE_DURATION
            )
        }
        initClimates()
    }

    /**
     * Marks the vehicle's reply as received, so the keep-alive does not time out.
     */
    fun clearPendingCommand(msgID: Int) = CommandControl.markReceived()

    /**
     * super.onBackPressed runs first. In demo mode, demo is switched off and
     * AuthenticationActivity opened; otherwise a confirmation dialog asks to quit, and its
     * positive action runs onDemoModeEnter and then finish.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        // The demo flag is cleared before AuthenticationActivity starts, so that screen sees demo
        // mode off.
        if (PreferenceStore.instance.isDemoMode()) {
            PreferenceStore.instance.setDemoMode(false)
            startActivity(Intent(this, AuthenticationActivity::class.java))
            finish()
        }
        else {
            val title = getString(R.string.app_name)
            val message = getString(R.string.Quit)
            Utilities.showConfirmDialog(this, title, message,
                                        positiveCode = {
                                            onDemoModeEnter()
                                            finish()
                                        })
        }
    }

    override fun onDemoModeEnter() {
        // Only acts outside demo mode: it sends the exit query, disconnects and stores the zone
        // and default client ID.
        if (!PreferenceStore.instance.isDemoMode()) {
            super.onDemoModeEnter()

            // Stores LEFT_ZONE or RIGHT_ZONE from the side currently shown, so a side chosen by
            // fling is saved too, and records climate as the last used feature.
            PreferenceStore.instance.writeInt(AppConstants.KEY_ZONE,
                                   if (side == SeatSide.LEFT) AppConstants.LEFT_ZONE else AppConstants.RIGHT_ZONE
            )
            PreferenceStore.instance.writeInt(AppConstants.JsonKeys.lastUsedFeatureKey(), AppConstants.JsonKeys.featureClimate())
        }
    }

    /**
     * The order matters here. context is set before CommandControl.setContext and any command;
     * initClimates must come before setUpViews, whose first draw reads the lateinit zones;
     * apiClient is built here because onStart dereferences it with !!.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        context = this
        initClimates()

        // The client requests the Wearable API and routes its callbacks to this activity's
        // onConnected, onConnectionSuspended and onConnectionFailed.
        apiClient = GoogleApiClient.Builder(context).addApi(Wearable.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build()

        CommandControl.setContext(context)

        // Outside demo mode the reachability check runs on a background thread and the climate
        // state and both seat states are queried; demo mode skips these.
        if (!PreferenceStore.instance.isDemoMode()) {
            //Check the Network connectivity
            ConnectivityCheck().execute()
            CommandSender.sendSeatQuery(ClimateConstants.MessageIds.climateStateQuery(), JsonKeys.positionBoth())
            CommandSender.sendSeatQuery(ClimateConstants.MessageIds.seatStateQuery(), JsonKeys.positionLeft())
            CommandSender.sendSeatQuery(ClimateConstants.MessageIds.seatStateQuery(), JsonKeys.positionRight())
        }

        // Runs last, after the zones exist and the queries are on their way.
        setUpViews()
    }

    /**
     * Clears drawable callbacks on four views after super.onDestroy. None of them is a ViewGroup,
     * so clearViewTree only detaches their background callbacks.
     */
    override fun onDestroy() {
        super.onDestroy()
        clearViewTree(backgroundImage)
        clearViewTree(faceImage)
        clearViewTree(climateOff)
        clearViewTree(faceWaveImage)

        // System.gc only asks the runtime for a collection; it does not force one.
        System.gc()
    }

    /**
     * Detaches this activity from CommandSender while paused; onResume attaches it again.
     */
    override fun onPause() {
        super.onPause()
        CommandSender.activity = null
    }

    /**
     * Registers this activity again as context and current activity each time it returns to the
     * foreground. Outside demo mode it then starts CommandControl and posts a check: if
     * isConnecting is still true after RESPONSE_DELAY, the attempt is interrupted and the user is
     * sent to authentication with the er2 message. A session that opens in time has already
     * cleared isConnecting in onEvent.
     */
    override fun onResume() {
        super.onResume()
        context = this
        CommandControl.setContext(context)
        CommandSender.activity = this
        Utilities.setCurrentActivity(this)

        setupRecyclerView()

        if (!PreferenceStore.instance.isDemoMode()) {
            Utilities.trackScreenView(this, ScreenId.CLIMATE_SCREEN)

            CommandControl.start(context)

            // The check is posted to the main looper, so openAuthentication runs on the UI thread.
            Handler(Looper.getMainLooper()).postDelayed(
                {
                    if (PreferenceStore.instance.isConnecting) {
                        CommandControl.interruptConnect()
                        PreferenceStore.instance.isConnecting = false

                        openAuthentication(getString(R.string.er2Title),
                                           getString(R.string.er2Desc))
                    }
                },
                AppConstants.RESPONSE_DELAY
            )
        }
        else
            Utilities.trackScreenView(this, ScreenId.CLIMATE_SCREEN_DEMO)
    }

    override fun onStart() {
        super.onStart()
        // Relies on apiClient being built in onCreate. connect() runs only when isConnected is
        // false, and onStop calls disconnect() only when isConnected is true.
        if (!apiClient!!.isConnected)
            apiClient!!.connect()
    }

    override fun onStop() {
        if (apiClient != null && apiClient!!.isConnected)
            apiClient!!.disconnect()
        super.onStop()
    }

    /**
     * Read by MessageSender on its own thread; null until onCreate builds the client.
     */
    fun getClient(): GoogleApiClient? = apiClient
}
