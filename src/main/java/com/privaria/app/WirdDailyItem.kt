/*
 * Renders a summary row of today's zikr progress from the given list and Store.streak, with a
 * tappable label at its end. Data only flows from the list and Store into text; the one write sets
 * the shared adding state.
 */
package com.privaria.app

import androidx.compose.foundation.clickable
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

/** Header of the daily wird list: progress summary and the button that starts adding a zikr. */
class WirdDailyItem(private val list: List<Store.Zikr>, private val adding: MutableState<Boolean>) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Only entries with a positive target count toward the done count and the total: targets
        // 3, 0, 5 with the first done gives 1 of 2.
        val daily = list.filter { it.target > 0 }
        val doneCount = daily.count { it.done }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f gives this column all leftover width, keeping the label at the row's end.
            Column(Modifier.weight(1f)) {
                Title("أورادك اليوم")
                // The suffix appears only for streaks of 2 or more; a streak of 1 or 0 becomes
                // null, then an empty string.
                val streak =
                    Store.streak.takeIf { it > 1 }?.let { " · $it أيام متتالية" }.orEmpty()
                Sub("أتممت $doneCount من ${daily.size}$streak")
            }
            Text(
                "+ ذكر",
                color = P.accent,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .clip(L.shape(10.dp))
                    .clickable { adding.value = true }
                    .padding(horizontal = 12.dp, vertical = 8.dp))
        }
    }

}
