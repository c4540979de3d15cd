package com.privaria.app

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime

/** The dhikr that fits the time of day (after a prayer, morning, evening, night, Friday), and today's marks. */
object Moments {
    class Moment(val id: String, val icon: String, val title: String, val text: String, val src: String,
                 val button: String, val coll: String?, val go: () -> Unit)

    /** Times used before a place is set, in minutes after midnight. */
    private val plain = mapOf(Prayer.FAJR to 300, Prayer.SUNRISE to 360, Prayer.DHUHR to 720,
        Prayer.ASR to 930, Prayer.MAGHRIB to 1080, Prayer.ISHA to 1170)

    private fun key() = "moments_${LocalDate.now()}"
    private fun marked(): Set<String> = Store.prefs.getStringSet(key(), emptySet()) ?: emptySet()

    private fun adhkar(id: String): Moment {
        val c = Content.collection(id)!!
        val icon = mapOf("morning" to "🌅", "evening" to "🌇", "sleep" to "🌙", "wake" to "🌤")[id] ?: "🤲"
        return Moment(id, icon, c.title, c.items[0].text, c.items[0].note,
            "افتح الأذكار", id) { Nav.collection = id; Nav.go("adhkar") }
    }

    fun now(at: LocalDateTime = LocalDateTime.now()): List<Moment> {
        val t = if (Store.hasLocation) Store.times(at.toLocalDate()) else plain
        val m = at.hour * 60 + at.minute
        val out = mutableListOf<Moment>()
        Prayer.entries.filter { it.alertable }.lastOrNull { m - t.getValue(it) in 0 until 30 }?.let {
            out += adhkar(when (it) { Prayer.FAJR -> "prayer_fajr"; Prayer.MAGHRIB -> "prayer_maghrib"; else -> "prayer" })
        }
        val fajr = t.getValue(Prayer.FAJR)
        if (m in fajr - 60 until fajr) out += adhkar("wake")
        if (m in fajr until t.getValue(Prayer.DHUHR)) out += adhkar("morning")
        if (at.dayOfWeek == DayOfWeek.FRIDAY && m in fajr until t.getValue(Prayer.MAGHRIB))
            out += Moment("kahf", "🕌", "سورة الكهف", "الحمد لله الذي أنزل على عبده الكتاب ولم يجعل له عوجا",
                "الكهف: ١", "اقرأ السورة", null) { Nav.reading = 18 to 1 }
        if (m in t.getValue(Prayer.ASR) until t.getValue(Prayer.ISHA)) out += adhkar("evening")
        if (m >= t.getValue(Prayer.ISHA) || m < fajr - 60) {
            out += adhkar("sleep")
            out += Moment("mulk", "📖", "سورة الملك", "تبارك الذي بيده الملك وهو على كل شيء قدير",
                "الملك: ١", "اقرأ السورة", null) { readMulk() }
            out += Moment("baqarah", "📗", "خواتيم البقرة", "آمن الرسول بما أنزل إليه من ربه والمؤمنون",
                "البقرة: ٢٨٥", "اقرأ الآيات", null) { readBaqarah() }
        }
        return out
    }

    /** Marked today, or its collection finished, or its surah noted read today. */
    fun done(m: Moment): Boolean = m.id in marked() ||
        if (m.coll != null) Data.colDone(m.coll) else Data.extra(LocalDate.now(), m.id)

    fun markDone(m: Moment) {
        Store.prefs.edit().putStringSet(key(), marked() + m.id).apply()
        if (m.coll == null) Data.setExtra(LocalDate.now(), m.id, true) else Store.bump()
    }

    fun anyMarked(): Boolean = marked().isNotEmpty()

    /** Shows today's marked moments again; a surah they marked read is unmarked too. */
    fun undoDone() {
        val s = marked()
        Store.prefs.edit().remove(key()).apply()
        for (id in s) if (id in setOf("kahf", "mulk", "baqarah")) Data.setExtra(LocalDate.now(), id, false)
        Store.bump()
    }

    fun readMulk() = Nav.openQuran(67, 1)
    fun readBaqarah() { Nav.overlayQuran = 2 to 285 }
}
