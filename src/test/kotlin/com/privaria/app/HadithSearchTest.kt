/*
 * Tests HadithSearch both as plain calls and through the search screen that the hsearch extra
 * opens. The second test writes its own book file under filesDir/hadith before launch, so the
 * screen searches known text.
 */
package com.privaria.app

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Hadith search finds by words in explained hadith (the stand-in's index) and in my books. */
@RunWith(RobolectricTestRunner::class)
class HadithSearchTest {
    companion object { @get:ClassRule @JvmStatic val standIn = StandInRule() }

    @get:Rule val rule = createEmptyComposeRule()

    @Test fun findsByWordsInExplainedHadithAndInMyBooks() {
        val ctx: android.content.Context = ApplicationProvider.getApplicationContext()
        val q = "إنما الأعمال بالنيات"
        // The same phrase is given to searchSharh and searchBooks.
        assertTrue(HadithSearch.searchSharh(ctx, q).any { it.sharhId == "101" })
        assertTrue(HadithSearch.searchBooks(ctx, q).any { it.book == "nawawi40" && it.number == "1" })
        // A phrase found in no hadith gives an empty list.
        assertTrue(HadithSearch.searchBooks(ctx, "كلمة لا ترد في أي حديث").isEmpty())
    }

    /** Hadith 1 (24 letters) and hadith 12 (4 letters) of one book: their keys must not both read "…124". */
    @Test @Config(qualifiers = "w400dp-h1600dp")
    fun hitsWithRunTogetherNumbersBothShow() {
        val ctx: android.content.Context = ApplicationProvider.getApplicationContext()
        File(ctx.filesDir, "hadith").mkdirs()
        // Tab-separated lines: the number, an empty field, then the text.
        File(ctx.filesDir, "hadith/riyad_assalihin.txt").writeText("1\t\tالصبر ضياء والصبر نور له\n12\t\tاصبر\n")
        rule.mainClock.autoAdvance = false
        // The search opens on صبر, which both lines contain.
        val open = Intent(ctx, MainActivity::class.java).putExtra("hsearch", "صبر")
        ActivityScenario.launch<MainActivity>(open).use {
            // The wait is on the short hit; then the long one must show as well.
            rule.until { has("اصبر", sub = false) }
            assertTrue(rule.has("الصبر ضياء والصبر نور له"))
        }
    }
}
