/*
 * Keeps the app's settings and user lists in one private SharedPreferences file and exposes them
 * as properties and functions on a single object. `init` must run before anything else, because
 * every accessor goes through `sp`. Lists of adhkar, tasks and notes are stored as JSON array
 * strings. Each edit reads the whole list, changes it and writes it back. Most writes then raise
 * `version`, the one Compose state value that screens read to know they should re-query.
 */
package com.privaria.app

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import com.privaria.app.pets.PetPacks
import com.privaria.app.pets.PetPerf
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persistent state. Everything a widget or screen reads lives here so they
 * agree. SharedPreferences for simple values; lists are stored there as JSON
 * strings.
 *
 * [version] is bumped whenever anything changes, and read inside Compose, so
 * the UI subscribes to that one number instead of rebuilding an observable
 * mirror of every field.
 */
object Store {

    /**
     * Lateinit, so any read or write before `init` throws `UninitializedPropertyAccessException`.
     */
    private lateinit var sp: SharedPreferences
    internal val prefs: SharedPreferences get() = sp

    var version by mutableIntStateOf(0)
        private set
    /**
     * Called by most setters. The `methodChosen` and `country` setters and `markStreak` do not
     * call it, so writing those alone leaves `version` unchanged.
     */
    private fun changed() { version++ }

    /** Opens the preferences and applies the stored pet settings. */
    fun init(c: Context) {
        // The guard keeps the first instance if `init` runs more than once. `PetPacks` and
        // `PetPerf` are still re-initialised on every call.
        if (!::sp.isInitialized) sp = c.applicationContext.getSharedPreferences("privaria", Context.MODE_PRIVATE)
        PetPacks.init(c)
        PetPerf.init(c)
        // The two pet flags are copied into `PetPerf` only here. A later write to these keys
        // through `toggle` reaches `PetPerf` on the next `init`.
        PetPerf.userReduceMotion = sp.getBoolean("pet_reduce_motion", false)
        PetPerf.userSaveBattery = sp.getBoolean("pet_save_battery", false)
    }
    /**
     * Lets other code that writes through `prefs` directly still refresh observers of `version`.
     */
    internal fun bump() = changed()
    /** Flips a Boolean pref. */
    fun toggle(key: String) { sp.edit().putBoolean(key, !sp.getBoolean(key, false)).apply(); changed() }

    // location

    val hasLocation: Boolean get() = sp.contains("lat")

    // Default: the Ka'bah. Never a real location.
    val lat: Double get() = sp.getFloat("lat", 21.4225f).toDouble()
    /**
     * Coordinates are stored as Float, so a longitude near 39.8 keeps a precision of about 4e-6
     * degrees.
     */
    val lng: Double get() = sp.getFloat("lng", 39.8262f).toDouble()
    val place: String get() = sp.getString("place", "") ?: ""

    /**
     * Writing "lat" is what makes `hasLocation` true.
     */
    fun setLocation(lat: Double, lng: Double, place: String) {
        sp.edit().putFloat("lat", lat.toFloat()).putFloat("lng", lng.toFloat())
            .putString("place", place).apply()
        changed()
    }

    // adhan settings

    var method: Method
        get() = runCatching { Method.valueOf(sp.getString("method", null) ?: "") }
            .getOrDefault(Method.MWL)
        set(v) { sp.edit().putString("method", v.name).apply(); changed() }

    /** Whether the method has been explicitly chosen (or suggested) yet. */
    var methodChosen: Boolean
        get() = sp.getBoolean("method_chosen", false)
        set(v) { sp.edit().putBoolean("method_chosen", v).apply() }

    /** ISO-3166 alpha-2 country code, '' if not yet known. */
    var country: String
        get() = sp.getString("country", "") ?: ""
        set(v) { sp.edit().putString("country", v).apply() }

    /** The suggested calculation method for country code [cc]; MWL otherwise. */
    fun methodFor(cc: String): Method = when (cc.uppercase()) {
        "SA", "BH", "OM", "YE" -> Method.MAKKAH
        "EG", "IQ", "SY", "LB", "LY", "MY", "SG", "BN", "ID", "SD" -> Method.EGYPT
        "AE" -> Method.DUBAI
        "QA" -> Method.QATAR
        "KW" -> Method.KUWAIT
        "JO", "PS" -> Method.JORDAN
        "TR" -> Method.TURKEY
        "US", "CA" -> Method.ISNA
        "PK", "IN", "BD", "AF" -> Method.KARACHI
        else -> Method.MWL
    }

