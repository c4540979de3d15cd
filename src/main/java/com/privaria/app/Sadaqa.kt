/*
 * Keeps a charity journal as a JSON array string under one preferences key and derives daily,
 * weekly, monthly and streak counts from it. Every change reads the whole list through all(),
 * edits it in memory, and hands it to save(), which rewrites the array and calls Store.bump(). The
 * counting functions all build on countBetween, which parses each entry's ISO date. The reminder
 * mode and time are separate preference ints.
 */
package com.privaria.app

import java.time.DayOfWeek
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

/**
 * Charity journal kept in prefs. Amount and note may be empty.
 */
object Sadaqa {
    data class Entry(val id: Long, val date: String, val amount: String, val note: String)

    private val sp get() = Store.prefs

    /**
     * A missing key gives an empty array, and any parse failure gives an empty list instead of an
     * exception.
     */
    fun all(): List<Entry> = runCatching {
        val arr = JSONArray(sp.getString("sadaqat", "[]"))
        (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            // An entry with no amount or note comes back as an empty string.
            Entry(o.getLong("id"), o.getString("d"), o.optString("a"), o.optString("n"))
        }
    }.getOrDefault(emptyList()).sortedByDescending { it.date + it.id }

    /**
     * The stored array is rebuilt from scratch, so its order is whatever list is passed in.
     */
    private fun save(l: List<Entry>) {
        val arr = JSONArray()
        l.forEach { arr.put(JSONObject().put("id", it.id).put("d", it.date).put("a", it.amount).put("n", it.note)) }
        sp.edit().putString("sadaqat", arr.toString()).apply()
        Store.bump()
    }

    fun add(amount: String, note: String, date: LocalDate = LocalDate.now()) {
        // The id comes from the clock. Amount and note are trimmed and may end up empty.
        save(all() + Entry(System.currentTimeMillis(), date.toString(), amount.trim(), note.trim()))
        Pet.cheer("صدقة مباركة، تقبّل الله منك")
    }

    /**
     * An unknown id rewrites the same list unchanged.
     */
    fun delete(id: Long) = save(all().filterNot { it.id == id })

    /**
     * Both ends of the range are inclusive.
     */
    fun countBetween(from: LocalDate, to: LocalDate): Int =
        all().count { LocalDate.parse(it.date).let { d -> !d.isBefore(from) && !d.isAfter(to) } }

    fun todayCount(): Int = LocalDate.now().let { countBetween(it, it) }

    fun weekCount(): Int = countBetween(Goals.weekStart(), LocalDate.now())

    fun thisMonth(): Int {
        val n = LocalDate.now()
        return countBetween(n.withDayOfMonth(1), n)
    }

    /** Consecutive weeks with at least one entry; an empty current
     *  week doesn't break a streak that was alive the week before. */
    fun weekStreak(): Int {
        val now = Goals.weekStart()
        // Example: if this week has no entries but last week does, counting starts at last week,
        // so the streak survives until this week ends empty.
        var ws = if (countBetween(now, now.plusDays(6)) > 0) now else now.minusDays(7)
        var n = 0
        // Stops at 520 weeks. Each step rescans the whole journal.
        while (n < 520 && countBetween(ws, ws.plusDays(6)) > 0) { n++; ws = ws.minusDays(7) }
        return n
    }

    // 0 off · 1 every day · 2 Fridays.
    var remind: Int
        get() = sp.getInt("sadaqa_remind", 0)
        set(v) { sp.edit().putInt("sadaqa_remind", v).apply(); Store.bump() }

    /** Minutes after midnight; default 17:00. */
    var remindAt: Int
        get() = sp.getInt("sadaqa_at", 1020)
        set(v) { sp.edit().putInt("sadaqa_at", v).apply(); Store.bump() }

    /**
     * Any mode other than 1 or 2 gives false.
     */
    fun remindsOn(d: LocalDate): Boolean =
        remind == 1 || (remind == 2 && d.dayOfWeek == DayOfWeek.FRIDAY)

    val virtues = listOf(
        "«ما نقصت صدقة من مال» (مسلم)",
        "«اتقوا النار ولو بشق تمرة» (البخاري ومسلم)",
        "«الصدقة تطفئ الخطيئة كما يطفئ الماء النار» (الترمذي، وصححه الألباني)",
        "«ما من يوم يصبح العباد فيه إلا ملكان ينزلان، فيقول أحدهما: اللهم أعط منفقًا خلفًا» (البخاري ومسلم)",
        "«كل معروف صدقة» (البخاري)",
        "«أحب الأعمال إلى الله أدومها وإن قلّ» (البخاري ومسلم)"
    )
}
