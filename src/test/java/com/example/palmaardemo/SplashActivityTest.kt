/*
 * Checks the launch path: launchWith stores one user and starts the app from its launcher, and the
 * returned main screen should find the palm device open and one palm counted.
 */
package com.example.palmaardemo

import com.lorbelor.Standalone.JXPalmStandaloneTool
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import palmstub.PalmDevice

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    @Test
    fun launchOpensTheDeviceLoadsTheStoredUsersAndOpensTheMainScreen() {
        val main = launchWith("alice" to PalmDevice.featureOf(hand(1)))

        assertTrue(JXPalmStandaloneTool.getPalmInstance().palmDevice.isOpen)
        assertEquals("Palms: 1", main.binding.tvPalmNum.text.toString())
    }
}
