package com.privaria.app

/** Dismissable first-visit tips; whether each was seen is kept in preferences. */
object Hints {
    /** Has this tip been dismissed/seen? */
    fun seen(id: String): Boolean = Store.prefs.getBoolean("hint_$id", false)

    /** Mark a tip seen. */
    fun dismiss(id: String) {
        Store.prefs.edit().putBoolean("hint_$id", true).apply()
        Store.bump()
    }

    /** Clear the seen state of every tip. */
    fun resetAll() {
        val e = Store.prefs.edit()
        // One editor removes every hint_ key in a single write and leaves other preferences alone.
        Store.prefs.all.keys.filter { it.startsWith("hint_") }.forEach { e.remove(it) }
        e.apply()
        Store.bump()
    }
}
