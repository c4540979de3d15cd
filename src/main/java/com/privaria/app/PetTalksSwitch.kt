/*
 * A switch that reads and writes Pet.talks directly, with no preference key and no Store.bump
 * call.
 */
package com.privaria.app

import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable

internal object PetTalksSwitch {
    @Composable
    operator fun invoke() {
        Switch(
            checked = Pet.talks,
            onCheckedChange = { Pet.talks = it }
        )
    }
}
