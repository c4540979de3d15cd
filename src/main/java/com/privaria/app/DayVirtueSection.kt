package com.privaria.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Fadl (virtue) block for one part, shown inside a panel. */
fun DayVirtueSection(part: DayInfo.Part): @Composable ColumnScope.() -> Unit = {
  Text("فضله", color = P.gold, fontSize = 14.sp, fontWeight = FontWeight.Bold)
  part.virtue.forEach { g -> Said(g) }
}
