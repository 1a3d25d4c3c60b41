package com.prireto.incar.controller

import android.content.Context
import android.net.DhcpInfo
import android.net.wifi.WifiManager
import android.os.Looper
import com.prireto.incar.controller.command.CommandControl
import com.prireto.incar.controller.command.CommandSender
import com.prireto.incar.crypto.AppConstants
import com.prireto.incar.crypto.PreferenceStore
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo
import vehicle.VehicleServer
import java.io.File
import java.net.BindException

/**
 * What every test shares: a clean app state (the app keeps its state in singletons, which live as
 * long as the test JVM), the phone on the vehicle's Wi-Fi with the vehicle stand-in at this
 * machine's address, and waiting for the app's background threads.
 */
object TestBench {
    var vehicle: VehicleServer? = null

    /** Clears what an earlier test left in the app's singletons and preferences. */
    fun resetApp(): Context {
        val context = RuntimeEnvironment.getApplication()
        PreferenceStore.instance.init(context, "BYODCLIENT")
        context.getSharedPreferences("BYODCLIENT", 0).edit().clear().commit()
        context.deleteFile(AppConstants.keys.certFileName)
        val store = PreferenceStore.instance
        store.sessionToken = null
        store.isDemoMode = false
        store.isConnecting = false
        store.isWaiting = false
        store.isNetworkAlertShown = false
        store.selectedIndex = 0
        store.loggingEnabled = false
        if (CommandControl.isConnected) CommandControl.disconnect()
        CommandControl.stopKeepAlive()
        CommandSender.pendingCallbacks.clear()
        CommandSender.queue.clear()
        CommandSender.enabled = true
        return context
    }

    /** Wi-Fi on and connected, its DHCP server (the vehicle) at 127.0.0.1, this machine. */
    fun joinVehicleWifi(context: Context) {
        val wifi = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val shadow = shadowOf(wifi)
        wifi.isWifiEnabled = true
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).setNetworkId(1)
        shadow.setConnectionInfo(info)
        val dhcp = DhcpInfo()
        // DhcpInfo holds addresses little-endian: 127.0.0.1 is 0x0100007F.
        dhcp.serverAddress = 0x0100007F
        shadow.setDhcpInfo(dhcp)
    }

    /**
     * Starts a fresh vehicle stand-in on the app's port, stopping the previous one; waits while
     * another test run on this machine holds the port.
     */
    fun startVehicle(): VehicleServer {
        vehicle?.stop()
        val end = System.currentTimeMillis() + 120000
        while (true) {
            try {
                val server = VehicleServer().start()
                vehicle = server
                return server
            } catch (e: BindException) {
                if (System.currentTimeMillis() > end) throw e
                Thread.sleep(500)
            }
        }
    }

    /** The phone as pairing with [server] leaves it: its certificate, token and address stored. */
    fun pairedPhone(context: Context, server: VehicleServer) {
        context.openFileOutput(AppConstants.keys.certFileName, 0).use { it.write(server.certificate.encoded) }
        PreferenceStore.instance.sessionToken = server.password
        PreferenceStore.instance.hostAddress = "127.0.0.1"
    }

    /**
     * This machine's TCP sockets to the vehicle's port that the vehicle has closed and the phone
     * has not (CLOSE_WAIT), by local address.
     */
    fun halfClosedToVehicle(): Set<String> =
        listOf("/proc/net/tcp", "/proc/net/tcp6").map(::File).filter { it.exists() }
            .flatMap { it.readLines().drop(1) }.map { it.trim().split(Regex("\\s+")) }
            .filter { it[2].endsWith(":%04X".format(AppConstants.JsonKeys.serverPort())) && it[3] == "08" }
            .map { it[1] }.toSet()

    /** Fails if a socket to the vehicle that the app closed is still open a second later. */
    fun assertNoSocketLeftOpen(before: Set<String>) {
        Thread.sleep(1000)
        val left = halfClosedToVehicle() - before
        if (left.isNotEmpty()) throw AssertionError("sockets to the vehicle left open: $left")
    }

    fun stopVehicle() {
        vehicle?.stop()
        vehicle = null
    }

    /**
     * Runs the main looper until the condition holds, letting the app's threads and sockets
     * work in real time; fails after the timeout.
     */
    fun waitFor(timeoutMs: Long = 10000, what: String = "condition", condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }
}
