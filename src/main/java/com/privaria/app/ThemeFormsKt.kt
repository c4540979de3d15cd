package com.privaria.app

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.rotate
import kotlin.math.cos
import kotlin.math.sin

/** A ring of [n] rods around the center; the first [lit] rods are filled, the rest outlined. */
private fun DrawScope.drawCounterRing(
    n: Int, gold: Color, lit: Int, fill: Color, line: Color,
) {
    val c = center
    val r = minOf(size.width, size.height) / 2f
    for (idx in 0 until n) {
        val ang = (idx * 360f / n) - 90f
        // The -90 above cancels here, so rod 0 points straight up. n of 0 draws no rods and never
        // divides.
        rotate(ang + 90f, c) {
            drawOval(
                color = if (idx < lit) fill.copy(alpha = 0.85f) else line.copy(alpha = 0.7f),
                topLeft = Offset(c.x - r * 0.07f, c.y - r * 0.98f),
                size = Size(r * 0.14f, r * 0.5f)
            )
        }
    }
    // Rods begin at 0.48 r, so this disc stays clear of them.
    drawCircle(gold.copy(alpha = 0.25f), radius = r * 0.42f, center = c)
}

/** A moon that waxes with [frac], surrounded by small stars and glowing once full. */
private fun DrawScope.drawMoonPhase(gold: Color, line: Color, fill: Color, frac: Float) {
    val mr = minOf(size.width, size.height) / 2f * 0.80f
    val c = center
    for (k in 0 until 6) {
        // Radian steps of 1.1 spread six stars over about 315°, not a full circle.
        val a = k * 1.1f
        drawCircle(
            gold.copy(alpha = 0.35f), radius = 2f,
            center = Offset(c.x + cos(a) * mr * 1.2f, c.y + sin(a) * mr * 1.15f)
        )
    }
    drawCircle(line.copy(alpha = 0.5f), radius = mr, center = c)
    val full = Path().apply { addOval(Rect(c, mr)) }
    // shifting the shadow disc left by the progress leaves the lit crescent
    val cut = Path().apply { addOval(Rect(Offset(c.x - 2f * mr * frac.coerceAtLeast(0.08f), c.y), mr)) }
    // At frac 0.5 the shadow centre sits one radius left. Below 0.08 the shift is clamped to 0.16
    // mr, so a sliver always shows. At 1 the discs only touch and the whole disc is lit.
    val lit = Path().apply { op(full, cut, PathOperation.Difference) }
    drawPath(
        lit,
        Brush.radialGradient(
            listOf(Color(0xFFFFF4C8), fill), center = c, radius = mr * 1.2f
        )
    )
    if (frac >= 1f) {
        drawCircle(
            Brush.radialGradient(
                listOf(fill.copy(alpha = 0.35f), Color.Transparent),
                center = c, radius = mr * 1.6f
            ), radius = mr * 1.6f, center = c
        )
    }
}
