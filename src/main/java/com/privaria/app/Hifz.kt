package com.privaria.app

import org.json.JSONArray
import org.json.JSONObject
import java.time.LocalDate
import kotlin.math.min

/** First memorisation: linear through the Qur'an, chunked, reviewed on an
 *  expanding schedule. */
object Hifz {
    data class Chunk(val id: Long, val s: Int, val from: Int, val to: Int, val day: String, val level: Int, val due: String)

    /**
     * Indexed by chunk level: level 0 waits 1 day, and level 5 caps the wait at 60 days.
     */
    private val gaps = intArrayOf(1, 3, 7, 14, 30, 60) // expanding review gaps (days)
    private val sp get() = Store.prefs

    var started: Boolean
        get() = sp.getBoolean("hifz_on", false)
        set(v) { sp.edit().putBoolean("hifz_on", v).apply(); Store.bump() }
    /** Memorise from surah 114 toward 1 by default; when false, forward
     *  from 1 toward 114. */
    var backward: Boolean
        get() = sp.getBoolean("hifz_back", true)
        set(v) { sp.edit().putBoolean("hifz_back", v).apply(); Store.bump() }
    var perDay: Int
        get() = sp.getInt("hifz_per_day", 5)
        set(v) { sp.edit().putInt("hifz_per_day", v).apply(); Store.bump() }

    /** Next learn position (surah, nextVerse) in the chosen direction. */
    var pos: Pair<Int, Int>
        get() {
            sp.getString("hifz_pos", null)?.let { s -> val p = s.split(':'); return p[0].toInt() to p[1].toInt() }
            // With nothing stored, the start depends on direction: surah 114 backward or surah 1
            // forward, always at verse 1.
            return if (backward) 114 to 1 else 1 to 1
        }
        set(v) { sp.edit().putString("hifz_pos", "${v.first}:${v.second}").apply(); Store.bump() }

    /**
     * Any malformed entry makes the whole list read as empty.
     */
    fun chunks(): List<Chunk> = runCatching {
        JSONArray(sp.getString("hifz_chunks", "[]"))
            .let { a -> (0 until a.length()).map { val o = a.getJSONObject(it)
                Chunk(o.getLong("id"), o.getInt("s"), o.getInt("f"), o.getInt("t"),
                    o.getString("d"), o.getInt("l"), o.getString("due")) } }
    }.getOrElse { emptyList() }

    private fun save(l: List<Chunk>) {
        val a = JSONArray()
        // These short keys must match the ones chunks() reads.
        l.forEach { a.put(JSONObject().put("id", it.id).put("s", it.s).put("f", it.from)
            .put("t", it.to).put("d", it.day).put("l", it.level).put("due", it.due)) }
        sp.edit().putString("hifz_chunks", a.toString()).apply(); Store.bump()
    }

    fun today(): Triple<Int, Int, Int>? { // surah, from, to — the proposed chunk
        val (s, a) = pos
        // Stepping past the last surah leaves 0 or 115 here, so null means no chunk is left.
        if (s !in 1..114) return null
        val sura = Quran.surahs.getOrNull(s - 1) ?: return null
        // The end is clipped to the surah's length: with perDay 5, from 3 and a 5-verse surah, the
        // chunk is 3–5.
        return Triple(s, a, min(a + perDay - 1, sura.count))
    }

    fun learnedToday() = chunks().any { it.day == LocalDate.now().toString() }

    fun learn(s: Int, from: Int, to: Int) {
        val nd = LocalDate.now(); val l = chunks()
        // The creation time doubles as id; undoLast takes the largest as newest and review matches
        // on it. The first review falls due tomorrow.
        save(l + Chunk(System.currentTimeMillis(), s, from, to, nd.toString(), 0, nd.plusDays(gaps[0].toLong()).toString()))
        val sura = Quran.surahs[s - 1]
        // A finished surah moves to verse 1 of the next surah in the chosen direction.
        pos = when {
            to < sura.count -> s to to + 1
            // sequence continues in the chosen direction
            backward -> (s - 1) to 1
            else -> (s + 1) to 1
        }
    }

    /** Removes the most recently learned chunk and moves the position back
     *  to its start. */
    fun undoLast() {
        val l = chunks(); val last = l.maxByOrNull { it.id } ?: return
        save(l - last); pos = last.s to last.from
    }

    /**
     * Chunks due today or earlier; ISO date strings sort in date order.
     */
    fun due(): List<Chunk> = chunks().filter { !LocalDate.parse(it.due).isAfter(LocalDate.now()) }
        .sortedBy { it.due }

    fun review(c: Chunk, good: Boolean) {
        // A failed review drops back to level 0, so it is due again tomorrow.
        val lvl = if (good) min(c.level + 1, gaps.size - 1) else 0
        // record the review as study progress; failures are ignored
        runCatching { Progress.record(Progress.Kind.STUDY, "hz:${c.id}") }
        save(chunks().map { if (it.id == c.id)
            it.copy(level = lvl, due = LocalDate.now().plusDays(gaps[lvl].toLong()).toString()) else it })
    }

    /** Surahs whose every verse is covered by at least one chunk. */
    fun surahsDone(): List<Int> = chunks().groupBy { it.s }.filter { (s, cs) ->
        val sura = Quran.surahs.getOrNull(s - 1) ?: return@filter false
        (1..sura.count).all { v -> cs.any { v in it.from..it.to } }
    }.keys.sorted()

    fun versesDone(): Int = chunks().sumOf { it.to - it.from + 1 }

    /** Restart first memorisation: clears the chunks and the position and
     *  turns it off. */
    fun reset() {
        // Direction and perDay are kept.
        sp.edit().remove("hifz_chunks").remove("hifz_pos").putBoolean("hifz_on", false).apply()
        Store.bump()
    }

    fun label(s: Int, from: Int, to: Int): String {
        val sura = Quran.surahs[s - 1]
        val v = if (from == to) "الآية ${Quran.digits(from)}" else "الآيات ${Quran.digits(from)}–${Quran.digits(to)}"
        return "سورة ${sura.name} · $v"
    }
}
