/*
 * Draws animated full-screen decorations in Compose. ThemeBackdrop runs a clock that advances a
 * seconds value t about twelve times a second. It does so only while the chosen backdrop moves and
 * the user has not asked for reduced motion or battery saving, and it hands t to drawBackdrop on a
 * Canvas. drawBackdrop sends each Backdrop value to one private DrawScope painter. Each painter
 * builds its shapes from only the canvas size, the Pal colors and t, so every frame is redrawn
 * from scratch with no kept particle state. Per-element variety comes from rnd, a fixed hash of
 * element index and channel, so positions and speeds stay stable from frame to frame.
 */
package com.privaria.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import com.privaria.app.pets.PetPerf
import kotlinx.coroutines.delay
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin

/** Animated ambient decoration drawn behind whole screens; procedural and themable. */
@Composable
fun ThemeBackdrop(b: Backdrop, p: Pal) {
    // NONE returns before any state, effect or Canvas is composed, so it adds no drawing at all.
    if (b == Backdrop.NONE) return
    // Either user setting freezes the animation: t then stays at 0, so moving backdrops still
    // draw, but as one still frame.
    val rm = PetPerf.userReduceMotion || PetPerf.userSaveBattery
    // Elapsed seconds since the loop started. It is read inside the Canvas draw lambda, so each
    // update triggers a redraw of the drawing rather than recomposition of this function.
    var t by remember { mutableFloatStateOf(0f) }
    // The effect is composed only for moving backdrops. When rm turns true, this branch leaves
    // composition and the running coroutine is cancelled.
    if (b.moving && !rm) {
        // Keyed on b, so switching to another moving backdrop restarts the loop with a new start
        // time. t keeps its old value until the first tick lands.
        LaunchedEffect(b) {
            val start = System.nanoTime()
            while (true) {
                // An 83 ms gap between ticks gives roughly 12 updates per second.
                delay(83)
                // t is measured from System.nanoTime rather than summed from the delays, so late
                // ticks cause no drift. After 2.5 s, t is 2.5 however many ticks actually ran.
                t = (System.nanoTime() - start) / 1e9f
            }
        }
    }
    // The empty graphicsLayer puts the Canvas drawing in its own layer, apart from the content
    // around it.
    Canvas(Modifier.fillMaxSize().graphicsLayer()) { drawBackdrop(b, p, t) }
}

/**
 * Every painter is a pure function of size, palette and t, so the same t always gives the same
 * frame.
 */
fun DrawScope.drawBackdrop(b: Backdrop, p: Pal, t: Float) {
    // Nothing is drawn when the shorter side is under 40 px; many painters use fixed pixel sizes.
    if (size.minDimension < 40f) return
    when (b) {
        Backdrop.LANTERN -> lantern(p, t)
        Backdrop.VINES -> vines(p, t)
        // GIRIH, ILLUMINATED, DAMASK, MANUSCRIPT and MARBLE take no t, so they look the same
        // whether or not the clock runs.
        Backdrop.GIRIH -> girih(p)
        Backdrop.RAIN -> rain(p, t)
        Backdrop.AURORA -> aurora(p, t)
        Backdrop.ILLUMINATED -> illuminated(p)
        Backdrop.SKY -> sky(p, t)
        Backdrop.STARS -> stars(p, t)
        Backdrop.RAYS -> rays(p, t)
        Backdrop.SNOW -> snow(p, t)
        Backdrop.PETALS -> petals(p, t)
        Backdrop.FIREFLIES -> fireflies(p, t)
        Backdrop.BUBBLES -> bubbles(p, t)
        Backdrop.DUNES -> dunes(p, t)
        Backdrop.ROSETTE -> rosette(p, t)
        Backdrop.SKYLINE -> skyline(p, t)
        Backdrop.BUNTING -> bunting(p, t)
        Backdrop.MESA -> mesa(p, t)
        Backdrop.DAMASK -> damask(p)
        Backdrop.ORBS -> orbs(p, t)
        Backdrop.INK -> ink(p, t)
        Backdrop.CACTI -> cacti(p, t)
        Backdrop.RIWAQ -> riwaq(p, t)
        Backdrop.MANUSCRIPT -> manuscript(p)
        Backdrop.OASIS -> oasis(p, t)
        Backdrop.STAINED -> stained(p, t)
        Backdrop.PAPER -> paper(p, t)
        Backdrop.OBSERVATORY -> observatory(p, t)
        Backdrop.SEASONS -> seasons(p, t)
        Backdrop.MARBLE -> marble(p)
        // Reached only when drawBackdrop is called directly; it draws nothing.
        Backdrop.NONE -> {}
    }
}

/**
 * Returns the fractional part of a scaled sine, so the result lies in [0, 1). i picks the element
 * and k picks a separate channel such as position, speed or size. rnd(i, 1) and rnd(i, 2) are
 * unrelated, yet each gives the same value every frame.
 */
private fun rnd(i: Int, k: Int): Float =
    run { val x = sin(i * 12.9898f + k * 78.233f) * 43758.5453f; x - floor(x) }

// ---------------- Shared · warmth ----------------

