/*
 * Robolectric tests of the climate screen built by ClimateBench.demo. They cover four things:
 * status strings parsed into the zone at the message's position, the ClimateSettings temperature
 * index table and blower clamp, the rollback when a waiting command times out, and temperature
 * notifications. Where zones matter, a test first parses a vehicle configuration with
 * Utilities.parseVehicleConfig, which decides whether the zones act apart or shared. It then feeds
 * messages to the activity and reads the zones back by field name through ClimateBench.zone.
 * CommandSender.pendingCallbacks and Utilities.ignitionState live outside the activity, so what
 * one step leaves there is where the next step starts.
 */
package com.prireto.incar.controller.climate

import android.os.Looper
import com.prireto.incar.controller.Climate.ClimateSettings
import com.prireto.incar.controller.R
import com.prireto.incar.controller.climate.ClimateBench.demo
import com.prireto.incar.controller.climate.ClimateBench.message
import com.prireto.incar.controller.climate.ClimateBench.text
import com.prireto.incar.controller.climate.ClimateBench.zone
import com.prireto.incar.controller.command.CommandSender
import com.prireto.incar.controller.command.IntPair
import com.prireto.incar.controller.utilities.Utilities
import com.prireto.incar.crypto.AppConstants
import com.prireto.incar.crypto.AppConstants.AirflowMode
import com.prireto.incar.crypto.AppConstants.IgnitionState
import com.prireto.incar.crypto.AppConstants.TemperatureUnit
import com.prireto.incar.crypto.ClimateConstants
import com.prireto.incar.crypto.ClimateConstants.MessageIds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The rules the climate jobs rest on: status parsing, temperature table, rollback, temperature notifications. */
@RunWith(RobolectricTestRunner::class)
class ClimateRulesTest {
    /**
     * The two configurations differ only in zero-based fields 5 and 7 (2 here, 1 below). The
     * asserts show that the first keeps each zone's temperature apart and the second lets one
     * notification set all four zones.
     */
    private val independent = "1,1,1,11,1,2,1,2,0,1,1,1,0"
    private val sharedZones = "1,1,1,11,1,1,1,1,0,1,1,1,0"

    /** A status string: the climate fields 10..20 and, when given, the ignition at 24. */
    private fun status(power: Int, auto: Int, airflow: Int, blower: Int, unit: Int, temp: String, ignition: Int?, sep: String = ","): String {
        // 21 fields reach the last climate field at 20, and 27 make room for the ignition at 24.
        // Every field not set below stays "0".
        val fields = MutableList(if (ignition == null) 21 else 27) { "0" }
        fields[10] = "1"
        fields[11] = "$power"
        fields[12] = "$auto"
        fields[13] = "$airflow"
        fields[14] = "$blower"
        fields[16] = "$unit"
        // The temperature goes in as given, so the unit at 16 decides how it is read: "70.0" with
        // unit 1 is Fahrenheit, and "17.0" with unit 0 is Celsius.
        fields[19] = temp
        fields[20] = "1"
        if (ignition != null) fields[24] = "$ignition"
        // sep lets a test check that "|" also splits the fields.
        return fields.joinToString(sep)
    }

