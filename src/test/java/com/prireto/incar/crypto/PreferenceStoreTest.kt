/*
 * Tests the PreferenceStore singleton: hex conversion, tenfold MD5 hashing, reads and writes with
 * their fallbacks, clearSession, and what reads and writes do when the static appContext is null.
 * Every test uses the same instance, so the round-trip test resets the app first.
 */
package com.prireto.incar.crypto

import com.prireto.incar.controller.TestBench
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PreferenceStoreTest {
    private val store = PreferenceStore.instance

    @Test
    fun hexConversionKeepsPairsAndDropsAnUnpairedCharacter() {
        // Mixed-case input is accepted, and with "ABC" only the full pair AB becomes a byte, so
        // the trailing C is dropped.
        assertArrayEquals(byteArrayOf(0x1F, 0xA7.toByte()), store.hexToBytes("1fA7"))
        assertArrayEquals(byteArrayOf(0xAB.toByte()), store.hexToBytes("ABC"))
        assertEquals("", store.toHexString(ByteArray(0)))
        // Output is uppercase with two digits per byte, and signed bytes print as unsigned: -1
        // gives FF and -128 gives 80.
        assertEquals("00FF7F80", store.toHexString(byteArrayOf(0, -1, 127, -128)))
    }

    @Test
    fun hashRepeatedlyHashesTheDecodedBytesTenTimes() {
        // The expected value is MD5 applied ten times, starting from an empty array.
        var expected = ByteArray(0)
        repeat(10) { expected = java.security.MessageDigest.getInstance("MD5").digest(expected) }
        // An empty input and a lone character both hash the empty array.
        assertEquals(store.toHexString(expected), store.hashRepeatedly(""))
        assertEquals(store.hashRepeatedly(""), store.hashRepeatedly("A"))
        // 32 hex characters, the 16 bytes of one MD5 digest.
        assertEquals(32, store.hashRepeatedly("0123456789abcdef").length)
        // The unpaired C is dropped before hashing, so "ABC" hashes the same as "AB".
        assertEquals(store.hashRepeatedly("ABC"), store.hashRepeatedly("AB"))
    }

    @Test
    fun preferencesRoundTripAndFallBack() {
        TestBench.resetApp()
        // A missing int reads as 9999 and a missing string as "".
        assertEquals(9999, store.readInt("missing"))
        assertEquals("", store.readString("missing"))
        store.writeInt("n", 7)
        store.writeString("s", "v")
        assertEquals(7, store.readInt("n"))
        assertEquals("v", store.readString("s"))
        store.remove("s")
        assertEquals("", store.readString("s"))

        store.writeString(AppConstants.keys.deviceNameKey, "Phone 1")
        store.writeString(AppConstants.keys.qrCodePasswordKey, "secret")
        store.writeString("other", "kept")
        // Set so that clearSession is also shown to empty the session token.
        store.sessionToken = "token"
        store.clearSession()
        assertEquals("", store.readString(AppConstants.keys.deviceNameKey))
        assertEquals("", store.readString(AppConstants.keys.qrCodePasswordKey))
        assertEquals("kept", store.readString("other"))
        assertEquals("", store.sessionToken)
    }

    @Test
    fun withoutInitReadsFallBackAndWritesFail() {
        val field = PreferenceStore::class.java.getDeclaredField("appContext")
        field.isAccessible = true
        // A null receiver works because appContext is static.
        field.set(null, null)
        assertEquals(9999, store.readInt("n"))
        assertEquals("", store.readString("s"))
        assertFalse(store.writeInt("n", 1))
        assertFalse(store.writeString("s", "v"))
        // No result is checked here; remove only has to return without throwing.
        store.remove("s")
    }
}
