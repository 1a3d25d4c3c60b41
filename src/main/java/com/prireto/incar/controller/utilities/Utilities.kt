/*
 * Holds app-wide state and UI helpers in one singleton: vehicle feature flags and climate-zone
 * modes parsed from a comma-separated config string, the current seats or climate screen,
 * analytics reporting, dialogs, expand/collapse animations, and splitting received bytes into JSON
 * objects. Until parseVehicleConfig runs, the flags keep their defaults and the zone modes and
 * climateConfig stay null. setCurrentActivity records the screen that refreshCurrentActivity,
 * finishCurrentActivity and resetActiveScreen later act on. Dialog helpers post Runnable tasks to
 * the Activity's UI thread. Analytics calls do nothing unless logging is enabled in
 * PreferenceStore and analytics has been assigned.
 */
package com.prireto.incar.controller.utilities

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.TouchDelegate
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.google.firebase.analytics.FirebaseAnalytics
import com.prireto.incar.controller.Climate.ClimateActivity
import com.prireto.incar.controller.R
import com.prireto.incar.controller.Seats.SeatsActivity
import com.prireto.incar.crypto.AppConstants.ActiveSeatMode
import com.prireto.incar.crypto.AppConstants.ConfigVariant
import com.prireto.incar.crypto.AppConstants.EventType
import com.prireto.incar.crypto.AppConstants.HvacControlMode
import com.prireto.incar.crypto.AppConstants.IgnitionState
import com.prireto.incar.crypto.AppConstants.JsonKeys
import com.prireto.incar.crypto.AppConstants.ScreenId
import com.prireto.incar.crypto.AppConstants.SteeringSide
import com.prireto.incar.crypto.PreferenceStore
import java.io.ByteArrayOutputStream

/**
 * The object keeps an Activity in currentActivity, which is the static-field warning this
 * annotation silences.
 */
@SuppressLint("StaticFieldLeak")
object Utilities {

    private var TAG = "[Utilities]"

    /**
     * Must be assigned from outside; while it is null, trackScreenView and trackEvent skip
     * reporting.
     */
    var analytics: FirebaseAnalytics? = null
    /**
     * The three zone modes are written only by parseVehicleConfig and stay null until a config
     * with more than one field has been parsed.
     */
    var zoneOneSharing: HvacControlMode? = null
        private set
    var zoneTwoSharing: HvacControlMode? = null
        private set
    var zoneThreeSharing: HvacControlMode? = null
        private set
    var climateConfig: ConfigVariant? = null
        private set

    var climateEnabled = true
        private set
    var climateMode = ActiveSeatMode.CLIMATIC
        private set
    var airConditioningEnabled = true
        private set
    var seatHeatingEnabled = true
        private set
    var ventilationEnabled = true
        private set
    var wheelHeatingEnabled = true
        private set
    /**
     * Unlike the flags above, this has a public setter.
     */
    var ignitionState = IgnitionState.Notused
    private var secondaryEnabled = true

    private var currentActivity: Activity? = null
    private var sideSelectionEnabled = true
    private var extraFeatureEnabled = false
    private var steeringSide = SteeringSide.Left
    /**
     * -1 means no seats or climate screen is recorded; resetActiveScreen then leaves the stored
     * selection untouched.
     */
    private var activeScreenIndex = -1

    /**
     * Both side checks are false when side selection is off or steeringSide is Invalid, so at most
     * one of them is true.
     */
    val isLeftSideActive: Boolean
        get() = steeringSide == SteeringSide.Left && sideSelectionEnabled

    val isRightSideActive: Boolean
        get() = steeringSide == SteeringSide.Right && sideSelectionEnabled

    /**
     * Activities other than the two screens below are stored but leave activeScreenIndex
     * unchanged.
     */
    fun setCurrentActivity(activity: Activity) {
        currentActivity = activity
        // Screen index: 0 = seats, 1 = climate
        if (currentActivity is SeatsActivity) {
            activeScreenIndex = 0
        } else if (currentActivity is ClimateActivity) {
            activeScreenIndex = 1
        }
    }

