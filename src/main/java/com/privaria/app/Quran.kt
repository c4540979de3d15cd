/*
 * Loads the Quran text and surah table from two tab-separated assets into this singleton, then
 * answers lookups by surah, verse, page and juz, plus text search, jump queries and a verse of the
 * day. Call load before any lookup: start, the index in ayahs of each surah's first verse, is what
 * ofSurah and at slice with. ready is Compose state, so observing UI recomposes once data arrives.
 * Digit style, bookmarks, last position and font size live in Store.prefs, and most setters call
 * Store.bump after writing.
 */
package com.privaria.app

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.time.LocalDate

/**
 * القرآن الكريم: السور والآيات، البحث، القفز، آية اليوم، والعلامات.
 */
object Quran {

    /**
     * Built by load from the columns of each quran.txt line in this order; plain is what search
     * matches and what shortAyahs filters by length.
     */
    data class Ayah(val s: Int, val a: Int, val page: Int, val juz: Int, val sajda: Boolean, val text: String, val plain: String)
    /**
     * Parsed from surahs.txt columns: number, name, "1" for meccan, verse count; jumps uses count
     * to bound verse numbers.
     */
    data class Surah(val n: Int, val name: String, val meccan: Boolean, val count: Int)

    const val BASMALA = "\u0628\u0650\u0633\u06e1\u0645\u0650 \u0671\u0644\u0644\u064e\u0651\u0647\u0650 \u0671\u0644\u0631\u064e\u0651\u062d\u06e1\u0645\u064e\u0640\u0670\u0646\u0650 \u0671\u0644\u0631\u064e\u0651\u062d\u0650\u06cc\u0645\u0650"

    lateinit var surahs: List<Surah>; private set
    lateinit var ayahs: List<Ayah>; private set
    /**
     * Set true only after ayahs and start are both built, so a true value means every lookup can
     * run.
     */
    var ready by mutableStateOf(false); private set
    /** أول فهرس (في [ayahs]) لكل سورة. */
    private lateinit var start: IntArray

    /**
     * The first check skips the lock once loaded; the second, inside synchronized, stops two
     * racing threads from parsing twice. Blank lines are skipped, and a line with missing or
     * non-numeric columns throws.
     */
    fun load(c: Context) {
        if (ready) return
        synchronized(this) {
            if (ready) return
            surahs = c.assets.open("surahs.txt").bufferedReader().readLines()
                .filter { it.isNotBlank() }.map { l ->
                    val p = l.split('\t')
                    Surah(p[0].toInt(), p[1], p[2] == "1", p[3].toInt())
                }
            val list = ArrayList<Ayah>(6236)
            c.assets.open("quran.txt").bufferedReader().forEachLine { l ->
                if (l.isBlank()) return@forEachLine
                val p = l.split('\t')
                list.add(Ayah(p[0].toInt(), p[1].toInt(), p[2].toInt(), p[3].toInt(),
                    p[4] == "1", p[5], p[6]))
            }
            ayahs = list
            // Sized 115 so surah numbers 1..114 index directly, with slot 0 unused; each verse
            // numbered 1 records where its surah begins, which relies on the file being ordered.
            start = IntArray(115)
            list.forEachIndexed { i, y -> if (y.a == 1) start[y.s] = i }
            ready = true
        }
    }

    /**
     * The slice ends at the next surah's start, or at the list end for surah 114; for example, s=2
     * gives start[2] until start[3]. subList returns a view of ayahs, not a copy.
     */
    fun ofSurah(s: Int): List<Ayah> {
        val from = start[s]; val to = if (s < 114) start[s + 1] else ayahs.size
        return ayahs.subList(from, to)
    }
    /**
     * Offsets from the surah's first index, so verse 1 is ayahs[start[s]].
     */
    fun at(s: Int, a: Int): Ayah? = ayahs.getOrNull(start[s] + a - 1)
    /**
     * Picks the first verse whose page is at least the requested one; a page past the last falls
     * back to the final verse.
     */
    fun firstOfPage(page: Int): Ayah = ayahs.firstOrNull { it.page >= page } ?: ayahs.last()
    /**
     * Loads first, so it can be called before load, and returns the verse as an "s:a" string.
     */
    fun firstOfPageSafe(c: Context, page: Int): String {
        load(c); val y = firstOfPage(page); return "${y.s}:${y.a}"
    }
    /**
     * first throws if no verse reaches that juz; jumps only calls it with 1..30.
     */
    fun firstOfJuz(juz: Int): Ayah = ayahs.first { it.juz >= juz }

