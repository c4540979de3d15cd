package com.privaria.app

import android.content.SharedPreferences
import com.privaria.app.pets.PetPerf
import java.time.LocalDate
import java.time.chrono.HijrahDate
import java.time.temporal.ChronoField
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

/** Every piece of user state the app remembers, in one SharedPreferences file.
 *  Prayer completions, tasbih counters, habits, Khatma progress, settings and
 *  the daily-rotation indices all live here — one source, easy backup. */
object Data {
    private val sp get() = Store.prefs
    const val PAGES = 604

    /**
     * Every write goes through here so observers are notified once it is queued. The few raw
     * sp.edit() calls skip that notice and rely on a later edit() to send it.
     */
    private fun edit(block: SharedPreferences.Editor.() -> Unit) {
        sp.edit().also(block).apply()
        Store.bump()
    }

    private fun today(): String = LocalDate.now().toString()

    // ── Look and display settings ─────────────────────────────────────────────────────────────────────

    /** Chip layout for lists; off by default. */
    var viewChips: Boolean
        get() = sp.getBoolean("view_chips", false)
        set(v) = edit { putBoolean("view_chips", v) }

    var prayerView: Int
        get() = sp.getInt("prayer_view", 3)
        set(v) = edit { putInt("prayer_view", v) }

    /** Selected look, by name. */
    var look: String
        get() = sp.getString("look", "emerald") ?: "emerald"
        set(v) = edit { putString("look", v) }

    /** Picker scroll mode. */
    var pickScroll: Boolean
        get() = sp.getBoolean("pick_scroll", false)
        set(v) = edit { putBoolean("pick_scroll", v) }

    /** Colour index chosen for a look. */
    fun lookColor(id: String): Int = sp.getInt("look_color_$id", 0)
    /** Stored hue, kept separately from the colour index. */
    fun lookHue(id: String): Float = sp.getFloat("look_hue_$id", 160f)
    fun setLookColor(id: String, index: Int, hue: Float = lookHue(id)) =
        edit { putInt("look_color_$id", index).putFloat("look_hue_$id", hue) }
    fun lookBack(id: String): Int = sp.getInt("look_back_$id", 0)
    fun setLookBack(id: String, index: Int) =
        edit { putInt("look_back_$id", index) }
    fun lookInk(id: String): Int = sp.getInt("look_ink_$id", 0)
    fun setLookInk(id: String, index: Int) =
        edit { putInt("look_ink_$id", index) }

    /** Theme index. */
    var theme: Int
        get() = sp.getInt("theme", 0)
        set(v) = edit { putInt("theme", v) }

    /** Text size step (0–2). */
    var textSize: Int
        get() = sp.getInt("text_size", 0)
        set(v) = edit { putInt("text_size", v) }
    /** Text multiplier for the chosen textSize. */
    val textScale: Float
        get() = when (textSize) { 1 -> 1.18f; 2 -> 1.36f; else -> 1f }

    // ── Hijri calendar correction ─────────────────────────────────────────────────────────────────────────────────────────────

    // Hijri date correction in days, kept within −2..2.
    var hijriAdjust: Int
        get() = sp.getInt("hijri_adjust", 0)
        set(v) = edit { putInt("hijri_adjust", v.coerceIn(-2, 2)) }

    // ── Reminders ─────────────────────────────────────────────────────────────────────────────────────────

    var sleepAt: Int
        get() = sp.getInt("sleep_at", 22 * 60 + 30)  // 22:30
        set(v) = edit { putInt("sleep_at", v) }


    // Salawat reminder interval
    var salawatEvery: Int
        get() = sp.getInt("salawat_every", 0)
        set(v) = edit { putInt("salawat_every", v) }

    // Friday al-Kahf reminder
    var kahf: Boolean
        get() = sp.getBoolean("kahf", true)
        set(v) = edit { putBoolean("kahf", v) }

    // Fasting-eve reminder
    var fastReminder: Boolean
        get() = sp.getBoolean("fast_reminder", true)
        set(v) = edit { putBoolean("fast_reminder", v) }
    // Day alerts — daily content reminders

