package com.privaria.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ════════════════════════════════════════════════════════════════
// شريحة الوضع: «حسب الهاتف» أو «نهاري» أو «ليلي» لثيم مزدوج.
// ════════════════════════════════════════════════════════════════
@Composable fun ModeChoice() {
    val look = Looks.byId(Data.look)
    // ثيم يحدّد ألوانه بنفسه: لا خيار يُعرض، ويُشرح سبب ذلك.
    if (look.palFor != null || look.sky) {
        // Any self-colouring theme other than "seasons" is described as following prayer times,
        // including every sky theme.
        Sub(
            "ألوان هذا الثيم تتبدّل وحدها مع " +
                (if (look.id == "seasons") "الفصول والمناسبات" else "أوقات الصلاة") + ".",
            fontSize = 12.sp,
        )
        return
    }
    // ثيم فردي: لا معنى لخيار وضع هنا، فيُعرض نصٌّ بسيط.
    if (look.day == null || look.night == null) {
        // Only one of day and night is set here, so the label is "day" exactly when day exists.
        Sub("هذا الثيم ${if (look.day != null) "نهاري" else "ليلي"} دائمًا.", fontSize = 12.sp)
        return
    }
    Row(Modifier, Arrangement.spacedBy(6.dp), Alignment.Top) {
        // The number stored in Data.theme is 0 to follow the phone, 1 for day, 2 for night.
        val ways = listOf(0 to "حسب الهاتف", 1 to "نهاري", 2 to "ليلي")
        ways.forEach { (n, l) ->
            val z = Data.theme == n
            Choice(l, z) { Data.theme = n }
        }
    }
}
