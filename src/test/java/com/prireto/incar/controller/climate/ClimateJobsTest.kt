/*
 * Drives the climate screen through its taps, flings, vehicle notifications and back button, and
 * checks both the screen and what the vehicle server receives. Most tests start a server, pair the
 * phone with pairedPhone and wait in connected until the opening queries are answered, so any
 * server settings meant for the opening state are made before connected. Confirmed state is read
 * from the zone snapshots, which change only on the vehicle's answers, while the visible widgets
 * change at once. The last test runs the same jobs in demo mode and expects the server to receive
 * nothing.
 */
package com.prireto.incar.controller.climate

import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.prireto.incar.controller.Authentication.AuthenticationActivity
import com.prireto.incar.controller.Climate.ClimateActivity
import com.prireto.incar.controller.Climate.ClimateHelp
import com.prireto.incar.controller.R
import com.prireto.incar.controller.TestBench
import com.prireto.incar.controller.command.CommandControl
import com.prireto.incar.controller.climate.ClimateBench.connected
import com.prireto.incar.controller.climate.ClimateBench.fling
import com.prireto.incar.controller.climate.ClimateBench.image
import com.prireto.incar.controller.climate.ClimateBench.pairedPhone
import com.prireto.incar.controller.climate.ClimateBench.sent
import com.prireto.incar.controller.climate.ClimateBench.tap
import com.prireto.incar.controller.climate.ClimateBench.text
import com.prireto.incar.controller.climate.ClimateBench.visible
import com.prireto.incar.controller.climate.ClimateBench.waitSent
import com.prireto.incar.controller.climate.ClimateBench.zone
import com.prireto.incar.crypto.AppConstants
import com.prireto.incar.crypto.AppConstants.JsonKeys
import com.prireto.incar.crypto.ClimateConstants.MessageIds
import com.prireto.incar.crypto.PreferenceStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Each job of the climate screen, connected to the vehicle stand-in; then all of them in demo mode. */
@RunWith(RobolectricTestRunner::class)
class ClimateJobsTest {
    /**
     * Each test starts its own server; stopping it and then resetting the app keeps one test's
     * connection and stored preferences out of the next.
     */
    @After
    fun tearDown() {
        TestBench.stopVehicle()
        TestBench.resetApp()
    }

    /**
     * Shortens the many lookups below where only View members such as visibility or isEnabled are
     * used.
     */
    private fun ClimateActivity.view(id: Int): View = findViewById(id)

    @Test
    fun powerSwitchesBothZonesOffAndOn() {
        val server = TestBench.startVehicle()
        pairedPhone(server)
        val activity = connected(server)
        // A single tap switches both zones, so one command is expected, at position 0 with data 0.
        tap(activity.view(R.id.power))
        waitSent(server, MessageIds.powerCommand())
        assertEquals(listOf(0 to 0), sent(server, MessageIds.powerCommand()))
        // These views change before any answer arrives; the wait below is what shows the vehicle
        // confirmed it.
        assertTrue(visible(activity, R.id.climateoff))
        assertFalse(visible(activity, R.id.tempControls))
        assertEquals(R.drawable.ic_off, image(activity, R.id.power))
        // The snapshot, not the displayed zone, holds what the vehicle answered, so this waits for
        // the round trip.
        TestBench.waitFor(what = "power off confirmed") { !zone(activity, "passengerZoneSnapshot").isPowered }
        assertTrue(server.zones.all { it.power == 0 })

        tap(activity.view(R.id.power))
        waitSent(server, MessageIds.powerCommand(), 2)
        // The second tap sends data 1, and the screen leaves the off state straight away.
        assertEquals(0 to 1, sent(server, MessageIds.powerCommand())[1])
        assertFalse(visible(activity, R.id.climateoff))
        assertEquals(R.drawable.ic_on, image(activity, R.id.power))
    }