private fun DrawScope.lantern(p: Pal, t: Float) {
    // Two unrelated sine rates on top of a 0.16 base keep the flicker between 0.115 and 0.205
    // without an obvious period.
    val flick = 0.16f + sin(t * 2.3f) * 0.03f + sin(t * 5.1f) * 0.015f
    // The glow centre sits at 6% of the height, just below the end of the cord, which reaches
    // 4.5%.
    val c = Offset(size.width / 2f, size.height * 0.06f)
    // The gradient radius equals the circle radius, so the glow fades to fully transparent exactly
    // at its rim.
    drawCircle(Brush.radialGradient(listOf(p.gold.copy(alpha = flick), Color.Transparent), c, size.width * 0.85f),
        size.width * 0.85f, c)
    drawLine(p.gold.copy(alpha = 0.25f), Offset(c.x, 0f), Offset(c.x, size.height * 0.045f), 2f)
    // A trapezoid lamp body: the top is 2w wide, the bottom narrows to 1.1w, and the height is
    // 2.2w. All of these scale with the screen width.
    val lamp = Path().apply {
        val y = size.height * 0.045f; val w = size.width * 0.035f
        moveTo(c.x - w, y); lineTo(c.x + w, y); lineTo(c.x + w * 0.55f, y + w * 2.2f)
        lineTo(c.x - w * 0.55f, y + w * 2.2f); close()
    }
    // Body opacity follows the flicker: 0.22 + 0.4 × flick, which is 0.284 at the base flick of
    // 0.16.
    drawPath(lamp, p.gold.copy(alpha = 0.22f + flick * 0.4f))
    repeat(7) { i ->
        val ph = (t * 0.05f + rnd(i, 1)) % 1f
        drawCircle(p.gold.copy(alpha = 0.18f * (1 - ph)), 2.2f,
            Offset(c.x + (rnd(i, 2) - 0.5f) * size.width * 0.5f + sin(t + i) * 8f,
                size.height * (0.35f - ph * 0.3f)))
    }
}

private fun DrawScope.vines(p: Pal, t: Float) {
    val leaf = p.accent.copy(alpha = 0.14f)
    val stem = p.accent.copy(alpha = 0.12f)
    val bloom = p.gold.copy(alpha = 0.2f)
    // Two mirrored vines. Side 0 starts at the bottom-left edge and grows rightward; side 1 starts
    // at the bottom-right and dir flips it leftward.
    repeat(2) { side ->
        val x0 = if (side == 0) 0f else size.width; val dir = if (side == 0) 1f else -1f
        val path = Path().apply { moveTo(x0, size.height) }
        val n = 9
        for (i in 1..n) {
            // Nine nodes climb from the bottom to 15% below the top; i = 9 gives y = h × (1 −
            // 0.85) = 0.15h.
            val y = size.height * (1f - i / n.toFloat() * 0.85f)
            // The sway phase is offset by i and side, so the nodes and the two vines do not move
            // in step. The amplitude is 6 px.
            val sway = sin(t * 0.6f + i + side) * 6f
            // The control point bulges 40 or 70 px in from the edge, alternating by i % 2, and
            // sits 4.5% of the height below the node. The curve ends 18, 32 or 46 px in by i % 3,
            // which gives an irregular wiggle.
            path.quadraticTo(x0 + dir * (40f + (i % 2) * 30f) + sway, y + size.height * 0.045f,
                x0 + dir * (18f + (i % 3) * 14f) + sway, y)
            val lx = x0 + dir * (26f + (i % 3) * 14f) + sway
            val r = 13f
            drawOval(leaf, Offset(lx - r, y - r * 0.55f), Size(r * 2, r * 1.1f))
            // A bloom on every third node (i = 3, 6, 9), pulsing in radius between 4.5 and 7.5 px.
            if (i % 3 == 0) drawCircle(bloom,
                6f + sin(t + i) * 1.5f, Offset(lx + dir * 16f, y - 12f))
        }
        // The stem is stroked after the loop, so it is drawn over the leaves and blooms.
        drawPath(path, stem, style = Stroke(3f))
    }
}

private fun DrawScope.girih(p: Pal) {
    // Six tiles across the width. Rows sit 0.87 s apart and odd rows shift half a tile, giving a
    // staggered lattice.
    val s = size.width / 6f
    val line = p.accent.copy(alpha = 0.07f)
    var y = 0f; var row = 0
    // Both loops run one tile past the edge, so the shifted rows and the r-sized shapes still
    // cover the right and bottom borders.
    while (y < size.height + s) {
        var x = if (row % 2 == 0) 0f else s / 2
        while (x < size.width + s) {
            val r = s * 0.36f
            val sq = Path().apply {
                moveTo(x - r, y - r); lineTo(x + r, y - r); lineTo(x + r, y + r); lineTo(x - r, y + r); close()
            }
            drawPath(sq, line, style = Stroke(1.6f))
            // The same square rotated 45° about its centre, overlaid on the first, forms an
            // eight-point star.
            withTransform({ rotate(45f, Offset(x, y)) }) { drawPath(sq, line, style = Stroke(1.6f)) }
            drawCircle(p.gold.copy(alpha = 0.1f), r * 0.22f, Offset(x, y))
            x += s
        }
        y += s * 0.87f; row++
    }
}

