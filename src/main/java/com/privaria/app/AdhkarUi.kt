/*
 * Draws a screen of counters, each with a text, a daily target and today's count, all read from
 * Store, plus dialogs to add, edit and manage them. WirdList reads Store.version so that any store
 * change recomposes the screen. It keeps the selected entry's id in saveable state. Taps from the
 * big counter, its button and the volume key all go through one local tap function, which calls
 * Store.tap and plays haptics. Reaching a target moves the selection to the next unfinished entry
 * that has a target. A per-row menu edits, resets, reorders or deletes through Store, and
 * ZikrDialog passes new text and a target to Store.upsertZikr.
 */
package com.privaria.app

import android.content.Context
import android.os.Vibrator
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.max
import kotlin.math.min

@Composable
fun WirdList() {
    // Reading the version makes this recompose when the store changes.
    Store.version
    val ctx = LocalContext.current
    val list = Store.adhkar()
    // The first selection is the first entry not yet done, else the first entry, else 0L on an
    // empty list. rememberSaveable keeps the choice across configuration changes.
    var selected by rememberSaveable { mutableStateOf(list.firstOrNull { !it.done }?.id ?: list.firstOrNull()?.id ?: 0L) }

    // This is the single counting path for the circle, the button and the volume key, so haptics
    // and auto-advance behave the same for all three.
    fun tap(current: Store.Zikr?) {
        if (current == null) return

        // If Store.tap returns null, nothing else happens: no haptics and no change of selection.
        val after = Store.tap(current.id) ?: return

        // The check is equality, so it fires only on the tap that lands exactly on the target.
        // With target 33, going from 32 to 33 sets reached; further taps to 34 and beyond do not.
        // A target of 0 never triggers it.
        val reached = after.target > 0 && after.today == after.target

        Haptics.tap(ctx, reached)

        if (reached) {
            // The list is re-read after the tap, so the done flags here reflect the count that was
            // just added. Open-count entries (target 0) are never chosen.
            val next = Store.adhkar().firstOrNull { !it.done && it.target > 0 }

            if (next != null) selected = next.id
        }
    }

    var editing by remember { mutableStateOf<Store.Zikr?>(null) }
    var adding by remember { mutableStateOf(false) }
    var menu by remember { mutableStateOf<Store.Zikr?>(null) }

    // If the selected id no longer exists, for example after a delete, the first entry is shown
    // instead. current is null only when the list is empty.
    val current = list.find { it.id == selected } ?: list.firstOrNull()

    val vibrator = remember { ctx.getSystemService(Vibrator::class.java) }

    // The volume key counts a tap on the current zikr while this screen is shown.
    DisposableEffect(current?.id) {
        // The effect is keyed on the id, so changing the selection installs a new lambda. tap only
        // uses current.id to count, so a captured snapshot still counts on the right entry.
        Nav.volumeTap = { tap(current) }

        // The effect's disposal result comes from ClearVolumeTap, which runs when the id changes
        // or the screen leaves composition.
        ClearVolumeTap()
    }

    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item {
            Box(
                Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 8.dp),
                contentAlignment = Alignment.Center
            ) {
                Text("الأذكار والأوراد", color = P.ink, fontSize = 20.sp)
            }
        }

        item {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // The two sit apart at either end of the row; the button's label toggles between
                // opening and closing the add dialog.
                Sub("تثبيت عداد الذكر الحالي فوق لوحة الصلاة")

                Button2(
                    if (adding) "إغلاق" else "إضافة ذكر",
                    { adding = !adding },
                    Modifier.height(38.dp),
                    c = P.accent2,
                    fg = P.ink
                )
            }
        }

        // The large counter card appears only when there is at least one entry.
        if (current != null) {
            item {
                Section("العداد المعروض في لوحة الصلاة") {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        BoxWithConstraints(
                            Modifier
                                .size(92.dp)
                                .clip(CircleShape)
                                .background(P.surface2)
                                .clickable { tap(current) },
                            contentAlignment = Alignment.Center
                        ) {
                            if (current.target > 0) {
                                CircularProgressIndicator(
                                    progress = { (current.today.toFloat() / current.target).coerceIn(0f, 1f) },
                                    modifier = Modifier.fillMaxSize().padding(6.dp),
                                    strokeWidth = 6.dp,
                                    color = P.accent
                                )
                            }

                            Text("${current.today}", color = P.accent2, fontSize = 22.sp)
                        }

                        Spacer(Modifier.width(12.dp))

                        Column(Modifier.weight(1f)) {
                            Text(current.text, color = P.ink, fontSize = 15.sp)

                            Text(
                                if (current.target > 0) "الهدف: ${current.target}  •  المتبقي: ${(current.target - current.today).coerceAtLeast(0)}"
                                else "بلا هدف  •  عدّ مفتوح",
                                color = if (current.done) P.accent else P.muted,
                                fontSize = 12.sp
                            )

                            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                Button2("تسبيحة", { tap(current) }, Modifier.height(36.dp))

                                // This reset clears only today's count through Store. The total
                                // shown in the menu is a separate field.
                                Button2(
                                    "تصفير",
                                    { Store.resetToday(current.id) },
                                    Modifier.height(36.dp),
                                    c = P.surface3,
                                    fg = P.muted
                                )
                            }
                        }
                    }
                }
            }
        }

        // Keying rows by id keeps each row's state tied to its entry when entries are reordered or
        // deleted.
        items(list, key = { it.id }) { z ->
            Card(Modifier.fillMaxWidth()) {
                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    BoxWithConstraints(
                        Modifier
                            .padding(end = 8.dp)
                            .size(64.dp)
                            .clip(CircleShape)
                            .background(if (z.id == selected) P.accentDim else P.surface2)
                            .clickable { selected = z.id },
                        contentAlignment = Alignment.Center
                    ) {
                        if (z.target > 0) {
                            CircularProgressIndicator(
                                progress = { (z.today.toFloat() / z.target).coerceIn(0f, 1f) },
                                modifier = Modifier.fillMaxSize().padding(4.dp),
                                strokeWidth = 4.dp,
                                color = if (z.done) P.accent else P.accent2
                            )
                        }

                        Text("${z.today}", color = if (z.id == selected) P.accent else P.ink, fontSize = 15.sp)
                    }

                    Column(Modifier.weight(1f)) {
                        Text(z.text, color = P.ink, fontSize = 14.sp)

                        Text(
                            if (z.target > 0) "${if (z.done) "مكتمل" else "المتبقي ${max(0, z.target - z.today)}"} من ${z.target}" else "عدّ مفتوح",
                            color = if (z.done) P.accent else P.muted,
                            fontSize = 10.sp
                        )

                        // The bar is skipped for targets of 0 and 1; the ring above already covers
                        // those. min caps it at full once the target is passed.
                        if (z.target > 1) {
                            LinearProgressIndicator(
                                { min(1f, z.today.toFloat() / z.target) },
                                Modifier.padding(top = 6.dp).fillMaxWidth().height(4.dp).clip(L.shape(8.dp)),
                                color = if (z.done) P.accent else P.accent2,
                                trackColor = P.surface3
                            )
                        }
                    }

                    Button2("⋯", { menu = z }, Modifier.width(44.dp).height(36.dp), c = P.surface3, fg = P.muted)
                }
            }
        }

        item {
            Text(
                "اضغط على العداد الكبير لإضافة تسبيحة مع صوت أقوى وخفقان فعلي عند الوصول للهدف. زر الصعود في الهاتف يعمل أيضاً عند فتح التطبيق، ويُعاد ضبطه عند الخروج لمنع تغيير الصوت.",
                Modifier.padding(horizontal = 4.dp, vertical = 8.dp),
                color = P.muted,
                fontSize = 11.sp
            )
        }
    }

    // The menu holds the entry snapshot taken when it was opened. Every action clears menu, which
    // closes the dialog after the Store call.
    menu?.let { z ->
        AlertDialog(
            onDismissRequest = { menu = null },
            confirmButton = { TextButton({ menu = null }) { Text("إغلاق") } },
            title = { Text(z.text, color = P.ink, fontSize = 16.sp, maxLines = 3) },
            text = {
                Column {
                    listOf(
                        "تعديل" to { editing = z; menu = null },
                        "تصفير عدّاد اليوم" to { Store.resetToday(z.id); menu = null },
                        "نقل للأعلى" to { Store.moveZikr(z.id, true); menu = null },
                        "نقل للأسفل" to { Store.moveZikr(z.id, false); menu = null },
                        "حذف" to { Store.deleteZikr(z.id); menu = null }
                    ).forEach { (label, act) ->
                        Text(
                            label,
                            Modifier
                                .fillMaxWidth()
                                .clip(L.shape(10.dp))
                                .clickable { act() }
                                .padding(horizontal = 8.dp, vertical = 12.dp),
                            color = if (label == "حذف") P.danger else P.ink,
                            fontSize = 16.sp
                        )
                    }

                    // Shows the all-time total from the snapshot, not just today's count.
                    Sub("المجموع منذ البداية: ${z.total}", Modifier.padding(start = 8.dp, top = 6.dp), size = 12.sp)
                }
            },
            containerColor = P.surface
        )
    }

    // One dialog serves both cases: editing non-null means edit, otherwise add. Closing clears
    // both flags.
    if (adding || editing != null) {
        ZikrDialog(editing) {
            adding = false
            editing = null
        }
    }
}

