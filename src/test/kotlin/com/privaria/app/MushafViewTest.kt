/*
 * Launches MainActivity three times with the `quran` extra, once for each MushafView.openAs mode,
 * and checks that Nav.overlayQuran and the text on screen both match ayah 2:6. In the two modes
 * other than verses, it scrolls the first scrollable node to one index past Data.khatmaPage. It
 * then expects the khatma to follow and the day's and total page counts to grow. Nav.overlayQuran
 * is cleared before each scenario closes, so the next launch again opens from the extra alone.
 */
package com.privaria.app

import android.content.Intent
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToIndex
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The `quran` extra opens the mushaf at its ayah in each mode; scrolling and paging on record the reading, move the khatma and credit pages. */
@RunWith(RobolectricTestRunner::class)
class MushafViewTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun opensAtItsAyahInEachMode_pagingAndScrollingRecordTheReading() {
        val ctx: android.content.Context = ApplicationProvider.getApplicationContext()
        // With autoAdvance off, frames move only when the test advances the clock, so each check
        // sees the state the test just set up.
        rule.mainClock.autoAdvance = false
        Store.init(ctx); Quran.load(ctx)
        val y = Quran.at(2, 6)!!
        // This puts the khatma one page before the ayah's page, so the later scroll moves past it.
        // For example, an ayah on page 3 gives khatmaPage 2 and a scroll to index 3.
        Data.khatmaPage = y.page - 1
        for (mode in listOf("verses", "scroll", "pages")) {
            MushafView.openAs = mode
            ActivityScenario.launch<MainActivity>(Intent(ctx, MainActivity::class.java).putExtra("quran", "2:6")).use {
                rule.step()
                assertEquals(2 to 6, Nav.overlayQuran)
                rule.onAllNodesWithText(y.text, substring = true).onFirst().assertExists()
                if (mode != "verses") {
                    // far and pages are read again in each mode because the previous mode has
                    // already moved the khatma and credited pages.
                    val far = Data.khatmaPage; val pages = Progress.total(Progress.Kind.PAGE)
                    rule.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToIndex(far + 1)
                    rule.step()
                    assertEquals(far + 1, Data.khatmaPage)
                    // Both the day's reading and the all-time page total must rise, not just the
                    // khatma position.
                    assertTrue(Reading.todayPages() > 0 && Progress.total(Progress.Kind.PAGE) > pages)
                }
                Nav.overlayQuran = null; rule.step()
            }
        }
    }
}