private fun DrawScope.rain(p: Pal, t: Float) {
    val c = p.accent.copy(alpha = 0.13f)
    repeat(46) { i ->
        val fall = 0.22f + rnd(i, 3) * 0.18f
        val ph = (t * fall + rnd(i, 1)) % 1f
        // Drops start 40 px above the top and end at 1.1h − 40, so streaks enter and leave
        // off-screen. Each drop drifts up to 30 px left over its fall.
        val x = rnd(i, 2) * size.width - ph * 30f; val y = ph * size.height * 1.1f - 40f
        drawLine(c, Offset(x, y), Offset(x - 5f, y + 22f), strokeWidth = 1.8f)
    }
    repeat(5) { i ->
        val ph = (t * 0.35f + i / 5f) % 1f
        drawCircle(c.copy(alpha = 0.14f * (1 - ph)), 6f + ph * 40f,
            Offset(rnd(i, 7) * size.width, size.height * (0.86f + rnd(i, 8) * 0.1f)), style = Stroke(1.5f))
    }
}

private fun DrawScope.aurora(p: Pal, t: Float) {
    // The band colors are fixed and ignore the palette p.
    val colors = listOf(Color(0xFF3CF0B0), Color(0xFF7A8CFF), Color(0xFFC77DFF))
    colors.forEachIndexed { i, col ->
        val path = Path()
        val base = size.height * (0.12f + i * 0.07f)
        path.moveTo(0f, base)
        var x = 0f; val amp = size.height * 0.035f
        while (x <= size.width + 20f) {
            // Band i waves at 1.2, 1.5 or 1.8 cycles across the width, and its drift speed rises
            // with i. The amplitude is 3.5% of the height, sampled every 20 px.
            path.lineTo(x, base + sin(x / size.width * 2 * PI.toFloat() * (1.2f + i * 0.3f) + t * (0.35f + i * 0.1f)) * amp)
            x += 20f
        }
        // Closing through the top-right and top-left corners fills everything above the wave,
        // making a curtain hanging from the top.
        path.lineTo(size.width, 0f); path.lineTo(0f, 0f); path.close()
        // Three stops run from the top down to 12% of the height below the band's base. The band
        // is transparent at both ends and most visible halfway.
        drawPath(path, Brush.verticalGradient(listOf(Color.Transparent, col.copy(alpha = 0.1f), Color.Transparent),
            0f, base + size.height * 0.12f))
    }
}

// ---------------- Shared · illumination ----------------

private fun DrawScope.illuminated(p: Pal) {
    val g = p.gold.copy(alpha = 0.28f)
    val m = 10f
    // A double frame: the outer border is inset 10 px and the inner rule sits 7 px further in.
    drawRect(g, Offset(m, m), Size(size.width - 2 * m, size.height - 2 * m), style = Stroke(2.2f))
    drawRect(g.copy(alpha = 0.16f), Offset(m + 7f, m + 7f), Size(size.width - 2 * m - 14f, size.height - 2 * m - 14f), style = Stroke(1f))
    // Each corner gets a rosette of 8 dots on an 11 px ring around a 6 px centre dot.
    listOf(Offset(m, m), Offset(size.width - m, m), Offset(m, size.height - m), Offset(size.width - m, size.height - m))
        .forEach { c ->
            repeat(8) { k ->
                val a = k * PI / 4
                drawCircle(g, 4f, Offset(c.x + cos(a).toFloat() * 11f, c.y + sin(a).toFloat() * 11f))
            }
            drawCircle(g, 6f, c)
        }
    // A row of diamonds along the top, 22 px apart, stopping 30 px short of each side. Each
    // diamond is 10 px wide and centred 23 px below the frame.
    var x = m + 30f
    while (x < size.width - m - 30f) {
        val d = Path().apply {
            moveTo(x, m + 18f); lineTo(x + 5f, m + 23f); lineTo(x, m + 28f); lineTo(x - 5f, m + 23f); close()
        }
        drawPath(d, g.copy(alpha = 0.2f)); x += 22f
    }
}

// ---------------- Cheerful ----------------

