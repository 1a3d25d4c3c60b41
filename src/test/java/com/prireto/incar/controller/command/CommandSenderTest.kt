/*
 * Each test resets the app, sets a session token and points CommandControl's static outputStream
 * at an in-memory buffer by reflection. The checks then cover one command's fields, sends that are
 * refused, queuing while sending is off, and the counts kept in pendingCallbacks. Everything
 * written is parsed back into JSON objects by messages().
 */
package com.prireto.incar.controller.command

import com.prireto.incar.controller.TestBench
import com.prireto.incar.crypto.AppConstants.JsonKeys
import com.prireto.incar.crypto.ClimateConstants.MessageIds
import com.prireto.incar.crypto.PreferenceStore
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream

/** What CommandSender writes to the command connection, read from an in-memory stream. */
@RunWith(RobolectricTestRunner::class)
class CommandSenderTest {
    /**
     * Never cleared within a test, so messages() re-reads everything sent so far.
     */
    private val written = ByteArrayOutputStream()

    @Before
    fun connect() {
        TestBench.resetApp()
        PreferenceStore.instance.sessionToken = "TOKEN"
        val field = CommandControl::class.java.getDeclaredField("outputStream")
        field.isAccessible = true
        // The buffered wrapper keeps bytes until flushed, so written shows only what the sender
        // has flushed.
        field.set(null, BufferedOutputStream(written))
    }

    private fun messages(count: Int): List<JSONObject> {
        // Counts "}" to wait, then splits on it. This assumes every message is a flat JSON object
        // with no nested braces and no braces inside strings.
        TestBench.waitFor(2000, "$count messages") { "}".toRegex().findAll(written.toString()).count() >= count }
        return written.toString().split("}").filter { it.isNotBlank() }.map { JSONObject("$it}") }
    }

    @Test
    fun aCommandCarriesHeaderIdPositionTypeAndValue() {
        CommandSender.sendIntCommand(null, MessageIds.massagePower(), 1, 1)
        val sent = messages(1)[0]
        assertEquals("TOKEN", sent.getString(JsonKeys.sessionKey()))
        assertEquals(MessageIds.massagePower(), sent.getInt(JsonKeys.commandIdKey()))
        assertEquals(1, sent.getInt(JsonKeys.positionKey()))
        assertEquals(JsonKeys.intType(), sent.getInt(JsonKeys.typeKey()))
        assertEquals(1, sent.getInt(JsonKeys.dataKey()))
    }

    @Test
    fun demoModeAndOutOfRangeCommandsSendNothing() {
        PreferenceStore.instance.isDemoMode = true
        CommandSender.sendIntCommand(null, MessageIds.massagePower(), 1, 1)
        PreferenceStore.instance.isDemoMode = false
        CommandSender.sendIntCommand(null, 999, 1, 1)
        // Ids 999 and 1051, a position of 3 and the double command 1033 are all refused; only the
        // keep-alive query goes out.
        CommandSender.sendIntCommand(null, 1051, 1, 1)
        CommandSender.sendIntCommand(null, MessageIds.massagePower(), 3, 1)
        CommandSender.sendDoubleCommand(null, 1033, 1, 21.5)
        CommandSender.sendQuery(MessageIds.keepAliveQuery())
        val sent = messages(1)
        // A pause and a second read show that nothing more arrives late.
        Thread.sleep(200)
        assertEquals(1, messages(1).size)
        assertEquals(MessageIds.keepAliveQuery(), sent[0].getInt(JsonKeys.commandIdKey()))
    }

    @Test
    fun sendsDuringThePauseAreQueuedThenSentInOrder() {
        // As just after a send: the 50 ms pause is running (an earlier test's pause is over).
        Thread.sleep(100)
        // With enabled false, sends go into queue instead of being written.
        CommandSender.enabled = false
        CommandSender.sendSeatQuery(MessageIds.seatStateQuery(), 1)
        TestBench.waitFor(2000, "first queued") { CommandSender.queue.size == 1 }
        CommandSender.sendSeatQuery(MessageIds.seatStateQuery(), 2)
        TestBench.waitFor(2000, "second queued") { CommandSender.queue.size == 2 }
        assertEquals("", written.toString())

        // After disableTemporarily the queued messages go out in the order sent (positions 1, then
        // 2) and the queue empties.
        CommandSender.disableTemporarily()
        val sent = messages(2)
        assertEquals(listOf(1, 2), sent.map { it.getInt(JsonKeys.positionKey()) })
        assertTrue(CommandSender.queue.isEmpty())
    }

    @Test
    fun pendingCommandsAreCountedAndVentOffWaitsUnderVentOn() {
        CommandSender.sendIntCommand(null, MessageIds.temperaturePower(), 1, 1)
        // Waiting for the first entry lets the second send to the same id count onto it, giving
        // count 2 and position 2 from the latest send.
        TestBench.waitFor(2000, "first entry") { CommandSender.pendingCallbacks[MessageIds.temperaturePower()] != null }
        CommandSender.sendIntCommand(null, MessageIds.temperaturePower(), 2, 0)
        // A ventOff with faceVent is recorded under ventOn with count 1 and leaves no ventOff
        // entry.
        CommandSender.sendIntCommand(null, MessageIds.ventOff(), 1, JsonKeys.faceVent())
        CommandSender.sendDoubleCommand(null, MessageIds.temperatureCommand(), 2, 22.0)
        messages(4)
        val power = CommandSender.pendingCallbacks[MessageIds.temperaturePower()]
        assertEquals(2, power.second)
        assertEquals(2, power.first)
        assertEquals(1, CommandSender.pendingCallbacks[MessageIds.ventOn()].second)
        assertEquals(null, CommandSender.pendingCallbacks[MessageIds.ventOff()])
        assertEquals(2, CommandSender.pendingCallbacks[MessageIds.temperatureCommand()].first)
    }
}
