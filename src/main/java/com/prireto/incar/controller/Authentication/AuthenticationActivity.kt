/*
 * Authenticates the phone with the in-car host and opens a control session. The start button calls
 * checkUserState. It sends the user to onboarding or a QR scan, or it decrypts a stored token.
 * Finished sub-screens return through onActivityResult. checkWifiAndConnect then pings the Wi-Fi
 * DHCP server from a worker thread and starts either RegistrationClient or CommandControl. Host
 * replies are passed into handleServerMessage. It stores the token and device name, starts the
 * session, and opens the feature screen. The token and deviceName fields are shared with
 * PreferenceStore.isConnecting. A main-looper timeout reads that flag to cancel a connection that
 * never got a reply.
 */
package com.prireto.incar.controller.Authentication

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.analytics.FirebaseAnalytics
import com.prireto.incar.controller.R
import com.prireto.incar.controller.Activity.QRFailedActivity
import com.prireto.incar.controller.Climate.ClimateActivity
import com.prireto.incar.controller.Seats.SeatsActivity
import com.prireto.incar.controller.command.CommandControl
import com.prireto.incar.controller.registration.ByodLogger
import com.prireto.incar.controller.registration.RegistrationClient
import com.prireto.incar.controller.utilities.Utilities
import com.prireto.incar.crypto.AppConstants
import com.prireto.incar.crypto.AppConstants.EventType
import com.prireto.incar.crypto.AppConstants.ScreenId
import com.prireto.incar.crypto.ClimateConstants
import com.prireto.incar.crypto.DeviceCheck
import com.prireto.incar.crypto.PreferenceStore
import com.prireto.incar.crypto.PreferenceStore.AppLogger.INSTANCE as Logger
import com.prireto.incar.crypto.PropertyCipher
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.Locale

class AuthenticationActivity : AppCompatActivity() {
    private val logTag = "[AuthActivity]"
    private lateinit var context: Context
    private lateinit var startButton: Button
    private lateinit var demoButton: Button
    private lateinit var titleView: TextView
    private lateinit var descView: TextView
    private lateinit var loadingView: TextView
    private lateinit var progressBar: ProgressBar
    /**
     * Plain-text token. checkUserState sets it from the decrypted stored value, and
     * handleServerMessage sets it from PreferenceStore.sessionToken. startSession refuses to run
     * unless both this and deviceName are non-null.
     */
    private var token: String? = null
    private var deviceName: String? = null
    /**
     * Holds the handler of the most recent connect timeout, so onDestroy can drop its pending
     * callback.
     */
    private var handler: Handler? = null


