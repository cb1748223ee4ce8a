/*
 * Checks the group calls of the palm library as the SDK's APIs use them. Deleting a user without
 * an index clears all of that user's palms, and a match in a group that was never set up returns
 * the error code with no user.
 */
package com.lorbelor.palm

import com.example.palmaardemo.hand
import com.lorbelor.Standalone.JXPalmStandaloneTool
import com.lorbelor.pairtool.JXPalmPairApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import palmstub.PalmDevice

/** The palm SDK's group calls over the palm library, as each of its APIs makes them. */
@RunWith(RobolectricTestRunner::class)
class PalmGroupApisTest {
    /**
     * A 560-byte feature for the standalone API; the other two APIs are given 4096-byte buffers.
     */
    private val feature = PalmDevice.featureOf(hand(1))

    @Test
    fun deletingAUserWithoutAnIndexRemovesEveryPalmOfThatUser() {
        JXPalmDataTool.initGroup("staff")
        JXPalmDataTool.dbAdd("staff", "alice", 0, ByteArray(4096))
        JXPalmDataTool.dbAdd("staff", "alice", 1, ByteArray(4096))
        JXPalmDataTool.dbAdd("staff", "bob", 0, ByteArray(4096))

        // Alice's two palms go in one call that returns 0, leaving only bob's.
        assertEquals(0, JXPalmDataTool.dbDel("staff", "alice"))
        assertEquals(1, JXPalmDataTool.dbCount("staff"))
    }

    @Test
    fun aMatchTheLibraryFillsNoIdForGivesItsErrorCodeAndNoUser() {
        // The group "nobody" was never initialised, so all three APIs must give code -1 and a null
        // user id.
        val results = listOf(
            JXPalmStandaloneTool.getPalmInstance().palmMatch("nobody", feature),
            com.lorbelor.tool.JXPalmApi().palmMatch("nobody", ByteArray(4096)),
            JXPalmPairApi().palmMatch("nobody", ByteArray(4096)),
        )
        results.forEach {
            assertEquals(-1, it.code)
            assertNull(it.userId)
        }
    }
}
