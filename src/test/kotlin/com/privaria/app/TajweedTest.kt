/*
 * Launches MainActivity on the tajweed page through the page extra, opens the first unit and marks
 * its first lesson done with the page's button. It then builds the quiz of the first unit that has
 * one and checks that Tajweed.setBest keeps the higher score.
 */
package com.privaria.app

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A lesson is marked done on the Tajweed page; a unit quiz is built and its score kept. */
@RunWith(RobolectricTestRunner::class)
class TajweedTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun lessonMarkedDone_unitQuizScored() {
        val i = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java).putExtra("page", "tajweed")
        rule.mainClock.autoAdvance = false
        ActivityScenario.launch<MainActivity>(i).use {
            val end = System.currentTimeMillis() + 20_000
            // Waits up to 20 s for Quran.ready, stepping the compose clock because auto advance is
            // off. The check call throws once the time is up.
            while (!Quran.ready) { check(System.currentTimeMillis() < end); rule.step(500); Thread.sleep(50) }
            rule.step(500)
            val u = Tajweed.units.first()
            // performScrollTo brings the unit title into view before the click, since the page is
            // taller than the default screen.
            rule.onNodeWithText(u.title).performScrollTo().performClick(); rule.step(500)
            rule.onNodeWithText("فهمت هذا الدرس ✓").performScrollTo().performClick(); rule.step(500)
            assertTrue(Tajweed.done(u.lessons.first().id))
        }
        val q = Tajweed.units.first { it.quiz }
        val qs = Tajweed.quiz(q)
        assertEquals(10, qs.size)
        // Every question's answer is among its options, and its example comes from the lesson
        // whose title is that answer.
        assertTrue(qs.all { it.answer in it.options && it.ex in q.lessons.first { l -> l.title == it.answer }.examples })
        Tajweed.setBest(q.id, 10)
        // A lower score of 3 after 10 leaves the best at 10.
        Tajweed.setBest(q.id, 3)
        assertEquals(10, Tajweed.best(q.id))
    }
}
