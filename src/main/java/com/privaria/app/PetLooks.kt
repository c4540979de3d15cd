package com.privaria.app

import com.privaria.app.pets.PetPacks
import com.privaria.app.pets.Rarity
import com.privaria.app.pets.Season

/**
 * How a pet looks: the skins of the registered packs, grouped per species.
 * Look ids follow the "PACKID:LOOKID" form.
 */
object PetLooks {

    data class Look(
        val id: String,
        val name: String,
        val by: String,
        val zoom: Float = 1f,          // magnify the subject so it fills the circle
        val lift: Float = 0f,          // shift the frame up (−) / down (+)
        val darkLines: Boolean = false,// line-art skins with dark marks
        val level: Int = 1,            // the level that unlocks this look
        val rarity: Rarity = Rarity.COMMON,
        val season: Season? = null,
        val license: String = "",
        val page: String = "",
        val hidden: Boolean = false,   // shown only once chosen
    ) {
        val label: String get() = name
        val emoji: String get() = if (season != null) "🌙" else when (rarity) { Rarity.COMMON -> "🐾"; Rarity.RARE -> "✨"; Rarity.EPIC -> "💎" }
        /** What opens it: its level, and its Hijri season when it has one. */
        val earnedNote: String get() = "المستوى ${Quran.digits(level)}" + (if (season != null) " · في موسمه" else "")
    }

    // Memoized per registry revision: rebuilt only when the pack set changes.
    @Volatile private var memo: Pair<Int, Map<Species, List<Look>>>? = null

    fun getLooks(): Map<Species, List<Look>> {
        // Read the revision before the registry: if the packs change in between, the memo is
        // tagged with the older revision and the next call rebuilds.
        val rev = PetPacks.revision
        memo?.let { if (it.first == rev) return it.second }
        val reg = PetPacks.registry()
        val m = Species.entries.associateWith { s ->
            reg.skins(s.name).map { k ->
                Look(k.id, k.name, k.by, k.fit.zoom, k.fit.lift, k.fit.darkLines,
                    k.unlock.level, k.rarity, k.season, k.license, k.page, k.hidden)
            }
        }
        // Concurrent callers may each rebuild, and the last write wins.
        memo = rev to m
        return m
    }

    fun of(s: Species): List<Look> {
        // A hidden look is listed only when it is the user's chosen one.
        val mine = runCatching { Store.prefs.getString("pet_look_" + s.name, null) }.getOrNull()
        return (getLooks()[s] ?: emptyList())
            .filter { !it.hidden || it.id == mine }
    }

    /** The chosen look if it is unlocked; otherwise the first look, or null if there is none. */
    fun chosen(s: Species): Look? {
        val id = Store.prefs.getString("pet_look_" + s.name, null)
        val all = of(s)
        // The index is into the filtered list, so whether a hidden look is included shifts the
        // index given to `lookOpen`.
        val i = all.indexOfFirst { it.id == id }
        return if (i >= 0 && Progress.lookOpen(s, i)) all[i]
               else all.firstOrNull()
    }

    fun choose(s: Species, id: String) {
        // `apply` updates the in-memory prefs at once, so readers triggered by `bump` see the new
        // id.
        Store.prefs.edit().putString("pet_look_" + s.name, id).apply(); Store.bump()
    }
}
