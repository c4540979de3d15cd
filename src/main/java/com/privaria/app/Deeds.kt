/*
 * Three Compose screens read and write shared objects and redraw from what those objects return on
 * each composition. The charity page shows counts from Sadaqa, lets the user pick a daily reminder
 * time, lists entries with delete buttons, and adds new ones through a dialog. The goals page
 * shows progress bars for the goals the user has chosen and a toggle list for choosing them. The
 * prayer guide shows one section at a time, picked by index from a row of chips, with numbered
 * steps. Reminder changes always go through Alerts.reschedule after the stored value is updated.
 */
package com.privaria.app

import android.app.TimePickerDialog
import android.text.format.DateFormat
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** صدقاتي: سجل مستقل — مالاً كان أو طعاماً أو معروفاً، المبلغ اختياري. */
@Composable
fun SadaqaPage() {
    val v = Store.version
    val ctx = LocalContext.current
    var adding by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Hint("sadaqa", "💰",
            "سجّل كل صدقة ولو قليلة: مالًا أو طعامًا أو معروفًا. المبلغ اختياري، ويبقى السجل على هاتفك فقط. «كل معروف صدقة».")
        // إحصاءات
        Panel(Modifier, 14.dp, P.card) {
            Sub("مجموع ما سجّلته")
            Text("${Sadaqa.all().size}", color = P.gold, fontWeight = FontWeight.Bold, fontSize = 22.sp)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Panel(Modifier.weight(1f), 12.dp, P.surface) {
                Text("اليوم", color = P.muted, fontSize = 10.sp)
                // todayCount() is called twice here, once for the digit and once for the colour.
                // The number turns gold once there is at least one entry today and stays
                // ink-coloured at zero. The weekly panel below follows the same rule.
                Text("${Sadaqa.todayCount()}", color = if (Sadaqa.todayCount() > 0) P.gold else P.ink, fontWeight = FontWeight.Bold, fontSize = 22.sp)
            }
            Panel(Modifier.weight(1f), 12.dp, P.surface) {
                Text("هذا الأسبوع", color = P.muted, fontSize = 10.sp)
                Text("${Sadaqa.weekCount()}", color = if (Sadaqa.weekCount() > 0) P.gold else P.ink, fontWeight = FontWeight.Bold, fontSize = 22.sp)
            }
        }
        Action("+ تصدّقت اليوم", Modifier.fillMaxWidth()) { adding = true }

        // التذكير اليومي
        Panel(pad = 14.dp) {
            Title("التذكير بالصدقة")
            Wrap(Modifier.padding(top = 6.dp), spacing = 6.dp) {
                // Each setting is written before Alerts.reschedule(ctx) runs, so the reschedule
                // sees the new value. Any value above zero counts as on, but this button only ever
                // writes 1.
                Choice("إيقاف", Sadaqa.remind == 0) { Sadaqa.remind = 0; Alerts.reschedule(ctx) }
                Choice("تذكير يومي", Sadaqa.remind > 0) { Sadaqa.remind = 1; Alerts.reschedule(ctx) }
            }
            if (Sadaqa.remind > 0) Row(
                modifier = Modifier.padding(top = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically
            ) {
                Sub("وقته:")
                Choice("⏰ ${Alerts.timeText(Sadaqa.remindAt)}", selected = true) {
                    // remindAt holds minutes since midnight. Picking 20:30 stores 20*60+30 = 1230.
                    // The dialog then opens at 1230/60 = 20 and 1230%60 = 30. The clock format
                    // follows the device's 24-hour setting.
                    TimePickerDialog(ctx, { _, h, m -> Sadaqa.remindAt = h * 60 + m; Alerts.reschedule(ctx) },
                        Sadaqa.remindAt / 60, Sadaqa.remindAt % 60, DateFormat.is24HourFormat(ctx)).show()
                }
            }
        }

        // Only the first 60 entries are drawn, while the total panel above counts every entry. The
        // heading is skipped when the log is empty.
        val list = Sadaqa.all()
        if (list.isNotEmpty()) Title("سجلّك")
        for (e in list.take(60)) {
            Row(
                Modifier.fillMaxWidth().clip(L.shape(12.dp)).background(P.surface)
                    .padding(start = 12.dp, end = 4.dp, top = 8.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f)) {
                    // Blank parts are dropped before joining. Amount "50" with note "طعام" gives
                    // "50 · طعام", and amount "50" with an empty note gives just "50". When both
                    // are blank the row falls back to the word "صدقة".
                    val what = listOf(e.amount, e.note).filter { it.isNotBlank() }.joinToString(" · ")
                    Text(what.ifBlank { "صدقة" }, color = P.ink, fontSize = 15.sp)
                    // LocalDate.parse expects ISO yyyy-MM-dd and throws DateTimeParseException
                    // otherwise. The same date is shown twice: as a Hijri day and month, then as
                    // the Gregorian day/month.
                    val d = java.time.LocalDate.parse(e.date); val h = Data.hijri(d)
                    Sub("${DayInfo.dayName(d)} ${h.day} ${h.monthName} · ${d.dayOfMonth}/${d.monthValue}", size = 12.sp)
                }
                // Tapping the cross deletes the entry by id at once, with no confirmation step.
                Text("✕",
                    Modifier.clip(L.shape(8.dp)).clickable { Sadaqa.delete(e.id) }.padding(10.dp),
                    color = P.muted, fontSize = 15.sp)
            }
        }
    }
    if (adding) {
        // Both fields are remembered inside the `if (adding)` block. They leave composition when
        // the dialog closes, so each new dialog opens with empty fields.
        var amount by remember { mutableStateOf("") }
        var note by remember { mutableStateOf("") }
        AlertDialog(onDismissRequest = { adding = false },
            title = { Text("تسجيل صدقة") },
            text = { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The amount is free text capped at 30 characters and the note at 80. Extra typed
                // characters are cut off rather than rejected.
                OutlinedTextField(amount, { amount = it.take(30) }, modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("المبلغ (اختياري)") }, singleLine = true)
                OutlinedTextField(note, { note = it.take(80) }, modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("لأي شيء / وجهتها (اختياري)") }, singleLine = true)
            } },
            confirmButton = { TextButton(onClick = { Sadaqa.add(amount, note); adding = false }) { Text("حفظ") } },
            dismissButton = { TextButton(onClick = { adding = false }) { Text("إلغاء") } },
            containerColor = P.surface)
    }
}

