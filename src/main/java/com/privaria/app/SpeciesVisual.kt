package com.privaria.app

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

/** How a species is drawn in a tile: its still hand-drawn portrait, and a ring when chosen. */
class SpeciesVisual(private val s: Species) {
    /** A tint draws the portrait as line art in that colour (e.g. grey while locked). */
    fun DrawScope.drawPortrait(tint: Color? = null) =
        drawPet(s, Pose(0f, false, 0f, 0f, 0f, 0f, false, false), tint?.let { PetLine(it, Color.Transparent) })

    fun DrawScope.drawGlow(felt: Boolean) =
        drawCircle(Color(0xFFD4A846).copy(alpha = if (felt) .8f else .35f), size.minDimension / 2f - 2f, style = Stroke(3f))
}

val Species.visual: SpeciesVisual get() = SpeciesVisual(this)
