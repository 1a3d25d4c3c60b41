/*
 * Drives each job of the Seats screen through its real UI under Robolectric. Each test builds its
 * setting through SeatsBench: a phone paired with a fresh VehicleServer, or demo mode. It then
 * launches SeatsActivity and acts on it with clicks, taps, flings and slider presses. It checks
 * two things: what the server received through SeatsBench.sent or waitSent, and which drawables
 * the last redraw stacked on the seat overlay through SeatsBench.layers. The app's singletons
 * (PreferenceStore, Utilities, CommandSender, CommandControl) carry state from one step to the
 * next. For that reason each test starts by resetting through SeatsBench, and the server is
 * stopped after every test.
 */
package com.prireto.incar.controller.seats

import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.SeekBar
import androidx.appcompat.app.AlertDialog
import com.prireto.incar.controller.Authentication.AuthenticationActivity
import com.prireto.incar.controller.Massage.MassageHelp
import com.prireto.incar.controller.Massage.MassageProgramDialog
import com.prireto.incar.controller.Massage.MassageZoneDialog
import com.prireto.incar.controller.R
import com.prireto.incar.controller.Seats.SeatsActivity
import com.prireto.incar.controller.Temperature.TemperatureHelp
import com.prireto.incar.controller.TestBench
import com.prireto.incar.controller.command.CommandControl
import com.prireto.incar.controller.command.CommandSender
import com.prireto.incar.controller.seats.SeatsBench.connected
import com.prireto.incar.controller.seats.SeatsBench.demoPhone
import com.prireto.incar.controller.seats.SeatsBench.dialog
import com.prireto.incar.controller.seats.SeatsBench.fling
import com.prireto.incar.controller.seats.SeatsBench.heatingRightSeat
import com.prireto.incar.controller.seats.SeatsBench.launch
import com.prireto.incar.controller.seats.SeatsBench.layers
import com.prireto.incar.controller.seats.SeatsBench.pairedPhone
import com.prireto.incar.controller.seats.SeatsBench.sent
import com.prireto.incar.controller.seats.SeatsBench.slide
import com.prireto.incar.controller.seats.SeatsBench.tap
import com.prireto.incar.controller.seats.SeatsBench.text
import com.prireto.incar.controller.seats.SeatsBench.waitSent
import com.prireto.incar.controller.utilities.Utilities
import com.prireto.incar.crypto.AppConstants.ActiveSeatMode
import com.prireto.incar.crypto.AppConstants.JsonKeys
import com.prireto.incar.crypto.ClimateConstants.MessageIds
import com.prireto.incar.crypto.PreferenceStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Each job of the Seats screen, connected to the vehicle stand-in, or in demo mode. */
// The layer checks read the drawables each bitmap was decoded from, as legacy graphics record them.
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@RunWith(RobolectricTestRunner::class)
class SeatsJobsTest {
    /**
     * Runs after every test, including the ones that never started a vehicle, so the next
     * pairedPhone call gets a new server.
     */
    @After
    fun tearDown() = TestBench.stopVehicle()

