package com.privaria.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate

// Share of the span from start to end reached at minute m, clamped to 0..1
private fun prayerSundialFrac(start: Int, end: Int, m: Int) =
    ((m - start).toFloat() / (end - start).coerceAtLeast(1)).coerceIn(0f, 1f)

@Composable
fun PrayerGarden(w: Window, times: Map<Prayer, Int>, open: (Prayer) -> Unit) {
    // Read once per composition, so the prayed states stay tied to the date at the last
    // recomposition.
    val today = LocalDate.now()
    val glow = pulse()
    val motif = L.motif
    val accent = P.accent; val gold = P.gold; val line = P.line
    Panel(pad = 8.dp) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Bottom) {
            getFive().forEach { p ->
                val prayed = Data.prayed(today, p)
                // Only the prayer equal to w.next is highlighted; if w.next is not among the five,
                // none is.
                val isNext = p == w.next
                Column(
                    Modifier.weight(1f).clip(L.shape(10.dp)).clickable { open(p) },
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Canvas(Modifier.size(width = 52.dp, height = 72.dp)) {
                        plant(motif, prayed, isNext, glow.value, accent, gold, line)
                    }
                    Text(
                        p.ar, color = if (isNext) accent else P.ink, fontSize = 13.sp,
                        fontWeight = if (isNext) FontWeight.Bold else FontWeight.Normal
                    )
                    // getValue throws if a prayer from getFive() has no entry in times, so the map
                    // must cover all five.
                    Text(Alerts.timeText(times.getValue(p)), color = P.gold, fontSize = 12.sp)
                }
            }
        }
        // Uses the same motif passed to plant; any motif other than crystal or cactus falls back
        // to the flower caption.
        Sub(
            when (motif) {
                "crystal" -> "كل صلاة تصلّيها تُضيء بلّورتها"
                "cactus" -> "كل صلاة تصلّيها تُزهر صبّارتها"
                else -> "كل صلاة تصلّيها تتفتّح وردتها"
            },
            Modifier.padding(top = 6.dp).align(Alignment.CenterHorizontally), 11.sp
        )
    }
}
