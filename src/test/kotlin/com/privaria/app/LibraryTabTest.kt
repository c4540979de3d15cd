/*
 * Launches MainActivity several times, each with one intent extra, and polls the compose tree for
 * text that shows the section opened. The Nav overlay and query fields are set to null before and
 * after, so values left by one launch don't carry into the next.
 */
package com.privaria.app

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The library tab opens each section, also from the lib, story, hsearch and hadith extras. */
@RunWith(RobolectricTestRunner::class)
class LibraryTabTest {
    /**
     * An empty compose rule; each launch is made and closed by the test.
     */
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Applies extra to a fresh intent for MainActivity; the caller closes the scenario with use.
     */
    private fun open(extra: Intent.() -> Unit) = ActivityScenario.launch<MainActivity>(
        Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java).apply(extra))

    // The clock is driven by hand: the app runs endless animations.
    private fun shows(t: String) {
        // Polls for up to 20 s of wall time; each round advances 200 ms of frames, waits for idle
        // and sleeps 20 ms.
        val end = System.currentTimeMillis() + 20_000
        while (rule.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isEmpty()) {
            // Fails naming the text that never appeared.
            check(System.currentTimeMillis() < end) { "not shown: $t" }
            rule.mainClock.advanceTimeBy(200); rule.waitForIdle(); Thread.sleep(20)
        }
    }

    @Test fun sectionsAndExtras() {
        rule.mainClock.autoAdvance = false
        Nav.hadithQuery = null; Nav.story = null; Nav.overlaySharh = null; Nav.overlayHadith = null; Nav.overlayQuran = null
        // lib = 2 opens the library tab on section 2, whose page shows the PDF import entry.
        open { putExtra("lib", 2) }.use {
            assertEquals("library", Nav.tab)
            shows("استيراد PDF")
            // Sections are switched through Nav.library while the activity runs.
            rule.runOnIdle { Nav.library = 3 }
            shows("الأربعون النووية")
            rule.runOnIdle { Nav.library = 1 }
            shows(Stories.quran[0].title)
            rule.runOnIdle { Nav.library = 0 }
            shows("المفضلة")
        }
        // story = 33 indexes Stories.quran; the reading mode control must appear too.
        open { putExtra("story", 33) }.use { shows(Stories.quran[33].title + "") ; shows("وضع القراءة") }
        // The hadith extra takes book:number.
        open { putExtra("hadith", "nawawi40:1") }.use { shows("إنما الأعمال بالنيات") }
        open { putExtra("hsearch", "النية") }.use {
            shows("البحث عن حديث")
            // The search extra also switches the library to section 3.
            assertEquals(3, Nav.library)
        }
        // Cleared afterwards, since the extras left them set.
        Nav.hadithQuery = null; Nav.overlayHadith = null
    }
}
