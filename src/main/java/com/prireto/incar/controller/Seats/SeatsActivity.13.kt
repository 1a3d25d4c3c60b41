package com.prireto.incar.controller.Seats

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.wearable.MessageApi
import com.google.android.gms.wearable.NodeApi
import com.google.android.gms.wearable.Wearable
import com.prireto.incar.controller.Activity.BaseActivity
import com.prireto.incar.controller.Massage.MassageStatus
import com.prireto.incar.controller.R
import com.prireto.incar.controller.Temperature.TemperatureSettings
import com.prireto.incar.controller.command.CommandControl
import com.prireto.incar.controller.command.CommandSender
import com.prireto.incar.controller.utilities.Utilities
import com.prireto.incar.crypto.MessageIds
import com.prireto.incar.crypto.PreferenceStore
import com.prireto.incar.crypto.PreferenceStore.Logger
import com.prireto.incar.crypto.AppConstants.CentreStatus
import com.prireto.incar.crypto.AppConstants.JsonKeys
import com.prireto.incar.crypto.AppConstants.OnOff
import com.prireto.incar.crypto.AppConstants.ScreenId
import com.prireto.incar.crypto.AppConstants.SeatChangeEvent
import com.prireto.incar.crypto.AppConstants.SeatSide
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.abs

// Excerpt: the final part of the SeatsActivity class. It covers the activity lifecycle
// callbacks, a fling gesture listener, a connection check task and a message sending thread.
// Members used here and declared in other parts of the class:
//   fun initSeats()
//   fun setupViews()
//   fun releaseViewTree(view: View)
//   fun getCentreArmrestImage(activity: SeatsActivity): ImageView?
//   fun setSeatStatus(activity: SeatsActivity, side: SeatSide)
//   fun refreshSeatView(activity: SeatsActivity)
//   fun getTag(activity: SeatsActivity): String
class SeatsActivity : BaseActivity(), GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener {

    private lateinit var context: Context
    private var titleText: TextView? = null
    private var seatImage: ImageView? = null
    private var massageStatus: MassageStatus? = null
    private var temperatureSettings: TemperatureSettings? = null
    private var primaryState: OnOff? = null
    private var secondaryState: OnOff? = null
    private var leftSeatFrame: FrameLayout? = null
    private var rightSeatFrame: FrameLayout? = null
    private var highlightImage: ImageView? = null
    private var centreArmrestImage: ImageView? = null
    private var backgroundImage: ImageView? = null
    private var seatOverlay: ImageView? = null
    private var mStatusText: TextView? = null

    private var drawableBack: Drawable? = null
    private var drawableBottom: Drawable? = null
    private var drawableBackBottom: Drawable? = null
    private var coolDrawable: Drawable? = null
    private var drawableDeployed: Drawable? = null
    private var drawableHeat: Drawable? = null
    private var seatResources: Resources? = null
    lateinit var mSeekBar: SeekBar
    lateinit var markers: ImageView
    lateinit var seatBitmap: Bitmap
    lateinit var canvas: Canvas
    lateinit var back: Rect
    lateinit var bottom: Rect
    lateinit var calf: Rect
    lateinit var armrest: Rect
    lateinit var center: Rect
    lateinit var pocket: Rect
    var imageWidth = 0
    var imageHeight = 0
    private var seatSide: SeatSide? = null

