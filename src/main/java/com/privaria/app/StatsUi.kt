/*
 * Builds the statistics screen as one scrollable column of cards, each filled by reading from
 * Stats and Data during composition. Nearly every card only reads; the fasting card also writes,
 * through Data.setExtra for today, and the share action hands off to Stats.share. The weekly bar
 * chart, the sunnah grid and the adhkar grid all use the same seven-date list, so their columns
 * line up with each other. The Big helper at the end draws the four summary tiles.
 */
package com.privaria.app

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate

/** Stats: streaks, 7-day prayer chart, weekly grids, fasting, and a shareable stats image. */
@Composable
fun StatsPage() {
    // The value is read and discarded, so the page's composition reads Store.version; if that
    // value is Compose state, any change to it recomposes the whole page.
    Store.version
    val today = LocalDate.now()
    // The offsets run 6 down to 0, so the list is ordered oldest first with today last; every week
    // grid and the chart draw their columns in this order.
    val days = (6 downTo 0).map { today.minusDays(it.toLong()) }
    // Matches the ISO day-of-week number (Monday 1 through Sunday 7) against the first element of
    // each PrayerAlarm.dayNames pair and keeps the first three characters of its name; first
    // throws if no entry matches.
    fun dayName(d: LocalDate) = PrayerAlarm.dayNames.first { it.first == d.dayOfWeek.value }.second.take(3)
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Hint("stats", "📊", "تقدّمك في الصلاة والأذكار والختمة والتسبيح. علّم ✓ بعد كل صلاة، وأتمّ الأذكار، لتكتمل الصورة.")
        val ctx = LocalContext.current
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Any failure while building or sharing the image is caught so the tap cannot crash
            // the page; a short message tells the user the share did not go through.
            Action("↗ مشاركة صورة الإحصائيات", Modifier.weight(1f)) { runCatching { Stats.share(ctx) }.onFailure { Toast.makeText(ctx, "تعذّرت مشاركة صورة الإحصائيات", Toast.LENGTH_SHORT).show() } }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Big("🔥", Stats.prayerStreak().toString(), "أيام متتالية بالصلوات الخمس", Modifier.weight(1f))
            // Data.week() is split into its two parts and shown as the first over the second.
            val (w, p) = Data.week()
            Big("🕌", "$w/$p", "صلوات آخر 7 أيام", Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Multiplying before dividing keeps the integer percentage from collapsing to zero;
            // for example, page 150 of 600 gives 25, and page 151 still gives 25 because the
            // division truncates. The khatma count is appended only when it is above zero.
            Big("📗", "${(Data.khatmaPage * 100 / Data.PAGES)}٪", "من ختمتك" + if (Data.khatmaCount > 0) " · ختمات: ${Data.khatmaCount}" else "", Modifier.weight(1f))
            // Adds up the count in each (date, count) pair over the last seven days.
            val tw = Data.tasbihHistory(7).sumOf { it.second }
            Big("📿", tw.toString(), "تسبيحة هذا الأسبوع", Modifier.weight(1f))
        }

        // 7-day bar chart of completed prayers (out of 5)
        Panel(pad = 14.dp) {
            Title("الصلوات هذا الأسبوع")
            Row(Modifier.fillMaxWidth().height(120.dp).padding(top = 10.dp), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Bottom) {
                days.forEach { d ->
                    val n = Stats.prayedOn(d)
                    Column(Modifier.weight(1f).fillMaxHeight(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Bottom) {
                        Text(n.toString(), fontSize = 11.sp, color = if (n == 5) P.gold else P.muted)
                        // Each completed prayer adds 14dp, so five prayers give a 70dp bar inside
                        // the 120dp row. Zero is raised to 3dp so an empty day still shows a stub.
                        // Bars are gold at five prayers, solid accent for today and
                        // half-transparent accent otherwise.
                        Box(Modifier.width(20.dp).height((n * 14).coerceAtLeast(3).dp).clip(RoundedCornerShape(5.dp)).background(if (n == 5) P.gold else if (d == today) P.accent else P.accent.copy(alpha = 0.5f)))
                        Spacer(Modifier.height(4.dp))
                        Text(dayName(d), fontSize = 10.sp, color = if (d == today) P.ink else P.muted, textAlign = TextAlign.Center)
                    }
                }
            }
        }

        // Tasbih counts over the last 7 days
        Panel(pad = 14.dp) {
            Title("تسبيحة هذا الأسبوع")
            // One row per pair, in the order tasbihHistory returns them.
            Data.tasbihHistory(7).forEach { (d, c) ->
                Row(Modifier.fillMaxWidth().padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(dayName(d), color = P.muted, fontSize = 12.sp, modifier = Modifier.width(80.dp))
                    Text(c.toString(), color = P.ink, fontSize = 14.sp)
                }
            }
        }

        // Sunnah / qiyam week grid
        Panel(pad = 14.dp) {
            Title("السنن هذا الأسبوع")
            listOf("rawatib" to "الرواتب", "witr" to "الوتر", "duha" to "الضحى", "qiyam" to "القيام").forEach { (k, label) ->
                Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(label, color = P.ink, fontSize = 14.sp, modifier = Modifier.width(80.dp))
                    days.forEach { d ->
                        val v = if (k == "rawatib") Stats.rawatibOn(d) else if (Data.extra(d, k)) 1 else 0
                        // Rawatib is a count from Stats.rawatibOn and counts as full only at 4.
                        // The other keys are yes/no flags from Data.extra mapped to 1 or 0, so
                        // they are full at 1.
                        val full = if (k == "rawatib") v == 4 else v == 1
                        // Full cells are gold. Other cells are accent if the value is above zero
                        // and line-coloured at zero, both at 60% alpha.
                        Box(Modifier.weight(1f).padding(horizontal = 2.dp).height(22.dp).clip(RoundedCornerShape(6.dp)).background(if (full) P.gold else (if (v > 0) P.accent else P.line).copy(alpha = 0.6f)), contentAlignment = Alignment.Center) {
                            // A rawatib cell shows its number whenever it is above zero, so a full
                            // rawatib day shows 4 rather than a tick; the other rows show a tick
                            // only when full.
                            if (k == "rawatib" && v > 0) Text(v.toString(), color = P.onAccent, fontSize = 10.sp)
                            else if (full) Text("✓", color = P.onAccent, fontSize = 11.sp)
                        }
                    }
                }
            }
            Sub("علّمها من صفحة كل صلاة (اضغط على الصلاة في الرئيسية).", Modifier.padding(top = 8.dp), 11.sp)
        }

        // Fasting
        Panel(pad = 14.dp) {
            Title("صيامي")
            val fasted = Data.extra(today, "fast")
            // The tap stores the opposite of the value read in this composition for today's "fast"
            // flag, so each tap toggles it.
            Text(if (fasted) "✓ صمت اليوم، تقبّل الله" else "صمت اليوم؟ اضغط هنا",
                color = if (fasted) P.onAccent else P.accent, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp).clip(L.shape(14.dp)).background(if (fasted) P.accent else P.card).border(1.dp, P.accent, L.shape(14.dp)).clickable { Data.setExtra(today, "fast", !fasted) }.padding(vertical = 12.dp))
            Sub("هذا الشهر الهجري: ${Stats.fastsThisMonth()} يومًا · هذا العام: ${Stats.fastsThisYear()} يومًا", Modifier.padding(top = 8.dp))
            // The line under the card appears only when isFastingEve returns a non-null value for
            // today.
            Data.isFastingEve(today)?.let { Sub("غدًا: $it", color = P.gold, size = 12.sp) }
        }

        // Adhkar week
        Panel(pad = 14.dp) {
            Title("أذكار هذا الأسبوع")
            listOf("morning" to "الصباح", "evening" to "المساء", "sleep" to "النوم", "prayer" to "بعد الصلاة").forEach { (id, label) ->
                Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(label, color = P.ink, fontSize = 14.sp, modifier = Modifier.width(80.dp))
                    days.forEach { d ->
                        val done = Stats.colDoneOn(id, d)
                        // Each cell is filled and ticked only when Stats.colDoneOn reports that
                        // adhkar set as done on that date.
                        Box(Modifier.weight(1f).padding(horizontal = 2.dp).height(22.dp).clip(RoundedCornerShape(6.dp)).background(if (done) P.accent else P.line.copy(alpha = 0.6f)), contentAlignment = Alignment.Center) {
                            if (done) Text("✓", color = P.onAccent, fontSize = 11.sp)
                        }
                    }
                }
            }
            // day names header
            Row(Modifier.fillMaxWidth().padding(top = 4.dp), verticalAlignment = Alignment.Top) {
                // The 80dp gap matches the label width of the grid rows, so each day name sits
                // under its own column.
                Spacer(Modifier.width(80.dp))
                days.forEach { d -> Text(dayName(d), color = P.muted, fontSize = 9.sp, textAlign = TextAlign.Center, modifier = Modifier.weight(1f)) }
            }
        }
    }
}

/**
 * Summary tile used in pairs. Each tile takes weight 1f in its row, so two tiles split the width
 * equally; each shows an icon, a large value and a small label underneath.
 */
@Composable
private fun Big(icon: String, value: String, label: String, modifier: Modifier) {
    Panel(modifier, 14.dp, P.card) {
        Glyph(icon, P.accent, 24.dp)
        Text(value, color = P.ink, fontSize = 26.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 4.dp))
        Sub(label, size = 12.sp)
    }
}
