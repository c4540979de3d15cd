/*
 * Launches MainActivity with the coll extra and checks that it opens the morning collection on the
 * adhkar tab, counts taps per item and undoes the last count. It then opens evening through the
 * home shortcut and wake from the collection list. Every wake item is tapped until the done mark
 * shows and Data and Stats record the day. Each tap is followed by one second of manual clock.
 */
package com.privaria.app

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.time.LocalDate

/** A collection opens from the `coll` extra, a shortcut and the tab; taps count per item, undo, finishing marks the day. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1600dp")   // a tall screen: every control in view, no scrolling
class CollectionTest {
    /**
     * An empty rule, since ActivityScenario launches the activity together with its extra.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private fun tap(text: String) { rule.onNodeWithText(text).performClick(); rule.step(1000) }

    @Test fun opensCountsUndoesAndFinishes() {
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        val morning = Content.collection("morning")!!.items
        rule.mainClock.autoAdvance = false
        ActivityScenario.launch<MainActivity>(Intent(ctx, MainActivity::class.java).putExtra("coll", "morning")).use {
            // Checked before any clock step, so Nav is already set while the activity launches.
            assertEquals("morning" to "adhkar", Nav.collection to Nav.tab)
            rule.step(1000)
            tap(morning[0].text); tap(morning[1].text); tap(morning[2].text)
            // One tap on each of the first three items gives 1, 1, 1 and 0 for the fourth, so
            // morning has four items and each tap adds one.
            assertEquals(listOf(1, 1, 1, 0), Data.colCounts("morning").toList())
            // Undo takes back the latest count, which was the third item's.
            tap("− تراجع عن عدّة")
            assertEquals(0, Data.colCounts("morning")[2])

            it.onActivity { Home.shorts.first { s -> s.id == "evening" }.go() }
            assertEquals("evening", Nav.collection)
            // With the collection cleared and adhkar set to 1, the screen shows the list where
            // wake is opened by its title.
            it.onActivity { Nav.collection = null; Nav.adhkar = 1 }
            rule.step(1000)
            val wake = Content.collection("wake")!!
            rule.onNodeWithText(wake.title).performClick(); rule.step(1000)
            wake.items.forEach { i -> tap(i.text) }
            rule.onNodeWithText("✓").assertExists()
            assertTrue(Data.colDone("wake") && Stats.colDoneOn("wake", LocalDate.now()))
        }
    }
}
