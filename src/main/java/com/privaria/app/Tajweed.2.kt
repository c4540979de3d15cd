package com.privaria.app

// This file is an excerpt: part 2 of 3 of the Tajweed object. It covers the lesson list,
// completion and best-score storage, verse display matching and quiz generation.
// Members used here and declared in other parts:
// val units: List<Unit>
// class Ex
// class Lesson
// class Question
// class Unit

object Tajweed {

    val lessons: List<Lesson> get() = units.flatMap { it.lessons }

    fun done(id: String): Boolean =
        (Store.prefs.getStringSet("tajweed_done", emptySet()) ?: emptySet()).contains(id)

    fun setDone(id: String, on: Boolean) {
        val set = (Store.prefs.getStringSet("tajweed_done", emptySet()) ?: emptySet()).toMutableSet()
        if (on) set.add(id) else set.remove(id)
        Store.prefs.edit().putStringSet("tajweed_done", set).apply()
        Store.bump()
        if (on) runCatching { Progress.record(Progress.Kind.STUDY, "tj:" + id) }
    }

    fun doneCount(): Int = lessons.count { done(it.id) }

    fun best(unit: String): Int = Store.prefs.getInt("tajweed_best_$unit", -1)

    fun setBest(unit: String, score: Int) {
        if (score > best(unit)) {
            Store.prefs.edit().putInt("tajweed_best_$unit", score).apply()
            Store.bump()
        }
    }

    /**
     * The example's word as written in the verse text: the plain words of the verse are
     * normalized and searched for the example's words, and the matching run of the
     * original text is returned. Falls back to the example's own word.
     */
    fun shown(e: Ex): String {
        val a = Quran.at(e.s, e.a) ?: return e.word
        if (e.word.isBlank()) return a.text
        val letter = Regex("[\\u0621-\\u064A\\u0671]")
        val t = a.text.split(' ').filter { letter.containsMatchIn(it) }
        val p = a.plain.split(' ').filter { letter.containsMatchIn(it) }
        val want = Quran.normalize(e.word).split(' ')
        if (t.size != p.size) return e.word
        val np = p.map { Quran.normalize(it) }
        for (i in 0..np.size - want.size) {
            // The first and last words may be attached to a prefix or suffix in the verse.
            if (want.indices.all { k ->
                    np[i + k] == want[k] ||
                        (k == want.lastIndex && np[i + k].startsWith(want[k])) ||
                        (k == 0 && np[i + k].endsWith(want[k]))
                }
            ) return t.subList(i, i + want.size).joinToString(" ")
        }
        return e.word
    }

    fun quiz(u: Unit): List<Question> {
        val withEx = u.lessons.filter { it.examples.isNotEmpty() }
        val names = withEx.map { it.title }
        return withEx.flatMap { l -> l.examples.map { l to it } }
            .shuffled()
            .take(10)
            .map { (l, e) ->
                val others = (names - l.title).shuffled().take(3)
                Question(e, l.title, (others + l.title).shuffled())
            }
    }
}
