package com.privaria.app

import androidx.test.core.app.ApplicationProvider
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Issue 10, job 5: the world clock adds a city, knows its zone, removes it. */
@RunWith(RobolectricTestRunner::class)
class WorldClockTest {
    @Test fun addCity_zone_remove() {
        Store.init(ApplicationProvider.getApplicationContext())
        val city = "لوس أنجلوس"
        val home = listOf("مكة المكرمة")   // not empty: the blanked names would match an empty entry
        WorldClock.chosen = home
        WorldClock.chosen = WorldClock.chosen + city
        assertEquals(home + city, WorldClock.chosen)
        assertEquals(ZoneId.of("America/Los_Angeles"), ZoneId.of(WorldClock.place(city)!!.zone))
        WorldClock.chosen = WorldClock.chosen - city
        assertEquals(home, WorldClock.chosen)
    }
}
