/*
 * Holds the full argument set of a reading-frame call so the call can be replayed later; invoke
 * forwards every captured field unchanged, followed by the composer and the int it receives.
 */
package com.privaria.app

import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.runtime.Composer

/** Restart callback that re-runs the captured reading-mode body with the given composer. */
class ReadingFrameRecompose(
    val title: String,
    val subtitle: String,
    val onBack: () -> Unit,
    val progress: Float?,
    val label: String,
    val scrollState: ScrollableState,
    val paper: Boolean,
    val reduceMotion: Boolean,
    val header: Function3<Any?, Composer, Int, Unit>,
    val body: Function3<Any?, Composer, Int, Unit>,
    val footer: Function3<Any?, Composer, Int, Unit>,
    val first: Int,
    val second: Int,
    val third: Int,
) : (Composer, Int) -> Unit {
    override operator fun invoke(p1: Composer, p2: Int) {
        // Arguments pass by position, so this order must track readingFrameRecompose's parameter
        // list.
        readingFrameRecompose(title, subtitle, onBack, progress, label, scrollState, paper, reduceMotion, header, body, footer, first, second, third, p1, p2)
    }
}
