/*
 * Launches MainActivity with the `read` extra and checks reading mode at 18:1. It then opens the
 * Quran overlay at 2:255 and the wird reader by setting Nav fields, closing each with the last ✕.
 * While each one is open, PetQuiet.active must hold, and reading mode also counts in Reading.open.
 * Turning the pet_quiet_reading preference off clears PetQuiet.active even while the wird stays
 * open.
 */
package com.privaria.app

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Reading mode from the `read` extra (the Kahf shortcut's 18:1), the Quran overlay and the daily wird reader open and close;
 *  while one is open the pet is quiet, unless its switch is off. */
@RunWith(RobolectricTestRunner::class)
class QuranReadersTest {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Clicks the last ✕ on screen, then steps one frame.
     */
    private fun close() { rule.onAllNodesWithText("✕").onLast().performClick(); rule.step() }

    @Test fun readingModeOverlayAndWirdOpenAndClose() {
        val ctx: android.content.Context = ApplicationProvider.getApplicationContext()
        rule.mainClock.autoAdvance = false
        Store.init(ctx); Quran.load(ctx)
        ActivityScenario.launch<MainActivity>(Intent(ctx, MainActivity::class.java).putExtra("read", "18:1")).use {
            rule.step()
            assertEquals(18 to 1, Nav.reading)
            // Reading.open is checked only after the ayah text has been tapped.
            rule.onAllNodesWithText(Quran.at(18, 1)!!.text, substring = true).onFirst().performClick(); rule.step()
            assertEquals(1, Reading.open)
            assertTrue(PetQuiet.active)
            close()
            assertNull(Nav.reading); assertEquals(0, Reading.open)
            assertFalse(PetQuiet.active)

            // The overlay text is expected only after two frames.
            Nav.overlayQuran = 2 to 255; rule.step(); rule.step()
            rule.onAllNodesWithText(Quran.at(2, 255)!!.text, substring = true).onFirst().assertExists()
            assertTrue(PetQuiet.active)
            close()
            assertNull(Nav.overlayQuran)

            Nav.wird = true; rule.step(); rule.step()
            // coerceAtLeast(1) keeps a khatma page of zero or less from being asked for.
            rule.onAllNodesWithText(Quran.firstOfPage(Data.khatmaPage.coerceAtLeast(1)).text, substring = true).onFirst().assertExists()
            assertTrue(PetQuiet.active)
            Store.prefs.edit().putBoolean("pet_quiet_reading", false).apply()
            // The preference is read at the moment of the check, so quiet ends with the wird still
            // open.
            assertFalse(PetQuiet.active)
            close()
            assertFalse(Nav.wird)
        }
    }
}
