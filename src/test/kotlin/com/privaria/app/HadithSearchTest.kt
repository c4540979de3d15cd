package com.privaria.app

import StandIn
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Issue 7, job 3: hadith search finds by words in all books, in explained hadith and in my books, and opens a hit. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class HadithSearchTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    // The clock is driven by hand: the app runs endless animations.
    private fun until(ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!ok()) { check(System.currentTimeMillis() < end); rule.mainClock.advanceTimeBy(200); rule.waitForIdle(); Thread.sleep(20) }
    }
    private fun has(t: String) = rule.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun click(t: String, sub: Boolean = false) { rule.mainClock.advanceTimeBy(200); rule.waitForIdle(); until { has(t) }; rule.onAllNodesWithText(t, sub).onFirst().performSemanticsAction(SemanticsActions.OnClick) }
    private fun search(scope: String, sharh: Boolean, books: Boolean) {
        click(scope, scope == "كتبي"); click("بحث")
        until { has("في موسوعة") == sharh && has("في الكتب") == books }
    }

    @Test fun allExplainedMyBooksAndOpen() {
        val server = StandIn.start(0)
        System.setProperty("privaria.standin", "http://127.0.0.1:${server.address.port}")
        rule.mainClock.autoAdvance = false
        rule.runOnIdle { Pet.introSeen = true; AutoBackup.offer = false; Nav.hadithQuery = null; Nav.story = null; Nav.overlaySharh = null; Nav.overlayHadith = null; Nav.overlayQuran = null }
        rule.runOnIdle { Nav.hadithQuery = "الأعمال بالنيات"; Nav.go("library") }
        until { has("في الكتب") && has("في موسوعة") }
        search("المشروحة", sharh = true, books = false)
        search("كتبي", sharh = false, books = true)
        click("الأربعون النووية ·", sub = true)
        until { has("💡") }
        rule.runOnIdle { Nav.hadithQuery = null; Nav.story = null; Nav.overlaySharh = null; Nav.overlayHadith = null; Nav.overlayQuran = null }
        server.stop(0)
    }
}
