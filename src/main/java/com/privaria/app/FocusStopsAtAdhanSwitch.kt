/*
 * A switch showing Data.focusStopsAtAdhan; its remembered handler writes each toggle straight back
 * to that flag.
 */
package com.privaria.app

import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal val focusStopsAtAdhanSwitch: @Composable () -> Unit = {
  val onChange: (Boolean) -> Unit = remember {
    { it: Boolean ->
      Data.focusStopsAtAdhan = it
    }
  }
  Switch(checked = Data.focusStopsAtAdhan, onCheckedChange = onChange)
}
