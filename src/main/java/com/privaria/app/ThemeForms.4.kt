package com.privaria.app

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath

// Draws a lantern icon into a draw scope, with an optional glow and a fill level.
fun lantern(d: DrawScope, c: Color, lit: Boolean, fill: Float) {
    with(d) {
        val w = size.width; val h = size.height
        // Octagon spanning 0.14h to 0.90h, matching the fill range below.
        val body = Path().apply {
            moveTo(w * 0.30f, h * 0.14f); lineTo(w * 0.70f, h * 0.14f)
            lineTo(w * 0.92f, h * 0.38f); lineTo(w * 0.86f, h * 0.78f)
            lineTo(w * 0.62f, h * 0.90f); lineTo(w * 0.38f, h * 0.90f)
            lineTo(w * 0.14f, h * 0.78f); lineTo(w * 0.08f, h * 0.38f); close()
        }
        // glow when lit
        if (lit) drawCircle(
            Brush.radialGradient(listOf(c.copy(alpha = 0.45f), Color.Transparent),
                center = Offset(w / 2, h * 0.5f), radius = w),
            radius = w, center = Offset(w / 2, h * 0.5f))
        // cap
        drawRect(c, topLeft = Offset(w * 0.36f, 0f), size = Size(w * 0.28f, h * 0.14f))
        // fill level, clipped to the body
        if (fill > 0f) {
            clipPath(body) {
                // Maps fill 0..1 onto the body height: 0 gives 0.90h (body bottom, nothing shows),
                // 1 gives 0.14h (body top), 0.5 gives 0.52h.
                val top = (0.90f - 0.76f * fill) * h
                // Height h overshoots the body, and the clip trims it to the body's shape.
                drawRect(
                    Brush.verticalGradient(
                        listOf(c.copy(alpha = if (lit) 0.95f else 0.5f),
                               c.copy(alpha = if (lit) 0.7f else 0.3f))),
                    topLeft = Offset(0f, top), size = Size(w, h))
            }
        }
        // The outline is drawn after the fill so the fill never covers it.
        drawPath(body, c, style = Stroke(width = 1.6f))
        drawLine(c.copy(alpha = 0.6f), Offset(w * 0.5f, h * 0.14f), Offset(w * 0.5f, h * 0.90f), strokeWidth = 1f)
        drawLine(c, Offset(w / 2, h * 0.90f), Offset(w / 2, h), strokeWidth = 2f)
    }
}