    @Test
    fun autoIsSentForTheDriverZoneAndShownOnBothWhenShared() {
        val server = TestBench.startVehicle()
        pairedPhone(server)
        val activity = connected(server)
        val auto = activity.findViewById<TextView>(R.id.auto)
        tap(auto)
        waitSent(server, MessageIds.AUTO_MODE)
        // Auto goes out at position 1 with data 1, even though the passenger zone is the one on
        // screen.
        assertEquals(listOf(1 to 1), sent(server, MessageIds.AUTO_MODE))
        assertEquals(activity.getColor(R.color.green), (auto.background as ColorDrawable).color)
        // In auto the fan reading is blank and the plus arrow shows its disabled image.
        assertEquals("", text(activity, R.id.fan))
        assertEquals(R.drawable.im_right_sillhouttes_upper_auto, image(activity, R.id.face))
        assertEquals(R.drawable.ic_fan_distribution_control_plus_disabled, image(activity, R.id.fanUp))
        TestBench.waitFor(what = "auto confirmed") { zone(activity, "driverZoneSnapshot").isAutoMode }
        assertEquals(1, server.zones[0].auto)

        tap(auto)
        waitSent(server, MessageIds.AUTO_MODE, 2)
        assertEquals(1 to 0, sent(server, MessageIds.AUTO_MODE)[1])
        assertEquals(R.drawable.startbuttonshape, shadowOf(auto.background).createdFromResId)
        // Turning auto off brings back a numeric fan reading and the button's normal shape.
        assertEquals("3", text(activity, R.id.fan))
    }

    @Test
    fun fanSpeedStepsBothZonesWithinZeroToSeven() {
        val server = TestBench.startVehicle()
        pairedPhone(server)
        // The blower is set to 6 before connecting, so the opening answers show 6 and one step up
        // reaches the top of the range.
        server.zones.forEach { it.blower = 6 }
        val activity = connected(server)
        tap(activity.view(R.id.fanUp))
        waitSent(server, MessageIds.fanSpeedCommand())
        assertEquals("7", text(activity, R.id.fan))
        assertEquals(R.drawable.ic_fan_distribution_control_plus_disabled, image(activity, R.id.fanUp))
        assertEquals(R.drawable.im_right_sillhouttes_upper_level7100, image(activity, R.id.face))
        TestBench.waitFor(what = "speed 7 confirmed") { zone(activity, "driverZoneSnapshot").blowerSpeed == 7 }
        // At 7 this tap must send nothing; the final list of exactly two commands checks it.
        tap(activity.view(R.id.fanUp))

        // The vehicle itself moves the speed to 1, so one step down reaches the bottom of the
        // range.
        server.notifyAll(MessageIds.BLOWER_SPEED, 0, 1)
        TestBench.waitFor(what = "speed 1 shown") { text(activity, R.id.fan) == "1" }
        tap(activity.view(R.id.fanDown))
        waitSent(server, MessageIds.fanSpeedCommand(), 2)
        assertEquals("0", text(activity, R.id.fan))
        assertEquals(R.drawable.ic_fan_distribution_control_minus_disabled, image(activity, R.id.fanDown))
        TestBench.waitFor(what = "speed 0 confirmed") { zone(activity, "driverZoneSnapshot").blowerSpeed == 0 }
        tap(activity.view(R.id.fanDown))
        // Gives any command from the tap at 0 time to reach the server before the list is
        // compared.
        Thread.sleep(300)
        assertEquals(listOf(0 to 7, 0 to 0), sent(server, MessageIds.fanSpeedCommand()))
        assertTrue(server.zones.all { it.blower == 0 })
    }

