/*
 * Renders a centered column, full width, with vertical padding, for a collection's list. When done
 * equals the number of items, it shows an extra bold gold line. It always shows a tappable text
 * that calls Data.colReset with the collection id and then scrolls the list back to its first
 * item. The done count is fixed when the object is built, so the check reflects the value passed
 * in then, not taps made later.
 */
package com.privaria.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class ItemContent(val done: Int, val collection: Collection, val scope: CoroutineScope, val list: LazyListState) : @Composable (LazyItemScope) -> Unit {
    @Composable override fun invoke(item: LazyItemScope) {
        Column(
            Modifier.fillMaxWidth().padding(vertical = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // This is an exact equality, so a done value above the item count shows no extra line.
            if (done == collection.items.size) {
                Text("تقبّل الله منك ✓", color = P.gold, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
            Text(
                "البدء من جديد",
                modifier = Modifier
                    .clip(L.shape(10.dp))
                    .clickable {
                        Data.colReset(collection.id)
                        // The reset call runs first, inside the click handler; the scroll is
                        // launched in scope because scrollToItem suspends.
                        scope.launch { list.scrollToItem(0) }
                    }
                    .padding(10.dp),
                color = P.muted,
                fontSize = 13.sp,
            )
        }
    }
}
