/*
 * Works the same way for the pet_suggest preference: it defaults to true, and each toggle saves
 * the value and then calls Store.bump.
 */
package com.privaria.app

import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable

internal object PetSuggestSwitch {
    @Composable
    operator fun invoke() {
        Switch(
            checked = Store.prefs.getBoolean("pet_suggest", true),
            onCheckedChange = {
                Store.prefs.edit().putBoolean("pet_suggest", it).apply()
                Store.bump()
            }
        )
    }
}