    /**
     * startSession true reconnects a known user with the stored token. False registers after a QR
     * scan. The Wi-Fi checks run on the caller's thread, and the ping and connect run on a new
     * thread.
     */
    private fun checkWifiAndConnect(startSession: Boolean) {
        // check wifi is on
        val mainWifi = context.applicationContext
            .getSystemService(Context.WIFI_SERVICE) as WifiManager

        if (!mainWifi.isWifiEnabled) {
            // wifi not enabled
            promptWifiSettings()
            return
        }

        // check wifi is connected to a network
        val info = mainWifi.connectionInfo
        // The DHCP server of the joined network is taken to be the in-car host. The address is
        // converted before the network check, but it is only used once that check passes.
        val hostAddress = mainWifi.dhcpInfo.serverAddress.toInetAddress()
        // WifiInfo reports networkId -1 when the device is not associated with any network.
        if (info.networkId == -1) {
            // not connected to a network
            promptWifiSettings()
            return
        }

        // Pinging is network I/O, which Android forbids on the main thread, so the rest of the
        // flow runs on this worker thread.
        Thread {
            // An IOException from startSession, thrown when the token or device name is missing, ends
            // up in the inner catch. It is only printed, so the loading view stays on screen.
            try {
                try {
                    val ip = hostAddress.hostAddress

                    // connected to the network, now check if it can reach host
                    val isReachable = NetworkPinger.INSTANCE.ping(ip)
                    Logger.debug("PING", "IP Address = ${hostAddress.hostAddress}, Reachable = $isReachable")
                    if (isReachable) {
                        // host is reachable
                        PreferenceStore.instance.setHostAddress(hostAddress.hostAddress)
                        if (startSession) {
                            this.startSession()
                        } else {
                            RegistrationClient.start(context)
                            // The handler is bound to the main looper, so the timeout body runs on
                            // the UI thread even though it is posted from the worker thread.
                            // postDelayed takes milliseconds. If isConnecting is still set when
                            // the delay ends, the registration attempt is cancelled.
                            handler = Handler(Looper.getMainLooper())
                            handler!!.postDelayed({
                                if (PreferenceStore.instance.isConnecting) {
                                    // no response received within timeout
                                    RegistrationClient.cancelConnect()
                                    PreferenceStore.instance.isConnecting = false
                                    Utilities.showOkDialog(context as AuthenticationActivity, getString(R.string.er2Title), getString(R.string.er2Desc))
                                    showControlsOnUi()
                                }
                            }, AppConstants.JsonKeys.responseTimeout())
                        }
                    } else {
                        // host is not reachable
                        Utilities.showOkDialog(context as AuthenticationActivity, getString(R.string.er8Title), getString(R.string.er8Desc))
                        showControlsOnUi()
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }.start()
    }

    /**
     * This is the inverse of showControlsOnUi. Both post to the UI thread, so worker-thread code
     * can call them.
     */
    private fun showLoading() {
        runOnUiThread {
            startButton.visibility = View.GONE
            demoButton.visibility = View.GONE
            titleView.visibility = View.GONE
            descView.visibility = View.GONE
            loadingView.visibility = View.VISIBLE
            progressBar.visibility = View.VISIBLE
        }
    }

    private fun showControlsOnUi() {
        runOnUiThread {
            startButton.visibility = View.VISIBLE
            demoButton.visibility = View.VISIBLE
            titleView.visibility = View.VISIBLE
            descView.visibility = View.VISIBLE
            loadingView.visibility = View.GONE
            progressBar.visibility = View.GONE
        }
    }

    /**
     * Checks state in this order. An empty onboarding value means onboarding is still needed.
     * Otherwise an empty encrypted token means a QR scan. Otherwise the stored token and device
     * name are reused to open a session directly.
     */
    private fun checkUserState() {
        showLoading()
        val lastStartupTime = PreferenceStore.instance.readString(AppConstants.JsonKeys.onboardingHelpKey())
        if (lastStartupTime.equals("", ignoreCase = true)) {
            // First launch
            Logger.debug(logTag, "First start")
            val onboardingIntent = Intent(this, OnboardingActivity::class.java)
            startActivityForResult(onboardingIntent, AppConstants.JsonKeys.onboardingRequestCode())
        } else {
            // get encrypted token
            val encToken = PreferenceStore.instance.readString(AppConstants.JsonKeys.encryptedTokenKey())
            if (encToken.equals("", ignoreCase = true)) {
                // new user, need to scan QR Code
                Logger.debug(logTag, "NEW USER")
                openQrScan()
            } else {
                // existing user, get stored token to authenticate again
                Logger.debug(logTag, "EXISTING USER")
                // startSession throws if deviceName is null, so it must be read before connecting.
                deviceName = PreferenceStore.instance.readString(AppConstants.JsonKeys.deviceNameKey())
                try {
                    token = PropertyCipher.INSTANCE.decrypt(encToken)
                    // The decrypted token is put in PreferenceStore before connecting. A decrypt
                    // failure shows the authentication error and brings the buttons back.
                    PreferenceStore.instance.sessionToken = token!!
                    // connect to the wifi and start session
                    checkWifiAndConnect(true)
                } catch (e: Exception) {
                    e.printStackTrace()
                    showErrorDialog(context, getString(R.string.er3Title), getString(R.string.er3Desc))
                }
            }
        }
    }

    /**
     * The scan result returns to onActivityResult under qrScanRequestCode, which starts
     * registration.
     */
    private fun openQrScan() {
        showLoading()
        val qrActivityIntent = Intent(this, QRScanActivity::class.java)
        startActivityForResult(qrActivityIntent, AppConstants.JsonKeys.qrScanRequestCode())
    }

    /**
     * Called from the worker thread in checkWifiAndConnect. The registration client is closed
     * first, so only the command connection stays open. The timeout matches the registration one
     * but interrupts CommandControl instead.
     */
    private fun startSession() {
        if (token == null || deviceName == null) {
            throw IOException()
        }

        RegistrationClient.close()
        CommandControl.start(context)
        handler = Handler(Looper.getMainLooper())
        handler!!.postDelayed({
            if (PreferenceStore.instance.isConnecting) {
                // no response received within timeout
                CommandControl.interruptConnect()
                PreferenceStore.instance.isConnecting = false
                Utilities.showOkDialog(context as AuthenticationActivity, getString(R.string.er2Title), getString(R.string.er2Desc))
                showControlsOnUi()
            }
        }, AppConstants.JsonKeys.responseTimeout())
    }

    /**
     * Picks the feature screen and its selectedIndex. Demo mode always opens seats at index 0. A
     * last feature of climate opens ClimateActivity at index 1. Temperature, massage and any other
     * value all open SeatsActivity at index 0. finish removes this screen from the back stack.
     */
    private fun openNextScreen() {
        var intent: Intent
        val lastScreen = PreferenceStore.instance.readInt(AppConstants.JsonKeys.lastUsedFeatureKey())

        if (PreferenceStore.instance.isDemoMode) {
            PreferenceStore.instance.selectedIndex = 0
            intent = Intent(this, SeatsActivity::class.java)
        } else if (lastScreen == AppConstants.JsonKeys.featureClimate()) {
            PreferenceStore.instance.selectedIndex = 1
            intent = Intent(this, ClimateActivity::class.java)
        } else if (lastScreen == AppConstants.JsonKeys.featureTemperature() ||
            lastScreen == AppConstants.JsonKeys.featureMassage()) {
            PreferenceStore.instance.selectedIndex = 0
            intent = Intent(this, SeatsActivity::class.java)
        } else {
            PreferenceStore.instance.selectedIndex = 0
            intent = Intent(this, SeatsActivity::class.java)
        }

        startActivity(intent)
        finish()
    }

    /**
     * Public so other code can show a dialog and restore the buttons in one call.
     */
    fun showErrorDialog(context: Context, title: String, msg: String) {
        Utilities.showOkDialog(context, title, msg)
        showControlsOnUi()
    }

    /**
     * Dispatches on the command id. Unknown ids return without tracking. A registration success
     * stores the encrypted token but starts no session; the later userIdUpdate message does that.
     * An existing user triggers an updateUser request, and a success reply to it reconnects. An
     * invalid QR leads to QRFailedActivity, whose result reopens the scan. A JSONException is only
     * logged, and isConnecting keeps whatever value it had.
     */
    fun handleServerMessage(msgObj: JSONObject) {
        try {
            val messageId = msgObj.getInt(AppConstants.JsonKeys.commandIdKey())
            // This default is what gets tracked after an openSession reply that is not a success.
            var eventType = EventType.SESSION_FAILURE
            if (messageId == ClimateConstants.MessageIds.registration()) {
                PreferenceStore.instance.isConnecting = false
                val msgResult = msgObj.getInt(AppConstants.JsonKeys.dataKey())
                if (msgResult == AppConstants.JsonKeys.registrationSuccess()) {
                    // registration successful, store the encrypted token
                    Logger.debug(logTag, "New user registration success, now wait for friendly Name")
                    token = PreferenceStore.instance.sessionToken
                    try {
                        if (token != null) {
                            val encTokenVal = PropertyCipher.INSTANCE.encrypt(token!!)
                            // checkUserState later treats the user as existing because this
                            // encrypted value is present.
                            PreferenceStore.instance.writeString(AppConstants.JsonKeys.encryptedTokenKey(), encTokenVal)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    eventType = EventType.AUTHENTICATION_SUCCESSFUL
                } else if (msgResult == AppConstants.JsonKeys.registrationExistingUser()) {
                    // user already registered, store the token and send the update user message
                    Logger.debug(logTag, "New user already registered, update existing details")
                    token = PreferenceStore.instance.sessionToken
                    try {
                        if (token != null) {
                            val encTokenVal = PropertyCipher.INSTANCE.encrypt(token!!)
                            PreferenceStore.instance.writeString(AppConstants.JsonKeys.encryptedTokenKey(), encTokenVal)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    // This returns before the tracking at the end. The flow goes on when the
                    // updateUser reply arrives.
                    ByodLogger.INSTANCE.send(ClimateConstants.MessageIds.updateUser(), token!!)
                    return
                } else if (msgResult == AppConstants.JsonKeys.registrationInvalidQr()) {
                    // Invalid QR
                    Logger.debug(logTag, "New user registration failure, Invalid QR")
                    Utilities.trackEvent(EventType.AUTHENTICATION_FAILURE)
                    val qrFailIntent = Intent(context, QRFailedActivity::class.java)
                    startActivityForResult(qrFailIntent, AppConstants.JsonKeys.rescanRequestCode())
                    return
                } else {
                    Logger.debug(logTag, "New user registration failure, Unknown error code: $msgResult")
                    eventType = EventType.AUTHENTICATION_FAILURE
                }
            } else if (messageId == ClimateConstants.MessageIds.updateUser()) {
                val msgResult = msgObj.getInt(AppConstants.JsonKeys.dataKey())
                if (msgResult == AppConstants.JsonKeys.updateUserSuccess()) {
                    // The session needs the stored device name, which this screen has not read yet.
                    deviceName = PreferenceStore.instance.readString(AppConstants.JsonKeys.deviceNameKey())
                    checkWifiAndConnect(true)
                    return
                }
                // Only the invalid result is acted on. Any other result besides success is
                // ignored.
                if (msgResult != AppConstants.JsonKeys.updateUserInvalid()) {
                    return
                }
                Logger.debug(logTag, "Update User invalid")
                val qrFailIntent = Intent(context, QRFailedActivity::class.java)
                startActivityForResult(qrFailIntent, AppConstants.JsonKeys.rescanRequestCode())
                return
            } else if (messageId == ClimateConstants.MessageIds.userIdUpdate()) {
                // The name is capped at 32 characters. For example, a 40-character name keeps its
                // first 32.
                deviceName = msgObj.getString(AppConstants.JsonKeys.dataKey())
                if (deviceName!!.length > 32) {
                    deviceName = deviceName!!.substring(0, 32)
                }
                PreferenceStore.instance.writeString(AppConstants.JsonKeys.deviceNameKey(), deviceName!!)
                // A new device name arrives after registration. It is stored first so the session
                // started next finds it.
                checkWifiAndConnect(true)
                return
            } else if (messageId == ClimateConstants.MessageIds.openSession()) {
                // Clearing the flag makes the pending timeout do nothing. The buttons are restored
                // before the result is checked, so they are usable behind any error dialog.
                PreferenceStore.instance.isConnecting = false
                showControlsOnUi()
                val msgResult = msgObj.getInt(AppConstants.JsonKeys.dataKey())
                if (msgResult == AppConstants.JsonKeys.sessionOpened()) {
                    Logger.debug(logTag, "Session Opened successfully")
                    // The keep-alive starts only once the host confirms the session.
                    CommandControl.startKeepAlive()
                    Utilities.trackEvent(EventType.SESSION_SUCCESSFUL)
                    // proceed to the next screen
                    openNextScreen()
                    return
                } else if (msgResult == AppConstants.JsonKeys.sessionMaxReached()) {
                    Logger.debug(logTag, "Max sessions reached")
                    CommandControl.isConnected = false
                    CommandControl.disconnect()
                    Utilities.showOkDialog(
                        context as AuthenticationActivity,
                        getString(R.string.er5Title),
                        getString(R.string.er5Desc)
                    )
                } else if (msgResult == AppConstants.JsonKeys.sessionOpenError()) {
                    // This calls clearSession, as the rooted-device path in onCreate does, before
                    // dropping the connection.
                    PreferenceStore.instance.clearSession()
                    CommandControl.isConnected = false
                    CommandControl.disconnect()
                    Logger.debug(logTag, "Session Open Error: 16842798")
                    Utilities.showOkDialog(
                        context as AuthenticationActivity,
                        getString(R.string.er3Title),
                        getString(R.string.er3Desc)
                    )
                }
            } else {
                return
            }

            // Reached for a registration success or unknown result and for openSession results
            // other than success.
            Utilities.trackEvent(eventType)
        } catch (e: JSONException) {
            Logger.debug(logTag, "Exception: ${e.message}")
        }
    }

    /**
     * Example: 0x0100A8C0 gives the bytes C0, A8, 00, 01, that is 192.168.0.1. If the last octet
     * is 128 or more, the Int is negative and shr sign-extends. The 0xff mask keeps only the
     * wanted byte.
     */
    fun Int.toInetAddress(): InetAddress {
        // DhcpInfo holds the address little-endian: the lowest byte is the first of the address
        val highByte = this shr 24
        val addressBytes =
                byteArrayOf(
                    (this and 0xff).toByte(),
                    (this shr 8 and 0xff).toByte(),
                    (this shr 16 and 0xff).toByte(),
                    (highByte and 0xff).toByte()
                )
        return try {
            InetAddress.getByAddress(addressBytes)
        } catch (e: UnknownHostException) {
            // This only happens if the byte array has a bad length
            throw AssertionError()
        }
    }

    /**
     * Shows a dialog whose Wi-Fi button opens the system Wi-Fi settings. onActivityResult does not
     * match wifiSettingsRequestCode, so coming back from settings only restores the buttons.
     */
    fun promptWifiSettings() {
        val act = context as Activity
        act.runOnUiThread {
            Utilities.showConfirmDialog(
                context,
                getString(R.string.er7Title),
                getString(R.string.er7Desc),
                getString(R.string.Wifi),
                { act.startActivityForResult(Intent(Settings.ACTION_WIFI_SETTINGS), AppConstants.JsonKeys.wifiSettingsRequestCode()) },
                getString(R.string.Cancel)
            )
            showControlsOnUi()
        }
    }

    /**
     * The buttons are restored first for every result, so a cancelled sub-screen leaves the start
     * screen usable. An OK result from onboarding or from a rescan opens the QR scanner. An OK
     * result from the scanner starts registration.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        showControlsOnUi()

        if ((requestCode == AppConstants.JsonKeys.onboardingRequestCode() && resultCode == RESULT_OK) ||
           (requestCode == AppConstants.JsonKeys.rescanRequestCode() && resultCode == RESULT_OK)) {
            openQrScan()
        } else if ((requestCode == AppConstants.JsonKeys.qrScanRequestCode() && resultCode == RESULT_OK)) {
            showLoading()
            checkWifiAndConnect(false)
        }
    }

    /**
     * Order matters here. PreferenceStore is initialised before any read. Utilities.analytics is
     * set before events are tracked. The views are bound before showLoading touches them.
     */
    @SuppressLint("HardwareIds")
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setTheme(R.style.AppTheme)

        context = this

        PreferenceStore.instance.init(context as AuthenticationActivity, "BYODCLIENT")

        setContentView(R.layout.activity_authentication)
        val firebaseInstance = FirebaseAnalytics.getInstance(context)
        Utilities.analytics = firebaseInstance

        startButton = findViewById(R.id.start)
        startButton.setOnClickListener { checkUserState() }
        demoButton = findViewById(R.id.demo)
        demoButton.setOnClickListener {
            PreferenceStore.instance.isDemoMode = true
            Utilities.trackEvent(EventType.DEMO_MODE_ENTRY)
            openNextScreen()
        }

        titleView = findViewById(R.id.title)
        descView = findViewById(R.id.desc)
        loadingView = findViewById(R.id.loading)
        progressBar = findViewById(R.id.progressBar)
        showLoading()

        // On a rooted device the session is cleared and the activity closes when the dialog is
        // confirmed. The rest of setup is skipped.
        if (DeviceCheck.isDeviceRooted()) {
            PreferenceStore.instance.clearSession()
            val errorTitle = getString(R.string.er1Title)
            val errorDesc = getString(R.string.er1Desc)
            Utilities.showOkDialog(context, errorTitle, errorDesc, functionalCode = { finish() })
            return
        }

        // The device ID comes from ANDROID_ID after hashRepeatedly and lower-casing with the
        // default locale.
        val androidId: String = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

        // save device ID
        var devId = PreferenceStore.instance.hashRepeatedly(androidId)
        devId = devId.lowercase(Locale.getDefault())
        PreferenceStore.instance.deviceId = devId

        val intent = getIntent()
        if (intent != null) {
            // get dialog title and desc from intent extras
            val errorTitle = intent.getStringExtra("TITLE")
            val errorDesc = intent.getStringExtra("DESC")
            showControlsOnUi()

            // A caller can relaunch this screen with TITLE and DESC extras to show an error. Both
            // must be present.
            if (errorTitle != null && errorDesc != null) {
                // show error dialog
                Utilities.showOkDialog(context as AuthenticationActivity, errorTitle, errorDesc)
            } else if (intent.action != null) {
                // For a launch with an action, authentication starts automatically only when
                // onboarding has been done and a token is stored.
                val lastStartupTime = PreferenceStore.instance.readString(AppConstants.JsonKeys.onboardingHelpKey())
                val encToken = PreferenceStore.instance.readString(AppConstants.JsonKeys.encryptedTokenKey())
                if (!lastStartupTime.equals("", ignoreCase = true) &&
                    !encToken.equals("", ignoreCase = true)) {
                    checkUserState()
                }
            }
        }
    }

    /**
     * Removing the pending timeout stops it from showing a dialog on a destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        handler?.removeCallbacksAndMessages(null)
    }

    /**
     * Runs on every return to this screen, not only on the first creation.
     */
    override fun onResume() {
        super.onResume()
        Utilities.trackScreenView(this, ScreenId.AUTHENTICATION_SCREEN)
    }
}
