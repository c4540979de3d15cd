package com.privaria.app

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Hadith search finds by words in explained hadith (the stand-in's index) and in my books. */
@RunWith(RobolectricTestRunner::class)
class HadithSearchTest {
    companion object { @get:ClassRule @JvmStatic val standIn = StandInRule() }

    @Test fun findsByWordsInExplainedHadithAndInMyBooks() {
        val ctx: android.content.Context = ApplicationProvider.getApplicationContext()
        val q = "إنما الأعمال بالنيات"
        assertTrue(HadithSearch.searchSharh(ctx, q).any { it.sharhId == "101" })
        assertTrue(HadithSearch.searchBooks(ctx, q).any { it.book == "nawawi40" && it.number == "1" })
        assertTrue(HadithSearch.searchBooks(ctx, "كلمة لا ترد في أي حديث").isEmpty())
    }
}
