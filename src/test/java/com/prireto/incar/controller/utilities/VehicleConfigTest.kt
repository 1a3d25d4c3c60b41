/*
 * Checks how Utilities.parseVehicleConfig sets its shared flags, climateConfig, side, zone sharing
 * and climateMode depending on how many comma-separated fields the string has (ten, eleven, twelve
 * or thirteen). Utilities holds this state between calls, so each test parses strings one after
 * another and asserts what the later string leaves behind.
 */
package com.prireto.incar.controller.utilities

import com.prireto.incar.crypto.AppConstants.ActiveSeatMode
import com.prireto.incar.crypto.AppConstants.ConfigVariant
import com.prireto.incar.crypto.AppConstants.HvacControlMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class VehicleConfigTest {
    @Test
    fun tenFieldsSetTheFeaturesButNotTheSide() {
        // The thirteen-field string is parsed first, so the ten-field call below starts from state
        // it has already set.
        Utilities.parseVehicleConfig("1,1,1,11,1,0,0,0,0,1,1,1,0")
        Utilities.parseVehicleConfig("0,1,0,10,0,1,1,1,0,0")
        // The feature flags are expected as the ten-field string leaves them, while
        // isLeftSideActive stays true.
        assertFalse(Utilities.climateEnabled)
        assertFalse(Utilities.airConditioningEnabled)
        assertTrue(Utilities.seatHeatingEnabled)
        assertFalse(Utilities.ventilationEnabled)
        assertEquals(ConfigVariant.Config331, Utilities.climateConfig)
        assertTrue(Utilities.isLeftSideActive)
    }

    @Test
    fun elevenFieldsSetTheSelectedSideAndSteering() {
        Utilities.parseVehicleConfig("1,1,1,11,1,2,1,2,0,1,2")
        assertTrue(Utilities.isRightSideActive)
        assertEquals(ConfigVariant.Config432, Utilities.climateConfig)
        // This string differs from the one above in several fields at once, so each assertion
        // checks the combined result rather than a single field.
        Utilities.parseVehicleConfig("1,1,1,01,1,1,0,0,0,0,1")
        assertFalse(Utilities.isLeftSideActive)
        assertEquals(HvacControlMode.SHARED, Utilities.zoneOneSharing)
        assertEquals(ConfigVariant.Config211, Utilities.climateConfig)
    }

    @Test
    fun onlyThirteenFieldsSwitchTheSeatsToHeatingOnly() {
        // Twelve fields give CLIMATIC, and the thirteenth field set to 1 gives HEATING_ONLY.
        Utilities.parseVehicleConfig("1,1,1,11,1,2,1,2,0,1,1,1")
        assertEquals(ActiveSeatMode.CLIMATIC, Utilities.climateMode)
        Utilities.parseVehicleConfig("1,1,1,11,1,2,1,2,0,1,1,1,1")
        assertEquals(ActiveSeatMode.HEATING_ONLY, Utilities.climateMode)
        // With its second field 0 and its thirteenth 0, this string gives NONE.
        Utilities.parseVehicleConfig("1,0,1,11,1,2,1,2,0,1,1,1,0")
        assertEquals(ActiveSeatMode.NONE, Utilities.climateMode)
    }
}