private fun DrawScope.sky(p: Pal, t: Float) {
    // Phase and position are read from Sky on every draw, independent of t; t only drifts clouds
    // and twinkles stars.
    val ph = Sky.phase(); val f = Sky.dayFraction()
    val top = when (ph) {
        Sky.Phase.NIGHT -> Color(0xFF0B1230); Sky.Phase.DAWN -> Color(0xFF6A5AA8)
        Sky.Phase.MORNING -> Color(0xFF8FD0F5); Sky.Phase.NOON -> Color(0xFF6BC3F2)
        Sky.Phase.AFTERNOON -> Color(0xFFF2C27A); Sky.Phase.SUNSET -> Color(0xFFF07A55)
        Sky.Phase.DUSK -> Color(0xFF4A3A78)
    }
    drawRect(Brush.verticalGradient(listOf(top.copy(alpha = 0.3f), Color.Transparent), 0f, size.height * 0.45f))
    if (ph != Sky.Phase.NIGHT && ph != Sky.Phase.DUSK) {
        // For f from 0 to 1, the sun moves right to left (x = w × (1 − f)), and the sine lifts it
        // to its peak at f = 0.5. That gives y = 0.06h at the middle and 0.20h at either end.
        val x = size.width * (1 - f); val y = size.height * (0.20f - sin(f * PI.toFloat()) * 0.14f)
        val sun = if (ph == Sky.Phase.SUNSET || ph == Sky.Phase.DAWN) Color(0xFFFF9A5A) else Color(0xFFFFD45A)
        drawCircle(Brush.radialGradient(listOf(sun.copy(alpha = 0.35f), Color.Transparent),
            Offset(x, y), 120f), 120f, Offset(x, y))
        drawCircle(sun.copy(alpha = 0.55f), 18f, Offset(x, y))
        repeat(3) { i ->
            val cx = (rnd(i, 1) * size.width + t * (6f + i * 3f)) % (size.width + 160f) - 80f
            val cy = size.height * (0.06f + i * 0.07f)
            repeat(3) { k ->
                drawOval(Color.White.copy(alpha = 0.16f),
                    Offset(cx + k * 26f, cy - (if (k == 1) 10f else 0f)), Size(54f, 30f))
            }
        }
    } else {
        // Night and dusk show 40 stars in the top 40% of the screen instead of the sun and clouds.
        repeat(40) { i ->
            val tw = 0.5f + 0.5f * sin(t * (1f + rnd(i, 4) * 2f) + i)
            drawCircle(Color.White.copy(alpha = 0.10f + 0.18f * tw), 1.2f + rnd(i, 5) * 1.4f,
                Offset(rnd(i, 1) * size.width, rnd(i, 2) * size.height * 0.4f))
        }
        // The crescent is a pale disk partly covered by a smaller disk in the sky's top color,
        // shifted up and right.
        val mc = Offset(size.width * 0.78f, size.height * 0.09f)
        drawCircle(Color(0xFFF4EBC8).copy(alpha = 0.5f), 22f, mc)
        drawCircle(top.copy(alpha = 0.9f), 20f, Offset(mc.x + 9f, mc.y - 5f))
    }
}

private fun DrawScope.stars(p: Pal, t: Float) {
    // 70 twinkling stars, each with its own rate; every ninth one uses the palette gold.
    repeat(70) { i ->
        val tw = 0.5f + 0.5f * sin(t * (0.8f + rnd(i, 4) * 2.4f) + i * 1.7f)
        val c = if (i % 9 == 0) p.gold else Color.White
        drawCircle(c.copy(alpha = 0.06f + 0.22f * tw), 0.9f + rnd(i, 5) * 1.6f,
            Offset(rnd(i, 1) * size.width, rnd(i, 2) * size.height))
    }
    // A shooting star shows during the first 1.2 s of every 9 s. k numbers the cycle, so each
    // streak starts somewhere new.
    val cycle = t % 9f
    if (cycle < 1.2f) {
        val k = (t / 9f).toInt(); val q = cycle / 1.2f
        val sx = size.width * (0.2f + rnd(k, 6) * 0.6f); val sy = size.height * (0.05f + rnd(k, 7) * 0.25f)
        // The head travels 220 px left and 110 px down, with a 90 px tail trailing up and right.
        // Alpha is zero at both ends and peaks at q = 0.5.
        val e = Offset(sx - q * 220f, sy + q * 110f)
        drawLine(Brush.linearGradient(listOf(Color.Transparent, Color.White.copy(alpha = 0.5f * (1 - abs(q - 0.5f) * 2))),
            Offset(e.x + 90f, e.y - 45f), e), Offset(e.x + 90f, e.y - 45f), e, strokeWidth = 2f)
    }
}

private fun DrawScope.rays(p: Pal, t: Float) {
    // The pivot sits just above the top edge, and the whole fan sways ±8° slowly.
    val c = Offset(size.width / 2f, -size.height * 0.05f)
    withTransform({ rotate(sin(t * 0.08f) * 8f, c) }) {
        repeat(12) { i ->
            val a = PI.toFloat() * (0.15f + (i / 11f) * 0.7f); val len = size.height * 1.1f; val w = 0.045f
            val path = Path().apply {
                moveTo(c.x, c.y)
                lineTo(c.x + cos(a - w) * len, c.y + sin(a - w) * len)
                lineTo(c.x + cos(a + w) * len, c.y + sin(a + w) * len); close()
            }
            // The gradient is centred on the pivot with radius len, so each beam fades out along
            // its length; brightness pulses per beam.
            drawPath(path, Brush.radialGradient(
                listOf(p.gold.copy(alpha = 0.10f + sin(t * 0.7f + i) * 0.04f), Color.Transparent), c, len))
        }
    }
}

private fun DrawScope.snow(p: Pal, t: Float) {
    // White flakes on dark palettes and a fixed blue on light ones.
    val c = if (p.dark) Color.White else Color(0xFF9CC4E4)
    repeat(55) { i ->
        val speed = 0.04f + rnd(i, 3) * 0.06f; val r = 1.5f + rnd(i, 4) * 3.5f
        val ph = (t * speed + rnd(i, 1)) % 1f
        // Flakes fall from 10 px above the top to 10 px below the bottom and sway 14 px. One fall
        // takes 10 to 25 s (speed 0.04 to 0.10).
        val x = rnd(i, 2) * size.width + sin(t * 0.7f + i) * 14f; val y = ph * (size.height + 20f) - 10f
        drawCircle(c.copy(alpha = 0.14f + rnd(i, 5) * 0.16f), r, Offset(x, y))
    }
}

