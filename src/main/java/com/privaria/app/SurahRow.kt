/*
 * Builds a lazy-list item body that draws the surah at index i of Quran.surahs as a clickable row
 * showing its label and starting page. A click looks up ayah 1 of that surah, moves pager and list
 * to its page through go, then closes the index.
 */
package com.privaria.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

/** Index row for one surah; the surah of the top ayah is highlighted. */
internal fun surahRow(
    top: Quran.Ayah,
    scope: CoroutineScope,
    pager: PagerState,
    list: LazyListState,
    showIndex: MutableState<Boolean>
): @Composable LazyItemScope.(Int) -> Unit = { i ->
    val su = Quran.surahs[i]
    Row(
        Modifier
            .fillMaxWidth()
            .clip(L.shape(10.dp))
            .background(if (su.n == top.s) P.card else P.surface)
            .clickable(onClick = remember(su, scope, pager, list) {
                {
                    // If ayah 1 of the surah cannot be found, no navigation happens, yet the index
                    // still closes below.
                    Quran.at(su.n, 1)?.let { go(scope, pager, list, it.page) }
                    showIndex.value = false
                }
            })
            .padding(horizontal = 10.dp, vertical = 9.dp)
    ) {
        // Weight 1 lets the label take all the width the page label leaves over.
        Text(
            Quran.digits(su.n) + ". \u0633\u0648\u0631\u0629 " + su.name,
            Modifier.weight(1f),
            color = P.ink,
            fontSize = 15.sp
        )
        // A missing first ayah shows page 0 rather than omitting the page label.
        Sub("\u0635 " + Quran.digits(Quran.at(su.n, 1)?.page ?: 0), size = 12.sp)
    }
}