/** أهدافي الأسبوعية: تُختار يدوياً وتُحسب من سجلّاتك تلقائياً. */
@Composable
fun GoalsPage() {
    val v = Store.version
    var editing by remember { mutableStateOf(false) }
    // The week begins at weekStart(). The header shows that day through weekStart+6, a 7-day span,
    // for example 6/7 to 12/7.
    val start = Goals.weekStart()
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Hint("goals", "🎯",
            "اختر أهدافك للأسبوع (من السبت إلى الجمعة). يُحسب تقدّمك وحده مما تسجّله: ✓ الصلوات والسنن والصيام في صفحة كل صلاة، والأذكار، والورد، وصدقاتي.")
        // The goals are filtered from Goals.all, so they appear in that list's order, not the
        // order they were chosen in. Ids in chosen with no matching goal are ignored.
        val chosen = Goals.all.filter { it.id in Goals.chosen }
        val done = chosen.count { Goals.progress(it) >= it.target }
        Panel(Modifier, 14.dp, P.card) {
            Sub("هذا الأسبوع: من ${start.dayOfMonth}/${start.monthValue} إلى ${start.plusDays(6).dayOfMonth}/${start.plusDays(6).monthValue}", size = 12.sp)
            // Gold needs both conditions. Without the isNotEmpty check, an empty selection would
            // give done == size as 0 == 0 and show gold.
            Text(if (chosen.isEmpty()) "لم تختر أهدافًا بعد" else "أتممت $done من ${chosen.size}",
                color = if (done == chosen.size && chosen.isNotEmpty()) P.gold else P.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        }
        for (g in chosen) {
            // progress(g, 1) supplies the figure shown below as last week's count. progress(g)
            // supplies the current one.
            val cur = Goals.progress(g); val last = Goals.progress(g, 1)
            // The fill fraction is clamped to 0..1. Progress 3 of a target of 5 fills 0.6 of the
            // bar, and 7 of 5 fills it fully instead of overflowing.
            val frac = (cur.toFloat() / g.target).coerceIn(0f, 1f)
            Column(
                Modifier.fillMaxWidth().clip(L.shape(14.dp)).background(P.surface)
                    .border(1.dp, if (cur >= g.target) P.gold.copy(0.6f) else P.line, L.shape(14.dp)).padding(12.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Glyph(g.icon, if (cur >= g.target) P.gold else P.accent, 22.dp)
                    Text(g.name, Modifier.weight(1f).padding(horizontal = 8.dp), color = P.ink, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                    Text(if (cur >= g.target) "✓ $cur/${g.target}" else "$cur/${g.target}",
                        color = if (cur >= g.target) P.gold else P.muted, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                }
                // The outer box is the full-width grey track. The inner box fills frac of its
                // width and turns gold once the target is met.
                Box(Modifier.fillMaxWidth().padding(top = 8.dp).height(6.dp).clip(RoundedCornerShape(3.dp)).background(P.line)) {
                    Box(Modifier.fillMaxWidth(frac).height(6.dp).clip(RoundedCornerShape(3.dp))
                        .background(if (cur >= g.target) P.gold else P.accent))
                }
                Sub("الأسبوع الماضي: $last/${g.target}", Modifier.padding(top = 4.dp), size = 11.sp)
            }
        }
        // The same button opens and closes the chooser. Its label reads "تم" and it takes the
        // primary style while editing.
        Action(if (editing) "تم" else "اختر أهدافك", Modifier.fillMaxWidth(), primary = editing) { editing = !editing }
        if (editing) {
            for (g in Goals.all) {
                // `on` is read when the row is composed. Both the row click and the switch
                // reassign Goals.chosen as a whole new collection, adding or removing this id,
                // rather than changing it in place.
                val on = g.id in Goals.chosen
                Row(
                    Modifier.fillMaxWidth().clip(L.shape(12.dp))
                        .background(if (on) P.accent.copy(0.1f) else P.surface)
                        .clickable { Goals.chosen = if (on) Goals.chosen - g.id else Goals.chosen + g.id }
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Glyph(g.icon, P.accent, 20.dp)
                    Text(g.name, Modifier.weight(1f).padding(horizontal = 8.dp), color = P.ink, fontSize = 15.sp)
                    Switch(on, { Goals.chosen = if (it) Goals.chosen + g.id else Goals.chosen - g.id })
                }
            }
        }
    }
}

/** دليل الصلاة: أقسام، ولكل قسم خطوات مرقّمة مع الذكر والمصدر. */
@Composable
fun SalahGuidePage() {
    val v = Store.version
    var part by remember { mutableIntStateOf(0) }
    val p = SalahGuide.parts[part]
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Wrap(spacing = 6.dp) {
            // Each chip stores its own index, so tapping one swaps the whole step list below.
            SalahGuide.parts.forEachIndexed { i, x -> Choice(x.name, part == i) { part = i } }
        }
        Sub(p.intro, size = 13.sp)
        // Steps are numbered from 1 by their position in the list, not by any field of the step.
        for ((i, s) in p.steps.withIndex()) {
            Row(Modifier.fillMaxWidth().clip(L.shape(14.dp)).background(P.surface).padding(12.dp),
                verticalAlignment = Alignment.Top) {
                Box(Modifier.padding(end = 10.dp).clip(RoundedCornerShape(50)).background(P.accent.copy(0.15f))
                    .padding(horizontal = 10.dp, vertical = 4.dp)) {
                    Text("${i + 1}", color = P.accent, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                }
                Column(Modifier.weight(1f)) {
                    Text(s.title, color = P.ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    // Font size and line height are both multiplied by textScale, so their ratio
                    // stays fixed. A scale of 1.2 gives 18sp text on 28.8sp lines.
                    Text(s.text, color = P.ink, fontSize = (15 * Data.textScale).sp, lineHeight = (24 * Data.textScale).sp,
                        modifier = Modifier.padding(top = 2.dp))
                    // The remembrance text gets its own tinted box in the naskh font, and only
                    // when it is not blank. The source line below follows the same rule.
                    if (s.zikr.isNotBlank()) Text(s.zikr,
                        color = P.ink, fontSize = (16 * Data.textScale).sp, fontFamily = Fonts.naskh,
                        lineHeight = (28 * Data.textScale).sp,
                        modifier = Modifier.padding(top = 6.dp).fillMaxWidth()
                            .clip(L.shape(10.dp)).background(P.accent.copy(0.08f)).padding(10.dp))
                    if (s.src.isNotBlank()) Sub(s.src, Modifier.padding(top = 4.dp), size = 11.sp)
                }
            }
        }
    }
}