    var apiClient: GoogleApiClient? = null
        private set
    private var activeMode: SeatChangeEvent? = null //as per selected Activity
    var centreStatus: CentreStatus? = null //status of the centre armrest
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_seats)
        context = this
        initSeats()
        // Create a GoogleApiClient with access to the Wearable API.
        apiClient = GoogleApiClient.Builder(context)
                .addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build()

        CommandControl.setContext(context)
        drawableBack = ContextCompat.getDrawable(context, R.drawable.im_left_seat_massage_off)
        drawableBottom = ContextCompat.getDrawable(context, R.drawable.im_right_seat_massage_off)

        drawableBackBottom = ContextCompat.getDrawable(context, R.drawable.im_left_seat_temp_off)
        coolDrawable = ContextCompat.getDrawable(context, R.drawable.im_right_seat_temp_off)
        drawableDeployed = ContextCompat.getDrawable(context, R.drawable.left_seat)
        drawableHeat = ContextCompat.getDrawable(context, R.drawable.right_seat)
        seatResources = resources
        if (!PreferenceStore.isDemoVehicle) {
            val usageChoice = PreferenceStore.getUsageStatus(JsonKeys.usageStatusKey())
            // An empty stored usage status means no choice was recorded yet, so the user is asked.
            // Each button stores "YES" or "NO" and sets the consent to match.
            if (usageChoice.equals("", true)) {
                val builder = AlertDialog.Builder(context)
                builder.setMessage(getString(R.string.Usage1) + getString(R.string.Usgae2))
                builder.setCancelable(true)
                builder.setPositiveButton(
                    getString(R.string.Yes)
                ) { dialog, which ->
                    PreferenceStore.setUsageStatus(JsonKeys.usageStatusKey(), "YES")
                    PreferenceStore.setAppUsageConsent(true)
                    ConnectionCheckTask().execute()
                }
                builder.setNegativeButton(
                    getString(R.string.No)
                ) { dialog, which ->

                    PreferenceStore.setUsageStatus(JsonKeys.usageStatusKey(), "NO")
                    PreferenceStore.setAppUsageConsent(false)
                    ConnectionCheckTask().execute()
                }
                val alert = builder.create()
                alert.show()
            } else if (usageChoice.equals("YES", true)) {
                PreferenceStore.setAppUsageConsent(true)
            } else if (usageChoice.equals("NO", true)) {
                PreferenceStore.setAppUsageConsent(false)
            }
            ConnectionCheckTask().execute()
            // The query index is passed with each id. The secondary id is sent for both index 1
            // and index 2.
            CommandSender.sendSeatQuery(MessageIds.primaryQueryId(), 0)
            CommandSender.sendSeatQuery(MessageIds.secondaryQueryId(), 1)
            CommandSender.sendSeatQuery(MessageIds.secondaryQueryId(), 2)


        }

        setupViews()

    }

    override fun onDestroy() {
        super.onDestroy()
        // These views are released after super.onDestroy(), and each is cast to View first.
        releaseViewTree(backgroundImage as View)
        releaseViewTree(centreArmrestImage as View)
        releaseViewTree(mStatusText as View)
        releaseViewTree(seatOverlay as View)
        System.gc()
    }

    override fun onPause() {
        super.onPause()
        // The sender's activity is cleared here and set again in onResume, so it refers to this
        // activity only while it is resumed.
        CommandSender.setActivity(null)
    }

    override fun onResume() {
        super.onResume()
        // context is reset to this activity, and CommandControl is pointed at it again on every
        // resume.
        context = this
        CommandControl.setContext(context)
        CommandSender.setActivity(this)
        Utilities.setCurrentActivity(this)
        setupRecyclerView()
        if (!PreferenceStore.isDemoVehicle) {
            CommandControl.start2(context);
            // After connectionCheckDelay, a connection still flagged as connected is interrupted,
            // the flag is cleared and the authentication screen opens with the er2 message.
            Handler(Looper.getMainLooper()).postDelayed({
                if (PreferenceStore.isConnected()) {
                    CommandControl.interruptConnect()
                    PreferenceStore.setConnected(false)
                    openAuthentication(getString(R.string.er2Title), getString(R.string.er2Desc))
                }
            }, JsonKeys.connectionCheckDelay())
        }

        // Only the temperature and massage modes are tracked, each with a demo or live screen id.
        // Any other or null mode records no screen view.
        when (activeMode) {
            SeatChangeEvent.TEMPERATURE -> Utilities.trackScreenView(this, if (PreferenceStore.isDemoVehicle) ScreenId.TEMPERATURE_SCREEN_DEMO else ScreenId.TEMPERATURE_SCREEN)
            SeatChangeEvent.MASSAGE -> Utilities.trackScreenView(this, if (PreferenceStore.isDemoVehicle) ScreenId.MASSAGE_SCREEN_DEMO else ScreenId.MASSAGE_SCREEN)
        }

    }

    override fun onStart() {
        super.onStart()
        // apiClient is built in onCreate, which runs before onStart, so it is non-null here.
        if (!apiClient!!.isConnected) {
            apiClient!!.connect()
        }
    }

    override fun onStop() {
        // The client is disconnected before super.onStop().
        if (!(apiClient == null) && apiClient!!.isConnected) {
            apiClient!!.disconnect()
        }
        super.onStop()
    }


    private inner class FlingGestureListener : GestureDetector.SimpleOnGestureListener() {

        override fun onFling(
                motionEvent1: MotionEvent, motionEvent2: MotionEvent, velocityX: Float,
                velocityY: Float
        ): Boolean {
            val centreArmrest = getCentreArmrestImage(this@SeatsActivity)
            // Flings that start and end within the margin of the top edge, or within the margin of
            // the bottom edge, are ignored. For example, with a height of 400 and a margin of 50,
            // fromBottom is 350, so a fling from y=360 to y=380 returns false.
            val fromBottom = centreArmrest!!.height - JsonKeys.swipeEdgeMargin()
            return when {
                (motionEvent1.y < JsonKeys.swipeEdgeMargin() && motionEvent2.y < JsonKeys.swipeEdgeMargin()) || (motionEvent1.y > fromBottom && motionEvent2.y > fromBottom) -> {
                    false
                }
                // A right-to-left fling (start x greater than end x) needs both enough distance
                // and enough horizontal speed. It selects SeatSide.LEFT and shows the right-seat
                // title.
                motionEvent1.x - motionEvent2.x > JsonKeys.swipeMinDistance() && abs(
                        velocityX
                ) > JsonKeys.swipeMinVelocity() -> {
                    setSeatStatus(this@SeatsActivity, SeatSide.LEFT)
                    setToolbarTitle(getString(R.string.RightSeat))
                    refreshSeatView(this@SeatsActivity)
                    true
                }
                // A left-to-right fling under the same thresholds selects SeatSide.RIGHT and shows
                // the left-seat title.
                motionEvent2.x - motionEvent1.x > JsonKeys.swipeMinDistance() && abs(
                        velocityX
                ) > JsonKeys.swipeMinVelocity() -> {
                    setSeatStatus(this@SeatsActivity, SeatSide.RIGHT)
                    setToolbarTitle(getString(R.string.LeftSeat))
                    refreshSeatView(this@SeatsActivity)
                    true
                }
                else -> false
            }
        }
    }

    inner class MessageSendThread(private val path: String, private val message: String) : Thread() {

        override fun run() {

            // Retrieve the connected devices (phone, wear)
            val nodes = Wearable.NodeApi.getConnectedNodes(apiClient).await() as NodeApi.GetConnectedNodesResult

            // Send a message to all connected nodes (phone, wear)
            for (node in nodes.nodes) {
                val sendMessageResult =
                        Wearable.MessageApi.sendMessage(apiClient, node.id, path, message.toByteArray(Charsets.UTF_8))
                                .await() as MessageApi.SendMessageResult

                if (sendMessageResult.status.isSuccess) {
                    Logger.log(getTag(this@SeatsActivity), "Message: {$message} sent to: " + node.displayName)
                } else {
                    // Log an error
                    Logger.log(getTag(this@SeatsActivity), "ERROR: failed to send Message")
                }
            }
        }
    }

    inner class ConnectionCheckTask : AsyncTask<Void, Void, Boolean?>() {
        override fun doInBackground(vararg voids: Void): Boolean {
            return try {
                val connection = URL("http://www.google.com").openConnection() as HttpURLConnection
                connection.setConnectTimeout(JsonKeys.connectTimeout())
                connection.connect()
                // This is true only when the response code equals responseOk. Any exception,
                // including a timeout, gives false.
                connection.getResponseCode() == JsonKeys.responseOk()
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }
        }

        override fun onPostExecute(isConnected: Boolean?) {
            // Only an explicit false shows the alert, and a null result shows nothing. The stored
            // flag keeps a second task from opening another no-internet dialog while one is marked
            // active.
            if (isConnected == false) {
                if (!PreferenceStore.isNoInternetAlertActive()) {
                    showDialog(getString(R.string.er10Title), getString(R.string.er10Desc), getString(
                            R.string.dismiss
                    ), false)
                    PreferenceStore.setNoInternetAlertActive(true)
                }
            }
        }
    }
}
