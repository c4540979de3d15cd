package com.privaria.app

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.unit.dp
import kotlin.math.min

// Draws the decorative layer for each panel style, using the gold and accent colours.
private fun DrawScope.decorate(style: PanelStyle, gold: Color, accent: Color) {
    // Styles without a branch here get no decorative layer.
    when (style) {
        PanelStyle.GLASS -> {
            // soft top-left glow
            drawLine(
                color = Color.White.copy(alpha = 0.35f),
                start = Offset(size.width * 0.1f, 1.dp.toPx()),
                end = Offset(size.width * 0.6f, 1.dp.toPx()),
                strokeWidth = 1.5.dp.toPx()
            )
        }
        PanelStyle.LEATHER -> {
            // heavy stitched border
            val stroke = 5.dp.toPx()
            val leather = Color(0xFF6A3E1E).copy(alpha = 0.55f)
            drawRoundRect(
                color = leather,
                topLeft = Offset.Zero,
                size = size,
                cornerRadius = CornerRadius(8.dp.toPx()),
                style = Stroke(width = stroke)
            )
            // stitch lines just inside
            val st = gold.copy(alpha = 0.6f)
            // The stitch rect sits stroke + 2 px inside each edge, so both sides shrink by 2 *
            // stroke + 4. At stroke = 10 px, topLeft is (12, 12) and the width is size.width - 24.
            drawRoundRect(
                color = st,
                topLeft = Offset(stroke + 2f, stroke + 2f),
                size = Size(size.width - stroke * 2 - 4f, size.height - stroke * 2 - 4f),
                cornerRadius = CornerRadius(5.dp.toPx()),
                style = Stroke(
                    width = 1.dp.toPx(),
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 7f))
                )
            )
        }
        PanelStyle.MARBLE -> {
            // veining + gold-trimmed corner tiles
            val veinCount = 3
            for (i in 0 until veinCount) {
                // The veins fall at 20%, 50% and 80% of the height.
                val y = size.height * (0.2f + i * 0.3f)
                val path = Path().apply {
                    moveTo(0f, y)
                    // These vertical control offsets are fixed pixels, so the veins bend the same
                    // on any panel height.
                    cubicTo(size.width * .3f, y - 30f, size.width * .6f, y + 40f, size.width, y - 10f)
                }
                drawPath(path, Color.Gray.copy(alpha = 0.10f), style = Stroke(width = 1.2f))
            }
            // inset frame
            val m = 4.dp.toPx()
            drawRect(gold.copy(alpha = 0.4f), topLeft = Offset(m, m), size = Size(size.width - 2 * m, size.height - 2 * m), style = Stroke(0.8.dp.toPx()))
            // corner tiles
            val t = 7.dp.toPx()
            val corners = listOf(
                Offset(0f, 0f), Offset(size.width - t, 0f),
                Offset(0f, size.height - t), Offset(size.width - t, size.height - t)
            )
            corners.forEach { c ->
                drawRect(Color(0xFF174D43).copy(alpha = 0.7f), topLeft = c, size = Size(t, t))
                drawRect(gold.copy(alpha = 0.7f), topLeft = c, size = Size(t, t), style = Stroke(1f))
            }
        }
        PanelStyle.PETAL -> {
            // diagonal accent line
            drawLine(
                color = accent.copy(alpha = 0.18f),
                start = Offset(size.width * 0.08f, size.height * 0.92f),
                end = Offset(size.width * 0.92f, size.height * 0.08f),
                strokeWidth = 1.dp.toPx()
            )
        }
        PanelStyle.FRAMED -> {
            // classic inset frame with corner diamonds
            val m = 5.dp.toPx()
            drawRect(gold.copy(alpha = 0.45f), topLeft = Offset(m, m), size = Size(size.width - 2 * m, size.height - 2 * m), style = Stroke(0.8.dp.toPx()))
            val t = 4.dp.toPx()
            val corners = listOf(
                Offset(m, m), Offset(size.width - m, m),
                Offset(m, size.height - m), Offset(size.width - m, size.height - m)
            )
            corners.forEach { c ->
                rotate(degrees = 45f, pivot = c) { drawRect(gold.copy(alpha = 0.8f), topLeft = Offset(c.x - t / 2, c.y - t / 2), size = Size(t, t)) }
            }
        }
        PanelStyle.SCROLL -> {
            // scroll roll bands at top & bottom
            val r = 8.dp.toPx()
            // The two bands sit at y = 0 and y = height - r. Each band gets its own startY/endY,
            // so every band is brighter at both edges and fainter in its middle.
            listOf(0f, size.height - r).forEach { yTop ->
                val brush = Brush.verticalGradient(listOf(gold.copy(alpha = 0.35f), gold.copy(alpha = 0.12f), gold.copy(alpha = 0.35f)), startY = yTop, endY = yTop + r)
                drawRect(brush, topLeft = Offset(0f, yTop), size = Size(size.width, r))
                drawCircle(gold.copy(alpha = 0.5f), r / 2, Offset(r / 2, yTop + r / 2))
                drawCircle(gold.copy(alpha = 0.5f), r / 2, Offset(size.width - r / 2, yTop + r / 2))
            }
        }
        PanelStyle.ARCH -> {
            // keystone plus faint inner arch
            val cx = size.width / 2f
            val keyH = 8f
            // These keystone sizes are raw pixels, not dp. The diamond spans y = 5 to y = 21
            // around the horizontal centre.
            val key = Path().apply { moveTo(cx, 5f); lineTo(cx + 6f, 5f + keyH); lineTo(cx, 5f + keyH + 8f); lineTo(cx - 6f, 5f + keyH); close() }
            drawPath(key, gold.copy(alpha = 0.7f))
            // inner arch traced
            val a = min(size.width * 0.09f, size.height * 0.3f)
            val inner = Path().apply {
                moveTo(9f, 14f + a)
                cubicTo(9f, 12f + a * 0.35f, size.width * 0.38f, 10f + a * 0.3f, cx, 28f)
                cubicTo(size.width * 0.62f, 10f + a * 0.3f, size.width - 9f, 12f + a * 0.35f, size.width - 9f, 14f + a)
            }
            drawPath(inner, gold.copy(alpha = 0.25f), style = Stroke(1f))
        }
        else -> Unit
    }
}
