/*
 * Drives the launcher's flows end to end under Robolectric against a VehicleServer on this
 * machine: onboarding and the camera permission, pairing by QR scan, reconnecting a paired phone,
 * bad or short codes, Wi-Fi and reachability errors, keep-alive and dropped sockets, going to the
 * background, demo mode and root detection. Each test starts from AuthBench.phone(), which resets
 * the app's singletons and joins the vehicle's Wi-Fi, and starts a vehicle only if it needs one.
 * Activities are built by hand from the intents the app starts, and their results are handed back
 * with receiveResult, so the order of clicks, builds and results follows the app's own navigation.
 */
package com.prireto.incar.controller.auth

import android.Manifest
import android.app.Activity
import android.content.Context
import android.net.DhcpInfo
import android.net.wifi.WifiManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import com.prireto.incar.controller.Activity.QRFailedActivity
import com.prireto.incar.controller.Activity.QRHelpActivity
import com.prireto.incar.controller.Authentication.AuthenticationActivity
import com.prireto.incar.controller.Authentication.OnboardingActivity
import com.prireto.incar.controller.Authentication.QRScanActivity
import com.prireto.incar.controller.Authentication.ViewFinderView
import com.prireto.incar.controller.Climate.ClimateActivity
import com.prireto.incar.controller.R
import com.prireto.incar.controller.Seats.SeatsActivity
import com.prireto.incar.controller.TestBench
import com.prireto.incar.controller.command.CommandControl
import com.prireto.incar.controller.utilities.Utilities
import com.prireto.incar.crypto.AppConstants
import com.prireto.incar.crypto.AppConstants.JsonKeys
import com.prireto.incar.crypto.ClimateConstants.MessageIds
import com.prireto.incar.crypto.PreferenceStore
import me.dm7.barcodescanner.zxing.ZXingScannerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/** The jobs that start at the launcher: onboarding, pairing, sessions and their errors. */
@RunWith(RobolectricTestRunner::class)
class AuthJobsTest {

    /**
     * Stops the vehicle after every test, even a failed one, so its port is free and no earlier
     * vehicle answers the next test.
     */
    @After
    fun tearDown() = TestBench.stopVehicle()

