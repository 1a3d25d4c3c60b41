/*
 * Checks that the keep-alive started on CommandControl keeps the session connected at first and
 * ends it once the last receipt is old enough.
 */
package com.prireto.incar.controller.command

import com.prireto.incar.controller.TestBench
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CommandControlTest {
    /**
     * Writes the static lastReceivedTime by reflection; set(null, ...) needs a static field.
     */
    private fun setLastReceived(time: Long) {
        val field = CommandControl::class.java.getDeclaredField("lastReceivedTime")
        field.isAccessible = true
        field.set(null, time)
    }

    @Test
    fun keepAliveEndsTheSessionOnlyAfterTheVehicleFallsSilentForTheTimeout() {
        CommandControl.setContext(TestBench.resetApp())
        CommandControl.startKeepAlive()
        Thread.sleep(2500)
        assertTrue(CommandControl.isConnected)

        CommandControl.markReceived()
        // A receipt 7 s in the past counts as silence beyond the timeout; waitFor polls for up to
        // 5 s.
        setLastReceived(System.currentTimeMillis() - 7000)
        TestBench.waitFor(5000, "keep-alive timeout") { !CommandControl.isConnected }
        assertFalse(CommandControl.isConnected)
    }
}
