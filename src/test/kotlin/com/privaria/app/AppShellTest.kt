/*
 * Runs MainActivity under Robolectric with Compose. The cold start must show the header, every tab
 * label and the home tab, and each tab must open its own screen. A table of launch extras is
 * checked twice, on a new activity and through onNewIntent to an open one, against the Nav or
 * preview state each should set. Back walks the tab history before finishing, and volume keys
 * count only while the counter screen is open. Pause and resume save backup, re-arm alerts,
 * refresh widgets and hide or show the pet. Nav is global, so resetNav clears it around every
 * test.
 */
package com.privaria.app

import android.app.AlarmManager
import android.app.backup.BackupManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.privaria.app.pets.PetPerf
import com.privaria.app.pets.PetPreview
import com.privaria.app.pets.Place
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.LocalDate

/** The app's start, its tabs, the intent extras, back and volume keys, pause and resume. */
@RunWith(RobolectricTestRunner::class)
class AppShellTest {
    /**
     * The empty rule launches nothing, so each test starts MainActivity itself.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val ctx: android.app.Application = ApplicationProvider.getApplicationContext()

    /**
     * Substring search on the unmerged tree also finds text inside merged clickable nodes.
     */
    private fun has(t: String) =
        rule.onAllNodesWithText(t, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /** The pet's endless frame loop never lets Compose idle on its own: frames are advanced by hand. */
    private fun settle() { rule.mainClock.autoAdvance = false; repeat(3) { rule.mainClock.advanceTimeByFrame(); rule.waitForIdle() } }

    /**
     * Polls up to 100 times, 50 ms apart, idling the main looper each time, and returns false on
     * timeout so the caller's assert reports it.
     */
    private fun waitFor(ok: () -> Boolean): Boolean {
        repeat(100) { shadowOf(Looper.getMainLooper()).idle(); if (ok()) return true; Thread.sleep(50) }
        return false
    }

    @Test fun coldStart_showsHeaderTabBarAndHome_everyTabOpensItsScreen() {
        ActivityScenario.launch(MainActivity::class.java).use {
            settle()
            assertTrue(has("PrivaRia") && has(Quran.numerals(dateLine())))
            // Each section label must appear, the start tab must be Nav.home, and that tab must
            // show its marker text.
            assertTrue(sections.all { s -> has(s.label) })
            assertEquals(Nav.home, Nav.tab)
            // One text per tab that only that tab's screen shows.
            val marks = mapOf("prayer" to Prayer.FAJR.ar, "adhkar" to "أورادي", "library" to "الحديث",
                "daily" to "العادات", "pet" to "الذكريات", "more" to "مكافآتي وأوسمتي")
            assertTrue(has(marks.getValue(Nav.home)))
            for (s in sections.reversed()) {
                // onLast picks the last of the nodes carrying the label.
                rule.onAllNodesWithText(s.label, useUnmergedTree = true).onLast().performClick()
                settle()
                assertEquals(s.id, Nav.tab)
                assertTrue(s.id, has(marks.getValue(s.id)))
            }
        }
    }

    /**
     * Drains every queued started activity; generateSequence stops at the first null.
     */
    private fun started() = generateSequence { shadowOf(ctx).nextStartedActivity }.toList()

    /**
     * Runs before and after each test so no Nav, preview or toast state leaks; the started() call
     * only empties the queue.
     */
    @Before @After fun resetNav() = with(Nav) {
        Store.init(ctx); history.clear(); pages.clear(); tab = home; morePage = null; adhkar = 0; library = 0; daily = 1; collection = null
        story = null; hadithQuery = null; wird = false; reading = null; daySheet = null; prayerSheet = null
        overlaySharh = null; overlayHadith = null; overlayQuran = null
        PetPreview.start = null; PetPreview.state = null; PetTabs.start = null
        started()
        ShadowToast.reset()
    }

    @Test fun everyIntentExtra_landsWhereItSays_atStartAndWhileOpen() {
        // Each entry maps intent extras to the check that proves they landed.
        val table: List<Pair<Map<String, Any>, () -> Boolean>> = listOf(
            mapOf("tab" to "wird") to { Nav.wird },
            mapOf("tab" to "khatma") to { Nav.tab == "daily" && Nav.daily == 3 },
            mapOf("tab" to "focus") to { Nav.tab == "daily" && Nav.daily == 2 },
            mapOf("tab" to "tasks") to { Nav.tab == "daily" && Nav.daily == 0 },
            mapOf("tab" to "adhkar") to { Nav.tab == "adhkar" },
            mapOf("tasbihdark" to true) to { started().any { it.component?.className == TasbihDarkActivity::class.java.name } },
            mapOf("read" to "18:1") to { Nav.reading == (18 to 1) },
            mapOf("quran" to "2:255") to { Nav.overlayQuran == (2 to 255) },
            mapOf("hsearch" to "صلاة") to { Nav.hadithQuery == "صلاة" && Nav.tab == "library" },
            mapOf("lib" to 3) to { Nav.library == 3 && Nav.tab == "library" },
            mapOf("story" to 1) to { Nav.library == 1 && Nav.tab == "library" },
            mapOf("petskin" to "cat.grey") to { PetPreview.start == "cat.grey" },
            mapOf("petstate" to "idle") to { PetPreview.state == "idle" },
            mapOf("pettab" to "room") to { PetTabs.start == "room" },
            mapOf("petseason" to "winter") to { Store.prefs.getString("pet_season_preview", null) == "winter" },
            mapOf("petseason" to "off") to { Store.prefs.getString("pet_season_preview", null) == "" },
            mapOf("page" to "alarms") to { Nav.morePage == "alarms" && Nav.tab == "more" },
            mapOf("petinstall" to "none.here") to { waitFor { ShadowToast.getTextOfLatestToast() != null } },
            mapOf("coll" to "morning") to { Nav.collection == "morning" && Nav.tab == "adhkar" },
            mapOf("adhkarsec" to 2) to { Nav.adhkar == 2 && Nav.tab == "adhkar" },
            mapOf("day" to "2025-03-01") to { Nav.daySheet == LocalDate.of(2025, 3, 1) },
            mapOf("psheet" to "FAJR") to { Nav.prayerSheet == Prayer.FAJR && Nav.tab == "prayer" },
            mapOf("hadith" to "riyad_assalihin:5") to { Nav.overlayHadith == ("riyad_assalihin" to "5") },
        )
        fun intent(x: Map<String, Any>) = Intent(ctx, MainActivity::class.java).apply {
            // Values that are neither Int nor Boolean are cast to String.
            x.forEach { (k, v) -> when (v) { is Int -> putExtra(k, v); is Boolean -> putExtra(k, v); else -> putExtra(k, v as String) } }
        }
        // Kept open through the loop to receive every entry's extras as a new intent.
        val open = Robolectric.buildActivity(MainActivity::class.java).setup()
        for ((x, landed) in table) {
            resetNav()
            // The launched copy is destroyed after its check, and Nav is reset before the same
            // extras reach the open activity.
            val c = Robolectric.buildActivity(MainActivity::class.java, intent(x)).setup()
            assertTrue("start $x", landed())
            c.pause().stop().destroy()
            resetNav()
            open.newIntent(intent(x))
            assertTrue("open $x", landed())
        }
        open.pause().stop().destroy()
    }

    @Test fun back_stepsThroughHistoryBeforeLeaving_volumeKeysCountWhileTheCounterPageIsOpen() {
        ActivityScenario.launch(MainActivity::class.java).use { sc ->
            Nav.go("adhkar"); Nav.go("library"); settle()
            // Back is sent through the dispatcher and the UI is settled, so Nav reflects it before
            // the asserts.
            val back = { sc.onActivity { it.onBackPressedDispatcher.onBackPressed() }; settle() }
            back(); assertEquals("adhkar", Nav.tab)
            val count = { Store.adhkar().sumOf { it.today } }
            val before = count()
            val key = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)
            // On the adhkar tab, volume up is consumed and adds exactly one to today's total.
            sc.onActivity { assertTrue(it.onKeyDown(key.keyCode, key)) }
            assertEquals(before + 1, count())
            back(); assertEquals(Nav.home, Nav.tab)
            // Once home, the key is not consumed and the total stays unchanged.
            sc.onActivity { assertFalse(it.onKeyDown(key.keyCode, key)) }
            assertEquals(before + 1, count())
            var left = false
            // With no history left, back finishes the activity.
            sc.onActivity { it.onBackPressedDispatcher.onBackPressed(); left = it.isFinishing }
            assertTrue(left)
        }
    }

