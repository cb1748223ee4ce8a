/*
 * Drives the palm API end to end against the USB device that PalmDevice attaches. The first test
 * enrols a hand through the enrol listener and registers the feature in a group. It then matches
 * features that the match listener delivers, scoring the same hand and a different hand, and
 * deletes by user. The second test shows that opening fails while the device interface is held
 * elsewhere.
 */
package com.lorbelor.Standalone

import com.example.palmaardemo.hand
import com.lorbelor.device.JXPalmDevice
import com.lorbelor.device.android.JXAndroid751StandaloneDevice
import com.lorbelor.palm.JXImage
import java.awt.image.BufferedImage
import com.lorbelor.palm.JXPalmFeature
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import palmstub.PalmDevice

@RunWith(RobolectricTestRunner::class)
class JXPalmApiTest {
    private val api = JXPalmStandaloneTool.getPalmInstance()
    private val recognised = LinkedBlockingQueue<ByteArray>()

    /**
     * Clearing the queue first means only a match that arrives after the call counts. The wait is
     * at most 5 seconds, and on a timeout the !! fails the test.
     */
    private fun recognise(): ByteArray {
        recognised.clear()
        return recognised.poll(5, TimeUnit.SECONDS)!!
    }

    @Test
    fun enrolsMatchesAndDeletesPalmsThroughTheDevice() {
        val context = RuntimeEnvironment.getApplication()
        // 0 means the API opened the freshly attached device.
        assertEquals(0, api.initializeDevice(context, PalmDevice.attach(context), JXPalmApi.ANDROID_960_OTG_DEVICE))

        val enrolled = LinkedBlockingQueue<Triple<Int, JXPalmFeature, JXImage>>()
        // Results with code 102 stay out of the queue, so the poll below takes the first result
        // with any other code.
        api.setEnrollListener { code, _, feature, image -> if (code != 102) enrolled.add(Triple(code, feature, image)) }
        api.setMatchListener(object : JXPalmMatchListener {
            override fun onLiveness(code: Int, score: Float) {}
            override fun onDetected(state: Int, coordinate: IntArray?, printImage: JXImage?) {}
            override fun onMatch(code: Int, palmFeature: JXPalmFeature, veinImage: JXImage?) {
                recognised.add(palmFeature.feature)
            }
        })

        PalmDevice.present(hand(1))
        api.startEnroll()
        val (code, feature, image) = enrolled.poll(10, TimeUnit.SECONDS)!!
        assertEquals(0, code)
        assertEquals(560, feature.feature.size)
        // Rebuilds the enrolment image as a gray picture. Its feature can equal hand 1's only if
        // the image holds the whole frame the device streamed.
        val snapshot = BufferedImage(image.width, image.height, BufferedImage.TYPE_BYTE_GRAY)
        snapshot.raster.setDataElements(0, 0, image.width, image.height, image.data)
        assertArrayEquals("the whole enrolment image", PalmDevice.featureOf(hand(1)), PalmDevice.featureOf(snapshot))

        assertEquals(0, api.initGroup("group"))
        assertEquals(0, api.addPalm("group", "alice", 0, feature.feature))
        val same = api.palmMatch("group", recognise())
        assertEquals("alice", same.userId)
        // The enrolled hand matches itself with full scores on both units.
        assertEquals(100, same.veinScore)
        assertEquals(100, same.printScore)

        PalmDevice.present(hand(2))
        val other = api.palmMatch("group", recognise())
        // Hand 2, matched against alice's hand 1, must score below 65 on both units.
        assertTrue("vein ${other.veinScore}", other.veinScore < 65)
        assertTrue("print ${other.printScore}", other.printScore < 65)

        // Alice gets a second palm at index 1 and bob gets index 0, both from hand 2's feature,
        // giving three palms. Deleting by user id removes both of alice's palms, which leaves 1,
        // and hand 2 then matches bob.
        assertEquals(0, api.addPalm("group", "alice", 1, recognise()))
        assertEquals(0, api.addPalm("group", "bob", 0, recognise()))
        assertEquals(3, api.palmCount("group"))
        api.delPalmByUserId("group", "alice")
        assertEquals(1, api.palmCount("group"))
        assertEquals("bob", api.palmMatch("group", recognise()).userId)
    }

    @Test
    fun aDeviceWhoseInterfaceAnotherProgramHoldsIsNotOpened() {
        val context = RuntimeEnvironment.getApplication()
        val usbDevice = PalmDevice.attach(context)
        // The interface cannot be claimed, so openDevice returns the OPEN_DEVICE_FAIL ordinal and
        // the device stays closed.
        PalmDevice.holdInterfaceElsewhere()
        val device = JXAndroid751StandaloneDevice.getInstance()

        assertEquals(JXPalmDevice.DEVICE_ERROR.OPEN_DEVICE_FAIL.ordinal, device.openDevice(context, usbDevice))
        assertFalse(device.isOpen)
    }
}