    /**
     * Only stored here. `times` turns it into 2 when true and 1 otherwise for `PrayTimes.compute`.
     */
    var hanafi: Boolean
        get() = sp.getBoolean("hanafi", false)
        set(v) { sp.edit().putBoolean("hanafi", v).apply(); changed() }

    fun offset(p: Prayer) = sp.getInt("off_${p.name}", 0)
    /**
     * A missing key reads as 0. Stored values are clamped to -30..30, so 45 is saved as 30 and -40
     * as -30.
     */
    fun setOffset(p: Prayer, m: Int) {
        sp.edit().putInt("off_${p.name}", m.coerceIn(-30, 30)).apply()
        changed()
    }

    /** Computed times for a date, with the per-prayer minute offsets applied. */
    fun times(date: LocalDate = LocalDate.now()): Map<Prayer, Int> {
        // Offsets are added after the computation: a base value of 300 with an offset of 5 becomes
        // 305.
        val base = PrayTimes.compute(date, lat, lng, method, if (hanafi) 2 else 1)
        return base.mapValues { (p, t) -> t + offset(p) }
    }

    // alerts

    fun alert(p: Prayer) = sp.getBoolean("alert_${p.name}", p.alertable)
    /**
     * Until a prayer is set here, `alert` falls back to that prayer's `alertable` flag.
     */
    fun setAlert(p: Prayer, on: Boolean) {
        sp.edit().putBoolean("alert_${p.name}", on).apply()
        changed()
    }

    /** Minutes before a prayer to notify. */
    var before: Int
        get() = sp.getInt("before", 10)
        set(v) { sp.edit().putInt("before", v).apply(); changed() }

    /**
     * Setting null makes SharedPreferences remove the key, so the getter returns null again.
     */
    var sound: String?
        get() = sp.getString("sound", null)
        set(v) { sp.edit().putString("sound", v).apply(); changed() }

    var silent: Boolean
        get() = sp.getBoolean("silent", false)
        set(v) { sp.edit().putBoolean("silent", v).apply(); changed() }

    var morningAfter: Int
        get() = sp.getInt("morning_after", 30)
        set(v) { sp.edit().putInt("morning_after", v).apply(); changed() }

    var eveningAfter: Int
        get() = sp.getInt("evening_after", 30)
        set(v) { sp.edit().putInt("evening_after", v).apply(); changed() }

    // adhkar

    data class Zikr(val id: Long, val text: String, val target: Int,
                    val count: Int, val day: String, val total: Long) {
        /** Counts from a previous day read as zero without a reset job. */
        val today get() = if (day == LocalDate.now().toString()) count else 0
        /**
         * A target of 0 is never done. With target 33, a count of 33 logged today is done, but the
         * same count stamped yesterday is not.
         */
        val done get() = target > 0 && today >= target
    }

    /**
     * Seeded on first read with ids 1 to 8, zero counts and an empty day, which never matches
     * today.
     */
    private val defaults = listOf(
        "أستغفر الله وأتوب إليه" to 100,
        "سبحان الله وبحمده" to 100,
        "لا إله إلا الله وحده لا شريك له، له الملك وله الحمد وهو على كل شيء قدير" to 10,
        "اللهم صل\u0650\u0651 وسل\u0650\u0651م على نبينا محمد" to 10,
        "سبحان الله" to 33,
        "الحمد لله" to 33,
        "الله أكبر" to 34,
        "لا حول ولا قوة إلا بالله" to 10,
    )

    fun adhkar(): List<Zikr> {
        val raw = sp.getString("adhkar", null)
        // A missing key means the list was never saved. The seed is persisted at once so its ids
        // stay fixed. A saved empty array is not null, so deleting every item does not reseed.
        if (raw == null) {
            val seeded = defaults.mapIndexed { i, (t, n) ->
                Zikr(i + 1L, t, n, 0, "", 0)
            }
            saveAdhkar(seeded)
            return seeded
        }
        val a = JSONArray(raw)
        return (0 until a.length()).map {
            val o = a.getJSONObject(it)
            // `id` and `text` are required and throw `JSONException` if absent. The other fields
            // default to 0 or an empty string.
            Zikr(o.getLong("id"), o.getString("text"), o.optInt("target"),
                 o.optInt("count"), o.optString("day"), o.optLong("total"))
        }
    }

