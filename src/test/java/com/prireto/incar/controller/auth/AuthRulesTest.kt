/*
 * Pins down, one rule at a time, what the auth flows rest on: how a scanned code splits into token
 * and pin, how the DHCP address becomes an InetAddress, how registration, friendly-name and
 * session replies are handled, that registration messages sent together arrive whole, and that
 * registration goes ahead only against a certificate matching the pin. Most tests pass JSON built
 * by message() straight to handleServerMessage, so they need no socket. Where the app writes to
 * the registration stream, RegistrationClient.outputStream is pointed at an in-memory buffer and
 * set back to null afterwards.
 */
package com.prireto.incar.controller.auth

import android.app.Activity
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.prireto.incar.controller.Activity.QRFailedActivity
import com.prireto.incar.controller.Authentication.AuthenticationActivity
import com.prireto.incar.controller.Authentication.QRScanActivity
import com.prireto.incar.controller.R
import com.prireto.incar.controller.Seats.SeatsActivity
import com.prireto.incar.controller.TestBench
import com.prireto.incar.controller.command.CommandControl
import com.prireto.incar.controller.registration.ByodLogger
import com.prireto.incar.controller.registration.RegistrationClient
import com.prireto.incar.controller.utilities.Utilities
import com.prireto.incar.crypto.AppConstants
import com.prireto.incar.crypto.AppConstants.JsonKeys
import com.prireto.incar.crypto.ClimateConstants.MessageIds
import com.prireto.incar.crypto.PreferenceStore
import com.prireto.incar.crypto.PropertyCipher
import org.json.JSONObject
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
import vehicle.VehicleServer
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File

