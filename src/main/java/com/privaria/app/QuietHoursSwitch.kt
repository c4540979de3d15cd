/*
 * A switch showing quiet hours as on whenever Pet.quietFrom is zero or more.
 */
package com.privaria.app

import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable

internal object QuietHoursSwitch {

    @Composable
    operator fun invoke() {
        Switch(
            checked = Pet.quietFrom >= 0,
            onCheckedChange = { Pet.quietFrom = if (it) 23 * 60 else -1 })
    }
}