private fun DrawScope.petals(p: Pal, t: Float) {
    val cols = listOf(Color(0xFFF4A7C0), Color(0xFFF8C8D6), Color(0xFFE88AA8))
    repeat(26) { i ->
        val ph = (t * (0.035f + rnd(i, 3) * 0.04f) + rnd(i, 1)) % 1f
        // Petals drift right by up to 35% of the width as they fall. They wrap within a band
        // reaching 20 px past each side.
        val x = (rnd(i, 2) * size.width + size.width * ph * 0.35f + sin(t * 0.5f + i) * 20f) % (size.width + 40f) - 20f
        val y = ph * (size.height + 30f) - 15f
        // Each petal spins about its own centre at 40°/s, with alternate petals turning the
        // opposite way.
        withTransform({ rotate(t * 40f * (if (i % 2 == 0) 1 else -1) + i * 30f, Offset(x, y)) }) {
            drawOval(cols[i % 3].copy(alpha = 0.22f), Offset(x - 7f, y - 4f), Size(14f, 8f))
        }
    }
}

private fun DrawScope.fireflies(p: Pal, t: Float) {
    val c = Color(0xFFE8F57A)
    repeat(22) { i ->
        val x = size.width * (0.5f + 0.45f * sin(t * (0.05f + rnd(i, 3) * 0.06f) + i * 2.1f))
        val y = size.height * (0.5f + 0.45f * sin(t * (0.04f + rnd(i, 4) * 0.05f) + i * 1.3f + 1f))
        // blink is squared when drawn, so the glow falls off faster than the sine and stays darker
        // for more of each cycle.
        val blink = 0.5f + 0.5f * sin(t * (1.2f + rnd(i, 5)) + i)
        drawCircle(Brush.radialGradient(listOf(c.copy(alpha = 0.3f * blink * blink), Color.Transparent),
            Offset(x, y), 26f), 26f, Offset(x, y))
        drawCircle(c.copy(alpha = 0.35f + 0.5f * blink * blink), 2.4f, Offset(x, y))
    }
}

private fun DrawScope.bubbles(p: Pal, t: Float) {
    // Five faint wavy bands, 10 px thick, placed 18% of the height apart.
    repeat(5) { band ->
        val path = Path()
        val y0 = size.height * (0.15f + band * 0.18f); path.moveTo(0f, y0)
        var x = 0f
        while (x <= size.width + 20f) {
            path.lineTo(x, y0 + sin(x / 60f + t * 0.8f + band) * 10f); x += 20f
        }
        drawPath(path, Color(0xFF7FE0F0).copy(alpha = 0.06f), style = Stroke(10f))
    }
    repeat(30) { i ->
        val ph = (t * (0.05f + rnd(i, 3) * 0.07f) + rnd(i, 1)) % 1f
        // Bubbles rise from 5% below the bottom (ph = 0) to 5% above the top (ph = 1).
        val x = rnd(i, 2) * size.width + sin(t * 1.3f + i) * 8f; val y = (1.05f - ph * 1.1f) * size.height
        val r = 3f + rnd(i, 4) * 7f
        drawCircle(Color.White.copy(alpha = 0.16f), r, Offset(x, y), style = Stroke(1.4f))
        // A small filled highlight sits up and left of the centre of each bubble ring.
        drawCircle(Color.White.copy(alpha = 0.22f), r * 0.25f, Offset(x - r * 0.35f, y - r * 0.35f))
    }
}

private fun DrawScope.dunes(p: Pal, t: Float) {
    // Three dune layers with bases at 78%, 85% and 92% of the height. Later layers are lower and
    // are drawn over the earlier ones.
    listOf(p.gold.copy(alpha = 0.10f), p.accent.copy(alpha = 0.10f), p.gold.copy(alpha = 0.16f))
        .forEachIndexed { i, c ->
            val path = Path(); val base = size.height * (0.78f + i * 0.07f); path.moveTo(0f, size.height); path.lineTo(0f, base)
            var x = 0f; val amp = size.height * 0.035f
            while (x <= size.width + 20f) {
                // The ridges span 0.7, 0.95 and 1.2 sine periods across the width, each with its
                // own phase offset.
                path.lineTo(x, base + sin(x / size.width * PI.toFloat() * (1.4f + i * 0.5f) + i * 1.7f) * amp); x += 16f
            }
            path.lineTo(size.width, size.height); path.close(); drawPath(path, c)
        }
    repeat(14) { i ->
        val ph = (t * (0.12f + rnd(i, 3) * 0.1f) + rnd(i, 1)) % 1f
        val x = (size.width + 120f) * ph - 60f; val y = size.height * (0.55f + rnd(i, 2) * 0.3f)
        drawLine(p.gold.copy(alpha = 0.14f * (1 - abs(ph - 0.5f) * 2)), Offset(x, y), Offset(x + 40f, y - 3f), 1.5f)
    }
}

// ---------------- Heritage ----------------

