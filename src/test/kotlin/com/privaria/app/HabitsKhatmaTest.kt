package com.privaria.app

import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A habit is added and ticked on two days, with streak and week count; the khatma pace sets the daily wird, which is done by reading it. */
@RunWith(RobolectricTestRunner::class)
class HabitsKhatmaTest {
    @Test fun habitTickStreakWeek_khatmaPagesPerDayWirdProgress() {
        Store.init(ApplicationProvider.getApplicationContext())
        Data.addHabit("المشي")
        val id = Data.habits().first { it.name == "المشي" }.id
        // yesterday was ticked too (the page ticks today only, so it is written as saved)
        val a = JSONArray(Store.prefs.getString("habits", null))
        (0 until a.length()).map { a.getJSONObject(it) }.first { it.getLong("id") == id }
            .put("days", JSONArray().put(LocalDate.now().minusDays(1).toString()))
        Store.prefs.edit().putString("habits", a.toString()).commit()
        Data.toggleHabit(id)
        val h = Data.habits().first { it.id == id }
        assertTrue(h.doneToday)
        assertEquals(2, h.streak)
        assertEquals(2, h.week)
        Data.toggleHabit(id)
        assertEquals(1, Data.habits().first { it.id == id }.streak)

        Data.newKhatma()
        Data.setPagesPerDay(10)
        assertEquals(10, Data.wirdToday())
        Data.khatmaPage = Data.khatmaPage + 10
        assertEquals(0, Data.wirdLeftToday())
        assertEquals(10, Data.pagesToday())
        assertEquals(10, Data.khatmaPage)
        // A page a day takes longer than a year and keeps its wird.
        Data.setPagesPerDay(1)
        assertEquals(1, Data.wirdToday())
    }
}
