package com.prireto.incar.controller.auth

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.prireto.incar.controller.Authentication.AuthenticationActivity
import com.prireto.incar.controller.Authentication.QRScanActivity
import com.prireto.incar.controller.R
import com.prireto.incar.controller.Seats.SeatsActivity
import com.prireto.incar.controller.TestBench
import com.prireto.incar.controller.command.CommandControl
import com.prireto.incar.crypto.AppConstants
import com.prireto.incar.crypto.AppConstants.JsonKeys
import com.prireto.incar.crypto.ClimateConstants.MessageIds
import com.prireto.incar.crypto.PreferenceStore
import com.prireto.incar.crypto.PropertyCipher
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import vehicle.VehicleServer

/** What the auth tests share: the launcher, the scanner, the vehicle, a paired phone. */
object AuthBench {

    /** A clean app on the vehicle's Wi-Fi; the device has an ANDROID_ID, as every phone does. */
    fun phone(): Context {
        val context = TestBench.resetApp()
        TestBench.joinVehicleWifi(context)
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "3f2a9c41d07b5e68")
        // A fresh app holds no scanned pin and no vehicle address.
        PreferenceStore.instance.certNum = null
        PreferenceStore.instance.hostAddress = null
        drainStarted()
        return context
    }

    /** The launcher activity from the manifest, started as the home screen starts it. */
    fun launch(): ActivityController<AuthenticationActivity> {
        val context = RuntimeEnvironment.getApplication()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        return Robolectric.buildActivity(AuthenticationActivity::class.java, intent).setup()
    }

    /** A phone that paired with this vehicle earlier, as the app stored it. */
    fun paired(context: Context, server: VehicleServer, name: String = "Phone 1") {
        context.openFileOutput(AppConstants.keys.certFileName, 0).use { it.write(server.certificate.encoded) }
        val store = PreferenceStore.instance
        store.writeString(JsonKeys.onboardingHelpKey(), "TRUE")
        store.writeString(JsonKeys.encryptedTokenKey(), PropertyCipher.INSTANCE.encrypt(server.password))
        store.writeString(JsonKeys.deviceNameKey(), name)
        store.deviceId = store.hashRepeatedly("3f2a9c41d07b5e68").lowercase()
        server.phones[store.deviceId] = name
    }

    /** The activities the app started since the last call. */
    fun drainStarted(): List<Intent> {
        val list = ArrayList<Intent>()
        val shadow = shadowOf(RuntimeEnvironment.getApplication() as Application)
        while (true) list.add(shadow.nextStartedActivity ?: return list)
    }

    /** Waits until the app starts an activity of the class; returns its intent. */
    fun awaitStarted(cls: Class<*>, timeoutMs: Long = 15000): Intent {
        var found: Intent? = null
        TestBench.waitFor(timeoutMs, cls.simpleName) {
            found = drainStarted().lastOrNull { it.component?.className == cls.name }
            found != null
        }
        return found!!
    }

    /** The Seats screen the launcher opened once the session was open; the launcher has finished. */
    fun liveSeats(): ActivityController<SeatsActivity> {
        val context = phone()
        val vehicle = TestBench.startVehicle()
        paired(context, vehicle)
        val auth = launch()
        val seats = Robolectric.buildActivity(SeatsActivity::class.java, awaitStarted(SeatsActivity::class.java)).setup()
        auth.pause().stop().destroy()
        return seats
    }

    /** Opens the Seats screen the app started and taps its power: the command reaches the vehicle. */
    fun seatsDriveTheVehicle(vehicle: VehicleServer) {
        val seats = Robolectric.buildActivity(SeatsActivity::class.java, awaitStarted(SeatsActivity::class.java)).setup().get()
        TestBench.waitFor(what = "the session") { CommandControl.isConnected }
        seats.findViewById<View>(R.id.power).performClick()
        TestBench.waitFor(what = "the power command") {
            vehicle.received.any { it.getInt(JsonKeys.commandIdKey()) == MessageIds.temperaturePower() }
        }
    }

    /** The vehicle's pin with its first digit changed. */
    fun wrongPin(server: VehicleServer): String {
        val pin = VehicleServer.fingerprint(server.certificate)
        return (if (pin[0] == '0') "1" else "0") + pin.substring(1)
    }

    fun dialogTitle(): String? =
        ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.alertDialogTitle)?.text?.toString()

    fun awaitDialog(title: Int, timeoutMs: Long = 15000) {
        val context = RuntimeEnvironment.getApplication()
        TestBench.waitFor(timeoutMs, "dialog") { dialogTitle() == context.getString(title) }
    }

    /** The scanner the app opened for its result, with the camera allowed. */
    fun scanner(from: Activity): Pair<QRScanActivity, Intent> {
        val request = shadowOf(from).nextStartedActivityForResult
        assertEquals(QRScanActivity::class.java.name, request.intent.component!!.className)
        shadowOf(RuntimeEnvironment.getApplication() as Application).grantPermissions(Manifest.permission.CAMERA)
        return Robolectric.buildActivity(QRScanActivity::class.java, request.intent).setup().get() to request.intent
    }

    /** Scans the text with the scanner the app opened and hands the result back to the app. */
    fun scan(auth: AuthenticationActivity, text: String) {
        val (scanner, request) = scanner(auth)
        scanner.handleResult(Result(text, null, null, BarcodeFormat.QR_CODE))
        shadowOf(auth).receiveResult(request, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
    }
}