    /** تطبيع عربي بسيط للبحث العارض. */
    fun normalize(t: String): String = t
        .replace(Regex("[\\u0610-\\u061A\\u064B-\\u065F\\u0670\\u06D6-\\u06ED]"), "")
        .replace('ٱ', 'ا').replace(Regex("\\u0640"), "")
        .replace('\u0649', '\u064A').replace('\u06CC', '\u064A').replace('\u0629', '\u0647').replace('\u06A9', '\u0643')
        .replace(Regex("\\s+"), " ").trim()

    /** يُحوِّل الأرقام المشرقية والفارسية إلى لاتينية. */
    fun latinDigits(t: String): String = t
        .map { if (it in '\u0660'..'\u0669') '0' + (it - '\u0660') else if (it in '\u06F0'..'\u06F9') '0' + (it - '\u06F0') else it }
        .joinToString("")

    /**
     * حقلٌ واحد يُحلَّل إلى قفزات: آية محدّدة، أو جزء، أو سورة باسمها أو رقمها
     * مع رقم آية اختياري.
     */
    data class Jump(val label: String, val s: Int, val a: Int, val surahOnly: Boolean)

    fun jumps(q: String): List<Jump> {
        if (!ready) return emptyList()
        // Digits become Latin before normalizing, then anything other than letters, digits, colons
        // and spaces turns into a space.
        val n = normalize(latinDigits(q))
            .replace(Regex("[^\\p{L}\\p{N}: ]"), " ").replace(Regex(" +"), " ").trim()
        if (n.isEmpty()) return emptyList()
        val out = mutableListOf<Jump>()
        fun verse(s: Int, a: Int, lbl: String? = null) {
            val sur = surahs.getOrNull(s - 1) ?: return
            if (a in 1..sur.count) out += Jump(lbl ?: "${sur.name} · الآية ${digits(a)}", s, a, false)
        }
        // Removing a leading article and all spaces lets names match whatever their article or
        // spacing.
        fun bare(t: String) = t.removePrefix("ال").replace(" ", "")

        // An "s:a" pair returns straight away, so no name matching runs; "2:255" yields one jump
        // if 255 is within surah 2's count.
        Regex("^(\\d+) ?: ?(\\d+)$").find(n)?.let {
            verse(it.groupValues[1].toInt(), it.groupValues[2].toInt()); return out
        }
        if (n.contains("الكرسي")) verse(2, 255, "آية الكرسي · البقرة 255")
        if (n.contains("البقره") && (n.contains("خواتيم") || n.contains("خواتم") || n.contains("اواخر")))
            verse(2, 285, "خواتيم سورة البقرة · 285")
        // The juz number may be a number or one of two words, mapped to 30 and 29; this form also
        // returns early.
        Regex("^(?:ال)?جزء ?(\\d+|عم|تبارك)$").find(n)?.let {
            val word = it.groupValues[1]
            val jx = if (word == "عم") 30 else if (word == "تبارك") 29 else word.toInt()
            if (jx in 1..30) {
                val y = firstOfJuz(jx)
                out += Jump("" + digits(jx) + "" + surahs[y.s - 1].name + " " + digits(y.a), y.s, y.a, false)
            }
            return out
        }

        // — سورة باسمها أو رقمها، ورقم آية اختياري —
        val toks = n.split(' ').filter { it !in fillers }
        val nums = toks.mapNotNull { it.toIntOrNull() }
        val words = toks.filter { it.toIntOrNull() == null }.joinToString(" ")
        // With numbers only, the first number picks the surah if it is in 1..114. With words, an
        // exact bare-name match is tried first, then a prefix match when the query has at least
        // two letters.
        val hit = if (words.isEmpty()) {
            nums.firstOrNull()?.takeIf { it in 1..114 }?.let { listOf(surahs[it - 1]) } ?: emptyList()
        } else {
            val b = bare(words)
            surahs.filter { bare(normalize(it.name)) == b }.ifEmpty {
                if (b.length >= 2) surahs.filter { bare(normalize(it.name)).startsWith(b) } else emptyList()
            }
        }
        // "2 255" gives surah 2, verse 255; a name followed by 7 gives verse 7.
        val aya = if (words.isEmpty()) nums.getOrNull(1) else nums.firstOrNull()
        // At most six surahs are used; with no verse number, each jump targets verse 1 with
        // surahOnly true.
        hit.take(6).forEach { s ->
            if (aya != null) verse(s.n, aya)
            else out += Jump("" + s.name, s.n, 1, true)
        }
        // Duplicates by surah and verse are dropped, keeping the first.
        return out.distinctBy { it.s to it.a }
    }

