package com.privaria.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate

// Row of hanging lanterns, one per prayer, with its name and time; tapping a lantern opens that prayer.
@Composable
fun PrayerLanterns(w: Window, times: Map<Prayer, Int>, open: (Prayer) -> Unit) {
    val today = LocalDate.now()
    val glow by pulse()
    val gold = P.gold; val accent = P.accent; val line = P.line
    Panel(pad = 8.dp) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            getFive().forEachIndexed { index, p ->
                val prayed = Data.prayed(today, p)
                val next = p == w.next
                // Clipping before clickable keeps the tap ripple inside the rounded shape;
                // weight(1f) gives every lantern an equal share of the row.
                Column(Modifier.weight(1f).clip(L.shape(10.dp)).clickable { open(p) },
                    horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
                    // سلك معلّق بطول متفاوت
                    Box(Modifier.width(1.5.dp).height((6 + (index % 3) * 10).dp).background(line))
                    Box(Modifier.size(42.dp, 52.dp).drawBehind {
                        // A prayed lantern takes precedence: it stays solid gold even when it is
                        // also the next prayer. Only an unprayed next lantern pulses.
                        lantern(this, if (prayed) gold else if (next) accent.copy(alpha = glow) else line,
                            lit = prayed || next,
                            fill = if (prayed) 1f else if (next) glow * 0.45f else 0f)
                    })
                    Text(p.ar, color = if (next) accent else P.ink, fontSize = 13.sp,
                        fontWeight = if (next) FontWeight.Bold else FontWeight.Normal)
                    // getValue throws if times has no entry for a prayer returned by getFive(), so
                    // the map must cover every prayer shown.
                    Text(Alerts.timeText(times.getValue(p)), color = P.gold, fontSize = 12.sp)
                }
            }
        }
        Sub("\u0643\u0644 \u0635\u0644\u0627\u0629 \u062a\u0635\u0644\u0651\u064a\u0647\u0627 \u062a\u064f\u0636\u064a\u0621 \u0641\u0627\u0646\u0648\u0633\u0647\u0627",
            Modifier.padding(top = 6.dp).align(Alignment.CenterHorizontally),
            size = 11.sp)
    }
}
