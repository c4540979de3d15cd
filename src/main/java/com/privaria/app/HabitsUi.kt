/*
 * Draws two Compose screens over the shared `Data` store: a daily habit checklist and a tracker
 * for reading through the Quran page by page. Each screen reads `Store.version`, then pulls its
 * figures from `Data` and writes user actions straight back through `Data` setters and calls.
 * Dialogs are driven by local `remember` flags: setting a flag shows its `AlertDialog`, and each
 * of its buttons clears the flag again. Input held inside a dialog is remembered within the `if`
 * block that shows it, so it is dropped when the dialog closes and starts fresh on the next
 * opening. Reminder time changes are passed to `Alerts.reschedule` right after they are stored.
 */
package com.privaria.app

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ══════════════════════════════════════════
// 9. العادات اليومية — حافز على الاستمرار + إضافة/حذف
// ══════════════════════════════════════════
@Composable
fun HabitsList() {
    // The value is not used; the bare read is kept so this composable observes `Store.version` and
    // re-reads `Data` below.
    Store.version
    var adding by remember { mutableStateOf(false) }
    // Holds the habit whose delete dialog is open; null means no dialog is showing.
    var deleting by remember { mutableStateOf<Data.Habit?>(null) }
    val habits = Data.habits()
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { Hint("habits", "🌱", "ابنِ العادات الصغيرة وداوم عليها، فأحبّ الأعمال إلى الله أدومها وإن قلّت. سجّل ما فعلته اليوم كل يوم، وراقب تتبّعك لتشتاق وتحافظ على السلسلة. أضف عاداتك الخاصة بزر +، واحذف أي عادة بالضغط على اسمها مطوّلاً.") }
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Title("✅ عادات اليوم", Modifier.weight(1f))
                Action("+ جديدة", Modifier) { adding = true }
            }
        }
        // Keying rows by habit id keeps each row's identity stable when habits are added, deleted
        // or reordered.
        items(habits, key = { it.id }) { h ->
            val done = h.doneToday
            Panel(color = if (done) P.accent else P.line) {
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                    Text(if (done) "☑" else "☐", color = if (done) P.accent else P.muted, fontSize = 22.sp,
                        modifier = Modifier.combinedClickableSafe { Data.toggleHabit(h.id) })
                    Spacer(Modifier.width(10.dp))
                    Text(h.name, color = P.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                        maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f).padding(end = 8.dp))
                    Text("🔥 ${h.streak}", color = if (h.streak > 0) P.gold else P.muted, fontSize = 13.sp,
                        modifier = Modifier.combinedClickableSafe { deleting = h }.padding(4.dp))
                }
                Sub("أسبوع: ${h.week} · اختم السلسلة أسبوعيّاً بالأسطورة", Modifier.padding(top = 2.dp), 10.sp, P.muted)
            }
        }
        item { Sub("اضغط المربع لتسجيل الإنجاز· 🔥 عدد الأيام متتالية· اضغط علامة 🔥 لحذف العادة", Modifier.padding(top = 4.dp)) }
    }
    if (adding) {
        // Because this state lives inside the `if`, it starts empty every time the add dialog
        // opens.
        var name by remember { mutableStateOf("") }
        AlertDialog(onDismissRequest = { adding = false },
            confirmButton = { TextButton(onClick = { if (name.isNotBlank()) Data.addHabit(name.trim()); adding = false }) { Text("إضافة") } },
            dismissButton = { TextButton(onClick = { adding = false }) { Text("إلغاء") } },
            title = { Text("عادة جديدة") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                    OutlinedTextField(name, { name = it }, placeholder = { Text("اسم العادة") }, singleLine = true)
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                        listOf("الوتر", "السنن الرواتب", "الصيام").forEach { s ->
                            Choice(s, name == s) { name = s }
                        }
                    }
                }
            },
            containerColor = P.surface)
    }
    deleting?.let { h ->
        AlertDialog(onDismissRequest = { deleting = null },
            confirmButton = { TextButton(onClick = { Data.deleteHabit(h.id); deleting = null }) { Text("حذف") } },
            dismissButton = { TextButton(onClick = { deleting = null }) { Text("إلغاء") } },
            title = { Text("حذف «${h.name}»؟", color = P.ink) }, text = { Text("سيُحذف سجلّها نهائيّاً.") },
            containerColor = P.surface
        )
    }
}

