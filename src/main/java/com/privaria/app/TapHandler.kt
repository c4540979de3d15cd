/*
 * Handles a tap on one item. Unless finished is set, it calls pick, records the tap through
 * Data.colTap, and fires a haptic flagged by whether the item's count has been reached. On
 * reaching it, the list animates toward the next position.
 */
package com.privaria.app

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class TapHandler(
    val finished: Boolean,
    val pick: (Int) -> Unit,
    val index: Int,
    val collection: Collection,
    val item: Item,
    val context: Context,
    val scope: CoroutineScope,
    val list: LazyListState,
) : () -> Unit {
    override fun invoke() {
        if (finished) return
        pick(index)
        // The array returned by colTap is read at index and compared with item.count.
        val done = Data.colTap(collection.id, index)[index]
        val completed = done >= item.count
        Haptics.tap(context, completed)
        if (completed) {
            scope.launch {
                // Scroll failures are swallowed
                runCatching {
                    // The cap is items.size, not size - 1. For example, with 5 items, index 4
                    // scrolls to position 5.
                    val next = (index + 1).coerceAtMost(collection.items.size)
                    list.animateScrollToItem(next)
                }
            }
        }
    }
}