    /**
     * Matches by substring of plain; a query shorter than two characters after normalizing returns
     * empty, and results stop at limit.
     */
    fun search(q: String, limit: Int = 300): List<Ayah> {
        val n = normalize(q)
        if (n.length < 2) return emptyList()
        return ayahs.asSequence().filter { it.plain.contains(n) }.take(limit).toList()
    }

    // ── الأرقام: مشرقية أم لاتينية
    var easternDigits: Boolean
        get() = Store.prefs.getBoolean("digits_eastern", true)
        set(v) { Store.prefs.edit().putBoolean("digits_eastern", v).apply(); Store.bump() }
    /**
     * Each ASCII digit indexes into the string of eastern digits.
     */
    fun digits(n: Int): String =
        if (easternDigits) n.toString().map { if (it in '0'..'9') "٠١٢٣٤٥٦٧٨٩"[it - '0'] else it }.joinToString("")
        else n.toString()
    /** يُحوِّل أي أرقامٍ في نص إلى الصورة المختارة. */
    fun numerals(t: String): String = if (easternDigits) {
        // Text with no digit to convert is returned unchanged.
        if (t.any { it in '0'..'9' }) t.map { if (it in '0'..'9') '\u0660' + (it - '0') else it }.joinToString("") else t
    } else {
        if (t.any { it in '\u0660'..'\u0669' }) t.map { if (it in '\u0660'..'\u0669') '0' + (it - '\u0660') else it }.joinToString("") else t
    }

    /** آية اليوم من بين الآيات القصيرة: من الحقيبة اليومية لليوم الحالي،
     *  وإلا فبحسب التاريخ. */
    fun ofTheDay(date: LocalDate = LocalDate.now()): Ayah? {
        if (!ready) return null
        // Only today uses the daily bag; any throwable there falls back to the date formula, which
        // other dates use directly.
        if (date == LocalDate.now()) try {
            return shortAyahs[DailyBag.index("ayah", shortAyahs.size)]
        } catch (e: Throwable) {
            // يُرجَع إلى الاختيار بحسب التاريخ.
        }
        val shift = Data.dailyShift("ayah", date)
        // floorMod keeps the index in 0 until size; epoch day 0 with shift 0 gives index 0.
        val idx = java.lang.Math.floorMod(date.toEpochDay() * 7919L + shift * 104729L, shortAyahs.size.toLong())
        return shortAyahs[idx.toInt()]
    }

    // ── العلامات والوقف ──
    var last: Pair<Int, Int>?
        get() = Store.prefs.getString("q_last", null)?.split(':')?.let { it[0].toInt() to it[1].toInt() }
        set(v) { Store.prefs.edit().putString("q_last", v?.let { "${it.first}:${it.second}" }).apply() }

    /**
     * Marks are stored as "s:a" strings in one set, parsed and sorted by surah, then verse.
     */
    fun bookmarks(): List<Pair<Int, Int>> =
        (Store.prefs.getStringSet("q_marks", emptySet()) ?: emptySet()).map {
            val p = it.split(':'); p[0].toInt() to p[1].toInt()
        }.sortedWith(compareBy({ it.first }, { it.second }))

    fun marked(s: Int, a: Int): Boolean =
        (Store.prefs.getStringSet("q_marks", emptySet()) ?: emptySet()).contains("$s:$a")
    fun toggleMark(s: Int, a: Int) {
        // Copied into a new mutable set before editing, since the set SharedPreferences returns
        // must not be modified. When remove finds nothing, the mark is added, so each call flips
        // it.
        val set = (Store.prefs.getStringSet("q_marks", emptySet()) ?: emptySet()).toMutableSet()
        if (!set.remove("$s:$a")) set.add("$s:$a")
        Store.prefs.edit().putStringSet("q_marks", set).apply()
        Store.bump()
    }

    /**
     * Defaults to 26, and stored values are clamped to 18..44.
     */
    var fontSize: Int
        get() = Store.prefs.getInt("q_size", 26)
        set(v) { Store.prefs.edit().putInt("q_size", v.coerceIn(18, 44)).apply(); Store.bump() }

    // كلمات حشو تُهمَل عند تحليل طلب القفز.
    private val fillers = setOf("",
        "", "", "",
        "", "", "",
        "", "", "",
        "", "", "")

    /** آيات بطول ٤٠–١٧٠ حرفاً (plain) — وعاء [ofTheDay]. */
    private val shortAyahs: List<Ayah> by lazy {
        // Computed on first use from ayahs, so load must already have run; ofTheDay checks ready
        // first.
        ayahs.filter { it.plain.length in 40..170 }
    }


}
