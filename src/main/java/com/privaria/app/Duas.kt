package com.privaria.app

import android.content.SharedPreferences
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime
import org.json.JSONArray
import org.json.JSONObject

/** The user's own duas, the people to pray for, and the dua reminders. */
object Duas {

    data class Dua(val id: Long, val text: String, val cat: Int)
    data class Person(val id: Long, val name: String, val note: String)

    val cats = listOf("لنفسي", "لوالديّ", "لأهلي وذريتي", "للمسلمين", "أخرى")

    private val sp: SharedPreferences get() = Store.prefs

    // ── my duas ────────────────────────────────────────────────────────────
    fun duas(): List<Dua> = runCatching {
        // Malformed stored JSON reads as an empty list instead of throwing.
        val a = JSONArray(sp.getString("my_duas", "[]"))
        (0 until a.length()).map { val o = a.getJSONObject(it); Dua(o.getLong("id"), o.getString("t"), o.getInt("c")) }
    }.getOrDefault(emptyList())

    private fun saveDuas(l: List<Dua>) {
        val a = JSONArray(); l.forEach { a.put(JSONObject().put("id", it.id).put("t", it.text).put("c", it.cat)) }
        sp.edit().putString("my_duas", a.toString()).apply(); Store.bump()
    }

    /**
     * The id is the creation time in milliseconds; update and delete act on every entry with that
     * id.
     */
    fun add(text: String, cat: Int) = saveDuas(duas() + Dua(System.currentTimeMillis(), text.trim(), cat))
    /**
     * An id not in the list leaves it unchanged.
     */
    fun update(d: Dua) = saveDuas(duas().map { if (it.id == d.id) d else it })
    fun delete(id: Long) = saveDuas(duas().filterNot { it.id == id })

    // ── people ─────────────────────────────────────────────────────────────
    fun people(): List<Person> = runCatching {
        val a = JSONArray(sp.getString("pray_for", "[]"))
        (0 until a.length()).map { val o = a.getJSONObject(it); Person(o.getLong("id"), o.getString("n"), o.optString("note")) }
    }.getOrDefault(emptyList())

    private fun savePeople(l: List<Person>) {
        val a = JSONArray(); l.forEach { a.put(JSONObject().put("id", it.id).put("n", it.name).put("note", it.note)) }
        sp.edit().putString("pray_for", a.toString()).apply(); Store.bump()
    }

    fun addPerson(name: String, note: String) = savePeople(people() + Person(System.currentTimeMillis(), name.trim(), note.trim()))
    fun deletePerson(id: Long) = savePeople(people().filterNot { it.id == id })

    // ── reminders ──────────────────────────────────────────────────────────
    var remindLastThird: Boolean
        get() = sp.getBoolean("dua_third", false)
        set(v) { sp.edit().putBoolean("dua_third", v).apply(); Store.bump() }

    var remindFriday: Boolean
        get() = sp.getBoolean("dua_friday", true)
        set(v) { sp.edit().putBoolean("dua_friday", v).apply(); Store.bump() }

    /** Which prayer's adhan the reminder follows. null = off. */
    var remindAfterAdhan: Prayer?
        get() = sp.getString("dua_adhan", null)?.let { name -> runCatching { Prayer.valueOf(name) }.getOrNull() }
        set(v) { sp.edit().putString("dua_adhan", v?.name).apply(); Store.bump() }

    /** Minute-of-day reminder times for the given date. */
    fun events(date: LocalDate, t: Map<Prayer, Int>): List<Int> {
        val out = mutableListOf<Int>()
        // Three minutes after the chosen prayer's time; getValue throws if the map lacks that
        // prayer.
        remindAfterAdhan?.let { out += t.getValue(it) + 3 }
        // Friday reminder is 45 minutes before maghrib.
        if (remindFriday && date.dayOfWeek == DayOfWeek.FRIDAY) out += t.getValue(Prayer.MAGHRIB) - 45
        if (remindLastThird) {
            // Start of the last third of the night, between maghrib and the next day's fajr.
            val fajr = Store.times(date.plusDays(1)).getValue(Prayer.FAJR) + 1440
            val start = t.getValue(Prayer.MAGHRIB)
            // Integer math, wrapped to a minute of day. Example: maghrib 1110 and next fajr
            // 300+1440=1740 give 1110 + 630*2/3 = 1530, and 1530 % 1440 = 90 (01:30).
            out += (start + (fajr - start) * 2 / 3) % 1440
        }
        return out
    }

    /** Body of the dua notification: people to pray for and a random saved dua. */
    fun reminderText(): String {
        // Only the first six names are shown; with no people and no duas the fallback sentence is
        // used.
        val who = people().map { it.name }
        val dua = duas().randomOrNull()?.text
        return (listOfNotNull(
            who.takeIf { it.isNotEmpty() }?.let { "ادعُ لـ: " + it.take(6).joinToString("، ") },
            dua,
        )).joinToString(" · ").ifBlank { "وقت يُرجى فيه قبول الدعاء، فادعُ الله" }
    }

    /** Which dua time we're in now. */
    fun whichTime(): String {
        // Minutes since midnight, the same unit as the prayer times it is compared with.
        val now = LocalTime.now().let { it.hour * 60 + it.minute }
        val t = Store.times()
        val isFri = LocalDate.now().dayOfWeek == DayOfWeek.FRIDAY
        return when {
            // Friday, from asr until maghrib.
            isFri && now >= t.getValue(Prayer.ASR) && now <= t.getValue(Prayer.MAGHRIB)
                -> "آخر ساعة من يوم الجمعة"
            // Covers fajr up to two hours after isha; everything else, including before fajr,
            // falls through to the last third.
            now in t.getValue(Prayer.FAJR)..(t.getValue(Prayer.ISHA) + 120)
                -> "بين الأذان والإقامة"
            else -> "الثلث الأخير من الليل"
        }
    }
}