    /**
     * Maps each screen to a fixed analytics name; passing null as the class override leaves the
     * screen's class name to Firebase.
     */
    fun trackScreenView(activity: Activity, screen: ScreenId) {
        if (PreferenceStore.instance.loggingEnabled && analytics != null) {
            var screenName = ""

            when(screen) {
                ScreenId.AUTHENTICATION_SCREEN -> screenName = "authentication_activity"
                ScreenId.CLIMATE_SCREEN -> screenName = "climate_activity"
                ScreenId.CLIMATE_SCREEN_DEMO -> screenName = "climate_activity_demo_mode"
                ScreenId.DATA_PRIVACY_SCREEN -> screenName = "data_privacy_screen"
                ScreenId.HELP_SCREEN -> screenName = "help_activity"
                ScreenId.LEGAL_SCREEN -> screenName = "legal_screen"
                ScreenId.MASSAGE_SCREEN -> screenName = "massage_activity"
                ScreenId.MASSAGE_SCREEN_DEMO -> screenName = "massage_activity_demo_mode"
                ScreenId.OPEN_SOURCE_SOFTWARE_SCREEN -> screenName = "open_source_software_screen"
                ScreenId.TEMPERATURE_SCREEN -> screenName = "temperature_activity"
                ScreenId.TEMPERATURE_SCREEN_DEMO -> screenName = "temperature_activity_demo_mode"
                ScreenId.DEVICENAME_SCREEN -> screenName = "devicename_activity"
            }

            analytics!!.setCurrentScreen(activity, screenName, null)
        }
    }

    /**
     * context must be an Activity, or the cast throws; Dialog is built inside runOnUiThread so
     * callers may be on any thread.
     */
    fun showMessageDialog(context: Context, message: String) {
        (context as Activity).runOnUiThread(MessageDialogTask(context, message))
    }

    /**
     * Button callbacks default to doing nothing; with autoDismiss the dialog closes by itself
     * after JsonKeys.dialogDuration() milliseconds.
     */
    fun showConfirmDialog(
        context: Context,
        title: String,
        desc: String,
        posButtonText: String = "Yes",
        positiveCode: () -> Unit = {},
        negButtonText: String = "No",
        negativeCode: () -> Unit = {},
        autoDismiss: Boolean = false
    ) {
        (context as Activity).runOnUiThread(
            TwoButtonDialogTask(context, title, desc, negButtonText, negativeCode, posButtonText, positiveCode, autoDismiss)
        )
    }

    fun showOkDialog(
        context: Context,
        title: String,
        desc: String,
        okayButtonText: String = "OK",
        functionalCode: () -> Unit = {},
        autoDismiss: Boolean = false
    ) {
        (context as Activity).runOnUiThread(
            OneButtonDialogTask(context, title, desc, okayButtonText, functionalCode, autoDismiss)
        )
    }