    @Test fun pauseAndResume_updateWidgets_saveBackup_rearmAlerts_hideAndShowThePet() {
        Store.init(ctx); Store.setLocation(21.42, 39.83, "")
        val widgets = shadowOf(AppWidgetManager.getInstance(ctx))
        val id = widgets.createWidget(TasbihWidget::class.java, R.layout.widget_tasbih)
        val am = ctx.getSystemService(AlarmManager::class.java)
        val backup = shadowOf(BackupManager(ctx))
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Taken after setup, so only a save triggered by the pause raises the count.
        val saves = backup.dataChangedCount
        c.pause()
        assertTrue(waitFor { backup.dataChangedCount > saves })
        assertFalse(PetOverlay.inApp || PetPerf.animate(Place.APP))
        // All alarms are cancelled by hand, so the later check passes only if resume arms an
        // AlertReceiver alarm again.
        shadowOf(am).scheduledAlarms.forEach { it.operation?.let(am::cancel) }
        // A tap while paused changes the count, so the widget text matches only if resume redraws
        // it.
        Data.tasbihTap()
        c.resume()
        assertTrue(shadowOf(am).scheduledAlarms.any { a ->
            a.operation?.let { shadowOf(it).savedIntent.component?.className } == AlertReceiver::class.java.name })
        // The widget must show the count within the round, as TasbihWidget.update computes it.
        assertEquals(Quran.digits(Data.tasbih % Data.tasbihSet),
            widgets.getViewFor(id).findViewById<TextView>(R.id.t_count).text.toString())
        assertTrue(PetOverlay.inApp && PetPerf.animate(Place.APP))
        c.pause().stop().destroy()
    }
}
