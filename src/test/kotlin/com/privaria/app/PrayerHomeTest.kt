/*
 * Launches MainActivity on the prayer tab and checks it against Store.times and window. The first
 * test uses a place where the local clock reads 16:45, so Maghrib is next and the forbidden-time
 * banner shows. It marks prayers through the sheet, the notification receiver and Data, then opens
 * the day sheet for the first special day in the coming week. The second test checks that polar
 * and summer-night times stay in order, and that London after midnight falls in the Isha-to-Fajr
 * window. The third polls the daily words card until each ↻ brings new text.
 */
package com.privaria.app

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.TimeZone
import kotlinx.coroutines.runBlocking

/** The home shows today's times, the next prayer's countdown and the
 *  forbidden-time banner for a saved place; the prayer sheet and the notification mark a prayer; the day sheet opens. */
@RunWith(RobolectricTestRunner::class)
class PrayerHomeTest {
    @get:Rule val rule = createEmptyComposeRule()
    @get:Rule val standIn = StandInRule()
    /**
     * The default zone is saved here and restored after each test, because afternoonPlace and the
     * polar test change it for the whole JVM.
     */
    private val saved = TimeZone.getDefault()
    @After fun restore() = TimeZone.setDefault(saved)

    /** A zone and longitude where the local clock reads 16:45 now: after Asr, before Maghrib at the equator. */
    private fun afternoonPlace() {
        // This is minutes since UTC midnight; for example, 10:00 UTC gives 600.
        val utc = (System.currentTimeMillis() / 60_000 % 1440).toInt()
        // This is the offset that makes local time 16:45, folded into the range -720..720. With
        // utc 600: 1005 - 600 = 405, which is GMT+06:45. With utc 1200: floorMod(-195, 1440) =
        // 1245, which is over 720, so it becomes -195, or GMT-03:15.
        val off = Math.floorMod(16 * 60 + 45 - utc, 1440).let { if (it > 720) it - 1440 else it }
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", if (off < 0) "-" else "+", Math.abs(off) / 60, Math.abs(off) % 60)))
        // At four minutes per degree, a longitude of off / 4 puts solar noon near local 12:00 on
        // the equator, so 16:45 lands after Asr and before Maghrib. An offset of 405 gives
        // 101.25°.
        Store.setLocation(0.0, off / 4.0, "")
    }

    private fun has(t: String) =
        rule.onAllNodesWithText(t, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    @Test fun homeTimesCountdownAndBanner_prayerMarked_daySheet() {
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        Store.init(ctx)
        afternoonPlace()
        rule.mainClock.autoAdvance = false
        ActivityScenario.launch(MainActivity::class.java).use {
            Nav.tab = "prayer"
            rule.step()
            val t = Store.times()
            // Every alertable prayer's time, formatted by Alerts.timeText, must appear on the tab.
            assertTrue(Prayer.entries.filter { it.alertable }.all { has(Alerts.timeText(t.getValue(it))) })
            val w = window()
            assertEquals(Prayer.MAGHRIB, w.next)
            val left = w.nextAt - System.currentTimeMillis()
            // The countdown text may fall on either side of a minute boundary, so both left and
            // left plus one minute are accepted.
            assertTrue(has("بعد ${durationText(left)}") || has("بعد ${durationText(left + 60_000)}"))
            assertTrue(has("وقت نهي عن صلاة النافلة"))

            val today = LocalDate.now()
            Nav.prayerSheet = Prayer.FAJR
            rule.step()
            rule.onNodeWithText("صليت ✓").performSemanticsAction(SemanticsActions.OnClick)
            assertTrue(Data.prayed(today, Prayer.FAJR))
            // The notification's PRAYED action marks Dhuhr, which makes two prayers for today.
            AlertReceiver().onReceive(ctx, Intent(AlertReceiver.PRAYED).putExtra("prayer", "DHUHR"))
            assertEquals(2, Stats.prayedOn(today))
            listOf(Prayer.ASR, Prayer.MAGHRIB, Prayer.ISHA).forEach { Data.setPrayed(today, it, true) }
            // Marking the remaining three completes today, and the streak must then read 1.
            assertEquals(1, Stats.prayerStreak())

            Nav.prayerSheet = null
            // This is the first day in the coming week that DayInfo knows about; first throws if
            // none lies in that range.
            val day = (0L..7L).map { today.plusDays(it) }.first { DayInfo.of(it) != null }
            Nav.daySheet = day
            rule.step()
            assertTrue(has(DayInfo.of(day)!!.parts.first().name) && has("فضله") && has("سننه وأعماله"))
        }
    }

    /** Where the sun does not rise, set or reach the angle that day (Tromsø in December and June, London
     *  on a June night), the times still come in order and the tab opens. */
    @Test fun polarPlaceTimesInOrder_prayerTabOpens() {
        Store.init(ApplicationProvider.getApplicationContext())
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Oslo"))
        Store.setLocation(69.6492, 18.9553, "")
        // Equal neighbours pass; only a time that comes before the one preceding it fails.
        fun ordered(t: Iterable<Int>) = t.zipWithNext().all { (a, b) -> a <= b }
        assertTrue(listOf(LocalDate.of(2026, 12, 17), LocalDate.of(2027, 6, 21)).all { ordered(Store.times(it).values) })
        rule.mainClock.autoAdvance = false
        ActivityScenario.launch(MainActivity::class.java).use {
            Nav.tab = "prayer"
            rule.step()
            val t = Store.times().filterKeys { it.alertable }.values
            assertTrue(ordered(t) && t.all { has(Alerts.timeText(it)) })
        }
        val london = ZoneId.of("Europe/London")
        TimeZone.setDefault(TimeZone.getTimeZone(london))
        Store.setLocation(51.5, -0.13, "")
        // At half past midnight London time, the window must run from Isha to Fajr.
        val w = window(LocalDateTime.of(2027, 6, 21, 0, 30).atZone(london).toInstant().toEpochMilli())
        assertEquals(Prayer.ISHA to Prayer.FAJR, w.current to w.next)
    }

    /** Each part of the daily words card moves on to another ayah and another hadith with its ↻. */
    @Test fun dailyWordsCardMovesOn() {
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        Store.init(ctx)
        // Polls up to 100 times, sleeping 100 ms of real time and stepping 100 ms of compose clock
        // on each pass, so background loads can land. It fails if ok() is still false after that.
        fun until(ok: () -> Boolean) { repeat(100) { if (ok()) return; Thread.sleep(100); rule.step(100) }; assertTrue(ok()) }
        // The hadith text is the loaded result's title when first is set, and otherwise the text
        // from second.
        fun hadith() = runBlocking { DailyWordsFetch(ctx).load() }.let { it.first?.title ?: it.second!!.second.text }
        rule.mainClock.autoAdvance = false
        ActivityScenario.launch(MainActivity::class.java).use {
            Nav.tab = "prayer"
            rule.step()
            until { Quran.ready && has(Quran.ofTheDay()!!.text) }
            val ayah = Quran.ofTheDay()!!.text
            val h = hadith()
            until { has(h) }
            // The first ↻ belongs to the ayah and the second to the hadith.
            rule.onAllNodesWithText("↻")[0].performSemanticsAction(SemanticsActions.OnClick)
            until { !has(ayah) && has(Quran.ofTheDay()!!.text) }
            rule.onAllNodesWithText("↻")[1].performSemanticsAction(SemanticsActions.OnClick)
            val next = hadith()
            // A fresh load after the second ↻ must give a different hadith.
            assertNotEquals(h, next)
            until { has(next) }
        }
    }
}
