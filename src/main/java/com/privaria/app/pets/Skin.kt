package com.privaria.app.pets

/**
 * Skin — one owned-or-ownable visual for a species. One species carries many
 * skins; each maps the shared [PetState] vocabulary to its own assets.
 */
data class Skin(
  val id: String,
  val species: String,
  /** Display name. */
  val name: String,
  val by: String = "",
  val license: String = "",
  /** Attribution link. */
  val page: String = "",
  val rarity: Rarity = Rarity.COMMON,
  val unlock: Unlock = Unlock(),
  val fit: Fit = Fit(),
  val states: Map<PetState, Source> = emptyMap(),
  /** What this skin draws in a state it has no art for. */
  val fallback: Source? = null,
  /** Date window this skin belongs to. */
  val season: Season? = null,
  val hidden: Boolean = false,
)
