/*
 * Chooses what each kind shows each day, keeping its state in Store.prefs under keys that include
 * the kind. pick draws ids without repeats until its saved pool runs out, and caches the day's
 * draw. index walks every position of a list in a seeded order, stepping once per day through seq;
 * next adds an extra step.
 */
package com.privaria.app

import android.content.SharedPreferences
import java.time.LocalDate

/**
 * Daily picks drawn without repeat until their pool runs dry, then the
 * pool is refilled in a fresh shuffle.
 */
object DailyBag {

    private const val SEP = "\u0001"
    private val sp get() = Store.prefs
    private fun today() = LocalDate.now().toString()

    /** The day's picks: cached for the day. */
    fun pick(kind: String, ids: List<String>, n: Int): List<String> {
        if (ids.isEmpty()) return emptyList()
        val today = today()
        if (sp.getString("bag_${kind}_day", "") == today) {
            val cached = sp.getString("bag_${kind}_picks", "")!!
                .split(SEP).filter { it in ids }
            // The cache is used only if it still holds the expected count after dropping ids no
            // longer offered; otherwise a fresh draw advances the bag.
            if (cached.size == minOf(n, ids.size)) return cached
        }
        val left = sp.getString("bag_${kind}_left", null)
            ?.split(SEP)?.filter { it in ids }?.toMutableList()
            ?: mutableListOf()
        val picks = mutableListOf<String>()
        while (picks.size < minOf(n, ids.size)) {
            // The refill skips ids already drawn this call. Example: ids A,B,C, n 2, left [C]: C
            // is taken, the refill shuffles A,B into say [B,A], B is taken and [A] is saved.
            if (left.isEmpty()) left.addAll(ids.shuffled().filterNot { it in picks })
            picks += left.removeAt(0)
        }
        sp.edit()
            .putString("bag_${kind}_day", today)
            .putString("bag_${kind}_picks", picks.joinToString(SEP))
            .putString("bag_${kind}_left", left.joinToString(SEP))
            .apply()
        return picks
    }

    /** A turn counter per kind that advances once on each new day. */
    private fun seq(kind: String): Long {
        val today = today()
        // Starts at −1, so the first day yields 0; a gap of several days still adds only one.
        var s = sp.getLong("seq_$kind", -1L)
        if (sp.getString("seq_${kind}_day", "") != today) {
            s++
            sp.edit().putLong("seq_$kind", s).putString("seq_${kind}_day", today).apply()
        }
        return s
    }

    /**
     * seq runs first to stamp today, so no daily step follows the extra one later today.
     */
    fun next(kind: String) { seq(kind); sp.edit().putLong("seq_$kind", sp.getLong("seq_$kind", 0L) + 1).apply() }

    /** Which index this kind shows now — a full-period walk whose
     * stride and offset are derived from a stored random seed. */
    fun index(kind: String, size: Int): Int {
        if (size <= 1) return 0
        val m = size.toLong()
        var seed = sp.getLong("seed_$kind", 0L)
        if (seed == 0L) {
            seed = (1L..(1L shl 61) - 1).random()
            sp.edit().putLong("seed_$kind", seed).apply()
        }
        val base = Math.floorMod(seed, m)
        fun gcd(a: Long, b: Long): Long = if (b == 0L) a else gcd(b, a % b)
        val step = Math.floorMod(seed / 7919, m).coerceAtLeast(1L).let { s ->
            var c = s
            // The stride is made coprime with size, so every index appears once per size steps:
            // size 6, base 2, step 5 gives 2,1,0,5,4,3.
            while (gcd(c, m) != 1L) c = if (c + 1 >= m) 1L else c + 1
            c
        }
        return Math.floorMod(base + seq(kind) * step, m).toInt()
    }
}
