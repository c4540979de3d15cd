/*
 * Has two checks. check sets the zone, computes PrayTimes for a date and place, and compares each
 * prayer, in Prayer.entries order, with a row of hh:mm strings to within a minute. The window test
 * sets Makkah's location and method, calls window at three clock times, and builds the expected
 * boundaries from Store.times, so both sides use the same computed minutes.
 */
package com.privaria.app

import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.TimeZone
import kotlin.math.abs

/** Prayer times by Method and Asr factor, and the current/next prayer window. */
@RunWith(RobolectricTestRunner::class)
class PrayerTimesTest {
    private val saved = TimeZone.getDefault()
    @After fun restoreZone() = TimeZone.setDefault(saved)

    private fun zone(id: String) = TimeZone.setDefault(TimeZone.getTimeZone(id))

    /** [expected]: "hh:mm" for Fajr, sunrise, Dhuhr, Asr, Maghrib, Isha in the place's own time. */
    private fun check(tz: String, date: String, lat: Double, lng: Double, m: Method, asr: Int, expected: String) {
        zone(tz)
        val got = PrayTimes.compute(LocalDate.parse(date), lat, lng, m, asr)
        // The i-th token is matched with Prayer.entries[i], so the entries must come in the order
        // the token row uses.
        expected.split(" ").forEachIndexed { i, s ->
            val p = Prayer.entries[i]
            // hh:mm becomes minutes after midnight; for example, 05:41 gives 341.
            val want = s.substringBefore(':').toInt() * 60 + s.substringAfter(':').toInt()
            // One minute of slack allows for rounding in either computation.
            assertTrue("$tz $date $p: got ${got[p]} want $want", abs(got.getValue(p) - want) <= 1)
        }
    }

    // Expected times: adhan 4.4.6 (npm; Meeus' algorithms) with the same angles/interval and Asr factor, no adjustments.
    @Test fun methodAnglesIshaIntervalAndAsrFactor() {
        check("Asia/Riyadh", "2024-01-15", 21.4225, 39.8262, Method.MAKKAH, 1, "05:41 07:01 12:30 15:38 17:59 19:29")
        check("Africa/Cairo", "2024-07-01", 30.0444, 31.2357, Method.EGYPT, 1, "04:12 05:58 12:59 16:35 20:00 21:33")
        check("Europe/London", "2024-12-21", 51.5074, -0.1278, Method.MWL, 1, "06:00 08:04 11:59 13:38 15:54 17:51")
        check("Asia/Karachi", "2024-10-10", 24.8607, 67.0011, Method.KARACHI, 2, "05:12 06:28 12:19 16:31 18:10 19:25")
    }

    @Test fun windowBeforeFajrBetweenPrayersAndAfterIsha() {
        zone("Asia/Riyadh")
        Store.init(ApplicationProvider.getApplicationContext())
        Store.setLocation(21.4225, 39.8262, ""); Store.method = Method.MAKKAH; Store.hanafi = false
        val d = LocalDate.of(2024, 1, 15)
        val z = ZoneId.systemDefault()
        fun ms(t: LocalDateTime) = t.atZone(z).toInstant().toEpochMilli()
        // This gives the epoch milliseconds of prayer p on day, from its minutes-after-midnight
        // value in Store.times.
        fun at(day: LocalDate, p: Prayer) = ms(day.atStartOfDay().plusMinutes(Store.times(day).getValue(p).toLong()))

        val early = window(ms(d.atTime(3, 0)))
        // At 03:00, before Fajr, the window runs from the previous day's Isha to today's Fajr.
        assertEquals(Window(Prayer.ISHA, Prayer.FAJR, at(d, Prayer.FAJR), at(d.minusDays(1), Prayer.ISHA)), early)
        val noon = window(ms(d.atTime(14, 0)))
        // At 14:00 the window runs from Dhuhr to Asr on the same day.
        assertEquals(Window(Prayer.DHUHR, Prayer.ASR, at(d, Prayer.ASR), at(d, Prayer.DHUHR)), noon)
        val late = window(ms(d.atTime(23, 0)))
        // At 23:00 the next Fajr is tomorrow's, not today's.
        assertEquals(Window(Prayer.ISHA, Prayer.FAJR, at(d.plusDays(1), Prayer.FAJR), at(d, Prayer.ISHA)), late)
    }
}
