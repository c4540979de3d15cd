/*
 * Exposes the current Look to composables, defaulting to the first catalogue entry when no
 * provider sets one.
 */
@file:JvmName("LookKt")

package com.privaria.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/** The current Look. */
val LocalLook: ProvidableCompositionLocal<Look> = staticCompositionLocalOf { Looks.all.first() }
val L: Look @Composable get() = LocalLook.current
