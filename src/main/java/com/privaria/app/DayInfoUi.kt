/*
 * Shows day-specific content for a date in three ways. A bottom sheet lists each part of the day's
 * card with its virtue, its sunan and shortcut tiles. A home card picks today or tomorrow by
 * comparing the clock with maghrib, then passes the chosen date to the caller through open. A
 * banner appears while voluntary prayer is forbidden. The card and the banner both read
 * Store.version so they recompose when the store changes, and the banner also ticks every 30
 * seconds so it drops itself once the window ends.
 */
package com.privaria.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.time.LocalDate
import java.time.LocalTime

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DaySheet(date: LocalDate, close: () -> Unit) {
    // When DayInfo has no card for the date, the sheet calls close and renders nothing, so callers
    // may pass any date.
    val card = DayInfo.of(date) ?: run { close(); return }
    val state = androidx.compose.material3.rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Only today and tomorrow get a label, and any other date gets an empty prefix.
    val rel = when (date) { LocalDate.now() -> "اليوم"; LocalDate.now().plusDays(1) -> "غدًا"; else -> "" }
    val hd = Data.hijri(date)
    AppSheet(close) {
        Column(
            modifier = Modifier.fillMaxWidth().quickDismiss(state, close)
                .verticalScroll(rememberScrollState())
                .padding(start = 18.dp, end = 18.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // With an empty rel the string starts with a space, which trim removes. The header
            // joins the Hijri day, month and year with the suffix "هـ".
            Sub("$rel ${DayInfo.dayName(date)} ${hd.day} ${hd.monthName} ${hd.year} هـ".trim(),
                color = P.gold)
            // Each part gets its own heading, two panels and a row of tiles, in that order.
            card.parts.forEach { part ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Glyph(part.icon, tint = P.accent, size = 30.dp)
                    Text(part.name, color = P.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(start = 10.dp), fontFamily = L.head ?: L.body)
                }
                Panel(pad = 14.dp, color = P.card, content = DayVirtueSection(part))
                Panel(pad = 14.dp, color = P.card, content = DaySunanSection(part))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (part.kahf) {
                        Tile("📖", "سورة الكهف", Modifier.weight(1f)) {
                            // Closing first dismisses the sheet before navigation state changes.
                            close()
                            // Marks the kahf extra for LocalDate.now(), not for the sheet's date,
                            // and then sets Nav.reading.
                            Data.setExtra(LocalDate.now(), "kahf", true)
                            Nav.reading = 18 to 1
                        }
                        Tile("📿", "الصلاة على النبي ﷺ", Modifier.weight(1f)) {
                            close(); Nav.adhkar = 2; Nav.go("adhkar")
                        }
                    }
                    // The guide tile appears only when part.guide is non-null, and its value is
                    // appended to "season:" to form Nav.morePage before going to "more".
                    part.guide?.let {
                        Tile("🌙", "الدليل كاملًا", Modifier.weight(1f)) {
                            close(); Nav.morePage = "season:$it"; Nav.go("more")
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun Said(g: DayInfo.G) {
    // Size and line height scale with Data.textScale. For example, at 1.25 the text is 20sp with a
    // 33.75sp line height.
    Text(g.text, color = P.ink, fontSize = (16 * Data.textScale).sp, fontFamily = Fonts.naskh,
        lineHeight = (27 * Data.textScale).sp, modifier = Modifier.padding(top = 8.dp))
    // The source line is skipped when g.src is empty.
    if (g.src.isNotEmpty())
        Sub(g.src, size = 11.sp)
}

/** بطاقة «غداً» بالضغط: قبل المغرب تظهر بطاقة اليوم إن وُجدت، وإلا أو بعده بطاقة الغد. */
@Composable
fun TomorrowCard(open: (LocalDate) -> Unit) {
    // Reading Store.version subscribes this composable to store changes, so the date choice below
    // is recomputed.
    Store.version
    // Minutes since midnight, for example 17:45 becomes 1065.
    val now = LocalTime.now().let { it.hour * 60 + it.minute }
    // Without a location, a fixed 1080 is used as the threshold. Otherwise the store's maghrib
    // value is compared in the same minute units.
    val maghrib = if (Store.hasLocation) Store.times().getValue(Prayer.MAGHRIB) else 1080
    // Before maghrib, today is shown if it has a card, else tomorrow; from maghrib on it is always
    // tomorrow. For example, at 1065 with maghrib 1080 and no card today, tomorrow is chosen.
    val date = if (now < maghrib)
        if (DayInfo.of(LocalDate.now()) != null) LocalDate.now() else LocalDate.now().plusDays(1)
    else LocalDate.now().plusDays(1)
    // If the chosen date has no card, nothing is drawn.
    val card = DayInfo.of(date) ?: return
    val rel = if (date == LocalDate.now()) "اليوم" else "غدًا"
    Row(
        modifier = Modifier.fillMaxWidth().clip(L.shape(16.dp)).background(P.gold.copy(0.14f))
            .clickable { open(date) }.padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon comes from the first part, so card.parts must be non-empty or first() throws.
        Glyph(card.parts.first().icon, tint = P.gold, size = 28.dp)
        Column(Modifier.weight(1f).padding(horizontal = 10.dp)) {
            Text("$rel ${card.title}", color = P.ink, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                maxLines = 2)
            Sub("اضغط لفضله وسننه", size = 12.sp)
        }
        Text("‹", color = P.gold, fontSize = 22.sp)
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ForbidBanner() {
    // يُحدث نفسه كل نصف دقيقة ليختفي عند انتهاء الوقت.
    var tick by remember { mutableStateOf(0L) }
    // The loop runs for as long as the composable stays in the composition. Each increment of tick
    // is read on the next line, which forces recomposition so Forbid.now() is re-evaluated and the
    // banner vanishes within 30 seconds of the window ending.
    LaunchedEffect(Unit) { while (true) { kotlinx.coroutines.delay(30_000); tick++ } }
    tick; Store.version
    // Forbid.now() yields the reason and the end time, or null outside a forbidden time, in which
    // case nothing is drawn.
    val (what, until) = Forbid.now() ?: return
    // Tapping the banner sets this flag, which shows the explanatory dialog until it is dismissed
    // or confirmed.
    var open by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier.fillMaxWidth().clip(L.shape(14.dp)).background(P.danger.copy(0.10f))
            .clickable { open = true }.padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Glyph("⛔", tint = P.danger, size = 22.dp)
        Column(Modifier.weight(1f).padding(horizontal = 10.dp)) {
            Text("وقت نهي عن صلاة النافلة حتى ${Alerts.timeText(until)}",
                color = P.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Sub("$what · اضغط للدليل", size = 12.sp)
        }
    }
    if (open) {
        AlertDialog(
            onDismissRequest = { open = false },
            confirmButton = {
                TextButton(onClick = { open = false }) { Text("حسنًا") }
            },
            title = { Text("أوقات النهي") },
            text = {
                Text("لا يُتطوَّع بالصلاة بعد صلاة الفجر حتى ترتفع الشمس، وعند قيامها حتى تزول، وبعد صلاة العصر حتى تغرب.")
            },
            containerColor = P.surface,
        )
    }
}
