/*
 * A switch bound directly to Pet.prayerNudge, which writes each toggle straight back.
 */
package com.privaria.app

import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable

internal object PrayerNudgeSwitch {

    @Composable
    operator fun invoke() {
        Switch(
            checked = Pet.prayerNudge,
            onCheckedChange = { Pet.prayerNudge = it })
    }
}
