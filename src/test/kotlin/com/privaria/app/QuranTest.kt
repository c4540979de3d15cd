package com.privaria.app

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Quran loads from the built assets; search and jumps find their ayah. */
@RunWith(RobolectricTestRunner::class)
class QuranTest {
    // One test: Store and Quran keep what they first load for the whole run.
    @Test fun loadsFromAssets_searchWithAndWithoutDiacritics_jumpsToAyahSurahAndJuz() {
        val ctx: android.content.Context = ApplicationProvider.getApplicationContext()
        Store.init(ctx)
        Quran.load(ctx)
        assertEquals(114, Quran.surahs.size)
        assertEquals(6236, Quran.ayahs.size)
        assertEquals((1..30).toList(), Quran.ayahs.map { it.juz }.distinct())
        assertTrue(Quran.ayahs.all { it.plain == Quran.normalize(it.text) })

        val kursi = Quran.at(2, 255)!!
        assertTrue(kursi in Quran.search("ٱلۡقَيُّومُۚ"))
        assertTrue(kursi in Quran.search("القيوم"))

        fun first(q: String) = Quran.jumps(q).first().let { it.s to it.a }
        assertEquals(2 to 255, first("2:255"))
        assertEquals(2 to 1, first("البقرة"))
        assertEquals(78 to 1, first("جزء ٣٠"))
    }
}
