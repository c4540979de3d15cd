package com.privaria.app

import StandIn
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Issue 7, job 2: a built-in book opens and reads, a hadith becomes a favourite; a book downloads with progress, opens, updates, is removed. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class HadithLibraryTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    // The clock is driven by hand: the app runs endless animations.
    private fun until(ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!ok()) { check(System.currentTimeMillis() < end); rule.mainClock.advanceTimeBy(200); rule.waitForIdle(); Thread.sleep(20) }
    }
    private fun has(t: String) = rule.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun click(t: String) { rule.mainClock.advanceTimeBy(200); rule.waitForIdle(); until { has(t) }; rule.onAllNodesWithText(t).onFirst().performSemanticsAction(SemanticsActions.OnClick); rule.mainClock.advanceTimeBy(200) }

    @Test fun builtInFavouriteDownloadOpenUpdateRemove() {
        val server = StandIn.start(0)
        System.setProperty("privaria.standin", "http://127.0.0.1:${server.address.port}")
        rule.mainClock.autoAdvance = false
        rule.runOnIdle { Pet.introSeen = true; AutoBackup.offer = false; Nav.hadithQuery = null; Nav.story = null; Nav.overlaySharh = null; Nav.overlayHadith = null; Nav.overlayQuran = null }
        val ctx = rule.activity
        if (Hadith.isFavorite("nawawi40", "1")) Hadith.toggleFavorite("nawawi40", "1")
        rule.runOnIdle { Nav.library = 3; Nav.go("library") }
        click("الأربعون النووية")
        until { has("إنما الأعمال بالنيات") }
        click("☆")
        assertTrue(Hadith.isFavorite("nawawi40", "1"))
        rule.runOnIdle { Nav.back() }

        val riyad = "riyad_assalihin"
        click("رياض الصالحين")
        until { Hadith.downloading == null && Hadith.available(ctx, riyad) }
        assertEquals(1f, Hadith.progress)
        click("رياض الصالحين")
        assertEquals(riyad to null, Nav.overlayHadith)
        until { has("باب الإخلاص") }
        rule.runOnIdle { Nav.back() }

        val v = Hadith.version
        click("⟳ تحديث")
        until { Hadith.version >= v + 2 && Hadith.available(ctx, riyad) }
        click("🗑 حذف")
        until { has("إلغاء") }
        rule.onNodeWithText("حذف").performClick()
        until { !Hadith.available(ctx, riyad) }
        rule.runOnIdle { Nav.hadithQuery = null; Nav.story = null; Nav.overlaySharh = null; Nav.overlayHadith = null; Nav.overlayQuran = null }
        server.stop(0)
    }
}
