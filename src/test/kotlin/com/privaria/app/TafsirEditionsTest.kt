package com.privaria.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Against the stand-in server: an ayah's tafsir is fetched and shown; a tafsir book downloads whole and is searched; a mushaf edition downloads and is used; a riwaya (warsh) downloads from its own source. */
@RunWith(RobolectricTestRunner::class)
class TafsirEditionsTest {
    companion object { @get:ClassRule @JvmStatic val standIn = StandInRule() }

    @get:Rule val rule = createEmptyComposeRule()

    @Test fun tafsirShown_bookDownloadedWholeAndSearched_editionUsed() {
        val ctx: android.content.Context = ApplicationProvider.getApplicationContext()
        rule.mainClock.autoAdvance = false
        Store.init(ctx); Quran.load(ctx)
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.step(); Nav.openQuran(1, 1, tafsir = true)
            var n = 0
            while (rule.onAllNodesWithText("تفسير الآية ١", substring = true).fetchSemanticsNodes().isEmpty()) {
                assertTrue(n++ < 100); rule.step(); Thread.sleep(100)
            }
        }
        assertTrue(Tafsir.fetchAll(ctx, "muyassar"))
        assertEquals(114, Tafsir.count(ctx, "muyassar"))
        assertTrue(TafsirSearch.run(ctx, "الفيل").any { it.s == 105 && it.a == 1 })

        val y = Quran.at(1, 1)!!
        assertTrue(Mushafs.fetch(ctx, "imlaei"))
        Mushafs.current = "imlaei"
        assertEquals(y.plain, Mushafs.verse(ctx, y).text)
        assertTrue(Mushafs.fetch(ctx, "warsh"))
    }

    /** A quote whose first word was cut is completed from the surah and keeps its ornate brackets. */
    @Test fun cutQuoteIsCompletedInsideItsBrackets() {
        val ctx: android.content.Context = ApplicationProvider.getApplicationContext()
        Store.init(ctx); Quran.load(ctx)
        File(ctx.filesDir, "tafsir/saadi").mkdirs()
        File(ctx.filesDir, "tafsir/saadi/1.txt").writeText("3\tقوله: \uFD3Fحمن الرحيم\uFD3E صفتان لله.\n")
        assertEquals("قوله: \uFD3Fالرحمن الرحيم\uFD3E صفتان لله.", Tafsir.get(ctx, "saadi", 1, 3)?.text)
    }
}
