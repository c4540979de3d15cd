package com.privaria.app

import java.time.LocalTime

object Missions {

    private val five: List<Prayer>
    private val simpleIds: List<String>

    // ═══════ Layer 1 — catch-up mission ═══════
    private class Gap(val id: String, val misses: Int, val yesterday: Boolean, val task: Task)

    private fun gaps(): List<Gap> {
        val days = (1..7).map { today().minusDays(it.toLong()) } // last 7 days, excluding today
        val yesterday = days.first()
        val out = mutableListOf<Gap>()

        // Prayers — only counted on days where at least one prayer was marked
        val week = days.filter { d -> five.any { Data.prayed(d, it) } }
        // With no marked day in the week there are no prayer gaps.
        if (week.isNotEmpty()) for (p in five) {
            val m = week.count { !Data.prayed(it, p) }
            if (m > 0) {
                val yest = yesterday in week && !Data.prayed(yesterday, p)
                out += Gap("p:${p.name}", m, yest,
                    Task("catch:p:${p.name}", "🕌", "علّم صلاة ${p.ar} اليوم ✓",
                        done = { Data.prayed(today(), p) },
                        go = { Nav.prayerSheet = p; Nav.go("prayer") }))
            }
        }

        // Dhikr collections — sleep is skipped when it was missed on all 7 days
        val colGroups = listOf("morning" to "أذكار الصباح", "evening" to "أذكار المساء", "sleep" to "أذكار النوم")
        for ((c, name) in colGroups) {
            val m = days.count { !Stats.colDoneOn(c, it) }
            if (m == 0 || (m == 7 && c == "sleep")) continue
            out += Gap("c:$c", m, !Stats.colDoneOn(c, yesterday),
                Task("catch:c:$c", when (c) { "morning" -> "🌅"; "evening" -> "🌇"; else -> "🌙" },
                    "اقرأ $name اليوم",
                    done = { Data.colDone(c) }, go = adhkar(c)))
        }
        return out
    }

    // The catch-up gap is picked once per day and kept until the next day
    private fun catchUp(): Task? {
        val d = today().toString()
        val sp = getSp()
        if (sp.getString("catch_day", "") != d) {
            // yesterday's misses first, then the most misses
            val g = gaps().sortedWith(compareByDescending<Gap> { it.yesterday }.thenByDescending { it.misses }).firstOrNull()
            // "why" — the reason shown with the task
            val why = if (g == null) null
                else if (g.yesterday) "لاحظ ${Pet.name} أنها فاتتك أمس"
                else "فاتتك ${n(g.misses)} ${if (g.misses in 3..10) "مرات" else "مرة"} هذا الأسبوع"
            // An empty catch_id is still saved, so a day with no gap records the day and gaps() is
            // not rerun until tomorrow; catch_why "" is read back as null.
            getSp().edit().putString("catch_day", d).putString("catch_id", g?.id ?: "").putString("catch_why", why ?: "").apply()
        }
        val id = getSp().getString("catch_id", "") ?: ""
        if (id.isEmpty()) return null
        // The gaps are rebuilt, so the task disappears if the stored gap no longer shows up, for
        // example once a past day gets marked.
        val g = gaps().firstOrNull { it.id == id } ?: return null
        val t = g.task
        return Task(t.id, t.icon, t.text, t.done, getSp().getString("catch_why", null)?.ifEmpty { null }, t.go)
    }

    // ═══════ Layer 2 — daily tasks (max 3) ═══════
    // the catch-up task first (if one exists), then simple picks
    fun tasks(): List<Task> {
        val c = catchUp()
        val out = mutableListOf<Task>()
        if (c != null) out += c
        // Six picks are drawn but at most three tasks are kept. The id prefix before ':' marks the
        // kind.
        for (t in bag("task2", simpleIds, 6).mapNotNull { simple(it) }) {
            if (out.size >= 3) break
            // skip a pick of the same kind or with the same text as one already chosen
            if (out.any { it.id.substringBefore(':') == t.id.substringBefore(':') || it.text == t.text }) continue
            out += t
        }
        return out
    }

    // ═══════ "Now" item — an open moment, else a prayer 20–240 minutes past its time that isn't marked ═══════
    class Now(val key: String, val icon: String, val text: String, val go: () -> Unit)

    fun now(): Now? {
        val m = Moments.now().firstOrNull { !Moments.done(it) && it.coll != null }
        if (m != null) return Now("m:${m.coll}", m.icon, "حان وقت ${m.title}", m.go)
        if (!Store.hasLocation) return null
        val t = Store.times()
        val now = LocalTime.now().let { it.hour * 60 + it.minute }
        /**
         * Picks the latest prayer 20 to 240 minutes past its time, in minutes since midnight. At
         * 13:30 (810), a time of 735 gives 75, which is in range.
         */
        val p = five.lastOrNull { val min = (now - t.getValue(it)).toInt(); min in 20..240 }
            ?: return null
        if (Data.prayed(today(), p)) return null
        return Now(
            "p:${p.name}", "🕌", "هل صلّيت ${p.ar}؟ علّمها ✓",
            { Nav.prayerSheet = p; Nav.go("prayer") }
        )
    }

    private fun nowDone(key: String): Boolean =
        if (key.startsWith("m:")) Data.colDone(key.removePrefix("m:"))
        else if (key.startsWith("p:")) runCatching { Data.prayed(today(), Prayer.valueOf(key.removePrefix("p:"))) }.getOrDefault(false)
        else false

    private fun collectNow() {
        val d = today().toString()
        val sp = getSp()
        // The set carries over only on the same day. It is copied because Android's getStringSet
        // result must not be modified in place.
        val asked = (if (sp.getString("now_day", "") == d) sp.getStringSet("now_asked", emptySet()) else null)
            ?.toMutableSet() ?: mutableSetOf()
        now()?.let { asked += it.key }
        // Every key asked today is re-checked on each call, so a bond can later be undone.
        for (k in asked) if (nowDone(k)) Progress.bond("now_$k", 2) else Progress.unbond("now_$k")
        sp.edit().putString("now_day", d).putStringSet("now_asked", asked).apply()
    }
}
