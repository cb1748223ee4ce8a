/*
 * Checks importing palm features from files picked through a documents provider that serves a
 * temporary folder, starting with one enrolled user. A single import must add a user named after
 * the file stem to the database, the palm count and the match group. The refusals cover a non-.bin
 * file, a blank stem, a name already taken, an empty file and bytes the engine rejects. Batch
 * import walks a folder tree and reports its counts in one toast.
 */
package com.example.palmaardemo

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.Button
import com.example.palmaardemo.db.UserSvc
import com.lorbelor.Standalone.JXPalmStandaloneTool
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import palmstub.AppHost
import palmstub.FolderDocumentsProvider
import palmstub.PalmDevice

@RunWith(RobolectricTestRunner::class)
class ImportFeatureTest {
    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var main: MainActivity
    private lateinit var tree: Uri

    @Before
    fun launch() {
        main = launchWith("alice" to PalmDevice.featureOf(hand(1)))
        tree = FolderDocumentsProvider.serve(folder.root)
    }

    /**
     * By default the content is a feature built from the path's hash, so each file gets its own
     * hand unless bytes are given; parent folders are created for nested paths.
     */
    private fun file(path: String, bytes: ByteArray = PalmDevice.featureOf(hand(path.hashCode().toLong()))) =
        File(folder.root, path).apply { parentFile.mkdirs(); writeBytes(bytes) }

    /** Clicks the button and answers its picker with the uri; returns the toast that follows. */
    private fun pick(button: Button, uri: Uri): String {
        // Reset so that the wait below sees only the toast from this pick.
        ShadowToast.reset()
        button.performClick()
        // The click must start an activity for a result; that intent is answered with RESULT_OK
        // and the uri as data, the way a picker answers.
        val picker = shadowOf(main).nextStartedActivityForResult.intent
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, Intent().setData(uri))
        // The import can finish after the result is delivered, so this waits until a toast
        // appears.
        AppHost.idleUntil("a toast") { ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    private fun import(name: String) = pick(main.binding.btImportFeature, FolderDocumentsProvider.documentUri(name))

    @Test
    fun importsOneFeatureFileUnderItsName() {
        file("dave.bin", PalmDevice.featureOf(hand(5)))

        assertEquals("Imported the feature of dave", import("dave.bin"))
        assertEquals("Palms: 2", main.binding.tvPalmNum.text.toString())
        assertEquals(listOf("alice", "dave"), UserSvc.getNames())
        // Matching the same hand's feature against the default group finds the new user, so the
        // feature went into the group as well as the database.
        val match = JXPalmStandaloneTool.getPalmInstance()
            .palmMatch(MainActivity.DEFAULT_GROUP, PalmDevice.featureOf(hand(5)))
        assertEquals("dave", match.userId)
    }

    @Test
    fun refusesAFileThatIsNotBinABlankNameATakenNameAnEmptyFileAndOneTheEngineRefuses() {
        file("notes.txt")
        file(" .bin")
        file("alice.bin")
        file("empty.bin", ByteArray(0))
        file("junk.bin", byteArrayOf(1, 2, 3))

        assertEquals("Only .bin feature files can be imported", import("notes.txt"))
        assertEquals("The file name gives no user name", import(" .bin"))
        assertEquals("User alice already exists", import("alice.bin"))
        assertEquals("The feature file could not be read", import("empty.bin"))
        assertEquals("The feature file could not be read", import("junk.bin"))
        // None of the five refusals added a user or a palm.
        assertEquals(listOf("alice"), UserSvc.getNames())
        assertEquals("Palms: 1", main.binding.tvPalmNum.text.toString())
    }

    @Test
    fun batchImportWalksTheTreeAndCountsEachBinFileOnce() {
        file("erin.bin")
        file("staff/frank.bin")
        file("staff/old/alice.bin")
        file("staff/ .bin")
        file("empty.bin", ByteArray(0))
        file("readme.txt")

        // Five .bin files are counted and readme.txt is not. erin and frank are imported (2).
        // staff/old/alice.bin, the blank name and the empty file make up the 1 skipped and 2
        // failed. frank and alice sit in subfolders at two depths, so the walk goes into nested
        // folders.
        assertEquals("Imported 2, skipped 1, failed 2", pick(main.binding.btBatchImportFeature, tree))
        assertEquals(listOf("alice", "erin", "frank"), UserSvc.getNames())
        assertEquals("Palms: 3", main.binding.tvPalmNum.text.toString())
    }

    @Test
    fun batchImportOfATreeWithNoBinFileSaysSo() {
        file("readme.txt")
        file("photos/palm.png")

        // A tree that has files but no .bin file gets its own message instead of zero counts.
        assertEquals("No .bin feature file in that folder", pick(main.binding.btBatchImportFeature, tree))
        assertEquals(listOf("alice"), UserSvc.getNames())
    }
}
