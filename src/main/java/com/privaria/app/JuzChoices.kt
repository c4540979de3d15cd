/*
 * Builds a composable body emitting one Choice per juz, 1 through 30, marked selected when it
 * matches the top ayah's juz; each click handler is remembered per scope, pager, list and juz
 * number.
 */
package com.privaria.app

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

/** One choice per juz (1..30); picking one jumps to its first page and closes the index. */
internal fun juzChoices(
    top: Quran.Ayah,
    scope: CoroutineScope,
    pager: PagerState,
    list: LazyListState,
    showIndex: MutableState<Boolean>
): @Composable () -> Unit = {
    (1..30).forEach { j ->
        Choice(
            Quran.digits(j),
            top.juz == j,
            onClick = remember(scope, pager, list, j) {
                {
                    val first = Quran.firstOfJuz(j).page
                    go(scope, pager, list, first)
                    // Hides the index only after the jump to the juz's first page has been
                    // requested.
                    showIndex.value = false
                }
            }
        )
    }
}
