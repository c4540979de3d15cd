package com.privaria.app

import android.view.KeyEvent
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.AnnotatedString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** My awrad — add with a target, tap to it (next selected), volume keys only while open, move, reset today, edit, delete. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1600dp")   // a tall screen: every control in view, no scrolling
class AwradTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun z(text: String) = Store.adhkar().first { it.text == text }
    private fun volume() = rule.activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))
    private fun menu(i: Int, action: String) {
        rule.onAllNodesWithText("⋯")[i].performClick(); step(); rule.onNodeWithText(action).performClick(); step()
    }
    // The app's clocks keep ticking, so the frame clock is stepped by hand (and the looper, for the dialogs' windows).
    // Text is set through the field's action: a focused field's blinking cursor would keep Compose busy.
    private fun type(i: Int, t: String) = rule.onAllNodes(hasSetTextAction())[i].performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString(t)) }
    private fun step() = repeat(3) { Snapshot.sendApplyNotifications(); rule.mainClock.advanceTimeBy(300); ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS) }

    @Test fun addTapVolumeMoveResetEditDelete() {
        rule.mainClock.autoAdvance = false
        rule.runOnUiThread { Store.prefs.edit().putString("adhkar", "[]").apply(); Nav.adhkar = 0; Nav.go("adhkar") }
        step()
        rule.onNodeWithText("إضافة ذكر").performClick(); step()
        type(0, "أ")
        type(1, "3"); step()
        rule.onNodeWithText("حفظ").performClick(); step()
        assertEquals(3, z("أ").target)
        rule.runOnUiThread { Store.upsertZikr(null, "ب", 2) }
        step()

        repeat(3) { rule.onNodeWithText("تسبيحة").performClick(); step() }
        assertEquals(3, z("أ").today)
        // the next zikr is selected, so the volume key now counts it
        rule.runOnUiThread { volume() }
        assertEquals(1, z("ب").today)
        rule.runOnUiThread { Nav.adhkar = 2 }
        step()
        assertNull(Nav.volumeTap)
        rule.runOnUiThread { assertFalse(volume()); Nav.adhkar = 0 }
        step()

        menu(1, "نقل للأعلى")
        assertEquals(listOf("ب", "أ"), Store.adhkar().map { it.text })
        menu(0, "تصفير عدّاد اليوم")
        assertEquals(0, z("ب").today)
        menu(0, "تعديل")
        type(0, "ج"); step()
        rule.onNodeWithText("حفظ").performClick(); step()
        assertEquals("ج", Store.adhkar()[0].text)
        menu(0, "حذف")
        assertEquals(listOf("أ"), Store.adhkar().map { it.text })
    }
}