    @Test
    fun ventsAreTouchedPerZone() {
        val server = TestBench.startVehicle()
        pairedPhone(server)
        // The configuration is read in the opening queries, so it must be set before connected.
        server.config = "1,1,1,11,1,2,2,2,0,1,1,1,0"
        val activity = connected(server)
        val foot = activity.view(R.id.foot)
        // passenger: the upper body closes the face vent of zone two
        tap(foot, y = foot.height * 0.3f)
        // The passenger tap at 30% of the height closes the face vent at position 2; the overlays
        // show upper off, lower on.
        waitSent(server, MessageIds.ventOff())
        assertEquals(listOf(2 to JsonKeys.faceVent()), sent(server, MessageIds.ventOff()))
        assertEquals(R.drawable.im_right_upper_wave_off, image(activity, R.id.faceoverlay))
        assertEquals(R.drawable.im_right_lower_wave_on, image(activity, R.id.footoverlay))
        TestBench.waitFor(what = "passenger airflow confirmed") {
            zone(activity, "passengerZoneSnapshot").airDistribution == AppConstants.AirflowMode.FOOT
        }

        // driver: the lower body closes the foot vent of zone one
        fling(foot, foot.width * 0.9f, foot.width * 0.1f)
        // After the fling to the driver, a tap at 60% of the height closes the foot vent at
        // position 1.
        tap(foot, y = foot.height * 0.6f)
        waitSent(server, MessageIds.ventOff(), 2)
        assertEquals(1 to JsonKeys.footVent(), sent(server, MessageIds.ventOff())[1])
        assertEquals(R.drawable.im_left_upper_wave_on, image(activity, R.id.faceoverlay))
        assertEquals(R.drawable.im_left_lower_wave_off, image(activity, R.id.footoverlay))
        // Both vents are checked on the server's zones, and the two untouched vents must still be
        // open.
        TestBench.waitFor(what = "vehicle airflow") { !server.zones[0].foot && !server.zones[1].face }
        assertTrue(server.zones[0].face && server.zones[1].foot)
    }

    @Test
    fun temperatureStepsPerZoneWithHiLoAndTheVehiclesUnits() {
        val server = TestBench.startVehicle()
        pairedPhone(server)
        // With 16.0 and 27.5 both zones start one step from their limits.
        server.zones[0].temperature = 16.0
        server.zones[1].temperature = 27.5
        val activity = connected(server)
        // The data may come back as any Number, so each value is made a Double before it is
        // compared with 28.0 and the others.
        fun temperatures() = sent(server, MessageIds.temperatureCommand()).map { it.first to (it.second as Number).toDouble() }
        assertEquals("27.5°C", text(activity, R.id.temp))
        tap(activity.view(R.id.tempUp))
        waitSent(server, MessageIds.temperatureCommand())
        // One step up from 27.5 shows HI and is sent as 28.0; its index 24 fits half-degree steps
        // from 16: (28 - 16) / 0.5 = 24.
        assertEquals("HI", text(activity, R.id.temp))
        assertEquals(R.drawable.ic_climate_temperature_control_up_disabled, image(activity, R.id.tempUp))
        TestBench.waitFor(what = "HI confirmed") { zone(activity, "passengerZoneSnapshot").index == 24 }
        // At HI this tap must send nothing; the final list has only three temperatures.
        tap(activity.view(R.id.tempUp))

        // from the passenger at HI to the driver at LO: only the down arrow is disabled
        val foot = activity.view(R.id.foot)
        // The driver at 16.0 shows LO, so the down arrow is disabled while the up arrow is normal
        // again.
        fling(foot, foot.width * 0.9f, foot.width * 0.1f)
        assertEquals("LO", text(activity, R.id.temp))
        assertEquals(R.drawable.ic_climate_temperature_control_down_disabled, image(activity, R.id.tempDown))
        assertEquals(R.drawable.ic_climate_temperature_control_up_normal, image(activity, R.id.tempUp))
        // Down at LO sends nothing; up gives 16.5, index (16.5 - 16) / 0.5 = 1, sent at position
        // 1.
        tap(activity.view(R.id.tempDown))
        tap(activity.view(R.id.tempUp))
        waitSent(server, MessageIds.temperatureCommand(), 2)
        assertEquals("16.5°C", text(activity, R.id.temp))
        TestBench.waitFor(what = "16.5 confirmed") { zone(activity, "driverZoneSnapshot").index == 1 }

        // The vehicle switches its units to Fahrenheit; 16.5 °C is 61.7 °F, and the screen is
        // expected to show 61°F.
        server.notifyAll(MessageIds.TEMPERATURE_UNITS, 0, 1)
        TestBench.waitFor(what = "Fahrenheit") { text(activity, R.id.temp) == "61°F" }
        tap(activity.view(R.id.tempUp))
        waitSent(server, MessageIds.temperatureCommand(), 3)
        // After the switch one step up is one degree, and 62.0 goes out as is, in the vehicle's
        // units.
        assertEquals("62°F", text(activity, R.id.temp))
        assertEquals(listOf(2 to 28.0, 1 to 16.5, 1 to 62.0), temperatures())
    }

