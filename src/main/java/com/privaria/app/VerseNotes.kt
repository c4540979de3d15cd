package com.privaria.app

/** Personal notes on verses, kept in the app's preferences. */
object VerseNotes {
    private fun key(s: Int, a: Int) = "vnote_${s}_${a}"

    fun get(s: Int, a: Int): String = Store.prefs.getString(key(s, a), "") ?: ""

    fun set(s: Int, a: Int, text: String) {
        val t = text.trim()
        Store.prefs.edit().apply { if (t.isEmpty()) remove(key(s, a)) else putString(key(s, a), t) }.apply()
        Store.bump()
    }

    /** All annotated verses as (surah, ayah, note), sorted by surah then ayah. */
    fun all(): List<Triple<Int, Int, String>> = Store.prefs.all.entries
        .mapNotNull { (k, v) ->
            if (!k.startsWith("vnote_")) return@mapNotNull null
            val p = k.removePrefix("vnote_").split('_')
            val s = p.getOrNull(0)?.toIntOrNull(); val a = p.getOrNull(1)?.toIntOrNull()
            if (s == null || a == null || v !is String) null else Triple(s, a, v)
        }
        .sortedWith(compareBy({ it.first }, { it.second }))
}
