package com.prireto.incar.controller.Climate

import android.content.Context
import android.graphics.Rect
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.google.android.gms.common.api.GoogleApiClient
import com.prireto.incar.controller.Activity.BaseActivity
import com.prireto.incar.controller.command.CommandSender
import com.prireto.incar.controller.utilities.Utilities
import com.prireto.incar.protocol.MessageIds
import com.prireto.incar.crypto.AirflowMode
import com.prireto.incar.crypto.HvacControlMode
import com.prireto.incar.crypto.JsonKeys
import com.prireto.incar.crypto.SeatSide

class ClimateActivity : BaseActivity(), GoogleApiClient.ConnectionCallbacks , GoogleApiClient.OnConnectionFailedListener {
    private val logTag = "[ClimateActivity]"
    private lateinit var apiClient: GoogleApiClient
    private lateinit var context: Context
    //zone properties
    private lateinit var driverZone: ClimateSettings
    private lateinit var passengerZone: ClimateSettings
    private lateinit var leftZoneBackState: ClimateSettings
    private lateinit var rightZoneBackState: ClimateSettings
    //touch
    private lateinit var leftFrame: FrameLayout
    private lateinit var rightFrame: FrameLayout
    /**
     * Selects which zone a tap edits: RIGHT edits passengerZone and LEFT edits driverZone. It
     * starts as RIGHT, so taps edit the passenger zone until this changes.
     */
    private var side = SeatSide.RIGHT
    // A tap on the upper or lower part of the active zone toggles its face or foot vent;
    // in shared mode the other zone follows.
    private val touchListener = View.OnTouchListener { v, event ->
        if (gestureDetector.onTouchEvent(event)) {
            true
        }
        else {
            // Only ACTION_UP changes anything. Other actions still return true, and consuming
            // ACTION_DOWN keeps the rest of the gesture, including ACTION_UP, coming to this
            // listener.
            when (event.action) {
                MotionEvent.ACTION_UP -> {
                    // Event coordinates are relative to v, so the bands below are measured against
                    // v's own size, not the screen.
                    val touchX = event.x.toInt()
                    val touchY = event.y.toInt()
                    val screenWidth = v.width
                    val screenHeight = v.height
                    if (side == SeatSide.RIGHT) {
                        // A tap on an unpowered zone changes nothing, but refreshZones still runs.
                        if (passengerZone.isPowered) {
                            // Two bands span the full width. With a height of 800, top covers y
                            // 120..359 and bottom covers 360..599, since Rect.contains excludes
                            // the right and bottom edges. Taps above 15% or below 75% of the
                            // height hit neither band.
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
                            // A top tap toggles the face vent: FOOT becomes FOOTFACE, FOOTFACE
                            // becomes FOOT, AUTO becomes FACE, and FACE goes back to auto.
                            if (topRect.contains(touchX, touchY)) {
                                if (passengerZone.airDistribution != AirflowMode.FACE) {
                                    if (passengerZone.airDistribution == AirflowMode.FOOT ) {
                                        setPassengerAuto(false)
                                        passengerZone.airDistribution = AirflowMode.FOOTFACE
                                        // When shared, the driver zone mirrors the change and the
                                        // command targets zoneOne. When independent, only zoneTwo
                                        // is addressed. With any other sharing value, local state
                                        // changes but no command is sent.
                                        if (Utilities.zoneTwoSharing == HvacControlMode.SHARED) {
                                            setDriverAuto(false)
                                            driverZone.airDistribution = AirflowMode.FOOTFACE
                                            CommandSender.sendIntCommand(context, MessageIds.ventOn(), JsonKeys.zoneOne(), JsonKeys.faceVent())
                                        }
                                        else if (Utilities.zoneTwoSharing == HvacControlMode.INDEPENDENT) {
                                            CommandSender.sendIntCommand(context, MessageIds.ventOn(), JsonKeys.zoneTwo(), JsonKeys.faceVent())
                                        }
                                    }
                                    else if (passengerZone.airDistribution == AirflowMode.FOOTFACE) {
                                        setPassengerAuto(false)
                                        passengerZone.airDistribution = AirflowMode.FOOT
                                        if (Utilities.zoneTwoSharing == HvacControlMode.SHARED) {
                                            setDriverAuto(false)
                                            driverZone.airDistribution = AirflowMode.FOOT
                                            CommandSender.sendIntCommand(context, MessageIds.ventOff(), JsonKeys.zoneOne(), JsonKeys.faceVent())
                                        }
                                        else if (Utilities.zoneTwoSharing == HvacControlMode.INDEPENDENT) {
                                            CommandSender.sendIntCommand(context, MessageIds.ventOff(), JsonKeys.zoneTwo(), JsonKeys.faceVent())
                                        }
                                    }
                                    else if (passengerZone.airDistribution == AirflowMode.AUTO) {
                                        setPassengerAuto(false)
                                        passengerZone.airDistribution = AirflowMode.FACE
                                        if (Utilities.zoneTwoSharing == HvacControlMode.SHARED) {
                                            setDriverAuto(false)
                                            driverZone.airDistribution = AirflowMode.FACE
                                            CommandSender.sendIntCommand(context, MessageIds.ventOn(), JsonKeys.zoneOne(), JsonKeys.faceVent())
                                        }
                                        else if (Utilities.zoneTwoSharing == HvacControlMode.INDEPENDENT) {
                                            CommandSender.sendIntCommand(context, MessageIds.ventOn(), JsonKeys.zoneTwo(), JsonKeys.faceVent())
                                        }
                                    }
                                } else {
                                    // Turning the face vent off from FACE leaves no vent open, so
                                    // the zone returns to auto instead of getting a new
                                    // airDistribution here.
                                    setPassengerAuto(true)
                                    if (Utilities.zoneTwoSharing == HvacControlMode.SHARED) {
                                        setDriverAuto(true)
                                        CommandSender.sendIntCommand(context, MessageIds.ventOff(), JsonKeys.zoneOne(), JsonKeys.faceVent())
                                    } else if (Utilities.zoneTwoSharing == HvacControlMode.INDEPENDENT) {
                                        CommandSender.sendIntCommand(context, MessageIds.ventOff(), JsonKeys.zoneTwo(), JsonKeys.faceVent())
                                    }
                                }
                            } else if (bottomRect.contains(touchX, touchY)) {
                                // A bottom tap toggles the foot vent: FOOT goes back to auto,
                                // FOOTFACE becomes FACE, AUTO becomes FOOT, and FACE becomes
                                // FOOTFACE.
                                if (passengerZone.airDistribution != AirflowMode.FACE) {
                                    if (passengerZone.airDistribution == AirflowMode.FOOT ) {
                                        // Removing the foot vent from FOOT leaves no vent open, so
                                        // the zone returns to auto.
                                        setPassengerAuto(true)
                                        if (Utilities.zoneTwoSharing == HvacControlMode.SHARED) {
                                            setDriverAuto(true)
                                            CommandSender.sendIntCommand(context, MessageIds.ventOff(), JsonKeys.zoneOne(), JsonKeys.footVent())
                                        } else if (Utilities.zoneTwoSharing == HvacControlMode.INDEPENDENT) {
                                            CommandSender.sendIntCommand(context, MessageIds.ventOff(), JsonKeys.zoneTwo(), JsonKeys.footVent())
                                        }
                                    }
                                    else if (passengerZone.airDistribution == AirflowMode.FOOTFACE) {
                                        setPassengerAuto(false)
                                        passengerZone.airDistribution = AirflowMode.FACE
                                        if (Utilities.zoneTwoSharing == HvacControlMode.SHARED) {
                                            setDriverAuto(false)
                                            driverZone.airDistribution = AirflowMode.FACE
                                            CommandSender.sendIntCommand(context, MessageIds.ventOff(), JsonKeys.zoneOne(), JsonKeys.footVent())
                                        }
                                        else if (Utilities.zoneTwoSharing == HvacControlMode.INDEPENDENT) {
                                            CommandSender.sendIntCommand(context, MessageIds.ventOff(), JsonKeys.zoneTwo(), JsonKeys.footVent())
                                        }
                                    }
                                    else if (passengerZone.airDistribution == AirflowMode.AUTO) {
                                        setPassengerAuto(false)
                                        passengerZone.airDistribution = AirflowMode.FOOT
                                        if (Utilities.zoneTwoSharing == HvacControlMode.SHARED) {
                                            setDriverAuto(false)
                                            driverZone.airDistribution = AirflowMode.FOOT
                                            CommandSender.sendIntCommand(context, MessageIds.ventOn(), JsonKeys.zoneOne(), JsonKeys.footVent())
                                        }
                                        else if (Utilities.zoneTwoSharing == HvacControlMode.INDEPENDENT) {
                                            CommandSender.sendIntCommand(context, MessageIds.ventOn(), JsonKeys.zoneTwo(), JsonKeys.footVent())
                                        }
                                    }
                                } else {
                                    // This branch covers FACE, the only state the outer check
                                    // above excludes. Adding the foot vent gives FOOTFACE.
                                    setPassengerAuto(false)
                                    passengerZone.airDistribution = AirflowMode.FOOTFACE
                                    if (Utilities.zoneTwoSharing == HvacControlMode.SHARED) {
                                        setDriverAuto(false)
                                        driverZone.airDistribution = AirflowMode.FOOTFACE
                                        CommandSender.sendIntCommand(context, MessageIds.ventOn(), JsonKeys.zoneOne(), JsonKeys.footVent())
                                    }
                                    else if (Utilities.zoneTwoSharing == HvacControlMode.INDEPENDENT) {
                                        CommandSender.sendIntCommand(context, MessageIds.ventOn(), JsonKeys.zoneTwo(), JsonKeys.footVent())
                                    }
                                }
                            }
                        }
                    }
                    else if (side == SeatSide.LEFT) {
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
                            if (topRect.contains(touchX, touchY)) {
                                // Driver-side commands always target zoneOne, whatever the sharing
                                // mode. Sharing only decides whether passengerZone mirrors the
                                // change. The state cycle matches the passenger side.
                                if (driverZone.airDistribution == AirflowMode.FACE) {
                                    // Turning the face vent off from FACE leaves no vent open, so
                                    // the driver zone returns to auto.
                                    setDriverAuto(true)
                                    if (Utilities.zoneTwoSharing == HvacControlMode.SHARED) {
                                        setPassengerAuto(true)
                                    }
                                    CommandSender.sendIntCommand(context, MessageIds.ventOff(), JsonKeys.zoneOne(), JsonKeys.faceVent())
                                } else if (driverZone.airDistribution == AirflowMode.FOOT) {
                                    setDriverAuto(false)
                                    driverZone.airDistribution = AirflowMode.FOOTFACE
                                    if (Utilities.zoneTwoSharing == HvacControlMode.SHARED) {
                                        setPassengerAuto(false)
                                        passengerZone.airDistribution = AirflowMode.FOOTFACE
                                    }
                                    CommandSender.sendIntCommand(context, MessageIds.ventOn(), JsonKeys.zoneOne(), JsonKeys.faceVent())
                                }
                                else if (driverZone.airDistribution == AirflowMode.FOOTFACE) {
                                    setDriverAuto(false)
                                    driverZone.airDistribution = AirflowMode.FOOT
                                    if (Utilities.zoneTwoSharing == HvacControlMode.SHARED) {
                                        setPassengerAuto(false)
                                        passengerZone.airDistribution = AirflowMode.FOOT
                                    }
                                    CommandSender.sendIntCommand(context, MessageIds.ventOff(), JsonKeys.zoneOne(), JsonKeys.faceVent())
                                }
                                else if (driverZone.airDistribution == AirflowMode.AUTO) {
                                    setDriverAuto(false)
                                    driverZone.airDistribution = AirflowMode.FACE
                                    if (Utilities.zoneTwoSharing == HvacControlMode.SHARED) {
                                        setPassengerAuto(false)
                                        passengerZone.airDistribution = AirflowMode.FACE
                                    }
                                    CommandSender.sendIntCommand(context, MessageIds.ventOn(), JsonKeys.zoneOne(), JsonKeys.faceVent())
                                }
                            }
                            else if (bottomRect.contains(touchX, touchY)) {
                                // Bottom band on the driver side: FACE becomes FOOTFACE, FOOT goes
                                // back to auto, FOOTFACE becomes FACE, and AUTO becomes FOOT.
                                if (driverZone.airDistribution == AirflowMode.FACE) {
                                    setDriverAuto(false)
                                    driverZone.airDistribution = AirflowMode.FOOTFACE
                                    if (Utilities.zoneTwoSharing == HvacControlMode.SHARED) {
                                        setPassengerAuto(false)
                                        passengerZone.airDistribution = AirflowMode.FOOTFACE
                                    }
                                    CommandSender.sendIntCommand(context, MessageIds.ventOn(), JsonKeys.zoneOne(), JsonKeys.footVent())
                                } else if (driverZone.airDistribution == AirflowMode.FOOT) {
                                    // Removing the foot vent from FOOT leaves no vent open, so the
                                    // driver zone returns to auto.
                                    setDriverAuto(true)
                                    if (Utilities.zoneTwoSharing == HvacControlMode.SHARED) {
                                        setPassengerAuto(true)
                                    }
                                    CommandSender.sendIntCommand(context, MessageIds.ventOff(), JsonKeys.zoneOne(), JsonKeys.footVent())
                                }
                                else if (driverZone.airDistribution == AirflowMode.FOOTFACE) {
                                    setDriverAuto(false)
                                    driverZone.airDistribution = AirflowMode.FACE
                                    if (Utilities.zoneTwoSharing == HvacControlMode.SHARED) {
                                        setPassengerAuto(false)
                                        passengerZone.airDistribution = AirflowMode.FACE
                                    }
                                    CommandSender.sendIntCommand(context, MessageIds.ventOff(), JsonKeys.zoneOne(), JsonKeys.footVent())
                                }
                                else if (driverZone.airDistribution == AirflowMode.AUTO) {
                                    setDriverAuto(false)
                                    driverZone.airDistribution = AirflowMode.FOOT
                                    if (Utilities.zoneTwoSharing == HvacControlMode.SHARED) {
                                        setPassengerAuto(false)
                                        passengerZone.airDistribution = AirflowMode.FOOT
                                    }
                                    CommandSender.sendIntCommand(context, MessageIds.ventOn(), JsonKeys.zoneOne(), JsonKeys.footVent())
                                }
                            }
                        }
                    }

                    // This runs after every ACTION_UP, including taps outside both bands and taps
                    // on an unpowered zone, so the views always redraw from the zone fields.
                    refreshZones()
                }
            }
            // Every event not taken by the gesture detector is reported as consumed, so no other
            // touch handling on v receives it.
            true
        }
    }

    //values
    private lateinit var primaryPanel: RelativeLayout

    //front view
    private lateinit var leftSeat: ImageView
    private lateinit var rightSeat: ImageView
    private lateinit var driverTemp: TextView
    private lateinit var passengerTemp: TextView
    private lateinit var chairOne: ImageView
    private lateinit var chairTwo: ImageView
    private lateinit var fanIcon: ImageView
    private lateinit var powerIcon: ImageView
    private lateinit var demoMode: TextView

    //side view
    private lateinit var bottomImage: ImageView

    //top view
    private lateinit var acIcon: ImageView
    private lateinit var recircIcon: ImageView

    //alerts
    private lateinit var climateOff: TextView

    private lateinit var backgroundImage: ImageView
    private lateinit var gestureDetector: GestureDetector

    //bottom view
    private lateinit var fanControls: RelativeLayout
    private lateinit var fanSpeedText: TextView
    private lateinit var middleFrame: FrameLayout

    private enum class ClimateAlert {
        Unavailable,
        Locked,
        FrontOff
    }
}
