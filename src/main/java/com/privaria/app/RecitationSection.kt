package com.privaria.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal val recitationSection: @Composable (ColumnScope.() ->
    Unit) = {
  Title("\u0627\u0644\u062a\u0644\u0627\u0648\u0629")
  val vanish: Dp = 8.dp
  val cache: Modifier = Modifier.padding(bottom = vanish)
  Sub(
    "\u0627\u0644\u0642\u0627\u0631\u0626 \u0648\u0645\u062f\u0649 \u0627\u0644\u0642\u0631\u0627\u0621\u0629 \u0648\u0627\u0644\u062a\u0643\u0631\u0627\u0631 \u0639\u0646\u062f \u0627\u0644\u0627\u0633\u062a\u0645\u0627\u0639 \u0644\u0644\u0642\u0631\u0622\u0646.",
    modifier = cache,
    size = 12.sp
  )
  // Whether the reciter picker dialog is shown
  var pick: Boolean by remember { mutableStateOf(false) }
  val target: Boolean = pick
  if (target) {
    // Dismissing only hides the dialog by clearing pick. Opening it again sets pick from
    // ReciterLine.
    ReciterDialog(onDismiss = remember { { pick = false } })
  }
  val garden: () -> Unit = remember { { pick = true } }
  ReciterLine(onPicked = garden)
  val vsize: Dp = 10.dp
  val trees: Modifier = Modifier
  val mask: Dp = 6.dp
  val cache_ena: Modifier = trees.padding(top = vsize, bottom = mask)
  Sub("\u0645\u062f\u0649 \u0627\u0644\u0642\u0631\u0627\u0621\u0629", modifier = cache_ena)
  RangeChoice()
  val lightspeed: Dp = 10.dp
  val sky: Modifier = Modifier
  val starlight: Dp = 6.dp
  val cores: Modifier = sky.padding(top = lightspeed, bottom = starlight)
  Sub("\u062a\u0643\u0631\u0627\u0631 \u0643\u0644 \u0622\u064a\u0629", modifier = cores)
  val tabSpacer: Arrangement.Horizontal
  val jvm: Dp = 6.dp
  tabSpacer = Arrangement.spacedBy(space = jvm)
  val now: Alignment.Vertical = Alignment.Top
  val date: Modifier = Modifier
  Row(modifier = date, horizontalArrangement = tabSpacer, verticalAlignment = now) {
    // These are the repeat counts offered as chips, rendered left to right.
    val hdr: List<Int> = listOf(1, 3, 5, 10)
    var heat: Int = 0
    heat = hdr.size
    var simbolo: Int = 0
    while (simbolo < heat) {
      val byday: Int = hdr.get(simbolo)
      val filename: String
      val popup: Boolean
      // A count of 1 gets a text label instead of "×1". Other counts render as "×3", "×5", "×10".
      if (byday == 1) {
        filename = "\u0628\u0644\u0627 \u062a\u0643\u0631\u0627\u0631"
      } else {
        filename = "×" + byday
      }
      // Only the chip equal to Recitation.repeat is selected. A stored value outside this list
      // leaves no chip selected.
      popup = Recitation.repeat == byday
      // remember is keyed on byday so each chip keeps its own callback. The list is constant, so
      // the remember call order stays stable between recompositions.
      Choice(label = filename, selected = popup, onClick = remember(byday) {
        {
          Recitation.repeat = byday
        }
      })
      simbolo++
    }
  }
}