    @Test
    fun flingSwitchesBetweenDriverAndPassenger() {
        val server = TestBench.startVehicle()
        pairedPhone(server)
        val activity = connected(server)
        val title = activity.findViewById<TextView>(R.id.main_toolbar_title)
        val face = activity.view(R.id.face)
        // The screen opens on the passenger zone, at the 23 degrees pairedPhone gave it.
        assertEquals("Passenger climate", title.text.toString())
        assertEquals("23°C", text(activity, R.id.temp))
        // A right-to-left fling shows the driver at 20 degrees with the left background; the
        // opposite fling goes back.
        fling(face, face.width * 0.9f, face.width * 0.1f)
        assertEquals("Driver climate", title.text.toString())
        assertEquals("20°C", text(activity, R.id.temp))
        assertEquals(R.drawable.left_bg_climate, image(activity, R.id.climatebg))
        fling(face, face.width * 0.1f, face.width * 0.9f)
        assertEquals("Passenger climate", title.text.toString())
        assertEquals(R.drawable.right_bg_climate, image(activity, R.id.climatebg))
    }

    @Test
    fun panelsFollowTheVehiclesState() {
        val server = TestBench.startVehicle()
        pairedPhone(server)
        // Ignition 0 before connecting makes the opening state show only the unavailable panel,
        // with the controls disabled.
        server.ignition = 0
        val activity = connected(server)
        val panels = intArrayOf(R.id.climateUnAvailableLayout, R.id.lockScreenLayout, R.id.frontClimateLayout)
        fun shown() = panels.filter { visible(activity, it) }
        // Sends the value at position 0 and then waits for the screen to show it.
        fun notify(id: Int, value: Any, what: String, condition: () -> Boolean) {
            server.notifyAll(id, 0, value)
            TestBench.waitFor(what = what, condition = condition)
        }
        assertEquals(listOf(R.id.climateUnAvailableLayout), shown())
        assertFalse(activity.view(R.id.tempUp).isEnabled)

        // The value 7 is sent as the ignition state; the screen is expected to clear every panel
        // and enable the controls.
        notify(MessageIds.ignitionState(), 7, "ignition on") { shown().isEmpty() }
        assertTrue(activity.view(R.id.tempUp).isEnabled)
        notify(MessageIds.LOCK_STATUS, 1, "locked") { shown() == listOf(R.id.lockScreenLayout) }
        // Sent without waiting: the next wait, which expects the front panel alone, also proves
        // the lock panel is gone.
        server.notifyAll(MessageIds.LOCK_STATUS, 0, 0)
        notify(MessageIds.FRONT_STATUS, 0, "front off") { shown() == listOf(R.id.frontClimateLayout) }
        // The same holds for the front panel, which must be hidden when climate off is checked.
        server.notifyAll(MessageIds.FRONT_STATUS, 0, 1)
        notify(MessageIds.POWER_STATUS, 0, "climate off") { visible(activity, R.id.climateoff) }
        // Climate off is shown by its own view, not by one of the three panels.
        assertEquals(listOf<Int>(), shown())

        // a configuration without climate control (zone one shared, the others unsupported)
        notify(MessageIds.VEHICLE_CONFIG, "1,1,1,11,1,1,0,0,0,1,1,1,0", "no climate") {
            shown() == listOf(R.id.climateUnAvailableLayout)
        }
    }

