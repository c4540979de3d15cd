package com.privaria.app.pets

/**
 * What an asset lookup resolved to.
 */
data class Resolved(
  val source: Source,
  val state: PetState,
  val motion: Motion,
  /** True when the asked-for (species, state) had nothing and something else
   *  stood in. */
  val fellBack: Boolean,
)
