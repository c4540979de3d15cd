/*
 * Picks the current season at call time and maps it to a fixed colour palette. now() first reads a
 * Hijri date from Data.hijri(); if that lookup fails or gives null, it falls through to the
 * Gregorian month, so Ramadan and Eid win over the ordinary season. pal() chains now() into
 * palOf(), which passes eight colours per season to pal9.
 */
package com.privaria.app

import java.time.LocalDate

/**
 * موسم العام — ربيع/صيف/خريف/شتاء/رمضان/عيد — من التقويم الهجري أولاً
 * ثم من شهر السنة، ومنه تُؤخذ لوحة الألوان. رمضان > العيد > موسم السنة.
 */
object YearSeason {

    enum class S(val ar: String) { SPRING("الربيع"), SUMMER("الصيف"), AUTUMN("الخريف"), WINTER("الشتاء"), RAMADAN("رمضان"), EID("العيد") }

    /** الموسم الحالي — يُحسب لحظياً. */
    fun now(): S {
        // runCatching turns any exception from the Hijri lookup into null, so the Gregorian branch
        // still gives an answer.
        val h = runCatching { Data.hijri() }.getOrNull()
        if (h != null) {
            if (h.month == 9) return S.RAMADAN
            // Covers days 1 to 3 of month 10: day 3 gives EID, day 4 falls through to the month
            // table.
            if (h.month == 10 && h.day <= 3) return S.EID
            // A second Eid window covers days 10 to 13 of month 12.
            if (h.month == 12 && h.day in 10..13) return S.EID
        }
        // December, January and February reach else and give WINTER.
        return when (LocalDate.now().monthValue) {
            3, 4, 5 -> S.SPRING
            6, 7, 8 -> S.SUMMER
            9, 10, 11 -> S.AUTUMN
            else -> S.WINTER
        }
    }

    /**
     * now() runs again on each call, so the palette follows the current date instead of a cached
     * season.
     */
    fun pal(): Pal = palOf(now())

    fun palOf(s: S): Pal = when (s) {
        S.SPRING -> pal9(false,
            0xFFF7FAF2, 0xFFFFFFFF,
            0xFFEAF3E2, 0xFFD2E4C4, 0xFF22381C,
            0xFF63785A, 0xFF4E9A3E, 0xFFE0709A)
        S.SUMMER -> pal9(false,
            0xFFF0F8F8, 0xFFFFFFFF,
            0xFFDDF0EE, 0xFFC2E0DC, 0xFF0E3238,
            0xFF4E7074, 0xFF0E8A8A, 0xFFE0A030)
        S.AUTUMN -> pal9(false,
            0xFFFBF3E8, 0xFFFFFAF2,
            0xFFF3E2CC, 0xFFE3C8A4, 0xFF3E2410,
            0xFF85664A, 0xFFC0561E, 0xFF8A6A1A)
        S.WINTER -> pal9(true,
            0xFF0E1520, 0xFF15202E,
            0xFF1C293A, 0xFF2C3C52, 0xFFEAF0F8,
            0xFF9AAABE, 0xFF8EC4F0, 0xFFF0B860)
        S.RAMADAN -> pal9(true,
            0xFF120E24, 0xFF1A1432,
            0xFF231B42, 0xFF382C62, 0xFFF6EEDC,
            0xFFB4A8C8, 0xFFF2C14E, 0xFFE85A4F)
        S.EID -> pal9(false,
            0xFFFDF6F8, 0xFFFFFFFF,
            0xFFF8E6EC, 0xFFEECBD6, 0xFF3A1A2A,
            0xFF8A6070, 0xFFB0407A, 0xFF2E9A8A)
    }
}
