/*
 * Opens the packs page on MainActivity under the class-wide StandInRule and presses the search
 * button. It then polls for up to ten seconds, advancing one frame per poll, until the refusal
 * status text appears.
 */
package com.privaria.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The packs page refuses the stand-in's unsigned catalog and says so. */
@RunWith(RobolectricTestRunner::class)
class PetPacksPageTest {
    /**
     * As a ClassRule, StandInRule wraps the whole test class rather than each test.
     */
    companion object { @get:ClassRule @JvmStatic val standIn = StandInRule() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun unsignedCatalogIsRefusedWithItsStatus() {
        rule.mainClock.autoAdvance = false
        // The intro is marked as seen before the more page opens on packs.
        rule.runOnUiThread { Pet.introSeen = true; Nav.morePage = "petpacks"; Nav.go("more") }
        // This settles the first composition before the button is looked up.
        rule.waitForIdle(); rule.mainClock.advanceTimeBy(1_000); rule.waitForIdle()
        rule.onNodeWithText("البحث عن حزم").performClick()
        rule.waitUntil(10_000) {
            // Each poll advances a frame, because with autoAdvance off the clock would otherwise
            // stand still while the test waits.
            rule.mainClock.advanceTimeByFrame()
            rule.onAllNodesWithText("لم يُتحقق من توقيعها", substring = true).fetchSemanticsNodes().isNotEmpty()
        }
    }
}
