/*
 * Keeps a personal journal of dated achievement entries as a JSON array in SharedPreferences,
 * under a separate key in kids mode. Every write goes through add, which reloads the whole list,
 * appends, sorts by time, trims and saves. level and bond log unlocks as they happen. start must
 * run first: it seeds past unlocks once, then imports earned badges once, then logs a starting
 * snapshot.
 */
package com.privaria.app

import android.content.SharedPreferences
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

/**
 * سجل المنجزات الشخصي: يربط المستويات والأوسمة والأصدقاء والهدايا بتواريخها.
 */
object Journal {
    data class Entry(val t: Long, val icon: String, val text: String)

    private val sp: SharedPreferences get() = Store.prefs
    /**
     * The key, and the "_before" and "_started" flags derived from it, follow Pet.kids, so the two
     * modes keep separate journals.
     */
    private fun key() = if (Pet.kids) "kid_journal" else "journal"

    /**
     * Any parse failure, such as malformed JSON or a missing "t" or "x", yields an empty list
     * rather than an exception.
     */
    fun entries(): List<Entry> = runCatching {
        val a = JSONArray(sp.getString(key(), "[]"))
        (0 until a.length()).map { a.getJSONObject(it) }.map { Entry(it.getLong("t"), it.optString("i"), it.getString("x")) }
    }.getOrDefault(emptyList())

    fun add(icon: String, text: String, t: Long = System.currentTimeMillis()) {
        val all = (entries() + Entry(t, icon, text)).sortedBy { it.t }
        // اللحظة الأساسية تبقى دائمًا (t == 0 إشارة) + الأحدث
        val base = all.filter { it.t == 0L }
        // Every t == 0 entry is kept, plus the newest 500 others. For example, 3 seeded and 501
        // dated entries save as 503, with the oldest dated one dropped.
        val trimmed = (base + all.filter { it.t != 0L }.takeLast(500))
        val a = JSONArray()
        for (e in trimmed) a.put(JSONObject().put("t", e.t).put("i", e.icon).put("x", e.text))
        sp.edit().putString(key(), a.toString()).apply()
    }

    /** يسجل بلوغ المستوى مع الأصدقاء والأشكال المفتوحة عنده */
    fun level(l: Int) {
        add("✨", "بلغت المستوى ${Quran.digits(l)}")
        // أصدقاء/أشكال فُتحت عند هذا المستوى
        Species.entries.filter { Progress.speciesLevel(it) == l }
            .forEach { add("🐾", "صديق جديد: ${it.ar} — بالمستوى ${Quran.digits(l)}") }
        Species.entries.forEach { sp2 ->
            PetLooks.of(sp2).filter { it.level == l && !it.hidden }
                .forEach { add("🎨", "شكل جديد: ${it.name} (${sp2.ar}) — بالمستوى ${Quran.digits(l)}") }
        }
    }

    /** يسجل الهدايا والمراتب المفتتحة بين نقاط الصداقة السابقة واللاحقة */
    fun bond(before: Int, after: Int, steps: List<Pair<Int, String>>) {
        // The range excludes before. With before 10 and after 15, gifts at 11 through 15 are
        // logged. If after is not above before, nothing is logged.
        Friendship.gifts.filter { it.bond in (before + 1)..after }
            .forEach { add(it.icon, "هدية صداقة: ${it.name} — عند ${Quran.digits(it.bond)} ❤") }
        steps.filter { it.first in (before + 1)..after }
            .forEach { add("💞", "مرتبة صداقة جديدة: ${it.second} — عند ${Quran.digits(it.first)} ❤") }
    }

    /** يبذر مرة واحدة بما فات: الأصدقاء المفتوحون + الأشكال + الهدايا */
    private fun before() {
        // The flag is saved before seeding, so this block runs at most once per key. Its entries
        // use t = 0, so they sort first and survive trimming.
        if (sp.getBoolean(key() + "_before", false)) return
        sp.edit().putBoolean(key() + "_before", true).apply()
        val lvl = Progress.level()
        Species.entries.filter { Progress.speciesOpen(it) }
            .sortedBy { Progress.speciesLevel(it) }
            .forEach {
                val n = Progress.speciesLevel(it)
                add("🐾", "صديق: ${it.ar} — ${if (n <= 1) "مفتوح من البداية" else "بالمستوى ${Quran.digits(n)}"}", 0L)
            }
        Friendship.gifts.filter { Progress.bondPoints >= it.bond }
            .forEach { add(it.icon, "هدية صداقة: ${it.name} — عند ${Quran.digits(it.bond)} ❤", 0L) }
        Species.entries.forEach { sp2 ->
            PetLooks.of(sp2).filter { !it.hidden && it.level in 2..lvl }
                .forEach { add("🎨", "شكل: ${it.name} (${sp2.ar}) — بالمستوى ${Quran.digits(it.level)}", 0L) }
        }
    }

    /** ينقل الأوسمة بتواريخها + لحظة بدء السجل */
    fun start() {
        before()
        if (sp.getBoolean(key() + "_started", false)) return
        sp.edit().putBoolean(key() + "_started", true).apply()
        val zone = ZoneId.systemDefault()
        for ((id, day) in Progress.earned()) {
            val b = Progress.badges.firstOrNull { it.id == id } ?: continue
            val t = runCatching {
                // The badge day is read as an ISO date and set to noon local time. If it cannot be
                // parsed, the current time is used instead.
                LocalDate.parse(day).atTime(12, 0).atZone(zone).toInstant().toEpochMilli()
            }.getOrDefault(System.currentTimeMillis())
            add(b.icon, "وسام: ${b.name} — ${b.how}", t)
        }
        add("📜", "بدأ السجل: المستوى ${Quran.digits(Progress.level())} · ${Quran.digits(Progress.bondPoints)} ❤ صداقة · ${Quran.digits(Species.entries.count { Progress.speciesOpen(it) })} صديقًا مفتوحًا")
    }
}
