/*
 * Shows one swatch for each Reading.Paper entry, and each swatch previews that paper's background
 * and ink colors on a fixed sample string in the Quran font. Tapping a swatch stores it in
 * Reading.paper. The paper passed in is treated as the current choice, so its border and label use
 * the accent color.
 */
package com.privaria.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class ReadingPaperOptions(private val paper: Reading.Paper) {
  @Composable operator fun invoke() = Reading.Paper.entries.forEach { pp ->
    Column(Modifier.clip(L.shape(12.dp)).clickable { Reading.paper = pp }.padding(4.dp),
      Arrangement.Top, Alignment.CenterHorizontally) {
      // The selected swatch gets a 3 dp accent border and the others a 1 dp line-colored border.
      // The border uses the same 14 dp rounded shape as the clip, so it follows the rounded
      // corners.
      Box(Modifier.size(54.dp).clip(RoundedCornerShape(14.dp)).background(Color(pp.bg))
        .border(if (pp == paper) 3.dp else 1.dp,
          if (pp == paper) P.accent else P.line, RoundedCornerShape(14.dp)),
        Alignment.Center) {
        Text("\u0628\u0650\u0633\u06e1\u0645\u0650", fontFamily = Fonts.quran,
          color = Color(pp.ink), fontSize = 15.sp)
      }
      Text(pp.label, color = if (pp == paper) P.accent else P.ink, fontSize = 12.sp,
        modifier = Modifier.padding(top = 4.dp))
    }
  }
}