    var dayReminder: Boolean
        get() = sp.getBoolean("day_reminder", true)
        set(v) = edit { putBoolean("day_reminder", v) }
    var silentAfterAdhan: Int
        get() = sp.getInt("silent_after", 0)
        set(v) = edit { putInt("silent_after", v) }
    var focusStopsAtAdhan: Boolean
        get() = sp.getBoolean("focus_stop_adhan", true)
        set(v) = edit { putBoolean("focus_stop_adhan", v) }

    // Minutes before Fajr for the suhoor reminder
    var suhoorBefore: Int
        get() = sp.getInt("suhoor_before", 45)
        set(v) = edit { putInt("suhoor_before", v) }

    // ── Prayers — keyed by ISO date ─────────────────────────────────────────────────────────────────────────────────────────

    fun prayed(date: LocalDate, p: Prayer): Boolean =
        sp.getStringSet("log_$date", emptySet())!!.contains(p.name)

    fun setPrayed(date: LocalDate, p: Prayer, on: Boolean) {
        // The set from getStringSet is copied before changing it, because SharedPreferences
        // forbids modifying the returned instance.
        val s = sp.getStringSet("log_$date", emptySet())!!.toMutableSet()
        if (on) s.add(p.name) else s.remove(p.name)
        edit { putStringSet("log_$date", s) }
        // Undo takes the recorded deed back.
        if (on) Pet.cheer("تقبّل الله صلاتك 🌙", "prayer_${date}_${p.name}")
        else runCatching { Progress.unrecord(Progress.Kind.DEED, "prayer_${date}_${p.name}") }
    }

    // Other logs (optional goals) — same per-date store as prayers
    fun extra(date: LocalDate, key: String): Boolean =
        sp.getStringSet("extra_$date", emptySet())!!.contains(key)

    fun setExtra(date: LocalDate, key: String, on: Boolean) {
        val s = sp.getStringSet("extra_$date", emptySet())!!.toMutableSet()
        if (on) s.add(key) else s.remove(key)
        edit { putStringSet("extra_$date", s) }
    }

    /** Last 7 days: prayed / counted — today counts only prayers whose time has passed. */
    fun week(): Pair<Int, Int> {
        var done = 0; var total = 0
        val now = java.time.LocalTime.now().let { it.hour * 60 + it.minute }
        for (i in 0..6) {
            val d = LocalDate.now().minusDays(i.toLong())
            val times = if (i == 0) Store.times(d) else null
            for (p in Prayer.entries.filter { it.alertable }) {
                if (i == 0) {
                    // Only today's times are loaded, so the !! holds. Prayers whose time is still
                    // ahead (in minutes since midnight) count neither as done nor as missed.
                    if (times!!.getValue(p) > now) continue   // not due yet — not a miss
                }
                total++
                if (prayed(d, p)) done++
            }
        }
        return done to total
    }


    // ── Qada ─────────────────────────────────────────────────────────────────────────────────────────────────────────────────

    fun qada(p: Prayer): Int = sp.getInt("qada_${p.name}", 0)
    fun setQada(p: Prayer, n: Int) = edit { putInt("qada_${p.name}", n.coerceAtLeast(0)) }

    // ── Collection counters (Dhikr Collection) — array of counts, reset daily ─────────────────────────────────────────

    fun colCounts(id: String): IntArray {
        // The array is sized by the collection's current item count. Extra stored values are
        // dropped, missing ones read as 0, and an unknown id gives an empty array.
        val n = Content.collection(id)?.items?.size ?: 0
        val raw = sp.getString("col_${id}_${today()}", null)
        val a = raw?.let { JSONArray(it) }
        return IntArray(n) { a?.optInt(it) ?: 0 }
    }
    fun colTap(id: String, index: Int): IntArray {
        // An out-of-range index changes nothing, but today's counts are still written back.
        val c = colCounts(id); if (index in c.indices) c[index]++
        edit { putString("col_${id}_${today()}", JSONArray(c.toList()).toString()) }
        return c
    }
    fun colReset(id: String) = edit { remove("col_${id}_${today()}") }
    /** Correction path — set one item's count to a number. */
    fun colSet(id: String, index: Int, n: Int) {
        val c = colCounts(id); if (index in c.indices) c[index] = n.coerceAtLeast(0)
        edit { putString("col_${id}_${today()}", JSONArray(c.toList()).toString()) }
    }
    fun colDone(id: String): Boolean {
        val items = Content.collection(id)?.items ?: return false
        val c = colCounts(id)
        // A collection with no items counts as done. An unknown id is never done.
        return items.indices.all { c[it] >= items[it].count }
    }

