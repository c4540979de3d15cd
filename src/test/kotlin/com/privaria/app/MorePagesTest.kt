/*
 * Launches MainActivity with a page or day extra and checks the title stack and a line of content
 * for each more page. A page is opened through a home shortcut when one has a matching id;
 * otherwise Nav.morePage is set and the more tab is opened. The frame clock is paused, so each
 * switch is followed by a fixed 500 ms advance instead of waiting for idle.
 */
package com.privaria.app

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import kotlin.math.roundToInt
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Every "more" page opens, from the `page` extra or from its shortcut / caller. */
@RunWith(RobolectricTestRunner::class)
class MorePagesTest {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Nav.pages must hold exactly this page's title, with the id as the failure message; then a
     * body text is sought by substring.
     */
    private fun opened(id: String) {
        val t = moreTitle(id)
        assertEquals(id, listOf(t), Nav.pages.toList())
        rule.onAllNodesWithText(t)[0].assertExists()
        val h = Data.hijri(LocalDate.now())
        // Expected bodies are built from the app's own helpers, so they follow the current date,
        // location and counters.
        val body = mapOf("calendar" to "${Quran.digits(h.day)} ${h.monthName} ${Quran.digits(h.year)}",
            "qibla" to "${Quran.digits(qiblaBearing(Store.lat, Store.lng).roundToInt())}°",
            "ramadan" to Quran.numerals(Alerts.timeText(Store.times().getValue(Prayer.MAGHRIB))), "today" to "📿 ${Quran.digits(Data.tasbih)}")[id]
        // Pages without a map entry check only the title.
        if (body != null) rule.onAllNodesWithText(body, substring = true)[0].assertExists()
    }

    @Test fun everyMorePageOpensFromItsPageExtraOrShortcut() {
        val i = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java).putExtra("page", "calendar")
        rule.mainClock.autoAdvance = false   // the app animates every frame: idling never comes
        ActivityScenario.launch<MainActivity>(i).use {
            rule.mainClock.advanceTimeBy(500)
            opened("calendar")
            // alarms maps to the shortcut id alarm; every other id is looked up as it is.
            val shorts = mapOf("alarms" to "alarm")
            for (id in listOf("qibla", "ramadan", "today", "alarms", "world", "hifz", "goals", "sadaqa", "salah", "tajweed",
                    "stats", "rewards", "pet", "kids", "petpreview", "petpacks", "petcredits", "seasons")) {
                // Each page starts from home with no more page set.
                Nav.morePage = null; Nav.tab = Nav.home
                val s = Home.shorts.firstOrNull { it.id == (shorts[id] ?: id) }
                if (s != null) s.go() else { Nav.morePage = id; Nav.go("more") }
                rule.mainClock.advanceTimeBy(500)
                opened(id)
            }
        }
    }

    /** The day sheet's guide tile (a white day) opens that season's guide, titled like the seasons shortcut. */
    @Test fun daySheetGuideTileOpensItsSeason() {
        // The day extra opens the day sheet for that date.
        val i = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java).putExtra("day", "2026-12-22")
        rule.mainClock.autoAdvance = false
        ActivityScenario.launch<MainActivity>(i).use {
            rule.step()
            // Clicked through the semantics action rather than a touch.
            rule.onNodeWithText("الدليل كاملًا").performSemanticsAction(SemanticsActions.OnClick)
            rule.step()
            // The tile sets morePage to season:white and the title stack to the seasons title.
            assertEquals("season:white", Nav.morePage)
            assertEquals(listOf(moreTitle("seasons")), Nav.pages.toList())
            // Every section title of the white season's guide must be present.
            Seasons.byId("white")!!.sections.forEach { rule.onAllNodesWithText(it.title)[0].assertExists() }
        }
    }
}
