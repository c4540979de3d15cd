package com.privaria.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

/**
 * Quiet gate for the pets while a reader is open. `readers` counts the open
 * readers as Compose state; the pref `pet_quiet_reading` (default true)
 * switches the gate on or off.
 */
object PetQuiet {
    var readers: Int by mutableIntStateOf(0)

    /** True while any reader is open and the pref is on. */
    val active: Boolean
        get() {
            // Zero or a negative count means no reader, and the pref is not read.
            if (readers <= 0) return false
            return Store.prefs.getBoolean("pet_quiet_reading", true)
        }
}
