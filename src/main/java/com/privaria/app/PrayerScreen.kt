/*
 * Builds the home prayer tab and the pieces it opens. PrayerScreen keeps a clock that ticks every
 * 10 seconds, gets the current and next prayer from window(now), and then draws each visible id of
 * Home.order in turn. Tapping a prayer only sets Nav.prayerSheet; the last lines of PrayerScreen
 * read that field and show PrayerSheet, whose toggles write through Data and the alert helpers.
 * DailyWords loads the day's ayah and words on the IO dispatcher and loads again when its step
 * counter changes. The three plain layouts take the same window, times map and open callback, and
 * they mark the next prayer and the alertable prayers already prayed.
 */
package com.privaria.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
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
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** The prayer tab (home): the parts of [Home.order] that are not hidden, and the sheet of [Nav.prayerSheet]. */
@Composable
fun PrayerScreen(openSettings: (String) -> Unit) {
    // The value is thrown away. The read is kept so this screen observes Store.version and redraws
    // when the store is bumped.
    Store.version
    val ctx = LocalContext.current
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // The loop only refreshes the clock, so the window and the countdown can lag by up to 10 s.
    // LaunchedEffect(Unit) starts the loop once, and it ends when the screen leaves composition.
    LaunchedEffect(Unit) { while (true) { delay(10_000); now.longValue = System.currentTimeMillis() } }
    // window() also looks at yesterday's Isha and tomorrow's Fajr, so w.next still exists after
    // today's Isha.
    val w = window(now.longValue)
    val times = Store.times()
    // Opening a sheet only stores the prayer in Nav.prayerSheet; the sheet itself is drawn at the
    // end of this function.
    val open: (Prayer) -> Unit = { Nav.prayerSheet = it }
    var editing by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)) {
        val hidden = Home.hidden
        // Hidden ids are skipped, and an id that matches no branch draws nothing.
        for (id in Home.order) if (id !in hidden) when (id) {
            "tiles" -> HomeShortcuts()
            "next" -> {
                val hero = L.hero
                // The countdown is floored to whole minutes, e.g. 3,720,000 ms left gives "1 س 2
                // د".
                if (hero != null) HeroNext(hero, w.next, Alerts.timeText(minuteOf(w.nextAt)), durationText(w.nextAt - now.longValue)) { open(w.next) }
                else Panel(Modifier.clickable { open(w.next) }) { PrayerPanel(w, now) }
            }
            "forbid" -> ForbidBanner()
            "times" -> when (L.prayers) {
                // All six layouts take the same arguments, so switching L.prayers changes only how
                // the times are drawn.
                PrayerLayout.LIST -> PrayerList(w, times, open)
                PrayerLayout.CARDS -> PrayerCards(w, times, open)
                PrayerLayout.TIMELINE -> PrayerTimeline(w, times, open)
                PrayerLayout.LANTERNS -> PrayerLanterns(w, times, open)
                PrayerLayout.SUNDIAL -> PrayerSundial(w, times, open)
                PrayerLayout.GARDEN -> PrayerGarden(w, times, open)
            }
            "moment" -> MomentCard()
            "extra" -> Panel(pad = 12.dp) {
                val fajr = times.getValue(Prayer.FAJR); val maghrib = times.getValue(Prayer.MAGHRIB)
                Row(Modifier.fillMaxWidth()) {
                    // Values are minutes after midnight: imsak is 10 before Fajr, duha 15 after
                    // sunrise, and midnight is halfway from Maghrib to the next Fajr, e.g. Maghrib
                    // 1080 and Fajr 300 give 1080 + (300 + 1440 − 1080) / 2 = 1410, i.e. 23:30.
                    listOf("الإمساك" to fajr - 10, "الضحى" to times.getValue(Prayer.SUNRISE) + 15,
                        "منتصف الليل" to maghrib + (fajr + 1440 - maghrib) / 2).forEach { (t, m) ->
                        Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                            Sub(t, size = 12.sp)
                            Text(Alerts.timeText(m), color = P.gold, fontSize = 14.sp)
                        }
                    }
                }
            }
            "words" -> DailyWords()
            "tadabbur" -> DailyTadabburCard()
            "tomorrow" -> TomorrowCard { Nav.daySheet = it }
            "stats" -> Panel(pad = 12.dp) {
                // Shows today's count out of five, the week's pair from Data.week(), then the
                // prayer streak.
                val (done, total) = Data.week()
                Sub("${Stats.prayedOn(LocalDate.now())}/5 · $done/$total · 🔥 ${Stats.prayerStreak()}", color = P.ink)
            }
            "place" -> Panel(Modifier.clickable { openSettings("place") }, pad = 12.dp) {
                Sub("📍 ${Store.place} · ${Store.method.ar}", color = P.ink)
            }
            "notice" -> SettingRow(Home.parts.first { it.id == id }.label, null) {
                // The flag is set before update(ctx), so the notice is updated for the new value.
                Switch(TasbihNotice.on, { TasbihNotice.on = it; TasbihNotice.update(ctx) })
            }
        }
        Text("✎ تخصيص الصفحة الرئيسية", color = P.accent, fontSize = 13.sp,
            modifier = Modifier.clip(L.shape(10.dp)).clickable { editing = true }.padding(8.dp))
    }
    // The editor's callback clears the flag, which removes the editor.
    if (editing) HomeEditor { editing = false }
    // Closing the sheet clears Nav.prayerSheet; the next prayer tapped sets it again.
    Nav.prayerSheet?.let { PrayerSheet(it, openSettings) { Nav.prayerSheet = null } }
}