    private fun saveAdhkar(list: List<Zikr>) {
        val a = JSONArray()
        list.forEach {
            a.put(JSONObject().put("id", it.id).put("text", it.text)
                .put("target", it.target).put("count", it.count)
                .put("day", it.day).put("total", it.total))
        }
        sp.edit().putString("adhkar", a.toString()).apply()
        changed()
    }

    /** A tap. Returns the updated item. */
    fun tap(id: Long): Zikr? {
        val today = LocalDate.now().toString()
        var hit: Zikr? = null
        val next = adhkar().map { z ->
            if (z.id == id) {
                // Counting from `today` rather than `count` restarts a stale day: 40 stamped
                // yesterday becomes 1, while `total` keeps growing across days.
                val upd = z.copy(count = z.today + 1, day = today, total = z.total + 1)
                hit = upd; upd
            } else z
        }
        saveAdhkar(next)
        // Runs after the save so `markStreak` sees the new count. An unknown id returns null, but
        // the list is still rewritten.
        markStreak()
        return hit
    }

    /**
     * Stamping today's date keeps the zero meaningful for today; `total` is untouched.
     */
    fun resetToday(id: Long) = saveAdhkar(
        adhkar().map { if (it.id == id) it.copy(count = 0, day = LocalDate.now().toString()) else it })

    fun upsertZikr(id: Long?, text: String, target: Int) {
        val list = adhkar()
        // A new item takes the current epoch millis as its id and is appended at the end.
        saveAdhkar(if (id == null) list + Zikr(System.currentTimeMillis(), text, target, 0, "", 0)
                   else list.map { if (it.id == id) it.copy(text = text, target = target) else it })
    }

    fun deleteZikr(id: Long) = saveAdhkar(adhkar().filterNot { it.id == id })

    fun moveZikr(id: Long, up: Boolean) {
        val list = adhkar().toMutableList()
        val i = list.indexOfFirst { it.id == id }
        val j = if (up) i - 1 else i + 1
        // An unknown id gives i = -1, and moving the first item up or the last item down puts j
        // outside the list. Any of these cases leaves the order unchanged without saving.
        if (i in list.indices && j in list.indices) {
            val t = list[i]; list[i] = list[j]; list[j] = t
            saveAdhkar(list)
        }
    }

    /** Consecutive days on which every goal was met. */
    val streak: Int
        get() {
            val day = sp.getString("streak_day", null) ?: return 0
            val last = LocalDate.parse(day); val n = sp.getInt("streak", 0)
            val today = LocalDate.now()
            // A run survives only while its last completed day is today or yesterday. If the last
            // day was two days ago, the getter returns 0 although "streak" still holds the old
            // number.
            return if (last == today || last == today.minusDays(1)) n else 0
        }

    /**
     * Only items with a positive target count. With none, or with any unfinished, nothing is
     * recorded. A second completion on the same day is ignored. Completing the day after the last
     * one extends the run, and any gap restarts it at 1.
     */
    private fun markStreak() {
        val list = adhkar().filter { it.target > 0 }
        if (list.isEmpty() || !list.all { it.done }) return
        val today = LocalDate.now()
        val last = sp.getString("streak_day", null)?.let { LocalDate.parse(it) }
        if (last == today) return
        val n = if (last == today.minusDays(1)) sp.getInt("streak", 0) + 1 else 1
        sp.edit().putString("streak_day", today.toString()).putInt("streak", n).apply()
    }

    // tasks & notes

    data class Task(val id: Long, val text: String, val done: Boolean,
                    val after: Prayer?, val doneAt: Long)

    fun tasks(): List<Task> {
        /**
         * A missing key reads as an empty list.
         */
        val a = JSONArray(sp.getString("tasks", "[]"))
        return (0 until a.length()).map {
            val o = a.getJSONObject(it)
            // An empty or unrecognised prayer name yields a task with no prayer attached.
            Task(o.getLong("id"), o.getString("text"), o.optBoolean("done"),
                 o.optString("after").takeIf { s -> s.isNotEmpty() }
                     ?.let { name -> runCatching { Prayer.valueOf(name) }.getOrNull() },
                 o.optLong("doneAt"))
        }
    }

