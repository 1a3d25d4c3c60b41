/*
 * Checks the rules beneath the Seats jobs by calling SeatsActivity directly instead of through
 * touches. Vehicle messages are built with SeatsBench.message and passed into
 * onNotificationReceived. Waiting commands are planted in CommandSender.pendingCallbacks and then
 * stepped with handleWaitingCommand. Results are read from private fields by reflection through
 * SeatsBench.field. Most tests run in demo mode, so only the notifications fed in here change the
 * screen. The slider-code test pairs with a VehicleServer to record the codes actually sent.
 */
package com.prireto.incar.controller.seats

import android.os.Looper
import android.widget.ImageView
import com.prireto.incar.controller.Authentication.AuthenticationActivity
import com.prireto.incar.controller.Massage.MassageStatus
import com.prireto.incar.controller.R
import com.prireto.incar.controller.Seats.SeatsActivity
import com.prireto.incar.controller.Temperature.TemperatureSettings
import com.prireto.incar.controller.TestBench
import com.prireto.incar.controller.command.CommandSender
import com.prireto.incar.controller.command.IntPair
import com.prireto.incar.controller.seats.SeatsBench.demoPhone
import com.prireto.incar.controller.seats.SeatsBench.field
import com.prireto.incar.controller.seats.SeatsBench.fling
import com.prireto.incar.controller.seats.SeatsBench.heatingRightSeat
import com.prireto.incar.controller.seats.SeatsBench.launch
import com.prireto.incar.controller.seats.SeatsBench.layers
import com.prireto.incar.controller.seats.SeatsBench.message
import com.prireto.incar.controller.seats.SeatsBench.pairedPhone
import com.prireto.incar.controller.seats.SeatsBench.sent
import com.prireto.incar.controller.seats.SeatsBench.slide
import com.prireto.incar.controller.seats.SeatsBench.tap
import com.prireto.incar.controller.utilities.Utilities
import com.prireto.incar.crypto.AppConstants.ActiveSeatMode
import com.prireto.incar.crypto.AppConstants.CentreStatus
import com.prireto.incar.crypto.AppConstants.IgnitionState
import com.prireto.incar.crypto.AppConstants.JsonKeys
import com.prireto.incar.crypto.AppConstants.OnOff
import com.prireto.incar.crypto.AppConstants.SeatHeatZone
import com.prireto.incar.crypto.ClimateConstants.MessageIds
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

/** The rules the Seats jobs rest on: status parsing, slider codes, rollback, dispatch. */
// The layer checks read the drawables each bitmap was decoded from, as legacy graphics record them.
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@RunWith(RobolectricTestRunner::class)
class SeatsRulesTest {
    /**
     * Stops the vehicle after each test; only sliderStepsMapToVehicleHeatCodes starts one.
     */
    @After
    fun tearDown() = TestBench.stopVehicle()

