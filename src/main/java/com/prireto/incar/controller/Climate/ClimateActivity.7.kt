package com.prireto.incar.controller.Climate

import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.google.android.gms.common.api.Status
import com.google.android.gms.common.api.f
import com.google.android.gms.wearable.i
import com.google.android.gms.wearable.l
import com.google.android.gms.wearable.m
import com.prireto.incar.controller.Activity.BaseActivity
import com.prireto.incar.controller.Authentication.AuthenticationActivity
import com.prireto.incar.controller.R
import com.prireto.incar.controller.command.CommandControl
import com.prireto.incar.controller.command.CommandSender
import com.prireto.incar.controller.command.IntPair
import com.prireto.incar.controller.utilities.Utilities
import com.prireto.incar.crypto.AppConstants
import com.prireto.incar.crypto.AppConstants.EventType
import com.prireto.incar.crypto.AppConstants.ScreenId
import com.prireto.incar.crypto.AppConstants.SeatSide
import com.prireto.incar.crypto.ClimateConstants
import com.prireto.incar.crypto.PreferenceStore
import java.net.HttpURLConnection
import java.net.URL

class ClimateActivity : BaseActivity(),
    f.b,
    f.c {

    private var backgroundImage: ImageView? = null
    private var primaryPanel: RelativeLayout? = null
    private var demoMode: TextView? = null
    private var acIcon: ImageView? = null
    private var climateOff: TextView? = null
    private var fanIcon: ImageView? = null
    private var leftFrame: FrameLayout? = null
    private var rightFrame: FrameLayout? = null
    private var centreFrame: FrameLayout? = null
    private var bottomImage: ImageView? = null
    private var fanControls: RelativeLayout? = null

    private var driverZone: ClimateSettings? = null
    private var passengerZone: ClimateSettings? = null
    private var driverZoneSnapshot: ClimateSettings? = null
    private var passengerZoneSnapshot: ClimateSettings? = null

    private lateinit var context: Context
    private var apiClient: f? = null
    private var side: SeatSide? = null
    private val logTag = ""

    enum class ClimateState {
        Unavailable, Locked, FrontOff
    }

    inner class ConnectivityCheck : AsyncTask<Void, Void, Boolean>() {

        override fun doInBackground(vararg params: Void): Boolean {
            try {
                val URL = URL("http://www.google.com")
                val urlc = URL.openConnection() as HttpURLConnection
                urlc.connectTimeout = AppConstants.CONNECT_TIMEOUT
                urlc.connect()

                // Any response other than HTTP_OK, like a thrown exception, counts as offline.
                if (urlc.responseCode == AppConstants.HTTP_OK) return true
            } catch (ex: Exception) {
                ex.printStackTrace()
                return false
            }
            return false
        }

        override fun onPostExecute(result: Boolean?) {
            // The shown flag is stored, so the offline alert appears at most once.
            if (result == false && !PreferenceStore.isNetworkAlertShown()) {
                val title = getString(R.string.er10Title)
                val msg = getString(R.string.er10Desc)
                val negation = getString(R.string.dismiss)
                showAlertDialog(title, msg, negation)
                PreferenceStore.setNetworkAlertShown(true)
            }
        }
    }

    inner class MessageSender(private var path: String, private var message: String) : Thread() {
        override fun run() {
            // Retrieve the connected devices, blocking if necessary
            val nodes = m.d.a(getClient()).a() as l.a
            var result: i.b
            var status: Status
            // Every node gets the same UTF-8 payload; a failure for one node is only logged and
            // the loop goes on.
            for (node in nodes.b()) {
                result = m.c.a(getClient(),
                               node.a(), path, message.toByteArray(Charsets.UTF_8)).a() as i.b
                status = result.n_()
                if (status.c())
                    PreferenceStore.Logger.debug(logTag, "Message: {" + message + "} sent to: " + node.b())
                else
                    PreferenceStore.Logger.debug(logTag, "ERROR: failed to send Message")
            }
        }
    }

    private inner class FlingListener : GestureDetector.SimpleOnGestureListener() {
        override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            var direction: String

            // The ignored band is measured against acIcon's height, so that view must be laid out
            // before a fling arrives.
            val maxHeight = acIcon!!.height - AppConstants.EDGE_MARGIN

            // Flings that start and end within EDGE_MARGIN of the top, or of the bottom of acIcon,
            // are ignored.
            if (e1.y < AppConstants.EDGE_MARGIN && e2.y < AppConstants.EDGE_MARGIN)
                return false
            if (e1.y > maxHeight && e2.y > maxHeight)
                return false

            // A leftward swipe selects LEFT and a rightward one RIGHT; both distance and
            // horizontal speed must exceed their minimums.
            direction = if (e1.x - e2.x > AppConstants.SWIPE_MIN_DISTANCE && Math.abs(velocityX) > AppConstants.SWIPE_MIN_VELOCITY) {
                side = SeatSide.LEFT
                getString(R.string.LeftClimate)
            } else if (e2.x - e1.x > AppConstants.SWIPE_MIN_DISTANCE && Math.abs(velocityX) > AppConstants.SWIPE_MIN_VELOCITY) {
                side = SeatSide.RIGHT
                getString(R.string.RightClimate)
            } else
                return false

            setToolbarTitle(direction)
            refreshZones()
            return true
        }
    }

    /**
     * Runs on the UI thread so the Handler binds to the main looper; the check happens
     * RESPONSE_DELAY later. Each call lowers the pending count for msgID by one, e.g. (LEFT_ZONE,
     * 2) becomes (LEFT_ZONE, 1) and only logs, and the next call stores (LEFT_ZONE, 0) and
     * restores.
     */
    fun handleWaitingCommand(msgID: Int) {
        runOnUiThread {
            Handler().postDelayed({
                val pendingCallbacks = CommandSender.getPendingCallbacks()
                val infoPair = pendingCallbacks[msgID]
                val dataId = infoPair?.first ?: 0
                // A missing entry gives -1, so it and an entry already at 0 both fall to the "not
                // a waiting command" branch.
                val sideCallable = infoPair?.second ?: -1

                if (infoPair != null && sideCallable > 0) {
                    pendingCallbacks[msgID] = IntPair(dataId, sideCallable - 1)

                    // Only the call that takes the count from 1 to 0 counts as a failure and rolls
                    // the zones back to their snapshots.
                    if (sideCallable == 1) {
                        PreferenceStore.Logger.debug(logTag, "$msgID waiting command was in the queue")
                        Utilities.trackEvent(EventType.COMMAND_FAILURE)

                        // Restore the last known values of the zones
                        when (msgID) {
                            ClimateConstants.AC -> {
                                driverZone!!.isAutoMode = driverZoneSnapshot!!.isAutoMode
                                passengerZone!!.isAutoMode = passengerZoneSnapshot!!.isAutoMode
                            }

                            ClimateConstants.PWR -> {
                                driverZone!!.isPowered = driverZoneSnapshot!!.isPowered
                                passengerZone!!.isPowered = passengerZoneSnapshot!!.isPowered
                            }

                            ClimateConstants.FORMATION -> {
                                // FORMATION restores only the zone named by dataId; the other
                                // commands restore both zones.
                                if (dataId == AppConstants.LEFT_ZONE) {
                                    driverZone!!.index = driverZoneSnapshot!!.index
                                } else if (dataId == AppConstants.RIGHT_ZONE) {
                                    passengerZone!!.index = passengerZoneSnapshot!!.index
                                }
                            }

                            ClimateConstants.VENTILATION -> {
                                driverZone!!.blowerSpeed = driverZoneSnapshot!!.blowerSpeed
                                passengerZone!!.blowerSpeed = passengerZoneSnapshot!!.blowerSpeed
                            }

                            ClimateConstants.AIR_DISTRIBUTION -> {
                                driverZone!!.airDistribution = driverZoneSnapshot!!.airDistribution
                                passengerZone!!.airDistribution = passengerZoneSnapshot!!.airDistribution
                            }
                        }

                        refreshZones()
                        return@postDelayed
                    } else
                        PreferenceStore.Logger.debug(logTag, "There are multiple waiting commands in the queue")
                } else
                    PreferenceStore.Logger.debug(logTag, "$msgID is not a waiting command")
            },
                AppConstants.RESPONSE_DELAY
            )
        }
    }

    /**
     * The text collapses after MESSAGE_DURATION; initClimates runs even when demoMode is null.
     */
    override fun showMessage(text: String) {
        if (demoMode != null) {
            demoMode!!.text = text
            Utilities.expand(demoMode!!)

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
     * Clears the pending commands.
     */
    fun clearPendingCommand(msgID: Int) = CommandControl.clearPending()

    /**
     * Demo mode returns to authentication. Otherwise quitting needs confirmation and runs
     * onDemoModeEnter before finishing.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        if (PreferenceStore.isDemoMode()) {
            startActivity(Intent(this, AuthenticationActivity::class.java))
            finish()
        }
        else {
            val title = getString(R.string.app_name)
            val message = getString(R.string.Quit)
            Utilities.showConfirmDialog(this, title, message,
                                        positiveAction = {
                                            onDemoModeEnter()
                                            finish()
                                        })
        }
    }

    override fun onDemoModeEnter() {
        // Only acts outside demo mode: it sends EXIT_SCREEN, stops the queues and stores the zone
        // and default client ID.
        if (!PreferenceStore.isDemoMode()) {
            CommandSender.sendQuery(ClimateConstants.EXIT_SCREEN)
            CommandControl.stopQueues()

            // A side of null is stored as RIGHT_ZONE, the same as RIGHT.
            PreferenceStore.putInt(AppConstants.KEY_ZONE,
                                   if (side == SeatSide.LEFT) AppConstants.LEFT_ZONE else AppConstants.RIGHT_ZONE
            )
            PreferenceStore.putValue(AppConstants.KEY_CLIENT_ID, AppConstants.DEFAULT_CLIENT_ID)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_climate)
        context = this
        initClimates()

        // The activity is passed as both of the listener types it implements.
        apiClient = f.a(context).a(m.f).a(this as f.b).a(this as f.c).b()

        CommandControl.setContext(context)

        // Demo mode skips the connectivity check and all status queries.
        if (!PreferenceStore.isDemoMode()) {
            //Check the Network connectivity
            ConnectivityCheck().execute()
            CommandSender.sendSeatQuery(ClimateConstants.CLIMATE_STATUS, 0)
            CommandSender.sendSeatQuery(ClimateConstants.ZONE_STATUS, 1)
            CommandSender.sendSeatQuery(ClimateConstants.ZONE_STATUS, 2)
        }

        setUpViews()
    }

    override fun onDestroy() {
        super.onDestroy()
        clearViewTree(backgroundImage as View)
        clearViewTree(acIcon as View)
        clearViewTree(climateOff as View)
        clearViewTree(bottomImage as View)

        System.gc()
    }

    override fun onPause() {
        super.onPause()
        // Cleared here and set again in onResume, so the sender holds this activity only while it
        // is resumed.
        CommandSender.setActivity(null)
    }

    override fun onResume() {
        super.onResume()
        // Context is reset on every resume so CommandControl refers to this instance.
        context = this
        CommandControl.setContext(context)
        CommandSender.setActivity(this)
        Utilities.setCurrentActivity(this)

        setupRecyclerView()

        if (!PreferenceStore.isDemoMode()) {
            Utilities.trackScreenView(this, ScreenId.CLIMATE_SCREEN)

            CommandControl.start2(context)

            // Session expiry is checked once, RESPONSE_DELAY after resume. The flag is cleared
            // before authentication opens, so it fires only once.
            Handler(Looper.getMainLooper()).postDelayed(
                {
                    if (PreferenceStore.isSessionExpired()) {
                        CommandControl.stopAll()
                        PreferenceStore.setSessionExpired(false)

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
        // Relies on apiClient being built in onCreate. e() runs only when j() is false, and onStop
        // calls g() only when j() is true.
        if (!apiClient!!.j())
            apiClient!!.e()
    }

    override fun onStop() {
        if (apiClient != null && apiClient!!.j())
            apiClient!!.g()
        super.onStop()
    }

    fun getClient(): f? = apiClient
}
