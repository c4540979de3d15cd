/*
 * Undoes the reading screen's window changes when the effect is disposed: the system bars reappear
 * and the screen may turn off again.
 */
package com.privaria.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/** Экран чтения закрыт: возвращаем системе и яркость, и системные панели. */
internal class ReadingScreenRestore(
  private val ctl: WindowInsetsControllerCompat?, private val view: android.view.View,
  private val window: android.view.Window?,
) : DisposableEffectResult {
  override fun dispose() {
    ctl?.show(WindowInsetsCompat.Type.systemBars())
    view.keepScreenOn = false
    // A screenBrightness of -1 removes the window's override and hands brightness back to the
    // system, and reassigning attributes applies the change.
    window?.let { it.attributes = it.attributes.apply { screenBrightness = -1f } }
  }
}
