package com.privaria.app

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The world clock page shows each chosen city's offset and day difference, and removes a city. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class WorldClockTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun offsetAndDay_remove() {
        TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT+12"))     // home is UTC−12, Makkah UTC+3
        Store.init(ApplicationProvider.getApplicationContext())
        val makkah = "مكة المكرمة"; val la = "لوس أنجلوس"
        Hints.dismiss("world")                                      // the tip has a ✕ of its own
        WorldClock.chosen = listOf(makkah)
        WorldClock.chosen = WorldClock.chosen + la                  // as the add dialog does (a text field in a dialog
                                                                    // never lets Compose idle under Robolectric)
        val i = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java).putExtra("page", "world")
        rule.mainClock.autoAdvance = false
        ActivityScenario.launch<MainActivity>(i).use {
            rule.mainClock.advanceTimeBy(500)
            fun shows(zone: String, hours: Int) {
                val days = LocalDate.now(ZoneId.of(zone)).toEpochDay() - LocalDate.now(ZoneId.of("Etc/GMT+12")).toEpochDay()
                rule.onNodeWithText(Quran.numerals("+$hours س" + if (days == 1L) " · غدًا" else " · اليوم")).assertExists()
            }
            shows("Asia/Riyadh", 15)
            shows("America/Los_Angeles", ZoneId.of("America/Los_Angeles").rules.getOffset(Instant.now()).totalSeconds / 3600 + 12)

            rule.onAllNodesWithText("✕")[1].performClick()
            rule.mainClock.advanceTimeBy(500)
            assertEquals(listOf(makkah), WorldClock.chosen)
        }
    }
}
