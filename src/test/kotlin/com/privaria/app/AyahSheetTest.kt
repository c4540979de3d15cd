/*
 * Drives the verse sheet inside MainActivity. The activity is opened at the verse Quran.at(1, 2),
 * that verse's text is tapped, and then each sheet action is tapped in turn. After each tap the
 * test checks its effect on Quran, Data, the clipboard, the started share intents, VerseNotes and
 * Recitation. Store, Quran and MushafView.openAs are set before launch, so the activity starts
 * with them already in place.
 */
package com.privaria.app

import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The sheet of a tapped ayah bookmarks it, marks "reached here", copies, shares text and image, and writes a verse note. */
@RunWith(RobolectricTestRunner::class)
class AyahSheetTest {
    /**
     * An empty rule, because ActivityScenario launches the activity with its own intent; the rule
     * only finds nodes and steps the clock.
     */
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Clicks through the OnClick semantics action rather than a touch. Substring matching is on by
     * default, so a label only has to contain t.
     */
    private fun tap(t: String, sub: Boolean = true) { rule.onNodeWithText(t, substring = sub).performSemanticsAction(SemanticsActions.OnClick); rule.step() }

    @Test fun sheetBookmarksReachesCopiesSharesAndNotes() {
        val app: Application = ApplicationProvider.getApplicationContext()
        // With autoAdvance off, time moves only through rule.step.
        rule.mainClock.autoAdvance = false
        Store.init(app); Quran.load(app)
        MushafView.openAs = "verses"
        val y = Quran.at(1, 2)!!
        // The quran extra names the same pair passed to Quran.at, so the verse y is the one on
        // screen.
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java).putExtra("quran", "1:2")).use {
            rule.step()
            // Several nodes can contain the verse text, so the first of them is tapped.
            rule.onAllNodesWithText(y.text, substring = true).onFirst().performClick(); rule.step()
            tap("علامة")
            assertTrue(Quran.marked(1, 2))
            tap("وصلت هنا")
            assertEquals(y.page, Data.khatmaPage)
            tap("⧉ نسخ", false)
            // The clip only has to begin with the verse text, so anything appended after it still
            // passes.
            assertTrue((app.getSystemService(ClipboardManager::class.java)).primaryClip!!.getItemAt(0).text.startsWith(y.text))
            tap("مشاركة")
            // Sharing starts a chooser whose wrapped EXTRA_INTENT carries the MIME type: plain
            // text here, PNG for the image below.
            assertEquals("text/plain", shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
            tap("صورة")
            assertEquals("image/png", shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
            tap("ملاحظة")
            // The note field is found by its set-text action and typed into.
            rule.onNode(hasSetTextAction()).performTextInput("فائدة"); rule.step()
            tap("حفظ", false)
            assertEquals("فائدة", VerseNotes.get(1, 2))
            // This last action is expected to start recitation of a single ayah.
            tap("حفظها")
            assertEquals(Recitation.Range.AYAH, Recitation.playing)
        }
    }
}