    @Test
    fun powerButtonFollowsZoneOneSharing() {
        val server = TestBench.startVehicle()
        pairedPhone(server)
        server.config = "1,1,1,11,1,1,1,2,0,1,1,1,0"
        val activity = connected(server)
        // INVISIBLE rather than GONE, so the layout keeps the button's place.
        assertEquals(View.INVISIBLE, activity.view(R.id.power).visibility)
        assertFalse(activity.view(R.id.fanUp).isEnabled)
        // This configuration differs from the starting one only in its sixth field; the screen
        // applies it while connected.
        server.notifyAll(MessageIds.VEHICLE_CONFIG, 0, "1,1,1,11,1,2,1,2,0,1,1,1,0")
        TestBench.waitFor(what = "power button back") { activity.view(R.id.power).visibility == View.VISIBLE }
        assertTrue(activity.view(R.id.fanUp).isEnabled)
    }

    @Test
    fun firstStartShowsTheHelpOverlay() {
        // The reset clears the help flag that pairedPhone and demo write, and demo mode avoids a
        // connection, so the first start opens the help.
        TestBench.resetApp()
        PreferenceStore.instance.isDemoMode = true
        val climate = Robolectric.buildActivity(ClimateActivity::class.java).setup().get()
        val intent = shadowOf(climate).nextStartedActivity
        assertEquals(ClimateHelp::class.java.name, intent.component!!.className)

        val help = Robolectric.buildActivity(ClimateHelp::class.java, intent).setup().get()
        val helper = help.findViewById<View>(R.id.helper)
        fun hint(id: Int) = help.findViewById<View>(id).visibility == View.VISIBLE
        // Taps at 10%/20% and then 50%/90% of the help image show the power hint and then the
        // temperature hint, one at a time.
        tap(helper, helper.width * 0.1f, helper.height * 0.2f)
        assertTrue(hint(R.id.power))
        assertEquals(R.drawable.im_climate_help_power, shadowOf(help.getHelper().drawable).createdFromResId)
        tap(helper, helper.width * 0.5f, helper.height * 0.9f)
        assertTrue(hint(R.id.temp))
        assertFalse(hint(R.id.power))
        // Tapping the shown hint hides it and leaves the image with no area marked.
        tap(help.findViewById(R.id.temp))
        assertFalse(hint(R.id.temp))
        assertEquals(R.drawable.im_climate_help_nothing, shadowOf(help.getHelper().drawable).createdFromResId)
        tap(help.findViewById(R.id.skip))
        assertTrue(help.isFinishing)

        // By now the help counts as seen, so a new climate screen starts nothing.
        val again = Robolectric.buildActivity(ClimateActivity::class.java).setup().get()
        assertNull(shadowOf(again).nextStartedActivity)
    }

    @Test
    fun vehicleNotificationsUpdateTheScreen() {
        val server = TestBench.startVehicle()
        pairedPhone(server)
        val activity = connected(server)
        server.notifyAll(MessageIds.BLOWER_SPEED, 0, 5)
        server.notifyAll(MessageIds.AIR_DISTRIBUTION, 1, 2)
        server.notifyAll(MessageIds.TEMPERATURE, 2, 25.0)
        // Only the last notification is waited for; the fan and vent results are checked after it
        // without a wait of their own.
        TestBench.waitFor(what = "notifications drawn") { text(activity, R.id.temp) == "25°C" }
        assertEquals("5", text(activity, R.id.fan))
        assertEquals(R.drawable.im_right_sillhouttes_upper_level580, image(activity, R.id.face))
        assertEquals(R.drawable.im_right_lower_wave_off, image(activity, R.id.footoverlay))
    }

