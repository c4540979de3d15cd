/*
 * Draws one tappable chip per paper entry, painted in that paper's own background and ink colors.
 * Tapping stores the entry in Reading.paper, and the chip equal to the stored value gets the 2dp
 * accent border.
 */
package com.privaria.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// يختار ورق المصحف؛ الورق المختار يُحاط بإطار أعرض بلون التمييز.
@Composable
fun PaperSelector() {
    // Chips follow declaration order and are emitted straight into the caller's layout, so the
    // caller decides their arrangement.
    Reading.Paper.entries.forEach { pp ->
        val on = Reading.paper == pp
        // Clip precedes background and border so fill and outline follow the rounded shape;
        // padding comes last so it sits inside the clickable area.
        Row(
            Modifier.clip(L.shape(10.dp)).background(Color(pp.bg))
                .border(if (on) 2.dp else 1.dp, if (on) P.accent else P.line, L.shape(10.dp))
                .clickable { Reading.paper = pp }.padding(horizontal = 12.dp, vertical = 8.dp),
        ) { Text(pp.label, color = Color(pp.ink), fontSize = 13.sp) }
    }
}
