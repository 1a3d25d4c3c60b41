package com.prireto.incar.controller.auth

import android.app.Activity
import android.provider.Settings
import com.prireto.incar.controller.TestBench
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Starts the app from its launcher activity in the Robolectric host (README: "Run the app"); not
 * part of the test suite. Robolectric creates the app (MyApplication) from the manifest; the host's
 * part is the phone's: Wi-Fi on and joined, its DHCP server this machine (127.0.0.1), and an
 * ANDROID_ID. The launcher activity is the manifest's MAIN/LAUNCHER entry, started as the home
 * screen starts it.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchApp {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        TestBench.joinVehicleWifi(app)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "3f2a9c41d07b5e68")
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(launcher, intent).setup().get()
        println("${app.javaClass.simpleName} started ${activity.javaClass.simpleName}")
    }
}
