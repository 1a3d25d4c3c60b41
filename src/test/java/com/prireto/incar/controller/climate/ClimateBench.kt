package com.prireto.incar.controller.climate

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.prireto.incar.controller.Climate.ClimateActivity
import com.prireto.incar.controller.Climate.ClimateSettings
import com.prireto.incar.controller.TestBench
import com.prireto.incar.controller.command.CommandSender
import com.prireto.incar.controller.command.IntPair
import com.prireto.incar.crypto.AppConstants.JsonKeys
import com.prireto.incar.crypto.ClimateConstants.MessageIds
import com.prireto.incar.crypto.PreferenceStore
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import vehicle.VehicleServer

/** Starting the climate screen as the app does, and touching it as a user does. */
object ClimateBench {
    /** A phone paired with the vehicle that has seen the climate help; the vehicle's zones at 20 and 23 degrees. */
    fun pairedPhone(server: VehicleServer) {
        val context = TestBench.resetApp()
        TestBench.joinVehicleWifi(context)
        TestBench.pairedPhone(context, server)
        val store = PreferenceStore.instance
        store.isNetworkAlertShown = true
        store.writeString(JsonKeys.climateFirstStartKey(), "TRUE")
        server.zones[0].temperature = 20.0
        server.zones[1].temperature = 23.0
    }

    /**
     * The climate screen connected to [server], once every answer to its opening queries has
     * been applied. The screen asks for the configuration and both zones' status when it is
     * created and again when the session opens; a marker notification sent after the last answer
     * tells when the screen has read them all (a notification clears a command waiting for it).
     */
    fun connected(server: VehicleServer): ClimateActivity {
        val activity = Robolectric.buildActivity(ClimateActivity::class.java).setup().get()
        TestBench.waitFor(15000, "the session's queries") {
            val ids = fromPhone(server).map { it.getInt(JsonKeys.commandIdKey()) }
            val session = ids.subList(ids.indexOf(MessageIds.openSession()) + 1, ids.size)
            MessageIds.openSession() in ids && session.count { it == MessageIds.seatStateQuery() } >= 2 &&
                MessageIds.climateStateQuery() in session
        }
        Thread.sleep(300)
        CommandSender.pendingCallbacks.put(MessageIds.LOCK_STATUS, IntPair(0, 1))
        server.notifyAll(MessageIds.LOCK_STATUS, 0, server.zones[1].locked)
        TestBench.waitFor(5000, "the answers") { CommandSender.pendingCallbacks[MessageIds.LOCK_STATUS] == null }
        return activity
    }

    /** One of the screen's zones (driverZone, passengerZone) or their snapshots. */
    fun zone(activity: ClimateActivity, name: String): ClimateSettings {
        val field = ClimateActivity::class.java.getDeclaredField(name)
        field.isAccessible = true
        return field.get(activity) as ClimateSettings
    }

    /** The climate screen in demo mode: no connection at all. */
    fun demo(): ClimateActivity {
        TestBench.resetApp()
        PreferenceStore.instance.isDemoMode = true
        PreferenceStore.instance.writeString(JsonKeys.climateFirstStartKey(), "TRUE")
        return Robolectric.buildActivity(ClimateActivity::class.java).setup().get()
    }

    /** A finger down and up at (x, y) of [view], delivered through the window as a user's is. */
    fun tap(view: View, x: Float = view.width / 2f, y: Float = view.height / 2f) {
        val t = SystemClock.uptimeMillis()
        touch(view, t, t, MotionEvent.ACTION_DOWN, x, y)
        touch(view, t, t + 50, MotionEvent.ACTION_UP, x, y)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A quick horizontal swipe across [view] from fromX to toX at mid height. */
    fun fling(view: View, fromX: Float, toX: Float) {
        val t = SystemClock.uptimeMillis()
        val y = view.height / 2f
        touch(view, t, t, MotionEvent.ACTION_DOWN, fromX, y)
        for (i in 1..4) touch(view, t, t + 10L * i, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 4, y)
        touch(view, t, t + 50, MotionEvent.ACTION_UP, toX, y)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun touch(view: View, down: Long, time: Long, action: Int, x: Float, y: Float) {
        val at = IntArray(2)
        view.getLocationInWindow(at)
        val event = MotionEvent.obtain(down, time, action, at[0] + x, at[1] + y, 0)
        view.rootView.dispatchTouchEvent(event)
        event.recycle()
    }

    fun text(activity: ClimateActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /** The drawable resource an image view shows. */
    fun image(activity: ClimateActivity, id: Int) =
        shadowOf(activity.findViewById<ImageView>(id).drawable).createdFromResId

    fun visible(activity: ClimateActivity, id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    /** What this phone sent the vehicle (other test runs on the machine may reach it too). */
    fun fromPhone(server: VehicleServer) = server.received.filter { it.optString(JsonKeys.sessionKey()) == server.password }

    /** The commands the vehicle received with this id, as (position, data). */
    fun sent(server: VehicleServer, id: Int): List<Pair<Int, Any?>> =
        fromPhone(server).filter { it.getInt(JsonKeys.commandIdKey()) == id }
            .map { it.optInt(JsonKeys.positionKey()) to it.opt(JsonKeys.dataKey()) }

    /** Waits until the vehicle has received n commands with this id. */
    fun waitSent(server: VehicleServer, id: Int, n: Int = 1) =
        TestBench.waitFor(5000, "command $id") { sent(server, id).size >= n }

    /** A message as the vehicle sends it, for the screen's own handler. */
    fun message(id: Int, position: Int, data: Any): JSONObject =
        JSONObject().put(JsonKeys.commandIdKey(), id).put(JsonKeys.sessionKey(), "")
            .put(JsonKeys.positionKey(), position).put(JsonKeys.dataKey(), data)
}
