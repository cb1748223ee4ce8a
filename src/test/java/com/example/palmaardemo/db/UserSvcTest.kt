/*
 * Checks UserSvc as a store of name and feature rows. Saving a name twice keeps both rows, while
 * the name list shows each name once, in name order.
 */
package com.example.palmaardemo.db

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UserSvcTest {

    @Test
    fun savesListsFindsAndDeletesUsersByName() {
        UserSvc.save("bob", byteArrayOf(1))
        UserSvc.save("alice", byteArrayOf(2))
        UserSvc.save("bob", byteArrayOf(3))

        assertEquals(listOf("alice", "bob"), UserSvc.getNames())
        assertTrue(UserSvc.existsByName("alice"))
        assertFalse(UserSvc.existsByName("carol"))

        // Both "bob" rows go at once, so the count is 2, and repeating the delete finds nothing
        // and gives 0.
        assertEquals(2, UserSvc.deleteByName("bob"))
        assertEquals(0, UserSvc.deleteByName("bob"))
        assertEquals(listOf("alice"), UserSvc.getNames())
        // The only row left is alice's, holding the feature she was saved with.
        assertArrayEquals(byteArrayOf(2), UserSvc.getAll().single().feature)
    }
}
