package com.privaria.app

import com.privaria.app.pets.PetPacks
import org.json.JSONObject

// The room, data-driven: a home per species, furniture and upgrade levels, all read from room.json.
object PetRoomItems {
    class Room(
        val homes: Map<String, Pair<String, String>>,   // species -> (name, assetPath)
        val items: List<RoomItem>,
        val upgrades: List<Pair<Int, List<String>>>,  // level -> overlay paths added at that level
        // Per species: (level, name, path) stages. The room changes as the pet grows.
        val stages: Map<String, List<Triple<Int, String, String>>> = emptyMap(),
    )

    /**
     * At least one pack must be readable, or reduce on an empty list throws. For homes and stages,
     * a later pack replaces an earlier one with the same species key. Items and upgrades are
     * concatenated, with duplicates kept.
     */
    val room: Room by lazy {
        // Each pack's room.json is read and merged; packs that cannot be read are skipped.
        listOf("originals/room.json", "legendary/room.json", "studio/room.json")
            .mapNotNull { ap -> read(ap) }
            .reduce { a, b -> Room(a.homes + b.homes, a.items + b.items,
                                   a.upgrades + b.upgrades, a.stages + b.stages) }
    }

    private fun read(ap: String): Room? {
        // A missing or unreadable pack is skipped rather than crashing.
        val o = runCatching {
            // Only opening and parsing are guarded: a null stream fails the !! inside runCatching.
            // A parsed pack that lacks homes, furniture or upgrades still throws below.
            JSONObject(com.privaria.app.pets.PetPacks.open("room", ap)!!.use { it.readBytes().toString(Charsets.UTF_8) })
        }.getOrNull() ?: return null
        val h = o.getJSONObject("homes"); val f = o.getJSONArray("furniture"); val u = o.getJSONArray("upgrades")
        return Room(
            h.keys().asSequence().associateWith {
                val ho = h.getJSONObject(it); ho.optString("name") to ho.getString("path") },
            (0 until f.length()).map {
                val fo = f.getJSONObject(it)
                // Level defaults to 1. A missing "only" array gives null, which means every
                // species.
                RoomItem(fo.getString("id"), fo.optString("name"), fo.optInt("level", 1),
                    fo.optJSONArray("only")?.let { a -> (0 until a.length()).map { i -> a.getString(i) } },
                    fo.getDouble("x").toFloat(), fo.getDouble("y").toFloat(),
                    fo.getDouble("scale").toFloat(), fo.getDouble("size").toFloat(),
                    fo.getString("path")) },
            (0 until u.length()).map {
                val uo = u.getJSONObject(it); val la = uo.getJSONArray("layers")
                uo.getInt("level") to (0 until la.length()).map { i -> la.getString(i) } },
            h.keys().asSequence().mapNotNull { k ->
                h.getJSONObject(k).optJSONArray("stages")?.let { sa ->
                    k to (0 until sa.length()).map {
                        val so = sa.getJSONObject(it)
                        // home() takes the last stage whose level is met, so stages must be listed
                        // in ascending level.
                        Triple(so.getInt("level"), so.optString("name"), so.getString("path")) } }
            }.toMap(),
        )
    }

    // The home for species: the room GROWS with the pet. If a tier is unlocked (level met), that stage's
    // background is the room; otherwise the species' base home. Returns (name, assetPath).
    fun home(sp: Species): Pair<String, String>? =
        room.stages[sp.name]?.lastOrNull { Progress.level() >= it.first }?.let { it.second to it.third }
            ?: room.homes[sp.name]

    /**
     * A null species sees only unrestricted items.
     */
    fun items(sp: Species? = Pet.species): List<RoomItem> =
        room.items.filter { it.only == null || (sp != null && sp.name in it.only) }

    fun owned(i: RoomItem): Boolean = Progress.level() >= i.level

    // Shown = unlocked AND not hidden. Hidden ids are kept in SharedPreferences.
    fun shown(i: RoomItem): Boolean =
        owned(i) && i.id !in (com.privaria.app.Store.prefs.getStringSet("pet_room_hidden", emptySet()) ?: emptySet())

    fun toggle(i: RoomItem, show: Boolean) {
        // Copied because the set from getStringSet must not be modified in place.
        val hidden = (com.privaria.app.Store.prefs.getStringSet("pet_room_hidden", emptySet()) ?: emptySet()).toMutableSet()
        if (show) hidden.remove(i.id) else hidden.add(i.id)
        com.privaria.app.Store.prefs.edit().putStringSet("pet_room_hidden", hidden).apply()
        com.privaria.app.Store.bump()
    }

    /**
     * Overlays from every reached level add up: at level 3, upgrades at 1 and 3 both apply. A path
     * repeated across levels appears once.
     */
    fun layers(): Set<String> = room.upgrades.filter { Progress.level() >= it.first }.flatMap { it.second }.toSet()
    fun homeName(sp: Species?): String? = sp?.let { home(it)?.first }
}
