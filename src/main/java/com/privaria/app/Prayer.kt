package com.privaria.app

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.tan

/** The day's times in order; sunrise is shown but is no prayer to alert. */
enum class Prayer(val ar: String, val alertable: Boolean = true) {
    FAJR("الفجر"), SUNRISE("الشروق", false), DHUHR("الظهر"), ASR("العصر"), MAGHRIB("المغرب"), ISHA("العشاء")
}

/** Prayer times from the sun's position, in minutes after local midnight (system zone on that date). */
object PrayTimes {
    private fun rad(d: Double) = Math.toRadians(d)
    private fun deg(r: Double) = Math.toDegrees(r)
    private fun fix(a: Double, b: Double) = (a % b + b) % b

    /** [asr] is the shadow factor: 1 standard, 2 Hanafi. */
    fun compute(date: LocalDate, lat: Double, lng: Double, method: Method, asr: Int): Map<Prayer, Int> {
        val zone = ZoneId.systemDefault().rules.getOffset(date.atTime(12, 0)).totalSeconds / 3600.0
        // Julian day at local mean midnight; t is the fraction of the day.
        val jd = date.toEpochDay() + 2440587.5 - lng / 360
        fun sun(t: Double): Pair<Double, Double> {
            val d = jd + t - 2451545.0
            val g = rad(357.529 + 0.98560028 * d)
            val q = fix(280.459 + 0.98564736 * d, 360.0)
            val l = rad(q + 1.915 * sin(g) + 0.020 * sin(2 * g))
            val e = rad(23.439 - 0.00000036 * d)
            val ra = fix(deg(atan2(cos(e) * sin(l), cos(l))) / 15, 24.0)
            return asin(sin(e) * sin(l)) to q / 15 - ra   // declination, equation of time (h)
        }
        fun noon(h: Double) = fix(12 - sun(h / 24).second, 24.0)
        // Hour when the sun stands [angle]° below the horizon, before noon if [morning]. Where it never
        // does that day, [reach] takes the nearest point, noon or midnight; else the hour is NaN.
        fun below(angle: Double, h: Double, morning: Boolean, reach: Boolean = true): Double {
            val decl = sun(h / 24).first
            val c = (-sin(rad(angle)) - sin(decl) * sin(rad(lat))) / (cos(decl) * cos(rad(lat)))
            val t = deg(acos(if (reach) c.coerceIn(-1.0, 1.0) else c)) / 15
            return noon(h) + if (morning) -t else t
        }
        fun asrAt(h: Double): Double {
            val decl = sun(h / 24).first
            return below(-deg(atan(1 / (asr + tan(abs(rad(lat) - decl))))), h, false)
        }
        var h = doubleArrayOf(5.0, 6.0, 12.0, 13.0, 18.0, 18.0)
        repeat(2) {
            h = doubleArrayOf(below(method.fajr, h[0], true, false), below(0.833, h[1], true), noon(h[2]),
                asrAt(h[3]), below(0.833, h[4], false), below(method.isha, h[5], false, false))
        }
        // Where the sun never rises, Asr falls with sunset at noon.
        h[3] = min(h[3], h[4])
        // Where the sun never sinks that far, Fajr and Isha take the middle of the night (none where it never sets).
        val night = max(24 - h[4] + h[1], 0.0)
        if (h[0].isNaN()) h[0] = h[1] - night / 2
        if (h[5].isNaN()) h[5] = h[4] + night / 2
        if (method.ishaMinutes > 0) h[5] = h[4] + method.ishaMinutes / 60.0
        return Prayer.entries.associateWith { ((h[it.ordinal] + zone - lng / 15) * 60).roundToInt() }
    }
}

/** The prayer whose time has come and the next one, with their instants; reaches into yesterday and tomorrow. */
fun window(now: Long = System.currentTimeMillis()): Window {
    val zone = ZoneId.systemDefault()
    val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
    fun at(d: LocalDate, p: Prayer) =
        p to d.atStartOfDay(zone).plusMinutes(Store.times(d).getValue(p).toLong()).toInstant().toEpochMilli()
    val all = listOf(at(today.minusDays(1), Prayer.ISHA)) + Prayer.entries.map { at(today, it) } +
        at(today.plusDays(1), Prayer.FAJR)
    // Where yesterday's Isha falls after midnight, the hours before it still belong to it.
    val i = all.indexOfLast { it.second <= now }.coerceAtLeast(0)
    return Window(all[i].first, all[i + 1].first, all[i + 1].second, all[i].second)
}

/** Time left in the app's short units: "2 س 5 د", or "5 د" under an hour. */
fun durationText(ms: Long): String {
    val m = ms / 60_000
    return if (m >= 60) "${m / 60} س ${m % 60} د" else "$m د"
}