    /**
     * Delivers a vehicle message with the current session token and then idles, so the screen
     * updates it posts have run before any check.
     */
    private fun SeatsActivity.receive(id: Int, position: Int, data: Any) {
        onNotificationReceived(message(id, position, data))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Reflection by name: if the field is renamed, these calls fail when the test runs with
     * NoSuchFieldException, not when it compiles.
     */
    private fun SeatsActivity.left(): TemperatureSettings = field(this, "leftTemperature")
    private fun SeatsActivity.right(): TemperatureSettings = field(this, "rightTemperature")

    @Test
    fun vehicleStatusIsReadFieldByField() {
        demoPhone()
        val activity = launch()
        // Position 2 is the right seat; this status uses "|" as its separator.
        activity.receive(MessageIds.VEHICLE_STATUS, 2, "1|3|4|2|1|3|1|1|0|1")
        val massage: MassageStatus = field(activity, "rightMassage")
        assertEquals("true 2 3 1", "${massage.isPowered} ${massage.program} ${massage.intensity} ${massage.zone}")
        val right = activity.right()
        assertEquals(listOf(true, 4, SeatHeatZone.BACK, OnOff.ON, OnOff.OFF, OnOff.OFF),
            listOf(right.powered, right.intensity, right.mode, right.armRest, right.calfRest, right.pocketMap))
        assertEquals(OnOff.ON, field<OnOff>(activity, "centreConsoleHeating"))
        // A status for the right seat also updates the remembered passenger settings.
        assertEquals(right.toString(), field<TemperatureSettings>(activity, "lastPassengerTemperature").toString())
        // Vehicle heat codes to slider steps; an unknown code keeps the step.
        for ((code, step) in listOf(1 to 3, 2 to 2, 3 to 4, 4 to 1, 5 to 5, 6 to 0, 9 to 0)) {
            activity.receive(MessageIds.VEHICLE_STATUS, 1, "0,1,1,1,1,$code,0,0,0,0")
            assertEquals("code $code", step, activity.left().intensity)
        }
        // An unreadable status changes nothing, so the mode set by the earlier messages stays.
        activity.receive(MessageIds.VEHICLE_STATUS, 1, "garbage")
        assertEquals(SeatHeatZone.BACKBOTTOM, activity.left().mode)
        // The long form adds the ignition (24), the footrest (25) and the centre armrest (26).
        val long = Array(27) { "0" }.also { it[1] = "1"; it[24] = "6"; it[25] = "1"; it[26] = "4" }
        activity.receive(MessageIds.VEHICLE_STATUS, 1, long.joinToString(","))
        assertEquals(IgnitionState.IgnitionOn_2, Utilities.ignitionState)
        assertEquals(OnOff.ON, activity.left().pocketMap)
        assertEquals(CentreStatus.STOWED, activity.centreStatus)
    }

    @Test
    fun sliderStepsMapToVehicleHeatCodes() {
        val server = pairedPhone()
        server.seats[0].heatOn = 1
        val activity = heatingRightSeat(server)
        // codes[step] is the vehicle code for each slider step: step 0 sends 6 and step 5 sends 5.
        val codes = listOf(6, 4, 2, 1, 3, 5)
        // Each step lets the vehicle's confirmation, which sets the level again, land first.
        val confirmed = { count: Int, side: Int ->
            TestBench.waitFor { sent(server, MessageIds.temperatureIntensity()).count { it.first == side } >= count }
            Thread.sleep(300)
        }
        // Goes through the right seat first; the fling at the end of each pass moves to the left
        // seat.
        for (side in listOf(JsonKeys.positionRight(), JsonKeys.positionLeft())) {
            for (step in 0..5) {
                slide(activity, step)
                // Waits for the count of codes sent for this side, so a slower reply for the
                // previous step cannot be taken for this one.
                confirmed(step + 1, side)
            }
            assertEquals(codes, sent(server, MessageIds.temperatureIntensity()).filter { it.first == side }.map { it.second })
            fling(activity, leftward = true)
        }
        // Heating-only seats: every cooling step of the left seat sends heating level 1.
        server.config = SeatsBench.CONFIG.dropLast(1) + "1"
        server.notifyAll(MessageIds.VEHICLE_CONFIG, 0, server.config)
        TestBench.waitFor { Utilities.climateMode == ActiveSeatMode.HEATING_ONLY }
        // Steps 0 to 2 are the cooling steps. Each one lands on step 3 and sends heating level 1.
        for (step in 0..2) {
            slide(activity, step)
            // The left side already has six codes from the first pass, so the counts continue at
            // 7, 8 and 9.
            confirmed(7 + step, JsonKeys.positionLeft())
            assertEquals(3, activity.left().intensity)
        }
        // drop(6) skips the left side's six codes from the first pass.
        assertEquals(listOf(1, 1, 1), sent(server, MessageIds.temperatureIntensity()).filter { it.first == JsonKeys.positionLeft() }.drop(6).map { it.second })
    }

    @Test
    fun unansweredCommandRollsBackToTheLastConfirmedState() {
        demoPhone()
        val activity = launch()
        // Moves the main looper forward by one reply delay, so a planted wait runs its course.
        val idleWait = { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(JsonKeys.responseDelay())) }
        activity.receive(MessageIds.VEHICLE_STATUS, 2, "1,1,1,1,1,1,0,0,0,0")
        val right = activity.right()
        // Changes the screen's value without a reply from the vehicle, as an unanswered armrest
        // tap would.
        right.armRest = OnOff.ON
        // Two armrest commands wait: the first wait only counts down, the second rolls back.
        val armRest = MessageIds.temperatureArmRest()
        // The second value of IntPair counts the waits left; it starts at 2 here.
        CommandSender.pendingCallbacks.put(armRest, IntPair(JsonKeys.positionRight(), 2))
        activity.handleWaitingCommand(armRest)
        idleWait()
        assertEquals(OnOff.ON, right.armRest)
        activity.handleWaitingCommand(armRest)
        idleWait()
        assertEquals(OnOff.OFF, right.armRest)
        // Two waits use up the count, leaving it at 0 once the armrest has rolled back.
        assertEquals(0, CommandSender.pendingCallbacks[armRest].second)
        // The centre console goes back to what the vehicle status said.
        tap(activity.findViewById(R.id.seats), 0.74, 0.50)
        // The tap changes only the screen; in demo mode nothing is sent to the vehicle.
        assertTrue(layers(activity).contains("right_seat_armrest_middle_control_active"))
        // This time the count starts at 1, so a single wait is enough to roll the console back.
        CommandSender.pendingCallbacks.put(MessageIds.seatConfiguration(), IntPair(JsonKeys.positionBoth(), 1))
        activity.handleWaitingCommand(MessageIds.seatConfiguration())
        idleWait()
        // The rollback restores the centre console to OFF, the value the earlier status left.
        assertEquals(OnOff.OFF, field<OnOff>(activity, "centreConsoleHeating"))
        assertTrue(layers(activity).contains("right_seat_armrest_middle_control_normal"))
    }

