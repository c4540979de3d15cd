/*
 * Lists the sunan tied to a prayer under a heading, each with its source line below, scaling text
 * size by Data.textScale.
 */
package com.privaria.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** السنن المرتبطة بصلاة ومصدر كلٍّ منها. */
@Composable
fun ColumnScope.PrayerSourceItems(p: Prayer) {
    // The heading wording depends on whether the prayer is alertable.
    Sub(if (p.alertable) "السنن مع هذه الصلاة" else "في هذا الوقت", color = P.gold)
    for (s in Sunan.of(p)) {
        // Font size and line height scale together, for example a scale of 1.2 gives 18sp text on
        // 30sp lines.
        Text(s.text, color = P.ink, fontSize = (15 * Data.textScale).sp, fontFamily = Fonts.naskh,
            lineHeight = (25 * Data.textScale).sp, modifier = Modifier.padding(top = 6.dp))
        Sub(s.src, size = 11.sp)
    }
}