    /**
     * Runs the tasks already due on the main looper without moving its clock forward.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun firstStartLeadsThroughOnboardingAndCameraPermissionToTheScanner() {
        // phone() writes no onboarding flag, so Start leads to onboarding before the scanner.
        AuthBench.phone()
        val auth = AuthBench.launch().get()
        auth.findViewById<Button>(R.id.start).performClick()
        // Onboarding is started for a result; its intent is turned into a real activity on the
        // next line.
        val request = shadowOf(auth).nextStartedActivityForResult
        val onboarding = Robolectric.buildActivity(OnboardingActivity::class.java, request.intent).setup().get()
        val dots = onboarding.findViewById<TabLayout>(R.id.tabDots)
        val proceed = onboarding.findViewById<Button>(R.id.proceed)
        assertEquals(3, dots.tabCount)
        // Proceed stays hidden until the last of the three pages.
        assertEquals(View.INVISIBLE, proceed.visibility)
        // Two taps on the right arrow move from page 0 to page 2, the last, where proceed shows
        // the get-started text.
        onboarding.findViewById<ImageView>(R.id.right).performClick()
        onboarding.findViewById<ImageView>(R.id.right).performClick()
        idle()
        assertEquals(2, dots.selectedTabPosition)
        assertEquals(View.VISIBLE, proceed.visibility)
        assertEquals(auth.getString(R.string.getstarted), proceed.text)
        proceed.performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(onboarding).resultCode)
        // Handing onboarding's RESULT_OK back to the launcher makes it open the scanner, read as
        // the next result request.
        shadowOf(auth).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(onboarding).resultIntent)

        // The scanner asks for the camera, and scans once it is allowed.
        val scanRequest = shadowOf(auth).nextStartedActivityForResult
        val scanner = Robolectric.buildActivity(QRScanActivity::class.java, scanRequest.intent).setup().get()
        val ask = shadowOf(scanner).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), ask.requestedPermissions.toList())
        val view = shadowOf(scanner).contentView as ZXingScannerView
        assertTrue(view.getChildAt(0) is ViewFinderView)
        // resultHandler is private, so it is read by reflection; it stays null while the camera is
        // not yet allowed.
        val handler = ZXingScannerView::class.java.getDeclaredField("resultHandler").apply { isAccessible = true }
        assertEquals(null, handler.get(view))
        // A grant result of 0 is PERMISSION_GRANTED; the scanner then sets itself as the handler,
        // and the check is polled instead of made once.
        scanner.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(0))
        TestBench.waitFor(what = "the scanner") { handler.get(view) === scanner }
    }

    @Test
    fun pairingANewPhoneOpensTheSessionAndTheSeats() {
        val context = AuthBench.phone()
        val vehicle = TestBench.startVehicle()
        // Marks onboarding as seen, so Start opens the scanner directly.
        PreferenceStore.instance.writeString(JsonKeys.onboardingHelpKey(), "TRUE")
        val auth = AuthBench.launch().get()
        // Sockets already half-closed before this test are left out of the later check.
        val halfClosed = TestBench.halfClosedToVehicle()
        auth.findViewById<Button>(R.id.start).performClick()
        // Scanning the text the vehicle's QR code carries makes the app register and then open a
        // session.
        AuthBench.scan(auth, vehicle.pairingText)
        AuthBench.awaitStarted(SeatsActivity::class.java)
        // The registration connection, done with, is closed down to its TCP socket.
        TestBench.assertNoSocketLeftOpen(halfClosed)
        val store = PreferenceStore.instance
        // Pairing leaves the friendly name, the device id the vehicle registered, the encrypted
        // token, the certificate file and the vehicle's address stored.
        assertEquals("Phone 1", store.readString(JsonKeys.deviceNameKey()))
        assertEquals(store.deviceId, vehicle.phones.keys.single())
        assertTrue(store.readString(JsonKeys.encryptedTokenKey()).isNotEmpty())
        assertTrue(File(context.filesDir, AppConstants.keys.certFileName).exists())
        assertEquals("127.0.0.1", store.hostAddress)
        assertTrue(CommandControl.isConnected)
        // The launcher finishes once it has started Seats.
        assertTrue(auth.isFinishing)
    }

    @Test
    fun aPhoneTheVehicleKnowsPairsAgainAndOpensItsSession() {
        val context = AuthBench.phone()
        val vehicle = TestBench.startVehicle()
        AuthBench.paired(context, vehicle)
        // A session error cleared the token; the vehicle still knows the phone.
        PreferenceStore.instance.writeString(JsonKeys.encryptedTokenKey(), "")
        val auth = AuthBench.launch().get()
        auth.findViewById<Button>(R.id.start).performClick()
        // The vehicle already knows this device id, so after registering the app also sends
        // updateUser, which the next assertion finds.
        AuthBench.scan(auth, vehicle.pairingText)
        AuthBench.awaitStarted(SeatsActivity::class.java)
        assertTrue(vehicle.received.any { it.getInt(JsonKeys.commandIdKey()) == MessageIds.updateUser() })
        assertTrue(CommandControl.isConnected)
    }

    @Test
    fun aReturningPhoneConnectsStraightToTheLastScreenUsed() {
        val context = AuthBench.phone()
        val vehicle = TestBench.startVehicle()
        AuthBench.paired(context, vehicle)
        // Climate stored as the last used feature: a paired phone with its token skips the scanner
        // and opens Climate.
        PreferenceStore.instance.writeInt(JsonKeys.lastUsedFeatureKey(), JsonKeys.featureClimate())
        AuthBench.launch().get()
        AuthBench.awaitStarted(ClimateActivity::class.java)
        // The first id the vehicle receives is openSession and no registration is ever sent, so
        // the stored token is used as it is.
        assertEquals(listOf(MessageIds.openSession()), vehicle.received.map { it.getInt(JsonKeys.commandIdKey()) }.distinct().take(1))
        assertTrue(vehicle.received.none { it.getInt(JsonKeys.commandIdKey()) == MessageIds.registration() })
        // Opening Climate leaves the selected index at 1.
        assertEquals(1, PreferenceStore.instance.selectedIndex)
    }

    @Test
    fun aWrongQrOpensQrFailedWhoseHelpAndScanAgainWork() {
        AuthBench.phone()
        val vehicle = TestBench.startVehicle()
        PreferenceStore.instance.writeString(JsonKeys.onboardingHelpKey(), "TRUE")
        val auth = AuthBench.launch().get()
        auth.findViewById<Button>(R.id.start).performClick()
        // Keeps everything after the first 16 characters of the pairing text but changes those 16,
        // the token, so the vehicle rejects the registration.
        AuthBench.scan(auth, "WRONGPASSWORD123" + vehicle.pairingText.substring(16))
        var request: org.robolectric.shadows.ShadowActivity.IntentForResult? = null
        // The rejection arrives over the socket, so the next result request is polled for until
        // QRFailed is started.
        TestBench.waitFor(what = "QRFailedActivity") { request = shadowOf(auth).nextStartedActivityForResult; request != null }
        assertEquals(QRFailedActivity::class.java.name, request!!.intent.component!!.className)
        assertEquals(JsonKeys.rescanRequestCode(), request!!.requestCode)
        val failed = Robolectric.buildActivity(QRFailedActivity::class.java, request!!.intent).setup().get()
        // The info text opens the help screen, whose close button finishes it.
        failed.findViewById<TextView>(R.id.info).performClick()
        val help = shadowOf(failed).nextStartedActivity
        assertEquals(QRHelpActivity::class.java.name, help.component!!.className)
        val helpScreen = Robolectric.buildActivity(QRHelpActivity::class.java, help).setup().get()
        helpScreen.findViewById<ImageView>(R.id.close).performClick()
        assertTrue(helpScreen.isFinishing)
        // Scan again finishes QRFailed; once its result reaches the launcher, the launcher opens
        // the scanner again, and AuthBench.scan uses that new request.
        failed.findViewById<Button>(R.id.scanagain).performClick()
        assertTrue(failed.isFinishing)
        shadowOf(auth).receiveResult(request!!.intent, shadowOf(failed).resultCode, shadowOf(failed).resultIntent)
        // Scanning the right code now pairs the phone.
        AuthBench.scan(auth, vehicle.pairingText)
        AuthBench.awaitStarted(SeatsActivity::class.java)
    }

    @Test
    fun aShortQrGoesBackToStartAndAPinMismatchOrASilentVehicleEndInTheNoResponseDialog() {
        AuthBench.phone()
        val vehicle = TestBench.startVehicle()
        PreferenceStore.instance.writeString(JsonKeys.onboardingHelpKey(), "TRUE")
        val auth = AuthBench.launch().get()

        auth.findViewById<Button>(R.id.start).performClick()
        // Five characters are shorter than a token and pin, so the scanner sets nothing and
        // cancels; no dialog shows, Start is offered again and nothing is sent.
        AuthBench.scan(auth, "SHORT")
        // The sleep and idle give any background attempt time to show itself before asserting that
        // nothing happened.
        Thread.sleep(1000)
        idle()
        assertEquals(null, AuthBench.dialogTitle())
        assertEquals(View.VISIBLE, auth.findViewById<Button>(R.id.start).visibility)
        assertTrue(vehicle.received.isEmpty())

        // Clears earlier dialogs so dialogTitle sees only the ones this step shows.
        ShadowDialog.reset()
        auth.findViewById<Button>(R.id.start).performClick()
        // Right token, wrong pin: the certificate check fails before any message is sent and shows
        // er2.
        AuthBench.scan(auth, vehicle.password + AuthBench.wrongPin(vehicle))
        AuthBench.awaitDialog(R.string.er2Title)
        assertTrue(vehicle.received.isEmpty())

        ShadowDialog.reset()
        // A silent vehicle takes the registration but never replies; no dialog shows until idleFor
        // moves the main looper's clock past the response timeout.
        vehicle.silent = true
        auth.findViewById<Button>(R.id.start).performClick()
        AuthBench.scan(auth, vehicle.pairingText)
        TestBench.waitFor(what = "the registration") { vehicle.received.isNotEmpty() }
        assertEquals(null, AuthBench.dialogTitle())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(JsonKeys.responseTimeout()))
        assertEquals(auth.getString(R.string.er2Title), AuthBench.dialogTitle())
        assertEquals(View.VISIBLE, auth.findViewById<Button>(R.id.start).visibility)
    }

    @Test
    fun wifiOffPromptsForTheWifiSettingsAndAnUnreachableHostSaysSo() {
        val context = AuthBench.phone()
        val vehicle = TestBench.startVehicle()
        AuthBench.paired(context, vehicle)
        val wifi = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // With Wi-Fi off, launching a paired phone shows er7, and its positive button opens the
        // Wi-Fi settings for a result.
        wifi.isWifiEnabled = false
        val auth = AuthBench.launch().get()
        AuthBench.awaitDialog(R.string.er7Title)
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.alertDialogPositiveButton).performClick()
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(auth).nextStartedActivityForResult.intent.action)

        wifi.isWifiEnabled = true
        val dhcp = DhcpInfo()
        dhcp.serverAddress = -1 // 255.255.255.255, which ping does not reach
        shadowOf(wifi).setDhcpInfo(dhcp)
        // With Wi-Fi on but the host unreachable, Start shows er8 and nothing reaches the vehicle.
        auth.findViewById<Button>(R.id.start).performClick()
        AuthBench.awaitDialog(R.string.er8Title)
        assertTrue(vehicle.received.isEmpty())
    }

    @Test
    fun keepAliveHoldsTheSessionWhileTheVehicleAnswersAndEndsItWhenItStops() {
        AuthBench.liveSeats()
        val vehicle = TestBench.vehicle!!
        // Waits past one keep-alive timeout: the vehicle answers every keepAliveQuery, so the
        // session stays open, and at least three queries have been sent.
        Thread.sleep(JsonKeys.keepAliveTimeoutMs() + 2000)
        assertTrue(CommandControl.isConnected)
        assertTrue(vehicle.received.count { it.getInt(JsonKeys.commandIdKey()) == MessageIds.keepAliveQuery() } >= 3)
        // Discards the starts so far, so awaitStarted finds only the one the failure causes.
        AuthBench.drainStarted()

        // Once the vehicle stops answering, the keep-alive times out; the app returns to the
        // launcher with er2 in the TITLE extra and closes the session.
        vehicle.silent = true
        val back = AuthBench.awaitStarted(AuthenticationActivity::class.java, JsonKeys.keepAliveTimeoutMs() + 5000)
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.er2Title), back.getStringExtra("TITLE"))
        assertFalse(CommandControl.isConnected)
    }

    @Test
    fun aDroppedSocketSendsSeatsBackToAuthenticationWithTheError() {
        AuthBench.liveSeats()
        AuthBench.drainStarted()
        // The vehicle ends the session's socket from its own side.
        TestBench.vehicle!!.dropConnections()
        val back = AuthBench.awaitStarted(AuthenticationActivity::class.java, JsonKeys.keepAliveTimeoutMs() + 5000)
        // A reset socket fails the read (er7); a closed one ends it, and the keep-alive times out (er2).
        val context = RuntimeEnvironment.getApplication()
        assertTrue(back.getStringExtra("TITLE") in setOf(context.getString(R.string.er7Title), context.getString(R.string.er2Title)))
        // A launcher built from that intent shows the title as its dialog and offers Start again.
        val auth = Robolectric.buildActivity(AuthenticationActivity::class.java, back).setup().get()
        assertEquals(back.getStringExtra("TITLE"), AuthBench.dialogTitle())
        assertEquals(View.VISIBLE, auth.findViewById<Button>(R.id.start).visibility)
    }

    @Test
    fun goingToTheBackgroundDisconnects() {
        val seats = AuthBench.liveSeats()
        assertTrue(CommandControl.isConnected)
        val halfClosed = TestBench.halfClosedToVehicle()
        // The last started screen stops: the app went to the background (Home).
        seats.pause().stop()
        TestBench.waitFor(what = "the disconnection") { !CommandControl.isConnected }
        TestBench.assertNoSocketLeftOpen(halfClosed)
    }

    @Test
    fun theDemoButtonOpensSeatsWithoutAConnection() {
        AuthBench.phone()
        val auth = AuthBench.launch().get()
        // Demo starts Seats and sets the demo flag; phone() started no vehicle, and no session is
        // opened.
        auth.findViewById<Button>(R.id.demo).performClick()
        assertEquals(SeatsActivity::class.java.name, shadowOf(auth).nextStartedActivity.component!!.className)
        assertTrue(PreferenceStore.instance.isDemoMode)
        assertFalse(CommandControl.isConnected)
        assertTrue(auth.isFinishing)
    }

    @Test
    fun startAfterTheBackKeyLeftDemoModeDrivesTheVehicle() {
        val context = AuthBench.phone()
        val vehicle = TestBench.startVehicle()
        AuthBench.paired(context, vehicle)
        // The start screen as the app's own screens open it: it waits for Start or Demo.
        val auth = Robolectric.buildActivity(AuthenticationActivity::class.java).setup().get()
        // Demo first, then back from the demo Seats to the launcher; Start there must leave demo
        // mode, shown by a power command reaching the vehicle.
        auth.findViewById<Button>(R.id.demo).performClick()
        val demo = Robolectric.buildActivity(SeatsActivity::class.java, AuthBench.awaitStarted(SeatsActivity::class.java)).setup().get()
        demo.onBackPressed()
        val launcher = Robolectric.buildActivity(AuthenticationActivity::class.java,
            AuthBench.awaitStarted(AuthenticationActivity::class.java)).setup().get()
        launcher.findViewById<Button>(R.id.start).performClick()
        AuthBench.seatsDriveTheVehicle(vehicle)
    }

    @Test
    fun aRootedDeviceIsStoppedWithItsDialog() {
        AuthBench.phone()
        // test-keys in Build.TAGS counts as rooted, so launching shows the er1 dialog.
        ShadowBuild.setTags("release-keys,test-keys")
        val auth = AuthBench.launch().get()
        assertEquals(auth.getString(R.string.er1Title), AuthBench.dialogTitle())
        // A tap on the dialog finishes the launcher, and Start stays hidden.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.alertLayout).performClick()
        assertTrue(auth.isFinishing)
        assertEquals(View.GONE, auth.findViewById<Button>(R.id.start).visibility)
    }
}