    @Test
    fun unansweredCommandsRollBack() {
        val server = TestBench.startVehicle()
        pairedPhone(server)
        server.config = "1,1,1,11,1,2,1,1,0,1,1,1,0"
        val activity = connected(server)
        // The server stops answering, so both commands stay pending.
        server.silent = true
        tap(activity.view(R.id.fanUp))
        tap(activity.view(R.id.tempUp))
        // The display moves at once: fan 3 to 4 and temperature 23 to 23.5.
        assertEquals("4", text(activity, R.id.fan))
        assertEquals("23.5°C", text(activity, R.id.temp))
        waitSent(server, MessageIds.temperatureCommand())
        // zone three shared: the passenger's temperature goes out for the left zone
        assertEquals(listOf(1 to 23.5), sent(server, MessageIds.temperatureCommand()))
        TestBench.waitFor(what = "rollback") {
            // The main looper's clock moves only when the test moves it, so each check advances it
            // 500 ms until the unanswered commands are rolled back.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            text(activity, R.id.fan) == "3" && text(activity, R.id.temp) == "23°C"
        }
    }

    @Test
    fun backAsksToQuitAndLeavesTheVehicle() {
        val server = TestBench.startVehicle()
        pairedPhone(server)
        val activity = connected(server)
        // Back only opens the Quit dialog; the screen keeps running until the positive button is
        // tapped.
        activity.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(activity.getString(R.string.Quit), dialog.findViewById<TextView>(R.id.alertDialogMessage).text.toString())
        assertFalse(activity.isFinishing)
        tap(dialog.findViewById(R.id.alertDialogPositiveButton))
        assertTrue(activity.isFinishing)
        // Quitting sends the exit query and then drops the connection within two seconds.
        TestBench.waitFor(what = "exit query") { sent(server, MessageIds.exitSeats()).isNotEmpty() }
        TestBench.waitFor(2000, "disconnect") { !CommandControl.isConnected }
        // The passenger zone was on screen, so RIGHT_ZONE is expected to be stored, with climate
        // as the last used feature.
        assertEquals(AppConstants.RIGHT_ZONE, PreferenceStore.instance.readInt(AppConstants.KEY_ZONE))
        assertEquals(JsonKeys.featureClimate(), PreferenceStore.instance.readInt(JsonKeys.lastUsedFeatureKey()))
    }

    @Test
    fun demoModeRunsEveryJobAndSendsNothing() {
        // The server runs only to show that nothing reaches it.
        val server = TestBench.startVehicle()
        val activity = ClimateBench.demo()
        val foot = activity.view(R.id.foot)
        tap(activity.view(R.id.power))
        assertTrue(visible(activity, R.id.climateoff))
        tap(activity.view(R.id.power))
        tap(activity.view(R.id.fanUp))
        // Each job still changes the screen as it does when connected.
        assertEquals("4", text(activity, R.id.fan))
        tap(foot, y = foot.height * 0.3f)
        assertEquals(R.drawable.im_right_upper_wave_off, image(activity, R.id.faceoverlay))
        tap(activity.view(R.id.tempUp))
        assertEquals("22°C", text(activity, R.id.temp))
        tap(activity.view(R.id.auto))
        assertEquals("", text(activity, R.id.fan))
        fling(foot, foot.width * 0.9f, foot.width * 0.1f)
        assertEquals(R.drawable.left_bg_climate, image(activity, R.id.climatebg))
        activity.onBackPressed()
        // In demo mode back goes straight to the authentication screen, with no Quit dialog.
        assertEquals(AuthenticationActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
        // Leaves time for any stray message to arrive before the server's list is checked.
        Thread.sleep(300)
        assertEquals(listOf<Any>(), server.received.toList())
    }
}
