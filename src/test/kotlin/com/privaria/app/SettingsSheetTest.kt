/*
 * Walks the settings sheet's adhan section starting from Dhuhr's prayer sheet, with Adhan.mode
 * first reset to 0. It taps through to set a mode and the second voice, downloads that voice from
 * the local HTTP server and presses the test sound. Auto advance is off, so every tap is followed
 * by step. The test then reads Adhan.mode, Adhan.voiceId, Adhan.has and the service that the test
 * sound starts.
 */
package com.privaria.app

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The settings sheet's adhan section, opened from a prayer's sheet while the adhan is off:
 *  the mode, the voice, its download from the stand-in, and the test sound. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class SettingsSheetTest {
    companion object { @get:ClassRule @JvmStatic val standIn = StandInRule() }

    @get:Rule val rule = createEmptyComposeRule()
    private val ctx: Application = ApplicationProvider.getApplicationContext()

    /**
     * Moves the compose clock 500 ms, runs the queued main-looper work, then moves a further 100
     * ms so the result of that work is drawn before the next node lookup.
     */
    private fun step() { rule.mainClock.advanceTimeBy(500); shadowOf(Looper.getMainLooper()).idle(); rule.mainClock.advanceTimeBy(100) }

    @Test fun adhanModeVoiceDownloadAndTest() {
        Store.init(ctx); Adhan.mode = 0
        val v = Adhan.voices[1]
        rule.mainClock.autoAdvance = false
        ActivityScenario.launch(MainActivity::class.java).use {
            step()
            Nav.prayerSheet = Prayer.DHUHR; step()
            // With mode 0, the Dhuhr sheet shows this label, and tapping it leads to the adhan
            // settings.
            rule.onNodeWithText("تشغيل ›").performClick(); step()
            rule.onNodeWithText("الأذان كاملًا").performClick(); step()
            assertEquals(1, Adhan.mode)
            rule.onNodeWithText(v.name).performClick(); step()
            assertEquals(v.id, Adhan.voiceId)

            // Index 1 takes the second node with the download label, paired with v = voices[1].
            rule.onAllNodesWithText("تنزيل")[1].performClick()
            // The download is not finished when the click returns, so the test polls Adhan.has for
            // up to 200 × 50 ms (about 10 s) before moving on.
            for (n in 0 until 200) { if (Adhan.has(ctx, v)) break; Thread.sleep(50) }
            step()
            rule.onNodeWithText("🔊 جرّب الأذان").performClick(); step()
            // The test sound is recorded as a start of AdhanService.
            assertEquals(AdhanService::class.java.name, shadowOf(ctx).nextStartedService.component!!.className)
        }
    }
}
