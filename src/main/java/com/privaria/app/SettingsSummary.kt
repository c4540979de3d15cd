/*
 * Shows a compact two-line summary of the current place with the calculation method and of the
 * chosen theme.
 */
package com.privaria.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal val settingsSummary: @Composable (ColumnScope.() ->
    Unit) = {
  val placeText: String
  if (Store.hasLocation) {
    var n: String = Store.place
    if (n.isBlank()) {
      // Coordinates use three decimals here, one fewer than the place section, so 21.4226 shows as
      // 21.423.
      n = String.format("%.3f، %.3f", Store.lat, Store.lng)
    }
    placeText = n
  } else {
    placeText = "\u0644\u0645 \u064a\u064f\u062d\u062f\u064e\u0651\u062f \u0627\u0644\u0645\u0648\u0642\u0639"
  }
  Sub("\uD83D\uDCCD " + placeText + " · " + Store.method.ar, size = 12.sp)
  Sub("الثيم: " + Looks.byId(Data.look).name, size = 12.sp)
}
