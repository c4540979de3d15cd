package com.privaria.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.LocalTime

// Draws the day's prayer times as marks on a half-circle sundial, with a row of the times beneath it.
@Composable
fun PrayerSundial(w: Window, times: Map<Prayer, Int>, open: (Prayer) -> Unit) {
    val today = LocalDate.now()
    // Minutes since midnight, e.g. 14:35 gives 875. The times map must use this same scale for the
    // comparisons below.
    val now = LocalTime.now().let { it.hour * 60 + it.minute }
    val gold = P.gold
    val accent = P.accent
    val line = P.line
    val ink = P.muted
    val sky = P.surface
    // getValue throws if a prayer is missing, so the map needs an entry for every Prayer, not just
    // these two.
    val start = times.getValue(Prayer.FAJR)
    val end = times.getValue(Prayer.ISHA)
    Panel(vPad = 12.dp) {
        Canvas(Modifier.fillMaxWidth().height(120.dp)) {
            // The radius fits the half-circle into both the width and the height, with an 18px
            // margin. For example, 400×300 gives min(182, 282) = 182.
            val r = kotlin.math.min(size.width / 2f - 18f, size.height - 18f)
            val c = Offset(size.width / 2f, size.height - 6f)
            val box = Size(2f * r, 2f * r)
            val tl = Offset(c.x - r, c.y - r)
            // hour ticks
            for (h in 0..12) {
                // Angles from 180° to 360° run left to right across the top half, because canvas y
                // grows downward. 13 ticks leave 12 equal 15° gaps.
                val a = Math.toRadians(180.0 + h * 15.0)
                drawLine(line, Offset(c.x + kotlin.math.cos(a).toFloat() * (r - 10f), c.y + kotlin.math.sin(a).toFloat() * (r - 10f)),
                    Offset(c.x + kotlin.math.cos(a).toFloat() * r, c.y + kotlin.math.sin(a).toFloat() * r), 1.5f)
            }
            // arc track + elapsed
            drawArc(line, 180f, 180f, false, tl, box, style = Stroke(5f))
            val f = frac(start, end, now)
            if (start <= now && now <= end)
                // A fraction f maps to 360 − f·180 degrees, so 0 lands on the right end and 1 on
                // the left. The arc sweeps from that point back to the right end.
                drawArc(accent, 360f - f * 180f, f * 180f, false, tl, box, style = Stroke(5f))
            // prayer marks
            for (p in Prayer.entries) {
                val a = Math.toRadians((360f - frac(start, end, times.getValue(p)) * 180f).toDouble())
                val pt = Offset(c.x + kotlin.math.cos(a).toFloat() * r, c.y + kotlin.math.sin(a).toFloat() * r)
                // Only alertable prayers can show as done.
                val done = p.alertable && Data.prayed(today, p)
                drawCircle(if (done) gold else if (p == w.next) accent else line, if (p.alertable) 8f else 5f, pt)
                if (p == w.next) drawCircle(accent, 13f, pt, style = Stroke(2f))
            }
            // the sun / moon marker
            if (start <= now && now <= end) {
                val a = Math.toRadians((360f - f * 180f).toDouble())
                // The sun is inset 30px so it sits inside the track and the marks.
                val s = Offset(c.x + kotlin.math.cos(a).toFloat() * (r - 30f), c.y + kotlin.math.sin(a).toFloat() * (r - 30f))
                drawCircle(Brush.radialGradient(listOf(gold.copy(alpha = .5f), Color.Transparent), s, 34f), 34f, s)
                drawCircle(gold, 10f, s)
            } else {
                // moon — a crescent made of two overlapping circles
                drawCircle(ink.copy(alpha = .6f), 12f, Offset(c.x, c.y - r * .45f))
                // This reads as a crescent only where sky matches the colour behind the canvas.
                drawCircle(sky, 11f, Offset(c.x + 6f, c.y - r * .45f - 3f))
            }
            drawLine(line, Offset(c.x, c.y), Offset(c.x, c.y - r * .25f), 3f)
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            for (p in Prayer.entries) Column(
                Modifier.weight(1f).clip(L.shape(8.dp)).clickable { open(p) }.padding(vertical = 4.dp),
                horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top,
            ) {
                Text(p.ar, color = if (p == w.next) P.accent else P.ink, fontSize = 12.sp,
                    fontWeight = if (p == w.next) FontWeight.Bold else FontWeight.Normal, maxLines = 1)
                Text(Alerts.timeText(times.getValue(p)), color = P.gold, fontSize = 11.sp, maxLines = 1)
            }
        }
    }
}