private fun DrawScope.rosette(p: Pal, t: Float) {
    val c = Offset(size.width / 2f, size.height * 0.42f)
    // R is 0.62 of the width, so the outer ring reaches past both sides of the screen.
    val R = size.width * 0.62f
    // The whole figure turns at 2°/s, one full turn every 180 s.
    withTransform({ rotate(t * 2f, c) }) {
        repeat(3) { ring ->
            val r = R * (1f - ring * 0.28f)
            val n = 12; val star = Path()
            // 25 points alternate between the outer radius and 0.62 of it as the angle goes from 0
            // to 2π, making a 12-point star. The last point returns to the start.
            repeat(n * 2 + 1) { k ->
                val a = PI * k / n; val rr = if (k % 2 == 0) r else r * 0.62f
                val pt = Offset(c.x + cos(a).toFloat() * rr, c.y + sin(a).toFloat() * rr)
                if (k == 0) star.moveTo(pt.x, pt.y) else star.lineTo(pt.x, pt.y)
            }
            star.close()
            // Only the middle ring uses gold.
            drawPath(star, (if (ring == 1) p.gold else p.accent).copy(alpha = 0.08f), style = Stroke(1.8f))
        }
        repeat(12) { k ->
            val a = PI * k / 6
            drawLine(p.accent.copy(alpha = 0.05f), c, Offset(c.x + cos(a).toFloat() * R, c.y + sin(a).toFloat() * R), 1f)
        }
        drawCircle(p.gold.copy(alpha = 0.10f), R * 0.1f, c, style = Stroke(2f))
    }
}

private fun DrawScope.skyline(p: Pal, t: Float) {
    val base = size.height * 0.90f
    val silhouette = p.accent.copy(alpha = 0.13f)
    val w = size.width
    // One path traces the whole silhouette left to right along the base. minaret and dome only
    // append segments, so they must be called in increasing cx order.
    val city = Path().apply {
        moveTo(0f, size.height); lineTo(0f, base)
        fun minaret(cx: Float, h: Float) {
            val mw = w * 0.018f
            lineTo(cx - mw, base); lineTo(cx - mw, base - h)
            lineTo(cx - mw * 1.6f, base - h); lineTo(cx - mw * 1.6f, base - h - 6f)
            // The spire tip rises 4 × mw above the minaret's top band.
            lineTo(cx, base - h - mw * 4f)
            lineTo(cx + mw * 1.6f, base - h - 6f); lineTo(cx + mw * 1.6f, base - h)
            lineTo(cx + mw, base - h); lineTo(cx + mw, base)
        }
        fun dome(cx: Float, r: Float) {
            lineTo(cx - r, base)
            // Both control points sit 1.25 r above the base, so the dome peaks at 0.75 × 1.25 r,
            // about 0.94 r high.
            cubicTo(cx - r, base - r * 1.25f, cx + r, base - r * 1.25f, cx + r, base)
            lineTo(cx + r, base)
        }
        minaret(w * 0.08f, size.height * 0.20f)
        dome(w * 0.25f, w * 0.09f)
        minaret(w * 0.40f, size.height * 0.26f)
        dome(w * 0.55f, w * 0.13f); dome(w * 0.72f, w * 0.07f)
        minaret(w * 0.85f, size.height * 0.18f)
        dome(w * 0.95f, w * 0.05f)
        lineTo(w, base); lineTo(w, size.height); close()
    }
    drawRect(silhouette, Offset(0f, base), Size(w, size.height - base))
    drawPath(city, silhouette)
    // a few windows glow at night
    if (p.dark) repeat(9) { i ->
        val on = 0.5f + 0.5f * sin(t * 0.4f + i * 1.9f)
        // Nine windows spaced 9.5% of the width apart, at two alternating heights, each glowing on
        // its own phase.
        drawRect(p.gold.copy(alpha = 0.1f + on * 0.25f),
            Offset(w * (0.12f + i * 0.095f), base + 8f + (i % 2) * 10f), Size(5f, 8f))
    }
    // crescent moon
    drawCircle(p.gold.copy(alpha = 0.25f), 16f, Offset(w * 0.8f, size.height * 0.58f))
    // The crescent is cut by painting over it with the palette background at 0.9 alpha, shifted up
    // and right.
    drawCircle(p.bg.copy(alpha = 0.9f), 14f, Offset(w * 0.8f + 7f, size.height * 0.58f - 4f))
}

