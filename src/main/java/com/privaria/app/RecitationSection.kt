/*
 * Builds a settings section for recitation with three controls: a reciter picker, a range choice
 * and a chip row for the per-verse repeat count. The local `pick` state opens and closes the
 * reciter dialog. ReciterLine sets it to true and the dialog's dismiss callback sets it back to
 * false. The repeat chips read and write Recitation.repeat directly.
 */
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal val recitationSection: @Composable (ColumnScope.() ->
    Unit) = {
  Title("\u0627\u0644\u062a\u0644\u0627\u0648\u0629")
  Sub(
    "\u0627\u0644\u0642\u0627\u0631\u0626 \u0648\u0645\u062f\u0649 \u0627\u0644\u0642\u0631\u0627\u0621\u0629 \u0648\u0627\u0644\u062a\u0643\u0631\u0627\u0631 \u0639\u0646\u062f \u0627\u0644\u0627\u0633\u062a\u0645\u0627\u0639 \u0644\u0644\u0642\u0631\u0622\u0646.",
    modifier = Modifier.padding(bottom = 8.dp),
    size = 12.sp
  )
  // Whether the reciter picker dialog is shown
  var pick: Boolean by remember { mutableStateOf(false) }
  if (pick) {
    // The dialog stays open until onDismiss runs. Remembering the callback keeps the same lambda
    // instance across recompositions.
    ReciterDialog(onDismiss = remember { { pick = false } })
  }
  ReciterLine(onPicked = remember { { pick = true } })
  Sub("\u0645\u062f\u0649 \u0627\u0644\u0642\u0631\u0627\u0621\u0629", modifier = Modifier.padding(top = 10.dp, bottom = 6.dp))
  RangeChoice()
  Sub("\u062a\u0643\u0631\u0627\u0631 \u0643\u0644 \u0622\u064a\u0629", modifier = Modifier.padding(top = 10.dp, bottom = 6.dp))
  Row(horizontalArrangement = Arrangement.spacedBy(space = 6.dp), verticalAlignment = Alignment.Top) {
    // These are fixed options. A count of 1 means no repetition and gets its own label instead of
    // a multiplier.
    val counts: List<Int> = listOf(1, 3, 5, 10)
    var i: Int = 0
    while (i < counts.size) {
      val count: Int = counts.get(i)
      val label: String
      val selected: Boolean
      if (count == 1) {
        label = "\u0628\u0644\u0627 \u062a\u0643\u0631\u0627\u0631"
      } else {
        // For example, a count of 5 gives the label ×5.
        label = "×" + count
      }
      // If Recitation.repeat holds a value that is not in the list, such as 2, no chip shows as
      // selected.
      selected = Recitation.repeat == count
      // remember is keyed on count so each chip keeps its own callback. The list is constant, so
      // the remember call order stays stable between recompositions.
      Choice(label = label, selected = selected, onClick = remember(count) {
        {
          Recitation.repeat = count
        }
      })
      i++
    }
  }
}
