package com.privaria.app

import StandIn
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Issue 7, job 6: a Quran story opens with its verses, tafsir and reading mode; the favourites page lists and opens each kind. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class StoryFavoritesTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    // The clock is driven by hand: the app runs endless animations.
    private fun until(ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!ok()) { check(System.currentTimeMillis() < end); rule.mainClock.advanceTimeBy(200); rule.waitForIdle(); Thread.sleep(20) }
    }
    private fun has(t: String) = rule.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun click(t: String) { rule.mainClock.advanceTimeBy(200); rule.waitForIdle(); until { has(t) }; rule.onAllNodesWithText(t).onFirst().performSemanticsAction(SemanticsActions.OnClick); rule.waitForIdle() }

    @Test fun storyThenFavourites() {
        val server = StandIn.start(0)
        System.setProperty("privaria.standin", "http://127.0.0.1:${server.address.port}")
        rule.mainClock.autoAdvance = false
        rule.runOnIdle { Pet.introSeen = true; AutoBackup.offer = false; Nav.hadithQuery = null; Nav.story = null; Nav.overlaySharh = null; Nav.overlayHadith = null; Nav.overlayQuran = null }
        until { Quran.ready }
        rule.runOnIdle { Nav.story = Stories.quran.indexOfFirst { it.s == 105 }; Nav.library = 1; Nav.go("library") }
        until { has(Quran.at(105, 1)!!.text) && has("من سورة الفيل") }
        click("وضع القراءة")
        until { has("A+") && has("من سورة الفيل") }

        rule.runOnIdle {
            VerseNotes.set(1, 1, "ملاحظة"); if (!Quran.marked(2, 255)) Quran.toggleMark(2, 255)
            if (!Hadith.isFavorite("nawawi40", "1")) Hadith.toggleFavorite("nawawi40", "1")
            if (!Sharh.isFavorite("101")) Sharh.toggleFavorite("101")
            Nav.library = 3
        }
        click("المفضلة")
        until { has("علامات المصحف") }
        fun where(s: Int, a: Int) = "${Quran.surahs[s - 1].name} ${Quran.digits(a)}"
        click(where(1, 1)); assertEquals(1 to 1, Nav.overlayQuran)
        rule.runOnIdle { Nav.overlayQuran = null }
        click(where(2, 255)); assertEquals(2 to 255, Nav.overlayQuran)
        rule.runOnIdle { Nav.overlayQuran = null }
        click("الأربعون النووية"); assertEquals("nawawi40" to "1", Nav.overlayHadith)
        rule.runOnIdle { Nav.overlayHadith = null }
        click(Quran.numerals("101")); assertEquals("101", Nav.overlaySharh)
        rule.runOnIdle { Nav.hadithQuery = null; Nav.story = null; Nav.overlaySharh = null; Nav.overlayHadith = null; Nav.overlayQuran = null }
        server.stop(0)
    }
}