private fun DrawScope.bunting(p: Pal, t: Float) {
    repeat(2) { row ->
        val y0 = size.height * (0.03f + row * 0.09f); val sag = size.height * 0.05f
        val cord = Path().apply {
            moveTo(0f, y0); quadraticTo(size.width / 2f, y0 + sag * 2f, size.width, y0)
        }
        drawPath(cord, p.gold.copy(alpha = 0.3f), style = Stroke(1.5f))
        val n = 9
        // Eight hang points (i = 1 to 8), leaving out the cord ends.
        for (i in 1 until n) {
            val f = i / n.toFloat()
            // This is the same quadratic's height at x = width × f, so items hang right on the
            // cord; f = 0.5 gives y0 + sag.
            val x = size.width * f; val y = y0 + 4f * sag * f * (1 - f)
            val sway = sin(t * 1.2f + i + row) * 4f
            val hang = 10f + (i % 3) * 6f
            drawLine(p.gold.copy(alpha = 0.3f), Offset(x, y), Offset(x + sway, y + hang), 1f)
            val c = Offset(x + sway, y + hang)
            // Lanterns and stars alternate by (i + row) parity, so the second row is offset by one
            // from the first.
            if ((i + row) % 2 == 0) {
                // hanging lantern
                val col = listOf(Color(0xFFE85A4F), Color(0xFFF2C14E), Color(0xFF3FB8B0))[(i + row) % 3]
                // The glow is centred 12 px below the hook, in the middle of the 22 px lantern
                // body.
                drawCircle(Brush.radialGradient(listOf(col.copy(alpha = 0.35f), Color.Transparent), c, 30f),
                    30f, Offset(c.x, c.y + 12f))
                drawRoundRect(col.copy(alpha = 0.55f), Offset(c.x - 7f, c.y), Size(14f, 22f), CornerRadius(6f))
                drawRect(p.gold.copy(alpha = 0.6f), Offset(c.x - 4f, c.y - 3f), Size(8f, 4f))
            } else {
                // hanging star
                val st = Path().apply {
                    repeat(11) { k ->
                        val a = PI * k / 5 - PI / 2; val rr = if (k % 2 == 0) 8f else 3.5f
                        if (k == 0) moveTo(c.x + cos(a).toFloat() * rr, c.y + 8f + sin(a).toFloat() * rr)
                        else lineTo(c.x + cos(a).toFloat() * rr, c.y + 8f + sin(a).toFloat() * rr)
                    }
                }
                drawPath(st, p.gold.copy(alpha = 0.45f + sin(t * 2f + i) * 0.2f))
            }
        }
    }
    // crescent
    val mc = Offset(size.width * 0.15f, size.height * 0.26f)
    // The same crescent cut-out as the skyline, using the palette background.
    drawCircle(p.gold.copy(alpha = 0.3f), 26f, mc); drawCircle(p.bg, 23f, Offset(mc.x + 11f, mc.y - 6f))
}

private fun DrawScope.mesa(p: Pal, t: Float) {
    // A low sun near the horizon, with a wide glow half the screen width in radius.
    val sun = Offset(size.width * 0.7f, size.height * 0.74f)
    drawCircle(Brush.radialGradient(listOf(Color(0xFFFF9A5A).copy(alpha = 0.35f), Color.Transparent),
        sun, size.width * 0.5f), size.width * 0.5f, sun)
    drawCircle(Color(0xFFF2B05A).copy(alpha = 0.35f), 34f, sun)
    val far = Color(0xFFC0582E).copy(alpha = 0.16f); val near = Color(0xFF8E3A1E).copy(alpha = 0.2f)
    // Flat-topped plateaus at 70, 40 and 95 px above b, traced as one path along the base line.
    val m = Path(); val b = size.height * 0.8f
    m.moveTo(0f, size.height); m.lineTo(0f, b)
    m.lineTo(size.width * 0.08f, b); m.lineTo(size.width * 0.12f, b - 70f)
    m.lineTo(size.width * 0.34f, b - 70f); m.lineTo(size.width * 0.38f, b)
    m.lineTo(size.width * 0.55f, b); m.lineTo(size.width * 0.58f, b - 40f)
    m.lineTo(size.width * 0.66f, b - 40f); m.lineTo(size.width * 0.69f, b)
    m.lineTo(size.width * 0.8f, b); m.lineTo(size.width * 0.84f, b - 95f)
    m.lineTo(size.width * 0.97f, b - 95f); m.lineTo(size.width, b - 60f); m.lineTo(size.width, size.height); m.close()
    drawPath(m, far)
    drawRect(near, Offset(0f, size.height * 0.86f), Size(size.width, size.height * 0.14f))
    // saguaro silhouettes
    listOf(0.2f to 1.0f, 0.47f to 0.7f, 0.9f to 0.85f).forEach { (fx, s) ->
        val x = size.width * fx; val base = size.height * 0.88f; val h = 90f * s; val w = 12f * s
        val c = Color(0xFF3E6B3A).copy(alpha = 0.30f)
        drawRoundRect(c, Offset(x - w / 2f, base - h), Size(w, h), CornerRadius(w / 2f))
        drawRoundRect(c, Offset(x - w * 2.2f, base - h * 0.7f), Size(w * 0.8f, h * 0.35f), CornerRadius(w / 2f))
        drawLine(c, Offset(x - w * 1.8f, base - h * 0.4f), Offset(x, base - h * 0.4f), strokeWidth = w * 0.7f)
        drawRoundRect(c, Offset(x + w * 1.3f, base - h * 0.8f), Size(w * 0.8f, h * 0.4f), CornerRadius(w / 2f))
        drawLine(c, Offset(x, base - h * 0.5f), Offset(x + w * 1.7f, base - h * 0.5f), strokeWidth = w * 0.7f)
    }
    repeat(3) { i ->
        val x = (t * 8f + i * 140f) % (size.width + 60f) - 30f
        drawLine(p.ink.copy(alpha = 0.12f), Offset(x, size.height * (0.2f + i * 0.05f)),
            Offset(x + 10f, size.height * (0.2f + i * 0.05f) - 5f), 1.5f)
    }
}

// ---------------- Civilizations ----------------

