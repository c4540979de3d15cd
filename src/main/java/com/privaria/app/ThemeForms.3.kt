package com.privaria.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A lantern tab bar: lit lamp for the active tab, unlit hanging lamps for the rest, under a curved line. */
@Composable
fun LanternTabs() {
    val gold = P.gold
    val line = P.line
    Box(modifier = Modifier.fillMaxWidth().height(92.dp)) {
        // curved line the lamps hang from
        Canvas(modifier = Modifier.fillMaxWidth().height(20.dp)) {
            val p = Path()
            p.moveTo(0f, 4f)
            // These coordinates are pixels, not dp. With the control point at y=22, the curve's
            // middle sits at y=13 (4/4 + 22/2 + 4/4), inside the 20 dp canvas.
            p.quadraticTo(size.width / 2, 22f, size.width, 4f)
            drawPath(p, line, style = Stroke(width = 1.5f))
        }
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 6.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            sections.forEachIndexed { i, s ->
                val on = Nav.tab == s.id
                val sway = if (i % 2 == 0) 0 else 10  // odd tabs hang a touch lower
                // The first and last tabs skip the extra 4 dp. Example: i=0 gives 8 dp, i=1 gives
                // 22 dp, i=2 gives 12 dp.
                val drop = (8 + sway + if (i == 0 || i == sections.lastIndex) 0 else 4).dp
                // Each tab gets weight 1f, so all tabs share the row width equally whatever their
                // label length.
                Column(
                    modifier = Modifier.weight(1f).clickable { Nav.go(s.id) },
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // rope + lamp
                    Box(modifier = Modifier.width(1.5.dp).height(drop).background(line))
                    Box(
                        modifier = Modifier.size(38.dp, 44.dp).drawBehind { lantern(this, if (on) gold else line, on, 1f) },
                        contentAlignment = Alignment.Center,
                    ) { Glyph(s.glyph, if (on) P.onAccent else P.muted, 16.dp) }
                    // maxLines = 1 stops a long label from wrapping and making its column taller
                    // than the rest.
                    Text(s.label, color = if (on) gold else P.muted, fontSize = 10.sp, fontWeight = if (on) FontWeight.Bold else FontWeight.Normal, maxLines = 1)
                }
            }
        }
    }
}
