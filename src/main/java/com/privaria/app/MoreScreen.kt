package com.privaria.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.privaria.app.pets.PetCreditsPage
import com.privaria.app.pets.PetPacksPage
import com.privaria.app.pets.PetPreviewPage
import java.time.LocalDate
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/** The "more" tab: its tiles, or the page [Nav.morePage] names. */
@Composable
fun MoreScreen(openSettings: (String) -> Unit) {
    Store.version
    val page = Nav.morePage
    if (page == null) { MoreHome(openSettings); return }
    Subpage(moreTitle(page), { Nav.morePage = null }) {
        when (page) {
            "alarms" -> AlarmPage()
            "world" -> WorldClockPage()
            "hifz" -> HifzPage()
            "goals" -> GoalsPage()
            "sadaqa" -> SadaqaPage()
            "salah" -> SalahGuidePage()
            "tajweed" -> TajweedPage()
            "stats" -> StatsPage()
            "rewards" -> RewardsPage()
            "pet" -> PetPage()
            "kids" -> KidsPage()
            "petpreview" -> PetPreviewPage()
            "petpacks" -> PetPacksPage()
            "petcredits" -> PetCreditsPage()
            "calendar" -> CalendarPage()
            "qibla" -> QiblaPage()
            "ramadan" -> RamadanPage()
            "today" -> TodayPage()
            "seasons" -> SeasonsPage()
            else -> if (page.startsWith("season:")) SeasonsPage(page.substringAfter(':'))
        }
    }
}

private val moreShorts = listOf("qibla", "calendar", "seasons", "alarm", "world", "hifz", "pet", "today", "ramadan",
    "goals", "sadaqa", "salah", "tajweed", "stats")

internal fun moreTitle(page: String): String = when (page) {
    "alarms" -> Home.shorts.first { it.id == "alarm" }.label
    "rewards" -> "مكافآتي وأوسمتي"
    "kids" -> "تعلّم مع ${Pet.name}"
    "petpreview" -> "معاينة وحالات"
    "petpacks" -> "الحزم والحركة"
    "petcredits" -> "الشكر والرخص"
    else -> Home.shorts.firstOrNull { it.id == if (page.startsWith("season:")) "seasons" else page }?.label ?: ""
}

@Composable
private fun MoreHome(openSettings: (String) -> Unit) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Panel(color = P.card) {
            settingsSummary()
            Action("⚙ الإعدادات", Modifier.fillMaxWidth().padding(top = 8.dp)) { openSettings("") }
        }
        val tiles = Home.shorts.filter { it.id in moreShorts } + Home.Short("rewards", "🎁", moreTitle("rewards")) { Nav.morePage = "rewards" }
        tiles.chunked(3).forEach { row ->
            Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp)) {
                row.forEach { s -> Tile(s.icon, s.label, Modifier.weight(1f)) { s.go() } }
                repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

@Composable
private fun PageColumn(content: @Composable ColumnScope.() -> Unit) =
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) { content() }

private fun dayName(d: LocalDate) = PrayerAlarm.dayNames.first { it.first == d.dayOfWeek.value }.second

/** The next thirty days, Hijri and Gregorian, with each day's merits; a day with merits opens its sheet. */
@Composable
fun CalendarPage() = PageColumn {
    val today = LocalDate.now()
    val h = Data.hijri(today)
    Panel(color = P.card) {
        Title("${Quran.digits(h.day)} ${h.monthName} ${Quran.digits(h.year)} هـ")
        Sub("${dayName(today)} · $today")
    }
    for (i in 0L until 30L) {
        val d = today.plusDays(i)
        val x = Data.hijri(d)
        val card = DayInfo.of(d)
        Row(Modifier.fillMaxWidth().clip(L.shape()).background(if (card != null) P.gold.copy(alpha = 0.14f) else P.surface)
            .clickable(enabled = card != null) { Nav.daySheet = d }.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                GText("${Quran.digits(x.day)} ${x.monthName}", color = P.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Sub("${dayName(d)} · $d", size = 12.sp)
            }
            if (card != null) Sub(card.title, Modifier.weight(1f), color = P.gold)
        }
    }
}

/** Initial great-circle bearing from (lat, lng) to the Kaaba, degrees clockwise from north. */
fun qiblaBearing(lat: Double, lng: Double): Double {
    val p1 = Math.toRadians(lat); val p2 = Math.toRadians(21.4225); val dl = Math.toRadians(39.8262 - lng)
    val b = Math.toDegrees(atan2(sin(dl) * cos(p2), cos(p1) * sin(p2) - sin(p1) * cos(p2) * cos(dl)))
    return (b + 360) % 360
}

@Composable
fun QiblaPage() = PageColumn {
    val deg = qiblaBearing(Store.lat, Store.lng)
    Panel(Modifier.fillMaxWidth(), color = P.card) {
        GText("↑", Modifier.align(Alignment.CenterHorizontally).rotate(deg.toFloat()), color = P.accent, fontSize = 96.sp)
        GText("${Quran.digits(deg.roundToInt())}°", Modifier.align(Alignment.CenterHorizontally), color = P.ink, fontSize = 40.sp, fontWeight = FontWeight.Bold)
    }
    placeSection()
}

@Composable
fun RamadanPage() = PageColumn {
    val month = Data.months[8]
    Panel(Modifier.fillMaxWidth(), color = P.card) {
        if (RamadanInfo.inRamadan()) {
            Title("${Quran.digits(RamadanInfo.dayOf())} $month")
            RamadanInfo.end()?.let { Sub("$it") }
        } else RamadanInfo.start()?.let {
            Title("$month · $it")
            Sub("${Quran.digits((it.toEpochDay() - LocalDate.now().toEpochDay()).toInt())} يومًا")
        }
    }
    val t = Store.times()
    for (p in listOf(Prayer.FAJR, Prayer.MAGHRIB)) SettingRow(p.ar, null) { Sub(Alerts.timeText(t.getValue(p)), size = 15.sp, color = P.ink) }
}

/** Today's account: prayers prayed, sunnah done, tasbih and Quran pages. */
@Composable
fun TodayPage() = PageColumn {
    val d = LocalDate.now()
    Title("${dayName(d)} · ${Data.hijri(d).let { "${Quran.digits(it.day)} ${it.monthName}" }}")
    Wrap {
        Prayer.entries.filter { it.alertable }.forEach { p ->
            val on = Data.prayed(d, p)
            Choice((if (on) "✓ " else "") + p.ar, on) { Data.setPrayed(d, p, !on) }
        }
    }
    Wrap {
        listOf("witr" to "الوتر", "duha" to "الضحى", "qiyam" to "القيام").forEach { (k, label) ->
            val on = Data.extra(d, k)
            Choice((if (on) "✓ " else "") + label, on) { Data.setExtra(d, k, !on) }
        }
    }
    Sub("📿 ${Quran.digits(Data.tasbih)} · 📖 ${Quran.digits(Data.pagesToday())} / ${Quran.digits(Data.wirdToday())}", size = 15.sp, color = P.ink)
}
