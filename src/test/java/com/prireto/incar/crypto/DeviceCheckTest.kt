/*
 * Checks that DeviceCheck.isDeviceRooted follows the build tags Robolectric reports.
 */
package com.prireto.incar.crypto

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class DeviceCheckTest {
    @Test
    fun aBuildSignedWithTestKeysIsRooted() {
        // The same test flips the tags, so the result is shown to follow the tags and not a fixed
        // value.
        ShadowBuild.setTags("release-keys")
        assertFalse(DeviceCheck.isDeviceRooted())
        ShadowBuild.setTags("test-keys")
        assertTrue(DeviceCheck.isDeviceRooted())
    }
}
