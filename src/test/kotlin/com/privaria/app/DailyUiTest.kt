/*
 * Drives one launched activity through the daily, pet, kids and more tabs by setting the Nav
 * fields directly, then checks what Compose shows. Before launch it seeds Store and Progress: the
 * intro is marked seen, the stored XP is put just below the next level's threshold before a deed
 * is recorded, and the bond is raised to the first closed frame's threshold so that frame's gift
 * can be listed. All of this setup must finish before ActivityScenario.launch, because the screens
 * read the same shared objects.
 */
package com.privaria.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A focus session started from the daily tab; the journal sheet lists levels and gifts; the kids tab shows its lessons and stars; the rewards page shows today's XP and the frames opened by bond; the salah guide shows the wudu steps. */
@RunWith(RobolectricTestRunner::class)
class DailyUiTest {
    /**
     * An empty compose rule, so the test launches MainActivity itself after seeding state.
     */
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun focusFromDailyTab_journalSheet_kidsTab() {
        Store.init(ApplicationProvider.getApplicationContext())
        Pet.introSeen = true
        Pet.species = Species.CAT
        // Progress.need(level + 1) - 1 is one XP short of the next level.
        Store.prefs.edit().putInt("pet_xp", Progress.need(Progress.level() + 1) - 1).apply()
        Progress.record(Progress.Kind.DEED, "journal")
        Progress.celebrated()
        // The first frame not yet open; its bond drives the raise below and its name is sought on
        // the rewards page.
        val frame = Progress.frames.first { !it.open }
        val gift = Friendship.frameGift(frame.id)!!
        // Adds exactly the missing points. For a frame at bond 40 with 25 points held, 15 is
        // added; capped = false is used, as in FriendshipTest's bondTo.
        Progress.bond("journal", frame.bond - Progress.bondPoints, capped = false)
        ActivityScenario.launch(MainActivity::class.java).use {
            // Nav.daily chooses the daily section; 2 is the one holding the focus start control,
            // as the focusEnd check proves.
            Nav.daily = 2; Nav.tab = "daily"
            rule.onNodeWithText("ابدأ").performScrollTo().performClick()
            // Starting sets focusEnd to a future time; stopping must reset it to 0.
            assertTrue(Store.focusEnd > System.currentTimeMillis())
            rule.onNodeWithText("إيقاف").performScrollTo().performClick()
            assertTrue(Store.focusEnd == 0L)

            Nav.tab = "pet"
            // Matched by substring because the button's text holds more than this phrase.
            rule.onNodeWithText("سجل صديقي", substring = true).performScrollTo().performClick()
            // Quran.digits writes the level the way the UI does, so the expected text matches.
            rule.onNodeWithText("بلغت المستوى ${Quran.digits(Progress.level())}", substring = true).assertIsDisplayed()
            rule.onNodeWithText(gift.name, substring = true).assertExists()
            rule.mainClock.autoAdvance = false   // the kids page animates its pet every frame
            // With the clock paused, waitForIdle lets recomposition finish and advanceTimeBy moves
            // 500 ms of frames by hand.
            Nav.tab = "kids"; rule.waitForIdle(); rule.mainClock.advanceTimeBy(500)
            rule.onNodeWithText(Pet.lessons.first().first).assertIsDisplayed()
            rule.onNodeWithText("⭐ ${Pet.stars}").assertIsDisplayed()
            // The page is set before the tab switch, so the more tab opens on rewards.
            Nav.morePage = "rewards"; Nav.tab = "more"; rule.waitForIdle(); rule.mainClock.advanceTimeBy(500)
            rule.onNodeWithText("خبرة اليوم ✨").assertExists()
            rule.onNodeWithText(frame.name).assertExists()
            // Only the page changes; the tab stays on more.
            Nav.morePage = "salah"; rule.waitForIdle(); rule.mainClock.advanceTimeBy(500)
            rule.onNodeWithText(Kids.wudu.first().text).assertExists()
        }
    }
}
