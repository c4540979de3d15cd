/*
 * Records five distinct study keys to reach the study cap and checks that a repeated key earns
 * nothing. It then seeds pet_xp one point short of the next level so a single deed levels up,
 * which must show as pending and be written to the Journal. Finally it grants the first locked
 * frame exactly the bond it lacks and expects that frame to open and its gift to be noted in the
 * Journal.
 */
package com.privaria.app

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** XP once per key within each kind's daily cap; a level-up writes the journal and waits to be celebrated; frames open by bond, noted as gifts. */
@RunWith(RobolectricTestRunner::class)
class ProgressTest {
    @Test fun xpCapsLevelUpJournalFramesByBond() {
        Store.init(ApplicationProvider.getApplicationContext())
        val study = Progress.Kind.STUDY
        repeat(5) { Progress.record(study, "lesson$it") }
        assertEquals(study.cap, Progress.todayXp(study))
        // A key already recorded today earns 0.
        assertEquals(0, Progress.record(study, "lesson0"))

        val next = Progress.level() + 1
        // Progress.need(next) - 1 leaves one point to go, so any XP from the deed tips the level.
        Store.prefs.edit().putInt("pet_xp", Progress.need(next) - 1).apply()
        Progress.record(Progress.Kind.DEED, "levelup")
        assertEquals(next, Progress.level())
        assertEquals(next, Progress.pendingLevelUp())
        // The journal entry is matched by the level written in Quran.digits form.
        assertTrue(Journal.entries().any { it.text.contains(Quran.digits(next)) })
        Progress.celebrated()

        val locked = Progress.frames.first { !it.open }
        // locked.bond - bondPoints is exactly the shortfall, and capped = false lets it all land
        // at once.
        Progress.bond("frames", locked.bond - Progress.bondPoints, capped = false)
        assertTrue(Progress.frames.first { it.id == locked.id }.open)
        assertTrue(Journal.entries().any { it.text.contains(Friendship.frameGift(locked.id)!!.name) })
    }
}
