/*
 * Draws the header row of the habits list as a lazy-list item: a weighted column with a title and
 * today's progress, then a tappable add label at the end. It reads the habit list only to count
 * finished habits, and it writes only to the shared adding flag, which a tap sets to true and this
 * code never clears.
 */
package com.privaria.app

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private class HabitsHeaderItem(
    private val habits: List<Data.Habit>,
    private val adding: MutableState<Boolean>,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement =  Arrangement.Start,
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Title("أعمالي اليومية")
                // The count is taken again on each recomposition, so five habits with three done
                // read 3 of 5, and an empty list gives 0 of 0.
                val done = habits.count { it.doneToday }
                Sub("أنجزت $done من ${habits.size} اليوم")
            }
            // Clip comes before combinedClickable so the press indication follows the shape, and
            // padding comes after it so the padded area also takes taps.
            Text(
                "+ عادة",
                color = P.accent,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .clip(L.shape(10.dp))
                    .combinedClickable(onClick = { adding.value = true })
                    .padding(horizontal = 12.dp, vertical = 8.dp),
            )
        }
    }
}
