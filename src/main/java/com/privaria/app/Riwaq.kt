/*
 * Works out which part of the day it is from the prayer times, then supplies a sky gradient and a
 * UI palette for it. Both moment and sky take the sorted boundaries from points and pick the
 * latest one at or before the current minute. Before the first boundary of the day, they wrap to
 * the last one. sky also fades toward the next boundary's colors, and pal maps the moment to a
 * fixed palette.
 */
package com.privaria.app

import androidx.compose.ui.graphics.Color

/** Sky colors, palette and the current moment of the day, derived from the prayer times. */
object Riwaq {

    enum class Moment { FAJR, SUNRISE, DHUHR, ASR, MAGHRIB, ISHA, MIDNIGHT }

    /**
     * Rebuilt on every call from times(), so changed prayer times take effect at once. DHUHR
     * starts 90 minutes before the Dhuhr time and MAGHRIB 20 minutes before Maghrib.
     */
    private fun points(): List<Pair<Int, Moment>> {
        val t = times()
        val fajr = t.getValue(Prayer.FAJR)
        val isha = t.getValue(Prayer.ISHA)
        // Midpoint from Isha to the next day's Fajr. For example, Fajr 300 and Isha 1200 give (300
        // + 1440 + 1200) / 2 = 1470, and 1470 % 1440 = 30.
        val midnight = ((fajr + 1440 + isha) / 2) % 1440   // midway through the night
        return listOf(
            fajr to Moment.FAJR,
            t.getValue(Prayer.SUNRISE) to Moment.SUNRISE,
            (t.getValue(Prayer.DHUHR) - 90) to Moment.DHUHR,
            t.getValue(Prayer.ASR) to Moment.ASR,
            (t.getValue(Prayer.MAGHRIB) - 20) to Moment.MAGHRIB,
            isha to Moment.ISHA,
            midnight to Moment.MIDNIGHT,
        ).sortedBy { it.first }
    }

    fun moment(): Moment {
        Sky.tick   // read so that callers follow the minute tick
        val now = nowMin(); val pts = points()
        // Early in the day, before the first boundary (for example 00:10 when MIDNIGHT is at 30),
        // the previous evening's last point is still current.
        val cur = pts.lastOrNull { it.first <= now } ?: pts.last()
        return cur.second
    }

    /**
     * Blends the colors of the current point toward those of the next one during the last
     * 30 minutes before it begins.
     */
    fun sky(): Pair<Color, Color> {
        val now = nowMin(); val pts = points()
        val ci = pts.indexOfLast { it.first <= now }.let { if (it < 0) pts.lastIndex else it }
        val nxt = pts[(ci + 1) % pts.size]
        // Minutes until the next boundary, wrapping past midnight. With the next boundary at 1200
        // and now at 1185, this gives 15, so t is 0.5 on the following line.
        val until = (nxt.first - now + 1440) % 1440
        val t = if (until < 30) 1f - until / 30f else 0f
        val a = colors(pts[ci].second); val b = colors(nxt.second)
        return Tints.mix(a.first, b.first, t) to Tints.mix(a.second, b.second, t)
    }

    fun colors(m: Moment): Pair<Color, Color> = when (m) {
        Moment.FAJR -> Color(0xFF3B3A78) to Color(0xFF8E7BC0)
        Moment.SUNRISE -> Color(0xFF6C8FC8) to Color(0xFFF2C47A)
        Moment.DHUHR -> Color(0xFF7FC2E8) to Color(0xFFDDEFE0)
        Moment.ASR -> Color(0xFF8AB0CC) to Color(0xFFF0C890)
        Moment.MAGHRIB -> Color(0xFF6A4A88) to Color(0xFFF08A5A)
        Moment.ISHA -> Color(0xFF0E1830) to Color(0xFF233A5E)
        Moment.MIDNIGHT -> Color(0xFF070C1A) to Color(0xFF15213A)
    }

    /** The palette for the current moment. */
    fun pal(): Pal = palOf(moment())

    fun palOf(m: Moment): Pal = when (m) {
        Moment.FAJR -> pal9(true, 0xFF15162E, 0xFF1D1F3C, 0xFF262A4C, 0xFF3A3F68,
            0xFFF0ECF8, 0xFFB0A8CC, 0xFF9FB4F0, 0xFFC9A66B)
        Moment.SUNRISE -> pal9(false, 0xFFF8F4EA, 0xFFFFFCF5, 0xFFF0E7D2, 0xFFE0D2B0,
            0xFF174D43, 0xFF5E7A70, 0xFF174D43, 0xFFB0883E)
        Moment.DHUHR -> pal9(false, 0xFFF8F7F4, 0xFFFFFFFF, 0xFFEDF2EE, 0xFFD5E0D8,
            0xFF123E36, 0xFF587268, 0xFF174D43, 0xFFC9A66B)
        Moment.ASR -> pal9(false, 0xFFF5EFE3, 0xFFFFFAF0, 0xFFEFE3CC, 0xFFDDCBA6,
            0xFF2E2414, 0xFF7A6A4E, 0xFF498E91, 0xFFB0883E)
        Moment.MAGHRIB -> pal9(true, 0xFF21141C, 0xFF2B1A24, 0xFF36212E, 0xFF523246,
            0xFFF8E8E4, 0xFFC8A0A4, 0xFFF0A070, 0xFFC9A66B)
        Moment.ISHA -> pal9(true, 0xFF101D35, 0xFF172743, 0xFF1F3152, 0xFF2E4570,
            0xFFF5EFE3, 0xFFA8B4C8, 0xFFC9A66B, 0xFFC9A66B)
        Moment.MIDNIGHT -> pal9(true, 0xFF0A1224, 0xFF111B33, 0xFF182441, 0xFF26365C,
            0xFFE8ECF4, 0xFF98A4BC, 0xFFC8D2E4, 0xFFC9A66B)
    }
}