/** The rules the auth jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class AuthRulesTest {

    @After
    fun tearDown() {
        // A session reply can start the keep-alive; it is stopped before the vehicle so no timer
        // carries into the next test.
        CommandControl.stopKeepAlive()
        TestBench.stopVehicle()
    }

    /**
     * Builds a reply as the app reads it: the message id under the command id key and the result
     * under the data key.
     */
    private fun message(id: Int, result: Any) =
        JSONObject().put(JsonKeys.commandIdKey(), id).put(JsonKeys.dataKey(), result)

    @Test
    fun aQrCodeIsSixteenTokenCharactersThenThePinAndAnythingShorterSetsNothing() {
        AuthBench.phone()
        val scanner = Robolectric.buildActivity(QRScanActivity::class.java).setup().get()
        // Twenty characters: the first 16 become the session token, the last 4 the pin, and the
        // scanner returns RESULT_OK.
        scanner.handleResult(Result("ABCDEFGHJKLMNPQR" + "0A1B", null, null, BarcodeFormat.QR_CODE))
        assertEquals("ABCDEFGHJKLMNPQR", PreferenceStore.instance.sessionToken)
        assertEquals("0A1B", PreferenceStore.instance.certNum)
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).resultCode)

        // phone() clears both fields again; exactly 16 characters leaves no pin, so nothing is set
        // and the result is RESULT_CANCELED.
        AuthBench.phone()
        val short = Robolectric.buildActivity(QRScanActivity::class.java).setup().get()
        short.handleResult(Result("ABCDEFGHJKLMNPQR", null, null, BarcodeFormat.QR_CODE))
        assertNull(PreferenceStore.instance.sessionToken)
        assertNull(PreferenceStore.instance.certNum)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(short).resultCode)
    }

    @Test
    fun theDhcpServerAddressIsReadLittleEndian() {
        AuthBench.phone()
        val auth = AuthBench.launch().get()
        // toInetAddress is reached with the activity as its receiver.
        with(auth) {
            // The lowest byte is the first octet: 0x0100000A gives 10.0.0.1.
            assertEquals("127.0.0.1", 0x0100007F.toInetAddress().hostAddress)
            assertEquals("10.0.0.1", 0x0100000A.toInetAddress().hostAddress)
            // 0xC801A8C0 is too large for an Int literal, so toInt() keeps its bits; its bytes C0,
            // A8, 01, C8, low byte first, give 192.168.1.200.
            assertEquals("192.168.1.200", 0xC801A8C0.toInt().toInetAddress().hostAddress)
        }
    }

    @Test
    fun registrationRepliesStoreTheTokenSendTheUpdateOrOpenQrFailed() {
        AuthBench.phone()
        val auth = AuthBench.launch().get()
        val store = PreferenceStore.instance
        store.sessionToken = "ABCDEFGHJKLMNPQR"
        store.isConnecting = true
        // A success reply while a token is pending clears isConnecting and stores the token
        // encrypted, without starting any screen.
        auth.handleServerMessage(message(MessageIds.registration(), JsonKeys.registrationSuccess()))
        assertFalse(store.isConnecting)
        assertEquals("ABCDEFGHJKLMNPQR", PropertyCipher.INSTANCE.decrypt(store.readString(JsonKeys.encryptedTokenKey())))
        assertTrue(AuthBench.drainStarted().isEmpty())

        val sent = ByteArrayOutputStream()
        // With the stream captured, an existing-user reply is seen to send updateUser carrying the
        // token; the write comes later, hence the wait.
        RegistrationClient.outputStream = BufferedOutputStream(sent)
        auth.handleServerMessage(message(MessageIds.registration(), JsonKeys.registrationExistingUser()))
        TestBench.waitFor(what = "the update") { sent.size() > 0 }
        val update = JSONObject(sent.toString())
        assertEquals(MessageIds.updateUser(), update.getInt(JsonKeys.commandIdKey()))
        assertEquals("ABCDEFGHJKLMNPQR", update.getString(JsonKeys.dataKey()))
        RegistrationClient.outputStream = null

        // A result it does not know, under either id, is ignored.
        auth.handleServerMessage(message(MessageIds.registration(), 99))
        auth.handleServerMessage(message(MessageIds.updateUser(), 99))
        assertTrue(AuthBench.drainStarted().isEmpty())
        // An invalid-QR registration reply and an invalid update each open QRFailed for a result
        // with the rescan request code.
        for (invalid in listOf(message(MessageIds.registration(), JsonKeys.registrationInvalidQr()),
                message(MessageIds.updateUser(), JsonKeys.updateUserInvalid()))) {
            auth.handleServerMessage(invalid)
            val request = shadowOf(auth).nextStartedActivityForResult
            assertEquals(QRFailedActivity::class.java.name, request.intent.component!!.className)
            assertEquals(JsonKeys.rescanRequestCode(), request.requestCode)
        }
    }

    @Test
    fun registrationMessagesSentAtOnceReachTheStreamWhole() {
        AuthBench.phone()
        val sent = ByteArrayOutputStream()
        RegistrationClient.outputStream = BufferedOutputStream(sent)
        // Eight messages of 20000 characters each, sent one after another, must each come out of
        // the stream as whole JSON objects.
        val texts = (1..8).map { n -> "$n".repeat(20000) }
        for (text in texts) ByodLogger.INSTANCE.send(MessageIds.updateUser(), text)
        TestBench.waitFor(what = "the messages") { sent.size() >= 8 * 20000 }
        // The wait covers only the payload bytes; the pause lets each message's closing bytes
        // arrive before the stream is detached.
        Thread.sleep(300)
        RegistrationClient.outputStream = null
        val messages = Utilities.takeJsonObjects(sent)
        // Sorted, because only whole arrival is checked, not order.
        assertEquals(texts, messages.map { JSONObject(it).getString(JsonKeys.dataKey()) }.sorted())
    }

    @Test
    fun theFriendlyNameIsStoredAndCutToThirtyTwoCharacters() {
        AuthBench.phone()
        val auth = AuthBench.launch().get()
        // A userIdUpdate stores the name; 32 characters are kept, while 33 and 40 are cut to the
        // first 32.
        auth.handleServerMessage(message(MessageIds.userIdUpdate(), "Phone 1"))
        assertEquals("Phone 1", PreferenceStore.instance.readString(JsonKeys.deviceNameKey()))
        for (length in listOf(32, 33, 40)) {
            auth.handleServerMessage(message(MessageIds.userIdUpdate(), "N".repeat(length)))
            assertEquals("N".repeat(32), PreferenceStore.instance.readString(JsonKeys.deviceNameKey()))
        }
    }

    @Test
    fun sessionRepliesOpenTheSeatsOrShowTheirError() {
        val context = AuthBench.phone()
        val auth = AuthBench.launch().get()
        val store = PreferenceStore.instance
        // A stored token and a pending connect let each reply below show what it changes.
        store.writeString(JsonKeys.encryptedTokenKey(), "stored")
        store.isConnecting = true

        // Maximum sessions reached: er5 shows, connecting is cleared and the token is kept.
        auth.handleServerMessage(message(MessageIds.openSession(), JsonKeys.sessionMaxReached()))
        TestBench.waitFor(what = "er5") { AuthBench.dialogTitle() == context.getString(R.string.er5Title) }
        assertFalse(store.isConnecting)
        assertEquals("stored", store.readString(JsonKeys.encryptedTokenKey()))

        // Open error: er3 shows and the stored token becomes empty, while no screen starts.
        auth.handleServerMessage(message(MessageIds.openSession(), JsonKeys.sessionOpenError()))
        TestBench.waitFor(what = "er3") { AuthBench.dialogTitle() == context.getString(R.string.er3Title) }
        assertEquals("", store.readString(JsonKeys.encryptedTokenKey()))
        assertTrue(AuthBench.drainStarted().isEmpty())

        ShadowDialog.reset()
        // Opened: Seats starts at once, the session counts as connected and no dialog shows.
        auth.handleServerMessage(message(MessageIds.openSession(), JsonKeys.sessionOpened()))
        assertEquals(SeatsActivity::class.java.name, AuthBench.drainStarted().single().component!!.className)
        assertTrue(CommandControl.isConnected)
        assertNull(AuthBench.dialogTitle())
    }

    /**
     * Stores what a scan and the address lookup would leave, clears dialogs, then starts the
     * registration connection directly.
     */
    private fun register(auth: AuthenticationActivity, vehicle: VehicleServer, pin: String) {
        PreferenceStore.instance.sessionToken = vehicle.password
        PreferenceStore.instance.certNum = pin
        PreferenceStore.instance.hostAddress = "127.0.0.1"
        ShadowDialog.reset()
        RegistrationClient.start(auth)
    }

    @Test
    fun registrationGoesOnlyToTheVehicleWhoseCertificateMatchesThePin() {
        val context = AuthBench.phone()
        val vehicle = TestBench.startVehicle()
        val auth = AuthBench.launch().get()
        val certFile = File(context.filesDir, AppConstants.keys.certFileName)

        // A wrong pin ends in er2 with no message sent and no certificate file written.
        register(auth, vehicle, AuthBench.wrongPin(vehicle))
        TestBench.waitFor(what = "er2") { AuthBench.dialogTitle() == context.getString(R.string.er2Title) }
        assertTrue(vehicle.received.isEmpty())
        assertFalse(certFile.exists())

        // The pin matches regardless of case: the lowercase fingerprint registers, and the
        // vehicle's certificate is written to the file.
        register(auth, vehicle, VehicleServer.fingerprint(vehicle.certificate).lowercase())
        TestBench.waitFor(what = "the registration") { vehicle.received.isNotEmpty() }
        assertEquals(MessageIds.registration(), vehicle.received[0].getInt(JsonKeys.commandIdKey()))
        assertTrue(certFile.readBytes().contentEquals(vehicle.certificate.encoded))
        // Closes the registration connection so it does not outlive the test.
        RegistrationClient.close()
    }
}
