/*
 * Builds the daily-planning screens: a five-tab grid that switches between tasks, habits, focus,
 * khatma and notes, plus the task list, notes list and focus timer. Nav.daily holds the selected
 * tab, and each list reads Store.version before it fetches from Store. User actions call Store or
 * Alerts directly and never change the lists themselves, so new rows appear only on the next
 * composition. Text the user is typing and the selected prayer are kept in rememberSaveable.
 * Dialog and menu open flags use plain remember.
 */
package com.privaria.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.delay

/* ─────────────────────────────── المهام ─────────────────────────────── */

@Composable
fun TasksScreen() {
    Column(Modifier.fillMaxSize()) {
        Box(Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
            // Tab ids are the indexes "0" to "4" as strings. The click handler turns the id back
            // into an Int with toInt, so Nav.daily always gets 0 to 4 from this grid.
            TabGrid(
                listOf("✅" to "المهام", "🔁" to "العادات", "🎯" to "التركيز", "📖" to "الختمة", "📝" to "ملاحظات").mapIndexed { i, (ic, t) -> Triple(i.toString(), ic, t) },
                Nav.daily.toString(), 5) { Nav.daily = it.toInt() }
        }
        // Every value other than 1 to 4 falls to the task list, including 0 and any out-of-range
        // index.
        when (Nav.daily) {
            1 -> HabitsList()
            2 -> FocusScreen()
            3 -> KhatmaPage()
            4 -> NotesList()
            else -> TaskList()
        }
    }
}

@Composable
private fun TaskList() {
    // The value is unused and reading it is the only effect. If version is observable state, a
    // change to it reruns this function, and the task list below is fetched from Store again.
    Store.version
    var text  by rememberSaveable { mutableStateOf("") }
    // The prayer is kept by its enum name, a String, so rememberSaveable can store it. It comes
    // from Prayer.name in the picker, so valueOf on it finds a match.
    var after by rememberSaveable { mutableStateOf<String?>(null) }   // مرتبطة بصلاة (اختياري)
    // Decides whether the completed tasks are listed or collapsed behind their header. Being
    // saveable, it survives recreation.
    val done = rememberSaveable { mutableStateOf(false) }
    val tasks = Store.tasks()
    val todo = tasks.filter { !it.done }
    val doneList = tasks.filter { it.done }

    // The add button and the Enter key share this one path. Blank input is ignored, the text is
    // trimmed, and the field is cleared afterwards. The chosen prayer stays selected for the next
    // task.
    fun add() {
        if (text.isNotBlank()) {
            Store.addTask(text.trim(), after?.let { Prayer.valueOf(it) })
            text = ""
        }
    }

    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item {
            Column {
                Heading("✅", "المهام")
                Sub("رتّب يومك بالأفعال — ثم اربطها بوقت الصلاة")
            }
        }

        // إضافة سريعة: المهمة + ربطها (اختياري) بصلاة
        item {
            Card {
                // Enter is handled only on KeyDown and consumed by returning true, so it does not
                // reach the field as a newline. Other keys return false and pass through.
                OutlinedTextField(value = text, onValueChange = { text = it },
                    label = { Text("ماذا عليك أن تفعل؟", color = P.muted) }, singleLine = true,
                    modifier = Modifier.fillMaxWidth().onKeyEvent { e ->
                        if (e.type == KeyEventType.KeyDown && e.key == Key.Enter) { add(); true } else false
                    }, colors = TextFieldDefaults.colors())
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                    // The picker and the button split the row 70/30 by weight, with the fixed 8dp
                    // spacer between them.
                    Box(Modifier.weight(0.7f)) {
                        PrayerPicker(after, "بعد: لا شيء (مهمة عادية)", onAny = { after = null }) { after = it.name }
                    }
                    Spacer(Modifier.width(8.dp))
                    // The enabled check matches add's blank check, so the button cannot fire when
                    // add would do nothing.
                    Button(
                        onClick = { add() },
                        enabled = text.isNotBlank(),
                        colors = ButtonDefaults.buttonColors(containerColor = P.accent, contentColor = P.onAccent),
                        modifier = Modifier.weight(0.3f).height(48.dp),
                    ) {
                        Text("إضافة")
                    }
                }
                Hint("اختر «بعد: ___» لجعلها مهمة مرتبطة بوقت صلاة، أو اتركه لمهمة عامة.")
            }
        }

        if (todo.isEmpty()) {
            item {
                // fillParentMaxWidth sizes the box to the list's width, so the hint is centred
                // across the screen rather than within its own text.
                Box(Modifier.fillParentMaxWidth(), Alignment.Center) {
                    Hint("لا مهام عليك حالياً — أضف أول شيء تريد إنجازه")
                }
            }
        }

        // Items are keyed by id, so rows keep their state when tasks move between lists.
        // LazyColumn requires these keys to be unique.
        items(todo, key = { it.id }) { task ->
            TaskRow(task)
        }

        if (doneList.isNotEmpty()) {
            item {
                // Tapping the header flips the saved flag. The arrow shows ▾ when expanded and ◂
                // when collapsed, and the count comes from doneList.size, for example "مكتملة
                // (3)".
                Row(Modifier.fillMaxWidth().clickable { done.value = !done.value }.padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Text(if (done.value) "▾" else "◂", color = P.muted, fontSize = 22.sp)
                    Spacer(Modifier.width(8.dp))
                    Text("مكتملة (${doneList.size})", color = P.muted, fontSize = 14.sp)
                }
            }
            if (done.value) {
                items(doneList, key = { it.id }) { task ->
                    TaskRow(task)
                }
            }
        }
    }
}