/**
 * Converts epoch milliseconds to minutes since local midnight in the system zone and drops the
 * seconds, e.g. 13:45:50 gives 825.
 */
private fun minuteOf(ms: Long) = java.time.Instant.ofEpochMilli(ms).atZone(java.time.ZoneId.systemDefault())
    .toLocalTime().let { it.hour * 60 + it.minute }

/** One prayer: prayed and its rawatib, alert, adhan and alarm switches, and its sunan. */
@Composable
fun PrayerSheet(p: Prayer, openSettings: (String) -> Unit, close: () -> Unit) {
    Store.version
    val ctx = LocalContext.current
    // The prayed and rawatib flags are read and written for this date only.
    val today = LocalDate.now()
    AppSheet(close) {
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(start = 18.dp, end = 18.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Title("${p.ar} · ${Alerts.timeText(Store.times().getValue(p))}")
            // Sunrise is not alertable, so it shows only the alarm switch and the source items.
            if (p.alertable) {
                val prayed = Data.prayed(today, p)
                // The toggle writes the opposite of the value read during this composition.
                Choice(if (prayed) "صلّيتها ✓" else "صليت ✓", prayed) { Data.setPrayed(today, p, !prayed) }
                // Asr has no rawatib row. The other prayers store it under "r_" plus the enum
                // name, e.g. "r_FAJR".
                if (p != Prayer.ASR) {
                    val r = "r_${p.name}"
                    Choice("سنة راتبة", Data.extra(today, r)) { Data.setExtra(today, r, !Data.extra(today, r)) }
                }
                SettingRow("🔔", null) { AlertSwitch(p, ctx) }
                // The toggle counts as on whenever Adhan.mode is not 0; it also gets the sheet's
                // close action and a way to open the adhan settings.
                SettingRow("📢 الأذان", null) { AdhanToggle(Adhan.mode != 0, p, close) { openSettings("adhan") } }
            }
            // Unlike the rows above, the alarm is offered for every prayer, sunrise included.
            SettingRow("⏰ المنبه", null) { AlarmSwitch(PrayerAlarm.on(p), ctx, p) }
            PrayerSourceItems(p)
        }
    }
}

/**
 * Keeps the card's content in remembered state. An ↻ tap advances Data's daily pointer, then bumps
 * step so the effect reloads.
 */
@Composable
private fun DailyWords() {
    val ctx = LocalContext.current
    var ayah by remember { mutableStateOf<Quran.Ayah?>(null) }
    var words by remember { mutableStateOf<Pair<Sharh.Brief?, Pair<Hadith.Info, Hadith.Item>?>?>(null) }
    var step by remember { mutableIntStateOf(0) }
    // Keyed on today's date and step, so a ↻ tap, or a recomposition on a new date, starts a fresh
    // load.
    LaunchedEffect(LocalDate.now(), step) {
        withContext(Dispatchers.IO) {
            // Only DailyWordsLoad's failures are caught and ignored, so the two loads below still
            // run.
            runCatching { DailyWordsLoad(ctx).run() }
            ayah = Quran.ofTheDay()
            words = DailyWordsFetch(ctx).load()
        }
    }
    val a = ayah; val brief = words?.first; val hadith = words?.second
    // Nothing is drawn until at least one of the three parts has loaded.
    if (a == null && brief == null && hadith == null) return
    // ↻ moves one part of the card on to its next ayah or hadith.
    @Composable fun Next(kind: String) = GText("↻", Modifier.clip(L.shape()).clickable { Data.nextDaily(kind); step++ }.padding(6.dp), color = P.accent)
    Panel(pad = 14.dp) {
        if (a != null) Column(Modifier.clickable { Nav.openQuran(a.s, a.a) }) {
            Text(a.text, color = P.ink, fontSize = (16 * Data.textScale).sp, fontFamily = Fonts.naskh, lineHeight = (27 * Data.textScale).sp)
            // Surah numbers start at 1, so the name is looked up at s − 1; if there is no such
            // entry, the name is empty.
            Sub("${Quran.surahs.getOrNull(a.s - 1)?.name ?: ""}: ${a.a}", size = 11.sp)
            Next("ayah")
        }
        // A brief is shown in place of the hadith; the hadith appears only when there is no brief.
        if (brief != null) Text(brief.title, color = P.ink, fontSize = 14.sp,
            modifier = Modifier.padding(top = 8.dp).clickable { Nav.sharh = brief.id })
        else if (hadith != null) Column(Modifier.padding(top = 8.dp).clickable { Nav.openHadith(hadith.first.id, hadith.second.number.toIntOrNull() ?: 0) }) {
            Text(hadith.second.text, color = P.ink, fontSize = 14.sp, maxLines = 6)
            Sub("${hadith.first.title} · ${hadith.second.number}", size = 11.sp)
        }
        // One "hadith" ↻ advances whichever of the brief or the hadith is shown.
        if (brief != null || hadith != null) Next("hadith")
    }
}

