/*
 * Defines a catalogue of weekly goals, each pairing a target with a function that counts what was
 * achieved between two dates, drawing on Stats, Data, Sadaqa and a "khatma_log" JSON kept in
 * shared preferences. Which goals the user has picked is stored as a string set of goal ids.
 * progress works out the Saturday-anchored week, shifts it back by whole weeks, clamps its end to
 * today and hands that range to the goal's counter.
 */
package com.privaria.app

import java.time.DayOfWeek
import java.time.LocalDate
import org.json.JSONObject

object Goals {

    /** An elective weekly goal. `count` = days/units achieved in [from..to]. */
    data class Goal(
        val id: String,
        val icon: String,
        val name: String,      // concise Arabic description with any config
        val target: Int,
        val count: (LocalDate, LocalDate) -> Int,
    )

    /**
     * Returns every date from a to b inclusive, e.g. Saturday to Monday gives three dates; if a is
     * after b the list is empty.
     */
    private fun days(a: LocalDate, b: LocalDate) = generateSequence(a) { it.plusDays(1) }
        .takeWhile { !it.isAfter(b) }
        .toList()

    /** Saturday-anchored week containing [d]. */
    fun weekStart(d: LocalDate = LocalDate.now()): LocalDate {
        var s = d
        // Steps back at most six days, e.g. a Wednesday moves back four days to the preceding
        // Saturday.
        while (s.dayOfWeek != DayOfWeek.SATURDAY) s = s.minusDays(1)
        return s
    }

    /** All electives. */
    val all: List<Goal> = listOf(
        // The 5 prayers: 1 per prayer per day → 35/week.
        Goal("five", "🕌", "الصلوات الخمس كل يوم", 5 * 7) { a, b ->
            days(a, b).sumOf { Stats.prayedOn(it) }
        },
        Goal("witr", "🌙", "الوتر كل ليلة", 7) { a, b -> days(a, b).count { Data.extra(it, "witr") } },
        Goal("rawatib", "🤲", "السنن الرواتب (4 في اليوم)", 4 * 7) { a, b ->
            days(a, b).sumOf { Stats.rawatibOn(it) }
        },
        Goal("duha", "☀", "صلاة الضحى 3 مرات", 3) { a, b -> days(a, b).count { Data.extra(it, "duha") } },
        Goal("qiyam", "✨", "قيام الليل مرتين", 2) { a, b -> days(a, b).count { Data.extra(it, "qiyam") } },
        Goal("fast", "🍽", "صيام يومين", 2) { a, b -> days(a, b).count { Data.extra(it, "fast") } },
        Goal("morning", "🌅", "أذكار الصباح كل يوم", 7) { a, b ->
            days(a, b).count { Stats.colDoneOn("morning", it) }
        },
        Goal("evening", "🌇", "أذكار المساء كل يوم", 7) { a, b ->
            days(a, b).count { Stats.colDoneOn("evening", it) }
        },
        Goal("quran", "📖", "قراءة القرآن كل يوم", 7) { a, b ->
            days(a, b).count {
                // The log is read as a JSON object keyed by ISO date strings; the day counts when
                // its value is above zero, and any parse failure counts the day as not done.
                try { JSONObject(Store.prefs.getString("khatma_log", "{}")!!).optInt(it.toString()) > 0 }
                catch (e: Throwable) { false }
            }
        },
        Goal("juz", "📗", "جزء في الأسبوع (20 صفحة)", 20) { a, b ->
            try {
                // Parsed once for the whole range; dates missing from the log add zero, and any
                // failure makes the whole week 0.
                val j = JSONObject(Store.prefs.getString("khatma_log", "{}")!!)
                days(a, b).sumOf { j.optInt(it.toString()) }
            } catch (e: Throwable) { 0 }
        },
        Goal("mulk", "📖", "سورة الملك كل ليلة", 7) { a, b -> days(a, b).count { Data.extra(it, "mulk") } },
        Goal("baqarah", "📗", "خواتيم البقرة كل ليلة", 7) { a, b ->
            days(a, b).count { Data.extra(it, "baqarah") }
        },
        Goal("sadaqa", "💰", "صدقة مرة على الأقل", 1) { a, b -> Sadaqa.countBetween(a, b) },
        Goal("kahf", "🕌", "سورة الكهف يوم الجمعة", 1) { _, b ->
            // Done on the last day of the range or the day before it
            if (Data.extra(b, "kahf") || Data.extra(b.minusDays(1), "kahf")) 1 else 0
        },
    )

    /**
     * With nothing stored, five goals are chosen by default; the getter copies the stored set, and
     * the setter saves it and then calls Store.bump.
     */
    var chosen: Set<String>
        get() = Store.prefs.getStringSet("goals", setOf("five", "witr", "morning", "evening", "quran"))!!
            .toSet()
        set(v) { Store.prefs.edit().putStringSet("goals", v).apply(); Store.bump() }

    /** Progress of a goal for the given week (0 = current Sat–Fri, 1 = previous…). */
    fun progress(g: Goal, weeksAgo: Int = 0): Int {
        // Each week back moves the start seven days earlier.
        val s = weekStart().minusDays(7L * weeksAgo)
        // The end is clamped to today, so the current week counts only days so far: on a Tuesday
        // it covers Saturday to Tuesday, four days, while past weeks end on Friday.
        return g.count(s, minOf(s.plusDays(6), LocalDate.now()))
    }
}
