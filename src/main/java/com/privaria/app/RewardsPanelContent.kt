/*
 * Lists each friendship gift from Friendship.gifts as a row under a title and subtitle, which
 * shows the current Progress.bondPoints, and marks every gift unlocked or locked by comparing
 * those points with the gift's bond threshold.
 */
package com.privaria.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ===== Rewards panel content =====
@Composable
fun ColumnScope.RewardsPanelContent() {
    Title("جوائز الصداقة ${Friendship.heart}")
    Sub("بنقاط الصداقة وحدها (${Quran.digits(Progress.bondPoints)} ❤ الآن)، منفصلة عن المستوى: إطارات، وثيمات، وأوسمة، ومزايا.", size = 12.sp)
    Friendship.gifts.forEach { g ->
        val got = Progress.bondPoints >= g.bond
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp)
                .alpha(if (got) 1f else 0.55f),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start
        ) {
            // The fixed 34dp width keeps the text columns aligned whether the icon or the lock
            // glyph is shown.
            Text(if (got) g.icon else "🔒", fontSize = 20.sp, modifier = Modifier.width(34.dp))
            // Weight 1f gives the text column the rest of the row's width.
            Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                Text("${g.name} · ${g.kind.ar}", color = P.ink, fontSize = 14.sp)
                // Unlocked gifts show a check in the accent color; locked ones show the points
                // they need, in the muted color.
                Sub(
                    if (got) "مفتوح ✓ · ${g.about}" else "${Quran.digits(g.bond)} ❤ · ${g.about}",
                    size = 11.sp, color = if (got) P.accent else P.muted
                )
            }
        }
    }
}
