/*
 * Drives a two-seat climate and massage control screen. Touches, the power icon and the seek bar
 * change the selected side's TemperatureSettings or MassageStatus and pass matching commands to
 * CommandSender, and every redraw composes bitmap layers into seatBitmap through canvas. Incoming
 * JSON messages enter through onNotificationReceived(JSONObject) and fan out to handleEvent, the
 * per-setting onNotificationReceived, onMessage and parseVehicleStatus; these update the live
 * settings and their last-confirmed copies, then call refreshUi. handleWaitingCommand puts those
 * copies back when a command's pending count runs out. onCreate must call resetSeatStates before
 * setupViews, because setupViews ends with a draw that dereferences every setting.
 */
package com.prireto.incar.controller.Seats

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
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
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.wearable.Wearable
import com.prireto.incar.crypto.ClimateConstants.MessageIds
import com.prireto.incar.controller.Activity.BaseActivity
import com.prireto.incar.controller.Authentication.AuthenticationActivity
import com.prireto.incar.controller.Massage.MassageHelp
import com.prireto.incar.controller.Massage.MassageProgramDialog
import com.prireto.incar.controller.Massage.MassageStatus
import com.prireto.incar.controller.Massage.MassageZoneDialog
import com.prireto.incar.controller.R
import com.prireto.incar.controller.Temperature.TemperatureHelp
import com.prireto.incar.controller.Temperature.TemperatureSettings
import com.prireto.incar.controller.command.CommandControl
import com.prireto.incar.controller.command.CommandSender
import com.prireto.incar.controller.command.IntPair
import com.prireto.incar.controller.utilities.Utilities
import com.prireto.incar.crypto.AppConstants
import com.prireto.incar.crypto.AppConstants.ActiveSeatMode
import com.prireto.incar.crypto.AppConstants.CentreStatus
import com.prireto.incar.crypto.AppConstants.IgnitionState
import com.prireto.incar.crypto.AppConstants.JsonKeys
import com.prireto.incar.crypto.AppConstants.OnOff
import com.prireto.incar.crypto.AppConstants.ScreenId
import com.prireto.incar.crypto.AppConstants.SeatChangeEvent
import com.prireto.incar.crypto.AppConstants.SeatHeatZone
import com.prireto.incar.crypto.AppConstants.SeatSide
import com.prireto.incar.crypto.PreferenceStore.AppLogger.INSTANCE as Logger
import com.prireto.incar.crypto.ClimateConstants
import com.prireto.incar.crypto.AppConstants.EventType
import com.prireto.incar.crypto.PreferenceStore
import java.net.HttpURLConnection
import java.net.URL
import java.text.NumberFormat
import java.util.Locale
import kotlin.math.abs
import org.json.JSONException
import org.json.JSONObject

/**
 * Seat screen that turns touches on a seat image into heating, cooling, footrest, calf rest,
 * centre console and massage commands for the seat chosen by seatSide.
 *
 * This activity shows the climate state of one seat side. Each redraw composes the seat zones as
 * bitmap layers on one overlay bitmap shown in seatOverlay. It also receives GoogleApiClient
 * connection callbacks.
 *
 * This activity loads the layout file for the seats UI
 * The user can interact with this to change settings for user comfort
 *
 * Seat screen for heating and massage; the UI and state fields below are only bound once the
 * screen is set up, and the helpers unwrap them with !!.
 */
