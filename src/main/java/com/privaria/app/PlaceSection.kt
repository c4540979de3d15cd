/*
 * Shows a title, then one line of location status read from Store, then the location setup
 * controls.
 */
package com.privaria.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.unit.dp

internal val placeSection: @Composable (ColumnScope.() ->
    Unit) = {
  Title("\u0627\u0644\u0645\u0648\u0642\u0639")
  val placeText: String
  if (Store.hasLocation) {
    var n: String = Store.place
    if (n.isBlank()) {
      // When the place name is blank, the coordinates are shown instead at four decimals, so a
      // latitude of 21.4225 stays 21.4225.
      n = String.format("%.4f، %.4f", Store.lat, Store.lng)
    }
    placeText = "\uD83D\uDCCD " + n
  } else {
    placeText = "\u0644\u0645 \u064a\u064f\u062d\u062f\u064e\u0651\u062f \u0628\u0639\u062f"
  }
  Sub(placeText, modifier = Modifier.padding(bottom = 10.dp))
  LocationSetup(true)
}
