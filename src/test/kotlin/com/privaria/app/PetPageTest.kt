/*
 * The first test clears preferences to bring up the intro and picks the first species
 * Progress.speciesOpen allows. On the pet page it renames that species through the first text
 * field, opens the preview page, and clicks through four tabs, each expected to show a known
 * phrase. It ends by checking that the share action starts a chooser. The second test asks the pet
 * to talk four times per round and counts popups and played tones over three rounds: all-day quiet
 * hours, an open reader counted in PetQuiet.readers, and neither.
 */
package com.privaria.app

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.privaria.app.pets.PetState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToneGenerator

/** First run: the intro's species grid, a species chosen and named; then the pet page's tabs. The pet's talk. */
@RunWith(RobolectricTestRunner::class)
class PetPageTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun firstRun_choosesAndNamesThePet_thenEveryTabOpens_andTheAlbumSharesAnImage() {
        rule.mainClock.autoAdvance = false
        // This waits for idle, moves the paused clock one second, and waits again, so delayed work
        // and recomposition finish between steps.
        fun settle() { rule.waitForIdle(); rule.mainClock.advanceTimeBy(1_000); rule.waitForIdle() }
        // The clear runs on the UI thread, like the other state changes here, because the activity
        // is already showing.
        rule.runOnUiThread { Store.prefs.edit().clear().commit(); Store.bump() }
        settle()
        rule.onNodeWithText("صديق جديد يرافقك", substring = true).assertExists()
        // Only a species that is open can be chosen, so the test takes the first open one and
        // finds it by its ar text.
        val s = Species.entries.first { Progress.speciesOpen(it) }
        // Invoking the node's click action directly works without touch hit-testing on the grid
        // cell.
        rule.onAllNodesWithText(s.ar).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        settle()
        assertEquals(s, Pet.species)
        rule.runOnUiThread { Nav.morePage = "pet"; Nav.go("more") }
        settle()
        rule.onNodeWithText("المظهر").performClick(); settle()
        // The first editable node is taken as the name field, and replacing its text must rename
        // species s.
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement("نور"); settle()
        assertEquals("نور", Pet.nameOf(s))
        rule.onNodeWithText("معاينة وحالات").performSemanticsAction(SemanticsActions.OnClick); settle()
        assertEquals("petpreview", Nav.morePage)
        // The test returns to the pet page by setting Nav.morePage directly instead of going back.
        rule.runOnUiThread { Nav.morePage = "pet" }; settle()
        rule.onAllNodesWithText("صديقي").onFirst().performClick(); settle()
        rule.onAllNodesWithText("نور", substring = true).onFirst().assertExists()
        for ((tab, seen) in listOf("الغرفة" to "لكل صديق بيته", "الحقيبة" to "إطارات الأداة",
                "الإعدادات" to "يرافقك فوق التطبيقات", "الذكريات" to "مشاركة")) {
            rule.onNodeWithText(tab).performSemanticsAction(SemanticsActions.OnClick); settle()
            rule.onAllNodesWithText(seen, substring = true).onFirst().assertExists()
        }
        // The share action must start a chooser intent, read from the activity's next started
        // activity.
        rule.onAllNodesWithText("مشاركة").onFirst().performSemanticsAction(SemanticsActions.OnClick); settle()
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(rule.activity).nextStartedActivity.action)
    }

    @Test fun talk_silentWhileQuietOrInQuietHours_elseALineWithItsSoundCue() {
        rule.mainClock.autoAdvance = false
        val bubbles = { rule.onAllNodes(isPopup()).fetchSemanticsNodes().size }
        // Four asks in a row: one of them falls on a line that has a sound cue.
        fun talk() = repeat(4) { rule.runOnUiThread { PetActions.ask(PetState.IDLE) }; rule.step() }
        rule.runOnUiThread {
            Store.prefs.edit().clear().commit(); Nav.morePage = null; Nav.go(Nav.home)
            // Quiet hours from minute 0 to 24 × 60 cover the whole day, so the first round expects
            // no popup.
            Pet.species = Species.CAT; Pet.quietFrom = 0; Pet.quietTo = 24 * 60
        }
        rule.step()
        talk(); assertEquals(0, bubbles())
        // quietFrom -1 takes quiet hours out of play, which leaves one open reader as the only
        // reason for silence.
        rule.runOnUiThread { Pet.quietFrom = -1; PetQuiet.readers = 1 }
        talk(); assertEquals(0, bubbles())
        // No tone has played during either silent round.
        assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty())
        rule.runOnUiThread { PetQuiet.readers = 0 }
        talk()
        assertTrue(bubbles() > 0)
        assertTrue(ShadowToneGenerator.getPlayedTones().isNotEmpty())
    }
}
