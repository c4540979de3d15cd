package com.privaria.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.GenericShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

fun panelShape(s: PanelStyle, r: Dp): Shape = when (s) {
    PanelStyle.ARCH -> GenericShape { size, _ ->
        val w = size.width
        // The arch rise is 9% of the width, capped at 30% of the height so short panels keep
        // straight sides; e.g. 400x200 px gives a = min(36, 60) = 36.
        val a = minOf(w * 0.09f, size.height * 0.3f)
        moveTo(0f, size.height); lineTo(0f, a)
        // The two mirrored cubics meet at (w/2, 0), so the peak touches the top edge and each side
        // rises to height a.
        cubicTo(0f, a * 0.35f, w * 0.38f, a * 0.30f, w / 2f, 0f)
        cubicTo(w * 0.62f, a * 0.30f, w, a * 0.35f, w, a)
        lineTo(w, size.height); close()
    }
    PanelStyle.PETAL   -> RoundedCornerShape(34.dp, 6.dp, 34.dp, 6.dp)
    PanelStyle.PEBBLE  -> RoundedCornerShape(28.dp, 44.dp, 24.dp, 38.dp)
    PanelStyle.FRAMED  -> RoundedCornerShape(3.dp)
    PanelStyle.SCROLL  -> RoundedCornerShape(2.dp)
    // GLASS never rounds less than 18dp, whatever radius is passed.
    PanelStyle.GLASS   -> RoundedCornerShape(r.coerceAtLeast(18.dp))
    PanelStyle.LEATHER -> RoundedCornerShape(8.dp)
    PanelStyle.PAPER   -> RoundedCornerShape(4.dp)
    PanelStyle.MARBLE  -> RoundedCornerShape(6.dp)
    PanelStyle.CARD    -> RoundedCornerShape(r)
}

@Composable
fun FancyPanel(
    modifier: Modifier,
    pad: Dp,
    color: Color,
    content: @Composable ColumnScope.() -> Unit
) {
    val style = L.panel
    val shape = panelShape(style, L.radius)
    val gold = P.gold; val line = P.line; val accent = P.accent; val dark = P.dark
    // The extra top inset keeps content below the arch peak; SCROLL also gets a matching bottom
    // inset.
    val capH = when (style) {
        PanelStyle.ARCH -> 20.dp; PanelStyle.SCROLL -> 12.dp; else -> 0.dp
    }
    val capBot = if (style == PanelStyle.SCROLL) 12.dp else 0.dp

    // Plain styles use a two-stop brush of one colour, a solid fill, so every branch yields a
    // Brush.
    val fill = when (style) {
        PanelStyle.PEBBLE -> Brush.radialGradient(
            listOf(Tints.mix(color, Color.White, if (dark) 0.03f else 0.25f), color))
        PanelStyle.GLASS -> Brush.verticalGradient(
            listOf(Color.White.copy(alpha = if (dark) 0.10f else 0.55f),
                   color.copy(alpha = if (dark) 0.45f else 0.55f)))
        PanelStyle.MARBLE -> Brush.linearGradient(
            listOf(Tints.mix(color, Color.White, if (dark) 0.04f else 0.5f), color,
                   Tints.mix(color, Color.Gray, 0.06f)))
        PanelStyle.PETAL -> Brush.linearGradient(
            listOf(color, Tints.mix(color, accent, 0.08f)))
        else -> Brush.verticalGradient(listOf(color, color))
    }
    val border = when (style) {
        PanelStyle.FRAMED -> gold.copy(alpha = 0.8f)
        PanelStyle.LEATHER -> Color(0xFF7A4A24)
        PanelStyle.ARCH -> gold.copy(alpha = 0.55f)
        PanelStyle.GLASS -> Color.White.copy(alpha = if (dark) 0.22f else 0.70f)
        PanelStyle.MARBLE -> gold.copy(alpha = 0.8f)
        PanelStyle.PEBBLE -> accent.copy(alpha = 0.3f)
        PanelStyle.PAPER -> line.copy(alpha = 0.5f)
        else -> line
    }

    // decorate is drawn after background and border, so it lies over both but under the children;
    // padding comes last so the drawing spans the whole panel.
    Column(
        modifier
            .fillMaxWidth()
            .drawBehind {
                // paper gets a soft drop shadow via an offset darker frame
                if (style == PanelStyle.PAPER) {
                    // This runs before background, so the shadow, shifted 3dp right and 4dp down,
                    // shows only past the fill's lower-right edge.
                    drawRoundRect(Color.Black.copy(alpha = if (dark) .35f else .12f),
                        topLeft = Offset(3.dp.toPx(), 4.dp.toPx()),
                        size = size, cornerRadius = CornerRadius(4.dp.toPx()))
                }
            }
            .background(fill, shape)
            .border(if (style == PanelStyle.FRAMED) 1.5.dp else 1.dp, border, shape)
            .drawBehind { decorate(style, gold, accent) }
            .padding(start = pad, top = pad + capH, end = pad, bottom = pad + capBot),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = content
    )
}
