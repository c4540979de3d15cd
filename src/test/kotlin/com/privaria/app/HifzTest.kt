/*
 * Drives Hifz's stored program through direct calls after loading the Quran text. The fields are
 * set by hand, then learn, review and versesDone are checked in order, each acting on the chunk
 * that the previous step stored.
 */
package com.privaria.app

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate

/** A program starts, today's chunk is learned, a review is graded good then bad. */
@RunWith(RobolectricTestRunner::class)
class HifzTest {
    @Test fun programStarts_todaysChunkLearned_reviewGraded() {
        val ctx: android.content.Context = ApplicationProvider.getApplicationContext()
        Store.init(ctx)
        Quran.load(ctx)
        // Clears any earlier program before the fields are set.
        Hifz.reset()
        Hifz.backward = true; Hifz.pos = 114 to 1; Hifz.perDay = 3; Hifz.started = true
        // today gives surah, first and last verse: starting at 114:1 with 3 a day gives (114, 1,
        // 3).
        assertEquals(Triple(114, 1, 3), Hifz.today())
        Hifz.learn(114, 1, 3)
        assertTrue(Hifz.learnedToday())
        // After learning, the next chunk follows: verses 4 to 6.
        assertEquals(Triple(114, 4, 6), Hifz.today())
        // The new chunk isn't due for review on the day it is learned.
        assertTrue(Hifz.due().isEmpty())

        val day = LocalDate.now()
        Hifz.review(Hifz.chunks().single(), true)
        // Good raises the level to 1 and puts due three days ahead; bad drops it to 0 and due to
        // tomorrow.
        Hifz.chunks().single().let { assertEquals(1, it.level); assertEquals(day.plusDays(3).toString(), it.due) }
        Hifz.review(Hifz.chunks().single(), false)
        Hifz.chunks().single().let { assertEquals(0, it.level); assertEquals(day.plusDays(1).toString(), it.due) }
        // Learning the same verses again doesn't count them twice.
        Hifz.learn(114, 1, 3)
        assertEquals(3, Hifz.versesDone())
    }
}
