package com.privaria.app

import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import java.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The moment card picks the dhikr of the time of day; marking it done is undone, a finished collection counts. */
@RunWith(RobolectricTestRunner::class)
class MomentsTest {
    @Test fun picksTheMomentOfTheTime_marksUndoesAndCountsAFinishedCollection() {
        Store.init(ApplicationProvider.getApplicationContext())
        // No place is set, so the plain times apply (Fajr 5:00, Dhuhr 12:00, Asr 15:30, Isha 19:30); 18 Dec 2026 is a Friday.
        fun at(h: Int, m: Int, d: Int = 16) = Moments.now(LocalDateTime.of(2026, 12, d, h, m))
        assertEquals(listOf("prayer_fajr", "morning"), at(5, 10).map { it.id })
        assertEquals(listOf("morning", "kahf"), at(10, 0, 18).map { it.id })
        assertEquals(listOf("evening"), at(17, 0).map { it.id })
        assertEquals(listOf("sleep", "mulk", "baqarah"), at(23, 0).map { it.id })
        assertEquals(listOf("wake"), at(4, 30).map { it.id })

        val morning = at(6, 0).single()
        assertFalse(Moments.done(morning) || Moments.anyMarked())
        Moments.markDone(morning)
        assertTrue(Moments.done(morning) && Moments.anyMarked())
        val mulk = at(23, 0)[1]
        Moments.markDone(mulk)
        assertTrue(Data.extra(LocalDate.now(), "mulk"))
        Moments.undoDone()
        assertFalse(Moments.done(morning) || Moments.anyMarked() || Data.extra(LocalDate.now(), "mulk"))

        val evening = at(17, 0).single()
        Content.collection("evening")!!.items.forEachIndexed { i, it -> Data.colSet("evening", i, it.count) }
        assertTrue(Moments.done(evening))
    }
}
