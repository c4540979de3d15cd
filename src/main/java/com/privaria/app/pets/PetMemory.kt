package com.privaria.app.pets

import org.json.JSONArray
import org.json.JSONObject

/** The local memory event log of the pet and the quiet-line composer. */
object PetMemory {
    data class Event(val kind: String, val at: Long, val value: Int = 0)

    /** Keeps only the last 300 events. */
    fun encode(e: List<Event>): String =
        JSONArray(e.takeLast(300).map { JSONObject().put("k", it.kind).put("t", it.at).put("v", it.value) }).toString()

    /**
     * Any malformed entry discards the whole log rather than giving a partial list; null decodes
     * as empty.
     */
    fun decode(s: String?): List<Event> = runCatching {
        val a = JSONArray(s ?: "[]")
        (0 until a.length()).map { a.getJSONObject(it).run { Event(getString("k"), getLong("t"), optInt("v")) } }
    }.getOrElse { emptyList() }

    /** ONE quiet line (or null — silence is fine): day milestones, then khatma
     *  completions, level-ups and streaks from the last day, then page-hour
     *  heuristics. */
    fun line(events: List<Event>, daysTogether: Int, name: String, now: Long, pageHours: List<Int>): String? {
        // Only exact day counts speak; day 8 falls through to the later checks.
        mapOf(
            7 to "صار لنا أسبوع مع بعض!",
            30 to "صار لنا شهر مع بعض!",
            100 to "مئة يوم ونحن معًا، الحمد لله!",
            365 to "سنة كاملة معًا! بارك الله فيك",
        )[daysTogether]?.let { return it }
        val day = 86_400_000L
        // The window is the 24 hours before now; lastOrNull takes the latest in list order.
        events.lastOrNull { it.kind == "khatma" && now - it.at < day }?.let {
            // A value of 0 or 1 is treated as the first completion.
            return "مبروك ختمتك" + (if (it.value <= 1) " الأولى" else "") + "! تقبّل الله منك"
        }
        events.lastOrNull { it.kind == "level" && now - it.at < day }?.let {
            return "كبرت صداقتنا! صرت في المستوى ${it.value}"
        }
        events.lastOrNull { it.kind == "streak" && now - it.at < day }?.let {
            return "${it.value} أيام طيبة متتالية، ما شاء الله!"
        }
        // Time-of-day pattern: only the strong signal (2/3 in one bucket).
        if (pageHours.size >= 6) {
            val morning = pageHours.count { it in 4..11 }
            val night = pageHours.count { it !in 4..18 }  // hours 19–23 + 0–3
            when {
                // Two-thirds in integers: with 6 hours, 4 morning ones give 12 >= 12.
                morning * 3 >= pageHours.size * 2 -> return "لاحظت أنك تحب القراءة صباحًا"
                night * 3 >= pageHours.size * 2 -> return "لاحظت أنك تقرأ غالبًا في الليل"
            }
        }
        return null
    }
}
