/*
 * Checks that PropertyCipher.INSTANCE turns a 16-character token into different text and decrypts
 * that text back to the same token.
 */
package com.prireto.incar.crypto

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PropertyCipherTest {
    @Test
    fun encryptedTokenDecryptsToItself() {
        val encrypted = PropertyCipher.INSTANCE.encrypt("0123456789ABCDEF")
        assertNotEquals("0123456789ABCDEF", encrypted)
        assertEquals("0123456789ABCDEF", PropertyCipher.INSTANCE.decrypt(encrypted))
    }
}