    @Test
    fun statusStringSetsTheZoneOfItsPosition() {
        val activity = demo()
        val driver = zone(activity, "driverZone")
        Utilities.parseVehicleConfig(independent)
        // Position 2 selects the passenger zone: power 0, auto 1, airflow 2 (FACE), blower 5, unit
        // 1 (Fahrenheit), 70.0 °F (index 10) and ignition 6 (IgnitionOn_2), as the asserts below
        // expect. The driver keeps its blower of 3.
        activity.handleJsonMessage(message(MessageIds.VEHICLE_STATUS, 2, status(0, 1, 2, 5, 1, "70.0", 6, "|")))
        val passenger = zone(activity, "passengerZone")
        assertFalse(passenger.isPowered)
        assertTrue(passenger.isAutoMode && passenger.isLocked && passenger.isFront)
        assertEquals(AirflowMode.FACE, passenger.airDistribution)
        assertEquals(5, passenger.blowerSpeed)
        assertEquals(TemperatureUnit.FARENHEIGHT, passenger.tempUnits)
        assertEquals(10, passenger.index)
        assertEquals(IgnitionState.IgnitionOn_2, Utilities.ignitionState)
        // The snapshot zone is updated together with the live passenger zone.
        assertEquals(passenger.toString(), zone(activity, "passengerZoneSnapshot").toString())
        assertEquals(3, driver.blowerSpeed)

        // zone one shared: power follows front; an unknown airflow keeps the last one
        Utilities.parseVehicleConfig(sharedZones)
        // 17.0 °C with unit 0 gives index 2, and ignition 3 gives Notused.
        activity.handleJsonMessage(message(MessageIds.VEHICLE_STATUS, 1, status(0, 0, 9, 2, 0, "17.0", 3)))
        assertTrue(driver.isPowered)
        assertEquals(AirflowMode.FOOTFACE, driver.airDistribution)
        assertEquals(2, driver.index)
        assertEquals(IgnitionState.Notused, Utilities.ignitionState)

        // no ignition field: the ignition stays; a single field: nothing is read
        Utilities.ignitionState = IgnitionState.Running_2
        // This string has 21 fields: 18.0 °C moves the index to 4 and the blower to 4, while the
        // ignition set just above survives.
        activity.handleJsonMessage(message(MessageIds.VEHICLE_STATUS, 1, status(1, 0, 1, 4, 0, "18.0", null)))
        assertEquals(IgnitionState.Running_2, Utilities.ignitionState)
        assertEquals(4, driver.index)
        // The blower read just before, 4, is still there afterwards.
        activity.handleJsonMessage(message(MessageIds.VEHICLE_STATUS, 1, "7"))
        assertEquals(4, driver.blowerSpeed)
    }

    @Test
    fun setTemperatureMatchesTheTableAndSnapsFarValues() {
        // The asserts in this file fit these table entries: 17.0→2, 18.0→4, 20.0→8, 22.5→13 and
        // 25.0→18 in Celsius, and 70→10 and 72→12 in Fahrenheit.
        val zone = ClimateSettings(true, false, 3, 11, AirflowMode.FOOTFACE, 16.0, 28.0, TemperatureUnit.CENTIGRADE, true, false)
        // Returns the index after each call, so an unmatched value shows up as whatever index the
        // previous call left.
        fun set(value: Double): Int {
            zone.setTemperature(value)
            return zone.index
        }
        assertEquals(13, set(22.5))
        assertEquals(22.5, zone.value, 0.0)
        // 22.7 is not in the table and not far out, so 13 stays; 15.6 likewise keeps 13. 15.5
        // snaps to 0 and 28.5 snaps to 24.
        assertEquals(13, set(22.7))
        assertEquals(13, set(15.6))
        assertEquals(0, set(15.5))
        assertEquals(24, set(28.5))

        zone.tempUnits = TemperatureUnit.FARENHEIGHT
        assertEquals(12, set(72.0))
        assertEquals(72.0, zone.value, 0.0)
        // 72.5 keeps 12, and 85.0 snaps to 24. 59.5 returns 24 only because the call before left
        // 24, and 59.0 snaps to 0.
        assertEquals(12, set(72.5))
        assertEquals(24, set(85.0))
        assertEquals(24, set(59.5))
        assertEquals(0, set(59.0))
    }

    @Test
    fun blowerSpeedStaysWithinZeroToSeven() {
        val zone = ClimateSettings(true, false, 3, 11, AirflowMode.FOOTFACE, 16.0, 28.0, TemperatureUnit.CENTIGRADE, true, false)
        // Each pair is the speed set and the speed kept: 8 is cut to 7, and -1 is raised to 0.
        for ((speed, kept) in listOf(7 to 7, 8 to 7, 0 to 0, -1 to 0)) {
            zone.blowerSpeed = speed
            assertEquals(kept, zone.blowerSpeed)
        }
    }

