/*
 * Tests ListenerService as the Wear host would call it: each test hands service.onMessageReceived
 * a hand-built MessageEvent and then waits for what the service sends back. Two Robolectric
 * shadows catch the output. Watch replaces MessageSenderThread.run and stores the thread's message
 * in sent, and Base replaces the base class's onMessageReceived and stores the event path in base.
 * The lists, the service's static fields and the TestBench vehicle are shared by every test, so
 * setUp clears them all before it builds the service, and tearDown cancels the ping timer and
 * stops the connection and the vehicle.
 */
package com.prireto.incar.controller.wear

import android.content.Context
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.WearableListenerService
import com.prireto.incar.controller.Service.ListenerService
import com.prireto.incar.controller.TestBench
import com.prireto.incar.controller.command.CommandControl
import com.prireto.incar.crypto.AppConstants.JsonKeys
import com.prireto.incar.crypto.ClimateConstants.MessageIds
import com.prireto.incar.crypto.PreferenceStore
import com.prireto.incar.crypto.PropertyCipher
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import vehicle.VehicleServer
import java.util.Timer
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The Wear bridge as the Play services host drives it: a watch message on /message_path. Without
 * the host, GoogleApiClient never connects, so what sendMessage hands to its MessageSenderThread is
 * kept by [Watch] instead of going to the watch, and what reaches the base class by [Base].
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ListenerServiceTest.Watch::class, ListenerServiceTest.Base::class])
class ListenerServiceTest {

    /**
     * Stands in for the sender thread: nothing goes to a watch, and each reply the service would
     * send is added to sent in the order the threads run.
     */
    @Implements(ListenerService.MessageSenderThread::class)
    class Watch {
        @RealObject
        lateinit var thread: Thread

        @Implementation
        fun run() {
            // Reads the real thread's private field "message" by reflection and expects it to be a
            // String.
            sent.add(thread.javaClass.getDeclaredField("message").apply { isAccessible = true }.get(thread) as String)
        }
    }

    /**
     * Shadowing the base class lets a test see which events the service passes up to super.
     */
    @Implements(WearableListenerService::class)
    class Base {
        @Implementation
        fun onMessageReceived(event: MessageEvent) {
            base.add(event.path)
        }
    }

    companion object {
        /**
         * CopyOnWriteArrayList because sender threads add to these lists while the test thread
         * polls them in waitFor.
         */
        val sent = CopyOnWriteArrayList<String>()
        val base = CopyOnWriteArrayList<String>()
    }

    private lateinit var context: Context
    private lateinit var service: ListenerService

    @Before
    fun setUp() {
        context = TestBench.resetApp()
        sent.clear()
        base.clear()
        // The service keeps its state in its companion for the whole process: a fresh one per test.
        field("existingUser").setBoolean(null, false)
        field("registered").setBoolean(null, false)
        // The service is built only after the static flags are cleared.
        service = Robolectric.buildService(ListenerService::class.java).create().get()
    }

    @After
    fun tearDown() {
        (field("timer").get(service) as Timer?)?.cancel()
        CommandControl.disconnect()
        TestBench.stopVehicle()
    }

    /**
     * The static fields are read and written with a null receiver.
     */
    private fun field(name: String) = ListenerService::class.java.getDeclaredField(name).apply { isAccessible = true }

    /**
     * Calls onMessageReceived directly on the test thread, with the text as UTF-8 bytes, a fixed
     * request id of 1 and source node "watch".
     */
    private fun watchSends(text: String, path: String = "/message_path") {
        service.onMessageReceived(object : MessageEvent {
            override fun getRequestId() = 1
            override fun getPath() = path
            override fun getData() = text.toByteArray(Charsets.UTF_8)
            override fun getSourceNodeId() = "watch"
        })
    }

    /** The phone as pairing with [server] leaves it. */
    private fun pairWith(server: VehicleServer) {
        TestBench.pairedPhone(context, server)
        // Alongside what pairedPhone stores, keeps the server's password encrypted under
        // encryptedTokenKey.
        PreferenceStore.instance.writeString(JsonKeys.encryptedTokenKey(), PropertyCipher.INSTANCE.encrypt(server.password))
    }

