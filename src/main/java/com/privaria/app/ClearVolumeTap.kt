package com.privaria.app

import androidx.compose.runtime.DisposableEffectResult

// Drops the volume-key handler when the effect leaves the composition.
class ClearVolumeTap : DisposableEffectResult {
    /**
     * After this runs, volume keys reach no handler until a new one is set.
     */
    override fun dispose() {
        Nav.volumeTap = null
    }
}
