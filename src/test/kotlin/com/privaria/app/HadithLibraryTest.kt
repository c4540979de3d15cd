/*
 * Runs the library's hadith section inside the launched activity with the frame clock paused,
 * waiting on app state or on-screen text through the rule's until helper. The steps depend on each
 * other: the download must finish before the book opens, and the update and the removal act on
 * that downloaded book. Overlays and prompts are cleared first so the library itself is on screen.
 */
package com.privaria.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A built-in book opens and reads, a hadith becomes a favourite; a book downloads with progress, opens, updates, is removed. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class HadithLibraryTest {
    /**
     * A class rule wraps all tests of the class once.
     */
    companion object { @get:ClassRule @JvmStatic val standIn = StandInRule() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun builtInFavouriteDownloadOpenUpdateRemove() {
        rule.mainClock.autoAdvance = false
        // Cleared on the UI thread before navigating.
        rule.runOnIdle { Pet.introSeen = true; AutoBackup.offer = false; Nav.hadithQuery = null; Nav.story = null; Nav.overlaySharh = null; Nav.overlayHadith = null; Nav.overlayQuran = null }
        val ctx = rule.activity
        // Unfavourited first so the star tap below always sets it, whatever the store already
        // held.
        if (Hadith.isFavorite("nawawi40", "1")) Hadith.toggleFavorite("nawawi40", "1")
        rule.runOnIdle { Nav.library = 3; Nav.go("library") }
        rule.click("الأربعون النووية")
        rule.until { has("إنما الأعمال بالنيات") }
        rule.click("☆")
        assertTrue(Hadith.isFavorite("nawawi40", "1"))
        rule.runOnIdle { Nav.back() }

        val riyad = "riyad_assalihin"
        rule.click("رياض الصالحين")
        rule.until { Hadith.downloading == null && Hadith.available(ctx, riyad) }
        // After a finished download, progress reads 1f.
        assertEquals(1f, Hadith.progress)
        rule.click("رياض الصالحين")
        // Opening sets overlayHadith to the book with no item chosen.
        assertEquals(riyad to null, Nav.overlayHadith)
        rule.until { has("باب الإخلاص") }
        rule.runOnIdle { Nav.back() }

        val v = Hadith.version
        rule.click("⟳ تحديث")
        // The update is awaited as a version rise of at least 2 with the book still available.
        rule.until { Hadith.version >= v + 2 && Hadith.available(ctx, riyad) }
        rule.click("🗑 حذف")
        // A confirm dialog appears first; its delete button is then clicked by exact text.
        rule.until { has("إلغاء") }
        rule.onNodeWithText("حذف").performClick()
        rule.until { !Hadith.available(ctx, riyad) }
    }
}
