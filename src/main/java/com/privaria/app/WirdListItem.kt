/*
 * Renders one wird's card inside a lazy list. A click handler over the whole panel passes the
 * wird, the context and the caller's selection state to WirdListTap. The wird text is sized by
 * Data.textScale, and a centered Counter shows today's count against the target. A reset choice
 * appears only once today's count is above zero. The selection state belongs to the caller and is
 * only forwarded here, never read.
 */
package com.privaria.app

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// One wird card: tapping anywhere on it counts, the counter shows progress toward the target.
internal class WirdListItem(
    private val current: Store.Zikr,
    private val ctx: Context,
    private val selected: MutableState<Long?>,
) {
@Composable
fun LazyItemScope.Content() {
    // remember keeps the same interaction source across recompositions, and indication = null
    // means no press highlight is drawn for the card-wide click.
    val source = remember { MutableInteractionSource() }
    Panel(
        Modifier.clickable(
            interactionSource = source,
            indication = null,
            onClick = { WirdListTap(current, ctx, selected) },
        ),
        color = P.card,
    ) {
        // The base size of 22 is multiplied by Data.textScale, so a scale of 1.5 gives 33sp, while
        // the line height stays fixed at 34sp.
        Text(
            current.text,
            Modifier.fillMaxWidth(),
            color = P.ink,
            fontSize = (22 * Data.textScale).sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            lineHeight = 34.sp,
        )
        Spacer(Modifier.height(14.dp))
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            Counter(
                count = current.today,
                goal = current.target,
                done = current.done,
                caption = when {
                    // A positive target shows the target number after a prefix, which gains a
                    // check mark once done is true; a target of 33 not yet done reads "من 33". A
                    // target of zero or below gets a fixed label instead.
                    current.target > 0 -> (if (current.done) "تم ✓ من " else "من ") + current.target
                    else -> "تسبيح حر"
                },
                button = 190.dp,
            )
        }
        Sub(
            "اضغط في أي مكان هنا للعدّ، أو بأزرار الصوت",
            Modifier.fillMaxWidth(),
            size = 12.sp,
        )
        // The reset is hidden while today is 0. Its label depends on done, and it calls
        // Store.resetToday with this wird's id.
        if (current.today > 0) {
            Row(
                Modifier.fillMaxWidth().padding(top = 8.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top,
            ) {
                Choice(
                    if (current.done) "↺ أعد قراءته (غير منجز)" else "↺ تصفير",
                    false,
                    onClick = { Store.resetToday(current.id) },
                )
            }
        }
    }
}
}
