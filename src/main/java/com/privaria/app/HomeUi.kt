/*
 * Builds home-screen pieces with Jetpack Compose: a card for the remembrance that fits the current
 * time, a grid of the user's chosen shortcuts, and a bottom-sheet editor for the page name,
 * section order and visibility, and shortcuts. All three read shared state from Home, Moments and
 * Store rather than holding their own. The card and the grid only display that state and pass
 * clicks on. The editor writes back through Home's setters, Home.move and Home.reset, so its
 * changes appear in the card and grid on their next recomposition.
 */
package com.privaria.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

@Composable
fun MomentCard() {
    // v is used below as a remember key, so the list is rebuilt when stored data changes, not only
    // on the minute tick.
    val v = Store.version
    val ctx = LocalContext.current
    // tick only counts minutes; its one job is to invalidate the remembered list.
    var tick by remember { mutableLongStateOf(0L) }
    // يُحدّث كل دقيقة: عند بدء وَقت جديد تتبدّل البطاقة تلقائيًا
    // دون الحاجة لإعادة فتح التطبيق أو إعادة بناء الواجهة.
    LaunchedEffect(Unit) {
        while (true) { delay(60_000); tick++ }
    }
    // Moments that suit now, minus those already marked done; the first one is featured and the
    // rest become chips.
    val acts = remember(tick, v) { Moments.now().filterNot { Moments.done(it) } }
    val a = acts.firstOrNull()
    if (a == null) {
        // With nothing left to show, the card shrinks to an undo link, and only if some mark
        // exists; otherwise nothing is drawn.
        if (Moments.anyMarked()) {
            Text("أتممت ذكر الوقت ✓ · إظهاره من جديد", color = P.muted,
                fontSize = 13.sp,
                modifier = Modifier.clip(L.shape(10.dp))
                    .clickable { Moments.undoDone() }.padding(8.dp))
        }
        return
    }
    // The whole panel and the button below both call a.go(), so a tap anywhere on the card opens
    // the same moment.
    Panel(Modifier.clickable { a.go() }, 14.dp, P.accent.copy(alpha = 0.12f)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Glyph(a.icon, P.accent, 30.dp)
            Column(Modifier.weight(1f).padding(start = 10.dp)) {
                // The ornament gets a leading space only when it is non-empty, so the label never
                // ends in a stray space.
                val orn = if (L.ornament.isNotEmpty()) " ${L.ornament}" else ""
                Sub("ذكر الوقت$orn", size = 12.sp, color = P.gold)
                Text(a.title, color = P.ink, fontSize = 19.sp,
                    fontWeight = FontWeight.Bold)
            }
        }
        // Size and line height both scale with Data.textScale; at 1.2 that gives 18sp text on 30sp
        // lines.
        Text(a.text, color = P.ink, fontSize = (15 * Data.textScale).sp,
            fontFamily = Fonts.naskh,
            lineHeight = (25 * Data.textScale).sp,
            modifier = Modifier.padding(top = 6.dp))
        Sub(a.src, size = 11.sp)
        Row(Modifier.fillMaxWidth().padding(top = 8.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Text("${a.button} ›", color = P.onAccent, fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.clip(L.shape(12.dp)).background(P.accent)
                    .clickable { a.go() }.padding(horizontal = 14.dp, vertical = 8.dp))
            Spacer(Modifier.weight(1f))
            // ✓ ضمن البطاقة نفسها؛ تُنسب العلامة للذكر المعروض فعليًا (a).
            Text("✓ أتممته", color = P.accent, fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.clip(L.shape(12.dp))
                    .border(1.dp, P.accent, L.shape(12.dp))
                    .clickable {
                        // The widget refresh runs inside runCatching, so a failed update cannot
                        // break the click after the mark and cheer are already done.
                        Moments.markDone(a); Pet.cheer("بارك الله فيك!")
                        runCatching { MomentWidget.update(ctx) }
                    }.padding(horizontal = 14.dp, vertical = 8.dp))
        }
        // إن وُجد أكثر من ذكر مناسب الآن، تُظهر البطاقة البقية ضمن التطبيق
        if (acts.size > 1) {
            Sub("ويناسب الآن أيضًا:", Modifier.padding(top = 10.dp), size = 12.sp)
            Wrap(Modifier.fillMaxWidth().padding(top = 4.dp), spacing = 6.dp) {
                // drop(1) skips the featured moment so it is not listed twice.
                acts.drop(1).forEach { o ->
                    Text(o.title, color = P.accent, fontSize = 13.sp,
                        modifier = Modifier.clip(L.shape(10.dp))
                            .background(P.accent.copy(alpha = 0.12f))
                            .clickable { o.go() }.padding(horizontal = 10.dp, vertical = 6.dp))
                }
            }
        }
    }
}

