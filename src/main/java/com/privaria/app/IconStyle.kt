package com.privaria.app

/** Iconography styles. */
enum class IconStyle { FILLED, OUTLINED, ROUNDED, SHARP, GLYPH, NONE }
