package com.prireto.incar.controller.seats

import android.app.Dialog
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import com.prireto.incar.controller.R
import com.prireto.incar.controller.Seats.SeatsActivity
import com.prireto.incar.controller.TestBench
import com.prireto.incar.controller.utilities.Utilities
import com.prireto.incar.crypto.AppConstants.JsonKeys
import com.prireto.incar.crypto.ClimateConstants.MessageIds
import com.prireto.incar.crypto.PreferenceStore
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import vehicle.VehicleServer

/** The Seats screen as the app starts it, and the touches and looks its tests need. */
object SeatsBench {

    /** A phone paired with a fresh vehicle stand-in; past the first-start questions unless asked. */
    fun pairedPhone(firstStart: Boolean = false): VehicleServer {
        val context = TestBench.resetApp()
        TestBench.joinVehicleWifi(context)
        val server = TestBench.startVehicle()
        TestBench.pairedPhone(context, server)
        if (!firstStart) answeredFirstStart()
        return server
    }

    /** Demo mode, with the vehicle features the stand-in reports (a demo gets no configuration). */
    fun demoPhone(firstStart: Boolean = false) {
        TestBench.resetApp()
        PreferenceStore.instance.isDemoMode = true
        Utilities.parseVehicleConfig(CONFIG)
        if (!firstStart) answeredFirstStart()
    }

    /** The stand-in's features: every seat part, climatic seats, steering on the left. */
    const val CONFIG = "1,1,1,11,1,2,1,2,0,1,1,1,0"

    private fun answeredFirstStart() {
        val store = PreferenceStore.instance
        store.writeString(JsonKeys.usageStatusKey(), "NO")
        store.writeString(JsonKeys.temperatureHelpShown(), "TRUE")
        store.writeString(JsonKeys.massageHelpShown(), "TRUE")
    }

    fun launch(): SeatsActivity = Robolectric.buildActivity(SeatsActivity::class.java).setup().get()

    /**
     * Launches the screen and waits until the vehicle's seat status shows on it, and until the
     * start-up queries (sent twice, some after a send pause) have all been answered.
     */
    fun connected(server: VehicleServer, shown: (SeatsActivity) -> Boolean): SeatsActivity {
        val activity = launch()
        TestBench.waitFor(what = "seat status") { shown(activity) }
        val queries = { server.received.count { it.getInt(JsonKeys.commandIdKey()) != MessageIds.keepAliveQuery() } }
        var seen = -1
        while (seen != queries()) {
            seen = queries()
            Thread.sleep(300)
        }
        TestBench.waitFor { true }
        return activity
    }

    /** The right seat heating at its first level on the vehicle, shown on the screen. */
    fun heatingRightSeat(server: VehicleServer): SeatsActivity {
        server.seats[1].heatOn = 1
        server.seats[1].heatCode = 1
        return connected(server) { layers(it).firstOrNull() == "right_seat_back_heating_level_plus_1" }
    }

    /** Touch down and release on the view at these fractions of its size. */
    fun tap(view: View, fx: Double, fy: Double) {
        val x = (view.width * fx).toFloat()
        val y = (view.height * fy).toFloat()
        val time = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A quick horizontal swipe across the seat picture. */
    fun fling(activity: SeatsActivity, leftward: Boolean) {
        val view = activity.findViewById<View>(R.id.seats)
        val y = view.height / 2f
        val (from, to) = if (leftward) Pair(view.width * 0.9f, view.width * 0.1f) else Pair(view.width * 0.1f, view.width * 0.9f)
        val time = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, from, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_MOVE, (from + to) / 2, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 40, MotionEvent.ACTION_UP, to, y, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Presses the slider where the given step is and lets go. */
    fun slide(activity: SeatsActivity, step: Int) {
        val bar = activity.findViewById<SeekBar>(R.id.seekBar)
        val track = bar.width - bar.paddingLeft - bar.paddingRight
        val x = bar.paddingLeft + track * step / bar.max.toFloat()
        val y = bar.height / 2f
        val time = SystemClock.uptimeMillis()
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The drawables of the seat layers the last redraw stacked on the overlay, shortened. */
    fun layers(activity: SeatsActivity): List<String> {
        val lines = shadowOf(activity.seatBitmap).description.lines()
            .filter { it.contains("drawable/") }.map { it.substringAfter("drawable/") }
        val start = lines.indexOfLast { it.contains("_seat_back_") && !it.contains("control") }
        return lines.drop(maxOf(start, 0))
    }

    /** What the vehicle was sent under this command id, as (position, data) pairs. */
    fun sent(server: VehicleServer, id: Int): List<Pair<Int, Int>> =
        server.received.filter { it.getInt(JsonKeys.commandIdKey()) == id && it.has(JsonKeys.dataKey()) }
            .map { Pair(it.getInt(JsonKeys.positionKey()), it.getInt(JsonKeys.dataKey())) }

    fun waitSent(server: VehicleServer, id: Int, position: Int, data: Int) =
        TestBench.waitFor(what = "command $id $position $data") { sent(server, id).contains(Pair(position, data)) }

    fun text(activity: SeatsActivity, id: Int): String =
        activity.findViewById<TextView>(id).let { if (it.visibility == View.VISIBLE) it.text.toString() else "" }

    /** The shown dialog of Utilities with this message, if any. */
    fun dialog(message: String): Dialog? = ShadowDialog.getShownDialogs().lastOrNull {
        it.isShowing && it.findViewById<TextView>(R.id.alertDialogMessage)?.text?.toString() == message
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> field(activity: SeatsActivity, name: String): T =
        SeatsActivity::class.java.getDeclaredField(name).let { it.isAccessible = true; it.get(activity) as T }

    fun message(id: Int, position: Int, data: Any): JSONObject = JSONObject()
        .put(JsonKeys.commandIdKey(), id).put(JsonKeys.sessionKey(), PreferenceStore.instance.sessionToken ?: "")
        .put(JsonKeys.positionKey(), position).put(JsonKeys.dataKey(), data)
}
