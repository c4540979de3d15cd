package com.privaria.app

import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performSemanticsAction

/** The app's clocks keep ticking, so UI tests step the frame clock by hand: pending state is applied, then [ms] pass. */
fun ComposeTestRule.step(ms: Long = 1500) { Snapshot.sendApplyNotifications(); mainClock.advanceTimeBy(ms) }

/** Steps the clock until [ok] holds; fails after 20 s. */
fun ComposeTestRule.until(ok: ComposeTestRule.() -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!ok()) { check(System.currentTimeMillis() < end); mainClock.advanceTimeBy(200); waitForIdle(); Thread.sleep(20) }
}

fun ComposeTestRule.has(t: String, sub: Boolean = true) = onAllNodesWithText(t, sub).fetchSemanticsNodes().isNotEmpty()

/** Waits for the text [t] and clicks its first node. */
fun ComposeTestRule.click(t: String, sub: Boolean = false) {
    mainClock.advanceTimeBy(200); waitForIdle(); until { has(t, sub) }
    onAllNodesWithText(t, sub).onFirst().performSemanticsAction(SemanticsActions.OnClick); mainClock.advanceTimeBy(200); waitForIdle()
}
