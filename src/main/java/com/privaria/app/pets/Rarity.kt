package com.privaria.app.pets

/**
 * Rarity — the three tiers the catalogue grades skins into.
 */
enum class Rarity(val ar: String) {
  /**
   * of() matches these constant names, so renaming one makes old names resolve to COMMON.
   */
  COMMON("عادي"),
  RARE("نادر"),
  EPIC("نادر جدًا");

  companion object {
    /** Case-insensitive lookup by name; unknown or null falls back to [COMMON]. */
    fun of(s: String?): Rarity =
      Rarity.entries.firstOrNull { it.name.equals(s, ignoreCase = true) } ?: COMMON
  }
}
