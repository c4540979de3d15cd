/*
 * A switch bound to the pet_quiet_reading preference, which reads as on when unset. Each toggle
 * saves the new value with apply and then calls Store.bump.
 */
package com.privaria.app

import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable

internal object PetQuietReadingSwitch {
    @Composable
    operator fun invoke() {
        Switch(
            checked = Store.prefs.getBoolean("pet_quiet_reading", true),
            onCheckedChange = {
                Store.prefs.edit().putBoolean("pet_quiet_reading", it).apply()
                Store.bump()
            }
        )
    }
}
