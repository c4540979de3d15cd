package com.privaria.app.pets

/** One species = many skins. The evolution stages live here so every skin shares them. */
data class SpeciesDef(
    val id: String,
    val ar: String,
    val about: String = "",
    val defaultName: String = "",
    val unlock: Unlock = Unlock(),
    val personality: Personality = Personality(),
    val stages: List<Stage> = emptyList(),
    val skins: List<Skin> = emptyList()
)
