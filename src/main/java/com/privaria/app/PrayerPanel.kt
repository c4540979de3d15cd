/*
 * Draws the prayer panel from a Window snapshot: the name of the next prayer, its clock time, a
 * countdown, a progress bar for the elapsed part of the current interval, and, when it applies,
 * whether the current prayer has been marked as prayed. Reading now.longValue ties recomposition
 * to that ticking state.
 */
package com.privaria.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

@Composable
fun ColumnScope.PrayerPanel(w: Window, now: MutableLongState) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            // The label above the name is different when the next entry is SUNRISE.
            Sub(if (w.next == Prayer.SUNRISE) "الشروق" else "الصلاة القادمة", Modifier, 12.sp)
            Text(w.next.ar, color = P.ink, fontSize = 30.sp, fontWeight = FontWeight.Bold)
        }
        Column(horizontalAlignment = Alignment.End) {
            // The date comes from nextAt in the system zone rather than from today, so a next
            // prayer that falls after midnight has its time looked up in the following day's
            // table.
            val date = Instant.ofEpochMilli(w.nextAt).atZone(ZoneId.systemDefault()).toLocalDate()
            Text(
                Alerts.timeText(Store.times(date).getValue(w.next)),
                color = P.gold,
                fontSize = 22.sp,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                "بعد ${durationText(w.nextAt - now.longValue)}",
                color = P.accent,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium
            )
        }
    }
    Spacer(Modifier.height(10.dp))
    // Elapsed share of the interval between the previous and the next prayer
    val frac = ((now.longValue - w.prevAt).toFloat() / maxOf(w.nextAt - w.prevAt, 1L)).coerceIn(0f, 1f)
    // With prevAt at 12:00, nextAt at 15:00 and now at 13:30, frac is 0.5, so the inner bar fills
    // half the track. maxOf guards against a zero-length interval, and coerceIn clamps any now
    // outside the interval.
    Box(Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)).background(P.line)) {
        Box(Modifier.fillMaxWidth(frac).height(6.dp).clip(RoundedCornerShape(3.dp)).background(P.accent))
    }
    // Nothing is shown when current is null, or when it is the same prayer as next or is not
    // alertable.
    w.current?.let { cur ->
        if (cur.alertable && cur != w.next) {
            // The prayed status is read for today's date, not for the date of nextAt.
            val s = if (Data.prayed(LocalDate.now(), cur)) " ✓ صلّيتها" else " · لم تُعلَّم بعد"
            Sub("الوقت الحالي: ${cur.ar}$s", Modifier.padding(top = 6.dp), 12.sp)
        }
    }
}
