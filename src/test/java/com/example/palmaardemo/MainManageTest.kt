/*
 * Checks MainActivity's management buttons: clear, the score threshold dialog, person management,
 * and pause and start. Each test launches MainActivity with the users it needs, clicks a button
 * and works the dialog that opens. It then checks the database through UserSvc, the match group
 * through the shared JXPalmApi, the stored preferences and the visible panels. The threshold tests
 * show the value is clamped to 0..100, saved in shared preferences and then used when a match is
 * judged.
 */
package com.example.palmaardemo

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.example.PalmDemoBuiltIn960.R
import com.example.palmaardemo.db.UserSvc
import com.lorbelor.Standalone.JXPalmStandaloneTool
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import palmstub.AppHost
import palmstub.PalmDevice

@RunWith(RobolectricTestRunner::class)
class MainManageTest {
    private val alice = PalmDevice.featureOf(hand(1))
    private val bob = PalmDevice.featureOf(hand(2))
    private val stranger = PalmDevice.featureOf(hand(3))

    /**
     * Gives -1 when no threshold has been saved; the refusal test relies on that.
     */
    private fun MainActivity.threshold() =
        getSharedPreferences(MainActivity.PREFS_NAME, 0).getInt(MainActivity.KEY_MATCH_SCORE_THRESHOLD, -1)

    /**
     * Expects the latest dialog to be the person manage dialog and throws if it has no container.
     */
    private fun personRows() = latestDialog()!!.findViewById<LinearLayout>(R.id.llPersonContainer)!!

    @Test
    fun clearDropsEveryUserAndRelaunchesTheAppThroughItsLauncher() {
        val main = launchWith("alice" to alice)
        main.binding.btClear.performClick()
        // Confirming clear must throw SecurityException inside refusingExit; the lines below show
        // the users were already gone and the launcher had been started by then.
        assertThrows(SecurityException::class.java) { refusingExit { latestDialog()!!.click(R.id.tvConfirm) } }

        assertEquals(emptyList<String>(), UserSvc.getNames())
        val relaunch = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        // The relaunch goes to SplashActivity, which opens the device again and rebuilds the
        // group, now empty.
        assertEquals(SplashActivity::class.java.name, relaunch.component!!.className)
    }

    @Test
    fun cancellingClearChangesNothing() {
        val main = launchWith("alice" to alice)
        main.binding.btClear.performClick()
        latestDialog()!!.click(R.id.tvCancel)

        assertFalse(latestDialog()!!.isShowing)
        assertEquals(listOf("alice"), UserSvc.getNames())
    }

    @Test
    fun scoreThresholdIsShownClampedStoredAndUsedByIdentification() {
        val main = launchWith("alice" to alice)
        main.binding.btScoreSetting.performClick()
        // With nothing saved the dialog shows 65.
        assertEquals("65", latestDialog()!!.text(R.id.edtScoreThreshold))
        // 150 is above the range and is saved as 100; -5 further down is below it and is saved as
        // 0.
        latestDialog()!!.type(R.id.edtScoreThreshold, "150")
        latestDialog()!!.click(R.id.tvConfirm)
        assertEquals("Score threshold: 100", ShadowToast.getTextOfLatestToast())
        assertFalse(latestDialog()!!.isShowing)
        assertEquals(100, main.threshold())

        main.binding.btScoreSetting.performClick()
        assertEquals("100", latestDialog()!!.text(R.id.edtScoreThreshold))
        latestDialog()!!.type(R.id.edtScoreThreshold, "-5")
        latestDialog()!!.click(R.id.tvConfirm)
        assertEquals("Score threshold: 0", ShadowToast.getTextOfLatestToast())
        assertEquals(0, main.threshold())

        // With a threshold of 0, even a stranger on both scores counts as a match and shows
        // success.
        main.matchListener.onMatch(0, feature(stranger, stranger), null)
        assertEquals(View.VISIBLE, main.binding.rlDetectResultSuccess.visibility)
    }

    @Test
    fun aThresholdThatIsNotAWholeNumberIsRefusedAndTheDialogStays() {
        val main = launchWith("alice" to alice)
        main.binding.btScoreSetting.performClick()
        latestDialog()!!.type(R.id.edtScoreThreshold, "6.5")
        latestDialog()!!.click(R.id.tvConfirm)

        assertEquals("Please enter a whole number", ShadowToast.getTextOfLatestToast())
        assertTrue(latestDialog()!!.isShowing)
        // -1 is the unsaved default, so the refused input wrote nothing.
        assertEquals(-1, main.threshold())
    }

    @Test
    fun personManageListsTheNamesSortedAndDeleteRemovesThePalmAndTheRow() {
        // The users are given in the order bob then alice, and the list must show them sorted.
        val main = launchWith("bob" to bob, "alice" to alice)
        main.binding.btPersonManage.performClick()
        val names = { (0 until personRows().childCount).map { personRows().getChildAt(it).findViewById<TextView>(R.id.tvPersonName).text.toString() } }
        assertEquals(listOf("alice", "bob"), names())

        // Row 0 holds the first name in sorted order. Deleting it removes the row and the database
        // record, drops the palm count to 1 and takes the palm out of the match group.
        personRows().getChildAt(0).findViewById<View>(R.id.tvDelete).performClick()
        assertEquals("Deleted: alice", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("bob"), names())
        assertEquals(listOf("bob"), UserSvc.getNames())
        assertEquals("Palms: 1", main.binding.tvPalmNum.text.toString())
        val match = JXPalmStandaloneTool.getPalmInstance().palmMatch(MainActivity.DEFAULT_GROUP, alice)
        // The match can return another user or none, as long as it is not the deleted one.
        assertNotEquals("alice", match.userId)
    }

    @Test
    fun personManageWithNoUsersShowsTheEmptyText() {
        val main = launchWith()
        main.binding.btPersonManage.performClick()

        assertEquals(View.VISIBLE, latestDialog()!!.findViewById<View>(R.id.tvEmpty)!!.visibility)
        assertEquals(0, personRows().childCount)
    }

    @Test
    fun pauseStopsMatchingAndPowersTheDeviceDownUntilStart() {
        val main = launchWith("alice" to alice)
        main.binding.btPause.performClick()
        assertFalse(PalmDevice.isPowered())
        PalmDevice.present(hand(1))
        // A hand is present while time runs on in the paused state, and no success may show.
        AppHost.run(1000)
        assertEquals(View.GONE, main.binding.rlDetectResultSuccess.visibility)

        main.binding.btStart.performClick()
        assertTrue(PalmDevice.isPowered())
        // After start, the hand already presented is matched without being presented again.
        AppHost.idleUntil("the success panel") { main.binding.rlDetectResultSuccess.visibility == View.VISIBLE }
    }
}
