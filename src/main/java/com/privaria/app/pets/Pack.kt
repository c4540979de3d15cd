package com.privaria.app.pets

/**
 * A parsed pack.
 */
data class Pack(
    val id: String,
    val version: Int,
    val schema: Int,
    val title: String,
    val builtin: Boolean = false,
    val licenses: Map<String, License> = emptyMap(),
    /** Characters this pack defines, in file order. */
    val species: List<SpeciesDef> = emptyList(),
    val accessories: List<Accessory> = emptyList(),
    val season: Season? = null,
    val files: Map<String, String> = emptyMap(),
) {
    /** All skins across species, in order. */
    fun skins(): List<Skin> = species.flatMap { it.skins }

    /** All non-blank asset path references in this pack. */
    fun referencedFiles(): Set<String> {
        // A set, so files shared across skins, states or accessories appear once.
        val out = mutableSetOf<String>()
        for (skin in skins()) {
            for (rule in skin.states.values) out += rule.files()
            // Fallback files count as referenced too.
            skin.fallback?.let { out += it.files() }
        }
        for (acc in accessories) out += acc.source.files()
        // Blank entries from any source are dropped here, after collection.
        return out.filter { it.isNotBlank() }.toSet()
    }
}
