/*
 * Immutable value holding an id, label and glyph string, compared by value.
 */
package com.privaria.app

data class Section(val id: String, val label: String, val glyph: String)