class SeatsActivity : BaseActivity(), GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Built in onCreate with the Wearable API, with this activity as both its connection listener
     * and its failure listener. onStart connects it when it is not already connected, and onStop
     * disconnects it before super.onStop. Once it connects, onConnected starts a MessageSendThread
     * that uses it to reach every connected node.
     */
    private var apiClient: GoogleApiClient? = null

    /** on-screen display of currently selected program **/
    private var programText: TextView? = null
    /** on-screen text shown while the seek bar is being dragged **/
    private var levelTooltip: TextView? = null
    /** zone image of the seat **/
    private var zoneIcon: ImageView? = null

    /** current massage status of the left seat **/
    private var leftMassage: MassageStatus? = null
    /**
     * Right-seat counterpart of leftMassage. resetSeatStates gives it the same defaults as the
     * left seat. It then changes through touches, the power icon, the seek bar,
     * applyMassageProgram, selectMassageZone, vehicle status parsing and massage notifications
     * whose key is positionRight.
     */
    private var rightMassage: MassageStatus? = null

    /** current temperature settings of the left seat **/
    private var leftTemperature: TemperatureSettings? = null
    /** current temperature settings of the right seat **/
    private var rightTemperature: TemperatureSettings? = null

    /**
     * Last confirmed copy of leftMassage. Massage notifications for positionLeft write the same
     * field into both objects, and parseVehicleStatus replaces it with a fresh copy. When a
     * left-seat command runs out of retries, handleWaitingCommand copies a field from it back into
     * leftMassage. It must be non-null whenever a notification or timeout arrives, and
     * resetSeatStates ensures that from onCreate onward.
     */
    private var lastLeftMassage: MassageStatus? = null
    /**
     * Right-seat counterpart of lastLeftMassage. It mirrors rightMassage, and handleWaitingCommand
     * restores from it for commands stored with positionRight.
     */
    private var lastPassengerMassage: MassageStatus? = null

    /**
     * Last confirmed copy of leftTemperature. Temperature notifications keep it in step field by
     * field, and each vehicle status replaces it wholesale. handleWaitingCommand restores power,
     * intensity, mode, armrest, calf rest and pocket map from it.
     */
    private var lastLeftTemperature: TemperatureSettings? = null
    /**
     * Right-seat counterpart of lastLeftTemperature, paired with rightTemperature.
     */
    private var lastPassengerTemperature: TemperatureSettings? = null

    /**
     * State of the centre console heating, which both seats share. toggleHeating flips it before
     * sending, and token 9 of a vehicle status and seatConfiguration notifications overwrite it.
     * updateArmrestImages reads it to choose the centre armrest layers. Every test compares it
     * with ON or OFF explicitly, so a null value takes neither path.
     */
    private var centreConsoleHeating: OnOff? = null
    /**
     * The value handleWaitingCommand puts back into centreConsoleHeating when a seatConfiguration
     * command times out. seatConfiguration notifications and vehicle status parsing keep it equal
     * to centreConsoleHeating.
     */
    private var lastCentreConsoleHeating: OnOff? = null
    private var lastRightSeatPower: OnOff? = null

    /** layout to grey out temperature control **/
    private var temperatureUnavailablePanel: FrameLayout? = null
    /** layout to grey out massage control **/
    private var massageUnavailablePanel: FrameLayout? = null

    /** tab icon that switches to temperature control **/
    private var temperatureTab: ImageView? = null
    /** tab icon that switches to massage control **/
    private var massageTab: ImageView? = null

    /**
     * Assigned in onCreate and again in onResume, always to this activity. The touch, power and
     * seek bar handlers pass it to CommandSender and to dialogs, so it must be set before the
     * first of them can run. Reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var context: Context

    /** seat image that receives touch gestures **/
    private var seatsImage: ImageView? = null
    /** background image of the seat **/
    private var backgroundImage: ImageView? = null
    /** shading of selected side **/
    private var seatOverlay: ImageView? = null

    private var leftMassageOffDrawable: Drawable? = null
    private var rightMassageOffDrawable: Drawable? = null
    /**
     * leftTemperatureOffDrawable is shown in seatsImage when the left side is off.
     */
    private var leftTemperatureOffDrawable: Drawable? = null
    /**
     * rightTemperatureOffDrawable is shown in seatsImage when the right side is off.
     */
    private var rightTemperatureOffDrawable: Drawable? = null
    /**
     * leftSeatOnDrawable is shown in seatsImage when the left side is on.
     */
    private var leftSeatOnDrawable: Drawable? = null

    /**
     * rightSeatOnDrawable is shown in seatsImage when the right side is on. A null drawable
     * leaves that view empty.
     */
    private var rightSeatOnDrawable: Drawable? = null

    /** on-screen power icon to switch the selected function on or off **/
    private var powerIcon: ImageView? = null
    /** on-screen text shown in demo mode **/
    private var demoModeText: TextView? = null
    /** on-screen text shown when the seats are off **/
    private var seatsOffText: TextView? = null

    /**
     * Footrest hit region. Like back, bottomArea, calfRestArea, armrest and centreConsoleArea, it
     * is rebuilt from the view size on every ACTION_UP in temperature mode. It is therefore only
     * valid after the first such touch, and it is only used for hit testing, not for drawing.
     */
    lateinit var footRestArea: Rect

    /**
     * Back layer for massage mode. drawMassage chooses it from the selected side's massage
     * intensity: position 0 gives the level1 image and position 4 gives level5. On the right side,
     * an intensity outside 0 to 4 keeps the bitmap decoded by an earlier call.
     */
    private var massageBackBitmap: Bitmap? = null
    /**
     * Always reassigned to the side's active back control just before drawMassage draws it.
     */
    private var massageBackControlBitmap: Bitmap? = null
    /**
     * Back cushion layer for temperature mode. Each powered draw first sets it to the level 0
     * image and then replaces it according to intensity and mode, so it never carries over between
     * calls.
     */
    private var backBitmap: Bitmap? = null
    /**
     * Control layer drawn over backBitmap. It uses the active image when the mode includes the
     * back zone (BACKBOTTOM or BACK) and the normal image otherwise.
     */
    private var backControlBitmap: Bitmap? = null
    /**
     * Armrest image and control pair for the selected side. Unlike the back and bottom layers,
     * these have no default: only the intensity branches set them. An intensity outside 0 to 5, or
     * an armRest value that is neither ON nor OFF in a heating position, therefore draws the pair
     * left by an earlier call.
     */
    private var armrestBitmap: Bitmap? = null
    private var armrestControlBitmap: Bitmap? = null
    /**
     * Calf rest image and control pair, chosen like the armrest pair but from calfRest. Cooling
     * positions always give the level 0 image with the disabled control.
     */
    private var calfRestBitmap: Bitmap? = null
    private var calfRestControlBitmap: Bitmap? = null

    /**
     * Seat cushion layer and its control. Each powered temperature draw defaults them and then
     * chooses them together with backBitmap.
     */
    private var bottomBitmap: Bitmap? = null
    private var bottomControlBitmap: Bitmap? = null

    /**
     * Footrest control layer. It is drawn in both power states while the side is marked active in
     * Utilities, and its image comes from pocketMap. While the seat is on but in a cooling
     * position, it is the disabled image instead.
     */
    private var footRestControlBitmap: Bitmap? = null
    /**
     * Centre armrest layer pair. Only updateArmrestImages sets it, and drawTemperature draws it
     * only when the centre armrest is deployed and wheel heating is enabled.
     */
    private var centreArmrestBitmap: Bitmap? = null
    private var centreArmrestControlBitmap: Bitmap? = null

    /**
     * Size of the touched view in pixels. It is refreshed on every ACTION_UP before the hit
     * regions are built, so the regions scale with whatever size the view has at that moment.
     */
    var seatWidth: Int = 0
    var seatHeight: Int = 0

    /**
     * Captured from resources in onCreate before setupViews runs. setupViews and drawTemperature
     * decode their bitmaps through it, while drawMassage and updateArmrestImages call resources
     * directly.
     */
    private var seatResources: Resources? = null
    /**
     * Built in setupViews with a FlingGestureListener. touchListener feeds it every event on
     * seatsImage before doing its own handling.
     */
    private var gestureDetector: GestureDetector? = null

    /**
     * This must be assigned before drawTemperature, which sets its visibility in both power
     * states. Assigned in setupViews. Reading it before that throws.
     */
    lateinit var mSeekBar: SeekBar
    /**
     * Marker strip drawn with the seek bar. showMassageMode and showTemperatureMode swap its image
     * between the massage and temperature dividers, and both draw methods show or hide it together
     * with mSeekBar.
     */
    lateinit var mMarkers: ImageView
    /**
     * Assigned in setupViews as a blank bitmap the size of the seat back image.
     * This bitmap receives every layer drawn in drawTemperature. It is wiped and recomposed on
     * each call and then wrapped for seatOverlay. Layers are drawn unscaled at its top-left
     * corner, so any part of a layer beyond its bounds is cut off.
     */
    lateinit var seatBitmap: Bitmap
    /**
     * Every layer is drawn through this canvas, and the result is shown by wrapping seatBitmap, so
     * it must draw into seatBitmap. Reading it before assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var canvas: Canvas
    /**
     * Back hit region. In massage mode it is the only region built and tested; temperature mode
     * rebuilds it together with the other four on every touch.
     */
    lateinit var back: Rect
    lateinit var bottomArea: Rect
    lateinit var calfRestArea: Rect
    lateinit var armrest: Rect
    /**
     * Centre console hit region, placed on the opposite side from the armrest region. On the right
     * seat it spans 65% to 83% of the width, and on the left seat 20% to 40%.
     */
    lateinit var centreConsoleArea: Rect

    private val logTag = "[SeatsActivity]"

    /**
     * Starts on the right seat. The hit regions below are laid out separately for each side.
     * RIGHT selects rightTemperature; any other value selects leftTemperature.
     */
    private var seatSide = SeatSide.RIGHT

    /**
     * Selects what refreshUi draws (drawTemperature or drawMassage) and how touches, the power
     * icon and the seek bar behave. The tab handlers and the two show methods set it.
     * onDemoModeEnter stores it as the last used feature, which setupViews restores.
     */
    private var activeMode = SeatChangeEvent.TEMPERATURE

    /**
     * Only token 26 of a vehicle status or a centreStatus message carrying 5 sets this to
     * DEPLOYED; any other value stows the armrest. updateSeatBackground, drawTemperature and the
     * centre console touch act only while it is DEPLOYED.
     */
    var centreStatus = CentreStatus.DEPLOYED //status of the centre armrest

    private var seatLayout: FrameLayout? = null
    private var frameLayout: FrameLayout? = null
    var leftLevel: Int = 0
    var rightLevel: Int = 0
    private var titleText: TextView? = null
    private var massageStatus: MassageStatus? = null
    private var temperatureSettings: TemperatureSettings? = null
    private var primaryState: OnOff? = null
    private var secondaryState: OnOff? = null
    private var leftSeatFrame: FrameLayout? = null
    private var rightSeatFrame: FrameLayout? = null
    private var highlightImage: ImageView? = null


    /**
     * Handles every touch on seatsImage. The gesture detector sees each event first, and when it
     * reports a fling the event is consumed here. Otherwise only ACTION_UP acts: it builds the hit
     * regions for the selected side and mode and applies the first region that contains the touch.
     * The lambda returns true for every event, which keeps ACTION_DOWN consumed so the rest of the
     * gesture, including the release, still reaches this listener.
     */
    private val touchListener = View.OnTouchListener { view, event ->
        if (gestureDetector!!.onTouchEvent(event)) {
            // On the release of a recognised fling, onFling returns true, so the seat switch is
            // not also treated as a tap on a zone.
            return@OnTouchListener true
        }

        // Only the release acts on the seat. A press that is dragged and then released elsewhere
        // acts at the release point.
        if (event.action == MotionEvent.ACTION_UP) {
            // Coordinates are relative to seatsImage and truncated to whole pixels for
            // Rect.contains.
            val touchX = event.x.toInt()
            val touchY = event.y.toInt()

            seatWidth = view.width
            seatHeight = view.height

            // Massage touches
            if (activeMode == SeatChangeEvent.MASSAGE) {

                // In massage mode only the back region responds, and only while the selected
                // side's massage is on. Touches on a powered-off seat, or anywhere else on the
                // seat, do nothing. A hit opens the zone dialog rather than changing anything
                // directly.
                if (seatSide == SeatSide.RIGHT
                    && rightMassage!!.isPowered) {

                    // Uses the same fractions as the right-side back region in temperature mode,
                    // so both modes share one touch target for the backrest.
                    back = Rect(
                        (seatWidth * 0.33).toInt(),
                        (seatHeight * 0.28).toInt(),
                        (seatWidth * 0.57).toInt(),
                        (seatHeight * 0.54).toInt()
                    )

                    // A touch on the back area chooses the massage zone
                    if (back.contains(touchX, touchY)) {
                        showZoneDialog()
                    }
                }
                else if (seatSide == SeatSide.LEFT
                    && leftMassage!!.isPowered) {

                    // Left-side back region, the same rectangle the left temperature branch
                    // builds. For a 1000x800 view it is (430,208,700,432).
                    back = Rect(
                        (seatWidth * 0.43).toInt(),
                        (seatHeight * 0.26).toInt(),
                        (seatWidth * 0.70).toInt(),
                        (seatHeight * 0.54).toInt()
                    )

                    if (back.contains(touchX, touchY)) {
                        showZoneDialog()
                    }
                }
            }

            // Temperature touches
            else if (activeMode == SeatChangeEvent.TEMPERATURE){

                // The chain below is tested in order, and only the first matching region acts.
                // Back, bottom, armrest and calf rest need the seat's temperature to be on. The
                // footrest only needs the side to be marked active, and the centre console needs
                // the armrest deployed and wheel heating enabled.
                if (seatSide == SeatSide.RIGHT) {

                    // For a 1000x800 view: back (330,224,570,432), bottomArea (220,440,570,560),
                    // calfRestArea (210,560,520,640), footRestArea (10,560,210,720). The else-if
                    // order decides which region wins where they touch. Bottom and right edges are
                    // exclusive, so y = 560 falls in calfRestArea, not bottomArea.
                    back = Rect((seatWidth * 0.33).toInt(), (seatHeight * 0.28).toInt(),(seatWidth * 0.57).toInt(), (seatHeight * 0.54).toInt())
                    // Back ends at 54% of the height (exclusive) and bottomArea starts at 55%. For
                    // a 1000x800 view, a touch with y from 432 to 439 inside both widths therefore
                    // hits neither region.
                    bottomArea = Rect((seatWidth * 0.22).toInt(), (seatHeight * 0.55).toInt(),(seatWidth * 0.57).toInt(), (seatHeight * 0.70).toInt())
                    calfRestArea = Rect((seatWidth * 0.21).toInt(), (seatHeight * 0.70).toInt(),(seatWidth * 0.52).toInt(), (seatHeight * 0.80).toInt())
                    footRestArea = Rect((seatWidth * 0.01).toInt(), (seatHeight * 0.70).toInt(),(seatWidth * 0.21).toInt(), (seatHeight * 0.90).toInt())
                    // Right-side armrest and centre console regions. For a 1000x800 view they are
                    // (70,344,260,432) and (650,360,830,448).
                    armrest = Rect((seatWidth * 0.07).toInt(), (seatHeight * 0.43).toInt(),(seatWidth * 0.26).toInt(), (seatHeight * 0.54).toInt())
                    centreConsoleArea = Rect((seatWidth * 0.65).toInt(), (seatHeight * 0.45).toInt(),(seatWidth * 0.83).toInt(), (seatHeight * 0.56).toInt())

                    // Touching the back steps through the heated zones one way
                    if (back.contains(touchX, touchY) && rightTemperature!!.powered) {
                        // Example: in mode BACK, a back touch gives NONE and a second touch gives
                        // BACK again, leaving the bottom zone untouched both times. The mode is
                        // changed locally before the command, so the drawTemperature call at the
                        // end already shows it.
                        if (rightTemperature!!.mode == SeatHeatZone.BACKBOTTOM)
                            rightTemperature!!.mode = SeatHeatZone.BOTTOM
                        else if (rightTemperature!!.mode == SeatHeatZone.BACK)
                            rightTemperature!!.mode = SeatHeatZone.NONE
                        else if (rightTemperature!!.mode == SeatHeatZone.BOTTOM)
                            rightTemperature!!.mode = SeatHeatZone.BACKBOTTOM
                        else if (rightTemperature!!.mode == SeatHeatZone.NONE)
                            rightTemperature!!.mode = SeatHeatZone.BACK
                        // The new mode goes out as modeIndex() for positionRight under
                        // ClimateConstants.seatZoneMessageId(). Nothing here waits for a reply.
                        CommandSender.sendIntCommand(context, ClimateConstants.seatZoneMessageId(), JsonKeys.positionRight(), rightTemperature!!.modeIndex())
                    } else if (bottomArea.contains(touchX, touchY) && rightTemperature!!.powered) {
                        // Touching below the back steps through the heated zones the other way
                        if (rightTemperature!!.mode == SeatHeatZone.BACKBOTTOM)
                            rightTemperature!!.mode = SeatHeatZone.BACK
                        else if (rightTemperature!!.mode == SeatHeatZone.BACK)
                            rightTemperature!!.mode = SeatHeatZone.BACKBOTTOM
                        else if (rightTemperature!!.mode == SeatHeatZone.BOTTOM)
                            rightTemperature!!.mode = SeatHeatZone.NONE
                        else if (rightTemperature!!.mode == SeatHeatZone.NONE)
                            rightTemperature!!.mode = SeatHeatZone.BOTTOM
                        CommandSender.sendIntCommand(context, ClimateConstants.seatZoneMessageId(), JsonKeys.positionRight(), rightTemperature!!.modeIndex())
                    } else if (armrest.contains(touchX, touchY) && rightTemperature!!.powered) {
                        // The armrest only reacts when Utilities.airConditioningEnabled is set,
                        // the same flag that decides whether drawTemperature draws the armrest
                        // layers at all. Otherwise the touch changes nothing and shows nothing.
                        if (Utilities.airConditioningEnabled) {
                            // Armrest, footrest and calf rest can only be toggled in a heating
                            // position (intensity 3 to 5). In a cooling position the Cooling
                            // message is shown and nothing is sent; for example, at slider
                            // position 1 an armrest touch only shows the dialog.
                            if (isRightHeatingActive()) {
                                if (rightTemperature!!.armRest == OnOff.OFF)
                                    rightTemperature!!.armRest = OnOff.ON
                                else if (rightTemperature!!.armRest == OnOff.ON)
                                    rightTemperature!!.armRest = OnOff.OFF
                                CommandSender.sendIntCommand(context, ClimateConstants.armRestMessageId(), JsonKeys.positionRight(), rightTemperature!!.armRestIndex())
                            } else {
                                Utilities.showMessageDialog(context, getString(R.string.Cooling))
                            }
                        }
                    } else if (footRestArea.contains(touchX, touchY)) {
                        // The footrest is gated on the side being marked active rather than on
                        // rightTemperature.powered. It can therefore be toggled while the seat
                        // itself is off, provided the stored intensity is a heating position. Its
                        // command goes out for positionBoth with footRestIndex().
                        if (Utilities.isRightSideActive) {
                            if (isRightHeatingActive()) {
                                if (rightTemperature!!.footRest == OnOff.OFF)
                                    rightTemperature!!.footRest = OnOff.ON
                                else if (rightTemperature!!.footRest == OnOff.ON)
                                    rightTemperature!!.footRest = OnOff.OFF
                                CommandSender.sendIntCommand(context, ClimateConstants.footRestMessageId(), JsonKeys.positionBoth(), rightTemperature!!.footRestIndex())
                            } else {
                                Utilities.showMessageDialog(context, getString(R.string.Cooling))
                            }
                        }
                    } else if (calfRestArea.contains(touchX, touchY) && rightTemperature!!.powered) {
                        // On the right seat the calf rest is gated on
                        // Utilities.seatHeatingEnabled, the same flag drawTemperature uses for the
                        // right calf rest layers.
                        if (Utilities.seatHeatingEnabled) {
                            if (isRightHeatingActive()) {
                                if (rightTemperature!!.calfRest == OnOff.OFF)
                                    rightTemperature!!.calfRest = OnOff.ON
                                else if (rightTemperature!!.calfRest == OnOff.ON)
                                    rightTemperature!!.calfRest = OnOff.OFF
                                CommandSender.sendIntCommand(context, ClimateConstants.calfRestMessageId(), JsonKeys.positionRight(), rightTemperature!!.calfRestIndex())
                            } else {
                                Utilities.showMessageDialog(context, getString(R.string.Cooling))
                            }
                        }
                    } else if (centreConsoleArea.contains(touchX, touchY)
                        && centreStatus == CentreStatus.DEPLOYED
                        && Utilities.wheelHeatingEnabled) {
                        // The centre console is shared, so the other seat's state is checked as well
                        toggleHeating()
                        // toggleHeating has already run, and it did nothing if neither seat is
                        // heating. The dialog appears when this seat is not heating and the other
                        // seat is either off or also in a cooling position. Example: right at
                        // position 2 and left on at 4 gives no dialog, and toggleHeating flips the
                        // console because resolveHeatLevel returns 4.
                        if (!isRightHeatingActive()) {
                            if (leftTemperature!!.powered && leftTemperature!!.level < 3)
                                Utilities.showMessageDialog(context, getString(R.string.Cooling))
                            else if (!leftTemperature!!.powered)
                                Utilities.showMessageDialog(context, getString(R.string.Cooling))
                        }
                    }

                } else if (seatSide == SeatSide.LEFT) {

                    // Left-side regions for a 1000x800 view: back (430,208,700,432), bottomArea
                    // (460,440,790,560) and calfRestArea (480,560,790,640). The left seat is
                    // mirrored, so the footrest lies at the right edge and the centre console on
                    // the left.
                    back = Rect((seatWidth * 0.43).toInt(), (seatHeight * 0.26).toInt(),(seatWidth * 0.70).toInt(), (seatHeight * 0.54).toInt())
                    bottomArea = Rect((seatWidth * 0.46).toInt(), (seatHeight * 0.55).toInt(),(seatWidth * 0.79).toInt(), (seatHeight * 0.70).toInt())
                    calfRestArea = Rect((seatWidth * 0.48).toInt(), (seatHeight * 0.70).toInt(),(seatWidth * 0.79).toInt(), (seatHeight * 0.80).toInt())
                    // The right edge is seatWidth itself, so the region reaches the view's edge.
                    // For a 1000x800 view it is (790,560,1000,720). bottomArea and calfRestArea
                    // stop at 790 because right edges are exclusive.
                    footRestArea = Rect((seatWidth * 0.79).toInt(), (seatHeight * 0.70).toInt(), seatWidth, (seatHeight * 0.90).toInt())
                    // For a 1000x800 view, the left armrest region is (740,352,950,416) and the
                    // centre console region is (200,344,400,432).
                    armrest = Rect((seatWidth * 0.74).toInt(), (seatHeight * 0.44).toInt(),(seatWidth * 0.95).toInt(), (seatHeight * 0.52).toInt())
                    centreConsoleArea = Rect((seatWidth * 0.20).toInt(), (seatHeight * 0.43).toInt(),(seatWidth * 0.40).toInt(), (seatHeight * 0.54).toInt())

                    // The same zone toggling as the right seat: a back touch toggles the back
                    // zone, and bottomArea below toggles the bottom zone.
                    if (back.contains(touchX, touchY) && leftTemperature!!.powered) {
                        // Example: BACKBOTTOM becomes BOTTOM on a back touch and BACK on a bottom
                        // touch. Each touch sends modeIndex() for positionLeft.
                        if (leftTemperature!!.mode == SeatHeatZone.BACKBOTTOM)
                            leftTemperature!!.mode = SeatHeatZone.BOTTOM
                        else if (leftTemperature!!.mode == SeatHeatZone.BACK)
                            leftTemperature!!.mode = SeatHeatZone.NONE
                        else if (leftTemperature!!.mode == SeatHeatZone.BOTTOM)
                            leftTemperature!!.mode = SeatHeatZone.BACKBOTTOM
                        else if (leftTemperature!!.mode == SeatHeatZone.NONE)
                            leftTemperature!!.mode = SeatHeatZone.BACK
                        CommandSender.sendIntCommand(context, ClimateConstants.seatZoneMessageId(), JsonKeys.positionLeft(), leftTemperature!!.modeIndex())
                    } else if (bottomArea.contains(touchX, touchY) && leftTemperature!!.powered) {
                        if (leftTemperature!!.mode == SeatHeatZone.BACKBOTTOM)
                            leftTemperature!!.mode = SeatHeatZone.BACK
                        else if (leftTemperature!!.mode == SeatHeatZone.BACK)
                            leftTemperature!!.mode = SeatHeatZone.BACKBOTTOM
                        else if (leftTemperature!!.mode == SeatHeatZone.BOTTOM)
                            leftTemperature!!.mode = SeatHeatZone.NONE
                        else if (leftTemperature!!.mode == SeatHeatZone.NONE)
                            leftTemperature!!.mode = SeatHeatZone.BOTTOM
                        CommandSender.sendIntCommand(context, ClimateConstants.seatZoneMessageId(), JsonKeys.positionLeft(), leftTemperature!!.modeIndex())
                    } else if (armrest.contains(touchX, touchY) && leftTemperature!!.powered) {
                        // Same gating as the right armrest: the air conditioning flag first, then
                        // a heating position, otherwise the Cooling message.
                        if (Utilities.airConditioningEnabled) {
                            if (isLeftHeatingActive()) {
                                if (leftTemperature!!.armRest == OnOff.OFF)
                                    leftTemperature!!.armRest = OnOff.ON
                                else if (leftTemperature!!.armRest == OnOff.ON)
                                    leftTemperature!!.armRest = OnOff.OFF
                                CommandSender.sendIntCommand(context, ClimateConstants.armRestMessageId(), JsonKeys.positionLeft(), leftTemperature!!.armRestIndex())
                            } else {
                                Utilities.showMessageDialog(context, getString(R.string.Cooling))
                            }
                        }
                    } else if (footRestArea.contains(touchX, touchY)) {
                        // The left footrest mirrors the right one. It is gated on
                        // Utilities.isLeftSideActive and a heating position, not on
                        // leftTemperature.powered, and its command goes out for positionBoth.
                        if (Utilities.isLeftSideActive) {
                            if (isLeftHeatingActive()) {
                                if (leftTemperature!!.footRest == OnOff.OFF)
                                    leftTemperature!!.footRest = OnOff.ON
                                else if (leftTemperature!!.footRest == OnOff.ON)
                                    leftTemperature!!.footRest = OnOff.OFF
                                CommandSender.sendIntCommand(context, ClimateConstants.footRestMessageId(), JsonKeys.positionBoth(), leftTemperature!!.footRestIndex())
                            } else {
                                Utilities.showMessageDialog(this, getString(R.string.Cooling))
                            }
                        }
                    } else if (calfRestArea.contains(touchX, touchY) && leftTemperature!!.powered) {
                        // On the left seat the calf rest is gated on Utilities.ventilationEnabled,
                        // matching the flag drawTemperature uses for the left calf rest layers.
                        if (Utilities.ventilationEnabled) {
                            if (isLeftHeatingActive()) {
                                if (leftTemperature!!.calfRest == OnOff.OFF)
                                    leftTemperature!!.calfRest = OnOff.ON
                                else if (leftTemperature!!.calfRest == OnOff.ON)
                                    leftTemperature!!.calfRest = OnOff.OFF
                                CommandSender.sendIntCommand(context, ClimateConstants.calfRestMessageId(), JsonKeys.positionLeft(), leftTemperature!!.calfRestIndex())
                            } else {
                                Utilities.showMessageDialog(context, getString(R.string.Cooling))
                            }
                        }
                    } else if (centreConsoleArea.contains(touchX, touchY)
                        && centreStatus == CentreStatus.DEPLOYED
                        && Utilities.wheelHeatingEnabled) {
                        toggleHeating()
                        // Mirror of the right-side check: the dialog is skipped only when the
                        // right seat is on at a heating position.
                        if (!isLeftHeatingActive()) {
                            if (rightTemperature!!.powered && rightTemperature!!.level < 3)
                                Utilities.showMessageDialog(context, getString(R.string.Cooling))
                            else if (!rightTemperature!!.powered)
                                Utilities.showMessageDialog(context, getString(R.string.Cooling))
                        }
                    }
                }

                // Runs after every temperature-mode release, even one that hit no region. It is
                // called directly rather than through refreshUi, so the unavailable panel and the
                // enabled states are not re-evaluated here.
                drawTemperature()
            }
        }

        // Every event is reported as handled, including those in massage mode and those outside
        // any region.
        true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        context = this
        // Must run before setupViews, which ends by drawing a mode and dereferences every seat
        // setting. The unavailable panels are still null at this point, so its null checks skip
        // them.
        resetSeatStates()
        // Create a GoogleApiClient with access to the Wearable API.
        apiClient = GoogleApiClient.Builder(context)
                .addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build()

        // Gives CommandControl this activity before any query below is sent; onResume does the
        // same again after each pause.
        CommandControl.setContext(context)
        // Initial seat artwork for both power states and both modes. updateSeatBackground later
        // replaces these fields when vehicle configuration or centre armrest state arrives, and
        // the draw methods read whatever they hold at that time.
        leftMassageOffDrawable = ContextCompat.getDrawable(context, R.drawable.im_left_seat_massage_off)
        rightMassageOffDrawable = ContextCompat.getDrawable(context, R.drawable.im_right_seat_massage_off)

        leftTemperatureOffDrawable = ContextCompat.getDrawable(context, R.drawable.im_left_seat_temp_off)
        rightTemperatureOffDrawable = ContextCompat.getDrawable(context, R.drawable.im_right_seat_temp_off)
        leftSeatOnDrawable = ContextCompat.getDrawable(context, R.drawable.left_seat)
        rightSeatOnDrawable = ContextCompat.getDrawable(context, R.drawable.right_seat)
        seatResources = resources
        // Demo mode skips the usage question, the connectivity check and the state queries, so the
        // screen runs on the defaults from resetSeatStates.
        if (!PreferenceStore.instance.isDemoMode()) {
            val usageChoice = PreferenceStore.instance.readString(JsonKeys.usageStatusKey())
            // When the stored usage choice is empty, a dialog asks for it. Yes or No stores YES or
            // NO, switches logging to match and starts another ConnectionCheckTask. A stored YES
            // or NO only sets logging, and any other stored value leaves logging as it is.
            if (usageChoice.equals("", true)) {
                val builder = AlertDialog.Builder(context)
                builder.setMessage(getString(R.string.Usage1) + getString(R.string.Usgae2))
                builder.setCancelable(true)
                builder.setPositiveButton(
                    getString(R.string.Yes)
                ) { dialog, which ->
                    PreferenceStore.instance.writeString(JsonKeys.usageStatusKey(), "YES")
                    PreferenceStore.instance.setLoggingEnabled(true)
                    ConnectionCheckTask().execute()
                }
                builder.setNegativeButton(
                    getString(R.string.No)
                ) { dialog, which ->

                    PreferenceStore.instance.writeString(JsonKeys.usageStatusKey(), "NO")
                    PreferenceStore.instance.setLoggingEnabled(false)
                    ConnectionCheckTask().execute()
                }
                val alert = builder.create()
                alert.show()
            } else if (usageChoice.equals("YES", true)) {
                PreferenceStore.instance.setLoggingEnabled(true)
            } else if (usageChoice.equals("NO", true)) {
                PreferenceStore.instance.setLoggingEnabled(false)
            }
            // Runs on every non-demo start, even while the usage dialog is still open, because
            // AlertDialog.show returns at once; answering the dialog later starts a second check.
            // The network alert itself appears at most once, because onPostExecute records that it
            // was shown.
            ConnectionCheckTask().execute()
            // Asks for the climate state of both positions and the seat state of each side. The
            // replies are not awaited; the settings only change when later messages reach
            // onNotificationReceived.
            CommandSender.sendSeatQuery(MessageIds.climateStateQuery(), JsonKeys.positionBoth())
            CommandSender.sendSeatQuery(MessageIds.seatStateQuery(), JsonKeys.positionLeft())
            CommandSender.sendSeatQuery(MessageIds.seatStateQuery(), JsonKeys.positionRight())


        }

        // Inflates and wires the views on every start, demo or not, and also draws the first mode.
        setupViews()

    }

    override fun onDestroy() {
        super.onDestroy()
        // These views are released after super.onDestroy().
        releaseViewTree(backgroundImage!!)
        // releaseViewTree clears each view's background callback and empties view groups
        // recursively. These four are ImageViews and a TextView, so only their background
        // callbacks are cleared.
        releaseViewTree(seatsImage!!)
        releaseViewTree(seatsOffText!!)
        releaseViewTree(seatOverlay!!)
        // This only requests a collection; the runtime may ignore it.
        System.gc()
    }

    override fun onPause() {
        super.onPause()
        // From here until the next onResume, CommandSender holds no activity; onResume sets it
        // back to this.
        CommandSender.activity = null
    }

    override fun onResume() {
        super.onResume()
        // context, CommandControl, CommandSender and Utilities are all pointed at this activity
        // again on every resume.
        context = this
        CommandControl.setContext(context)
        CommandSender.activity = this
        Utilities.setCurrentActivity(this)
        setupRecyclerView()
        if (!PreferenceStore.instance.isDemoMode()) {
            // The connection start and the timeout check happen only outside demo mode, and on
            // every resume, so each return to this screen starts a new attempt.
            CommandControl.start(context);
            // After connectionCheckDelay, a connection still flagged as connecting is interrupted,
            // the flag is cleared and the authentication screen opens with the er2 message.
            Handler(Looper.getMainLooper()).postDelayed({
                if (PreferenceStore.instance.isConnecting()) {
                    CommandControl.interruptConnect()
                    PreferenceStore.instance.setConnecting(false)
                    openAuthentication(getString(R.string.er2Title), getString(R.string.er2Desc))
                }
            }, JsonKeys.responseDelay())
        }

        // Screen tracking follows activeMode and chooses the demo or the normal screen id; any
        // other mode tracks nothing.
        when (activeMode) {
            SeatChangeEvent.TEMPERATURE -> Utilities.trackScreenView(this, if (PreferenceStore.instance.isDemoMode()) ScreenId.TEMPERATURE_SCREEN_DEMO else ScreenId.TEMPERATURE_SCREEN)
            SeatChangeEvent.MASSAGE -> Utilities.trackScreenView(this, if (PreferenceStore.instance.isDemoMode()) ScreenId.MASSAGE_SCREEN_DEMO else ScreenId.MASSAGE_SCREEN)
            else -> {}
        }

    }

    override fun onStart() {
        super.onStart()
        // Connects only when not already connected. apiClient is built in onCreate, which runs
        // before onStart.
        if (!apiClient!!.isConnected) {
            apiClient!!.connect()
        }
    }

    override fun onStop() {
        // Disconnects before super.onStop. The null check lets this run even if apiClient was
        // never built.
        if (!(apiClient == null) && apiClient!!.isConnected) {
            apiClient!!.disconnect()
        }
        super.onStop()
    }


    /**
     * Inflates the seats layout, wires up the temperature, massage, power, program and seek bar
     * controls, and restores the last selected seat side and mode
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun setupViews() {
        // Inflates the layout on every call, so all the view fields below are rebound to fresh
        // views.
        setContentView(R.layout.activity_seats)
        demoModeText = findViewById(R.id.demoMode) as TextView
        if (PreferenceStore.instance.isDemoMode()) {
            // showMessage also calls resetSeatStates, so in demo mode every setting is reset here.
            // The unavailable panels are not bound until the next lines, so that reset leaves them
            // alone.
            showMessage(getString(R.string.demoMode))
        }
        temperatureUnavailablePanel = findViewById(R.id.tempUnAvailableLayout) as FrameLayout
        massageUnavailablePanel = findViewById(R.id.massageUnAvailableLayout) as FrameLayout
        temperatureTab = findViewById(R.id.temp) as ImageView
        massageTab = findViewById(R.id.massage) as ImageView
        // The handler logs the screen, opens the temperature help once, then switches mode.
        // setupViews also triggers it with performClick when restoring the temperature feature.
        temperatureTab!!.setOnClickListener(object:  View.OnClickListener{
            override fun onClick(v: View) {
                /** Log screen view for demo or normal modes **/
                if (PreferenceStore.instance.isDemoMode()) {
                    Utilities.trackScreenView(this@SeatsActivity, ScreenId.TEMPERATURE_SCREEN_DEMO)
                } else {
                    Utilities.trackScreenView(this@SeatsActivity, ScreenId.TEMPERATURE_SCREEN)
                }

                // The help screen opens only while the stored flag is still empty. TRUE is written
                // right after startActivity, so the help appears on the first tap only.
                if (PreferenceStore.instance.readString(JsonKeys.temperatureHelpShown()).equals("", ignoreCase = true)) {
                    Logger.debug(logTag, "First start Temperature")
                    val intentHelp = Intent(
                        this@SeatsActivity,
                        TemperatureHelp::class.java
                    )
                    this@SeatsActivity.startActivity(intentHelp)
                    PreferenceStore.instance.writeString(JsonKeys.temperatureHelpShown(), "TRUE")
                }
                // Set before the refresh so that showTemperatureMode and later power and seek
                // bar events act on temperature.
                activeMode = SeatChangeEvent.TEMPERATURE

                showTemperatureMode()
            }
        })
        massageTab!!.setOnClickListener(object:  View.OnClickListener{
            override fun onClick(v: View) {
                /** Log screen view for demo or normal modes **/
                if (PreferenceStore.instance.isDemoMode()) {
                    Utilities.trackScreenView(this@SeatsActivity, ScreenId.MASSAGE_SCREEN_DEMO)
                } else {
                    Utilities.trackScreenView(this@SeatsActivity, ScreenId.MASSAGE_SCREEN)
                }

                // Same one-time help logic as the temperature tab, with its own flag.
                if (PreferenceStore.instance.readString(JsonKeys.massageHelpShown()).equals("", ignoreCase = true)) {
                    Logger.debug(logTag, "First start Massage")
                    val intentHelp = Intent(
                        this@SeatsActivity,
                        MassageHelp::class.java
                    )
                    this@SeatsActivity.startActivity(intentHelp)
                    PreferenceStore.instance.writeString(JsonKeys.massageHelpShown(), "TRUE")
                }
                activeMode = SeatChangeEvent.MASSAGE
                showMassageMode()
            }
        })
        seatsOffText = findViewById(R.id.seatsoff) as TextView
        powerIcon = findViewById(R.id.power) as ImageView
        // Toggles power for the selected side in the current mode. Temperature power needs
        // Utilities.climateMode other than NONE, massage power needs Utilities.climateEnabled, and
        // demo mode bypasses both; otherwise the tap does nothing. The local flag and the icon
        // change before the command, and the show method that follows redraws the whole view from
        // the new flag.
        powerIcon!!.setOnClickListener(object:  View.OnClickListener{
            override fun onClick(arg0: View) {
                if (activeMode == SeatChangeEvent.TEMPERATURE) {
                    if (Utilities.climateMode != ActiveSeatMode.NONE || PreferenceStore.instance.isDemoMode()) {

                        if (seatSide == AppConstants.SeatSide.LEFT) {
                            // Example: the left seat is on and the icon is tapped. powered becomes
                            // false, ic_off is shown, and temperaturePower is sent for
                            // positionLeft with switchOff(). If that command later times out in
                            // handleWaitingCommand, powered is restored from lastLeftTemperature.
                            if (leftTemperature!!.powered) {
                                leftTemperature!!.powered = false
                                powerIcon!!.setImageDrawable(
                                    ContextCompat.getDrawable(
                                        context,
                                        R.drawable.ic_off
                                    )
                                )

                                CommandSender.sendIntCommand(
                                    context,
                                    ClimateConstants.MessageIds.temperaturePower(),
                                    JsonKeys.positionLeft(),
                                    JsonKeys.switchOff()
                                )
                            } else {
                                leftTemperature!!.powered = true
                                powerIcon!!.setImageDrawable(
                                    ContextCompat.getDrawable(
                                        context,
                                        R.drawable.ic_on
                                    )
                                )
                                CommandSender.sendIntCommand(
                                    context,
                                    ClimateConstants.MessageIds.temperaturePower(),
                                    JsonKeys.positionLeft(),
                                    JsonKeys.switchOn()
                                )
                            }
                        } else if (seatSide == AppConstants.SeatSide.RIGHT) {
                            if (rightTemperature!!.powered) {
                                rightTemperature!!.powered = false
                                powerIcon!!.setImageDrawable(
                                    ContextCompat.getDrawable(
                                        context,
                                        R.drawable.ic_off
                                    )
                                )

                                CommandSender.sendIntCommand(
                                    context,
                                    ClimateConstants.MessageIds.temperaturePower(),
                                    JsonKeys.positionRight(),
                                    JsonKeys.switchOff()
                                )
                            } else {
                                rightTemperature!!.powered = true
                                powerIcon!!.setImageDrawable(
                                    ContextCompat.getDrawable(
                                        context,
                                        R.drawable.ic_on
                                    )
                                )
                                CommandSender.sendIntCommand(
                                    context,
                                    ClimateConstants.MessageIds.temperaturePower(),
                                    JsonKeys.positionRight(),
                                    JsonKeys.switchOn()
                                )
                            }
                        }
                        // showTemperatureMode sets the slider back to 0 and then refreshUi
                        // redraws. If the seat is now on, drawTemperature moves the slider back to
                        // the stored intensity.
                        showTemperatureMode()
                    }
                } else if (activeMode == SeatChangeEvent.MASSAGE) {
                    if (Utilities.climateEnabled || PreferenceStore.instance.isDemoMode()) {
                        if (seatSide == AppConstants.SeatSide.LEFT) {
                            // Massage follows the same pattern: local flag, icon, then
                            // massagePower for the side with switchOff() or switchOn().
                            if (leftMassage!!.powered) {
                                leftMassage!!.powered = false
                                powerIcon!!.setImageDrawable(
                                    ContextCompat.getDrawable(
                                        context,
                                        R.drawable.ic_off
                                    )
                                )
                                CommandSender.sendIntCommand(
                                    context,
                                    ClimateConstants.MessageIds.massagePower(),
                                    JsonKeys.positionLeft(),
                                    JsonKeys.switchOff()
                                )
                            } else {
                                leftMassage!!.powered = true
                                powerIcon!!.setImageDrawable(
                                    ContextCompat.getDrawable(
                                        context,
                                        R.drawable.ic_on
                                    )
                                )
                                CommandSender.sendIntCommand(
                                    context,
                                    ClimateConstants.MessageIds.massagePower(),
                                    JsonKeys.positionLeft(),
                                    JsonKeys.switchOn()
                                )
                            }
                        } else if (seatSide == AppConstants.SeatSide.RIGHT) {
                            if (rightMassage!!.powered) {
                                rightMassage!!.powered = false
                                powerIcon!!.setImageDrawable(
                                    ContextCompat.getDrawable(
                                        context,
                                        R.drawable.ic_off
                                    )
                                )
                                CommandSender.sendIntCommand(
                                    context,
                                    ClimateConstants.MessageIds.massagePower(),
                                    JsonKeys.positionRight(),
                                    JsonKeys.switchOff()
                                )
                            } else {
                                rightMassage!!.powered = true
                                powerIcon!!.setImageDrawable(
                                    ContextCompat.getDrawable(
                                        context,
                                        R.drawable.ic_on
                                    )
                                )
                                CommandSender.sendIntCommand(
                                    context,
                                    ClimateConstants.MessageIds.massagePower(),
                                    JsonKeys.positionRight(),
                                    JsonKeys.switchOn()
                                )
                            }
                        }
                        // showMassageMode zeroes the slider and redraws; drawMassage restores it
                        // from the stored intensity when the massage is on.
                        showMassageMode()
                    }
                }
            }

        })
        // Toolbar titles are paired crosswise with seatSide throughout this class: RIGHT goes with
        // R.string.LeftSeat and LEFT with R.string.RightSeat. This holds here, in the restore
        // logic and in the fling handler.
        setToolbarTitle(getString(R.string.LeftSeat))
        seatsImage = findViewById(R.id.seats) as ImageView
        // Touches reach this detector through touchListener.
        gestureDetector = GestureDetector(this, FlingGestureListener())
        seatsImage!!.setOnTouchListener(
            touchListener
        )

        seatOverlay = findViewById(R.id.overlay)  as ImageView
        backgroundImage = findViewById(R.id.seatbg) as ImageView

        // Decoded only for its width, height and pixel config, which seatBitmap copies. Every
        // layer decoded later is drawn unscaled at (0,0) on that bitmap.
        val templateBitmap = BitmapFactory.decodeResource(seatResources, R.drawable.right_seat_back_control_normal)
        seatBitmap = Bitmap.createBitmap(templateBitmap.width, templateBitmap.height, templateBitmap.config)
        canvas = Canvas(seatBitmap)

        programText = findViewById(R.id.program) as TextView
        // seatResources must already be set when setupViews runs. The label starts on the second
        // entry of the program dropdown array, followed by two spaces and the dropdown marker.
        programText!!.text = seatResources!!.getStringArray(R.array.massage_program_dropdown)[1] + "  " + seatResources!!.getString(R.string.dropdown)
        programText!!.setOnClickListener({
            // The program dropdown opens only while the selected side's massage is on. The dialog
            // receives this activity through its seatsActivity field.
            if (seatSide == AppConstants.SeatSide.LEFT && leftMassage!!.powered ||
                seatSide == AppConstants.SeatSide.RIGHT && rightMassage!!.powered
            ) {
                val pd = MassageProgramDialog()
                pd.seatsActivity = this@SeatsActivity
                pd.show(fragmentManager, getString(R.string.Program))

            }
        })
        zoneIcon = findViewById(R.id.zone) as ImageView
        levelTooltip = findViewById(R.id.progress) as TextView
        mMarkers = findViewById<ImageView>(R.id.markers)
        mSeekBar = findViewById<SeekBar>(R.id.seekBar)
        // Drags only change local state and the tooltip. The command for the new level is sent
        // once, when the drag ends in onStopTrackingTouch.
        mSeekBar.setOnSeekBarChangeListener(object:  SeekBar.OnSeekBarChangeListener {

            override fun onProgressChanged(
                seekBar: SeekBar, progress: Int,
                fromUser: Boolean
            ) {
                // setProgress calls made by updateClimateLevel, updateMassageLevel and the mode
                // switches arrive with fromUser false, so they never change a stored intensity.
                if (fromUser && seekBar.id == this@SeatsActivity.mSeekBar.id) {


                    if (activeMode == SeatChangeEvent.MASSAGE) {
                        val status: MassageStatus
                        if (seatSide == AppConstants.SeatSide.LEFT) {
                            status = leftMassage!!
                        } else {
                            status = rightMassage!!
                        }
                        // The slider position is stored as the intensity directly: positions 0 to
                        // 4 for massage and 0 to 5 for temperature.
                        status.intensity = progress
                        updateMassageLevel(progress, true)
                    } else {
                        if (activeMode == SeatChangeEvent.TEMPERATURE) {
                            val status: TemperatureSettings
                            if (seatSide == AppConstants.SeatSide.LEFT) {
                                status = leftTemperature!!
                            } else {
                                status = rightTemperature!!
                            }
                            status.intensity = progress
                            updateClimateLevel(progress, true)
                        }
                    }
                }
            }

            // The tooltip is shown when the drag starts. Each update called with show set also
            // schedules its own hide one second later.
            override fun onStartTrackingTouch(seekBar: SeekBar) {
                levelTooltip!!.visibility = View.VISIBLE
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {

                if (activeMode == SeatChangeEvent.MASSAGE) {
                    if (seatSide == AppConstants.SeatSide.LEFT) {
                        // Massage intensity is stored 0-based and sent 1-based: positions 0 to 4
                        // go out as 1 to 5, and massage intensity notifications subtract 1 again.
                        CommandSender.sendIntCommand(
                            context,
                            ClimateConstants.MessageIds.massageIntensity(),
                            JsonKeys.positionLeft(),
                            leftMassage!!.intensity + 1
                        )
                    } else if (seatSide == AppConstants.SeatSide.RIGHT) {
                        CommandSender.sendIntCommand(
                            context,
                            ClimateConstants.MessageIds.massageIntensity(),
                            JsonKeys.positionRight(),
                            rightMassage!!.intensity + 1
                        )
                    }
                    // i is left at its default, the current slider position, so show has to be
                    // passed by name.
                    updateMassageLevel(show = true)
                    refreshUi()
                } else if (activeMode == SeatChangeEvent.TEMPERATURE) {
                    // The command value comes from the stored slider position rather than from
                    // progress, because the heating-only correction below may change the position
                    // first.
                    var intensity = 0
                    // This dereferences both seats' settings, so leftTemperature and
                    // rightTemperature must both be set whichever side is selected.
                    Logger.debug(logTag, "seekbar changed left: " + leftTemperature!!.intensity + ", right: " + rightTemperature!!.intensity)
                    if (seatSide == AppConstants.SeatSide.LEFT) {
                        // Cooling levels (0 to 2) are reset to 3 when the seat only supports heating
                        if (Utilities.climateMode === ActiveSeatMode.HEATING_ONLY && leftTemperature!!.intensity in 0..2) {
                            this@SeatsActivity.mSeekBar.setProgress(3)
                            leftTemperature!!.intensity = 3
                            Utilities.showMessageDialog(context, getString(R.string.Cooling))
                            Logger.debug(logTag, "cooling not supported, changing value")
                        }
                        // Maps slider position to command value: 0→6, 1→4 and 2→2 on the cooling
                        // side, 3→1, 4→3 and 5→5 on the heating side, and anything else sends 0.
                        // The notification and vehicle status tables invert this; for example,
                        // value 4 maps back to position 1.
                        when (leftTemperature!!.intensity) {
                            0 -> intensity = if(Utilities.climateMode === ActiveSeatMode.HEATING_ONLY) 1 else 6
                            1 -> intensity = if(Utilities.climateMode === ActiveSeatMode.HEATING_ONLY) 1 else 4
                            2 -> intensity = if(Utilities.climateMode === ActiveSeatMode.HEATING_ONLY) 1 else 2
                            3 -> intensity = 1
                            4 -> intensity = 3
                            5 -> intensity = 5
                            else -> intensity = 0
                        }

                        CommandSender.sendIntCommand(
                            context,
                            ClimateConstants.MessageIds.temperatureIntensity(),
                            JsonKeys.positionLeft(),
                            intensity
                        )
                    } else if (seatSide == AppConstants.SeatSide.RIGHT) {
                        // The right side checks HEATING_ONLY inside each cooling case instead.
                        // Example: dropped at position 1 under HEATING_ONLY, intensity is first 4.
                        // Then the slider and the stored position become 3, the Cooling message
                        // shows, and 1 is sent, which maps back to position 3.
                        when (rightTemperature!!.intensity) {
                            0 -> {
                                intensity = 6
                                if (Utilities.climateMode === ActiveSeatMode.HEATING_ONLY) {
                                    this@SeatsActivity.mSeekBar.setProgress(3)
                                    rightTemperature!!.intensity = 3
                                    Utilities.showMessageDialog(context, getString(R.string.Cooling))
                                    Logger.debug(logTag, "cooling not supported, changing value")
                                    intensity = 1
                                }
                            }
                            1 -> {
                                intensity = 4
                                if (Utilities.climateMode === ActiveSeatMode.HEATING_ONLY) {
                                    this@SeatsActivity.mSeekBar.setProgress(3)
                                    rightTemperature!!.intensity = 3
                                    Utilities.showMessageDialog(context, getString(R.string.Cooling))
                                    Logger.debug(logTag, "cooling not supported, changing value")
                                    intensity = 1
                                }
                            }
                            2 -> {
                                intensity = 2
                                if (Utilities.climateMode === ActiveSeatMode.HEATING_ONLY) {
                                    this@SeatsActivity.mSeekBar.setProgress(3)
                                    rightTemperature!!.intensity = 3
                                    Utilities.showMessageDialog(context, getString(R.string.Cooling))
                                    Logger.debug(logTag, "cooling not supported, changing value")
                                    intensity = 1
                                }
                            }
                            3 -> intensity = 1
                            4 -> intensity = 3
                            5 -> intensity = 5
                            else -> intensity = 0
                        }

                        CommandSender.sendIntCommand(
                            context,
                            ClimateConstants.MessageIds.temperatureIntensity(),
                            JsonKeys.positionRight(),
                            intensity
                        )
                    }
                    Logger.debug(logTag, "seekbar processing complete, intensity = " + intensity)
                    // Uses the current slider position, which the heating-only correction may have
                    // moved to 3.
                    updateClimateLevel(show = true)
                    // refreshUi redraws through drawTemperature and re-checks whether the
                    // temperature panel must be shown.
                    refreshUi()
                }
            }
        })

        Utilities.expandTouchArea(findViewById(R.id.activity_seats), mSeekBar)

        // Demo mode always starts on the right seat in temperature mode. performClick runs the
        // temperature tab handler, so screen tracking, the first-run help and activeMode are
        // handled before showTemperatureMode.
        if (PreferenceStore.instance.isDemoMode()) {
            seatSide = AppConstants.SeatSide.RIGHT
            setToolbarTitle(getString(R.string.LeftSeat))
            temperatureTab!!.performClick()
            showTemperatureMode()
        } else {
            // Restores the side saved by onDemoModeEnter. Only positionLeft selects LEFT; any
            // other stored value selects RIGHT.
            if (PreferenceStore.instance.readInt(JsonKeys.seatSideKey()) == JsonKeys.positionLeft()) {
                seatSide = AppConstants.SeatSide.LEFT
                setToolbarTitle(getString(R.string.RightSeat))
            } else {
                seatSide = AppConstants.SeatSide.RIGHT
                setToolbarTitle(getString(R.string.LeftSeat))
            }

            // Restores the feature saved by onDemoModeEnter. featureMassage calls showMassageMode
            // directly, with no screen tracking or help. featureTemperature goes through the tab's
            // performClick, which tracks the screen and may open the help. modeDefault and
            // anything else just show temperature.
            val mode = PreferenceStore.instance.readInt(JsonKeys.lastUsedFeatureKey())
            if (mode == JsonKeys.modeDefault()) {
                showTemperatureMode()
            } else if (mode == JsonKeys.featureMassage()) {
                showMassageMode()
            } else if (mode == JsonKeys.featureTemperature()) {
                temperatureTab!!.performClick()
            } else {
                showTemperatureMode()
            }
        }
    }


    /**
     * Repaints the temperature view of the selected side. It sets the background, the base seat
     * drawable, the power icon, the off text and the slider visibility, then composes layers into
     * seatBitmap and shows them through seatOverlay. A powered-off seat gets at most the footrest
     * control layer. A powered seat gets back, bottom, armrest, calf rest, footrest and centre
     * armrest layers chosen from intensity, mode and the ON/OFF fields.
     */
    private fun drawTemperature() {
        Logger.debug(logTag, "drawTemperature")
        // Wipe every pixel of the overlay before redrawing. PorterDuff.Mode.CLEAR zeroes colour
        // and alpha whatever colour is passed. Drawing Color.TRANSPARENT with the default
        // source-over mode would change nothing, so the layers of the previous state would show
        // through the new ones. This step must stay first. Everything below draws through canvas
        // and is then shown by wrapping seatBitmap, so the method relies on canvas having been
        // built over seatBitmap.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)

        if (seatSide == SeatSide.RIGHT) {
            // right side
            if (!rightTemperature!!.powered) {
                // off
                backgroundImage!!.setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.bg_right
                    )
                )
                // Shows whichever off drawable updateSeatBackground set last, or the one from
                // onCreate if updateSeatBackground has not run yet.
                seatsImage!!.setImageDrawable(rightTemperatureOffDrawable)
                powerIcon!!.setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.ic_off
                    )
                )
                seatsOffText!!.text = getString(R.string.tempOff)
                seatsOffText!!.visibility = View.VISIBLE
                mSeekBar.visibility = View.GONE
                mMarkers.visibility = View.GONE

                // While the seat is off, the footrest control still shows for an active side, as
                // normal or active according to pocketMap, and never as the disabled image.
                if (Utilities.isRightSideActive) {
                    if (rightTemperature!!.pocketMap == OnOff.ON)
                        footRestControlBitmap =
                            BitmapFactory.decodeResource(
                                seatResources,
                                R.drawable.right_seat_footrest_control_active
                            )
                    else if (rightTemperature!!.pocketMap == OnOff.OFF)
                        footRestControlBitmap =
                            BitmapFactory.decodeResource(
                                seatResources,
                                R.drawable.right_seat_footrest_control_normal
                            )
                    // If pocketMap is neither ON nor OFF, footRestControlBitmap keeps the value from
                    // an earlier call, and it must be non-null by then for this draw.
                    canvas.drawBitmap(footRestControlBitmap!!, 0f, 0f, null)
                }
                // A new BitmapDrawable wraps the same seatBitmap each time, so the overlay shows
                // the pixels just composed.
                val seatDrawable = BitmapDrawable(
                    seatResources, seatBitmap
                )


                seatOverlay!!.setImageDrawable(seatDrawable)
                seatOverlay!!.visibility = View.VISIBLE
            } else {
                //on
                backgroundImage!!.setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.right_bg
                    )
                )
                seatsImage!!.setImageDrawable(rightSeatOnDrawable)
                powerIcon!!.setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.ic_on
                    )
                )
                seatsOffText!!.visibility = View.GONE
                mSeekBar.visibility = View.VISIBLE
                mMarkers.visibility = View.VISIBLE

                // Puts the slider on the stored position without showing the tooltip. setProgress
                // here arrives with fromUser false, so onProgressChanged changes nothing.
                updateClimateLevel(rightTemperature!!.intensity, false)

                // Runs before the layers are drawn because it is the only place the centre armrest
                // pair is chosen. It returns at once when wheel heating is disabled, leaving that
                // pair as it was.
                updateArmrestImages()

                //back bottom
                backBitmap = BitmapFactory.decodeResource(seatResources, R.drawable.right_seat_back_level_0)
                // These are the defaults for the back and bottom layers, decoded together with
                // backBitmap just above: level 0 images with normal controls. They are what gets
                // drawn when the intensity is none of 0 to 5, or the mode is none of BACKBOTTOM,
                // BACK and BOTTOM. They also keep the four !! draws below from seeing a null. Here
                // bottomBitmap holds the bottom cushion image and bottomControlBitmap holds
                // its control.
                bottomBitmap =
                    BitmapFactory.decodeResource(seatResources, R.drawable.right_seat_bottom_part_level_0)

                backControlBitmap = BitmapFactory.decodeResource(seatResources, R.drawable.right_seat_back_control_normal)
                bottomControlBitmap =
                    BitmapFactory.decodeResource(seatResources, R.drawable.right_seat_bottom_control_normal)


                // Positions 0 to 2 choose the cooling images minus_3, minus_2 and minus_1, and
                // positions 3 to 5 the heating images plus_1 to plus_3. Only the zones in the mode
                // change: for example, mode BOTTOM at position 4 gives the level 0 back with the
                // plus_2 bottom. In cooling positions the armrest and calf rest always get level 0
                // with disabled controls, whatever their ON/OFF values.
                when (rightTemperature!!.intensity) {
                    0 -> {
                        if (rightTemperature!!.mode == SeatHeatZone.BACKBOTTOM) {
                            backBitmap = BitmapFactory.decodeResource(
                                seatResources,
                                R.drawable.right_seat_back_cooling_level_minus_3
                            )
                            bottomBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_bottom_cooling_level_minus_3
                                )

                            backControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_back_control_active
                                )
                            bottomControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_bottom_control_active
                                )
                        } else if (rightTemperature!!.mode == SeatHeatZone.BACK) {
                            backBitmap = BitmapFactory.decodeResource(
                                seatResources,
                                R.drawable.right_seat_back_cooling_level_minus_3
                            )
                            bottomBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_bottom_part_level_0
                                )

                            backControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_back_control_active
                                )
                            bottomControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_bottom_control_normal
                                )
                        } else if (rightTemperature!!.mode == SeatHeatZone.BOTTOM) {
                            backBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_back_level_0
                                )
                            bottomBitmap = BitmapFactory.decodeResource(
                                seatResources,
                                R.drawable.right_seat_bottom_cooling_level_minus_3
                            )

                            backControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_back_control_normal
                                )
                            bottomControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_bottom_control_active
                                )
                        }

                        //armrest
                        armrestBitmap =
                            BitmapFactory.decodeResource(seatResources, R.drawable.right_seat_armrest_level_0)
                        armrestControlBitmap =
                            BitmapFactory.decodeResource(seatResources, R.drawable.right_seat_armrest_control_disable)

                        //calf rest
                        calfRestBitmap =
                            BitmapFactory.decodeResource(seatResources, R.drawable.right_seat_calfrest_level_0)
                        calfRestControlBitmap =
                            BitmapFactory.decodeResource(seatResources, R.drawable.right_seat_calfest_control_disable)
                    }
                    1 -> {
                        if (rightTemperature!!.mode == SeatHeatZone.BACKBOTTOM) {
                            backBitmap = BitmapFactory.decodeResource(
                                seatResources,
                                R.drawable.right_seat_back_cooling_level_minus_2
                            )
                            bottomBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_bottom_cooling_level_minus_2
                                )

                            backControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_back_control_active
                                )
                            bottomControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_bottom_control_active
                                )
                        } else if (rightTemperature!!.mode == SeatHeatZone.BACK) {
                            backBitmap = BitmapFactory.decodeResource(
                                seatResources,
                                R.drawable.right_seat_back_cooling_level_minus_2
                            )
                            bottomBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_bottom_part_level_0
                                )

                            backControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_back_control_active
                                )
                            bottomControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_bottom_control_normal
                                )
                        } else if (rightTemperature!!.mode == SeatHeatZone.BOTTOM) {
                            backBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_back_level_0
                                )
                            bottomBitmap = BitmapFactory.decodeResource(
                                seatResources,
                                R.drawable.right_seat_bottom_cooling_level_minus_2
                            )

                            backControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_back_control_normal
                                )
                            bottomControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_bottom_control_active
                                )
                        }

                        //armrest
                        armrestBitmap =
                            BitmapFactory.decodeResource(seatResources, R.drawable.right_seat_armrest_level_0)
                        armrestControlBitmap =
                            BitmapFactory.decodeResource(seatResources, R.drawable.right_seat_armrest_control_disable)

                        //calf rest
                        calfRestBitmap =
                            BitmapFactory.decodeResource(seatResources, R.drawable.right_seat_calfrest_level_0)
                        calfRestControlBitmap =
                            BitmapFactory.decodeResource(seatResources, R.drawable.right_seat_calfest_control_disable)
                    }
                    2 -> {
                        if (rightTemperature!!.mode == SeatHeatZone.BACKBOTTOM) {
                            backBitmap = BitmapFactory.decodeResource(
                                seatResources,
                                R.drawable.right_seat_back_cooling_level_minus_1
                            )
                            bottomBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_bottom_cooling_level_minus_1
                                )

                            backControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_back_control_active
                                )
                            bottomControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_bottom_control_active
                                )
                        } else if (rightTemperature!!.mode == SeatHeatZone.BACK) {
                            backBitmap = BitmapFactory.decodeResource(
                                seatResources,
                                R.drawable.right_seat_back_cooling_level_minus_1
                            )
                            bottomBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_bottom_part_level_0
                                )

                            backControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_back_control_active
                                )
                            bottomControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_bottom_control_normal
                                )
                        } else if (rightTemperature!!.mode == SeatHeatZone.BOTTOM) {
                            backBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_back_level_0
                                )
                            bottomBitmap = BitmapFactory.decodeResource(
                                seatResources,
                                R.drawable.right_seat_bottom_cooling_level_minus_1
                            )

                            backControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_back_control_normal
                                )
                            bottomControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_bottom_control_active
                                )
                        }

                        //armrest
                        armrestBitmap =
                            BitmapFactory.decodeResource(seatResources, R.drawable.right_seat_armrest_level_0)
                        armrestControlBitmap =
                            BitmapFactory.decodeResource(seatResources, R.drawable.right_seat_armrest_control_disable)

                        //calf rest
                        calfRestBitmap =
                            BitmapFactory.decodeResource(seatResources, R.drawable.right_seat_calfrest_level_0)
                        calfRestControlBitmap =
                            BitmapFactory.decodeResource(seatResources, R.drawable.right_seat_calfest_control_disable)
                    }
                    3 -> {
                        if (rightTemperature!!.mode == SeatHeatZone.BACKBOTTOM) {
                            backBitmap = BitmapFactory.decodeResource(
                                seatResources,
                                R.drawable.right_seat_back_heating_level_plus_1
                            )
                            bottomBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_bottom_heating_level_plus_1
                                )

                            backControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_back_control_active
                                )
                            bottomControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_bottom_control_active
                                )
                        } else if (rightTemperature!!.mode == SeatHeatZone.BACK) {
                            backBitmap = BitmapFactory.decodeResource(
                                seatResources,
                                R.drawable.right_seat_back_heating_level_plus_1
                            )
                            bottomBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_bottom_part_level_0
                                )

                            backControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_back_control_active
                                )
                            bottomControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_bottom_control_normal
                                )
                        } else if (rightTemperature!!.mode == SeatHeatZone.BOTTOM) {
                            backBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_back_level_0
                                )
                            bottomBitmap = BitmapFactory.decodeResource(
                                seatResources,
                                R.drawable.right_seat_bottom_heating_level_plus_1
                            )

                            backControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_back_control_normal
                                )
                            bottomControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_bottom_control_active
                                )
                        }

                        //armrest
                        if (rightTemperature!!.armRest == OnOff.ON) {
                            // In heating positions, armRest ON gives the armrest image at the
                            // matching heat level with the active control. OFF gives level 0 with
                            // the normal control, so the control looks usable rather than
                            // disabled.
                            armrestBitmap = BitmapFactory.decodeResource(
                                seatResources,
                                R.drawable.right_seat_armrest_heating_level_plus_1
                            )
                            armrestControlBitmap =
                                BitmapFactory.decodeResource(seatResources, R.drawable.right_seat_armrest_control_active)
                        } else if (rightTemperature!!.armRest == OnOff.OFF) {
                            armrestBitmap = BitmapFactory.decodeResource(seatResources, R.drawable.right_seat_armrest_level_0)
                            armrestControlBitmap =
                                BitmapFactory.decodeResource(seatResources, R.drawable.right_seat_armrest_control_normal)
                        }

                        //calf rest
                        if (rightTemperature!!.calfRest == OnOff.ON) {
                            // calfRest follows the same ON/OFF rule as the armrest, at the same
                            // heat level.
                            calfRestBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_calfrest_heating_level_plus_1
                                )
                            calfRestControlBitmap =
                                BitmapFactory.decodeResource(seatResources, R.drawable.right_seat_calfest_control_active)
                        } else if (rightTemperature!!.calfRest == OnOff.OFF) {
                            calfRestBitmap =
                                BitmapFactory.decodeResource(seatResources, R.drawable.right_seat_calfrest_level_0)
                            calfRestControlBitmap =
                                BitmapFactory.decodeResource(seatResources, R.drawable.right_seat_calfest_control_normal)
                        }

                    }
                    4 -> {
                        if (rightTemperature!!.mode == SeatHeatZone.BACKBOTTOM) {
                            backBitmap = BitmapFactory.decodeResource(
                                seatResources,
                                R.drawable.right_seat_back_heating_level_plus_2
                            )
                            bottomBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_bottom_heating_level_plus_2
                                )

                            backControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_back_control_active
                                )
                            bottomControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_bottom_control_active
                                )
                        } else if (rightTemperature!!.mode == SeatHeatZone.BACK) {
                            backBitmap = BitmapFactory.decodeResource(
                                seatResources,
                                R.drawable.right_seat_back_heating_level_plus_2
                            )
                            bottomBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_bottom_part_level_0
                                )

                            backControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_back_control_active
                                )
                            bottomControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_bottom_control_normal
                                )
                        } else if (rightTemperature!!.mode == SeatHeatZone.BOTTOM) {
                            backBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_back_level_0
                                )
                            bottomBitmap = BitmapFactory.decodeResource(
                                seatResources,
                                R.drawable.right_seat_bottom_heating_level_plus_2
                            )

                            backControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_back_control_normal
                                )
                            bottomControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_bottom_control_active
                                )
                        }
                        //armrest
                        if (rightTemperature!!.armRest == OnOff.ON) {
                            armrestBitmap = BitmapFactory.decodeResource(
                                seatResources,
                                R.drawable.right_seat_armrest_heating_level_plus_2
                            )
                            armrestControlBitmap =
                                BitmapFactory.decodeResource(seatResources, R.drawable.right_seat_armrest_control_active)
                        } else if (rightTemperature!!.armRest == OnOff.OFF) {
                            armrestBitmap = BitmapFactory.decodeResource(seatResources, R.drawable.right_seat_armrest_level_0)
                            armrestControlBitmap =
                                BitmapFactory.decodeResource(seatResources, R.drawable.right_seat_armrest_control_normal)
                        }

                        //calf rest
                        if (rightTemperature!!.calfRest == OnOff.ON) {
                            calfRestBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_calfrest_heating_level_plus_2
                                )
                            calfRestControlBitmap =
                                BitmapFactory.decodeResource(seatResources, R.drawable.right_seat_calfest_control_active)
                        } else if (rightTemperature!!.calfRest == OnOff.OFF) {
                            calfRestBitmap =
                                BitmapFactory.decodeResource(seatResources, R.drawable.right_seat_calfrest_level_0)
                            calfRestControlBitmap =
                                BitmapFactory.decodeResource(seatResources, R.drawable.right_seat_calfest_control_normal)
                        }
                    }
                    5 -> {
                        if (rightTemperature!!.mode == SeatHeatZone.BACKBOTTOM) {
                            backBitmap = BitmapFactory.decodeResource(
                                seatResources,
                                R.drawable.right_seat_back_heating_level_plus_3
                            )
                            bottomBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_bottom_heating_level_plus_3
                                )

                            backControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_back_control_active
                                )
                            bottomControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_bottom_control_active
                                )
                        } else if (rightTemperature!!.mode == SeatHeatZone.BACK) {
                            backBitmap = BitmapFactory.decodeResource(
                                seatResources,
                                R.drawable.right_seat_back_heating_level_plus_3
                            )
                            bottomBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_bottom_part_level_0
                                )

                            backControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_back_control_active
                                )
                            bottomControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_bottom_control_normal
                                )
                        } else if (rightTemperature!!.mode == SeatHeatZone.BOTTOM) {
                            backBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_back_level_0
                                )
                            bottomBitmap = BitmapFactory.decodeResource(
                                seatResources,
                                R.drawable.right_seat_bottom_heating_level_plus_3
                            )

                            backControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_back_control_normal
                                )
                            bottomControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_bottom_control_active
                                )
                        }
                        //armrest
                        if (rightTemperature!!.armRest == OnOff.ON) {
                            armrestBitmap = BitmapFactory.decodeResource(
                                seatResources,
                                R.drawable.right_seat_armrest_heating_level_plus_3
                            )
                            armrestControlBitmap =
                                BitmapFactory.decodeResource(seatResources, R.drawable.right_seat_armrest_control_active)
                        } else if (rightTemperature!!.armRest == OnOff.OFF) {
                            armrestBitmap = BitmapFactory.decodeResource(seatResources, R.drawable.right_seat_armrest_level_0)
                            armrestControlBitmap =
                                BitmapFactory.decodeResource(seatResources, R.drawable.right_seat_armrest_control_normal)
                        }

                        //calf rest
                        if (rightTemperature!!.calfRest == OnOff.ON) {
                            calfRestBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_calfrest_heating_level_plus_3
                                )
                            calfRestControlBitmap =
                                BitmapFactory.decodeResource(seatResources, R.drawable.right_seat_calfest_control_active)
                        } else if (rightTemperature!!.calfRest == OnOff.OFF) {
                            calfRestBitmap =
                                BitmapFactory.decodeResource(seatResources, R.drawable.right_seat_calfrest_level_0)
                            calfRestControlBitmap =
                                BitmapFactory.decodeResource(seatResources, R.drawable.right_seat_calfest_control_normal)
                        }
                    }
                }

                // Layers are painted in a fixed order with the default source-over blending, each
                // at (0,0). A later layer therefore covers an earlier one wherever both have
                // opaque pixels. The order is back, back control, bottom, bottom control, armrest,
                // calf rest, footrest, then centre armrest.
                canvas.drawBitmap(backBitmap!!, 0f, 0f, null)
                canvas.drawBitmap(backControlBitmap!!, 0f, 0f, null)
                canvas.drawBitmap(bottomBitmap!!, 0f, 0f, null)
                canvas.drawBitmap(bottomControlBitmap!!, 0f, 0f, null)

                // The armrest pair is drawn only when Utilities.airConditioningEnabled is set. The
                // same flag gates armrest touches and makes updateSeatBackground pick artwork
                // without an armrest when it is off.
                if (Utilities.airConditioningEnabled) {
                    canvas.drawBitmap(armrestBitmap!!, 0f, 0f, null)
                    canvas.drawBitmap(armrestControlBitmap!!, 0f, 0f, null)
                }

                // The calf rest pair is held in calfRestBitmap (image) and calfRestControlBitmap
                // (control) and, on this side, is gated on Utilities.seatHeatingEnabled. Like the
                // armrest pair it is set only inside the when, so the same carry-over from an
                // earlier call applies.
                if (Utilities.seatHeatingEnabled) {
                    canvas.drawBitmap(calfRestBitmap!!, 0f, 0f, null)
                    canvas.drawBitmap(calfRestControlBitmap!!, 0f, 0f, null)
                }

                // Footrest control while the seat is on: in a heating position it follows
                // pocketMap as it does while off. In a cooling position it is always the disabled
                // image, matching the Cooling message the touch handler shows there.
                if (Utilities.isRightSideActive) {
                    if (isRightHeatingActive()) {
                        if (rightTemperature!!.pocketMap == OnOff.ON)
                            footRestControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_footrest_control_active
                                )
                        else if (rightTemperature!!.pocketMap == OnOff.OFF)
                            footRestControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.right_seat_footrest_control_normal
                                )
                    } else {
                        footRestControlBitmap =
                            BitmapFactory.decodeResource(
                                seatResources,
                                R.drawable.right_seat_footrest_control_disable
                            )
                    }
                    canvas.drawBitmap(footRestControlBitmap!!, 0f, 0f, null)
                }

                // The centre armrest pair is drawn only when centreStatus is DEPLOYED and wheel
                // heating is enabled. This method never assigns centreArmrestBitmap or
                // centreArmrestControlBitmap, so both must already be set before that combination can
                // occur. The === check matches only the CentreStatus.DEPLOYED instance.
                if (centreStatus === CentreStatus.DEPLOYED && Utilities.wheelHeatingEnabled) {
                    canvas.drawBitmap(centreArmrestBitmap!!, 0f, 0f, null)
                    canvas.drawBitmap(centreArmrestControlBitmap!!, 0f, 0f, null)
                }

                val seatDrawable = BitmapDrawable(
                    seatResources, seatBitmap
                )

                seatOverlay!!.setImageDrawable(seatDrawable)
                seatOverlay!!.visibility = View.VISIBLE

            }
        } else {
            // left side
            if (!leftTemperature!!.powered) {
                // off
                backgroundImage!!.setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.bg_left
                    )
                )
                // Left seat, powered off: the same steps as the right side, using left_ resources
                // and the left off drawable.
                seatsImage!!.setImageDrawable(leftTemperatureOffDrawable)
                powerIcon!!.setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.ic_off
                    )
                )
                seatsOffText!!.text = getString(R.string.tempOff)
                seatsOffText!!.visibility = View.VISIBLE
                mSeekBar.visibility = View.GONE
                mMarkers.visibility = View.GONE

                // As on the right, the footrest control is drawn while the seat is off if the left
                // side is active, chosen only by pocketMap.
                if (Utilities.isLeftSideActive) {
                    if (leftTemperature!!.pocketMap == OnOff.ON)
                        footRestControlBitmap =
                            BitmapFactory.decodeResource(
                                seatResources,
                                R.drawable.left_seat_footrest_control_active
                            )
                    else if (leftTemperature!!.pocketMap == OnOff.OFF)
                        footRestControlBitmap =
                            BitmapFactory.decodeResource(
                                seatResources,
                                R.drawable.left_seat_footrest_control_normal
                            )
                    canvas.drawBitmap(footRestControlBitmap!!, 0f, 0f, null)
                }
                val seatDrawable = BitmapDrawable(
                    seatResources, seatBitmap
                )


                seatOverlay!!.setImageDrawable(seatDrawable)
                seatOverlay!!.visibility = View.VISIBLE

            } else {
                //on
                backgroundImage!!.setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.left_bg
                    )
                )
                seatsImage!!.setImageDrawable(leftSeatOnDrawable)
                powerIcon!!.setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.ic_on
                    )
                )
                seatsOffText!!.visibility = View.GONE
                mSeekBar.visibility = View.VISIBLE
                mMarkers.visibility = View.VISIBLE

                // From here the left powered branch repeats the right one step for step with left_
                // images. The only difference in gating is the calf rest flag further down.
                updateClimateLevel(leftTemperature!!.intensity, false)

                updateArmrestImages()

                //back bottom
                backBitmap = BitmapFactory.decodeResource(seatResources, R.drawable.left_seat_back_level_0)
                bottomBitmap = BitmapFactory.decodeResource(seatResources, R.drawable.left_seat_bottom_part_level_0)

                backControlBitmap = BitmapFactory.decodeResource(seatResources, R.drawable.left_seat_back_control_normal)
                bottomControlBitmap =
                    BitmapFactory.decodeResource(seatResources, R.drawable.left_seat_bottom_control_normal)


                // Same table as the right side: cooling images for positions 0 to 2 and heating
                // images for 3 to 5, with the armrest and calf rest disabled in cooling positions.
                when (leftTemperature!!.intensity) {
                    0 -> {
                        if (leftTemperature!!.mode == SeatHeatZone.BACKBOTTOM) {
                            backBitmap = BitmapFactory.decodeResource(
                                seatResources,
                                R.drawable.left_seat_back_cooling_level_minus_3
                            )
                            bottomBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_bottom_cooling_level_minus_3
                                )

                            backControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_back_control_active
                                )
                            bottomControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_bottom_control_active
                                )
                        } else if (leftTemperature!!.mode == SeatHeatZone.BACK) {
                            backBitmap = BitmapFactory.decodeResource(
                                seatResources,
                                R.drawable.left_seat_back_cooling_level_minus_3
                            )
                            bottomBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_bottom_part_level_0
                                )

                            backControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_back_control_active
                                )
                            bottomControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_bottom_control_normal
                                )
                        } else if (leftTemperature!!.mode == SeatHeatZone.BOTTOM) {
                            backBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_back_level_0
                                )
                            bottomBitmap = BitmapFactory.decodeResource(
                                seatResources,
                                R.drawable.left_seat_bottom_cooling_level_minus_3
                            )

                            backControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_back_control_normal
                                )
                            bottomControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_bottom_control_active
                                )
                        }

                        //armrest
                        armrestBitmap =
                            BitmapFactory.decodeResource(seatResources, R.drawable.left_seat_armrest_level_0)
                        armrestControlBitmap =
                            BitmapFactory.decodeResource(seatResources, R.drawable.left_seat_armrest_control_disable)

                        //calf rest
                        calfRestBitmap =
                            BitmapFactory.decodeResource(seatResources, R.drawable.left_seat_calfrest_level_0)
                        calfRestControlBitmap =
                            BitmapFactory.decodeResource(seatResources, R.drawable.left_seat_calfest_control_disable)
                    }
                    1 -> {
                        if (leftTemperature!!.mode == SeatHeatZone.BACKBOTTOM) {
                            backBitmap = BitmapFactory.decodeResource(
                                seatResources,
                                R.drawable.left_seat_back_cooling_level_minus_2
                            )
                            bottomBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_bottom_cooling_level_minus_2
                                )

                            backControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_back_control_active
                                )
                            bottomControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_bottom_control_active
                                )
                        } else if (leftTemperature!!.mode == SeatHeatZone.BACK) {
                            backBitmap = BitmapFactory.decodeResource(
                                seatResources,
                                R.drawable.left_seat_back_cooling_level_minus_2
                            )
                            bottomBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_bottom_part_level_0
                                )

                            backControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_back_control_active
                                )
                            bottomControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_bottom_control_normal
                                )
                        } else if (leftTemperature!!.mode == SeatHeatZone.BOTTOM) {
                            backBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_back_level_0
                                )
                            bottomBitmap = BitmapFactory.decodeResource(
                                seatResources,
                                R.drawable.left_seat_bottom_cooling_level_minus_2
                            )

                            backControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_back_control_normal
                                )
                            bottomControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_bottom_control_active
                                )
                        }

                        //armrest
                        armrestBitmap =
                            BitmapFactory.decodeResource(seatResources, R.drawable.left_seat_armrest_level_0)
                        armrestControlBitmap =
                            BitmapFactory.decodeResource(seatResources, R.drawable.left_seat_armrest_control_disable)

                        //calf rest
                        calfRestBitmap =
                            BitmapFactory.decodeResource(seatResources, R.drawable.left_seat_calfrest_level_0)
                        calfRestControlBitmap =
                            BitmapFactory.decodeResource(seatResources, R.drawable.left_seat_calfest_control_disable)
                    }
                    2 -> {
                        if (leftTemperature!!.mode == SeatHeatZone.BACKBOTTOM) {
                            backBitmap = BitmapFactory.decodeResource(
                                seatResources,
                                R.drawable.left_seat_back_cooling_level_minus_1
                            )
                            bottomBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_bottom_cooling_level_minus_1
                                )

                            backControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_back_control_active
                                )
                            bottomControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_bottom_control_active
                                )
                        } else if (leftTemperature!!.mode == SeatHeatZone.BACK) {
                            backBitmap = BitmapFactory.decodeResource(
                                seatResources,
                                R.drawable.left_seat_back_cooling_level_minus_1
                            )
                            bottomBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_bottom_part_level_0
                                )

                            backControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_back_control_active
                                )
                            bottomControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_bottom_control_normal
                                )
                        } else if (leftTemperature!!.mode == SeatHeatZone.BOTTOM) {
                            backBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_back_level_0
                                )
                            bottomBitmap = BitmapFactory.decodeResource(
                                seatResources,
                                R.drawable.left_seat_bottom_cooling_level_minus_1
                            )

                            backControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_back_control_normal
                                )
                            bottomControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_bottom_control_active
                                )
                        }

                        //armrest
                        armrestBitmap =
                            BitmapFactory.decodeResource(seatResources, R.drawable.left_seat_armrest_level_0)
                        armrestControlBitmap =
                            BitmapFactory.decodeResource(seatResources, R.drawable.left_seat_armrest_control_disable)

                        //calf rest
                        calfRestBitmap =
                            BitmapFactory.decodeResource(seatResources, R.drawable.left_seat_calfrest_level_0)
                        calfRestControlBitmap =
                            BitmapFactory.decodeResource(seatResources, R.drawable.left_seat_calfest_control_disable)
                    }
                    3 -> {
                        if (leftTemperature!!.mode == SeatHeatZone.BACKBOTTOM) {
                            backBitmap = BitmapFactory.decodeResource(
                                seatResources,
                                R.drawable.left_seat_back_heating_level_plus_1
                            )
                            bottomBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_bottom_heating_level_plus_1
                                )

                            backControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_back_control_active
                                )
                            bottomControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_bottom_control_active
                                )
                        } else if (leftTemperature!!.mode == SeatHeatZone.BACK) {
                            backBitmap = BitmapFactory.decodeResource(
                                seatResources,
                                R.drawable.left_seat_back_heating_level_plus_1
                            )
                            bottomBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_bottom_part_level_0
                                )

                            backControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_back_control_active
                                )
                            bottomControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_bottom_control_normal
                                )
                        } else if (leftTemperature!!.mode == SeatHeatZone.BOTTOM) {
                            backBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_back_level_0
                                )
                            bottomBitmap = BitmapFactory.decodeResource(
                                seatResources,
                                R.drawable.left_seat_bottom_heating_level_plus_1
                            )

                            backControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_back_control_normal
                                )
                            bottomControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_bottom_control_active
                                )
                        }

                        // Left armrest in a heating position: ON shows heat at the position's
                        // level with the active control, and OFF shows level 0 with the normal
                        // control.
                        if (leftTemperature!!.armRest == OnOff.ON) {
                            armrestBitmap = BitmapFactory.decodeResource(
                                seatResources,
                                R.drawable.left_seat_armrest_heating_level_plus_1
                            )
                            armrestControlBitmap =
                                BitmapFactory.decodeResource(seatResources, R.drawable.left_seat_armrest_control_active)
                        } else if (leftTemperature!!.armRest == OnOff.OFF) {
                            armrestBitmap = BitmapFactory.decodeResource(seatResources, R.drawable.left_seat_armrest_level_0)
                            armrestControlBitmap =
                                BitmapFactory.decodeResource(seatResources, R.drawable.left_seat_armrest_control_normal)
                        }

                        //calf rest
                        if (leftTemperature!!.calfRest == OnOff.ON) {
                            calfRestBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_calfrest_heating_level_plus_1
                                )
                            calfRestControlBitmap =
                                BitmapFactory.decodeResource(seatResources, R.drawable.left_seat_calfest_control_active)
                        } else if (leftTemperature!!.calfRest == OnOff.OFF) {
                            calfRestBitmap =
                                BitmapFactory.decodeResource(seatResources, R.drawable.left_seat_calfrest_level_0)
                            calfRestControlBitmap =
                                BitmapFactory.decodeResource(seatResources, R.drawable.left_seat_calfest_control_normal)
                        }
                    }
                    4 -> {
                        if (leftTemperature!!.mode == SeatHeatZone.BACKBOTTOM) {
                            backBitmap = BitmapFactory.decodeResource(
                                seatResources,
                                R.drawable.left_seat_back_heating_level_plus_2
                            )
                            bottomBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_bottom_heating_level_plus_2
                                )

                            backControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_back_control_active
                                )
                            bottomControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_bottom_control_active
                                )
                        } else if (leftTemperature!!.mode == SeatHeatZone.BACK) {
                            backBitmap = BitmapFactory.decodeResource(
                                seatResources,
                                R.drawable.left_seat_back_heating_level_plus_2
                            )
                            bottomBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_bottom_part_level_0
                                )

                            backControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_back_control_active
                                )
                            bottomControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_bottom_control_normal
                                )
                        } else if (leftTemperature!!.mode == SeatHeatZone.BOTTOM) {
                            backBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_back_level_0
                                )
                            bottomBitmap = BitmapFactory.decodeResource(
                                seatResources,
                                R.drawable.left_seat_bottom_heating_level_plus_2
                            )

                            backControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_back_control_normal
                                )
                            bottomControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_bottom_control_active
                                )
                        }

                        if (leftTemperature!!.armRest == OnOff.ON) {
                            armrestBitmap = BitmapFactory.decodeResource(
                                seatResources,
                                R.drawable.left_seat_armrest_heating_level_plus_2
                            )
                            armrestControlBitmap =
                                BitmapFactory.decodeResource(seatResources, R.drawable.left_seat_armrest_control_active)
                        } else if (leftTemperature!!.armRest == OnOff.OFF) {
                            armrestBitmap = BitmapFactory.decodeResource(seatResources, R.drawable.left_seat_armrest_level_0)
                            armrestControlBitmap =
                                BitmapFactory.decodeResource(seatResources, R.drawable.left_seat_armrest_control_normal)
                        }
                        //calf rest
                        if (leftTemperature!!.calfRest == OnOff.ON) {
                            calfRestBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_calfrest_heating_level_plus_2
                                )
                            calfRestControlBitmap =
                                BitmapFactory.decodeResource(seatResources, R.drawable.left_seat_calfest_control_active)
                        } else if (leftTemperature!!.calfRest == OnOff.OFF) {
                            calfRestBitmap =
                                BitmapFactory.decodeResource(seatResources, R.drawable.left_seat_calfrest_level_0)
                            calfRestControlBitmap =
                                BitmapFactory.decodeResource(seatResources, R.drawable.left_seat_calfest_control_normal)
                        }
                    }
                    5 -> {
                        if (leftTemperature!!.mode == SeatHeatZone.BACKBOTTOM) {
                            backBitmap = BitmapFactory.decodeResource(
                                seatResources,
                                R.drawable.left_seat_back_heating_level_plus_3
                            )
                            bottomBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_bottom_heating_level_plus_3
                                )

                            backControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_back_control_active
                                )
                            bottomControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_bottom_control_active
                                )
                        } else if (leftTemperature!!.mode == SeatHeatZone.BACK) {
                            backBitmap = BitmapFactory.decodeResource(
                                seatResources,
                                R.drawable.left_seat_back_heating_level_plus_3
                            )
                            bottomBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_bottom_part_level_0
                                )

                            backControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_back_control_active
                                )
                            bottomControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_bottom_control_normal
                                )
                        } else if (leftTemperature!!.mode == SeatHeatZone.BOTTOM) {
                            backBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_back_level_0
                                )
                            bottomBitmap = BitmapFactory.decodeResource(
                                seatResources,
                                R.drawable.left_seat_bottom_heating_level_plus_3
                            )

                            backControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_back_control_normal
                                )
                            bottomControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_bottom_control_active
                                )
                        }

                        if (leftTemperature!!.armRest == OnOff.ON) {
                            armrestBitmap = BitmapFactory.decodeResource(
                                seatResources,
                                R.drawable.left_seat_armrest_heating_level_plus_3
                            )
                            armrestControlBitmap =
                                BitmapFactory.decodeResource(seatResources, R.drawable.left_seat_armrest_control_active)
                        } else if (leftTemperature!!.armRest == OnOff.OFF) {
                            armrestBitmap = BitmapFactory.decodeResource(seatResources, R.drawable.left_seat_armrest_level_0)
                            armrestControlBitmap =
                                BitmapFactory.decodeResource(seatResources, R.drawable.left_seat_armrest_control_normal)
                        }

                        //calf rest
                        if (leftTemperature!!.calfRest == OnOff.ON) {
                            calfRestBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_calfrest_heating_level_plus_3
                                )
                            calfRestControlBitmap =
                                BitmapFactory.decodeResource(seatResources, R.drawable.left_seat_calfest_control_active)
                        } else if (leftTemperature!!.calfRest == OnOff.OFF) {
                            calfRestBitmap =
                                BitmapFactory.decodeResource(seatResources, R.drawable.left_seat_calfrest_level_0)
                            calfRestControlBitmap =
                                BitmapFactory.decodeResource(seatResources, R.drawable.left_seat_calfest_control_normal)
                        }
                    }
                }

                canvas.drawBitmap(backBitmap!!, 0f, 0f, null)
                canvas.drawBitmap(backControlBitmap!!, 0f, 0f, null)
                canvas.drawBitmap(bottomBitmap!!, 0f, 0f, null)
                canvas.drawBitmap(bottomControlBitmap!!, 0f, 0f, null)

                if (Utilities.airConditioningEnabled) {
                    canvas.drawBitmap(armrestBitmap!!, 0f, 0f, null)
                    canvas.drawBitmap(armrestControlBitmap!!, 0f, 0f, null)
                }

                // The left calf rest pair is gated on Utilities.ventilationEnabled. The same flag
                // is used for left calf rest touches and for the left no_calfrest artwork that
                // updateSeatBackground picks when air conditioning is on.
                if (Utilities.ventilationEnabled) {
                    canvas.drawBitmap(calfRestBitmap!!, 0f, 0f, null)
                    canvas.drawBitmap(calfRestControlBitmap!!, 0f, 0f, null)
                }

                // Left footrest: in a heating position pocketMap decides between active and
                // normal, and a cooling position gives the disabled image.
                if (Utilities.isLeftSideActive) {
                    if (isLeftHeatingActive()) {
                        if (leftTemperature!!.pocketMap == OnOff.ON)
                            footRestControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_footrest_control_active
                                )
                        else if (leftTemperature!!.pocketMap == OnOff.OFF)
                            footRestControlBitmap =
                                BitmapFactory.decodeResource(
                                    seatResources,
                                    R.drawable.left_seat_footrest_control_normal
                                )

                    } else {
                        footRestControlBitmap =
                            BitmapFactory.decodeResource(
                                seatResources,
                                R.drawable.left_seat_footrest_control_disable
                            )
                    }
                    canvas.drawBitmap(footRestControlBitmap!!, 0f, 0f, null)
                }

                // This is the same identity check and precondition as on the right:
                // centreArmrestBitmap and centreArmrestControlBitmap must already be set.
                if (centreStatus === CentreStatus.DEPLOYED && Utilities.wheelHeatingEnabled) {
                    canvas.drawBitmap(centreArmrestBitmap!!, 0f, 0f, null)
                    canvas.drawBitmap(centreArmrestControlBitmap!!, 0f, 0f, null)
                }

                val seatDrawable = BitmapDrawable(
                    seatResources, seatBitmap
                )

                seatOverlay!!.setImageDrawable(seatDrawable)

                seatOverlay!!.visibility = View.VISIBLE
            }
        }
        // Runs after either side's branch and overrides the power icon and off text that branch
        // set. The slider keeps whatever visibility the branch chose.
        if (Utilities.climateMode === ActiveSeatMode.NONE) {
            powerIcon!!.visibility = View.GONE
            seatsOffText!!.visibility = View.GONE
        }

    }

    /**
     * Repaints the massage view of the selected side. When the massage is on, it sets the program
     * label, zone icon and slider from the stored MassageStatus, and composes the back layer for
     * the intensity plus the active back control into seatBitmap. When it is off, it shows the off
     * artwork and text and hides the program, zone, slider and overlay. This mode never draws
     * armrest, calf rest, footrest or centre armrest layers.
     */
    private fun drawMassage() {
        Logger.log(logTag, "drawMassage")
        // Clears the overlay as drawTemperature does, so no temperature layer survives a switch to
        // massage.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        if (seatSide == SeatSide.RIGHT) {
            if (rightMassage!!.isPowered) {
                backgroundImage!!.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.right_bg))
                seatsImage!!.setImageDrawable(rightSeatOnDrawable)
                powerIcon!!.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_on))
                seatsOffText!!.setVisibility(View.GONE)
                // The program is used directly as an index into massage_program_dropdown. For
                // example, program 2 shows the third entry followed by two spaces and the dropdown
                // marker; a program outside the array throws.
                programText!!.setText(resources!!.getStringArray(R.array.massage_program_dropdown)[rightMassage!!.program] + "  " + resources!!.getString(R.string.dropdown))
                // setZoneIcon leaves the previous icon in place for a zone outside 0 to 4.
                setZoneIcon(rightMassage!!.zone)
                programText!!.setVisibility(View.VISIBLE)
                zoneIcon!!.setVisibility(View.VISIBLE)
                mSeekBar.setVisibility(View.VISIBLE)
                mMarkers.setVisibility(View.VISIBLE)
                // Moves the slider to the stored intensity without the tooltip. fromUser is false,
                // so no intensity changes.
                updateMassageLevel(rightMassage!!.intensity, false)

                // Positions are shifted by one image: intensity 0 shows level1 and intensity 4
                // shows level5.
                when (rightMassage!!.intensity) {
                    0 -> massageBackBitmap =
                        BitmapFactory.decodeResource(resources, R.drawable.right_seat_back_massage_level1)
                    1 -> massageBackBitmap =
                        BitmapFactory.decodeResource(resources, R.drawable.right_seat_back_massage_level2)
                    2 -> massageBackBitmap =
                        BitmapFactory.decodeResource(resources, R.drawable.right_seat_back_massage_level3)
                    3 -> massageBackBitmap =
                        BitmapFactory.decodeResource(resources, R.drawable.right_seat_back_massage_level4)
                    4 -> massageBackBitmap =
                        BitmapFactory.decodeResource(resources, R.drawable.right_seat_back_massage_level5)
                }

                massageBackControlBitmap = BitmapFactory.decodeResource(resources, R.drawable.right_seat_back_control_active)
                canvas.drawBitmap(massageBackBitmap!!, 0f, 0f, null)
                canvas.drawBitmap(massageBackControlBitmap!!, 0f, 0f, null) // Draw bitmap for active seat back control

                val mSeatOverlay = BitmapDrawable(resources, seatBitmap)
                seatOverlay!!.setImageDrawable(mSeatOverlay)
                seatOverlay!!.setVisibility(View.VISIBLE)
            } else { // massage is off
                backgroundImage!!.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.bg_right))
                seatsImage!!.setImageDrawable(rightMassageOffDrawable)
                powerIcon!!.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_off))
                seatsOffText!!.setText(getString(R.string.massageOff))
                seatsOffText!!.setVisibility(View.VISIBLE)
                programText!!.setVisibility(View.GONE)
                zoneIcon!!.setVisibility(View.GONE)
                mSeekBar.setVisibility(View.GONE)
                mMarkers.setVisibility(View.GONE)
                // Hidden with INVISIBLE, so the overlay keeps its place in the layout. Its bitmap
                // was already cleared at the top of the method.
                seatOverlay!!.setVisibility(View.INVISIBLE)
            }
        } else { // seatSide is not RIGHT
            if (leftMassage!!.isPowered) {
                backgroundImage!!.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.left_bg))
                seatsImage!!.setImageDrawable(leftSeatOnDrawable)
                powerIcon!!.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_on))
                seatsOffText!!.setVisibility(View.GONE)
                programText!!.setText(resources!!.getStringArray(R.array.massage_program_dropdown)[leftMassage!!.program] + "  " + resources!!.getString(R.string.dropdown))
                setZoneIcon(leftMassage!!.zone)
                programText!!.setVisibility(View.VISIBLE)
                zoneIcon!!.setVisibility(View.VISIBLE)
                mSeekBar.visibility = View.VISIBLE
                mMarkers.visibility = View.VISIBLE
                updateMassageLevel(leftMassage!!.intensity, false)

                // Left side, same mapping; here an intensity outside 0 to 4 falls back to the
                // plain level 0 back image.
                when (leftMassage!!.intensity) {
                    0 -> massageBackBitmap = BitmapFactory.decodeResource(resources, R.drawable.left_seat_back_massage_level1)
                    1 -> massageBackBitmap = BitmapFactory.decodeResource(resources, R.drawable.left_seat_back_massage_level2)
                    2 -> massageBackBitmap = BitmapFactory.decodeResource(resources, R.drawable.left_seat_back_massage_level3)
                    3 -> massageBackBitmap = BitmapFactory.decodeResource(resources, R.drawable.left_seat_back_massage_level4)
                    4 -> massageBackBitmap = BitmapFactory.decodeResource(resources, R.drawable.left_seat_back_massage_level5)
                    else -> massageBackBitmap = BitmapFactory.decodeResource(resources, R.drawable.left_seat_back_level_0)
                }

                massageBackControlBitmap = BitmapFactory.decodeResource(resources, R.drawable.left_seat_back_control_active)
                canvas.drawBitmap(massageBackBitmap!!, 0f, 0f, null)
                canvas.drawBitmap(massageBackControlBitmap!!, 0f, 0f, null) // Draw bitmap for active seat back control

                val mSeatOverlay = BitmapDrawable(resources, seatBitmap)
                seatOverlay!!.setImageDrawable(mSeatOverlay)
                seatOverlay!!.setVisibility(View.VISIBLE)
            } else { // massage is off
                backgroundImage!!.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.bg_left))
                seatsImage!!.setImageDrawable(leftMassageOffDrawable)
                powerIcon!!.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_off))
                seatsOffText!!.setText(getString(R.string.massageOff))
                seatsOffText!!.setVisibility(View.VISIBLE)
                programText!!.setVisibility(View.GONE)
                zoneIcon!!.setVisibility(View.GONE)
                mSeekBar.setVisibility(View.GONE)
                mMarkers.setVisibility(View.GONE)
                seatOverlay!!.setVisibility(View.INVISIBLE)
            }
        }
        // Without Utilities.climateEnabled, the power icon and off text are hidden whatever the
        // branch set. This matches the power icon handler, which ignores massage taps in that case
        // outside demo mode.
        if (!Utilities.climateEnabled) {
            powerIcon!!.setVisibility(View.GONE)
            seatsOffText!!.setVisibility(View.GONE)
        }
    }


    /**
     * Positions 3 to 5 are the heating half of the slider, and 0 to 2 the cooling half. The power
     * flag is not checked, so a seat that is off still counts as heating if its stored position is
     * 3 or more.
     */
    private fun isLeftHeatingActive(): Boolean {
        if (leftTemperature!!.intensity == 3 || leftTemperature!!.intensity == 4 || leftTemperature!!.intensity == 5)
            return true
        else return false
    }

    /**
     * Right-seat twin of isLeftHeatingActive, with the same range and the same disregard of the
     * power flag.
     */
    private fun isRightHeatingActive(): Boolean {
        if (rightTemperature!!.intensity == 3 || rightTemperature!!.intensity == 4 || rightTemperature!!.intensity == 5)
            return true
        else return false
    }

    /* ===================== Helpers ===================== */

    private fun updateArmrestImages() {
        // Chooses the centre armrest pair for drawTemperature from the combined heat level of both
        // seats and the shared console state. With wheel heating disabled it returns without
        // touching the pair, and drawTemperature does not draw the pair either. Level 0 gives the
        // disabled control. Levels 3 to 5 give the heated image at plus_1 to plus_3 when the
        // console is ON, and level 0 with the normal control when it is OFF.
        if (!Utilities.wheelHeatingEnabled) return
        // The level comes from both seats because the console is shared. For example, left at 5
        // and right at 3 give 5 whichever side is shown.
        val level = resolveHeatLevel()
        if (seatSide == AppConstants.SeatSide.RIGHT) {
            if (level == 0) {
                centreArmrestBitmap =
                    BitmapFactory.decodeResource(resources, R.drawable.right_seat_armrest_middle_level_0)
                centreArmrestControlBitmap =
                    BitmapFactory.decodeResource(resources, R.drawable.right_seat_armrest_middle_control_disable)
            } else when (level) {
                // resolveHeatLevel only returns 0 or 3 to 5, so these three cases and the level 0
                // branch above cover every result.
                3 -> {
                    // If centreConsoleHeating is null, neither branch runs and the bitmaps stay unchanged.
                    if (centreConsoleHeating == AppConstants.OnOff.ON) {
                        centreArmrestBitmap =
                            BitmapFactory.decodeResource(resources, R.drawable.right_seat_armrest_middle_heating_level_plus_1)
                        centreArmrestControlBitmap =
                            BitmapFactory.decodeResource(resources, R.drawable.right_seat_armrest_middle_control_active)
                    } else if (centreConsoleHeating == AppConstants.OnOff.OFF) {
                        centreArmrestBitmap = BitmapFactory.decodeResource(resources, R.drawable.right_seat_armrest_middle_level_0)
                        centreArmrestControlBitmap = BitmapFactory.decodeResource(resources, R.drawable.right_seat_armrest_middle_control_normal)
                    }
                }
                4 -> {
                    if (centreConsoleHeating == AppConstants.OnOff.ON) {
                        centreArmrestBitmap =
                            BitmapFactory.decodeResource(resources, R.drawable.right_seat_armrest_middle_heating_level_plus_2)
                        centreArmrestControlBitmap =
                            BitmapFactory.decodeResource(resources, R.drawable.right_seat_armrest_middle_control_active)
                    } else if (centreConsoleHeating == AppConstants.OnOff.OFF) {
                        centreArmrestBitmap = BitmapFactory.decodeResource(resources, R.drawable.right_seat_armrest_middle_level_0)
                        centreArmrestControlBitmap = BitmapFactory.decodeResource(resources, R.drawable.right_seat_armrest_middle_control_normal)
                    }
                }
                5 -> {
                    if (centreConsoleHeating == AppConstants.OnOff.ON) {
                        centreArmrestBitmap =
                            BitmapFactory.decodeResource(resources, R.drawable.right_seat_armrest_middle_heating_level_plus_3)
                        centreArmrestControlBitmap =
                            BitmapFactory.decodeResource(resources, R.drawable.right_seat_armrest_middle_control_active)
                    } else if (centreConsoleHeating == AppConstants.OnOff.OFF) {
                        centreArmrestBitmap = BitmapFactory.decodeResource(resources, R.drawable.right_seat_armrest_middle_level_0)
                        centreArmrestControlBitmap = BitmapFactory.decodeResource(resources, R.drawable.right_seat_armrest_middle_control_normal)
                    }
                }
            }
        } else {
            // Left side: the same rules with left_ resources, written as an early return for level
            // 0.
            if (level == 0) {
                centreArmrestBitmap =
                    BitmapFactory.decodeResource(resources, R.drawable.left_seat_armrest_middle_level_0)
                centreArmrestControlBitmap = BitmapFactory.decodeResource(resources, R.drawable.left_seat_armrest_middle_control_disable)
                return
            }
            when (level) {
                3 -> {
                    if (centreConsoleHeating == AppConstants.OnOff.ON) {
                        centreArmrestBitmap =
                            BitmapFactory.decodeResource(resources, R.drawable.left_seat_armrest_middle_heating_level_plus_1)
                        centreArmrestControlBitmap =
                            BitmapFactory.decodeResource(resources, R.drawable.left_seat_armrest_middle_control_active)
                    } else if (centreConsoleHeating == AppConstants.OnOff.OFF) {
                        centreArmrestBitmap =
                            BitmapFactory.decodeResource(resources, R.drawable.left_seat_armrest_middle_level_0)
                        centreArmrestControlBitmap =
                            BitmapFactory.decodeResource(resources, R.drawable.left_seat_armrest_middle_control_normal)
                    }
                }
                4 -> {
                    if (centreConsoleHeating == AppConstants.OnOff.ON) {
                        centreArmrestBitmap =
                            BitmapFactory.decodeResource(resources, R.drawable.left_seat_armrest_middle_heating_level_plus_2)
                        centreArmrestControlBitmap =
                            BitmapFactory.decodeResource(resources, R.drawable.left_seat_armrest_middle_control_active)
                    } else if (centreConsoleHeating == AppConstants.OnOff.OFF) {
                        centreArmrestBitmap =
                            BitmapFactory.decodeResource(resources, R.drawable.left_seat_armrest_middle_level_0)
                        centreArmrestControlBitmap =
                            BitmapFactory.decodeResource(resources, R.drawable.left_seat_armrest_middle_control_normal)
                    }
                }
                5 -> {
                    if (centreConsoleHeating == AppConstants.OnOff.ON) {
                        centreArmrestBitmap =
                            BitmapFactory.decodeResource(resources, R.drawable.left_seat_armrest_middle_heating_level_plus_3)
                        centreArmrestControlBitmap =
                            BitmapFactory.decodeResource(resources, R.drawable.left_seat_armrest_middle_control_active)
                    } else if (centreConsoleHeating == AppConstants.OnOff.OFF) {
                        centreArmrestBitmap =
                            BitmapFactory.decodeResource(resources, R.drawable.left_seat_armrest_middle_level_0)
                        centreArmrestControlBitmap =
                            BitmapFactory.decodeResource(resources, R.drawable.left_seat_armrest_middle_control_normal)
                    }
                }
            }
        }
    }

    // Strongest intensity among the seats whose heating is active, 0 if none is
    private fun resolveHeatLevel(): Int {
        val leftIntensity = leftTemperature!!.intensity
        val rightIntensity = rightTemperature!!.intensity
        return when {
            // Examples: left 4 and right 2 give 4; left 3 and right 5 give 5; both at 1 give 0.
            isLeftHeatingActive() && isRightHeatingActive() ->
                if (leftIntensity >= rightIntensity)
                    leftIntensity
                else
                    rightIntensity
            isLeftHeatingActive() ->
                leftIntensity
            isRightHeatingActive() ->
                rightIntensity
            else -> 0
        }
    }

    private fun toggleHeating() {
        // Nothing is toggled or sent unless at least one seat is in a heating position. For
        // example, with both seats at position 2 the console stays as it is.
        if (resolveHeatLevel() == 0) return
        // A null centreConsoleHeating matches neither branch, so nothing is sent.
        if (centreConsoleHeating == AppConstants.OnOff.OFF) {
            centreConsoleHeating = AppConstants.OnOff.ON
            // The shared console is switched for positionBoth through
            // MessageIds.seatConfiguration(), after the local value has already flipped.
            CommandSender.sendIntCommand(context, MessageIds.seatConfiguration(), AppConstants.JsonKeys.positionBoth(), JsonKeys.switchOn())
        } else if (centreConsoleHeating == AppConstants.OnOff.ON) {
            centreConsoleHeating = AppConstants.OnOff.OFF
            CommandSender.sendIntCommand(context, MessageIds.seatConfiguration(), AppConstants.JsonKeys.positionBoth(), JsonKeys.switchOff())
        }
    }

    /* ===================== MODE SWITCHING ===================== */

    private fun showZoneDialog() {
        // The dialog receives this activity. selectMassageZone is the public method that applies a
        // chosen zone to the selected side.
        val d = MassageZoneDialog()
        d.setSeatsActivity(this@SeatsActivity)
        d.show(fragmentManager, getString(R.string.Zone))
    }

    /**
     * Switches the screen to massage: tab icons, slider artwork, and a five-step range of 0 to 4
     * that matches the level1 to level5 back images. Progress is zeroed around the max change, and
     * refreshUi then draws. drawMassage moves the slider to the stored intensity only when that
     * side's massage is on.
     */
    private fun showMassageMode() {
        activeMode = AppConstants.SeatChangeEvent.MASSAGE
        temperatureTab!!.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_tab_bar_temperature_normal))
        massageTab!!.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_tab_bar_massage_selected))
        mMarkers.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.divider_slider_massage))
        mSeekBar.progressDrawable = ContextCompat.getDrawable(context, R.drawable.seek_bar)
        mSeekBar.thumb = ContextCompat.getDrawable(context, R.drawable.handle_massage)
        mSeekBar.progress = 0
        mSeekBar.max = 4
        mSeekBar.progress = 0
        refreshUi()
    }

    /**
     * Switches the screen to temperature, with a six-step range of 0 to 5 covering the three
     * cooling and three heating positions. The program label and zone icon are hidden here because
     * drawTemperature never touches them.
     */
    private fun showTemperatureMode() {
        activeMode = AppConstants.SeatChangeEvent.TEMPERATURE
        temperatureTab!!.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_tab_bar_temperature_selected))
        massageTab!!.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_tab_bar_massage_normal))
        mMarkers.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.divider_slider_temp))
        mSeekBar.progressDrawable = ContextCompat.getDrawable(context, R.drawable.slider_active_temp)
        mSeekBar.thumb = ContextCompat.getDrawable(context, R.drawable.handle_heating)
        mSeekBar.progress = 0
        mSeekBar.max = 5
        mSeekBar.progress = 0
        programText!!.visibility = View.GONE
        zoneIcon!!.visibility = View.GONE
        refreshUi()
    }

    /**
     * Undoes switchPanel: every control is enabled again and both unavailable panels are hidden.
     * refreshUi calls one or the other on every refresh in temperature or massage mode, so the
     * enabled state reflects the latest check.
     */
    private fun enableControls() {
        powerIcon!!.isEnabled = true
        programText!!.isEnabled = true
        levelTooltip!!.isEnabled = true
        zoneIcon!!.isEnabled = true
        mSeekBar.isEnabled = true
        mMarkers.isEnabled = true
        temperatureTab!!.isEnabled = true
        massageTab!!.isEnabled = true
        seatsImage!!.isEnabled = true
        backgroundImage!!.isEnabled = true
        seatOverlay!!.isEnabled = true
        powerIcon!!.isEnabled = true
        seatsOffText!!.isEnabled = true
        temperatureUnavailablePanel!!.visibility = View.GONE
        massageUnavailablePanel!!.visibility = View.GONE
    }


    // Puts every seat setting back to its default and hides both seat panels
    private fun resetSeatStates() {
        // Both seats start powered at position 5, the strongest heating position, with both back
        // and bottom zones and ON for the remaining three fields. Each field gets its own new
        // object, so a later change to one seat never shows up in the other seat or in a
        // last-confirmed copy.
        leftTemperature = TemperatureSettings(
            true, 5, SeatHeatZone.BACKBOTTOM,
            OnOff.ON, OnOff.ON, OnOff.ON
        )
        rightTemperature = TemperatureSettings(
            true, 5, SeatHeatZone.BACKBOTTOM,
            OnOff.ON, OnOff.ON, OnOff.ON
        )
        // Massage defaults are likewise a separate MassageStatus for each seat and each copy, all
        // built with the same arguments.
        leftMassage = MassageStatus(true, 2, 0, 0)
        rightMassage = MassageStatus(true, 2, 0, 0)
        // The centre console heating starts on, as the seats do; lastCentreConsoleHeating is its last
        // confirmed copy.
        centreConsoleHeating = OnOff.ON
        lastCentreConsoleHeating = OnOff.ON
        lastLeftTemperature = TemperatureSettings(
            true, 5, SeatHeatZone.BACKBOTTOM,
            OnOff.ON, OnOff.ON, OnOff.ON
        )
        lastPassengerTemperature = TemperatureSettings(
            true, 5, SeatHeatZone.BACKBOTTOM,
            OnOff.ON, OnOff.ON, OnOff.ON
        )
        lastLeftMassage = MassageStatus(true, 2, 0, 0)
        lastPassengerMassage = MassageStatus(true, 2, 0, 0)
        lastRightSeatPower = OnOff.ON
        // The null checks matter because onCreate calls this before setupViews has bound the
        // panels, and showMessage can call it either before or after they exist.
        if (temperatureUnavailablePanel != null) {
            temperatureUnavailablePanel!!.visibility = View.GONE
        }
        if (massageUnavailablePanel != null) {
            massageUnavailablePanel!!.visibility = View.GONE
        }
    }

    // Updates the views of the active mode; the panel is shown when the vehicle state
    // does not allow that mode
    private fun refreshUi() {
        // Posts the redraw to the UI thread, so it may be called from any thread; on the UI
        // thread, runOnUiThread runs it at once. In temperature mode the view is drawn and then
        // greyed out, unless demo mode is on, or climateMode is not NONE and the ignition is
        // Running_2. In massage mode it is greyed out unless demo mode is on, or massage is
        // enabled and the ignition is Running_2 or IgnitionOn_2.
        runOnUiThread(Runnable {
            if (activeMode == SeatChangeEvent.TEMPERATURE) {
                drawTemperature()
                if (!PreferenceStore.instance.isDemoMode() && (Utilities.climateMode == ActiveSeatMode.NONE
                            || Utilities.ignitionState != IgnitionState.Running_2)
                ) {
                    switchPanel(true)
                    return@Runnable
                }
            } else {
                // Any mode other than these two draws nothing and leaves the controls as they are.
                if (activeMode != SeatChangeEvent.MASSAGE) {
                    return@Runnable
                }
                drawMassage()
                // && binds tighter than ||, so this reads as: not enabled, or an ignition that is
                // neither Running_2 nor IgnitionOn_2. With IgnitionOn_2, for example, massage
                // stays usable while temperature is greyed out.
                if (!PreferenceStore.instance.isDemoMode() && (!Utilities.climateEnabled
                            || Utilities.ignitionState != IgnitionState.Running_2
                            && Utilities.ignitionState != IgnitionState.IgnitionOn_2)
                ) {
                    switchPanel(false)
                    return@Runnable
                }
            }
            // Reached only when the drawn mode is available, so the controls are enabled and both
            // panels hidden after the draw.
            enableControls()
        })
    }

    private fun updateCentreStatus() {
        Logger.log(logTag, "1037 : centreStatus  = " + centreStatus)
        updateSeatBackground()
        Logger.log(logTag, "1037 : refreshing UI")
        refreshUi()
    }

    /**
     * Logs both seats' settings through their toString, plus the centre armrest state. It runs
     * after each parsed vehicle status.
     */
    private fun logSeatSettings() {
        Logger.log(logTag, "Left Massage = " + leftMassage!!.toString())
        Logger.log(logTag, "Right Massage = " + rightMassage!!.toString())
        Logger.log(logTag, "Left Temp = " + leftTemperature!!.toString())
        Logger.log(logTag, "Right Temp = " + rightTemperature!!.toString())
        Logger.log(logTag, "Centre Armrest stowed = " + centreStatus)
    }

    // Parses a comma or pipe separated vehicle status message for the given seat
    // and takes copies of the resulting seat settings.
    private fun parseVehicleStatus(seatNumber: Int, vehicleStatus: String) {

        Logger.log(logTag, "VEHICLE STATUS: " + seatNumber + ": " + vehicleStatus)

        var singleCharFound = false

        // Tokens are split on every comma or pipe, and the two separators may be mixed: 1,3|2
        // gives three tokens. A message containing neither separator yields one token and is
        // ignored.
        val tokens = vehicleStatus.split(",|\\|".toRegex())
        if (tokens.size == 1)
            singleCharFound = true

        // These null checks always pass after resetSeatStates. Fields are read by position: 0
        // massage power, 1 program, 2 intensity, 3 zone, 4 temperature power, 5 temperature level,
        // 6 zone mode, 7 armrest, 8 calf rest, 9 centre console, 24 ignition, 25 pocket map, 26
        // centre armrest. For a matching seat, 2 to 9 tokens throw IndexOutOfBoundsException, and
        // a non-integer where a number is read throws NumberFormatException.
        if (!singleCharFound &&
                leftTemperature != null &&
                rightTemperature != null &&
                leftMassage != null &&
                rightMassage != null) {
            // seatNumber is the zone sent with the message. A value matching neither position
            // skips the seat fields but still applies ignition, the centre armrest and the copies
            // below.
            if (seatNumber == JsonKeys.positionLeft()) {
                // Only the exact token 1 counts as on; any other token counts as off.
                leftMassage!!.powered = tokens[0] == "1"
                // Program, intensity and zone arrive 1-based and are stored 0-based; for example,
                // a program token of 3 becomes 2.
                leftMassage!!.setProgram(tokens[1].toInt() - 1)
                leftMassage!!.setIntensity(tokens[2].toInt() - 1)
                leftMassage!!.zone = tokens[3].toInt() - 1

                leftTemperature!!.powered = tokens[4] == "1"
                // Uses the same level table as temperature intensity notifications: 1→3, 2→2, 3→4,
                // 4→1, 5→5, 6→0, and other values keep the previous position. For example, 3 sets
                // position 4, which shows as heating level 2.
                when (tokens[5].toInt()) {
                    1 -> leftTemperature!!.intensity = 3
                    2 -> leftTemperature!!.intensity = 2
                    3 -> leftTemperature!!.intensity = 4
                    4 -> leftTemperature!!.intensity = 1
                    5 -> leftTemperature!!.intensity = 5
                    6 -> leftTemperature!!.intensity = 0
                }

                // Zone mode codes are 0 both, 1 back, 2 bottom and 3 none, matching temperature
                // mode notifications. Other codes keep the previous mode.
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
                    0 -> centreConsoleHeating = OnOff.OFF
                    1 -> centreConsoleHeating = OnOff.ON
                }

                // With more than 25 tokens, the pocket map comes from token 25: 0 is OFF, 1 is ON,
                // and other values leave it unchanged. Shorter messages set it to OFF.
                val status: OnOff?
                if (tokens.size > 25) {
                    when (tokens[25].toInt()) {
                        0 -> status = OnOff.OFF
                        1 -> status = OnOff.ON
                        else -> status = null
                    }
                } else {
                    Logger.log(logTag, "Vehicle Status without Pocket Map Status")
                    status = OnOff.OFF
                }
                if (status != null) {
                    leftTemperature!!.pocketMap = status
                }
            } else if (seatNumber == JsonKeys.positionRight()) {
                // The right seat reads the same token layout into rightMassage, rightTemperature
                // and the shared centreConsoleHeating. The last status to arrive for either seat
                // therefore decides the console state.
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
                    0 -> centreConsoleHeating = OnOff.OFF
                    1 -> centreConsoleHeating = OnOff.ON
                }
                val status: OnOff?
                if (tokens.size > 25) {
                    when (tokens[25].toInt()) {
                        0 -> status = OnOff.OFF
                        1 -> status = OnOff.ON
                        else -> status = null
                    }
                } else {
                    Logger.log(logTag, "Vehicle Status without Pocket Map Status")
                    status = OnOff.OFF
                }
                if (status != null) {
                    rightTemperature!!.pocketMap = status
                }
            }

            // Ignition applies whichever seat was parsed, with the same codes as ignitionState
            // events: 6 is IgnitionOn_2, 7 is Running_2, and anything else is Notused.
            if (tokens.size > 24) {
                val ignitionState: IgnitionState
                when (tokens[24].toInt()) {
                    6 -> ignitionState = IgnitionState.IgnitionOn_2
                    7 -> ignitionState = IgnitionState.Running_2
                    else -> ignitionState = IgnitionState.Notused
                }
                Utilities.ignitionState = ignitionState
            }

            // Only 5 deploys the centre armrest; 4 and every other value stow it. The artwork is
            // re-chosen and the view refreshed here, and refreshUi runs once more after the copies
            // below.
            if (tokens.size > 26) {
                when (tokens[26].toInt()) {

                    4 -> centreStatus = CentreStatus.STOWED
                    5 -> centreStatus = CentreStatus.DEPLOYED
                    else -> centreStatus = CentreStatus.STOWED
                }

                Logger.log(logTag, "1037 : centreStatus  = " + centreStatus!!)
                updateSeatBackground()
                refreshUi()
                Logger.log(logTag, "1037 : refreshing UI")
            }

            Logger.log(logTag, "Vehicle Status parsed")


            // After every parse, the lastLeft and last-passenger settings become copies of the left
            // and right settings, whichever seat was parsed.
            lastLeftMassage = MassageStatus(leftMassage!!)
            lastLeftTemperature = TemperatureSettings(leftTemperature!!)
            lastPassengerMassage = MassageStatus(rightMassage!!)
            lastPassengerTemperature = TemperatureSettings(rightTemperature!!)
            lastCentreConsoleHeating = centreConsoleHeating

            // Logs the state just copied, then refreshUi redraws whichever mode is active.
            logSeatSettings()
            refreshUi()
        }
    }

    /**
     * #### setZoneIcon
     * Set the massage zone icon
     * @param index the massage zone index
     */
    private fun setZoneIcon(index: Int) {
        // Maps zone index to icon: 0 rolling, 1 up, 2 down, 3 shoulder, 4 lumbar. Zones arrive
        // 1-based, so a notified zone of 4 shows the shoulder icon.
        when (index) {
            0 -> zoneIcon!!.setImageResource(R.drawable.ic_massage_zone_ic_rolling)
            1 -> zoneIcon!!.setImageResource(R.drawable.ic_massage_zone_ic_up)
            2 -> zoneIcon!!.setImageResource(R.drawable.ic_massage_zone_ic_down)
            3 -> zoneIcon!!.setImageResource(R.drawable.ic_massage_zone_ic_shoulder)
            4 -> zoneIcon!!.setImageResource(R.drawable.ic_massage_zone_ic_lumbar)
        }
    }

    /**
     * Sets the massage slider to i, shows the tooltip for one second when show is true, and writes
     * the 1-based level in the default locale's digits; for example, position 0 shows 1. The
     * tooltip moves to the thumb's centre minus a quarter of its width, using integer division: a
     * thumb spanning 100 to 142 gives 121 − 10 = 111.
     */
    private fun updateMassageLevel(i: Int = mSeekBar.progress, show: Boolean) {
        mSeekBar.progress = i
        if (show){
            levelTooltip!!.visibility = View.VISIBLE
            // Handler() uses the calling thread's looper, so this must run on a thread that has
            // one, such as the UI thread. Each call schedules its own hide.
            Handler().postDelayed({
                levelTooltip!!.visibility = View.GONE
            }, 1000) // after 1 sec
        }

        val numberFormat: NumberFormat = NumberFormat.getInstance(Locale.getDefault())
        levelTooltip!!.text = numberFormat.format(i +1)

        // The thumb and tooltip background are set on every call because updateClimateLevel and
        // showTemperatureMode replace them with temperature artwork.
        mSeekBar.thumb = ContextCompat.getDrawable(context, R.drawable.handle_massage)
        levelTooltip!!.background = ContextCompat.getDrawable(context, R.drawable.tooltip_massage)

        // place the tooltip over the seek bar thumb
        val posX: Float = mSeekBar.thumb.bounds.exactCenterX() - ((mSeekBar.thumb.bounds.width()) / 4)
        levelTooltip!!.x = posX
    }

    /**
     * Temperature counterpart of updateMassageLevel. Positions 0 to 2 show cooling levels 3, 2 and
     * 1 with the cooling thumb and tooltip, and positions 3 to 5 show heating levels 1, 2 and 3
     * with the heating ones. A position outside 0 to 5 keeps the previous text and artwork.
     */
    private fun updateClimateLevel(i: Int = mSeekBar.progress, show: Boolean) {
        mSeekBar.progress = i
        if (show){
            levelTooltip!!.visibility = View.VISIBLE
            Handler().postDelayed({
                levelTooltip!!.visibility = View.GONE
            }, 1000) // after 1 sec
        }
        val numberFormat: NumberFormat = NumberFormat.getInstance(Locale.getDefault())
        // positions 0..2 are cooling levels 3..1, positions 3..5 are heating levels 1..3
        when (i) {
            0 -> {
                levelTooltip!!.text = numberFormat.format(3)
                mSeekBar.thumb =
                    ContextCompat.getDrawable(context, R.drawable.handle_cooling)
                val drawable: Drawable? =
                    ContextCompat.getDrawable(context, R.drawable.tooltip_cooling)
                levelTooltip!!.background = drawable
            }
            1 -> {
                levelTooltip!!.text = numberFormat.format(2)
                mSeekBar.thumb =
                    ContextCompat.getDrawable(context, R.drawable.handle_cooling)
                val drawable: Drawable? =
                    ContextCompat.getDrawable(context, R.drawable.tooltip_cooling)
                levelTooltip!!.background = drawable
            }
            2 -> {
                levelTooltip!!.text = numberFormat.format(1)
                mSeekBar.thumb =
                    ContextCompat.getDrawable(context, R.drawable.handle_cooling)
                val drawable: Drawable? =
                    ContextCompat.getDrawable(context, R.drawable.tooltip_cooling)
                levelTooltip!!.background = drawable
            }
            3 -> {
                levelTooltip!!.text = numberFormat.format(1)
                mSeekBar.thumb =
                    ContextCompat.getDrawable(context, R.drawable.handle_heating)
                val drawable: Drawable? =
                    ContextCompat.getDrawable(context, R.drawable.tooltip_heating)
                levelTooltip!!.background = drawable
            }
            4 -> {
                levelTooltip!!.text = numberFormat.format(2)
                mSeekBar.thumb =
                    ContextCompat.getDrawable(context, R.drawable.handle_heating)
                val drawable: Drawable? =
                    ContextCompat.getDrawable(context, R.drawable.tooltip_heating)
                levelTooltip!!.background = drawable
            }
            5 -> {
                levelTooltip!!.text = numberFormat.format(3)
                mSeekBar.thumb =
                    ContextCompat.getDrawable(context, R.drawable.handle_heating)
                val drawable: Drawable? =
                    ContextCompat.getDrawable(context, R.drawable.tooltip_heating)
                levelTooltip!!.background = drawable
            }
        }
        val posX: Float = mSeekBar.thumb.bounds.exactCenterX() - ((mSeekBar.thumb.bounds.width())/4)
        // Same placement as updateMassageLevel, shifted 3 pixels further left: a thumb spanning
        // 100 to 142 puts the tooltip at 108.
        levelTooltip!!.x = posX - 3
    }


    /**
     * Greys out the current mode: it disables the seat controls, leaves both tabs enabled, and
     * shows the panel for the mode being refused. refreshUi calls it with true for temperature and
     * false for massage, and enableControls reverses it.
     */
    private fun switchPanel(showTemperaturePanel: Boolean) {
        // disable the seat controls, only the two side icons stay usable
        powerIcon!!.isEnabled = false
        programText!!.isEnabled = false
        levelTooltip!!.isEnabled = false
        zoneIcon!!.isEnabled = false

        mSeekBar.isEnabled = false
        mMarkers.isEnabled = false
        temperatureTab!!.isEnabled = true
        massageTab!!.isEnabled = true
        seatsImage!!.isEnabled = false
        backgroundImage!!.isEnabled = false
        seatOverlay!!.isEnabled = false
        seatsOffText!!.isEnabled = false

        // true shows the temperature panel and hides the massage one; bringToFront only raises it among its
        // parent's children.
        if (showTemperaturePanel) {
            temperatureUnavailablePanel!!.visibility = View.VISIBLE
            temperatureUnavailablePanel!!.bringToFront()
            massageUnavailablePanel!!.visibility = View.GONE
        } else {
            massageUnavailablePanel!!.visibility = View.VISIBLE
            massageUnavailablePanel!!.bringToFront()
            temperatureUnavailablePanel!!.visibility = View.GONE
        }
    }

    /**
     * Walks the view tree depth first. Each view's background callback is cleared, and every
     * ViewGroup has its children released before they are removed.
     */
    private fun releaseViewTree(view: View) {
        // Detach the background drawable callback
        if (view.background != null) {
            view.background.callback = null
        }

        // Recursively clear all child views
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                releaseViewTree(view.getChildAt(i))
            }
            // Remove all child views
            view.removeAllViews()
        }

    }

    /**
     * Zone of the selected side's massage, 0-based as stored; -1 when seatSide is neither LEFT nor
     * RIGHT.
     */
    val massageZone: Int
        get() {
            if (seatSide == SeatSide.LEFT) {
                return leftMassage!!.zone
            } else if (seatSide == SeatSide.RIGHT) {
                return rightMassage!!.zone
            }
            return -1
        }

    /**
     * Same side rule as massageZone: -1 for no side, and a null massage status for the chosen
     * side throws.
     */
    val massageProgram: Int
        get() {
            if (seatSide == SeatSide.LEFT) {
                return leftMassage!!.program
            } else if (seatSide == SeatSide.RIGHT) {
                return rightMassage!!.program
            }
            return -1
        }

    // Picks the seat artwork for the centre armrest state and the fitted armrest and calf-rests.
    fun updateSeatBackground() {
        Logger.debug(logTag, "1037 : deciding seatsBG")
        // First pass: full seat artwork while the centre armrest is deployed and wheel heating is
        // enabled, and the middle_armrest_up set otherwise. This is the same condition
        // drawTemperature uses for the centre armrest layers. The passes below then replace some
        // of these drawables for seats without an armrest or calf rest.
        if (centreStatus == CentreStatus.DEPLOYED && Utilities.wheelHeatingEnabled) {
            this.rightMassageOffDrawable = ContextCompat.getDrawable(this, R.drawable.im_right_seat_massage_off)
            this.rightTemperatureOffDrawable = ContextCompat.getDrawable(this, R.drawable.im_right_seat_temp_off)
            this.rightSeatOnDrawable = ContextCompat.getDrawable(this, R.drawable.right_seat)
            this.leftMassageOffDrawable = ContextCompat.getDrawable(
                this,
                R.drawable.im_left_seat_massage_off
            )
            this.leftTemperatureOffDrawable = ContextCompat.getDrawable(
                this,
                R.drawable.im_left_seat_temp_off
            )
            this.leftSeatOnDrawable = ContextCompat.getDrawable(
                this,
                R.drawable.left_seat
            )
        } else {
            this.rightMassageOffDrawable = ContextCompat.getDrawable(
                this,
                R.drawable.im_right_seat_massage_off_middle_armrest_up
            )
            this.rightTemperatureOffDrawable = ContextCompat.getDrawable(
                this,
                R.drawable.im_right_seat_temp_off_middle_armrest_up
            )
            this.rightSeatOnDrawable = ContextCompat.getDrawable(
                this,
                R.drawable.right_seat_middle_armrest_up
            )
            this.leftMassageOffDrawable = ContextCompat.getDrawable(
                this,
                R.drawable.im_left_seat_massage_off_middle_armrest_up
            )
            this.leftTemperatureOffDrawable = ContextCompat.getDrawable(
                this,
                R.drawable.im_left_seat_temp_off_middle_armrest_up
            )
            this.leftSeatOnDrawable = ContextCompat.getDrawable(
                this,
                R.drawable.left_seat_middle_armrest_up
            )
        }

        // Example: with no air conditioning, ventilation or seat heating and the armrest stowed,
        // both seats get the no_armrest_no_calfrest middle_armrest_up artwork. The new drawables
        // only take effect on the next draw, so every caller in this class follows with refreshUi.
        if (!Utilities.airConditioningEnabled && !Utilities.ventilationEnabled && !Utilities.seatHeatingEnabled) {
            if (centreStatus == CentreStatus.DEPLOYED && Utilities.wheelHeatingEnabled) {
                this.leftMassageOffDrawable = ContextCompat.getDrawable(
                    this,
                    R.drawable.im_left_seat_no_armrest_no_calfrest_massage_off
                )
                this.rightMassageOffDrawable = ContextCompat.getDrawable(
                    this,
                    R.drawable.im_right_seat_no_armrest_no_calfrest_massage_off
                )
                this.leftTemperatureOffDrawable = ContextCompat.getDrawable(
                    this,
                    R.drawable.im_left_seat_no_armrest_no_calfrest_temp_off
                )
                this.rightTemperatureOffDrawable = ContextCompat.getDrawable(
                    this,
                    R.drawable.im_right_seat_no_armrest_no_calfrest_temp_off
                )
                this.leftSeatOnDrawable = ContextCompat.getDrawable(
                    this,
                    R.drawable.left_seat_no_armrest_no_calfrest
                )
                this.rightSeatOnDrawable = ContextCompat.getDrawable(
                    this,
                    R.drawable.right_seat_no_armrest_no_calfrest
                )
            } else {
                this.leftMassageOffDrawable = ContextCompat.getDrawable(
                    this,
                    R.drawable.im_left_seat_no_armrest_no_calfrest_massage_off_middle_armrest_up
                )
                this.rightMassageOffDrawable = ContextCompat.getDrawable(
                    this,
                    R.drawable.im_right_seat_no_armrest_no_calfrest_massage_off_middle_armrest_up
                )
                this.leftTemperatureOffDrawable = ContextCompat.getDrawable(
                    this,
                    R.drawable.im_left_seat_no_armrest_no_calfrest_temp_off_middle_armrest_up
                )
                this.rightTemperatureOffDrawable = ContextCompat.getDrawable(
                    this,
                    R.drawable.im_right_seat_no_armrest_no_calfrest_temp_off_middle_armrest_up
                )
                this.leftSeatOnDrawable = ContextCompat.getDrawable(
                    this,
                    R.drawable.left_seat_no_armrest_no_calfrest_middle_armrest_up
                )
                this.rightSeatOnDrawable = ContextCompat.getDrawable(
                    this,
                    R.drawable.right_seat_no_armrest_no_calfrest_middle_armrest_up
                )
            }
        } else if (!Utilities.airConditioningEnabled) {
            // Air conditioning is off but a calf rest flag is on: both seats get the no_armrest
            // artwork and keep their calf rests.
            if (centreStatus == CentreStatus.DEPLOYED && Utilities.wheelHeatingEnabled) {
                this.leftMassageOffDrawable = ContextCompat.getDrawable(
                    this,
                    R.drawable.im_left_seat_no_armrest_massage_off
                )
                this.rightMassageOffDrawable = ContextCompat.getDrawable(
                    this,
                    R.drawable.im_right_seat_no_armrest_massage_off
                )
                this.leftTemperatureOffDrawable = ContextCompat.getDrawable(
                    this,
                    R.drawable.im_left_seat_no_armrest_temp_off
                )
                this.rightTemperatureOffDrawable = ContextCompat.getDrawable(
                    this,
                    R.drawable.im_right_seat_no_armrest_temp_off
                )
                this.leftSeatOnDrawable = ContextCompat.getDrawable(
                    this,
                    R.drawable.left_seat_no_armrest
                )
                this.rightSeatOnDrawable = ContextCompat.getDrawable(
                    this,
                    R.drawable.right_seat_no_armrest
                )
            } else {
                this.leftMassageOffDrawable = ContextCompat.getDrawable(
                    this,
                    R.drawable.im_left_seat_no_armrest_massage_off_middle_armrest_up
                )
                this.rightMassageOffDrawable = ContextCompat.getDrawable(
                    this,
                    R.drawable.im_right_seat_no_armrest_massage_off_middle_armrest_up
                )
                this.leftTemperatureOffDrawable = ContextCompat.getDrawable(
                    this,
                    R.drawable.im_left_seat_no_armrest_temp_off_middle_armrest_up
                )
                this.rightTemperatureOffDrawable = ContextCompat.getDrawable(
                    this,
                    R.drawable.im_right_seat_no_armrest_temp_off_middle_armrest_up
                )
                this.leftSeatOnDrawable = ContextCompat.getDrawable(
                    this,
                    R.drawable.left_seat_no_armrest_middle_armrest_up
                )
                this.rightSeatOnDrawable = ContextCompat.getDrawable(
                    this,
                    R.drawable.right_seat_no_armrest_middle_armrest_up
                )
            }
        } else {
            // From here air conditioning is on. Ventilation being off only swaps the left-seat
            // drawables (leftMassageOffDrawable, leftTemperatureOffDrawable, leftSeatOnDrawable) to the no_calfrest
            // set.
            if (!Utilities.ventilationEnabled) {
                if (centreStatus == CentreStatus.DEPLOYED && Utilities.wheelHeatingEnabled) {
                    this.leftMassageOffDrawable = ContextCompat.getDrawable(
                        this,
                        R.drawable.im_left_seat_no_calfrest_massage_off
                    )
                    this.leftTemperatureOffDrawable = ContextCompat.getDrawable(
                        this,
                        R.drawable.im_left_seat_no_calfrest_temp_off
                    )
                    this.leftSeatOnDrawable = ContextCompat.getDrawable(
                        this,
                        R.drawable.left_seat_no_calfrest
                    )
                } else {
                    this.leftMassageOffDrawable = ContextCompat.getDrawable(
                        this,
                        R.drawable.im_left_seat_no_calfrest_massage_off_middle_armrest_up
                    )
                    this.leftTemperatureOffDrawable = ContextCompat.getDrawable(
                        this,
                        R.drawable.im_left_seat_no_calfrest_temp_off_middle_armrest_up
                    )
                    this.leftSeatOnDrawable = ContextCompat.getDrawable(
                        this,
                        R.drawable.left_seat_no_calfrest_middle_armrest_up
                    )
                }
            }
            // With seat heating enabled, the right-seat drawables from the first pass stay;
            // otherwise the right seat loses its calf rest artwork below.
            if (Utilities.seatHeatingEnabled) {
                return
            }
            // Only the right-seat drawables (rightMassageOffDrawable, rightTemperatureOffDrawable, rightSeatOnDrawable) change
            // here. The left ones keep whatever the ventilation check left them.
            if (centreStatus == CentreStatus.DEPLOYED && Utilities.wheelHeatingEnabled) {
                this.rightMassageOffDrawable = ContextCompat.getDrawable(
                    this,
                    R.drawable.im_right_seat_no_calfrest_massage_off
                )
                this.rightTemperatureOffDrawable = ContextCompat.getDrawable(
                    this,
                    R.drawable.im_right_seat_no_calfrest_temp_off
                )
                this.rightSeatOnDrawable = ContextCompat.getDrawable(
                    this,
                    R.drawable.right_seat_no_calfrest
                )
            } else {
                this.rightMassageOffDrawable = ContextCompat.getDrawable(
                    this,
                    R.drawable.im_right_seat_no_calfrest_massage_off_middle_armrest_up
                )
                this.rightTemperatureOffDrawable = ContextCompat.getDrawable(
                    this,
                    R.drawable.im_right_seat_no_calfrest_temp_off_middle_armrest_up
                )
                this.rightSeatOnDrawable = ContextCompat.getDrawable(
                    this,
                    R.drawable.right_seat_no_calfrest_middle_armrest_up
                )
            }
        }
    }

    /**
     * Handles the session and ignition events passed on from onNotificationReceived(JSONObject).
     * Every path that ends in openAuthentication disconnects and finishes this activity. An
     * ignition change only updates Utilities.ignitionState and refreshes.
     */
    fun handleEvent(messageId: Int, function: Int) {
        when (messageId) {
            MessageIds.openSession() -> if (function == JsonKeys.sessionOpened()) {
                // Clearing the connecting flag stops the delayed check posted in onResume from
                // interrupting the connection and opening the authentication screen.
                PreferenceStore.instance.setConnecting(false)
                Logger.debug(logTag, "Session Opened successfully")
                CommandControl.startKeepAlive()
                Utilities.trackEvent(EventType.SESSION_SUCCESSFUL)
                // Once the session is open, the three state queries are sent again, as onCreate
                // does outside demo mode.
                CommandSender.sendSeatQuery(MessageIds.climateStateQuery(), JsonKeys.positionBoth())
                CommandSender.sendSeatQuery(MessageIds.seatStateQuery(), JsonKeys.positionLeft())
                CommandSender.sendSeatQuery(MessageIds.seatStateQuery(), JsonKeys.positionRight())
            } else {
                // Any other function value is only tracked as a session failure, and the screen
                // stays open.
                when (function) {
                    JsonKeys.sessionMaxReached() -> {
                        Logger.debug(logTag, "Max sessions reached")
                        // CommandControl.isConnected is cleared before the authentication screen
                        // opens.
                        CommandControl.isConnected = false
                        openAuthentication(getString(R.string.er5Title), getString(R.string.er5Desc))
                    }

                    JsonKeys.sessionOpenError() -> {
                        Logger.debug(logTag, "Session Open Error: " + function)
                        CommandControl.isConnected = false
                        openAuthentication(getString(R.string.er3Title), getString(R.string.er3Desc))
                    }
                }
                Utilities.trackEvent(EventType.SESSION_FAILURE)
            }

            // Only the disconnected status acts; other session status values are ignored.
            MessageIds.sessionStatus() -> if (function == JsonKeys.disconnected()) {
                CommandControl.isConnected = false
                openAuthentication(getString(R.string.er2Title), getString(R.string.er2Desc))
            }

            // Ignition codes: 6 is IgnitionOn_2, 7 is Running_2, and anything else is Notused.
            // Outside demo mode, refreshUi then greys out temperature unless the ignition is
            // Running_2, and massage unless it is Running_2 or IgnitionOn_2.
            MessageIds.ignitionState() -> {
                Utilities.ignitionState = when (function) {
                    6 -> IgnitionState.IgnitionOn_2
                    7 -> IgnitionState.Running_2
                    else -> IgnitionState.Notused
                }
                refreshUi()
            }

            MessageIds.sessionError() ->
                when (function) {
                    // These four session errors all lead to the er2 authentication screen; any
                    // other code is ignored.
                    JsonKeys.sessionClosedError(), JsonKeys.sessionTimeoutError(), JsonKeys.sessionRejectedError(), JsonKeys.connectionLostError() -> {
                        openAuthentication(getString(R.string.er2Title), getString(R.string.er2Desc))
                    }
                    else -> {
                    }
                }

            else -> Logger.debug(logTag, "Unhandled case statement")
        }
    }

    /**
     * Applies a single seat setting reported for topic, with key as the seat position and value as
     * the new value. First, a pending command for the same topic whose count is exactly 1 is
     * removed and counted as successful. Then the live setting and its last-confirmed copy are
     * updated together. refreshUi redraws for every topic, including ones not handled here.
     */
    fun onNotificationReceived(topic: Int, key: Int, value: Int) {
        Logger.log(logTag, "1037 : onNotificationReceived : $topic, $value")

        // An entry whose count handleWaitingCommand has already taken to 0 stays in the map,
        // though the notified value below is still applied.
        if (CommandSender.pendingCallbacks[topic] != null && CommandSender.pendingCallbacks[topic]!!.second == 1) {
            CommandSender.pendingCallbacks.remove(topic) // Success - Remove from Queue
            Utilities.trackEvent(EventType.COMMAND_SUCCESSFUL)
        }
        // Each branch copies left-seat state into the lastLeft objects and right-seat state into the
        // lastPassenger objects, so those pairs stay in step after every update.
        when (topic) {
            MessageIds.massagePower() -> {
                when(key)
                {
                    JsonKeys.positionLeft()->{
                        // Value 1 means on and anything else off. A key matching neither position
                        // changes nothing but still refreshes.
                        leftMassage!!.powered = value == 1
                        lastLeftMassage!!.powered = leftMassage!!.powered
                    }
                    JsonKeys.positionRight()->{
                        rightMassage!!.powered = value == 1
                        lastPassengerMassage!!.powered = rightMassage!!.powered
                    }
                }

            }
            MessageIds.massageProgram() -> {
                when(key)
                {
                    JsonKeys.positionLeft()->{
                        // Example: value 3 stores program 2, the third dropdown entry.
                        leftMassage!!.program = value - 1 // Program (1 based array)
                        lastLeftMassage!!.program = leftMassage!!.program
                    }
                    JsonKeys.positionRight()->{
                        rightMassage!!.program = value - 1 // Program (1 based array)
                        lastPassengerMassage!!.program = rightMassage!!.program
                    }
                }

            }
            MessageIds.massageZone() -> {// Massage Area (1 based array)
                when(key)
                {
                    JsonKeys.positionLeft()->{
                        leftMassage!!.zone = value - 1// Area (1 based array)
                        lastLeftMassage!!.zone =   leftMassage!!.zone
                    }
                    JsonKeys.positionRight()->{
                        rightMassage!!.zone = value - 1// Area (1 based array)
                        lastPassengerMassage!!.zone =  rightMassage!!.zone
                    }
                }

            }
            MessageIds.massageIntensity() -> {// Intensity (1 based array)
                when(key)
                {
                    JsonKeys.positionLeft()->{
                        // Values 1 to 5 become stored positions 0 to 4, undoing the +1 the seek
                        // bar adds when sending.
                        leftMassage!!.intensity = value - 1
                        lastLeftMassage!!.intensity = leftMassage!!.intensity
                    }
                    JsonKeys.positionRight()->{
                        rightMassage!!.intensity = value - 1
                        lastPassengerMassage!!.intensity = rightMassage!!.intensity
                    }
                }

            }
            MessageIds.temperaturePower() -> {
                // Status
                when (key) {
                    JsonKeys.positionLeft() -> {
                        leftTemperature!!.powered =
                            value == 1
                        lastLeftTemperature!!.powered = leftTemperature!!.powered
                    }
                    JsonKeys.positionRight() -> {
                        rightTemperature!!.powered =
                            value == 1
                        lastPassengerTemperature!!.powered = rightTemperature!!.powered
                    }
                }

            }
            MessageIds.temperatureIntensity()  -> {
                // Heat intensity: the received level is mapped to the display's intensity index
                when (key) {
                    JsonKeys.positionLeft() -> {
                        // Only values 1 to 6 are mapped. For example, 1 becomes index 3 and 6
                        // becomes index 0. Any other value leaves the previous intensity in place,
                        // and that previous value is still copied to lastLeftTemperature.
                        when (value) {
                            1 -> leftTemperature!!.intensity = 3
                            2 -> leftTemperature!!.intensity = 2
                            3 -> leftTemperature!!.intensity = 4
                            4 -> leftTemperature!!.intensity = 1
                            5 -> leftTemperature!!.intensity = 5
                            6 -> leftTemperature!!.intensity = 0
                        }
                        lastLeftTemperature!!.intensity = leftTemperature!!.intensity
                    }
                    JsonKeys.positionRight() -> {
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
            MessageIds.temperatureMode() -> {
                // Mode - Back (1), Bottom (2) or both (0)
                when (key) {
                    JsonKeys.positionLeft() -> {
                        // Values outside 0 to 3 leave the previous mode unchanged, and that mode
                        // is still mirrored to lastLeftTemperature.
                        when (value) {
                            0 -> leftTemperature!!.mode = SeatHeatZone.BACKBOTTOM
                            1 -> leftTemperature!!.mode = SeatHeatZone.BACK
                            2 -> leftTemperature!!.mode = SeatHeatZone.BOTTOM
                            3 -> leftTemperature!!.mode = SeatHeatZone.NONE
                        }
                        lastLeftTemperature!!.mode = leftTemperature!!.mode
                    }
                    JsonKeys.positionRight() -> {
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
            // Armrest values other than 0 or 1 keep the previous state, which is still copied to
            // the last-confirmed object.
            MessageIds.temperatureArmRest() -> {
                // Arm Rest
                when (key) {
                    JsonKeys.positionLeft() -> {
                        when (value) {
                            0 -> leftTemperature!!.armRest = OnOff.OFF
                            1 -> leftTemperature!!.armRest = OnOff.ON
                        }
                        lastLeftTemperature!!.armRest = leftTemperature!!.armRest
                    }
                    JsonKeys.positionRight() -> {
                        when (value) {
                            0 -> rightTemperature!!.armRest = OnOff.OFF
                            1 -> rightTemperature!!.armRest = OnOff.ON
                        }
                        lastPassengerTemperature!!.armRest = rightTemperature!!.armRest
                    }
                }

            }
            MessageIds.temperatureCalfRest() -> {
                // Calf rest
                when (key) {
                    JsonKeys.positionLeft() -> {
                        when (value) {
                            0 -> leftTemperature!!.calfRest = OnOff.OFF
                            1 -> leftTemperature!!.calfRest = OnOff.ON
                        }
                        lastLeftTemperature!!.calfRest = leftTemperature!!.calfRest
                    }
                    JsonKeys.positionRight() -> {
                        when (value) {
                            0 -> rightTemperature!!.calfRest = OnOff.OFF
                            1 -> rightTemperature!!.calfRest = OnOff.ON
                        }
                        lastPassengerTemperature!!.calfRest = rightTemperature!!.calfRest
                    }
                }

            }
            // The pocket map ignores key. It updates the left seat when the left side is marked
            // active, otherwise the right seat when that side is, and nothing when neither is.
            MessageIds.temperaturePocketMap() -> {
                // Pocket Map

                when {
                    Utilities.isLeftSideActive -> {
                        when (value) {
                            0 -> leftTemperature!!.pocketMap = OnOff.OFF
                            1 -> leftTemperature!!.pocketMap = OnOff.ON
                        }
                        lastLeftTemperature!!.pocketMap = leftTemperature!!.pocketMap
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
            MessageIds.seatConfiguration() -> {
                // A value other than 0 or 1 keeps the previous centreConsoleHeating, which stays null if
                // none has been received yet.
                when (value) {
                    0 -> centreConsoleHeating = OnOff.OFF
                    1 -> centreConsoleHeating = OnOff.ON
                }
                // lastCentreConsoleHeating always follows centreConsoleHeating, including when centreConsoleHeating is null.
                lastCentreConsoleHeating = centreConsoleHeating
            }
        }
        refreshUi()
    }


    /**
     * Handles the three message types that carry a string. AUTH_ERROR saves the side and mode
     * through onDemoModeEnter (when not already in demo mode), clears the session and leaves for
     * the authentication screen. VEHICLE_CONFIG reparses the configuration and re-chooses the
     * artwork before redrawing. VEHICLE_STATUS passes value to parseVehicleStatus as the seat
     * number.
     */
    fun onMessage(type: Int, value: Int, data: String) {
        // Demo mode is entered and the session cleared before openAuthentication, which disconnects
        // and finishes this activity.
        if (type == MessageIds.AUTH_ERROR) {
            onDemoModeEnter()
            PreferenceStore.instance.clearSession()
            openAuthentication(getString(R.string.er3Title), getString(R.string.er3Desc))
        } else if (type == MessageIds.VEHICLE_CONFIG) {
            Utilities.parseVehicleConfig(data)
            updateSeatBackground()
            refreshUi()
        } else if (type == MessageIds.VEHICLE_STATUS) {
            parseVehicleStatus(value, data)
        } else {
            Logger.log(logTag, "Unhandled case statement")
        }
    }

    override fun onConnected(bundle: Bundle?) {
        // The send runs on its own thread because the Wearable await calls block, and blocking
        // waits must not run on the main thread.
        MessageSendThread("/message_path", "Hello wearable\n Via the Main Activity").start()

    }

    /**
     * Connection failure is ignored: nothing is retried or shown.
     */
    override fun onConnectionFailed(connectionResult: ConnectionResult) {

    }

    /**
     * Suspension is handled the same way; nothing is done here.
     */
    override fun onConnectionSuspended(i: Int) {

    }


    /**
     * Disconnects CommandControl, opens AuthenticationActivity with the TITLE and DESC extras, and
     * finishes this activity. Code after a call to it still runs, since finish only schedules the
     * activity's end.
     */
    fun openAuthentication(title: String, desc: String) {
        CommandControl.disconnect()
        val intent = Intent(this, AuthenticationActivity::class.java)
        intent.putExtra("TITLE", title)
        intent.putExtra("DESC", desc)
        startActivity(intent)
        finish()
    }
    /**
     * Shows an OK dialog through Utilities only while the activity is not finishing, so no dialog
     * is attached to a window that is going away.
     */
    protected fun showDialog(title: String, message: String, button: String, isShowCancel: Boolean) {
        if (!isFinishing) {
            Utilities.showOkDialog(this@SeatsActivity, title, message, button)
        }
    }

    /**
     * Entry point for JSON messages. The message id and header are read first, so a message
     * missing either is dropped with a log entry; the same happens for any other JSONException
     * from fields read later. Seat setting types go to onNotificationReceived(topic, key, value)
     * with the zone as key, and session and ignition types go to handleEvent. Configuration,
     * authentication errors and vehicle status go to onMessage. A command response is accepted
     * only when its header equals the session token, ignoring case.
     */
    fun onNotificationReceived(msgObj: JSONObject) {
        Logger.log(logTag, " onNotificationReceived")
        try {
            val messageType = msgObj.getInt(JsonKeys.JSON_KEY_MESSAGE_ID)
            val header = msgObj.getString(JsonKeys.JSON_KEY_HEADER)
            if (messageType == MessageIds.centreStatus) {
                val result = msgObj.getInt(JsonKeys.JSON_KEY_DATA)
                // Only data 5 deploys the centre armrest, matching token 26 of a vehicle status.
                if (result != 5) {
                    centreStatus = CentreStatus.STOWED
                } else {
                    centreStatus = CentreStatus.DEPLOYED
                }
                Logger.log(logTag, "1037 : centreStatus  = " + centreStatus)
                updateSeatBackground()
                Logger.log(logTag, "1037 : refreshing UI")
                refreshUi()
            } else if (messageType == MessageIds.massagePower() || messageType == MessageIds.temperaturePower() ||
                    messageType == MessageIds.seatConfiguration() || messageType == MessageIds.temperatureIntensity() ||
                    messageType == MessageIds.massageZone() ||
                    messageType == MessageIds.massageIntensity() || messageType == MessageIds.massageProgram() ||
                    messageType == MessageIds.temperatureMode() || messageType == MessageIds.temperatureCalfRest() ||
                    messageType == MessageIds.temperatureArmRest() || messageType == MessageIds.temperaturePocketMap()) {
                val value = msgObj.getInt(JsonKeys.JSON_KEY_DATA)
                val position = msgObj.getInt(JsonKeys.JSON_KEY_ZONE)

                onNotificationReceived(messageType, position, value)
            } else if (messageType == MessageIds.openSession() || messageType == MessageIds.sessionError() ||
                    messageType == MessageIds.sessionStatus() || messageType == MessageIds.ignitionState()) {

                val value = msgObj.getInt(JsonKeys.JSON_KEY_DATA)
                handleEvent(messageType, value)
            } else if (messageType == MessageIds.VEHICLE_CONFIG || messageType == MessageIds.AUTH_ERROR) {
                // These two types carry no zone. onMessage receives 0 as value, and neither branch
                // reads it.
                onMessage(messageType, 0, msgObj.getString(JsonKeys.JSON_KEY_DATA))
            } else if (messageType == MessageIds.VEHICLE_STATUS) {
                // For a vehicle status, the zone is passed as the seat number that
                // parseVehicleStatus compares with positionLeft and positionRight.
                val string = msgObj.getString(JsonKeys.JSON_KEY_DATA)
                val position = msgObj.getInt(JsonKeys.JSON_KEY_ZONE)
                onMessage(messageType, position, string)
            } else if (messageType == MessageIds.COMMAND_RESPONSE && header.equals(PreferenceStore.instance.sessionToken, ignoreCase = true)) {
                onCommandResponse(messageType)
            }
        } catch (e: JSONException) {
            Logger.log(logTag, "JSON Exception: " + e.message)
        }

    }

    /**
     * Shows text by expanding demoModeText, then collapses it again after
     * AppConstants.delayMillis. Every call also runs resetSeatStates, so the seat settings return
     * to their defaults even when demoModeText is null and nothing is shown.
     */
    override fun showMessage(text: String) {
        demoModeText?.let {
            it.text = text
            Utilities.expand(it)
            // Hide the message again once the display delay has passed
            demoModeText?.postDelayed({
                Utilities.collapse(demoModeText!!)
            }, AppConstants.delayMillis)
        }
        resetSeatStates()
    }

    /**
     * Applies a program chosen for the selected side, doing nothing when that program is already
     * set. Otherwise the label, the local program and a 1-based massageProgram command follow; for
     * example, index 0 sends 1. index must be a valid position in massage_program_dropdown, since
     * it indexes the array before it is stored.
     */
    fun applyMassageProgram(index: Int) {
        if (seatSide == SeatSide.LEFT) {
            val leftStatus = leftMassage!!
            if (leftStatus.program == index) return
            programText!!.text = "${resources!!.getStringArray(R.array.massage_program_dropdown)[index]}  ${resources!!.getString(R.string.dropdown)}"
            leftStatus.program = index
            CommandSender.sendIntCommand(context, MessageIds.massageProgram(), JsonKeys.positionLeft(), index + 1)
        } else if (seatSide == SeatSide.RIGHT) {
            val rightStatus = rightMassage!!
            if (rightStatus.program == index) return
            programText!!.text = "${resources!!.getStringArray(R.array.massage_program_dropdown)[index]}  ${resources!!.getString(R.string.dropdown)}"
            rightStatus.program = index
            CommandSender.sendIntCommand(context, MessageIds.massageProgram(), JsonKeys.positionRight(), index + 1)
        }
    }

    /**
     * Applies a zone for the selected side. The icon and the 1-based massageZone command change
     * only when the zone differs: for example, index 4 from zone 0 shows the lumbar icon and sends
     * 5. The stored zone is assigned either way.
     */
    fun selectMassageZone(index: Int) {
        if (seatSide == SeatSide.LEFT) {
            leftMassage!!.apply {
                if (zone != index) {
                    setZoneIcon(index)
                    CommandSender.sendIntCommand(context, MessageIds.massageZone(), JsonKeys.positionLeft(), index + 1)
                }
            }
            leftMassage!!.zone = index
        } else if (seatSide == SeatSide.RIGHT) {
            rightMassage!!.apply {
                if (zone != index) {
                    setZoneIcon(index)
                    CommandSender.sendIntCommand(context, MessageIds.massageZone(), JsonKeys.positionRight(), index + 1)
                }
            }
            rightMassage!!.zone = index
        }
    }

    // Counts down the waiting command; when it runs out the last confirmed state is restored.
    fun handleWaitingCommand(commandId: Int) {
        // Posts to the UI thread and waits responseDelay there before checking the command.
        // Handler() picks up the UI thread's looper because it is created inside runOnUiThread.
        runOnUiThread {
            Handler().postDelayed({
                var timeout = 0
                var seatPosition = 0
                // Each entry holds (seatPosition, remaining count). A missing entry becomes -1, so it
                // and a stored 0 both end up in the "not a waiting command" branch.
                if (CommandSender.pendingCallbacks[commandId] != null) {
                    timeout = CommandSender.pendingCallbacks[commandId]!!.second
                    seatPosition = CommandSender.pendingCallbacks[commandId]!!.first
                } else {
                    timeout = -1
                }

                // A positive count is decremented on each call. When the count was 1, the command
                // counts as failed: the field it changed is restored from the last-confirmed copy
                // for its seat, and the view is refreshed. Example: entry (positionLeft, 1) for
                // temperatureMode becomes (positionLeft, 0), and leftTemperature.mode takes
                // lastLeftTemperature.mode. A larger count is only decremented and logged; this
                // method does not reschedule itself.
                if (timeout > 0) {
                    CommandSender.pendingCallbacks[commandId] = IntPair(seatPosition, timeout - 1)
                    if (timeout == 1) {
                        Logger.log(logTag, "$commandId waiting command was in the queue")
                        Utilities.trackEvent(AppConstants.EventType.COMMAND_FAILURE)

                        when {
                            commandId == ClimateConstants.MessageIds.massagePower() -> {
                                //Massage power
                                if (seatPosition == AppConstants.JsonKeys.positionLeft()) {
                                    leftMassage!!.powered = lastLeftMassage!!.powered
                                } else if (seatPosition == AppConstants.JsonKeys.positionRight()) {
                                    rightMassage!!.powered = lastPassengerMassage!!.powered
                                }
                            }
                            commandId == ClimateConstants.MessageIds.massageProgram() -> {
                                //Massage program
                                if (seatPosition == AppConstants.JsonKeys.positionLeft()) {
                                    leftMassage!!.program = lastLeftMassage!!.program
                                } else if (seatPosition == AppConstants.JsonKeys.positionRight()) {
                                    rightMassage!!.program = lastPassengerMassage!!.program
                                }
                            }
                            commandId == ClimateConstants.MessageIds.massageZone() -> {
                                //Massage zone
                                if (seatPosition == AppConstants.JsonKeys.positionLeft()) {
                                    leftMassage!!.zone = lastLeftMassage!!.zone
                                } else if (seatPosition == AppConstants.JsonKeys.positionRight()) {
                                    rightMassage!!.zone = lastPassengerMassage!!.zone
                                }
                            }
                            commandId == ClimateConstants.MessageIds.massageIntensity() -> {
                                //Massage intensity
                                if (seatPosition == AppConstants.JsonKeys.positionLeft()) {
                                    leftMassage!!.intensity = lastLeftMassage!!.intensity
                                } else if (seatPosition == AppConstants.JsonKeys.positionRight()) {
                                    rightMassage!!.intensity = lastPassengerMassage!!.intensity
                                }
                            }
                            commandId == ClimateConstants.MessageIds.temperaturePower() -> {
                                //Temperature power
                                if (seatPosition == AppConstants.JsonKeys.positionLeft()) {
                                    leftTemperature!!.powered = lastLeftTemperature!!.powered
                                } else if (seatPosition == AppConstants.JsonKeys.positionRight()) {
                                    this@SeatsActivity.rightTemperature!!.powered = lastPassengerTemperature!!.powered
                                }
                            }
                            commandId == ClimateConstants.MessageIds.temperatureIntensity() -> {
                                //Temperature intensity
                                if (seatPosition == AppConstants.JsonKeys.positionLeft()) {
                                    leftTemperature!!.intensity = lastLeftTemperature!!.intensity
                                } else if (seatPosition == AppConstants.JsonKeys.positionRight()) {
                                    this@SeatsActivity.rightTemperature!!.intensity = lastPassengerTemperature!!.intensity
                                }
                            }
                            commandId == ClimateConstants.MessageIds.temperatureMode() -> {
                                //Temperature mode
                                if (seatPosition == AppConstants.JsonKeys.positionLeft()) {
                                    leftTemperature!!.mode = lastLeftTemperature!!.mode
                                } else if (seatPosition == AppConstants.JsonKeys.positionRight()) {
                                    this@SeatsActivity.rightTemperature!!.mode = lastPassengerTemperature!!.mode
                                }
                            }
                            commandId == ClimateConstants.MessageIds.temperatureArmRest() -> {
                                //Temperature arm rest
                                if (seatPosition == AppConstants.JsonKeys.positionLeft()) {
                                    leftTemperature!!.armRest = lastLeftTemperature!!.armRest
                                } else if (seatPosition == AppConstants.JsonKeys.positionRight()) {
                                    this@SeatsActivity.rightTemperature!!.armRest = lastPassengerTemperature!!.armRest
                                }
                            }
                            commandId == ClimateConstants.MessageIds.temperatureCalfRest() -> {
                                //Temperature calf rest
                                if (seatPosition == AppConstants.JsonKeys.positionLeft()) {
                                    leftTemperature!!.calfRest = lastLeftTemperature!!.calfRest
                                } else if (seatPosition == AppConstants.JsonKeys.positionRight()) {
                                    this@SeatsActivity.rightTemperature!!.calfRest = lastPassengerTemperature!!.calfRest
                                }
                            }
                            // The pocket map uses the active-side flags, as its notification does,
                            // rather than the stored seat position.
                            commandId == ClimateConstants.MessageIds.temperaturePocketMap() -> {
                                //Temperature Pocket Map
                                if (Utilities.isLeftSideActive) {
                                    leftTemperature!!.setPocketMap(lastLeftTemperature!!.pocketMap)
                                } else if (Utilities.isRightSideActive) {
                                    this@SeatsActivity.rightTemperature!!.setPocketMap(lastPassengerTemperature!!.pocketMap)
                                }
                            }
                            // The console setting is shared, so seatConfiguration restores it
                            // whatever seatPosition holds.
                            commandId == ClimateConstants.MessageIds.seatConfiguration() -> //Seat configuration
                                centreConsoleHeating = lastCentreConsoleHeating
                        }

                        refreshUi()
                    } else {
                        Logger.log(logTag, "There are multiple waiting commands in the queue")
                    }
                } else {
                    Logger.log(logTag, "$commandId is not a waiting command")
                }
            }, AppConstants.JsonKeys.responseDelay())
        }
    }

    /**
     * commandId is not read; CommandControl.markReceived is called for every accepted command
     * response.
     */
    fun onCommandResponse(commandId: Int) {
        CommandControl.markReceived()
    }

    /**
     * Only outside demo mode, and after the base class has run, this saves the selected side and
     * mode. setupViews reads the same two keys back on the next start outside demo mode.
     */
    override fun onDemoModeEnter() {
        if (!PreferenceStore.instance.isDemoMode()) {
            super.onDemoModeEnter()

            if (seatSide == AppConstants.SeatSide.LEFT) {
                PreferenceStore.instance.writeInt(AppConstants.JsonKeys.seatSideKey(), AppConstants.JsonKeys.positionLeft())
            } else {
                PreferenceStore.instance.writeInt(AppConstants.JsonKeys.seatSideKey(),
                        AppConstants.JsonKeys.positionRight())
            }

            if (activeMode == AppConstants.SeatChangeEvent.MASSAGE) {
                PreferenceStore.instance.writeInt(AppConstants.JsonKeys.lastUsedFeatureKey(), AppConstants.JsonKeys.featureMassage())
            } else if (activeMode == AppConstants.SeatChangeEvent.TEMPERATURE) {
                PreferenceStore.instance.writeInt(AppConstants.JsonKeys.lastUsedFeatureKey(), AppConstants.JsonKeys.featureTemperature())
            }
        }
    }

    /**
     * In demo mode, back leaves demo mode and opens the authentication screen. Otherwise a
     * confirmation dialog asks first, and confirming saves the side and mode through
     * onDemoModeEnter before finishing. Both paths run after super.onBackPressed.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        if (PreferenceStore.instance.isDemoMode()) {
            PreferenceStore.instance.setDemoMode(false)
            startActivity(Intent(this@SeatsActivity, AuthenticationActivity::class.java))
            finish()
        } else {
            Utilities.showConfirmDialog(context, getString(R.string.app_name),
                    getString(R.string.Quit), positiveCode = {
                onDemoModeEnter()
                finish()
            })
        }
    }

    /**
     * Switches seats on horizontal flings over seatsImage. A fling whose start and end both lie
     * within swipeEdgeMargin of the top, or both within that margin of the bottom, is ignored.
     * Otherwise the horizontal distance must exceed swipeMinDistance and the horizontal speed must
     * exceed swipeMinVelocity; vertical travel is not checked.
     */
    private inner class FlingGestureListener : GestureDetector.SimpleOnGestureListener() {

        override fun onFling(
                motionEvent1: MotionEvent, motionEvent2: MotionEvent, velocityX: Float,
                velocityY: Float
        ): Boolean {
            // A point whose y is greater than this value lies in the bottom margin.
            val fromBottom = seatsImage!!.height - JsonKeys.swipeEdgeMargin()
            return when {
                (motionEvent1.y < JsonKeys.swipeEdgeMargin() && motionEvent2.y < JsonKeys.swipeEdgeMargin()) || (motionEvent1.y > fromBottom && motionEvent2.y > fromBottom) -> {
                    false
                }
                // A right-to-left fling, for example from x 600 to x 300, selects the LEFT seat
                // when 300 exceeds swipeMinDistance. Returning true makes touchListener consume
                // the release. A fling towards the side already selected still retitles and
                // refreshes.
                motionEvent1.x - motionEvent2.x > JsonKeys.swipeMinDistance() && abs(
                        velocityX
                ) > JsonKeys.swipeMinVelocity() -> {
                    seatSide = SeatSide.LEFT
                    setToolbarTitle(getString(R.string.RightSeat))
                    refreshUi()
                    true
                }
                // A left-to-right fling selects the RIGHT seat, with the same thresholds.
                motionEvent2.x - motionEvent1.x > JsonKeys.swipeMinDistance() && abs(
                        velocityX
                ) > JsonKeys.swipeMinVelocity() -> {
                    seatSide = SeatSide.RIGHT
                    setToolbarTitle(getString(R.string.LeftSeat))
                    refreshUi()
                    true
                }
                else -> false
            }
        }
    }

    /**
     * On this background thread, sends message to every node returned by NodeApi, one blocking
     * send at a time, and logs each result. With no connected nodes nothing is sent.
     */
    inner class MessageSendThread(private val path: String, private val message: String) : Thread() {

        override fun run() {

            // Retrieve the connected devices (phone, wear)
            val nodes = Wearable.NodeApi.getConnectedNodes(apiClient).await()

            // Send a message to all connected nodes (phone, wear)
            for (node in nodes.nodes) {
                val sendMessageResult =
                        Wearable.MessageApi.sendMessage(apiClient, node.id, path, message.toByteArray(Charsets.UTF_8))
                                .await()

                if (sendMessageResult.status.isSuccess) {
                    Logger.log(logTag, "Message: {$message} sent to: " + node.displayName)
                } else {
                    // Log an error
                    Logger.log(logTag, "ERROR: failed to send Message")
                }
            }
        }
    }

    /**
     * Checks network reachability off the main thread with an HTTP request to a fixed host, then
     * reports the result to onPostExecute on the main thread.
     */
    inner class ConnectionCheckTask : AsyncTask<Void, Void, Boolean?>() {
        override fun doInBackground(vararg voids: Void): Boolean {
            return try {
                val connection = URL("http://www.google.com").openConnection() as HttpURLConnection
                connection.setConnectTimeout(JsonKeys.connectTimeout())
                connection.connect()
                // Reachable means the response code equals responseOk exactly. Any other code
                // counts as unreachable, and any exception returns false.
                connection.getResponseCode() == JsonKeys.responseOk()
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }
        }

        override fun onPostExecute(isConnected: Boolean?) {
            // Only a definite false triggers the alert, and only if the alert has never been
            // shown, since the flag is stored right after showing it.
            if (isConnected == false) {
                if (!PreferenceStore.instance.isNetworkAlertShown()) {
                    showDialog(getString(R.string.er10Title), getString(R.string.er10Desc), getString(
                            R.string.dismiss
                    ), false)
                    PreferenceStore.instance.setNetworkAlertShown(true)
                }
            }
        }
    }
}