    /**
     * Expands v from height 0 to 2.5 times its measured height; for example, a measured height of
     * 40px gives a target of 100px.
     */
    fun expand(v: View) {
        // At most as wide as the screen (the view may not be laid out yet), as tall as the content
        // needs at that width.
        v.measure(View.MeasureSpec.makeMeasureSpec(v.resources.displayMetrics.widthPixels, View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        val targetHeight = (v.measuredHeight * 2.5).toInt()
        // Made visible before the animation starts so the view is drawn while it grows from zero.
        v.visibility = View.VISIBLE
        val expandAnimation = ExpandAnimation(v, targetHeight)
        expandAnimation.duration = JsonKeys.animationDuration()
        v.startAnimation(expandAnimation)
    }

    /**
     * Posting to parent runs the expander after the pending layout pass, when the child's hit
     * rectangle holds real bounds instead of zeros.
     */
    fun expandTouchArea(parent: View, child: View) {
        parent.post(TouchDelegateExpander(child))
    }

    /**
     * Logs the event with an empty Bundle, so only the event name is reported.
     */
    fun trackEvent(event: EventType) {
        if (PreferenceStore.instance.loggingEnabled && analytics != null) {
            val bundle = Bundle()
            var eventName = ""

            when(event) {
                EventType.AUTHENTICATION_FAILURE -> eventName = "authentication_failures"
                EventType.AUTHENTICATION_SUCCESSFUL -> eventName = "authentication_successes"
                EventType.COMMAND_FAILURE -> eventName = "failed_commands"
                EventType.SESSION_SUCCESSFUL -> eventName = "successful_sessions"
                EventType.COMMAND_SUCCESSFUL -> eventName = "successful_commands"
                EventType.SESSION_FAILURE -> eventName = "failed_sessions"
                EventType.DEMO_MODE_ENTRY -> eventName = "demo_mode_entries"
                EventType.DEVICE_NAME_CHANGE -> eventName = "device_name_changes"
            }

            analytics!!.logEvent(eventName, bundle)
        }
    }

    /**
     * Shows a title-less, button-less message that closes itself after JsonKeys.dialogDuration()
     * milliseconds.
     */
    private class MessageDialogTask(private val context: Context, private val message: String) : Runnable {

        override fun run() {
            val dialog = Dialog(context)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.alert_dialog)

            val title = dialog.findViewById<TextView>(R.id.alertDialogTitle)
            title?.visibility = View.GONE

            val text = dialog.findViewById<TextView>(R.id.alertDialogMessage)
            text?.gravity = Gravity.CENTER
            text?.text = message

            // Full width with zero margins so the centred message spans the whole dialog.
            val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            params.setMargins(0, 0, 0, 0)
            text?.layoutParams = params

            val buttonLayout = dialog.findViewById<LinearLayout>(R.id.alertDialogButtons)
            buttonLayout.visibility = View.GONE

            dialog.show()

            // The dismiss is skipped once the Activity is finishing, so no dismiss runs on a
            // window that is going away.
            Handler(Looper.getMainLooper()).postDelayed({
                if (!(context as Activity).isFinishing()) { dialog.dismiss() }
            }, JsonKeys.dialogDuration())
        }
    }

    /**
     * Each button first dismisses the dialog (unless the Activity is finishing) and then runs its
     * callback, so the callback runs whether or not the dismiss happened.
     */
    private class TwoButtonDialogTask(
        private val context: Context,
        private val title: String,
        private val desc: String,
        private val negButtonText: String,
        private val negativeCode: () -> Unit,
        private val posButtonText: String,
        private val positiveCode: () -> Unit,
        private val autoDismiss: Boolean
    ) : Runnable {

        override fun run() {
            val dialog = Dialog(context)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.alert_dialog)

            val title = dialog.findViewById<TextView>(R.id.alertDialogTitle)
            title?.text = this.title

            val text = dialog.findViewById<TextView>(R.id.alertDialogMessage)
            text?.text = desc

            val negativeButton = dialog.findViewById<TextView>(R.id.alertDialogNegativeButton)
            negativeButton.text = this.negButtonText
            negativeButton.setOnClickListener {
                if (!(context as Activity).isFinishing()) { dialog.dismiss() }
                negativeCode()
            }


            val positiveButton = dialog.findViewById<TextView>(R.id.alertDialogPositiveButton)
            positiveButton.text = this.posButtonText
            positiveButton.setOnClickListener {
                if (!(context as Activity).isFinishing()) { dialog.dismiss() }
                positiveCode()
            }

            dialog.show()

            if (autoDismiss) {
                Handler(Looper.getMainLooper()).postDelayed({
                    if (!(context as Activity).isFinishing()) { dialog.dismiss() }
                }, JsonKeys.dialogDuration())
            }
        }
    }

