/*
 * Opens the explained-hadith section of the library and walks a category and a subcategory to one
 * hadith served by the local HTTP server. It stars that hadith, then asks Sharh.list for page 2 of
 * category 1 and expects no items with last equal to 1. Intro, backup offer, story and overlay
 * state are cleared first so nothing covers the library.
 */
package com.privaria.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Explained hadith — categories by parent and a list page from the stand-in, paging stops past the last page,
 *  one hadith with its explanation, favourite. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class SharhTest {
    companion object { @get:ClassRule @JvmStatic val standIn = StandInRule() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun categoriesListOneFavourite() {
        rule.mainClock.autoAdvance = false
        rule.runOnIdle { Pet.introSeen = true; AutoBackup.offer = false; Nav.hadithQuery = null; Nav.story = null; Nav.overlaySharh = null; Nav.overlayHadith = null; Nav.overlayQuran = null }
        // Unstars 103 first so the star starts empty and the click turns it on.
        if (Sharh.isFavorite("103")) Sharh.toggleFavorite("103")
        rule.runOnIdle { Nav.library = 3; Nav.go("library") }
        rule.click("الأحاديث المشروحة")
        rule.click("قسم بديل ١")
        rule.until { has("قسم فرعي بديل") }
        rule.click("من حسن إسلام المرء")
        rule.until { has("شرح بديل من الخادم البديل") }
        rule.click("☆")
        // Waits for both the stored favourite and the filled star on screen, because the UI
        // redraws only as the clock is stepped.
        rule.until { Sharh.isFavorite("103") && has("★") }
        assertTrue(Sharh.list(rule.activity, "1", 2)!!.let { it.items.isEmpty() && it.last == 1 })
    }
}