    // ── Tasbih — resets daily, counts per day persist ────────────────────────────────────────────────────────────────────────────

    var tasbih: Int
        get() = if (sp.getString("tasbih_day", "") == today()) sp.getInt("tasbih", 0) else 0
        private set(v) = edit { putInt("tasbih", v).putString("tasbih_day", today()) }
    var tasbihSet: Int
        get() = sp.getInt("tasbih_set", 33)
        set(v) = edit { putInt("tasbih_set", v) }
    fun tasbihTap(): Int {
        val n = tasbih + 1
        // every day's count survives the daily reset, for the history
        val days = JSONObject(sp.getString("tasbih_days", "{}")!!)
        days.put(today(), days.optInt(today()) + 1)
        // ISO dates sort the same as strings, so a plain string comparison drops the entries older
        // than 60 days.
        val keep = LocalDate.now().minusDays(60).toString()   // keep ~2 months
        days.keys().asSequence().filter { it < keep }.toList().forEach { days.remove(it) }
        // No notice is sent here, because the tasbih setter below writes and notifies right after.
        sp.edit().putString("tasbih_days", days.toString()).apply()
        tasbih = n
        return n
    }
    fun tasbihReset() = edit { putInt("tasbih", 0).putString("tasbih_day", today()) }
    /** Last n days → count (oldest first) for the history sparkline. */
    fun tasbihHistory(n: Int = 7): List<Pair<LocalDate, Int>> {
        val days = JSONObject(sp.getString("tasbih_days", "{}")!!)
        return (n - 1 downTo 0).map {
            val d = LocalDate.now().minusDays(it.toLong())
            d to days.optInt(d.toString())
        }
    }

    // ── Habits ─────────────────────────────────────────────────────── ──────────────────────────────────────────────

    data class Habit(val id: Long, val name: String, val days: Set<String>) {
        val doneToday get() = days.contains(LocalDate.now().toString())
        /** Consecutive days up to today (or yesterday if today isn't done yet). */
        val streak: Int get() {
            // When today is not done yet, counting starts from yesterday, so an unfinished day
            // does not break the streak until it has passed.
            var d = if (doneToday) LocalDate.now() else LocalDate.now().minusDays(1)
            var n = 0
            while (days.contains(d.toString())) { n++; d = d.minusDays(1) }
            return n
        }
        /** Days done in the last seven, today included. */
        val week: Int get() = days.count { it > LocalDate.now().minusDays(7).toString() }
    }

    private val defaultHabits = listOf("قيام الليل", "صلاة الضحى", "ورد القرآن", "صدقة", "بر الوالدين")

    fun habits(): List<Habit> {
        // The first read seeds the default habits with ids 1 to 5 and saves them. Later habits
        // take the current time in milliseconds as their id.
        val raw = sp.getString("habits", null) ?: run {
            val d = defaultHabits.mapIndexed { i, n -> Habit(i + 1L, n, emptySet()) }
            saveHabits(d); return d
        }
        val a = JSONArray(raw)
        return (0 until a.length()).map { i ->
            val o = a.getJSONObject(i)
            val d = o.optJSONArray("days") ?: JSONArray()
            Habit(o.getLong("id"), o.getString("name"),
                (0 until d.length()).map { d.getString(it) }.toSet())
        }
    }
    private fun saveHabits(list: List<Habit>) {
        // Each habit keeps only the last 400 days of dates — bounds storage
        val keep = LocalDate.now().minusDays(400).toString()
        val a = JSONArray()
        list.forEach { a.put(JSONObject().put("id", it.id).put("name", it.name)
            .put("days", JSONArray(it.days.filter { d -> d >= keep }.sorted()))) }
        edit { putString("habits", a.toString()) }
    }
    fun toggleHabit(id: Long) {
        val t = today()
        saveHabits(habits().map {
            if (it.id == id) it.copy(days = if (t in it.days) it.days - t else it.days + t) else it
        })
    }
    fun addHabit(name: String) =
        saveHabits(habits() + Habit(System.currentTimeMillis(), name, emptySet()))
    fun deleteHabit(id: Long) = saveHabits(habits().filter { it.id != id })

