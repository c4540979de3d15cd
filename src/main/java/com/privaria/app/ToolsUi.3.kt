/*
 * Shows a world clock page where a once-per-second tick drives the current time, from which the
 * home clock and one row per chosen city are derived. Each row converts the same instant into that
 * city's zone. It then works out the offset difference and the calendar-day difference from home,
 * and picks an icon for the time of day. Removing a city rewrites WorldClock.chosen, while the add
 * button only sets a local flag that shows WorldAddDialog until its callback clears it.
 */
package com.privaria.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlin.math.abs
import kotlinx.coroutines.delay

@Composable
fun WorldClockPage() {
    // Zero-pads hours and minutes, so 9:05 becomes "09:05".
    fun clock(z: ZonedDateTime) = String.format("%02d:%02d", z.hour, z.minute)
    // Reading the store version makes the page recompose when the store changes
    @Suppress("UNUSED_EXPRESSION") Store.version
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on Unit, so the loop starts once when the page enters composition and is cancelled
    // when it leaves. Each write to now recomposes every clock below.
    LaunchedEffect(Unit) { while (true) { delay(1000); now = System.currentTimeMillis() } }
    var adding by remember { mutableStateOf(false) }
    val home = ZoneId.systemDefault()
    val homeZ = Instant.ofEpochMilli(now).atZone(home)
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Hint("world", "🌍", "الساعة الآن في مدن العالم، والفرق عن وقتك. اضغط «+ إضافة مدينة» لاختيار غيرها، و✕ لإزالتها.")
        Panel(pad = 14.dp, color = p.card) {
            // Falls back to the system zone id when the stored place name is blank.
            val place = if (Store.place.isBlank()) home.id else Store.place
            Sub("عندك الآن ($place)", size = 12.sp)
            Text(String.format("%02d:%02d:%02d", homeZ.hour, homeZ.minute, homeZ.second), color = p.ink, fontSize = 40.sp, fontWeight = FontWeight.Bold)
            // Matches on ISO day numbers, Monday 1 through Sunday 7.
            val dayName = PrayerAlarm.dayNames.first { it.first == homeZ.dayOfWeek.value }.second
            val h = Data.hijri()
            Sub("$dayName · ${h.day} ${h.monthName} ${h.year} هـ", color = p.gold)
        }
        for (name in WorldClock.chosen.mapNotNull { WorldClock.place(it) }) {
            // ZoneId.of throws on an unknown zone id, so that city is skipped instead of failing
            // the whole page.
            val z = runCatching { Instant.ofEpochMilli(now).atZone(ZoneId.of(name.zone)) }.getOrNull() ?: continue
            // الفرق عن وقتك من فروق الإزاحة — دقة إلى الدقيقة (تكفي، والمنطقة قد تفرق دقائق)
            val diffMin = (z.offset.totalSeconds - homeZ.offset.totalSeconds) / 60
            // Takes the difference of the two local dates in epoch days, so 23:30 at home and
            // 01:30 in the city gives 1.
            val dayDiff = z.toLocalDate().toEpochDay() - homeZ.toLocalDate().toEpochDay()
            val ahead = when {
                diffMin == 0 -> "نفس وقتك"
                else -> {
                    val sign = if (diffMin > 0) "+" else "−"
                    // With home at +03:00 and the city at +05:30, diffMin is 150, so h is 2 and m
                    // is 30, and the label reads "+2:30 س".
                    val h = abs(diffMin) / 60; val m = abs(diffMin) % 60
                    sign + (if (m == 0) "$h س" else String.format("$h:%02d س", m))
                }
            }
            // Buckets by the city's local hour, so hours 19 through 4 fall through to the moon.
            val icon = when (z.hour) {
                in 5..6 -> "🌅"; in 7..16 -> "☀"; in 17..18 -> "🌇"; else -> "🌙"
            }
            Row(Modifier.fillMaxWidth().clip(l.shape(14.dp)).background(p.surface).padding(start = 14.dp, top = 10.dp, end = 4.dp, bottom = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(icon, fontSize = 22.sp)
                Column(Modifier.weight(1f).padding(start = 10.dp)) {
                    Text(name.name, color = p.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    // Only ±1 gets its own label, and any other value shows the same-day label.
                    Sub("$ahead" + when (dayDiff) { 1L -> " · غدًا"; -1L -> " · أمس"; else -> " · اليوم" }, size = 12.sp)
                }
                Text(clock(z), color = p.accent, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                Text("✕", color = p.muted, fontSize = 16.sp,
                    modifier = Modifier.padding(start = 6.dp).clip(l.shape(8.dp)).clickable { WorldClock.chosen = WorldClock.chosen - name.name }.padding(10.dp))
            }
        }
        // Only opens the dialog, whose callback below clears the flag again.
        Action("+ إضافة مدينة", Modifier.fillMaxWidth()) { adding = true }
    }
    if (adding) WorldAddDialog { adding = false }
}
