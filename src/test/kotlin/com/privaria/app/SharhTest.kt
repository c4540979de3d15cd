package com.privaria.app

import StandIn
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Issue 7, job 4: explained hadith — categories and a list page from the stand-in, one hadith with its explanation, favourite. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class SharhTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    // The clock is driven by hand: the app runs endless animations.
    private fun until(ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!ok()) { check(System.currentTimeMillis() < end); rule.mainClock.advanceTimeBy(200); rule.waitForIdle(); Thread.sleep(20) }
    }
    private fun has(t: String) = rule.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty()
    private fun click(t: String) { rule.mainClock.advanceTimeBy(200); rule.waitForIdle(); until { has(t) }; rule.onAllNodesWithText(t).onFirst().performSemanticsAction(SemanticsActions.OnClick) }

    @Test fun categoriesListOneFavourite() {
        val server = StandIn.start(0)
        System.setProperty("privaria.standin", "http://127.0.0.1:${server.address.port}")
        rule.mainClock.autoAdvance = false
        rule.runOnIdle { Pet.introSeen = true; AutoBackup.offer = false; Nav.hadithQuery = null; Nav.story = null; Nav.overlaySharh = null; Nav.overlayHadith = null; Nav.overlayQuran = null }
        if (Sharh.isFavorite("103")) Sharh.toggleFavorite("103")
        rule.runOnIdle { Nav.library = 3; Nav.go("library") }
        click("الأحاديث المشروحة")
        click("قسم بديل ١")
        click("من حسن إسلام المرء")
        until { has("شرح بديل من الخادم البديل") }
        click("☆")
        until { Sharh.isFavorite("103") && has("★") }
        rule.runOnIdle { Nav.hadithQuery = null; Nav.story = null; Nav.overlaySharh = null; Nav.overlayHadith = null; Nav.overlayQuran = null }
        server.stop(0)
    }
}
