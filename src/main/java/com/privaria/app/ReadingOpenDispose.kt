package com.privaria.app

import androidx.compose.runtime.DisposableEffectResult

/** Уменьшает [Reading.open], не опуская его ниже нуля. */
internal class ReadingOpenDispose : DisposableEffectResult {
  override fun dispose() {
    // Clamped so that an unmatched dispose cannot drive the counter below zero.
    Reading.open = (Reading.open - 1).coerceAtLeast(0)
  }
}