/**
 * Holds text and target as local state, seeded from z or from empty text and "33". The dialog
 * leaves composition when closed, so the next opening seeds the state again.
 */
@Composable
private fun ZikrDialog(z: Store.Zikr?, close: () -> Unit) {
    var text by remember { mutableStateOf(z?.text ?: "") }
    var target by remember { mutableStateOf(z?.target?.toString() ?: "33") }

    AlertDialog(
        onDismissRequest = close,
        confirmButton = {
            TextButton({
                // Blank text is ignored and the dialog stays open. Saving passes null as the id
                // when adding.
                if (text.isNotBlank()) {
                    // An empty target field parses to null and becomes 0, meaning no limit.
                    Store.upsertZikr(z?.id, text.trim(), target.toIntOrNull() ?: 0)
                    close()
                }
            }) {
                Text("حفظ")
            }
        },
        dismissButton = { TextButton(close) { Text("إلغاء") } },
        title = { Text(if (z == null) "ذكر أو ورد جديد" else "تعديل الذكر", color = P.ink) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                OutlinedTextField(
                    text,
                    { text = it },
                    label = { Text("الذكر") },
                    minLines = 2
                )

                OutlinedTextField(
                    target,
                    { target = it.filter(Char::isDigit).take(5) },
                    label = { Text("الهدف، واتركه 0 بلا حد") },
                    singleLine = true
                )

                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // A chip is highlighted only on an exact string match, so a typed "033"
                    // highlights no chip even though it saves as 33.
                    listOf(0, 3, 7, 10, 33, 100).forEach { n ->
                        Choice(if (n == 0) "حر" else "$n", target == "$n") { target = "$n" }
                    }
                }
            }
        },
        containerColor = P.surface
    )
}

// The four tones this screen names, taken from the look's palette.
private val Pal.accent2 get() = gold
private val Pal.surface2 get() = card
private val Pal.surface3 get() = line
/**
 * This 30% alpha tint of accent marks the selected row's circle.
 */
private val Pal.accentDim get() = accent.copy(alpha = 0.3f)

/**
 * Defaults to accent on onAccent colors; callers pass c and fg for muted variants.
 */
@Composable
private fun Button2(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, c: Color = P.accent, fg: Color = P.onAccent) =
    Button(onClick, modifier, shape = L.shape(), colors = ButtonDefaults.buttonColors(c, fg)) { Text(text) }

/**
 * Wraps the content in Panel with the title placed first.
 */
@Composable
private fun Section(title: String, content: @Composable ColumnScope.() -> Unit) = Panel { Title(title); content() }
