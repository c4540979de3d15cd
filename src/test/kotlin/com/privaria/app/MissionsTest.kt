/*
 * Calls Missions against Store's prefs with no UI. The first test checks that the day's draw stays
 * the same across calls and that an answer counts only after its source was open long enough; the
 * second seeds the prefs keys Missions reads, to check that a catch-up task isn't drawn again.
 */
package com.privaria.app

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Today's tasks and challenges are drawn once for the day; the question counts only after its source was open 15 s. */
@RunWith(RobolectricTestRunner::class)
class MissionsTest {
    @Test fun todaysDrawStaysForTheDay_questionNeedsItsSourceOpened() {
        Store.init(ApplicationProvider.getApplicationContext())
        val tasks = Missions.tasks().map { it.id }
        // One to three tasks a day.
        assertTrue(tasks.size in 1..3)
        assertEquals(tasks, Missions.tasks().map { it.id })
        assertEquals(3, Missions.challenges().distinct().size)
        assertEquals(Missions.challenges(), Missions.challenges())

        assertFalse(Missions.checkAnswer())
        // seek opens the question's source, as a Quran overlay or a more page; the open time is
        // the q_open_at pref rewritten below.
        Missions.seek()
        assertTrue(Nav.overlayQuran != null || Nav.morePage != null)
        assertFalse(Missions.checkAnswer())
        // Answering right after seek is too short.
        assertTrue(Missions.lookedTooShort())
        // Backdating q_open_at by 16 s passes the 15 s minimum.
        Store.prefs.edit().putLong("q_open_at", System.currentTimeMillis() - 16_000).apply()
        assertTrue(Missions.checkAnswer() && Missions.answered())
    }

    @Test fun catchUpReadingIsNotDrawnAgain() {
        Store.init(ApplicationProvider.getApplicationContext())
        val today = java.time.LocalDate.now().toString()
        Store.prefs.edit().putString("catch_day", today).putString("catch_id", "c:morning").putString("catch_why", "")
            .putString("bag_task2_day", today).putString("bag_task2_picks", listOf("morning", "evening", "wake", "sleep", "wird", "duha").joinToString("\u0001"))
            .commit()
        // The catch-up comes first as catch:c:morning; morning is skipped from the picks, leaving
        // evening and wake.
        assertEquals(listOf("catch:c:morning", "evening", "wake"), Missions.tasks().map { it.id })
    }
}
