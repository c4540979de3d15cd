/*
 * Walks the library against the StandIn server, which a class rule provides. The test lists a
 * category's books, pages to its last page, downloads a PDF, and opens the reader and leaves it.
 * It then imports a byte copy of that PDF through a faked document picker and deletes a book. Each
 * action is followed by rule.until, which waits on screen text or on Books state, because
 * downloads and loading do not finish within one clock step.
 */
package com.privaria.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import java.io.File

/** A category's books page by page up to the last, a PDF downloads and opens at its last page, an imported PDF joins my shelf, a book is deleted. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class BooksTest {
    /**
     * A ClassRule, so one server serves every test in the class.
     */
    companion object { @get:ClassRule @JvmStatic val standIn = StandInRule() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun categoryPagesDownloadOpenImportDelete() {
        rule.mainClock.autoAdvance = false
        // Clears the intro, the restore offer and every Nav overlay, so the library is what shows.
        rule.runOnIdle { Pet.introSeen = true; AutoBackup.offer = false; Nav.hadithQuery = null; Nav.story = null; Nav.overlaySharh = null; Nav.overlayHadith = null; Nav.overlayQuran = null }
        val ctx = rule.activity
        rule.runOnIdle { Nav.library = 2; Nav.go("library") }
        rule.click("كل الكتب")
        rule.until { has("كتاب بديل ٢") }
        rule.click("قسم كتب بديل ١")
        rule.until { has("كتاب بديل ١") && !has("كتاب بديل ٢") }
        // Page 2 of category 501 comes back empty with a page count of 1, so the listing ends on
        // its first page.
        assertTrue(Books.books(ctx, "501", 2)!!.let { it.books.isEmpty() && it.pages == 1 })

        rule.click("⬇", sub = true)
        rule.until { Books.has(ctx, "9001") }
        assertEquals(1f, Books.progress)
        // Last page 0 makes the reader open on its first page, shown as digit 1 followed by " / ".
        Books.setLastPage("9001", 0)
        rule.click("📖")
        rule.until { has(Quran.digits(1) + " / ") }
        rule.runOnIdle { ctx.onBackPressedDispatcher.onBackPressed() }
        rule.until { !has(Quran.digits(1) + " / ") }
        // The file to import is a byte copy of the downloaded PDF, registered with the shadow
        // resolver so that opening its file uri yields those bytes.
        val pdf = File(ctx.cacheDir, "mine.pdf").apply { writeBytes(Books.file(ctx, "9001").readBytes()) }
        shadowOf(ctx.contentResolver).registerInputStream(Uri.fromFile(pdf), pdf.inputStream())
        rule.runOnIdle { ctx.onBackPressedDispatcher.onBackPressed() }
        rule.until { has("استيراد PDF") }
        rule.click("استيراد PDF")
        // The import button starts a picker for a result; replying with RESULT_OK and the file's
        // uri completes the pick.
        val asked = shadowOf(ctx).nextStartedActivityForResult
        shadowOf(ctx).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(pdf)))
        rule.until { Books.shelf(ctx).size == 2 }
        rule.click("كل الكتب")
        rule.until { has("mine") }
        // Only the first trash button is clicked, and the wait expects the shelf to drop from two
        // books to one.
        rule.click("🗑")
        rule.until { Books.shelf(ctx).size == 1 }
    }
}