    // ── Khatma ─────────────────────────────────────────────────────────────────────────────────────────────────────────

    var khatmaPage: Int
        get() = sp.getInt("khatma_page", 0)
        set(v) {
            val old = khatmaPage
            val n = v.coerceIn(0, PAGES)
            // per-day counting: page movement adjusts today's entry
            val log = JSONObject(sp.getString("khatma_log", "{}")!!)
            // Only the change is added to today's entry, never below 0. For example, moving from
            // page 20 to 25 adds 5, and moving back to 22 leaves 2.
            log.put(today(), (log.optInt(today()) + (n - old)).coerceAtLeast(0))
            edit { putInt("khatma_page", n).putString("khatma_log", log.toString()) }
            // report the movement; failures are ignored
            runCatching { Progress.khatmaMoved(old, n) }
        }

    /** Completed khatmas. */
    var khatmaCount: Int
        get() = sp.getInt("khatma_count", 0)
        set(v) = edit { putInt("khatma_count", v) }

    /** The finish line: days from the khatma's start date. */
    var khatmaDays: Int
        get() = sp.getInt("khatma_days", 30)
        set(v) = edit { putInt("khatma_days", v.coerceIn(1, 3650)) }
    /** Note: the khatma's start date (ISO). */
    var khatmaStarted: String
        get() = sp.getString("khatma_started", "") ?: ""
        set(v) = edit { putString("khatma_started", v) }

    var khatmaRemindAt: Int
        get() = sp.getInt("khatma_remind", -1)
        set(v) = edit { putInt("khatma_remind", v) }

    /** Pages read today. */
    fun pagesToday(): Int {
        val log = JSONObject(sp.getString("khatma_log", "{}")!!)
        // Capped at the current page, so a log carried over from a reset cannot report more pages
        // than have been read.
        return log.optInt(today()).coerceIn(0, khatmaPage)
    }
    /** The juz (1–30) a page belongs to. */
    fun juzOf(page: Int): Int = if (page > 1) ((page - 2) / 20 + 1).coerceIn(1, 30) else 1

    fun newKhatma() {
        // A completion is counted only if the last page was reached. Starting over early adds
        // nothing.
        khatmaCount = khatmaCount + if (khatmaPage >= PAGES) 1 else 0
        edit {
            putInt("khatma_page", 0)
            putString("khatma_started", today())
            putString("khatma_log", "{}")   // new khatma, fresh log
        }
    }

    /** One-time upgrade from the older khatma keys: keeps the farther page
     *  ("khatma_far") and the larger completion count ("khatmas").
     *  Runs once per install.
     */
    fun mergeOldKhatma() {
        // The done flag goes in the same batch as the merged values, so a crash cannot apply the
        // merge twice.
        if (sp.getBoolean("khatma_merged", false)) return
        val far = sp.getInt("khatma_far", 0)
        sp.edit().apply {
            putBoolean("khatma_merged", true)
            // Only a farther old page replaces the current one. A start date is stamped only if
            // none exists.
            if (far > sp.getInt("khatma_page", 0)) {
                putInt("khatma_page", far)
                if (khatmaStarted.isEmpty()) putString("khatma_started", today())
            }
            val old = sp.getInt("khatmas", 0)
            if (old > khatmaCount) putInt("khatma_count", old)
        }.apply()
    }

    /**
     * An empty or unparsable start date falls back to today.
     */
    private fun startedDate(): LocalDate =
        if (khatmaStarted.isNotEmpty()) runCatching { LocalDate.parse(khatmaStarted) }.getOrNull()
            ?: LocalDate.now() else LocalDate.now()

