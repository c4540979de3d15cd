/*
 * Walks the duas section of the adhkar tab through adding a person and a dua, then editing,
 * copying, sharing and deleting the dua, and finally toggles its reminder controls. The compose
 * clock is paused, so every UI action is followed by step(), which flushes snapshot changes,
 * advances frames and drains the main looper so that dialogs and menus exist before the next
 * lookup. Results are read back from Duas, the clipboard, the started share intent, the cache file
 * and the shadow AlarmManager.
 */
package com.privaria.app

import android.app.AlarmManager
import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/** Add a person and a dua, edit, copy, share as an image, delete; the reminder controls reschedule the dua alerts. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1600dp")   // a tall screen: every control in view, no scrolling
class DuasTest {
    /**
     * The rule launches MainActivity before the test body runs.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Long-presses the row with this text, steps so the menu appears, then taps the named entry.
     */
    private fun menu(text: String, action: String) {
        rule.onNodeWithText(text).performTouchInput { longClick() }; step()
        tap(action)
    }
    // The app's clocks keep ticking, so the frame clock is stepped by hand (and the looper, for the dialogs' windows).
    // Text is set through the field's action: a focused field's blinking cursor would keep Compose busy.
    private fun type(i: Int, t: String) = rule.onAllNodes(hasSetTextAction())[i].performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString(t)) }
    /**
     * Three rounds let changes that set off further changes settle; each step moves 900 ms of
     * frames in total.
     */
    private fun step() = repeat(3) { Snapshot.sendApplyNotifications(); rule.mainClock.advanceTimeBy(300); ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS) }
    private fun tap(text: String) { rule.onNodeWithText(text).performClick(); step() }
    /**
     * Counts only upcoming alerts of DUA kind, so other alerts don't shift the comparison.
     */
    private fun duaAlerts() = Alerts.upcoming().count { it.kind == Alerts.Kind.DUA }

    @Test fun peopleDuasAndReminders() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        rule.mainClock.autoAdvance = false
        // Location and navigation change on the UI thread; Nav.adhkar = 3 picks the section
        // holding the people and duas lists.
        rule.runOnUiThread { Store.setLocation(21.4225, 39.8262, ""); Nav.adhkar = 3; Nav.go("adhkar") }
        step()
        tap("+ اسم")
        // Index 0 is the first text field on screen, the one in the dialog just opened.
        type(0, "زيد"); step()
        tap("حفظ")
        assertEquals(listOf("زيد"), Duas.people().map { it.name })

        tap("+ دعاء")
        type(0, "اللهم اغفر لي"); step()
        tap("حفظ")
        // Editing replaces the text rather than adding one: the list then holds only the new text.
        menu("اللهم اغفر لي", "تعديل")
        type(0, "اللهم ارحمني"); step()
        tap("حفظ")
        assertEquals(listOf("اللهم ارحمني"), Duas.duas().map { it.text })
        menu("اللهم ارحمني", "نسخ")
        // Copy must set primaryClip; its first item carries the dua text.
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals("اللهم ارحمني", clip.getItemAt(0).text.toString())
        menu("اللهم ارحمني", "مشاركة صورةً")
        // The started activity is a chooser whose EXTRA_INTENT wraps the send intent, which must
        // carry a stream Uri.
        val send = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java) != null)
        // The card image is written to share/privaria-card.png in the cache dir; a nonzero length
        // shows it was drawn.
        assertTrue(File(app.cacheDir, "share/privaria-card.png").length() > 0)
        menu("اللهم ارحمني", "حذف")
        assertTrue(Duas.duas().isEmpty())

        // Counted first so the check below is a rise, not an absolute number.
        val before = duaAlerts()
        // Index order matters: the first toggleable node must stay the last-third switch.
        rule.onAllNodes(isToggleable())[0].performClick(); step()   // last third of the night
        assertTrue(Duas.remindLastThird && duaAlerts() > before)
        // The first node with Asr's name is tapped; the choice is stored in remindAfterAdhan.
        rule.onAllNodesWithText(Prayer.ASR.ar)[0].performClick(); step()
        assertEquals(Prayer.ASR, Duas.remindAfterAdhan)
        // After these changes the shadow AlarmManager holds at least one alarm.
        assertTrue(shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.isNotEmpty())
    }
}
