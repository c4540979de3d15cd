/*
 * Moves the bond total with Progress.bond and checks what Friendship reports about gifts and
 * themes. Each test starts from cleared prefs, and the thresholds are read from Friendship itself
 * rather than fixed in the test.
 */
package com.privaria.app

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Friendship gifts open by bond points alone (Progress.bond → Friendship). */
@RunWith(RobolectricTestRunner::class)
class FriendshipTest {
    /**
     * The counter gives each bondTo call its own key.
     */
    private var n = 0
    // Raises the bond to `to` through the app's own bond call (a fresh uncapped key each time).
    private fun bondTo(to: Int) { Progress.bond("test${n++}", to - Progress.bondPoints, capped = false) }

    @Before fun fresh() {
        Store.init(ApplicationProvider.getApplicationContext())
        // commit rather than apply, so the clear is finished before the test reads.
        Store.prefs.edit().clear().commit()
    }

    @Test fun themeGiftOpensItsThemeAtItsThreshold() {
        val bond = Friendship.themeGift("breeze")!!.bond
        // emerald is open with no bond at all.
        assertTrue(Friendship.themeOpen("emerald"))
        // One point short stays closed: for breeze at 30, it is closed at 29 and open at 30.
        bondTo(bond - 1); assertFalse(Friendship.themeOpen("breeze"))
        bondTo(bond); assertTrue(Friendship.themeOpen("breeze"))
    }

    @Test fun nextGiftIsTheFirstNotYetReached_andACrossedGiftWaitsToBeCelebrated() {
        val first = Friendship.next()!!
        assertEquals(Friendship.gifts.minOf { it.bond }, first.bond)
        bondTo(first.bond)
        // A crossed gift waits in newGift, and next moves on to a higher threshold.
        assertEquals(first.id, Friendship.newGift()?.id)
        assertTrue(Friendship.next()!!.bond > first.bond)
    }
}
