/*
 * Checks enrolment in RegisterActivity with one user already enrolled, opened either from
 * MainActivity's entry button or from the update action in person management. A new hand leads to
 * a Name dialog; confirming saves the user, adds the palm to the match group and writes a jpg
 * snapshot. Empty and taken names are refused, and cancel brings up a fresh Name dialog. A hand
 * that matches an enrolled user leads through an already-enrolled dialog to Update palm, which
 * replaces that user's template without adding a user.
 */
package com.example.palmaardemo

import android.widget.EditText
import com.example.PalmDemoBuiltIn960.R
import com.example.palmaardemo.app.App
import com.example.palmaardemo.db.UserSvc
import com.lorbelor.Standalone.JXPalmStandaloneTool
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import palmstub.AppHost
import palmstub.PalmDevice

@RunWith(RobolectricTestRunner::class)
class RegisterActivityTest {
    private val alice = PalmDevice.featureOf(hand(1))
    private val stranger = PalmDevice.featureOf(hand(2))
    private lateinit var sounds: Sounds
    private lateinit var main: MainActivity

    @Before
    fun launch() {
        sounds = Sounds()
        main = launchWith("alice" to alice)
    }

    private fun register(): RegisterActivity {
        main.binding.btEntry.performClick()
        // The entry click must start RegisterActivity; the cast fails otherwise.
        return AppHost.follow() as RegisterActivity
    }

    private fun dialogTitled(title: String) =
        AppHost.idleUntil("the dialog \"$title\"") {
            latestDialog()?.run { isShowing && text(R.id.tvTitle) == title } == true
        }.let { latestDialog()!! }

    private fun palmCount() = JXPalmStandaloneTool.getPalmInstance().palmCount(MainActivity.DEFAULT_GROUP)

    @Test
    fun entryEnrolsANewPalmUnderAGoodName() {
        val register = register()
        AppHost.idleUntil("the place-your-palm tip") { register.binding.tvTip.text.toString() == "Please place your palm" }
        assertTrue(sounds.played(R.raw.pu_in_en))
        // The progress container holds 3 items before any palm is presented.
        assertEquals(3, register.binding.llInputPalmProgressContainer.childCount)

        PalmDevice.present(hand(3))
        val dialog = dialogTitled("Name")
        dialog.type(R.id.edtUser, "carol")
        dialog.click(R.id.tvConfirm)
        AppHost.idleUntil("the success toast") { ShadowToast.getTextOfLatestToast() == "Enrolment successful" }

        // Back returns to MainActivity, whose count must now be 1 + 1 = 2.
        AppHost.back()
        assertEquals("Palms: 2", main.binding.tvPalmNum.text.toString())
        assertEquals(listOf("alice", "carol"), UserSvc.getNames())
        // Snapshots go in palmReg under the app's external files folder, named as the user name,
        // an underscore, a suffix and .jpg.
        val snapshots = File(App.instance.getExternalFilesDir(null), "palmReg").list()!!
        assertTrue(snapshots.any { it.startsWith("carol_") && it.endsWith(".jpg") })
    }

    @Test
    fun emptyAndTakenNamesAreRefusedAndCancelEnrolsAgain() {
        register()
        PalmDevice.present(hand(3))
        val dialog = dialogTitled("Name")
        // Confirming with the field empty is refused first, then the taken name is refused; the
        // dialog stays open through both.
        dialog.click(R.id.tvConfirm)
        assertEquals("Please enter a name", ShadowToast.getTextOfLatestToast())
        dialog.type(R.id.edtUser, "alice")
        dialog.click(R.id.tvConfirm)
        assertEquals("That name is already taken", ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)

        dialog.click(R.id.tvCancel)
        // Cancel does not end enrolment: a different Name dialog comes up for the hand that is
        // still presented, and nothing is saved.
        assertNotSame(dialog, dialogTitled("Name"))
        assertEquals(listOf("alice"), UserSvc.getNames())
    }

    @Test
    fun anEnrolledPalmOpensTheAlreadyEnrolledDialogAndChangePalmUpdatesThatUser() {
        register()
        PalmDevice.present(hand(1))
        val enrolled = dialogTitled("This palm is already enrolled")
        assertEquals("alice", enrolled.text(R.id.edtUser))

        enrolled.click(R.id.tvConfirm)
        val update = dialogTitled("Update palm")
        assertEquals("alice", update.text(R.id.edtUser))
        // The name is shown but cannot be edited, so the update stays with the user the palm
        // matched.
        assertFalse(update.findViewById<EditText>(R.id.edtUser).isEnabled)
        update.click(R.id.tvConfirm)
        AppHost.back()
        assertEquals(listOf("alice"), UserSvc.getNames())
        // Still one user and one palm: the update replaced the template instead of adding a user.
        assertEquals(1, palmCount())
    }

    @Test
    fun eitherScoreAtTheStoredThresholdMakesAPalmAlreadyEnrolledAndReturnGoesBack() {
        val register = register()
        // Calls the enrol callback directly with the enrolled user's print and a stranger's vein.
        // One score passing is enough to call the palm enrolled here, unlike identification, which
        // needs both.
        register.listener.onEnroll(0, 100, feature(print = alice, vein = stranger), null)
        dialogTitled("This palm is already enrolled").click(R.id.tvCancel)
        AppHost.back()

        // commit writes at once, so the next RegisterActivity reads a threshold of 0, and even a
        // stranger on both scores is named as the enrolled user.
        main.getSharedPreferences(MainActivity.PREFS_NAME, 0).edit()
            .putInt(MainActivity.KEY_MATCH_SCORE_THRESHOLD, 0).commit()
        register().listener.onEnroll(0, 100, feature(print = stranger, vein = stranger), null)
        assertEquals("alice", dialogTitled("This palm is already enrolled").text(R.id.edtUser))
    }

    @Test
    fun updatePalmFromPersonManageReplacesThatUsersTemplate() {
        main.binding.btPersonManage.performClick()
        latestDialog()!!.findViewById<android.widget.LinearLayout>(R.id.llPersonContainer)
            .getChildAt(0).findViewById<android.view.View>(R.id.tvUpdatePalm).performClick()
        // Started from row 0, the new hand below leads straight to Update palm instead of Name.
        AppHost.follow() as RegisterActivity

        PalmDevice.present(hand(4))
        val update = dialogTitled("Update palm")
        assertEquals("alice", update.text(R.id.edtUser))
        update.click(R.id.tvConfirm)
        AppHost.back()
        assertEquals(listOf("alice"), UserSvc.getNames())
        assertEquals(1, palmCount())

        val match = JXPalmStandaloneTool.getPalmInstance()
            .palmMatch(MainActivity.DEFAULT_GROUP, PalmDevice.featureOf(hand(4)))
        assertEquals("alice", match.userId)
        // A vein score of 100 against hand 4 shows the stored template is now the new one.
        assertEquals(100, match.veinScore)
    }
}
