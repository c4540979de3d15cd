/*
 * Exercises sadaqa, goals, daily facts and stats through direct calls after Store.init, with no
 * UI. Most checks compare against values read at the start, so entries already in the store do not
 * change the outcome.
 */
package com.privaria.app

import androidx.test.core.app.ApplicationProvider
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Sadaqa log and reminder choice, weekly goals, three facts a day, stats figures. */
@RunWith(RobolectricTestRunner::class)
class DeedsTest {
    @Test fun sadaqaGoalsLearnStats() {
        Store.init(ApplicationProvider.getApplicationContext())
        // Counts are read first and checked as deltas.
        val today = Sadaqa.todayCount(); val week = Sadaqa.weekCount()
        Sadaqa.add("10", "خبز")
        assertEquals(today + 1, Sadaqa.todayCount())
        assertEquals(week + 1, Sadaqa.weekCount())
        // delete takes an id, found here by the note just added.
        Sadaqa.delete(Sadaqa.all().first { it.note == "خبز" }.id)
        assertEquals(today, Sadaqa.todayCount())
        Sadaqa.remind = 2
        // next(FRIDAY) is always after today, so the check never depends on the weekday the test
        // runs; with remind = 2 that Friday reminds and the Saturday after does not.
        val friday = LocalDate.now().with(TemporalAdjusters.next(DayOfWeek.FRIDAY))
        assertTrue(Sadaqa.remindsOn(friday))
        assertFalse(Sadaqa.remindsOn(friday.plusDays(1)))

        Goals.chosen = setOf("five", "sadaqa")
        val five = Goals.all.first { it.id == "five" }
        // FAJR is cleared first so that setting it is a real change; the five goal's progress must
        // rise by exactly 1.
        Data.setPrayed(LocalDate.now(), Prayer.FAJR, false)
        val before = Goals.progress(five)
        Data.setPrayed(LocalDate.now(), Prayer.FAJR, true)
        assertEquals(before + 1, Goals.progress(five))

        val facts = Learn.today()
        // Three distinct facts, and the same list on a second call that day.
        assertEquals(3, facts.distinct().size)
        assertEquals(facts, Learn.today())
        Learn.learn(); assertTrue(Learn.learned())
        Learn.undo(); assertFalse(Learn.learned())

        // Only alertable prayers are marked; prayedOn must then report 5.
        Prayer.entries.filter { it.alertable }.forEach { Data.setPrayed(LocalDate.now(), it, true) }
        assertEquals(5, Stats.prayedOn(LocalDate.now()))
        assertTrue(Stats.prayerStreak() >= 1)
        assertTrue(Stats.text().isNotBlank())
    }
}
