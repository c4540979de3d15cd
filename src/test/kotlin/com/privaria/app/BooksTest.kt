package com.privaria.app

import StandIn
import android.app.Activity
import android.content.Intent
import android.net.Uri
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
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Issue 7, job 5: a category's books page by page, a PDF downloads and opens at its last page, an imported PDF joins my shelf, a book is deleted. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class BooksTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    // The clock is driven by hand: the app runs endless animations.
    private fun until(ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!ok()) { check(System.currentTimeMillis() < end); rule.mainClock.advanceTimeBy(200); rule.waitForIdle(); Thread.sleep(20) }
    }
    private fun has(t: String) = rule.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun click(t: String, sub: Boolean = false) { rule.mainClock.advanceTimeBy(200); rule.waitForIdle(); until { has(t) }; rule.onAllNodesWithText(t, sub).onFirst().performSemanticsAction(SemanticsActions.OnClick) }

    @Test fun categoryPagesDownloadOpenImportDelete() {
        val server = StandIn.start(0)
        System.setProperty("privaria.standin", "http://127.0.0.1:${server.address.port}")
        rule.mainClock.autoAdvance = false
        rule.runOnIdle { Pet.introSeen = true; AutoBackup.offer = false; Nav.hadithQuery = null; Nav.story = null; Nav.overlaySharh = null; Nav.overlayHadith = null; Nav.overlayQuran = null }
        val ctx = rule.activity
        rule.runOnIdle { Nav.library = 2; Nav.go("library") }
        click("كل الكتب")
        until { has("كتاب بديل ٢") }
        click("قسم كتب بديل ١")
        until { has("كتاب بديل ١") && !has("كتاب بديل ٢") }

        click("⬇", sub = true)
        until { Books.has(ctx, "9001") }
        assertEquals(1f, Books.progress)
        Books.setLastPage("9001", 0)
        click("📖")
        until { has(Quran.digits(1) + " / ") }
        rule.runOnIdle { ctx.onBackPressedDispatcher.onBackPressed() }
        until { !has(Quran.digits(1) + " / ") }
        val pdf = File(ctx.cacheDir, "mine.pdf").apply { writeBytes(Books.file(ctx, "9001").readBytes()) }
        shadowOf(ctx.contentResolver).registerInputStream(Uri.fromFile(pdf), pdf.inputStream())
        rule.runOnIdle { ctx.onBackPressedDispatcher.onBackPressed() }
        until { has("استيراد PDF") }
        click("استيراد PDF")
        val asked = shadowOf(ctx).nextStartedActivityForResult
        shadowOf(ctx).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(pdf)))
        until { Books.shelf(ctx).size == 2 }
        click("كل الكتب")
        until { has("mine") }
        click("🗑")
        until { Books.shelf(ctx).size == 1 }
        rule.runOnIdle { Nav.hadithQuery = null; Nav.story = null; Nav.overlaySharh = null; Nav.overlayHadith = null; Nav.overlayQuran = null }
        server.stop(0)
    }
}