    /**
     * Hides the negative button and reuses the positive one as the OK button; the click handler
     * sits on alertLayout, not on the button.
     */
    private class OneButtonDialogTask(
        private val context: Context,
        private val title: String,
        private val desc: String,
        private val okayButtonText: String,
        private val functionalCode: () -> Unit,
        private val autoDismiss: Boolean
    ) : Runnable {

        override fun run() {
            val dialog = Dialog(context)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.alert_dialog)

            val title = dialog.findViewById<TextView>(R.id.alertDialogTitle)
            title?.text = this.title

            val text = dialog.findViewById<TextView>(R.id.alertDialogMessage)
            text?.text = desc

            val negativeButton = dialog.findViewById<TextView>(R.id.alertDialogNegativeButton)
            negativeButton.visibility = View.GONE

            val positiveButton = dialog.findViewById<TextView>(R.id.alertDialogPositiveButton)
            positiveButton.text = okayButtonText

            val alertLayout = dialog.findViewById<RelativeLayout>(R.id.alertLayout)
            // Any click that reaches alertLayout closes the dialog and then runs functionalCode.
            alertLayout.setOnClickListener {
                if (!(context as Activity).isFinishing()) { dialog.dismiss() }
                functionalCode()
            }

            dialog.show()

            if (autoDismiss) {
                Handler(Looper.getMainLooper()).postDelayed({
                    if (!(context as Activity).isFinishing()) { dialog.dismiss() }
                }, JsonKeys.dialogDuration())
            }
        }
    }

    // Enlarges the child's touch area by 100px above and below, via its parent.
    private class TouchDelegateExpander(private val child: View) : Runnable {

        /**
         * getHitRect gives the child's bounds in the parent's coordinates, which TouchDelegate
         * expects; a child from top 50 to bottom 90 becomes -50 to 190.
         */
        override fun run() {
            val delegateArea = Rect()
            child.getHitRect(delegateArea)
            delegateArea.top -= 100
            delegateArea.bottom += 100
            val touchDelegate = TouchDelegate(delegateArea, child)
            // Setting the parent's touchDelegate replaces any delegate already on that parent,
            // since a view holds only one.
            if (child.parent is View) {
                (child.parent as View).touchDelegate = touchDelegate
            }
        }
    }

    /**
     * Sets the height to fullHeight times the interpolated time each frame; with fullHeight 100, a
     * time of 0.5 gives 50px. The view must already have layoutParams.
     */
    class ExpandAnimation(private val view: View, private val fullHeight: Int) : Animation() {

        /**
         * true tells the framework the animation resizes the view, not just its drawing.
         */
        override fun willChangeBounds(): Boolean {
            return true
        }

        override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
            view.layoutParams.height = (fullHeight * interpolatedTime).toInt()
            view.requestLayout()
        }
    }

    /**
     * Starts from the view's last measured height, so the view should have been laid out at least
     * once.
     */
    fun collapse(v: View) {
        val initialHeight = v.measuredHeight
        val collapseAnimation = CollapseAnimation(v, initialHeight)
        collapseAnimation.duration = JsonKeys.animationDuration()
        v.startAnimation(collapseAnimation)
    }

    class CollapseAnimation(private val view: View, private val fullHeight: Int) : Animation() {

        override fun willChangeBounds(): Boolean {
            return true
        }

        /**
         * Height falls linearly; with fullHeight 100, a time of 0.3 gives 100 - 30 = 70px. At time
         * 1 the view is set to GONE and its height keeps the last value written, not zero.
         */
        override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
            if (interpolatedTime == 1f) {
                view.visibility = View.GONE
            } else {
                view.layoutParams.height = fullHeight - (fullHeight * interpolatedTime).toInt()
                view.requestLayout()
            }
        }
    }

    // Parses the comma-separated vehicle feature configuration.
    fun parseVehicleConfig(data: String) {
        PreferenceStore.AppLogger.INSTANCE.log(TAG, "config data = $data")
        val params = data.split(",")
        // A string with no comma, including an empty one, leaves every setting as it was.
        if(params.size == 1) return
        climateEnabled = params[0] == "1"
        climateMode = if(params[1] == "1") ActiveSeatMode.CLIMATIC else ActiveSeatMode.NONE
        airConditioningEnabled = params[2] == "1"

        // First digit is seat heating, second is ventilation; any other code leaves both
        // unchanged.
        if(params[3] == "00"){
            seatHeatingEnabled = false
            ventilationEnabled = false
        }
        else if(params[3] == "01"){
            seatHeatingEnabled = false
            ventilationEnabled = true
        }
        else if(params[3] == "10"){
            seatHeatingEnabled = true
            ventilationEnabled = false
        }
        else if(params[3] == "11"){
            seatHeatingEnabled = true
            ventilationEnabled = true
        }

        wheelHeatingEnabled = params[4] == "1"

        // 0, 1 and 2 map to NOTSUPPORTED, SHARED and INDEPENDENT; other values keep the zone's
        // previous mode.
        if(params[5]=="0")
            zoneOneSharing = HvacControlMode.NOTSUPPORTED
        else if(params[5]=="1")
            zoneOneSharing = HvacControlMode.SHARED
        else if(params[5]=="2")
            zoneOneSharing = HvacControlMode.INDEPENDENT

        if(params[6]=="0")
            zoneTwoSharing = HvacControlMode.NOTSUPPORTED
        else if(params[6]=="1")
            zoneTwoSharing = HvacControlMode.SHARED
        else if(params[6]=="2")
            zoneTwoSharing = HvacControlMode.INDEPENDENT

        if(params[7]=="0")
            zoneThreeSharing = HvacControlMode.NOTSUPPORTED
        else if(params[7]=="1")
            zoneThreeSharing = HvacControlMode.SHARED
        else if(params[7]=="2")
            zoneThreeSharing = HvacControlMode.INDEPENDENT

        extraFeatureEnabled = params[8] == "1"

        // Side selection and steering side are read only when at least 11 fields are present.
        if(params.size > 10){
            sideSelectionEnabled = params[9] == "1"

            if(params[10] == "0")
                steeringSide = SteeringSide.Invalid
            else if(params[10] == "1")
                steeringSide = SteeringSide.Left
            else if(params[10] == "2")
                steeringSide = SteeringSide.Right

            if(params.size > 12) {
                // A 13th field of "1" replaces the mode from field 1 with HEATING_ONLY; any other
                // value keeps the earlier mode.
                climateMode = if (params[12] == "1") ActiveSeatMode.HEATING_ONLY else climateMode
            }
        }

        if(params.size > 11){
            secondaryEnabled = params[11] == "1"
        }

        PreferenceStore.AppLogger.INSTANCE.log(TAG, "VEHICLE CONFIG: $climateEnabled," +
                    "$climateMode,$airConditioningEnabled,$seatHeatingEnabled,$ventilationEnabled," +
                    "$wheelHeatingEnabled,$zoneOneSharing,$zoneTwoSharing," +
                    "$zoneThreeSharing,$extraFeatureEnabled, $sideSelectionEnabled, $steeringSide")

        // Picks the layout from the zone modes alone: INDEPENDENT/SHARED/INDEPENDENT and any
        // unmatched mix, including null zones, give Config432; all SHARED gives Config331; zone
        // one SHARED with the other two NOTSUPPORTED gives Config211.
        climateConfig = if(zoneOneSharing == HvacControlMode.INDEPENDENT &&
            zoneThreeSharing == HvacControlMode.INDEPENDENT &&
            zoneTwoSharing == HvacControlMode.SHARED) {
            ConfigVariant.Config432
        } else if(zoneOneSharing == HvacControlMode.SHARED &&
            zoneThreeSharing == HvacControlMode.SHARED &&
            zoneTwoSharing == HvacControlMode.SHARED) {
            ConfigVariant.Config331
        } else if(zoneOneSharing == HvacControlMode.SHARED &&
            zoneThreeSharing == HvacControlMode.NOTSUPPORTED &&
            zoneTwoSharing == HvacControlMode.NOTSUPPORTED) {
            ConfigVariant.Config211
        } else {
            ConfigVariant.Config432
        }

        PreferenceStore.AppLogger.INSTANCE.log(TAG, "CLIMATE CONFIG: $climateConfig")
    }

    /**
     * The vehicle's messages are JSON objects with no separator, so one read may hold part of a
     * message or several. The bytes read so far are kept in received: each complete object is
     * taken off its front, and the rest waits for the next read. The braces and quotes counted
     * here are single bytes, which never occur inside a UTF-8 multi-byte character.
     */
    fun takeJsonObjects(received: ByteArrayOutputStream): List<String> {
        val bytes = received.toByteArray()
        val objects = ArrayList<String>()
        var depth = 0
        var inString = false
        var escaped = false
        var start = 0
        var taken = 0
        for (i in bytes.indices) {
            // Bytes of 0x80 and above become chars outside ASCII, so they never match the braces,
            // quote or backslash tested below.
            val c = bytes[i].toInt().toChar()
            // Braces inside string values are ignored, and a backslash skips the next byte, so an
            // escaped quote does not end the string.
            if (inString) {
                if (escaped) escaped = false
                else if (c == '\\') escaped = true
                else if (c == '"') inString = false
            } else if (c == '"') {
                inString = true
            } else if (c == '{') {
                // start is set only at the outermost opening brace, so nested objects stay part of
                // their parent.
                if (depth++ == 0) start = i
            } else if (c == '}' && --depth == 0) {
                // For "{"a":1}{"b"", the first object is taken here and taken becomes 7.
                objects.add(String(bytes, start, i + 1 - start, Charsets.UTF_8))
                taken = i + 1
            }
        }
        // Only the bytes after the last complete object are kept. Bytes before a later top-level
        // brace are dropped, and if no object completed, taken is 0 and the whole buffer is
        // written back.
        received.reset()
        received.write(bytes, taken, bytes.size - taken)
        return objects
    }

    /**
     * Calls onDemoModeEnter on the recorded screen if it is a seats or climate screen; any other
     * activity is left alone.
     */
    fun refreshCurrentActivity() {
        if (currentActivity != null) {
            if (currentActivity is SeatsActivity) {
                (currentActivity as SeatsActivity).onDemoModeEnter()
            } else if (currentActivity is ClimateActivity) {
                (currentActivity as ClimateActivity).onDemoModeEnter()
            }
        }
    }

    fun finishCurrentActivity() {
        if (currentActivity != null) {
            currentActivity!!.finish()
            // Clearing the index means a later resetActiveScreen will not store the finished
            // screen. currentActivity itself still holds the finished Activity.
            activeScreenIndex = -1
        }
    }

    /**
     * Stores the last recorded screen (0 seats, 1 climate) as the selected index in
     * PreferenceStore.
     */
    fun resetActiveScreen() {
        if (activeScreenIndex != -1) { PreferenceStore.instance.selectedIndex = activeScreenIndex }
    }
}
