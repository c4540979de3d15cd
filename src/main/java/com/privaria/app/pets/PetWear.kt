/*
 * Loads a catalog of accessories, effects and clash pairs once from a bundled JSON pack, then
 * keeps, per species, which pieces are worn and which effects are shown as string sets in shared
 * prefs. Putting on a piece first takes off every worn piece it clashes with. The worn and effects
 * lists keep only entries the player's level has unlocked, and worn pieces also get bitmaps.
 */
package com.privaria.app.pets

import android.graphics.Bitmap
import com.privaria.app.Progress
import com.privaria.app.Store
import org.json.JSONArray
import org.json.JSONObject

object PetWear {

    class Item(val id: String, val name: String, val slot: String,
               val level: Int, val width: Float,
               val only: List<String>, val path: String)

    class Effect(val id: String, val name: String, val level: Int,
                 val only: List<String>)

    private class Data(val items: List<Item>, val effects: List<Effect>,
                       val conflicts: List<Pair<String, String>>)

    /**
     * Parsed on first use; if the pack can't be opened or its root parsed, the catalog is empty.
     */
    private val data: Data by lazy {
        val root = runCatching {
            // A missing pack throws on !! inside runCatching, so it falls back to the empty
            // catalog.
            JSONObject(PetPacks.open("wear", "legendary/wear.json")!!
                .use { it.readBytes().decodeToString() })
        }.getOrNull() ?: return@lazy Data(emptyList(), emptyList(), emptyList())
        fun asList(a: JSONArray?): List<String> =
            if (a == null) emptyList()
            else List(a.length()) { a.getString(it) }
        val acc = root.getJSONArray("accessories")
        val eff = root.getJSONArray("effects")
        /**
         * The conflicts array is optional; the accessories and effects arrays are not.
         */
        val con = root.optJSONArray("conflicts") ?: JSONArray()
        Data(
            List(acc.length()) { acc.getJSONObject(it) }.map {
                Item(it.getString("id"), it.optString("name"),
                    it.getString("slot"), it.optInt("level", 1),
                    it.getDouble("width").toFloat(),
                    asList(it.optJSONArray("only")), it.getString("path"))
            },
            List(eff.length()) { eff.getJSONObject(it) }.map {
                Effect(it.getString("id"), it.optString("name"),
                    it.optInt("level", 1), asList(it.optJSONArray("only")))
            },
            List(con.length()) { con.getJSONArray(it) }.map {
                // Each pair names two ids; clashes checks it in both directions.
                it.getString(0) to it.getString(1)
            },
        )
    }

    /**
     * A piece with no "only" list matches no species and is never offered.
     */
    fun items(sp: String): List<Item> =
        data.items.filter { sp in it.only }.sortedBy { it.level }

    fun effectsFor(sp: String): List<Effect> =
        data.effects.filter { sp in it.only }.sortedBy { it.level }

    fun open(level: Int): Boolean =
        Progress.level() >= level

    // any prefs failure reads as an empty set
    private fun set(key: String): Set<String> =
        runCatching { Store.prefs.getStringSet(key, emptySet()) ?: emptySet() }
            .getOrElse { emptySet() }
    private fun put(key: String, s: Set<String>) {
        // Bump runs after every write so listeners see the new set.
        Store.prefs.edit().putStringSet(key, s).apply(); Store.bump()
    }

    fun wearing(sp: String, id: String): Boolean = id in set("pet_wear_$sp")
    fun showing(sp: String, id: String): Boolean = id in set("pet_fx_$sp")

    // two pieces can't share the body: same slot, or a listed clash
    fun clashes(item: Item, other: Item): Boolean {
        // A piece never clashes with itself, so toggling a worn piece only removes it.
        if (item.id == other.id) return false
        if (item.slot == other.slot) return true
        return data.conflicts.any { (a, b) ->
            (a == item.id && b == other.id) || (b == item.id && a == other.id)
        }
    }

    fun replaces(sp: String, item: Item): List<Item> =
        items(sp).filter { wearing(sp, it.id) && clashes(item, it) }

    // putting on a piece takes off whatever it clashes with
    fun toggleWear(sp: String, item: Item) {
        val s = set("pet_wear_$sp").toMutableSet()
        if (item.id in s) s.remove(item.id)
        else {
            // For example, wearing a head hat and putting on a head crown drops the hat, then adds
            // the crown.
            s.removeAll(replaces(sp, item).map { it.id }.toSet())
            s.add(item.id)
        }
        put("pet_wear_$sp", s)
    }
    fun toggleEffect(sp: String, id: String) {
        val s = set("pet_fx_$sp").toMutableSet()
        // Remove returns false when the id was absent, so the same call both hides and shows.
        if (!s.remove(id)) s.add(id)
        put("pet_fx_$sp", s)
    }

    // unlocked worn pieces with their bitmaps, ordered by slot from back to head
    fun worn(sp: String): List<Pair<Item, Bitmap>> {
        val mine = set("pet_wear_$sp"); if (mine.isEmpty()) return emptyList()
        // A slot missing from this list ranks -1 and sorts before back.
        val rank = listOf("back", "tail", "leg", "wing", "torso", "neck", "crest", "head")
        return items(sp)
            .filter { it.id in mine && open(it.level) }
            .sortedBy { rank.indexOf(it.slot) }
            .mapNotNull { i ->
                PetBitmaps.get("wear", i.path, 256)?.let { i to it }
            }
    }

    fun effects(sp: String): List<String> {
        // Locked effects stay saved but are left out until the level is reached.
        val mine = set("pet_fx_$sp"); if (mine.isEmpty()) return emptyList()
        return effectsFor(sp)
            .filter { it.id in mine && open(it.level) }
            .map { it.id }
    }
}
