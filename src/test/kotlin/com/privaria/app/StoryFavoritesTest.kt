/*
 * Opens the Quran story for surah 105, checks its first verse, its explanation text and its
 * reading mode, then seeds one entry of each favourite kind. It follows each entry from the
 * favourites page. A click sets the matching Nav overlay field, and the test clears it after each
 * check so the next click lands on the list.
 */
package com.privaria.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A Quran story opens with its verses, tafsir and reading mode; the favourites page lists and opens each kind. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class StoryFavoritesTest {
    companion object { @get:ClassRule @JvmStatic val standIn = StandInRule() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun storyThenFavourites() {
        rule.mainClock.autoAdvance = false
        rule.runOnIdle { Pet.introSeen = true; AutoBackup.offer = false; Nav.hadithQuery = null; Nav.story = null; Nav.overlaySharh = null; Nav.overlayHadith = null; Nav.overlayQuran = null }
        // The story index and the verse text need Quran, so the test waits for Quran.ready first.
        rule.until { Quran.ready }
        rule.runOnIdle { Nav.story = Stories.quran.indexOfFirst { it.s == 105 }; Nav.library = 1; Nav.go("library") }
        rule.until { has(Quran.at(105, 1)!!.text) && has("من سورة الفيل") }
        rule.click("وضع القراءة")
        rule.until { has("A+") && has("من سورة الفيل") }

        rule.runOnIdle {
            // Each favourite is added only if missing, because toggling one already set removes
            // it. The note on 1:1 is what puts that ayah on the page.
            VerseNotes.set(1, 1, "ملاحظة"); if (!Quran.marked(2, 255)) Quran.toggleMark(2, 255)
            if (!Hadith.isFavorite("nawawi40", "1")) Hadith.toggleFavorite("nawawi40", "1")
            if (!Sharh.isFavorite("101")) Sharh.toggleFavorite("101")
            Nav.library = 3
        }
        rule.click("المفضلة")
        rule.until { has("علامات المصحف") }
        // Builds an ayah entry's label from the surah name and the ayah number in Quran.digits.
        // For example, 2:255 gives surah 2's name followed by 255 in those digits.
        fun where(s: Int, a: Int) = "${Quran.surahs[s - 1].name} ${Quran.digits(a)}"
        rule.click(where(1, 1)); assertEquals(1 to 1, Nav.overlayQuran)
        rule.runOnIdle { Nav.overlayQuran = null }
        rule.click(where(2, 255)); assertEquals(2 to 255, Nav.overlayQuran)
        rule.runOnIdle { Nav.overlayQuran = null }
        rule.click("الأربعون النووية"); assertEquals("nawawi40" to "1", Nav.overlayHadith)
        rule.runOnIdle { Nav.overlayHadith = null }
        // The explained hadith is listed by its id written through Quran.numerals.
        rule.click(Quran.numerals("101")); assertEquals("101", Nav.overlaySharh)
    }
}
