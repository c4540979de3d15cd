package com.privaria.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/** The colours of a look: ground, surfaces, text tones and accents. */
data class Pal(
    val dark: Boolean,
    val bg: Color,
    val surface: Color,
    val card: Color,
    val line: Color,
    val ink: Color,
    val muted: Color,
    val accent: Color,
    val onAccent: Color,
    val gold: Color,
    val danger: Color,
)

/** The current palette, provided by AppTheme from the look. */
val localPal: ProvidableCompositionLocal<Pal> = staticCompositionLocalOf { error("AppTheme provides the palette") }

val P: Pal @Composable get() = localPal.current
