package com.privaria.app

import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Draws a plant motif ("cactus", "crystal", anything else a bud) filling this scope.
 *
 * [prayed] and [next] select the state to show; [glow] is the alpha used for the [next] highlight.
 */
private fun DrawScope.plant(motif: String, prayed: Boolean, next: Boolean, glow: Float, accent: androidx.compose.ui.graphics.Color, gold: androidx.compose.ui.graphics.Color, line: androidx.compose.ui.graphics.Color) {
    val w = size.width
    val h = size.height
    val leaf = androidx.compose.ui.graphics.Color(0xFF4E9A5A)
    // Any motif other than "cactus" or "crystal", including an empty string, draws the bud.
    when (motif) {
        "cactus" -> {
            // body + two arms + soil mound + pink flower when prayed (golden center).
            drawRoundRect(color = androidx.compose.ui.graphics.Color(0xFFB0603A).copy(alpha = 0.8f), topLeft = androidx.compose.ui.geometry.Offset(w * 0.28f, h * 0.82f), size = androidx.compose.ui.geometry.Size(w * 0.44f, h * 0.18f), cornerRadius = androidx.compose.ui.geometry.CornerRadius(4f))
            // The body and arms stay at full alpha only when prayed or next. Otherwise they dim to
            // 0.45 so the plant reads as not yet reached.
            val c = if (prayed || next) leaf else leaf.copy(alpha = 0.45f)
            drawRoundRect(color = c, topLeft = androidx.compose.ui.geometry.Offset(w * 0.40f, h * 0.30f), size = androidx.compose.ui.geometry.Size(w * 0.20f, h * 0.54f), cornerRadius = androidx.compose.ui.geometry.CornerRadius(w * 0.10f))
            drawRoundRect(color = c, topLeft = androidx.compose.ui.geometry.Offset(w * 0.18f, h * 0.45f), size = androidx.compose.ui.geometry.Size(w * 0.14f, h * 0.24f), cornerRadius = androidx.compose.ui.geometry.CornerRadius(w * 0.07f))
            drawRoundRect(color = c, topLeft = androidx.compose.ui.geometry.Offset(w * 0.68f, h * 0.38f), size = androidx.compose.ui.geometry.Size(w * 0.14f, h * 0.22f), cornerRadius = androidx.compose.ui.geometry.CornerRadius(w * 0.07f))
            // joins the arms to the body
            drawLine(color = c, start = androidx.compose.ui.geometry.Offset(w * 0.30f, h * 0.62f), end = androidx.compose.ui.geometry.Offset(w * 0.40f, h * 0.62f), strokeWidth = w * 0.08f)
            drawLine(color = c, start = androidx.compose.ui.geometry.Offset(w * 0.60f, h * 0.55f), end = androidx.compose.ui.geometry.Offset(w * 0.70f, h * 0.55f), strokeWidth = w * 0.08f)
            if (prayed) {
                for (i in 0..5) {
                    // Six petals sit PI/3 (60°) apart, 0.08w from the flower centre. With a radius
                    // of 0.07w, neighbouring petals overlap into one flower.
                    val a = i * PI.toFloat() / 3
                    drawCircle(color = androidx.compose.ui.graphics.Color(0xFFF06A9A), radius = w * 0.07f, center = androidx.compose.ui.geometry.Offset(w * 0.5f + cos(a) * w * 0.08f, h * 0.27f + sin(a) * w * 0.08f))
                }
            }
            // The gold centre is drawn after the petals so it stays on top of them.
            if (prayed) drawCircle(color = gold, radius = w * 0.05f, center = androidx.compose.ui.geometry.Offset(w * 0.5f, h * 0.27f))
            if (next) drawCircle(color = accent.copy(alpha = glow * 0.4f), radius = w * 0.30f, center = androidx.compose.ui.geometry.Offset(w * 0.5f, h * 0.5f), style = Stroke(width = 2f))
        }
        "crystal" -> {
            val shard = Path().apply {
                moveTo(w * 0.5f, h * 0.08f); lineTo(w * 0.74f, h * 0.36f); lineTo(w * 0.66f, h * 0.9f)
                lineTo(w * 0.34f, h * 0.9f); lineTo(w * 0.26f, h * 0.36f); close()
            }
            if (prayed) {
                // The glow is drawn before the shard so the shard covers its middle. The gradient
                // fades to transparent at radius w.
                drawCircle(brush = androidx.compose.ui.graphics.Brush.radialGradient(listOf(accent.copy(alpha = 0.4f), androidx.compose.ui.graphics.Color.Transparent), center = androidx.compose.ui.geometry.Offset(w / 2, h / 2), radius = w), radius = w, center = androidx.compose.ui.geometry.Offset(w / 2, h / 2))
                drawPath(shard, brush = androidx.compose.ui.graphics.Brush.verticalGradient(listOf(androidx.compose.ui.graphics.Color.White.copy(alpha = 0.9f), accent.copy(alpha = 0.8f), gold.copy(alpha = 0.7f))))
            }
            // The outline prefers next over prayed, and prayed over plain, so a shard that is both
            // shows the glow colour.
            drawPath(shard, color = if (next) accent.copy(alpha = glow) else if (prayed) androidx.compose.ui.graphics.Color.White.copy(alpha = 0.8f) else line, style = Stroke(width = 2f))
            drawLine(color = (if (prayed) androidx.compose.ui.graphics.Color.White else line).copy(alpha = 0.6f), start = androidx.compose.ui.geometry.Offset(w * 0.5f, h * 0.08f), end = androidx.compose.ui.geometry.Offset(w * 0.5f, h * 0.9f), strokeWidth = 1f)
        }
        else -> { // bud
            drawLine(color = leaf, start = androidx.compose.ui.geometry.Offset(w / 2, h), end = androidx.compose.ui.geometry.Offset(w / 2, h * 0.35f), strokeWidth = 3f)
            drawOval(color = leaf, topLeft = androidx.compose.ui.geometry.Offset(w * 0.5f, h * 0.60f), size = androidx.compose.ui.geometry.Size(w * 0.3f, h * 0.1f))
            drawOval(color = leaf, topLeft = androidx.compose.ui.geometry.Offset(w * 0.2f, h * 0.72f), size = androidx.compose.ui.geometry.Size(w * 0.3f, h * 0.1f))
            val c = androidx.compose.ui.geometry.Offset(w / 2, h * 0.30f)
            if (prayed) {
                for (i in 0..5) {
                    // Adding 0.3 rad turns the whole ring. With a radius of 0.14w at 0.13w from c,
                    // the petals overlap heavily.
                    val a = i * PI.toFloat() / 3 + 0.3f
                    drawCircle(color = accent.copy(alpha = 0.85f), radius = w * 0.14f, center = androidx.compose.ui.geometry.Offset(c.x + cos(a) * w * 0.13f, c.y + sin(a) * w * 0.13f))
                }
                // This disc is accent mixed with black at 0.25 and sits over the petals' inner
                // edges as the flower's middle.
                drawCircle(color = Tints.mix(accent, androidx.compose.ui.graphics.Color.Black, 0.25f), radius = w * 0.12f, center = c)
                drawCircle(color = gold.copy(alpha = 0.8f), radius = w * 0.04f, center = c)
            } else {
                // The closed bud runs from 0.12h above c to 0.06h below it and bulges 0.14w to
                // each side.
                val d = Path().apply { moveTo(c.x, c.y - h * 0.12f); quadraticTo(c.x + w * 0.14f, c.y, c.x, c.y + h * 0.06f); quadraticTo(c.x - w * 0.14f, c.y, c.x, c.y - h * 0.12f); close() }
                drawPath(d, color = (if (next) accent else line).copy(alpha = if (next) glow else 0.8f))
            }
        }
    }
}
