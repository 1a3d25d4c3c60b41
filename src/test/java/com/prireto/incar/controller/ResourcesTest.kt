/*
 * Checks under Robolectric that the app's resources resolve: the application label reads as
 * expected and the manifest applies AppTheme.
 */
package com.prireto.incar.controller

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun manifestThemeAndStringsResolve() {
        val app = RuntimeEnvironment.getApplication()
        assertEquals("InCar Controller", app.getString(R.string.app_name))
        // applicationInfo.theme holds the style resource id the manifest names, so it is compared
        // with the R.style id.
        assertEquals(R.style.AppTheme, app.applicationInfo.theme)
    }
}
