/*
 * Maps a pet level to a growth stage. It uses the species' own stages sorted by fromLevel when
 * there are any, and defaultStages otherwise.
 */
package com.privaria.app.pets

/**
 * التطوّر: يستخدم مراحل النوع إن وُجدت، وإلا الافتراضية.
 */
object Evolution {

    val defaultStages = listOf(
        Stage("baby", "صغير", 1, 0.86f),
        Stage("curious", "فضولي", 3, 0.92f),
        Stage("tame", "أليف", 5, 1.00f),
        Stage("special", "مميّز", 8, 1.04f),
        Stage("elder", "رفيق قديم", 11, 1.06f),
    )

    fun stages(sp: SpeciesDef?): List<Stage> =
        sp?.stages?.takeIf { it.isNotEmpty() }?.sortedBy { it.fromLevel } ?: defaultStages

    /**
     * Takes the last stage whose fromLevel is at most the level; with the defaults, level 6 gives
     * "tame".
     */
    fun stage(sp: SpeciesDef?, level: Int): Stage =
        stages(sp).last { level >= it.fromLevel }

    fun allowed(stage: Stage, s: PetState): Boolean = true
}