@Composable
fun HomeShortcuts() {
    // Saved ids are kept in the user's order; ids with no match in Home.shorts are dropped
    // silently.
    val shorts = Home.shortcuts
        .mapNotNull { id -> Home.shorts.firstOrNull { it.id == id } }
    if (shorts.isEmpty()) return
    // شبكة ثابتة ٥ أعمدة (لا تعتمد على عدد العناصر) – حتى ١٠ أزرار في صفين.
    val cols = 5
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Seven shortcuts give rows of 5 and 2, and the second row is padded with 3 spacers.
        shorts.chunked(cols).forEach { row ->
            Row(Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top) {
                row.forEach { s ->
                    Tile(s.icon, s.label, Modifier.weight(1f)) { s.go() }
                }
                // حشو خلايا ناقصة ليبقى عرض الأزرار ثابتًا
                repeat(cols - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/** لا يضيف سلوكًا حاليًا: يُعيد المُعدِّل كما هو. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun Modifier.quickDismiss(state: SheetState, close: () -> Unit): Modifier {
    state to close
    return this
}

/** محرّر الصفحة الرئيسية: رتّب الأقسام بالأسهم ▲ ▼، وأخفِ ما لا تريد، واختر الاختصارات. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeEditor(close: () -> Unit) {
    // قراءة النسخة لإعادة التركيب عند تغيّر البيانات المحفوظة
    Store.version
    val state = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    AppSheet(close) {
    Column(Modifier.fillMaxWidth().quickDismiss(state, close).verticalScroll(rememberScrollState()).padding(start = 16.dp, end = 16.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Title("تخصيص الصفحة الرئيسية")
        Sub("اختر ما يظهر وترتيبه. التغيير يُحفظ فورًا.")
        Sub("اسم الصفحة في شريط التنقل", Modifier.padding(top = 6.dp))
        // Each name serves as both value and label; picking one writes Home.name at once.
        PickOne(Home.names.map { it to it }, Home.name, "الاسم", columns = 3) { Home.name = it }

        Sub("الأقسام (اضغط ▲ ▼ للترتيب)", Modifier.padding(top = 6.dp))
        // Both sets are read once per composition, and the switch handlers below compute from
        // these copies.
        val order = Home.order; val hidden = Home.hidden
        order.forEachIndexed { i, id ->
            val part = Home.parts.first { it.id == id }
            val on = id !in hidden
            Row(Modifier.fillMaxWidth().clip(L.shape(12.dp))
                .background(P.card)
                .border(1.dp, P.line, L.shape(12.dp))
                .padding(start = 12.dp, end = 4.dp, top = 4.dp, bottom = 4.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Text(part.label, color = if (on) P.ink else P.muted,
                    fontSize = 14.sp, modifier = Modifier.weight(1f))
                // ▲ is disabled and greyed on the first row and ▼ on the last, so move is never
                // asked to step past either end.
                Text("▲", color = if (i > 0) P.accent else P.line,
                    fontSize = 16.sp,
                    modifier = Modifier.clip(L.shape(8.dp))
                        .clickable(enabled = i > 0) { Home.move(id, -1) }.padding(8.dp))
                Text("▼", color = if (i < order.size - 1) P.accent else P.line,
                    fontSize = 16.sp,
                    modifier = Modifier.clip(L.shape(8.dp))
                        .clickable(enabled = i < order.size - 1) { Home.move(id, 1) }.padding(8.dp))
                // Turning the switch on removes the id from hidden and turning it off adds it;
                // hidden sections keep their place in the order.
                Switch(checked = on, onCheckedChange = {
                    Home.hidden = if (it) hidden - id else hidden + id
                })
            }
        }

        Sub("الاختصارات (حتى عشرة، بالترتيب الذي تختاره)", Modifier.padding(top = 6.dp))
        val sel = Home.shortcuts
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The editor uses 4 columns rather than the home grid's 5, with the same spacer
            // padding for short rows.
            Home.shorts.chunked(4).forEach { row ->
                Row(Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top) {
                    row.forEach { s ->
                        val n = sel.indexOf(s.id)
                        Tile(s.icon, if (n >= 0) "${n + 1}· ${s.label}" else s.label,
                            Modifier.weight(1f), live = n >= 0) {
                            // Tapping a selected tile removes it, and later picks move up one
                            // rank; an unselected tile is appended only while fewer than ten are
                            // chosen, and at ten the tap changes nothing.
                            Home.shortcuts =
                                if (n >= 0) sel - s.id
                                else if (sel.size < 10) sel + s.id else sel
                        }
                    }
                    repeat(4 - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
        // Restores defaults through Home.reset; close is not called, so the sheet stays open and
        // shows the reset values.
        Text("↺ الإعدادات الافتراضية", color = P.accent, fontSize = 14.sp,
            modifier = Modifier.padding(top = 8.dp).clip(L.shape(10.dp))
                .clickable { Home.reset() }.padding(8.dp))
    }
    }
}