// ── The three plain layouts of the day's times (L.prayers); the drawn ones are in ThemeForms.kt ──

@Composable
fun PrayerList(w: Window, times: Map<Prayer, Int>, open: (Prayer) -> Unit) {
    val today = LocalDate.now()
    Panel(pad = 8.dp) {
        // One row per prayer. Only the next prayer gets a tint; the other rows get a fully
        // transparent background.
        for (p in Prayer.entries) Row(Modifier.fillMaxWidth().clip(L.shape(10.dp))
            .background(if (p == w.next) P.accent.copy(alpha = 0.12f) else P.surface.copy(alpha = 0f))
            .clickable { open(p) }.padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(p.ar, color = if (p == w.next) P.accent else P.ink, fontSize = 16.sp, modifier = Modifier.weight(1f),
                fontWeight = if (p == w.next) FontWeight.Bold else FontWeight.Normal)
            // The check mark needs p.alertable, so sunrise never gets one.
            if (p.alertable && Data.prayed(today, p)) Text("✓ ", color = P.accent, fontSize = 15.sp)
            Text(Alerts.timeText(times.getValue(p)), color = P.gold, fontSize = 15.sp)
        }
    }
}

/**
 * With six prayers, chunked(3) gives two rows of three equal-weight cards. The next prayer is
 * marked by its border colour.
 */
@Composable
fun PrayerCards(w: Window, times: Map<Prayer, Int>, open: (Prayer) -> Unit) {
    val today = LocalDate.now()
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Prayer.entries.chunked(3).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                row.forEach { p ->
                    Column(Modifier.weight(1f).clip(L.shape()).background(P.card)
                        .border(1.dp, if (p == w.next) P.accent else P.line, L.shape()).clickable { open(p) }.padding(10.dp),
                        horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(p.ar + if (p.alertable && Data.prayed(today, p)) " ✓" else "",
                            color = if (p == w.next) P.accent else P.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        Text(Alerts.timeText(times.getValue(p)), color = P.gold, fontSize = 15.sp)
                    }
                }
            }
        }
    }
}

@Composable
fun PrayerTimeline(w: Window, times: Map<Prayer, Int>, open: (Prayer) -> Unit) {
    val today = LocalDate.now()
    // passed is the index of the current prayer, but only once its time today has come. At 01:00
    // the current prayer is yesterday's Isha, whose time today is still ahead, so passed stays −1
    // and no dot is filled.
    val passed = w.current?.takeIf { times.getValue(it) <= minuteOf(System.currentTimeMillis()) }
        ?.let { Prayer.entries.indexOf(it) } ?: -1
    Panel(pad = 12.dp) {
        Prayer.entries.forEachIndexed { i, p ->
            Row(Modifier.fillMaxWidth().clickable { open(p) }, verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.width(18.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    // The first row hides its upper connector and the last row hides its lower
                    // one, so the line only joins the dots.
                    Box(Modifier.width(2.dp).height(10.dp).background(if (i == 0) P.surface.copy(alpha = 0f) else P.line))
                    // Every dot up to and including passed is filled; the ones after it stay in
                    // the line colour.
                    Box(Modifier.size(12.dp).clip(CircleShape).background(if (i <= passed) P.accent else P.line))
                    Box(Modifier.width(2.dp).height(10.dp).background(if (i == Prayer.entries.lastIndex) P.surface.copy(alpha = 0f) else P.line))
                }
                Spacer(Modifier.width(10.dp))
                Text(p.ar + if (p.alertable && Data.prayed(today, p)) " ✓" else "", modifier = Modifier.weight(1f),
                    color = if (p == w.next) P.accent else P.ink, fontSize = 15.sp,
                    fontWeight = if (p == w.next) FontWeight.Bold else FontWeight.Normal)
                Text(Alerts.timeText(times.getValue(p)), color = P.gold, fontSize = 14.sp)
            }
        }
    }
}