    private fun saveTasks(list: List<Task>) {
        val a = JSONArray()
        list.forEach {
            a.put(JSONObject().put("id", it.id).put("text", it.text)
                .put("done", it.done).put("after", it.after?.name ?: "")
                .put("doneAt", it.doneAt))
        }
        sp.edit().putString("tasks", a.toString()).apply()
        changed()
    }

    /**
     * New tasks go to the front of the list, with the creation time as id.
     */
    fun addTask(text: String, after: Prayer?) =
        saveTasks(listOf(Task(System.currentTimeMillis(), text, false, after, 0)) + tasks())

    fun toggleTask(id: Long) = saveTasks(tasks().map {
        // Marking a task done stamps the current time, and undoing it resets `doneAt` to 0.
        if (it.id == id) it.copy(done = !it.done, doneAt = if (!it.done) System.currentTimeMillis() else 0) else it
    })

    fun deleteTask(id: Long) = saveTasks(tasks().filterNot { it.id == id })

    fun clearDone() = saveTasks(tasks().filterNot { it.done })

    /** Open tasks attached to a prayer. */
    fun openTasksAfter(p: Prayer) = tasks().filter { !it.done && it.after == p }

    data class Note(val id: Long, val text: String, val at: Long)

    fun notes(): List<Note> {
        val a = JSONArray(sp.getString("notes", "[]"))
        return (0 until a.length()).map {
            val o = a.getJSONObject(it)
            Note(o.getLong("id"), o.getString("text"), o.optLong("at"))
        }
    }

    private fun saveNotes(list: List<Note>) {
        val a = JSONArray()
        list.forEach { a.put(JSONObject().put("id", it.id).put("text", it.text).put("at", it.at)) }
        sp.edit().putString("notes", a.toString()).apply()
        changed()
    }

    /**
     * A new note uses its timestamp as its id. An edited note keeps its id but gets a fresh
     * timestamp and moves to the front.
     */
    fun saveNote(id: Long?, text: String) {
        val now = System.currentTimeMillis()
        val list = notes()
        saveNotes(if (id == null) listOf(Note(now, text, now)) + list
                  else list.filterNot { it.id == id }.let { listOf(Note(id, text, now)) + it })
    }

    fun deleteNote(id: Long) = saveNotes(notes().filterNot { it.id == id })

    // focus

    /** epoch-millis the running session ends at, 0 = not running. */
    var focusEnd: Long
        get() = sp.getLong("focus_end", 0)
        set(v) { sp.edit().putLong("focus_end", v).apply(); changed() }

    var focusMinutes: Int
        get() = sp.getInt("focus_minutes", 25)
        set(v) { sp.edit().putInt("focus_minutes", v).apply(); changed() }

    var focusIsBreak: Boolean
        get() = sp.getBoolean("focus_break", false)
        set(v) { sp.edit().putBoolean("focus_break", v).apply(); changed() }

    var focusTitle: String
        get() = sp.getString("focus_title", "") ?: ""
        set(v) { sp.edit().putString("focus_title", v).apply(); changed() }

    fun focusToday(): Pair<Int, Int> {
        val today = LocalDate.now().toString()
        // Counters belong to the day in "focus_day". On any other day the function reports (0, 0)
        // without clearing the stored values.
        if (sp.getString("focus_day", "") != today) return 0 to 0
        return sp.getInt("focus_sessions", 0) to sp.getInt("focus_total", 0)
    }

    /**
     * Builds on `focusToday`, so the first session of a new day overwrites stale counters.
     * Yesterday's 3 sessions and 75 minutes followed by `addFocus(25)` today store 1 session and
     * 25 minutes.
     */
    fun addFocus(minutes: Int) {
        val (s, m) = focusToday()
        val today = LocalDate.now().toString()
        sp.edit().putString("focus_day", today)
            .putInt("focus_sessions", s + 1)
            .putInt("focus_total", m + minutes).apply()
        changed()
    }
}