    /** The date the khatma lands on. */
    fun khatmaEnd(): LocalDate = startedDate().plusDays((khatmaDays - 1).toLong())
    /** Days left till that date (today inclusive) — never below 1. */
    fun daysLeft(): Int =
        (ChronoUnit.DAYS.between(LocalDate.now(), khatmaEnd()).toInt() + 1).coerceAtLeast(1)

    /** The commitment, stated as days — these ARE days. */
    fun finishIn(n: Int) {
        // At page 0 the plan restarts from today, so an old start date does not shorten it.
        if (khatmaStarted.isEmpty() || khatmaPage == 0) khatmaStarted = today()
        // n days from NOW: recompute the span from the khatma's start date
        val elapsed = ChronoUnit.DAYS.between(startedDate(), LocalDate.now()).toInt()
        // khatmaDays is measured from the start, so the days already passed are added back.
        // Started 10 days ago with n = 20, this gives 30, and daysLeft() then returns 20.
        khatmaDays = n.coerceAtLeast(1) + elapsed
    }
    /** Set by pace instead: "N pages each day from today". */
    fun setPagesPerDay(pages: Int) {
        // Pages are counted from this morning's position. At page 100 with 10 read today, 514
        // remain, and 20 pages a day gives ceil(514/20) = 26 days.
        val left = (PAGES - (khatmaPage - pagesToday())).coerceAtLeast(1)
        finishIn(Math.ceil(left.toDouble() / pages.coerceAtLeast(1)).toInt())
    }
    /** Today's wird: the pages left as of this morning spread over the days left.
     *  When more is read one day, the rest get lighter.
     */
    fun wirdToday(): Int {
        // Pages read today are excluded, so reading more today leaves today's wird unchanged and
        // lowers only the later days. With 514 left and 26 days, the wird is 20.
        val done = khatmaPage - pagesToday()
        val left = PAGES - done
        if (left <= 0) return 0
        return Math.ceil(left.toDouble() / daysLeft()).toInt().coerceAtLeast(1)
    }
    fun wirdLeftToday(): Int = (wirdToday() - pagesToday()).coerceAtLeast(0)

    /** If tomorrow is a day to fast (white days 13–15, Monday, Thursday),
     *  return a short note for tonight; else null. Nothing during Ramadan. */
    fun isFastingEve(date: LocalDate): String? {
        val tomorrow = date.plusDays(1)
        val h = hijri(tomorrow)
        // The month is checked on the Hijri date after hijriAdjust is applied.
        if (h.month == 9) return null   // Ramadan — not a reminder, it's a month
        val white = h.day in 13..15
        val monMedThu = tomorrow.dayOfWeek == java.time.DayOfWeek.MONDAY ||
                tomorrow.dayOfWeek == java.time.DayOfWeek.THURSDAY
        return when {
            white && monMedThu -> "غدًا ${dayName(tomorrow)} ومن الأيام البيض"
            white -> "غدًا من الأيام البيض (${h.day} ${h.monthName})"
            monMedThu -> "غدًا ${dayName(tomorrow)}"
            else -> null
        }
    }

    /**
     * This is only called when tomorrow is Monday or Thursday.
     */
    private fun dayName(d: LocalDate): String = when (d.dayOfWeek) {
        java.time.DayOfWeek.MONDAY -> "الاثنين"
        java.time.DayOfWeek.THURSDAY -> "الخميس"
        else -> ""
    }

    // ── Daily rotation — one index per kind, advances by 1 ──────────────────────────────────────────

    fun dailyShift(kind: String, date: LocalDate = LocalDate.now()): Int =
        sp.getInt("shift_${kind}_$date", 0)

    /** Advance ONE tab's card. Each kind keeps its own little step counter,
     *  so refreshing adhkar doesn't move the hadith or the verse. */
    fun nextDaily(kind: String) {
        val today = LocalDate.now().toString()
        val e = sp.edit()
        // Older days' entries for this kind are removed, so at most one entry per kind remains.
        // Today's key is kept and rewritten.
        sp.all.keys.filter { it.startsWith("shift_${kind}_") && !it.endsWith(today) }
            .forEach(e::remove)
        // dailyShift still reads the value from before this edit, so the step increases by exactly
        // 1.
        e.putInt("shift_${kind}_$today", dailyShift(kind) + 1).apply()
        // hadith also advances the 40 — advance both
        if (kind == "hadith") {
            DailyBag.next("hadith")
            DailyBag.next("hadith40")
        } else DailyBag.next(kind)
        Store.bump()
    }