private fun DrawScope.damask(p: Pal) {
    // Motifs sit 3.2 across; rows are 0.9 s apart and odd rows shift half a motif.
    val s = size.width / 3.2f
    val c = p.gold.copy(alpha = 0.06f)
    var y = 0f; var row = 0
    while (y < size.height + s) {
        var x = if (row % 2 == 0) 0f else s / 2
        while (x < size.width + s) {
            val motif = Path().apply {
                moveTo(x, y - s * 0.42f)
                // Two mirrored cubic curves joining the top and bottom points form a leaf-shaped
                // outline 0.84 s tall.
                cubicTo(x + s * 0.32f, y - s * 0.25f, x + s * 0.2f, y + s * 0.05f, x, y + s * 0.42f)
                cubicTo(x - s * 0.2f, y + s * 0.05f, x - s * 0.32f, y - s * 0.25f, x, y - s * 0.42f)
                close()
            }
            drawPath(motif, c, style = Stroke(2f))
            drawCircle(c, s * 0.07f, Offset(x, y))                 // rosette center
            drawLine(c, Offset(x - s * 0.22f, y), Offset(x + s * 0.22f, y), strokeWidth = 1.5f)
            x += s
        }
        y += s * 0.9f; row++
    }
}

private fun DrawScope.orbs(p: Pal, t: Float) {
    val cols = listOf(Color(0xFF7A5CFF), Color(0xFF00C2B8), Color(0xFFFF6FA8), Color(0xFFFFB347))
    cols.forEachIndexed { i, c ->
        val x = size.width * (0.5f + 0.4f * sin(t * (0.05f + i * 0.013f) + i * 1.7f))
        val y = size.height * (0.45f + 0.38f * cos(t * (0.04f + i * 0.011f) + i))
        // The expression evaluates as (i × 0.1f) % 2, which stays below 2 here, so r is 0.45,
        // 0.55, 0.65 and 0.75 of the width.
        val r = (0.45f + i * 0.1f % 2) * size.width
        // Dark palettes get slightly stronger orbs (0.28 alpha against 0.22).
        drawCircle(Brush.radialGradient(
            listOf(c.copy(alpha = if (p.dark) 0.28f else 0.22f), Color.Transparent), Offset(x, y), r), r, Offset(x, y))
    }
}

private fun DrawScope.ink(p: Pal, t: Float) {
    repeat(6) { i ->
        val ph = (t * 0.08f + i / 6f) % 1f
        // Fixed scattered centres come from wrapped fractional steps. For i = 2, x = 0.12 + (0.74
        // % 0.8) = 0.86 and y = 0.15 + (0.58 % 0.75) = 0.73.
        val c = Offset(size.width * (0.12f + (i * 0.37f) % 0.8f), size.height * (0.15f + (i * 0.29f) % 0.75f))
        // The fill and the outline share one radius, so each ripple has a slightly darker rim.
        drawCircle(p.ink.copy(alpha = 0.07f * (1 - ph)), 6f + ph * 70f, c)
        drawCircle(p.ink.copy(alpha = 0.10f * (1 - ph)), 6f + ph * 70f, c, style = Stroke(1.2f))
    }
    // a single brush stroke sweeping across
    val stroke = Path().apply {
        moveTo(size.width * 0.1f, size.height * 0.93f)
        cubicTo(size.width * 0.35f, size.height * 0.86f, size.width * 0.6f, size.height * 0.98f, size.width * 0.9f, size.height * 0.9f)
    }
    drawPath(stroke, p.accent.copy(alpha = 0.12f), style = Stroke(9f, cap = StrokeCap.Round))
}

private fun DrawScope.cacti(p: Pal, t: Float) {
    // A warm glow in the top right corner, 110 px in radius.
    val sun = Offset(size.width * 0.82f, size.height * 0.10f)
    drawCircle(Brush.radialGradient(listOf(Color(0xFFFFC85A).copy(alpha = 0.3f), Color.Transparent),
        sun, 110f), 110f, sun)
    val green = Color(0xFF4E9A5A).copy(alpha = 0.22f); val pot = Color(0xFFB0603A).copy(alpha = 0.22f)
    // Four potted cacti at fixed fractions of the width. Odd-indexed ones are 26 px taller.
    listOf(0.08f, 0.30f, 0.62f, 0.88f).forEachIndexed { i, fx ->
        val x = size.width * fx; val base = size.height * 0.97f; val h = 50f + (i % 2) * 26f; val w = 18f
        drawRoundRect(pot, Offset(x - 16f, base - 18f), Size(32f, 18f), CornerRadius(3f))
        drawRoundRect(green, Offset(x - w / 2f, base - 18f - h), Size(w, h), CornerRadius(w / 2f))
        // Only even-indexed cacti get a side arm.
        if (i % 2 == 0) drawRoundRect(green, Offset(x + w / 2f, base - 18f - h * 0.7f), Size(10f, h * 0.35f), CornerRadius(5f))
        // open swings between 0 and 1 with a period of about 12.6 s (2π / 0.5), staggered per
        // cactus.
        val open = ((sin(t * 0.5f + i * 1.6f) * 0.5f) + 0.5f).coerceIn(0f, 1f)
        // Five flower dots spread out from the top of the trunk as open grows. They grow from 1 to
        // 5 px and fade in; at open = 0 they collapse to one invisible point.
        repeat(5) { k ->
            val a = 2 * PI * k / 5
            drawCircle(Color(0xFFF06A9A).copy(alpha = open * 0.3f),
                1f + 4f * open, Offset(x + cos(a).toFloat() * 5f * open, base - 20f - h + sin(a).toFloat() * 5f * open))
        }
    }
}