// ══════════════════════════════════════════
// 10. تتبّع ختمة القرآن
// ══════════════════════════════════════════
@Composable
fun KhatmaPage() {
    Store.version
    val ctx = androidx.compose.ui.platform.LocalContext.current
    var custom by remember { mutableStateOf(false) }
    var askDays by remember { mutableStateOf(false) }
    val page = Data.khatmaPage
    val wird = Data.wirdToday()
    val read = Data.pagesToday()
    // `from` and `to` bound today's wird. With `page=50`, `read=3` and `wird=10`, `from` is 48 and
    // `to` is 57; both are clamped to the valid page range.
    val from = (page - read + 1).coerceAtLeast(1)
    val to = (page - read + wird).coerceAtMost(Data.PAGES)
    val end = Data.khatmaEnd()
    // Records the start date in ISO form only once, while it is still empty. Every logging action
    // below calls it first, so the first logged reading sets the date.
    fun startKhatma() { if (Data.khatmaStarted.isEmpty()) Data.khatmaStarted = java.time.LocalDate.now().toString() }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Hint("khatma2", "📗", "وردك هو نصيبك اليومي من ختمتك: عدد الصفحات التي تقرأها اليوم لتختم في الموعد الذي تختاره. اضغط «اقرأ وردك» (أو «وردي» في الصفحة الرئيسية) فتظهر صفحات وردك فقط من المصحف على خلفية سوداء، وتُحسب كل صفحة تقلبها. أو سجّل ما قرأته من مصحف ورقي بالأزرار.")

        // ورد اليوم من الختمة
        if (page < Data.PAGES) Panel(pad = 14.dp, color = P.accent.copy(alpha = 0.12f)) {
            Sub("ورد اليوم", color = P.gold, size = 12.sp)
            Text("من الصفحة $from إلى $to", color = P.ink, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            // Twenty pages count as one juz here, so a wird of 10 shows as "0.5". The read count
            // is capped at the wird so extra reading never shows more than the target.
            Sub("$wird صفحة (${java.lang.String.format("%.1f", wird / 20.0)} جزء) · قرأت منها ${read.coerceAtMost(wird)}" +
                if (read >= wird) " ✓ أتممت وردك، تقبّل الله" else "",
                color = if (read >= wird) P.accent else P.ink)
            Action(
                if (read >= wird) "📖 راجع ورد اليوم" else "📖 اقرأ وردك (${wird - read.coerceAtMost(wird)} صفحة)",
                Modifier.fillMaxWidth().padding(top = 8.dp),
            ) { Nav.wird = true }
        }

        Panel(color = P.card) {
            // A finished-reading count above zero switches to an ordinal title: a count of 2 shows
            // the third reading.
            Sub(if (Data.khatmaCount > 0) "الختمة ${Data.khatmaCount + 1}" else "ختمتك")
            // Page 0 means reading has not started.
            Text(if (page == 0) "لم تبدأ بعد" else "الصفحة $page · الجزء ${Data.juzOf(page)}",
                color = P.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(10.dp))
            Box(Modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(4.dp)).background(P.line)) {
                // The inner bar's width fraction is the current page over 604; for example, page
                // 302 fills half the track.
                Box(Modifier.fillMaxWidth(page / 604f).height(8.dp).clip(RoundedCornerShape(4.dp))
                    .background(if (page >= Data.PAGES) P.gold else P.accent))
            }
            // The percentage uses integer division, so it is floored. The finish date and days
            // left appear only while pages remain.
            Sub("${page * 100 / Data.PAGES}% · بقي ${Data.PAGES - page} صفحة" +
                if (page < Data.PAGES) " · تختم يوم ${end.dayOfMonth}/${end.monthValue} (بعد ${Data.daysLeft()} يومًا)" else "",
                Modifier.padding(top = 6.dp), size = 12.sp)
        }
        if (page >= Data.PAGES) {
            GText("ختمت القرآن، تقبّل الله منك 🌙", color = P.gold, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Action("ابدأ ختمة جديدة", Modifier.fillMaxWidth()) { Data.newKhatma() }
        } else {
            Sub("سجّل ما قرأت خارج وضع القراءة")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                Action("+1 صفحة", Modifier.weight(1f)) { startKhatma(); Data.khatmaPage = page + 1 }
                // Shown only while today's wird is unfinished; it jumps straight to the wird's
                // last page. With `page=50`, `read=3` and `wird=10` it sets 57, the same as `to`.
                if (read < wird) Action("+${wird - read} (باقي وردي)", Modifier.weight(1f)) { startKhatma(); Data.khatmaPage = wird - read + page }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Each juz adds twenty pages, matching the fraction shown in the wird panel.
                Action("+جزء", Modifier.weight(1f)) { startKhatma(); Data.khatmaPage = page + 20 }
                Action("رقم الصفحة…", Modifier.weight(1f)) { custom = true }
            }
        }

        // الموعد والورد اليومي
        Panel(pad = 14.dp) {
            Title("متى تختم؟")
            Sub("أتمّها خلال (من اليوم):", Modifier.padding(top = 6.dp))
            Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // The pairs are value and label, with 7 and 30 given word labels. The entry equal
                // to the current days left shows as selected, and choosing one calls `finishIn`
                // with its number.
                PickOne(listOf(3, 7, 10, 15, 20, 30, 40, 60, 90).map { it.toString() to when (it) { 7 -> "أسبوع"; 30 -> "شهر"; else -> "$it يومًا" } },
                    "${Data.daysLeft()}", "أختم في", modifier = Modifier.weight(1f)) { Data.finishIn(it.toInt()) }
                Choice("مدة أخرى…", false) { askDays = true }
            }
            Sub("أو اختر وردك اليومي بالصفحات:", Modifier.padding(top = 10.dp))
            // Sets the daily page count directly. The current wird selects the matching entry, and
            // 20 and 40 pages are labelled as one and two juz.
            PickOne(listOf(1, 2, 4, 5, 10, 20, 40).map { it.toString() to when (it) { 20 -> "جزء"; 40 -> "جزءان"; else -> "$it صفحات" } },
                "$wird", "الورد اليومي", 3, Modifier.padding(top = 6.dp)) { Data.setPagesPerDay(it.toInt()) }
            // تذكير يومي بالورد
            Sub("تذكير يومي بالورد", Modifier.padding(top = 10.dp))
            Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically) {
                val rm = Data.khatmaRemindAt
                // A negative minute value means the reminder is off.
                Choice(if (rm < 0) "متوقف" else "⏰ ${Alerts.timeText(rm)}", rm >= 0) {
                    // With no reminder set, the picker opens at 20:00 (1200 minutes). A stored 450
                    // opens at 7:30.
                    val h = if (rm >= 0) rm else 20 * 60
                    android.app.TimePickerDialog(ctx,
                        { _, hh, mm -> Data.khatmaRemindAt = hh * 60 + mm; Alerts.reschedule(ctx) },
                        h / 60, h % 60, android.text.format.DateFormat.is24HourFormat(ctx)).show()
                }
                Text(if (rm < 0) "اضغط لاختيار الوقت" else "اضغط لتغيير الوقت",
                    color = P.muted, fontSize = 12.sp, modifier = Modifier.weight(1f))
                if (rm >= 0) Choice("إيقاف", false) {
                    // Writes the -1 off value, then reschedules.
                    Data.khatmaRemindAt = -1; Alerts.reschedule(ctx)
                }
            }

            Text("البدء من الصفحة الأولى", color = P.muted, fontSize = 13.sp,
                modifier = Modifier.padding(top = 8.dp)
                    .clip(L.shape(8.dp)).combinedClickableSafe { Data.newKhatma() }.padding(6.dp))
        }
    }
    if (custom) {
        // Prefills the current page, or nothing before reading starts. It is reset on each opening
        // because the state lives inside the `if`.
        var text by remember { mutableStateOf(if (page > 0) "$page" else "") }
        AlertDialog(onDismissRequest = { custom = false },
            confirmButton = { TextButton(onClick = { text.toIntOrNull()?.let { startKhatma(); Data.khatmaPage = it }; custom = false }) { Text("حفظ") } },
            dismissButton = { TextButton(onClick = { custom = false }) { Text("إلغاء") } },
            title = { Text("رقم الصفحة") },
            text = { OutlinedTextField(text, { text = it.filter(Char::isDigit).take(3) }, placeholder = { Text("مثلاً 284") }, singleLine = true) },
            containerColor = P.surface)
    }
    if (askDays) {
        var text by remember { mutableStateOf(Data.daysLeft().toString()) }
        AlertDialog(onDismissRequest = { askDays = false },
            confirmButton = { TextButton(onClick = { text.toIntOrNull()?.let { if (it in 1..365) Data.finishIn(it) }; askDays = false }) { Text("تطبيق") } },
            dismissButton = { TextButton(onClick = { askDays = false }) { Text("إلغاء") } },
            title = { Text("أختم خلال كم يومًا؟") },
            text = { OutlinedTextField(text, { text = it.filter(Char::isDigit).take(3) }, placeholder = { Text("مثلاً 35") }, singleLine = true) },
            containerColor = P.surface)
}
}

// نقر فقط، بلا ضغط مطوّل أو مزدوج
@OptIn(ExperimentalFoundationApi::class)
private fun Modifier.combinedClickableSafe(onClick: () -> Unit): Modifier =
    combinedClickable(onClick = onClick)
