package com.privaria.app

import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

// Switch that toggles whether levels are shown.
internal val ShowLevelsSwitch: @Composable () -> Unit = {
    Switch(
        checked = Progress.showLevels,
        onCheckedChange = remember {
            { it: Boolean -> Progress.showLevels = it }
        }
    )
}