@Composable
private fun TaskRow(t: Store.Task) {
    // A tap anywhere on the row toggles the task's done state through Store.
    Row(
        Modifier.fillMaxWidth().clip(L.shape(14.dp)).background(P.surface).border(1.dp, P.line, L.shape(14.dp))
            .clickable { Store.toggleTask(t.id) }.padding(horizontal = 12.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // مربع الإنجاز
        Box(
            Modifier.size(22.dp).clip(L.shape(6.dp)).background(if (t.done) P.accent else P.surface)
                .border(2.dp, if (t.done) P.accent else P.muted, L.shape(6.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // The check mark is drawn only for done tasks. Otherwise the box is an empty outlined
            // square.
            if (t.done) Text("✓", color = P.onAccent, fontWeight = FontWeight.Bold, fontSize = 14.sp)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(t.text, color = if (t.done) P.muted else P.ink, fontSize = 15.sp,
                textDecoration = if (t.done) TextDecoration.LineThrough else null)
            // The prayer line appears only when the task is tied to a prayer.
            t.after?.let { Sub("بعد ${it.ar}", size = 12.sp, color = P.gold) }
        }
        // The ✕ has its own clickable, so a tap on it deletes the task instead of toggling it.
        Text("✕", color = P.muted, fontSize = 15.sp,
            modifier = Modifier.clip(L.shape(8.dp)).clickable { Store.deleteTask(t.id) }.padding(horizontal = 8.dp, vertical = 2.dp))
    }
}

/* ─────────────────────────────── الملاحظات ─────────────────────────────── */

@Composable
private fun NotesList() {
    Store.version
    // editing and adding are plain remember state, so an open dialog is not restored after
    // recreation.
    var editing by remember { mutableStateOf<Store.Note?>(null) }
    var adding by remember { mutableStateOf(false) }
    val notes = Store.notes()
    // The formatter is built once per composition site with an Arabic locale, rather than on every
    // recomposition.
    val fmt = remember { SimpleDateFormat("d MMM · h:mm a", Locale("ar")) }

    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item {
            Column {
                Heading("📝", "ملاحظاتي")
                Sub("أفكار وخواطر وما تريد حفظه")
            }
        }

        item {
            Button(
                onClick = { adding = true },
                colors = ButtonDefaults.buttonColors(containerColor = P.accent, contentColor = P.onAccent),
                modifier = Modifier.fillMaxWidth().height(48.dp),
            ) {
                Text("＋ ملاحظة جديدة")
            }
        }

        if (notes.isEmpty()) {
            item {
                Box(Modifier.fillParentMaxWidth(), Alignment.Center) {
                    Hint("لا ملاحظات بعد — اكتب أول ما يخطر ببالك")
                }
            }
        }

        items(notes, key = { it.id }) { n ->
            Card(Modifier.clickable { editing = n }) {
                Row(verticalAlignment = Alignment.Top) {
                    Text(n.text, color = P.ink, fontSize = 15.sp,
                        modifier = Modifier.weight(1f))
                    Text("✕", color = P.muted, fontSize = 16.sp,
                        modifier = Modifier.clip(L.shape(8.dp)).clickable { Store.deleteNote(n.id) }
                            .padding(horizontal = 8.dp, vertical = 2.dp))
                }
                // n.at is read as epoch milliseconds.
                Sub(fmt.format(java.util.Date(n.at)), size = 11.sp, color = P.gold)
            }
        }
    }

    // إضافة / تعديل
    val target = editing
    // editing was copied into target above so the null check holds inside the lambdas. One dialog
    // serves both modes: a new note when adding is set and target is null, an edit when target is
    // set.
    if (adding || target != null) {
        // Keyed on target, so opening a different note resets the field to that note's text. A new
        // note starts empty.
        var body by remember(target) { mutableStateOf(target?.text ?: "") }
        // Clears both flags, so whichever mode opened the dialog, it closes.
        fun close() { adding = false; editing = null }
        // Save with a blank body writes nothing but still closes. A null target id tells
        // Store.saveNote to create a note rather than update one.
        AlertDialog(
            onDismissRequest = { close() },
            title = { Text(if (target == null) "ملاحظة جديدة" else "تعديل الملاحظة", color = P.ink) },
            text = {
                OutlinedTextField(value = body, onValueChange = { body = it }, modifier = Modifier.fillMaxWidth())
            },
            confirmButton = {
                TextButton(onClick = {
                    if (body.isNotBlank()) Store.saveNote(target?.id, body.trim())
                    close()
                }) { Text("حفظ") }
            },
            dismissButton = {
                Row {
                    // Delete is shown only when editing an existing note, because a new note has
                    // no id to delete.
                    if (target != null) TextButton(onClick = { Store.deleteNote(target.id); close() }) { Text("حذف") }
                    TextButton(onClick = { close() }) { Text("إغلاق") }
                }
            },
            containerColor = P.surface,
        )
    }
}

@Composable
private fun Heading(icon: String, title: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Glyph(icon, P.accent, 24.dp)
        Title(title, Modifier.padding(start = 8.dp))
    }
}

@Composable
private fun Card(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) =
    Panel(modifier, 14.dp, P.surface, content)

/** A prayer chosen from a menu; [anyLabel] stands for none. */
@Composable
private fun PrayerPicker(selected: String?, anyLabel: String, onAny: () -> Unit, onPick: (Prayer) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Box {
        // The label shows the chosen prayer as "بعد <name>" and falls back to anyLabel when
        // nothing is chosen. The second argument marks the choice as active only when a prayer is
        // set.
        Choice(selected?.let { "بعد ${Prayer.valueOf(it).ar}" } ?: anyLabel, selected != null) { open = true }
        DropdownMenu(open, { open = false }) {
            DropdownMenuItem({ Text(anyLabel) }, { open = false; onAny() })
            // Only prayers with alertable set are offered. The menu closes before each callback
            // runs.
            Prayer.entries.filter { it.alertable }.forEach { p ->
                DropdownMenuItem({ Text(p.ar) }, { open = false; onPick(p) })
            }
        }
    }
}

/* ─────────────────────────────── التركيز ─────────────────────────────── */

@Composable
fun FocusScreen() {
    Store.version
    val ctx = LocalContext.current
    // The title field starts from Store.focusTitle once. After that, edits stay local until a
    // session starts.
    var title by rememberSaveable { mutableStateOf(Store.focusTitle) }
    // now drives the countdown. It is advanced only by the effect below.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    val end = Store.focusEnd
    // Ticks once a second while a session runs.
    LaunchedEffect(end) { while (end > System.currentTimeMillis()) { now = System.currentTimeMillis(); delay(1000) } }
    // The pair is destructured as today's session count and total minutes.
    val (sessions, minutes) = Store.focusToday()
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Heading("🎯", "التركيز")
        Card {
            // The screen shows the countdown while end is ahead of now, and shows the setup form
            // otherwise.
            if (end > now) {
                // Whole seconds left, formatted as minutes:seconds. For example, 125,400 ms left
                // gives 125 seconds and shows "2:05".
                val left = (end - now) / 1000
                // During a running session the heading shows Store.focusTitle, not the local title
                // field, or "استراحة" for a break.
                Sub(if (Store.focusIsBreak) "استراحة" else Store.focusTitle)
                GText("${left / 60}:${(left % 60).toString().padStart(2, '0')}", color = P.ink,
                    fontSize = 40.sp, fontWeight = FontWeight.Bold)
                Action("إيقاف", Modifier.fillMaxWidth(), primary = false) { Alerts.stopFocus(ctx) }
            } else {
                OutlinedTextField(title, { title = it }, Modifier.fillMaxWidth(), singleLine = true)
                // Options are keyed by the minute count as text, and the selection is parsed back
                // with toInt into Store.focusMinutes.
                PickOne(listOf(15, 25, 45, 60).map { "$it" to "$it دقيقة" }, "${Store.focusMinutes}", "", 4) {
                    Store.focusMinutes = it.toInt()
                }
                Action("ابدأ", Modifier.fillMaxWidth().padding(top = 8.dp)) {
                    // The title is trimmed before the session starts. The minute count comes from
                    // Store, not from local state.
                    Alerts.startFocus(ctx, Store.focusMinutes, false, title.trim())
                }
            }
        }
        Sub("اليوم: ${Quran.digits(sessions)} · ${Quran.digits(minutes)} دقيقة")
        SettingRow("إيقاف الجلسة عند الأذان", null) {
            // The switch reads and writes Data.focusStopsAtAdhan directly, with no local state.
            Switch(Data.focusStopsAtAdhan, { Data.focusStopsAtAdhan = it })
        }
    }
}
