/*
 * On disposal, saves the clock's current time into frozen, then releases the clock back to
 * PetClock.
 */
package com.privaria.app.pets

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableLongState

class TickerDisposer(private val clock: PetClock.Clock, private val frozen: MutableLongState) : DisposableEffectResult {

    override fun dispose() {
        frozen.longValue = clock.t.longValue
        PetClock.release(clock)
    }
}