    // ── Hijri — via java.time's HijrahChronology ────────────────────────────────────────────────────────
    data class Hijri(val year: Int, val month: Int, val day: Int, val monthName: String)

    fun hijri(date: LocalDate = LocalDate.now()): Hijri = runCatching {
        /**
         * The day correction is applied before conversion. A date outside the supported Hijri
         * range throws, and this returns year 0 with an empty month name.
         */
        val h = HijrahDate.from(date.plusDays(hijriAdjust.toLong()))
        val y = h.get(ChronoField.YEAR); val m = h.get(ChronoField.MONTH_OF_YEAR)
        Hijri(y, m, h.get(ChronoField.DAY_OF_MONTH), months[m - 1])
    }.getOrDefault(Hijri(0, 1, 1, ""))   // on failure, fall back to a neutral date

    /** Hijri month names, Muharram first. */
    val months = listOf("محرم", "صفر", "ربيع الأول", "ربيع الآخر", "جمادى الأولى",
        "جمادى الآخرة", "رجب", "شعبان", "رمضان", "شوال", "ذو القعدة", "ذو الحجة")

    /** Next Gregorian date when a Hijri month-day occurs (today included),
     *  checked in this Hijri year and the next. */
    fun nextDate(month: Int, day: Int): LocalDate? = runCatching {
        val now = hijri()
        for (y in listOf(now.year, now.year + 1)) {
            // The correction is undone here so the result matches what hijri() shows. A month-day
            // that does not exist in a given year throws, and the whole call then returns null.
            val g = LocalDate.from(java.time.chrono.HijrahChronology.INSTANCE.date(y, month, day))
                .minusDays(hijriAdjust.toLong())
            // Today itself counts as the next occurrence.
            if (!g.isBefore(LocalDate.now())) return g
        }; null
    }.getOrNull()

    // ── Backup — all data as one JSON ──────────────────────

    fun export(): String {
        val o = JSONObject()
        // Each value is stored with a type tag so import can restore the exact SharedPreferences
        // type. Floats are written as doubles.
        sp.all.forEach { (k, v) ->
            val (t, value) = when (v) {
                is Set<*> -> "set" to JSONArray(v.map { it.toString() })
                is Boolean -> "b" to v
                is Int -> "i" to v
                is Long -> "l" to v
                is Float -> "f" to v.toDouble()
                else -> "s" to v.toString()
            }
            o.put(k, JSONObject().put("t", t).put("v", value))
        }
        return JSONObject().put("app", "PrivaRia").put("version", 2).put("data", o).toString()
    }
    /** Restores a backup made by export(), replacing all stored data. Returns false on invalid input. */
    fun import(json: String): Boolean = runCatching {
        val o = JSONObject(json)
        // This return exits import() itself.
        if (o.optString("app") != "PrivaRia") return false
        val data = o.getJSONObject("data")
        // clear() runs before the puts from the same editor. Any parse error thrown before commit
        // leaves the existing data untouched.
        val e = sp.edit().clear()
        for (k in data.keys()) {
            val x = data.getJSONObject(k)
            when (x.getString("t")) {
                "b" -> e.putBoolean(k, x.getBoolean("v"))
                "i" -> e.putInt(k, x.getInt("v"))
                "l" -> e.putLong(k, x.getLong("v"))
                "f" -> e.putFloat(k, x.getDouble("v").toFloat())
                "set" -> { val a = x.getJSONArray("v"); e.putStringSet(k, (0 until a.length()).map { a.getString(it) }.toSet()) }
                else -> e.putString(k, x.getString("v"))
            }
        }
        // commit is synchronous, so the reads below already see the restored values.
        e.commit()
        // PetPerf keeps its own copies of these flags — re-read them after the restore
        PetPerf.userReduceMotion = sp.getBoolean("pet_reduce_motion", false)
        PetPerf.userSaveBattery = sp.getBoolean("pet_save_battery", false)
        Store.bump(); true
    }.getOrDefault(false)
}
