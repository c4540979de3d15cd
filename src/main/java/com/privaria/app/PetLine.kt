package com.privaria.app

import androidx.compose.ui.graphics.Color

/** Ink and paper colors with a stroke width for drawing a pet. */
data class PetLine(val ink: Color, val paper: Color, val width: Float = 2.4f)