    @Test
    fun anUnansweredCommandRollsBackItsOwnSetting() {
        val activity = demo()
        val driver = zone(activity, "driverZone")
        val passenger = zone(activity, "passengerZone")
        // When count is given, registers a waiting entry (position, count) for the id. It then
        // reports the id as unanswered and runs the main looper for RESPONSE_DELAY so the delayed
        // rollback executes. Without count, it reuses the entry the previous call left.
        fun timeout(id: Int, position: Int, count: Int? = null) {
            if (count != null) CommandSender.pendingCallbacks.put(id, IntPair(position, count))
            activity.handleWaitingCommand(id)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppConstants.RESPONSE_DELAY))
        }
        // These changes are made only locally. The BLOWER_SPEED timeout puts both zones and the
        // fan label back to 3 and leaves auto mode alone; only the AUTO_MODE timeout turns auto
        // mode back off.
        driver.blowerSpeed = 6
        passenger.blowerSpeed = 6
        driver.isAutoMode = true
        timeout(MessageIds.BLOWER_SPEED, 0, 1)
        assertEquals(3, driver.blowerSpeed)
        assertEquals(3, passenger.blowerSpeed)
        assertEquals("3", text(activity, R.id.fan))
        assertTrue(driver.isAutoMode)
        timeout(MessageIds.AUTO_MODE, 1, 1)
        assertFalse(driver.isAutoMode)

        // two commands waiting: the first timeout only counts down
        passenger.isPowered = false
        // With count 2 the passenger stays off; the second timeout, on the same entry, restores
        // power.
        timeout(MessageIds.POWER_STATUS, 0, 2)
        assertFalse(passenger.isPowered)
        timeout(MessageIds.POWER_STATUS, 0)
        assertTrue(passenger.isPowered)

        // temperature: the right zone alone, the left zone with the passenger (shared mode sends left)
        driver.index = 20
        passenger.index = 20
        // The driver stays at 20 here, so only the rolled-back right zone returns to 11.
        timeout(MessageIds.TEMPERATURE, AppConstants.RIGHT_ZONE, 1)
        assertEquals(11, passenger.index)
        assertEquals(20, driver.index)
        passenger.index = 20
        timeout(MessageIds.TEMPERATURE, AppConstants.LEFT_ZONE, 1)
        assertEquals(11, driver.index)
        assertEquals(11, passenger.index)

        passenger.airDistribution = AirflowMode.FACE
        // Position 2 targets the passenger's airflow, which goes back to FOOTFACE.
        timeout(MessageIds.AIR_DISTRIBUTION, 2, 1)
        assertEquals(AirflowMode.FOOTFACE, passenger.airDistribution)
    }

    @Test
    fun temperatureNotificationSetsItsZoneOrBothWhenShared() {
        val activity = demo()
        Utilities.parseVehicleConfig(independent)
        fun index(name: String) = zone(activity, name).index
        val all = listOf("driverZone", "driverZoneSnapshot", "passengerZone", "passengerZoneSnapshot")
        // Left at 25.0 °C sets the driver and its snapshot to 18, while the passenger pair keeps
        // 11.
        activity.onTemperatureChanged(MessageIds.TEMPERATURE, AppConstants.JsonKeys.positionLeft(), 25.0)
        assertEquals(listOf(18, 18, 11, 11), all.map { index(it) })
        activity.onTemperatureChanged(MessageIds.TEMPERATURE, AppConstants.JsonKeys.positionRight(), 17.0)
        assertEquals(listOf(18, 18, 2, 2), all.map { index(it) })
        // The temperature label shows the last notified value with the Celsius sign.
        assertEquals("17°C", text(activity, R.id.temp))
        // Position 0 is neither left nor right, so no zone changes.
        activity.onTemperatureChanged(MessageIds.TEMPERATURE, 0, 27.0)
        assertEquals(listOf(18, 18, 2, 2), all.map { index(it) })

        // another id changes no temperature, but confirms its single waiting command
        CommandSender.pendingCallbacks.put(MessageIds.BLOWER_SPEED, IntPair(0, 1))
        CommandSender.pendingCallbacks.put(MessageIds.TEMPERATURE, IntPair(1, 2))
        // The BLOWER_SPEED entry with count 1 is removed, and no zone's temperature changes.
        activity.onTemperatureChanged(MessageIds.BLOWER_SPEED, AppConstants.JsonKeys.positionLeft(), 27.0)
        assertNull(CommandSender.pendingCallbacks[MessageIds.BLOWER_SPEED])
        assertEquals(listOf(18, 18, 2, 2), all.map { index(it) })

        Utilities.parseVehicleConfig(sharedZones)
        // In shared mode, one right-zone notification of 20.0 °C sets all four zones to 8. The
        // TEMPERATURE entry put above keeps its count of 2.
        activity.onTemperatureChanged(MessageIds.TEMPERATURE, AppConstants.JsonKeys.positionRight(), 20.0)
        assertEquals(listOf(8, 8, 8, 8), all.map { index(it) })
        assertEquals(2, CommandSender.pendingCallbacks[MessageIds.TEMPERATURE]!!.second)
    }
}