    /**
     * Clicks and then idles the main looper, so any redraw or dialog the click listener posts has
     * run before the test asserts on the screen.
     */
    private fun SeatsActivity.click(id: Int) {
        findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The seat picture that every tap targets; the tap fractions in these tests are fractions of
     * this view's width and height.
     */
    private fun SeatsActivity.seat(): View = findViewById(R.id.seats)

    @Test
    fun flingSwitchesTheSeatSide() {
        // The left seat heats at vehicle code 5 while the right seat stays off, so the two sides
        // can be told apart after a fling.
        val server = pairedPhone()
        server.seats[0].heatOn = 1
        server.seats[0].heatCode = 5
        // The screen opens on the right seat, so it settles once the right seat shows its off
        // text.
        val activity = connected(server) { text(it, R.id.seatsoff) == it.getString(R.string.tempOff) }
        fling(activity, leftward = true)
        // Vehicle code 5 maps to slider step 5, as SeatsRulesTest shows, and step 5 is drawn with
        // the plus_3 heating layer.
        assertEquals("left_seat_back_heating_level_plus_3", layers(activity).first())
        activity.click(R.id.power)
        // The power click acts on whichever side is showing, so after the fling it switches off
        // the left seat, not the right one.
        waitSent(server, MessageIds.temperaturePower(), JsonKeys.positionLeft(), 0)
        fling(activity, leftward = false)
        // The right seat was not changed by the click on the left side, so it still shows its off
        // text.
        assertEquals(activity.getString(R.string.tempOff), text(activity, R.id.seatsoff))
    }

    @Test
    fun tabsSwitchBetweenTemperatureAndMassage() {
        val server = pairedPhone()
        // Massage program 3 is shown as "Stretch", and intensity 2 is drawn with the
        // massage_level2 layer.
        server.seats[1].massageOn = 1
        server.seats[1].program = 3
        server.seats[1].massageIntensity = 2
        val activity = heatingRightSeat(server)
        activity.click(R.id.massage)
        assertEquals(listOf("right_seat_back_massage_level2", "right_seat_back_control_active"), layers(activity))
        // The trailing arrow marks the program text as a drop-down.
        assertEquals("Stretch  \u25BC", text(activity, R.id.program))
        // The massage slider has five steps (max 4), while the temperature slider has six (max 5).
        assertEquals(4, activity.findViewById<SeekBar>(R.id.seekBar).max)
        activity.click(R.id.temp)
        assertEquals("right_seat_back_heating_level_plus_1", layers(activity).first())
        assertEquals(5, activity.findViewById<SeekBar>(R.id.seekBar).max)
        // text() returns an empty string for a hidden view, so this shows the program label is
        // hidden on the temperature tab.
        assertEquals("", text(activity, R.id.program))
    }

    @Test
    fun powerSwitchesSeatClimateOffAndOn() {
        val server = pairedPhone()
        val activity = heatingRightSeat(server)
        activity.click(R.id.power)
        // Position right with data 0 switches that seat's climate off.
        waitSent(server, MessageIds.temperaturePower(), JsonKeys.positionRight(), 0)
        // Waits for the vehicle to apply the command, so the off text checked next has come back
        // from the vehicle's reply.
        TestBench.waitFor(what = "seat climate off") { server.seats[1].heatOn == 0 }
        assertEquals(activity.getString(R.string.tempOff), text(activity, R.id.seatsoff))
        activity.click(R.id.power)
        waitSent(server, MessageIds.temperaturePower(), JsonKeys.positionRight(), 1)
        assertEquals("", text(activity, R.id.seatsoff))
        // Switching back on restores level plus_1, so the heating level was kept while the seat
        // was off.
        assertEquals("right_seat_back_heating_level_plus_1", layers(activity).first())
    }

    @Test
    fun sliderSetsTheLevelAndHeatingOnlyStopsAtThree() {
        val server = pairedPhone()
        val activity = heatingRightSeat(server)
        slide(activity, 5)
        // Slider step 5 is sent as vehicle code 5; the full step-to-code table is checked in
        // SeatsRulesTest.
        waitSent(server, MessageIds.temperatureIntensity(), JsonKeys.positionRight(), 5)
        assertEquals("right_seat_back_heating_level_plus_3", layers(activity).first())
        // The vehicle now reports heating-only seats: a cooling step goes back to heating level 1.
        server.config = SeatsBench.CONFIG.dropLast(1) + "1"
        server.notifyAll(MessageIds.VEHICLE_CONFIG, 0, server.config)
        // Waits until the app has parsed the new configuration before touching the slider.
        TestBench.waitFor { Utilities.climateMode == ActiveSeatMode.HEATING_ONLY }
        // Step 1 asks for cooling. On a heating-only seat it is sent as code 1, the slider jumps
        // to step 3, and the Cooling dialog appears.
        slide(activity, 1)
        waitSent(server, MessageIds.temperatureIntensity(), JsonKeys.positionRight(), 1)
        assertEquals(3, activity.findViewById<SeekBar>(R.id.seekBar).progress)
        assertNotNull(dialog(activity.getString(R.string.Cooling)))
        assertEquals("right_seat_back_heating_level_plus_1", layers(activity).first())
    }

    @Test
    fun touchingBackAndCushionSwitchesTheirHeating() {
        val server = pairedPhone()
        val activity = heatingRightSeat(server)
        // The tap point sits inside the seat back on the drawn picture, so these fractions depend
        // on how the image fills the view.
        tap(activity.seat(), 0.45, 0.40) // the back: back and cushion become cushion only
        waitSent(server, MessageIds.temperatureMode(), JsonKeys.positionRight(), 2)
        // take(4) keeps the back layer and its control, then the cushion layer and its control, in
        // the order layers() reads them from the last seat-back layer on.
        assertEquals(listOf("right_seat_back_level_0", "right_seat_back_control_normal",
            "right_seat_bottom_heating_level_plus_1", "right_seat_bottom_control_active"), layers(activity).take(4))
        // A second touch, on the cushion, switches heating off for both back and cushion, which is
        // mode 3.
        tap(activity.seat(), 0.40, 0.62) // the cushion: nothing heats
        waitSent(server, MessageIds.temperatureMode(), JsonKeys.positionRight(), 3)
        assertEquals(listOf("right_seat_back_level_0", "right_seat_back_control_normal",
            "right_seat_bottom_part_level_0", "right_seat_bottom_control_normal"), layers(activity).take(4))
    }

    @Test
    fun armrestCalfRestAndFootrestSwitchTheirHeating() {
        val server = pairedPhone()
        // The left seat is also heating at code 1 before the screen is launched.
        server.seats[0].heatOn = 1
        server.seats[0].heatCode = 1
        val activity = heatingRightSeat(server)
        tap(activity.seat(), 0.36, 0.75) // the calf rest, below the cushion
        waitSent(server, MessageIds.temperatureCalfRest(), JsonKeys.positionRight(), 1)
        // Only the calf rest turned on; the armrest layer is still at level 0.
        assertTrue(layers(activity).contains("right_seat_calfrest_heating_level_plus_1"))
        assertTrue(layers(activity).contains("right_seat_armrest_level_0"))
        tap(activity.seat(), 0.16, 0.48) // the armrest, beside the back
        waitSent(server, MessageIds.temperatureArmRest(), JsonKeys.positionRight(), 1)
        assertTrue(layers(activity).contains("right_seat_armrest_heating_level_plus_1"))
        // The footrest belongs to the driver's side, the left seat on this vehicle.
        fling(activity, leftward = true)
        assertTrue(layers(activity).contains("left_seat_footrest_control_normal"))
        tap(activity.seat(), 0.88, 0.80)
        // The footrest goes out as a pocket-map command for both positions, not for one side.
        waitSent(server, MessageIds.temperaturePocketMap(), JsonKeys.positionBoth(), 1)
        assertTrue(layers(activity).contains("left_seat_footrest_control_active"))
        assertEquals(listOf(Pair(2, 1)), sent(server, MessageIds.temperatureArmRest()))
    }

    @Test
    fun centreConsoleHeatingFollowsTouches() {
        val server = pairedPhone()
        val activity = heatingRightSeat(server)
        // The centre console starts in its normal, unheated look.
        assertTrue(layers(activity).contains("right_seat_armrest_middle_control_normal"))
        tap(activity.seat(), 0.74, 0.50)
        // The centre console is sent as a seat-configuration command for both positions, with data
        // 1 for on.
        waitSent(server, MessageIds.seatConfiguration(), JsonKeys.positionBoth(), 1)
        // Waits for the vehicle to apply the command before checking the heated layer.
        TestBench.waitFor(what = "centre console heating on") { server.heatingState == 1 }
        assertTrue(layers(activity).contains("right_seat_armrest_middle_heating_level_plus_1"))
        // The same spot toggles: a second tap sends data 0 and brings back the normal look.
        tap(activity.seat(), 0.74, 0.50)
        waitSent(server, MessageIds.seatConfiguration(), JsonKeys.positionBoth(), 0)
        assertTrue(layers(activity).contains("right_seat_armrest_middle_control_normal"))
    }

    @Test
    fun massagePowerAndIntensity() {
        val server = pairedPhone()
        val activity = heatingRightSeat(server)
        activity.click(R.id.massage)
        // Massage is off on the vehicle for this seat, so the massage tab shows its off text.
        assertEquals(activity.getString(R.string.massageOff), text(activity, R.id.seatsoff))
        activity.click(R.id.power)
        waitSent(server, MessageIds.massagePower(), JsonKeys.positionRight(), 1)
        // Massage slider step 4 (the max) is sent as intensity 5, one more than the step.
        slide(activity, 4)
        waitSent(server, MessageIds.massageIntensity(), JsonKeys.positionRight(), 5)
        // The layer shows what the vehicle confirmed, so the test waits for the server's stored
        // intensity first.
        TestBench.waitFor(what = "massage intensity 5") { server.seats[1].massageIntensity == 5 }
        assertEquals("right_seat_back_massage_level5", layers(activity).first())
    }

    @Test
    fun massageProgramAndZoneDialogs() {
        val server = pairedPhone()
        server.seats[1].massageOn = 1
        val activity = heatingRightSeat(server)
        activity.click(R.id.massage)
        activity.click(R.id.program)
        // The dialogs are looked up by fragment tag, and each tag is a string resource.
        val programs = activity.fragmentManager.findFragmentByTag(activity.getString(R.string.Program)) as MassageProgramDialog
        // List position 3 is sent as program 4, which the label shows as "Relax".
        programs.programList.pick(3)
        waitSent(server, MessageIds.massageProgram(), JsonKeys.positionRight(), 4)
        assertEquals("Relax  \u25BC", text(activity, R.id.program))
        // With the massage tab open, touching the seat back opens the zone dialog instead of
        // changing heat modes.
        tap(activity.seat(), 0.45, 0.40) // the seat back asks for the zone
        val zones = activity.fragmentManager.findFragmentByTag(activity.getString(R.string.Zone)) as MassageZoneDialog
        // List position 4 is sent as zone 5, which shows the lumbar zone icon.
        zones.zoneList.pick(4)
        waitSent(server, MessageIds.massageZone(), JsonKeys.positionRight(), 5)
        assertEquals(R.drawable.ic_massage_zone_ic_lumbar,
            shadowOf(activity.findViewById<ImageView>(R.id.zone).drawable).createdFromResId)
    }

    /**
     * Picks a row of a dialog's list as if it had been touched.
     */
    private fun ListView.pick(position: Int) {
        // Idles first so the dialog's list and adapter are in place before the click.
        shadowOf(Looper.getMainLooper()).idle()
        // Both dialogs offer exactly five rows; a different count fails here rather than as a
        // wrong command later.
        assertEquals(5, adapter.count)
        // Builds the row view from the adapter, so the click does not depend on the list having
        // laid out any children.
        performItemClick(adapter.getView(position, null, this), position, 0)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun firstStartOfEachTabShowsItsHelpOnce() {
        // Demo mode with first start leaves both help-shown flags unset, so each tab's help is
        // still due.
        demoPhone(firstStart = true)
        val activity = launch()
        // nextStartedActivity takes the intent out of Robolectric's queue, so the empty check at
        // the end only sees later starts.
        val temperatureHelp = shadowOf(activity).nextStartedActivity
        assertEquals(TemperatureHelp::class.java.name, temperatureHelp.component!!.className)
        // Runs the help screen from the intent the Seats screen sent, so it starts the way the app
        // would start it.
        val help = Robolectric.buildActivity(TemperatureHelp::class.java, temperatureHelp).setup().get()
        // Touching the seat on the help image shows that help's zone explanation.
        tap(help.helperImage, 0.40, 0.50)
        assertEquals(View.VISIBLE, help.zoneLayout.visibility)
        help.skipButton.performClick()
        assertTrue(help.isFinishing)
        activity.click(R.id.massage)
        val massageHelp = shadowOf(activity).nextStartedActivity
        assertEquals(MassageHelp::class.java.name, massageHelp.component!!.className)
        val help2 = Robolectric.buildActivity(MassageHelp::class.java, massageHelp).setup().get()
        // Touching the upper middle of the massage help image shows its program explanation.
        tap(help2.helperImage, 0.50, 0.25)
        assertEquals(View.VISIBLE, help2.programLayout.visibility)
        activity.click(R.id.temp)
        activity.click(R.id.massage)
        // Going back to the temperature tab and then to massage starts no activity, so each help
        // appears only once.
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun vehicleNotificationUpdatesTheScreen() {
        val server = pairedPhone()
        val activity = heatingRightSeat(server)
        // The vehicle changes the level on its own; the screen must follow the notification with
        // no user action.
        server.applyCommand(MessageIds.temperatureIntensity(), JsonKeys.positionRight(), 5)
        TestBench.waitFor { activity.findViewById<SeekBar>(R.id.seekBar).progress == 5 }
        assertEquals("right_seat_back_heating_level_plus_3", layers(activity).first())
        // A notification that reaches the phone in two reads is applied whole.
        server.splitMessages = true
        server.applyCommand(MessageIds.temperatureIntensity(), JsonKeys.positionRight(), 3)
        // Code 3 maps to step 4, so progress 4 shows the whole message was parsed.
        TestBench.waitFor { activity.findViewById<SeekBar>(R.id.seekBar).progress == 4 }
    }

    @Test
    fun commandWithoutReplyRollsBack() {
        val server = pairedPhone()
        val activity = heatingRightSeat(server)
        // A silent server takes commands but never answers them.
        server.silent = true
        activity.click(R.id.power)
        // The screen changes as soon as the button is pressed, before any reply.
        assertEquals(activity.getString(R.string.tempOff), text(activity, R.id.seatsoff))
        // Waits until the power command is registered as awaiting a reply, so the timeout below
        // has something to act on.
        TestBench.waitFor { CommandSender.pendingCallbacks[MessageIds.temperaturePower()] != null }
        // Moves the main looper forward by the reply delay, so the wait for the unanswered command
        // runs its course.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(JsonKeys.responseDelay()))
        assertEquals("", text(activity, R.id.seatsoff))
        assertEquals("right_seat_back_heating_level_plus_1", layers(activity).first())
        // The vehicle never applied the command, so its state and the rolled-back screen agree
        // again.
        assertEquals(1, server.seats[1].heatOn)
    }

    @Test
    fun backAsksBeforeQuitting() {
        val server = pairedPhone()
        val activity = heatingRightSeat(server)
        // The back press is handled by the activity, which asks first instead of finishing.
        activity.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(activity.isFinishing)
        // The question is found by its message text; the !! fails the test if no such dialog is
        // showing.
        val question = dialog(activity.getString(R.string.Quit))!!
        question.findViewById<View>(R.id.alertDialogPositiveButton).performClick()
        assertTrue(activity.isFinishing)
        // The exit query reaches the vehicle before the phone closes the connection.
        TestBench.waitFor { server.received.any { it.getInt(JsonKeys.commandIdKey()) == MessageIds.exitSeats() } }
        TestBench.waitFor { !CommandControl.isConnected }
        // The seat side and the feature in use at exit are saved: the right seat on the
        // temperature tab.
        assertEquals(JsonKeys.positionRight(), PreferenceStore.instance.readInt(JsonKeys.seatSideKey()))
        assertEquals(JsonKeys.featureTemperature(), PreferenceStore.instance.readInt(JsonKeys.lastUsedFeatureKey()))
    }

    @Test
    fun firstStartAsksForUsageConsent() {
        // First start skips writing the usage answer, so the consent question is due.
        pairedPhone(firstStart = true)
        launch()
        // single() fails if there are no AlertDialogs or more than one, so the consent question
        // must be the only one.
        val question = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().single()
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("YES", PreferenceStore.instance.readString(JsonKeys.usageStatusKey()))
        // Answering yes both records "YES" and turns logging on.
        assertTrue(PreferenceStore.instance.loggingEnabled)
    }

    @Test
    fun demoModeSendsNothing() {
        demoPhone()
        // A server is running but this phone is not paired with it, so an empty received list
        // means demo mode sent nothing.
        val server = TestBench.startVehicle()
        val activity = launch()
        assertEquals(activity.getString(R.string.demoMode), text(activity, R.id.demoMode))
        // Demo mode starts the right seat at the plus_3 heating level without any vehicle status.
        assertEquals("right_seat_back_heating_level_plus_3", layers(activity).first())
        // Step 3 is the first heating step, drawn as plus_1.
        slide(activity, 3)
        assertEquals("right_seat_back_heating_level_plus_1", layers(activity).first())
        tap(activity.seat(), 0.45, 0.40)
        activity.click(R.id.power)
        assertEquals(activity.getString(R.string.tempOff), text(activity, R.id.seatsoff))
        // Gives any command sent in the background time to reach the server before the empty
        // check.
        Thread.sleep(300)
        assertTrue(server.received.isEmpty())
        // No command is left awaiting a reply, so demo mode never starts a rollback wait.
        assertEquals(0, CommandSender.pendingCallbacks.size())
        activity.onBackPressed()
        // In demo mode, back goes straight to the authentication screen instead of asking before
        // quitting.
        assertEquals(AuthenticationActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
