/*
 * Builds a column section with a heading, then one row per Progress.Kind showing its label and
 * today's XP over that kind's daily cap, then a small note at the end; it extends ColumnScope, so
 * it must run inside a Column.
 */
package com.privaria.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Today's XP per kind against its daily cap.
internal val TodayXpPanel: @Composable ColumnScope.() -> Unit = {
    Title(text = "خبرة اليوم ✨")
    for (k in Progress.Kind.entries) {
        // Read once per kind and used for both the shown count and its colour, so the two always
        // agree.
        val got = Progress.todayXp(k)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = k.ar,
                modifier = Modifier.weight(1f),
                color = P.ink,
                fontSize = 14.sp
            )
            // A kind at or over its cap turns accent-coloured: with a cap of 50, a total of 50 or
            // more shows accent and 49 shows muted.
            Text(
                text = Quran.digits(got) + " / " + Quran.digits(k.cap),
                color = if (got >= k.cap) P.accent else P.muted,
                fontSize = 13.sp
            )
        }
    }
    Sub(
        text = "لكل عمل نقاطه مرة في اليوم، ولكل نوع حدّ يومي، حتى يكبر صديقك بهدوء. الصفحة تُحسب بعد عشر ثوانٍ عليها في وضع القراءة أو عشرين في المصحف، أو بأزرار الختمة لمن يقرأ في مصحف ورقي. والحديث بعد 15 ثانية عليه، والشرح بعد دقيقة.",
        size = 11.sp
    )
}