    @Test
    fun notificationsAreDispatchedByType() {
        demoPhone()
        val activity = launch()
        // Status 4 means stowed, and it also changes the seat picture to the raised middle
        // armrest.
        activity.receive(MessageIds.centreStatus, 0, 4)
        assertEquals(CentreStatus.STOWED, activity.centreStatus)
        assertEquals(R.drawable.right_seat_middle_armrest_up,
            shadowOf(activity.findViewById<ImageView>(R.id.seats).drawable).createdFromResId)
        // A message without a header is dropped.
        activity.onNotificationReceived(JSONObject().put(JsonKeys.commandIdKey(), MessageIds.centreStatus).put(JsonKeys.dataKey(), 5))
        assertEquals(CentreStatus.STOWED, activity.centreStatus)
        // Seat topics update their seat and confirm a command waiting once.
        CommandSender.pendingCallbacks.put(MessageIds.massageZone(), IntPair(1, 1))
        activity.receive(MessageIds.massageZone(), JsonKeys.positionLeft(), 3)
        // Data 3 is stored as zone 2 for the left seat.
        assertEquals(2, field<MassageStatus>(activity, "leftMassage").zone)
        assertNull(CommandSender.pendingCallbacks[MessageIds.massageZone()])
        CommandSender.pendingCallbacks.put(MessageIds.temperaturePower(), IntPair(2, 2))
        // A power notification updates the seat but leaves the waiting power command with its
        // count still 2.
        activity.receive(MessageIds.temperaturePower(), JsonKeys.positionRight(), 0)
        assertFalse(activity.right().powered)
        assertEquals(2, CommandSender.pendingCallbacks[MessageIds.temperaturePower()].second)
        activity.receive(MessageIds.seatConfiguration(), 0, 0)
        // A seat-configuration notification sets the remembered centre-console state, which
        // rollbacks return to.
        assertEquals(OnOff.OFF, field<OnOff>(activity, "lastCentreConsoleHeating"))
        // Session events and the vehicle's features.
        activity.receive(MessageIds.ignitionState(), 0, 7)
        assertEquals(IgnitionState.Running_2, Utilities.ignitionState)
        // Setting the first field of the configuration to 0 turns seat climate off for the whole
        // app.
        activity.receive(MessageIds.VEHICLE_CONFIG, 0, "0" + SeatsBench.CONFIG.drop(1))
        assertFalse(Utilities.climateEnabled)
        // A session the vehicle closed sends the user to pair again.
        activity.receive(MessageIds.sessionStatus(), 0, JsonKeys.disconnected())
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(AuthenticationActivity::class.java.name, next.component!!.className)
        // The authentication screen is started with the er2Title text passed as its TITLE extra,
        // and the Seats screen finishes.
        assertEquals(activity.getString(R.string.er2Title), next.getStringExtra("TITLE"))
        assertTrue(activity.isFinishing)
    }
}
