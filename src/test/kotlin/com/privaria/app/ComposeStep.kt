package com.privaria.app

import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.ComposeTestRule

/** The app's clocks keep ticking, so UI tests step the frame clock by hand: pending state is applied, then [ms] pass. */
fun ComposeTestRule.step(ms: Long = 1500) { Snapshot.sendApplyNotifications(); mainClock.advanceTimeBy(ms) }