    /**
     * Only entries that start with "{" are parsed, because error replies are plain text such as
     * "ERROR, SERVER NOT REACHABLE". Entries without a command id read as -1, and the first match
     * in send order is returned.
     */
    private fun sentWithId(id: Int) = sent.filter { it.startsWith("{") }.map { JSONObject(it) }
        .firstOrNull { it.optInt(JsonKeys.commandIdKey(), -1) == id }

    private fun openSession(server: VehicleServer) {
        pairWith(server)
        watchSends("{}")
        // Returns once the open-session reply has reached sent, so later watch messages go out on
        // an open session.
        TestBench.waitFor(what = "session reply") { sentWithId(MessageIds.openSession()) != null }
    }

    @Test
    fun unpairedPhoneAnswersNotRegistered() {
        TestBench.startVehicle()
        watchSends("{}")
        TestBench.waitFor { sent.isNotEmpty() }
        assertEquals(listOf("ERROR, DEVICE NOT REGISTERED"), sent)
        // The vehicle is running but the phone is not paired, so the service answers from the
        // phone alone and the vehicle receives nothing.
        assertTrue(TestBench.vehicle!!.received.isEmpty())
    }

    @Test
    fun pairedPhoneRelaysToVehicleAndBack() {
        val server = TestBench.startVehicle()
        openSession(server)
        assertEquals(JsonKeys.sessionOpened(), sentWithId(MessageIds.openSession())!!.getInt(JsonKeys.dataKey()))

        // The next watch message goes to the vehicle under the phone's header; its answer comes back.
        watchSends(JSONObject().put(JsonKeys.commandIdKey(), MessageIds.climateStateQuery())
            .put(JsonKeys.typeKey(), JsonKeys.queryType()).put(JsonKeys.positionKey(), 0).toString())
        TestBench.waitFor(what = "vehicle config") { sentWithId(MessageIds.VEHICLE_CONFIG) != null }
        assertEquals(server.config, sentWithId(MessageIds.VEHICLE_CONFIG)!!.getString(JsonKeys.dataKey()))
        // VehicleServer answers a command only when its session key equals the password, so this
        // also shows why the config reply above arrived.
        assertTrue(server.received.any {
            it.getInt(JsonKeys.commandIdKey()) == MessageIds.climateStateQuery() &&
                it.getString(JsonKeys.sessionKey()) == server.password
        })
        // The failure message lists every reply sent.
        assertFalse(sent.toString(), sent.any { it.startsWith("ERROR") })
    }

    @Test
    fun vehicleDownAnswersServerNotReachable() {
        // The server is built, which creates its certificate, but it is never started, so nothing
        // listens on its port.
        pairWith(VehicleServer())
        watchSends("{}")
        TestBench.waitFor(what = "error reply") { sent.isNotEmpty() }
        assertEquals(sent.toString(), "ERROR, SERVER NOT REACHABLE", sent[0])
    }

    @Test
    fun otherPathGoesToBaseClass() {
        pairWith(TestBench.startVehicle())
        watchSends("{}", "/other_path")
        // Checked without waiting, because the base class is called on the test thread.
        assertEquals(listOf("/other_path"), base)
        // Gives any asynchronous relay time to happen before the test asserts that none did.
        Thread.sleep(300)
        assertTrue(sent.isEmpty())
        assertTrue(TestBench.vehicle!!.received.isEmpty())
    }

    @Test
    fun pingTimerSendsDisconnectedOnlyAfterTimeoutWithoutReply() {
        val server = TestBench.startVehicle()
        openSession(server)
        // The vehicle's keep-alive replies move the last ping time on.
        val opened = System.currentTimeMillis()
        val lastPing = field("lastPingTime")
        // Waits for a keep-alive reply that arrived after the session opened.
        TestBench.waitFor(what = "ping reply") { lastPing.getLong(null) >= opened }
        assertFalse(sent.contains("ERROR, SERVER DISCONNECTED"))

        // Silent vehicle, last reply longer ago than the timeout: the next tick reports it.
        server.silent = true
        // Puts the last reply one millisecond past the timeout, so the next tick finds it stale.
        lastPing.setLong(null, System.currentTimeMillis() - JsonKeys.keepAliveTimeoutMs() - 1)
        TestBench.waitFor(what = "disconnected") { sent.contains("ERROR, SERVER DISCONNECTED") }
    }
}
