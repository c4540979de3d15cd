package com.privaria.app

import androidx.compose.animation.core.animate
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.Velocity
import kotlin.ranges.coerceAtLeast

/**
 * Moves the sheet with nested scrolling: downward scroll left over by content that is already at
 * its top pulls the sheet down, upward scroll raises a pulled-down sheet before the content
 * scrolls, and on release the sheet is either dismissed or animated back.
 */
class PullNestedScrollConnection(
    private val drag: MutableFloatState,
    private val closeThreshold: Float,
    private val onDismissRequest: () -> Unit,
) : NestedScrollConnection {
    // Set once the content has consumed part of a scroll, so that gesture can no longer pull the
    // sheet down; cleared at every fling.
    var scrolled = false

    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
        // While the sheet is pulled down, upward scrolling raises it before the content scrolls.
        if (source == NestedScrollSource.UserInput && drag.floatValue > 0f && available.y < 0f) {
            // Returns the part consumed, e.g. drag 50 with available.y −80 gives drag 0 and
            // consumes −50, leaving −30 for the content.
            val before = drag.floatValue
            drag.floatValue = (before + available.y).coerceAtLeast(0f)
            return Offset(0f, drag.floatValue - before)
        }
        return Offset.Zero
    }

    override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
        // Only finger-driven scrolling moves the sheet; fling scrolling never does.
        if (source != NestedScrollSource.UserInput) return Offset.Zero
        if (consumed.y != 0f) {
            scrolled = true
            return Offset.Zero
        }
        // Leftover downward scroll is taken in full by the sheet.
        if (available.y > 0f && !scrolled) {
            drag.floatValue += available.y
            return Offset(0f, available.y)
        }
        return Offset.Zero
    }

    // On release, closes the sheet if it was pulled past the threshold, else animates it back.
    override suspend fun onPreFling(available: Velocity): Velocity {
        scrolled = false
        // Not pulled down, so the fling goes to the content untouched.
        if (drag.floatValue <= 0f) return Velocity.Zero
        if (drag.floatValue > closeThreshold) {
            onDismissRequest()
        } else {
            animate(drag.floatValue, 0f) { value, _ -> drag.floatValue = value }
        }
        // Consuming the whole velocity stops the content from flinging as the sheet closes or
        // returns.
        return available
    }
}
