package com.privaria.app

import java.time.LocalDate

object RamadanInfo {
    /** Ramadan start date in Gregorian (the Hijri 1st of month 9). */
    fun start(): LocalDate? {
        // walk back to the 1st of current Ramadan
        var d = LocalDate.now()
        val h = Data.hijri(d)
        if (h.month == 9) {
            // Inside month 9, subtract the days already elapsed: Hijri day 5 gives today minus 4.
            return d.minusDays((h.day - 1).toLong())
        }
        // otherwise find the next Ramadan start
        for (i in 0 until 400) {
            d = d.plusDays(1)
            val x = Data.hijri(d)
            if (x.month == 9 && x.day == 1) return d
        }
        return null
    }
    fun end(): LocalDate? = start()?.let {
        var d = it
        for (i in 0 until 31) {
            d = d.plusDays(1)
            // The first day past month 9 means the previous day ends Ramadan.
            if (Data.hijri(d).month != 9) return d.minusDays(1)
        }
        d
    }
    fun inRamadan(): Boolean = Data.hijri().month == 9
    fun dayOf(): Int = Data.hijri().day
}
