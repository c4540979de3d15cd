/*
 * Draws a row of previous and next surah links; each one changes the shared 1-based surah number
 * and then scrolls the list back to its first item.
 */
package com.privaria.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SurahNavigationItem(private val surahIndex: MutableState<Int>, private val scope: CoroutineScope, private val state: LazyListState) {
    @Composable operator fun invoke(itemScope: LazyItemScope) {
        itemScope.apply {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 16.dp), // bunch of space on top/bottom
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top) {
                // The index is 1-based, so at 2 the previous surah is surahs[0] and at 1 there is
                // none; the empty Box then fills the first slot so SpaceBetween still pushes the
                // next link to the far end.
                if (surahIndex.value>1)
                    // scrollToItem suspends, so it runs in a coroutine launched on the given
                    // scope.
                    Choice("‹ السورة السابقة: ${Quran.surahs[surahIndex.value-2].name}", false) { surahIndex.value--; scope.launch { state.scrollToItem(0) } }
                else
                    Box(Modifier)
                // The link is shown only below 114; at 113 it names surahs[113].
                if (surahIndex.value<114)
                    Choice("السورة التالية: ${Quran.surahs[surahIndex.value].name} ›", false) { surahIndex.value++; scope.launch { state.scrollToItem(0) } }
            }
        }
    }
}
