/*
 * Checks identification in MainActivity with one enrolled user. An enrolled hand in front of the
 * device must show the success panel with name and score, a green LED and the success sound; a
 * different hand must show the failure panel, a red LED and the failure sound, and both panels
 * must hide again. The second test calls matchListener.onMatch directly to show that a match needs
 * both scores and which miss in a row first shows the failure panel.
 */
package com.example.palmaardemo

import android.view.View
import com.example.PalmDemoBuiltIn960.R
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import palmstub.AppHost
import palmstub.PalmDevice
import palmstub.ShadowPreviewTextureView

@RunWith(RobolectricTestRunner::class)
class IdentifyTest {
    private val alice = PalmDevice.featureOf(hand(1))
    private val stranger = PalmDevice.featureOf(hand(2))
    private lateinit var sounds: Sounds
    private lateinit var main: MainActivity

    @Before
    fun launch() {
        sounds = Sounds()
        main = launchWith("alice" to alice)
    }

    @Test
    fun anEnrolledHandIsIdentifiedAndAStrangerIsNot() {
        PalmDevice.present(hand(1))
        // Waits for a camera preview frame before waiting for a result.
        val preview = Shadow.extract<ShadowPreviewTextureView>(main.binding.surfaceView.textureView)
        AppHost.idleUntil("a preview frame") { preview.frame() != null }
        AppHost.idleUntil("the success panel") { main.binding.rlDetectResultSuccess.visibility == View.VISIBLE }
        assertEquals("name:alice  score:100", main.binding.tvUserName.text.toString())
        // The LED colour is checked as RGB: pure green after a match here, pure red after a miss
        // below.
        assertArrayEquals(intArrayOf(0, 255, 0), PalmDevice.ledColour())
        assertTrue(sounds.played(R.raw.success_en))

        PalmDevice.present(hand(2))
        AppHost.idleUntil("the success panel to hide") { main.binding.rlDetectResultSuccess.visibility == View.GONE }
        AppHost.idleUntil("the failure panel") { main.binding.rlDetectResultFailure.visibility == View.VISIBLE }
        assertArrayEquals(intArrayOf(255, 0, 0), PalmDevice.ledColour())
        assertTrue(sounds.played(R.raw.failed_en))
        AppHost.idleUntil("the failure panel to hide") { main.binding.rlDetectResultFailure.visibility == View.GONE }
    }

    @Test
    fun bothScoresMustPassAndOnlyTheEleventhMissInARowShowsTheFailurePanel() {
        // Neither half is enough on its own: a stranger's print with the enrolled vein, then the
        // reverse, both count as misses and neither shows success.
        main.matchListener.onMatch(0, feature(print = stranger, vein = alice), null)
        main.matchListener.onMatch(0, feature(print = alice, vein = stranger), null)
        assertEquals(View.GONE, main.binding.rlDetectResultSuccess.visibility)

        // The 2 mixed misses plus these 8 make 10 misses in a row and the failure panel is still
        // gone; the next call is the 11th and shows it.
        repeat(8) { main.matchListener.onMatch(0, feature(stranger, stranger), null) }
        assertEquals(View.GONE, main.binding.rlDetectResultFailure.visibility)
        main.matchListener.onMatch(0, feature(stranger, stranger), null)
        assertEquals(View.VISIBLE, main.binding.rlDetectResultFailure.visibility)
    }
}
