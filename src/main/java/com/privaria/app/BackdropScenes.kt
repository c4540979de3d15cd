/*
 * Draws the app's animated backdrop scenes onto a Compose `DrawScope`, one extension function per
 * scene, each repainting the whole canvas on every call. Most scenes take a palette for dark or
 * light tinting and a float `t` that drives motion; `manuscript` and `marble` are static. The
 * `noise` hash gives each element index a fixed position and size, so elements stay put between
 * frames while `t` moves them. Some scenes also read the wall clock through `Riwaq.moment()`,
 * `Sky.phase()`, `YearSeason.now()`, `LocalTime` or `LocalDate`, so the same `t` can draw
 * differently at other hours or on other days. The shared `moon` helper ties the night skies to
 * the real lunar phase.
 */
package com.privaria.app

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import java.time.LocalDate
import java.time.LocalTime
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin

/**
 * Clamps the blend factor to 0..1 before delegating, so callers may pass an overshooting animation
 * value.
 */
private fun mix(a: Color, b: Color, t: Float): Color =
    Tints.mix(a, b, t.coerceIn(0f, 1f))

/** Builds a [Pal] from ARGB values; the accent's contrast colour is derived from the accent. */
internal fun pal9(
    dark: Boolean, bg: Long, surface: Long, card: Long, line: Long,
    ink: Long, muted: Long, accent: Long, gold: Long
): Pal = Pal(
    dark, Color(bg), Color(surface), Color(card), Color(line), Color(ink), Color(muted),
    Color(accent), Tints.on(Color(accent)), Color(gold), Color(0xFFD9534F)
)

/**
 * Converts the current wall-clock time to minutes since midnight, e.g. 14:05 gives 14*60+5 = 845.
 */
internal fun nowMin(): Int {
    val it = LocalTime.now()
    return it.hour * 60 + it.minute
}

/** Today's prayer times in minutes of the day, with fixed fallbacks when the store fails. */
internal fun times(): Map<Prayer, Int> =
    runCatching { Store.times() }.getOrNull() ?: mapOf(
        Prayer.FAJR to 300,
        Prayer.SUNRISE to 380,
        Prayer.DHUHR to 730,
        Prayer.ASR to 930,
        Prayer.MAGHRIB to 1080,
        Prayer.ISHA to 1160
    )

/** Age of the moon in days within the 29.53-day cycle. */
fun moonAge(): Float {
    // Reference instant in epoch milliseconds; the phase is counted in days elapsed since it.
    val known = 947182440000L
    // Kotlin's `%` keeps the sign of the dividend, so a negative remainder gets one cycle added
    // and is reduced again. For example, -3.0 becomes 26.53 and then stays 26.53. A positive 5.0
    // becomes 34.53, and the final `%` brings it back to 5.0.
    return ((System.currentTimeMillis() - known) / 86_400_000.0 % 29.530588 + 29.530588).toFloat() % 29.530588f
}

/** Tiny shared moon phase so skies can match the real night. */
fun DrawScope.moon(c: Offset, r: Float, lit: Color, dark: Color) {
    // f is the fraction of the cycle, from 0 at age 0 up to just below 1.
    val a = moonAge(); val f = a / 29.530588f
    // The whole disc is first painted in the unlit colour, and the lit region is drawn over it.
    drawCircle(dark, r, c)
    // k moves from 1 at f=0 through 0 at f=.25 and -1 at f=.5 to 0 at f=.75. It scales the
    // horizontal half-width of the ellipse that forms the inner edge of the lit area.
    val k = cos(2 * f * PI.toFloat())      // terminator sweep
    // When waxing, the lit side is on the right (+x). Otherwise it is mirrored to the left.
    val waxing = f < .5f
    val p = Path()
    val steps = 24
    // Traces the outer semicircle from the top (ang = -π/2) to the bottom (ang = π/2). cos(ang) ≥
    // 0 here, so the sign alone picks the side.
    for (i in 0..steps) { // outer half
        val ang = PI.toFloat() * i / steps - PI.toFloat() / 2
        val x = c.x + (if (waxing) 1 else -1) * cos(ang) * r
        val y = c.y + sin(ang) * r
        if (i == 0) p.moveTo(x, y) else p.lineTo(x, y)
    }
    // Walks back from bottom to top along the ellipse so the two halves form one closed outline.
    // At f=0, k=1 and both edges coincide, giving no lit area. At f=.25, k=0, the inner edge is
    // the vertical diameter and half the disc is lit. At f=.5 the sign flips to -1 and k=-1, so
    // the inner edge lands on the opposite side and the full disc is lit.
    for (i in steps downTo 0) { // inner ellipse edge
        val ang = PI.toFloat() * i / steps - PI.toFloat() / 2
        val x = c.x + (if (waxing) 1 else -1) * cos(ang) * r * k
        val y = c.y + sin(ang) * r
        p.lineTo(x, y)
    }
    p.close()
    drawPath(p, lit)
}

/** Deterministic pseudo-random value in [0, 1) for index [i] and channel [k]. */
private fun noise(i: Int, k: Int): Float {
    // Multiplying a sine by a large constant and keeping the fraction spreads nearby inputs widely
    // apart. The same (i, k) always gives the same value, and callers use different k channels for
    // x, y, size and speed of one element.
    val v = sin(i * 12.9898f + k * 78.233f) * 43758.5453f
    return v - floor(v)
}

// ───────── Riwaq ─────────
fun DrawScope.riwaq(p: Pal, t: Float) {
    // Gradient endpoints for the current time of day; the top colour is drawn more opaque than the
    // second.
    val (a, b) = Riwaq.sky()
    // A single moment value gates the stars, leaf colour, light rays and lanterns below, so these
    // layers change together.
    val moment = Riwaq.moment()
    val w = size.width; val h = size.height

    // sky
    drawRect(
        Brush.verticalGradient(
            listOf(a.copy(.55f), b.copy(.45f), Color.Transparent),
            endY = h * .62f
        )
    )

    // stars at night / Fajr
    if (moment == Riwaq.Moment.ISHA || moment == Riwaq.Moment.MIDNIGHT || moment == Riwaq.Moment.FAJR) {
        // Midnight stars use a cooler tint than those at Isha and Fajr.
        val s = if (moment == Riwaq.Moment.MIDNIGHT) 0xFFDDE6F4 else 0xFFFFFFFF
        // Each of the 36 stars twinkles at its own rate, 1 to 3 times t, set by channel 4. Alpha
        // spans .12 to .34 and is halved at Fajr. Radius spans 1 to 2.6, and stars stay in the top
        // 36% of the height.
        repeat(36) { i ->
            val tw = 0.5f + 0.5f * sin(t * (1 + noise(i, 4) * 2) + i)
            drawCircle(
                Color(s).copy(alpha = (0.12f + .22f * tw) * (if (moment == Riwaq.Moment.FAJR) 0.5f else 1f)),
                noise(i, 5) * 1.6f + 1f,
                Offset(noise(i, 1) * w, noise(i, 2) * h * .36f)
            )
        }
    }

    // palms, depth-layered
    val leaf = when (moment) {
        // Leaf colour follows the moment; any moment not listed falls through to the darkest
        // green.
        Riwaq.Moment.DHUHR, Riwaq.Moment.SUNRISE -> 0xFF2E7A52
        Riwaq.Moment.ASR -> 0xFF5A7A3A
        Riwaq.Moment.MAGHRIB -> 0xFF6A4A3A
        else -> 0xFF1C3A34
    }
    // Seven palms sit centred in equal slots, e.g. w=700 gives trunks at x=50, 150, …, 650, all
    // rooted at 90% of the height.
    repeat(7) { i ->
        val cx = (i + .5f) * w / 7; val gy = h * .90f
        // Trunk scale is 7% to 11% of the width, varied per palm by noise channel 3.
        val tr = w * (.07f + .04f * noise(i, 3))
        // Each trunk is 1.6×tr tall, and its stroke width is 18% of tr.
        drawLine(Color(0xFF4A3A28).copy(alpha = .25f), Offset(cx, gy), Offset(cx, gy - tr * 1.6f), strokeWidth = tr * .18f)
        // Four overlapping canopy circles spread 0.5×tr apart around the trunk. Odd ones sit
        // 0.4×tr higher, and all of them sway ±3 px with t.
        repeat(4) { j ->
            val sw = sin(t * .6f + i + j) * 3f
            drawCircle(
                Color(leaf).copy(alpha = .22f),
                tr * (.7f + .1f * j),
                Offset(cx + (j - 1.5f) * tr * .5f + sw, gy - tr * 1.7f - (j % 2) * tr * .4f)
            )
        }
    }

    // ── fountain courtyard ──
    val fc = Offset(w / 2f, h * .93f)
    // The rim oval (22 px tall) is drawn first, then a narrower, flatter water oval on top of it.
    drawOval(Color.White.copy(.18f), Offset(fc.x - w * .16f, fc.y - 10f), Size(w * .32f, 22f))
    drawOval(Color(0xFF498E91).copy(.35f), Offset(fc.x - w * .14f, fc.y - 6f), Size(w * .28f, 14f))
    // Six droplets share one loop through phase 0..1, each offset by 1/6 so they are evenly
    // staggered.
    repeat(6) { i ->
        val ph = (t * .5f + i / 6f) % 1f
        // Even droplets arc right and odd ones left, so the spray is symmetric.
        val sgnX = if (i % 2 == 0) 1 else -1
        // Horizontal travel grows linearly up to 10% of the width at the end of the phase.
        val x = fc.x + sgnX * ph * w * .10f
        // The height follows sin(π·ph), peaking 60 px above the base at mid-phase, e.g. ph=.5
        // gives y = fc.y-78.
        val y = fc.y - 18f - sin(ph * PI.toFloat()) * 60f
        // Alpha fades from .35 to 0 as the phase ends, hiding the jump back to the start.
        drawCircle(Color.White.copy(alpha = (1 - ph) * .35f), 2.4f, Offset(x, y))
    }
    // The central jet's top bobs ±4 px.
    drawLine(Color.White.copy(.3f), Offset(fc.x, fc.y - 10f), Offset(fc.x, fc.y - 70f - sin(t * 3) * 4f), 3f)

    // architecture — wall with a 3-arch arcade
    val wallH = h * .34f
    // A single path holds the wall rectangle plus three arch outlines.
    val surround = Path().apply {
        // With the even-odd rule, each arch outline nested inside the rectangle becomes a hole, so
        // the sky and palms show through the openings.
        fillType = PathFillType.EvenOdd
        addRect(Rect(0f, 0f, w, wallH))
        // Each arch is centred in one third of the width and fills 72% of it.
        repeat(3) { i ->
            val cx = w / 3 * (i + .5f); val ar = w / 3 * .72f
            // The straight jambs rise from the wall's bottom edge to 52% of its height.
            val top = wallH * .52f
            moveTo(cx - ar / 2, wallH); lineTo(cx - ar / 2, top)
            // Two mirrored cubics meet at a sharp apex at 8% of the wall height, giving a pointed
            // arch rather than a round one.
            cubicTo(cx - ar / 2, top - ar * .35f, cx - ar * .08f, top - ar * .5f, cx, wallH * .08f)
            cubicTo(cx + ar * .08f, top - ar * .5f, cx + ar / 2, top - ar * .35f, cx + ar / 2, top)
            // Closing back at the base keeps each arch a separate closed subpath, which the
            // even-odd fill needs.
            lineTo(cx + ar / 2, wallH); close()
        }
    }
    // The facade fill follows dark mode, at 62% opacity.
    drawPath(surround, Color(if (p.dark) 0xFF0C1528 else 0xFFF5EFE3).copy(alpha = .62f))
    // Stroking the same path outlines both the wall edge and every arch.
    drawPath(surround, Color(0xFFC9A66B).copy(.45f), style = Stroke(1.5f))

    // god-rays (time-of-day)
    if (moment == Riwaq.Moment.SUNRISE || moment == Riwaq.Moment.DHUHR || moment == Riwaq.Moment.ASR) {
        // One ray per arch, at the same centres as the openings.
        repeat(3) { i ->
            val cx = w / 3 * (i + .5f)
            // The ray's foot shifts left at sunrise and right at Asr and stays vertical at Dhuhr,
            // following the sun's side.
            val lean = if (moment == Riwaq.Moment.ASR) 120f else if (moment == Riwaq.Moment.SUNRISE) -120f else 0f
            // The trapezoid is 80 px wide at mid-wall and 240 px wide at 80% of the height.
            val ray = Path().apply {
                moveTo(cx - 40f, wallH * .5f); lineTo(cx + 40f, wallH * .5f)
                lineTo(cx + 120f + lean, h * .80f); lineTo(cx - 120f + lean, h * .80f); close()
            }
            drawPath(
                ray,
                Brush.verticalGradient(
                    listOf(Color(0xFFFFE6A8).copy(0.16f + .03f * sin(t * .5f + i)), Color.Transparent),
                    startY = wallH * .5f, endY = h * .8f
                )
            )
        }
    }

    // lanterns in the evening and at night
    if (moment == Riwaq.Moment.ISHA || moment == Riwaq.Moment.MIDNIGHT || moment == Riwaq.Moment.MAGHRIB) {
        // One lantern hangs from the crown of each arch.
        repeat(3) { i ->
            val cx = w / 3 * (i + .5f); val cy = wallH * .62f
            // The cord runs from 30% to 62% of the wall height.
            drawLine(Color(0xFFC9A66B).copy(.5f), Offset(cx, wallH * .30f), Offset(cx, cy), 1.2f)
            // The glow alpha pulses between .35 and .55, with each lantern out of step by its
            // index.
            val glow = 0.45f + 0.1f * sin(t * 2 + i)
            // The halo is centred 14 px into the lantern body so the light appears to come from
            // inside it.
            drawCircle(
                Brush.radialGradient(listOf(Color(0xFFFFD27A).copy(glow), Color.Transparent), center = Offset(cx, cy + 14f), radius = 60f),
                60f, Offset(cx, cy + 14f)
            )
            drawRoundRect(Color(0xFFE8B850).copy(.8f), Offset(cx - 8f, cy), Size(16f, 26f), CornerRadius(6f))
        }
    }

    // clock medallion on the facade
    val cc = Offset(w / 2f, wallH * .26f); val cr = minOf(w, h) * .055f
    // The face is sized to 5.5% of the smaller canvas side, so it scales with the layout in either
    // orientation.
    drawCircle(Color(if (p.dark) 0xFF101D35 else 0xFFF8F7F4).copy(.85f), cr, cc)
    drawCircle(Color(0xFFC9A66B), cr, cc, style = Stroke(2.5f))
    // There are 12 markers at 30° steps. Indices 0, 3, 6 and 9 are the larger quarter marks.
    repeat(12) { k ->
        val an = PI.toFloat() * k / 6
        drawCircle(Color(0xFFC9A66B), if (k % 3 == 0) 2.6f else 1.4f, Offset(cc.x + cos(an) * cr * .8f, cc.y + sin(an) * cr * .8f))
    }
    // The clock reads real local time on every draw rather than using t.
    val mt = LocalTime.now()
    // Angle zero points right, so subtracting π/2 puts twelve o'clock at the top. For 3:30, (3 +
    // .5)/12 × 2π − π/2 ≈ .26 rad, just below the 3 position. Minutes move the hour hand
    // continuously.
    val hourA = (((mt.hour % 12) + mt.minute / 60f) / 12f) * 2 * PI.toFloat() - PI.toFloat() / 2
    // At minute 30, π − π/2 = π/2 points straight down.
    val minA = (mt.minute / 60f) * 2 * PI.toFloat() - PI.toFloat() / 2
    // The hour hand is half the radius long and 3.5 px wide, coloured to contrast with the face in
    // each mode.
    drawLine(if (p.dark) Color(0xFFF5EFE3) else Color(0xFF174D43), cc,
        Offset(cc.x + cos(hourA) * cr * .5f, cc.y + sin(hourA) * cr * .5f), 3.5f)
    // The minute hand is longer (75% of the radius) and thinner.
    drawLine(Color(0xFFC9A66B), cc,
        Offset(cc.x + cos(minA) * cr * .75f, cc.y + sin(minA) * cr * .75f), 2f)

    // floating leaves in the courtyard
    repeat(6) { i ->
        val ph = (t * (.02f + .02f * noise(i, 3)) + noise(i, 1)) % 1f
        // Each leaf has a fixed lane from channel 2, wobbling ±20 px.
        val x = noise(i, 2) * w + sin(t * .7f + i) * 20f
        // The leaf descends through the courtyard from the wall's base to the bottom edge,
        // wrapping to the top when the phase passes 1.
        val y = wallH + (h - wallH) * ph
        // The spin angle grows with t and is offset 50° per leaf, so the leaves never rotate in
        // unison.
        rotate(degrees = 30f * t + i * 50f, pivot = Offset(x, y)) {
            drawOval(Color(leaf).copy(.3f), Offset(x - 6f, y - 3f), Size(12f, 6f))
        }
    }
}

// ───────── Manuscript ─────────
fun DrawScope.manuscript(p: Pal) {
    // The whole scene is static and tinted only by the palette's gold and ink.
    val g = p.gold
    val w = size.width; val h = size.height
    // The outer frame inset; the inner frame sits 8 px further in.
    val m = 12f
    // side columns in gold
    drawRect(Brush.horizontalGradient(listOf(g.copy(.22f), Color.Transparent), 0f, 26f), Offset(0f, 0f), Size(26f, h))
    // The mirror of the left column, fading out toward the right edge.
    drawRect(Brush.horizontalGradient(listOf(Color.Transparent, g.copy(.22f)), w - 26f, w), Offset(w - 26f, 0f), Size(26f, h))
    // double frame
    drawRect(g.copy(.35f), Offset(m, m), Size(w - m * 2, h - m * 2), style = Stroke(2f))
    drawRect(g.copy(.2f), Offset(m + 8f, m + 8f), Size(w - m * 2 - 16f, h - m * 2 - 16f), style = Stroke(1f))
    // sunburst medallion at top
    val mc = Offset(w / 2, h * .10f)
    // There are 32 rays at 11.25° steps, starting at radius 26. Even rays reach 58 at alpha .30,
    // and odd rays reach 44 at .16.
    repeat(32) { k ->
        val an = PI.toFloat() * k / 16f
        drawLine(
            g.copy(if (k % 2 == 0) .30f else .16f),
            Offset(mc.x + cos(an) * 26f, mc.y + sin(an) * 26f),
            Offset(mc.x + cos(an) * (if (k % 2 == 0) 58f else 44f), mc.y + sin(an) * (if (k % 2 == 0) 58f else 44f)),
            2f
        )
    }
    // A stroked ring at radius 24 and a filled disc at 16 cap the ray bases.
    drawCircle(g.copy(.35f), 24f, mc, style = Stroke(2f))
    drawCircle(g.copy(.18f), 16f, mc)
    // corner flourishes
    listOf(Offset(m, m), Offset(w - m, m), Offset(m, h - m), Offset(w - m, h - m)).forEach { co ->
        rotate(45f, co) { drawRect(g.copy(.4f), Offset(co.x - 9f, co.y - 9f), Size(18f, 18f), style = Stroke(1.5f)) }
        // A dot marks each corner point inside a square turned 45° into a diamond.
        drawCircle(g.copy(.5f), 4f, co)
    }
    // faint rulings
    var y = h * .2f
    // Rulings are spaced 44 px from 20% to 95% of the height; e.g. h=1000 gives lines at 200, 244
    // … 948, eighteen in all.
    while (y < h * .95f) { drawLine(p.ink.copy(.035f), Offset(w * .08f, y), Offset(w * .92f, y), 1f); y += 44f }
}

// ───────── Oasis ─────────
fun DrawScope.oasis(p: Pal, t: Float) {
    // The palette parameter is not read in this scene. Colours come from the sky phase and fixed
    // values.
    val w = size.width; val h = size.height
    // The phase chooses the gradient here and, further down, stars versus sun and the morning
    // shimmer.
    val ph = Sky.phase()
    // Top and middle colours for the phase; MORNING and any phase not listed use the last pair.
    val (a, b) = when (ph) {
        Sky.Phase.NIGHT -> 0xFF0B1230 to 0xFF1E2A50
        Sky.Phase.DAWN -> 0xFF5A4A8A to 0xFFF2B48A
        Sky.Phase.SUNSET -> 0xFF6A3A6A to 0xFFF08A50
        Sky.Phase.DUSK -> 0xFF2A2050 to 0xFF6A4A7A
        Sky.Phase.AFTERNOON -> 0xFF7AAAD0 to 0xFFF2D49A
        else -> 0xFF6BB8E8 to 0xFFCFEAF2
    }
    // The gradient ends at 70% of the height, leaving the lower canvas to the dunes and pool.
    drawRect(Brush.verticalGradient(listOf(Color(a).copy(.4f), Color(b).copy(.3f), Color.Transparent), endY = h * .7f))

    // Night and dusk draw stars and the real-phase moon. Every other phase draws a sun glow at the
    // upper left.
    if (ph == Sky.Phase.NIGHT || ph == Sky.Phase.DUSK) {
        // Thirty stars in the top 35%, alpha .1 to .3, each twinkling out of phase by its index.
        repeat(30) { i ->
            drawCircle(Color.White.copy(alpha = 0.1f + .2f * (0.5f + 0.5f * sin(t + i))), 1.3f, Offset(noise(i, 1) * w, noise(i, 2) * h * .35f))
        }
        moon(Offset(w * .8f, h * .10f), 18f, Color(0xFFF4EBC8).copy(.7f), Color(0xFF1E2A50).copy(.5f))
    } else {
        drawCircle(Brush.radialGradient(listOf(Color(0xFFFFD45A).copy(.4f), Color.Transparent), center = Offset(w * .25f, h * .14f), radius = 110f), 110f, Offset(w * .25f, h * .14f))
    }

    // dunes (depth)
    fun dune(base: Float, amp: Float, speed: Float, freq: Float, col: Color) {
        // The scroll offset wraps at the canvas width.
        val off = (t * speed) % w
        val path = Path().apply {
            moveTo(0f, h)
            var x = 0f
            // Samples every 18 px and overshoots to w+20 so the crest reaches past the right edge.
            while (x <= w + 20f) {
                // The crest lies between base-amp and base. The sine argument covers freq·π across
                // one width, so freq=3 shows one and a half waves.
                val y = base - amp * (0.5f + 0.5f * sin(((x + off) / w) * PI.toFloat() * freq))
                lineTo(x, y); x += 18f
            }
            // Dropping to the bottom corners closes the shape into a filled band beneath the
            // crest.
            lineTo(w, h); close()
        }
        drawPath(path, col)
    }
    // The far dune is higher, taller-waved and scrolls slowly. The near one below moves three
    // times as fast, which gives parallax.
    dune(h * .78f, h * .12f, 2f, 3f, Color(0xFF7A6A8A).copy(.14f))
    dune(h * .86f, h * .06f, 6f, 2f, Color(0xFFD8B070).copy(.20f))

    // water pool
    val pool = Offset(w * .5f, h * .9f)
    // The pool is 60% of the width and 32 px tall, centred at 90% of the height.
    drawOval(Color(0xFF3FA8C0).copy(.3f), Offset(pool.x - w * .3f, pool.y - 16f), Size(w * .6f, 32f))
    // Five 18-px glints loop across a span of half the width starting at pool.x - .25w. They are
    // spaced 60 px apart and alternate between two rows 6 px apart.
    repeat(5) { i ->
        val x = pool.x - w * .25f + ((t * 14 + i * 60) % (w * .5f))
        drawLine(Color.White.copy(.25f), Offset(x, pool.y - 4 + (i % 2) * 6f), Offset(x + 18f, pool.y - 4 + (i % 2) * 6f), 1.5f)
    }

    // palm silhouettes
    listOf(.14f to 1f, .82f to .85f, .70f to .6f).forEachIndexed { i, (fx, s) ->
        val bx = w * fx; val by = h * .9f
        // Each palm's tuple is (x fraction, scale), and the scale drives height, offsets and
        // stroke widths. The third palm is the smallest, at 60%.
        val th = h * .22f * s
        // Sway moves only the crown, ±6 px, while the trunk base stays anchored.
        val sway = sin(t * .6f + i) * 6f
        // A quadratic trunk bows right toward the swaying crown.
        val trunk = Path().apply { moveTo(bx, by); quadraticTo(bx + 14f * s, by - th * .5f, bx + 6f * s + sway, by - th) }
        drawPath(trunk, Color(0xFF6A4A2A).copy(.35f), style = Stroke(9f * s))
        val top = Offset(bx + 6f * s + sway, by - th)
        // Seven fronds fan at angles 1.05π to 1.95π in .15π steps, which is the upper half-circle
        // in screen coordinates. Each jitters ±.05 rad with t.
        repeat(7) { k ->
            val an = (1.05f + k * .15f) * PI.toFloat() + sin(t * .8f + k) * .05f
            // The fronds spread 60·s wide but only 34·s tall, and the tips are dropped 18·s, so
            // they droop.
            val tip = Offset(top.x + cos(an) * 60f * s, top.y + sin(an) * 34f * s + 18f * s)
            // The control point sits 22·s above the crown, so each frond arches up before falling
            // to its tip.
            val frond = Path().apply { moveTo(top.x, top.y); quadraticTo((top.x + tip.x) / 2, top.y - 22f * s, tip.x, tip.y) }
            drawPath(frond, Color(0xFF3E8A4A).copy(.35f), style = Stroke(5f * s))
        }
    }

    // winter streaks on every third day
    val month = java.time.LocalDate.now().monthValue
    // Streaks appear only in December, January and February, and only on days 3, 6, 9 … 30.
    if (month in listOf(12, 1, 2) && java.time.LocalDate.now().dayOfMonth % 3 == 0) {
        // Thirty slanted lines fall at per-line speeds from channel 3 and wrap from bottom to top.
        repeat(30) { i ->
            val sp = 0.25f + 0.15f * noise(i, 3)
            val yy = ((t * sp) + noise(i, 1)) % 1f
            val xx = noise(i, 2) * w
            drawLine(Color.White.copy(.12f), Offset(xx, yy * h), Offset(xx - 4f, yy * h + 16f), 1.4f)
        }
    }

    // dawn/morning shimmer
    if (ph == Sky.Phase.DAWN || ph == Sky.Phase.MORNING) {
        // A white band peaks in the middle of the 70% to 95% height range, over the dunes and
        // pool.
        drawRect(Brush.verticalGradient(listOf(Color.Transparent, Color.White.copy(.12f), Color.Transparent), h * .7f, h * .95f), Offset(0f, h * .7f), Size(w, h * .25f))
    }
}

// ───────── Cathedral (stained glass) ─────────
fun DrawScope.stained(p: Pal, t: Float) {
    val w = size.width; val h = size.height
    // Exactly six colours: the panes index them modulo the list size, and the six light shafts
    // index them directly.
    val cols = listOf(0xFFE0453A, 0xFF2E7DD8, 0xFFF2B53A, 0xFF2EAA6A, 0xFF8A4AD0, 0xFF20B8C0)
    val c = Offset(w / 2, h * .16f)
    // The rose window's radius is 30% of the width, centred in the upper part of the canvas.
    val r = w * .30f
    // mandala rings of lancets
    repeat(3) { ring ->
        val r0 = r * ring / 3; val r1 = r * (ring + 1) / 3
        // The rings hold 8, 16 and 24 panes, 48 in total. The inner ring starts at radius 0, so
        // its panes are triangles.
        val n = 8 * (ring + 1)
        repeat(n) { k ->
            val a0 = 2 * PI.toFloat() * k / n + ring * .2f
            // Each ring is rotated by an extra .2 rad per ring index, which staggers the joints
            // between rings.
            val a1 = 2 * PI.toFloat() * (k + 1) / n + ring * .2f
            val pane = Path().apply {
                moveTo(c.x + cos(a0) * r0, c.y + sin(a0) * r0)
                lineTo(c.x + cos(a0) * r1, c.y + sin(a0) * r1)
                lineTo(c.x + cos(a1) * r1, c.y + sin(a1) * r1)
                lineTo(c.x + cos(a1) * r0, c.y + sin(a1) * r0)
                close()
            }
            // Pane alpha breathes between .14 and .30, offset by pane and ring.
            val glow = 0.22f + .08f * sin(t * .6f + k + ring)
            // The colour index steps by ring, so neighbouring rings do not repeat the same
            // sequence.
            drawPath(pane, Color(cols[(k + ring) % cols.size]).copy(glow))
            // The dark outline is drawn after the fill so it sits on top.
            drawPath(pane, Color.Black.copy(.35f), style = Stroke(2f)) // lead came
        }
    }
    // A gold rim closes the outer edge of the rose.
    drawCircle(Color(0xFFC9A66B).copy(.5f), r, c, style = Stroke(3f))
    // light shafts
    val sway = sin(t * .05f) * w * .08f
    repeat(6) { i ->
        val x0 = c.x + (i - 2.5f) * r * .25f
        // Shaft feet spread from 10% to 90% of the width, while their tops cluster just below the
        // rose.
        val x1 = w * (.10f + .16f * i) + sway
        // Each shaft widens from 20 px at the top to 100 px at the floor.
        val shaft = Path().apply {
            moveTo(x0 - 10f, c.y + r * .6f); lineTo(x0 + 10f, c.y + r * .6f)
            lineTo(x1 + 50f, h * .95f); lineTo(x1 - 50f, h * .95f); close()
        }
        drawPath(shaft, Brush.verticalGradient(listOf(Color(cols[i]).copy(.10f), Color(cols[i]).copy(.03f)), startY = c.y, endY = h))
        // light pool on the floor
        drawOval(Color(cols[i]).copy(.1f), Offset(x1 - 60f, h * .93f - 14f), Size(120f, 28f))
    }
}

// ───────── Paper (elevated flat) ─────────
fun DrawScope.paper(p: Pal, t: Float) {
    val w = size.width; val h = size.height
    // Four tones ordered back to front; the `flat` calls below use them in that order.
    val tones = if (p.dark) listOf(Color(0xFF2A3350), Color(0xFF323C5E), Color(0xFF3C486C), Color(0xFF46537A))
                else listOf(Color(0xFFE8DCCB), Color(0xFFDCCBB2), Color(0xFFCDB89A), Color(0xFFBDA684))
    // A single shadow colour for clouds, skyline and trees; it is darker in dark mode.
    val shadow = Color.Black.copy(if (p.dark) .35f else .14f)
    // soft clouds
    repeat(3) { i ->
        val cx = (noise(i, 1) * w + (5f + i * 3f) * t) % (w + 200f) - 100f
        val cy = h * (.06f + .06f * i)
        // A base oval plus a raised smaller one form the puffy outline.
        val cloud = Path().apply {
            addOval(Rect(cx, cy, cx + 90f, cy + 30f))
            addOval(Rect(cx + 25f, cy - 16f, cx + 70f, cy + 20f))
        }
        // The shadow copy is drawn first and offset down and right, so the cloud appears to float
        // above it.
        drawPath(shifted(cloud, 4f, 5f), shadow)
        drawPath(cloud, (if (p.dark) Color(0xFF4A5680) else Color.White).copy(.9f))
    }
    // layered skyline with flat shadow offsets
    fun flat(path: Path, c: Color, dx: Float, dy: Float) {
        // Shadow first, then the layer at 75% opacity over it.
        drawPath(shifted(path, dx, dy), shadow)
        drawPath(path, c.copy(.75f))
    }
    // Jagged back ridge, the furthest layer.
    val back = Path().apply {
        moveTo(0f, h); lineTo(0f, h * .74f); lineTo(w * .2f, h * .62f); lineTo(w * .38f, h * .72f)
        lineTo(w * .6f, h * .58f); lineTo(w * .82f, h * .7f); lineTo(w, h * .64f); lineTo(w, h); close()
    }
    val hills = Path().apply {
        moveTo(0f, h); lineTo(0f, h * .82f); quadraticTo(w * .25f, h * .74f, w * .5f, h * .8f)
        quadraticTo(w * .78f, h * .86f, w, h * .78f); lineTo(w, h); close()
    }
    // mosque dome — elevated flat
    val dome = Path().apply {
        val cx = w * .55f; val base = h * .88f
        moveTo(cx - w * .2f, base); lineTo(cx - w * .2f, base - 50f); lineTo(cx - w * .12f, base - 50f)
        // The dome's control points rise 130 px above the base while its ends sit 50 px up, giving
        // a rounded cap between the shoulders.
        cubicTo(cx - w * .12f, base - 130f, cx + w * .12f, base - 130f, cx + w * .12f, base - 50f)
        lineTo(cx + w * .2f, base - 50f); lineTo(cx + w * .2f, base); close()
        // minaret
        val mx = cx + w * .26f
        // The minaret's spire tip is 185 px up, and its shaft is 20 px wide.
        moveTo(mx - 10f, base); lineTo(mx - 10f, base - 160f); lineTo(mx, base - 185f); lineTo(mx + 10f, base - 160f); lineTo(mx + 10f, base); close()
    }
    val front = Path().apply {
        moveTo(0f, h); lineTo(0f, h * .9f); quadraticTo(w * .3f, h * .86f, w * .6f, h * .92f)
        quadraticTo(w * .85f, h * .96f, w, h * .9f); lineTo(w, h); close()
    }
    // The layers are painted back to front, so each one covers the lower part of the one before.
    flat(back, tones[0], 5f, 6f)
    flat(hills, tones[1], 5f, 6f)
    flat(dome, tones[2], 5f, 6f)
    flat(front, tones[3], 5f, 6f)
    // bold foreground trees
    repeat(4) { i ->
        val x = w * (.08f + .27f * i); val by = h * .93f
        // The triangle crown and the trunk rectangle share one path, so one shadow covers both.
        val tree = Path().apply {
            moveTo(x, by - 70f); lineTo(x + 22f, by - 20f); lineTo(x - 22f, by - 20f); close()
            addRect(Rect(x - 4f, by - 22f, x + 4f, by))
        }
        drawPath(shifted(tree, 4f, 4f), shadow)
        drawPath(tree, Color(if (p.dark) 0xFF3E6A5A else 0xFF8AB89A).copy(.8f))
    }
}

/**
 * Builds a new path containing the input translated by (dx, dy); callers draw it as a drop shadow
 * beneath the untranslated path.
 */
private fun shifted(path: Path, dx: Float, dy: Float): Path =
    Path().apply { addPath(path, Offset(dx, dy)) }

// ───────── Observatory (heavenly drift) ─────────
fun DrawScope.observatory(p: Pal, t: Float) {
    // The palette parameter is not read in this scene; the colours are fixed.
    val w = size.width; val h = size.height
    // twinkling starfield
    repeat(60) { i ->
        val tw = 0.06f + .16f * (0.5f + 0.5f * sin(t * (.6f + noise(i, 4)) + i))
        // Sixty stars across the full height. Alpha spans .06 to .22, and each star's twinkle rate
        // comes from channel 4.
        drawCircle(Color.White.copy(tw), 0.8f + 1.4f * noise(i, 5), Offset(noise(i, 1) * w, noise(i, 2) * h))
    }
    // armillary
    val c = Offset(w / 2, h * .42f)
    // The instrument spans 88% of the width, centred at 42% of the height.
    val r = w * .44f
    val silver = Color(0xFFC8D0E0)
    val gold = Color(0xFFD8B060)
    drawCircle(silver.copy(.14f), r, c, style = Stroke(2f))
    // outer meridian ring with hour ticks (slow spin)
    rotate(degrees = 1.5f * t, pivot = c) {
        // There are 72 ticks at 5° steps. Every sixth one, 12 in all, is 16 px long instead of 7.
        repeat(72) { k ->
            val an = PI.toFloat() * k / 36
            val len = if (k % 6 == 0) 16f else 7f
            drawLine(silver.copy(.18f), Offset(c.x + cos(an) * (r - len), c.y + sin(an) * (r - len)),
                     Offset(c.x + cos(an) * r, c.y + sin(an) * r), 1.2f)
        }
    }
    // celestial ring + gyro arms (counter-spin)
    rotate(degrees = -t * 3f, pivot = c) {
        drawCircle(gold.copy(.16f), r * .72f, c, style = Stroke(1.5f))
        // This ring sits .15r off centre, so the rotation makes it orbit visibly.
        drawCircle(gold.copy(.12f), r * .45f, Offset(c.x, c.y - r * .15f), style = Stroke(1.5f))
        // Eight arms at 45° run from .3r to .68r, each ending in a knob.
        repeat(8) { k ->
            val an = PI.toFloat() * k / 4
            val tip = Offset(c.x + cos(an) * r * .68f, c.y + sin(an) * r * .68f)
            drawLine(gold.copy(.2f), Offset(c.x + cos(an) * r * .3f, c.y + sin(an) * r * .3f), tip, 1.5f)
            drawCircle(gold.copy(.35f), 3f, tip)
        }
    }
    // crosshair and centre sun
    drawLine(silver.copy(.2f), Offset(c.x - r, c.y), Offset(c.x + r, c.y), 1f)
    drawLine(silver.copy(.2f), Offset(c.x, c.y - r), Offset(c.x, c.y + r), 1f)
    drawCircle(gold.copy(.4f), 6f, c) // sun
    // moon, top right
    moon(Offset(w * .82f, h * .09f), 24f, Color(0xFFF2EAD0).copy(.8f), Color(0xFF2A2F55).copy(.6f))
}

// ───────── Seasons (per-calendar ritual) ─────────
fun DrawScope.seasons(p: Pal, t: Float) {
    val w = size.width; val h = size.height
    // The value returned by YearSeason.now() picks exactly one branch below; nothing else is
    // drawn.
    val s = YearSeason.now()
    when (s) {
        YearSeason.S.SPRING -> { // blossom trees + butterflies
            val pet = Color(0xFFF4A7C0)
            // Five trees at 10% to 90% of the width, each a 90-px branch topped with a petal
            // cluster.
            repeat(5) { i ->
                val x = w * (.1f + .2f * i)
                drawLine(Color(0xFF6A4A2A).copy(.25f), Offset(x, h * .96f), Offset(x, h * .96f - 90f), 6f) // branch
                // The nine petal offsets come from cos(.7k) and sin(1.3k), so every tree has the
                // same fixed cluster shape.
                repeat(9) { k ->
                    val px = x + cos(k * .7f) * 30f; val py = h * .96f - 100f + sin(k * 1.3f) * 20f
                    drawCircle(pet.copy(.3f), 10f, Offset(px, py))
                }
            }
            // butterflies flapping
            repeat(6) { i ->
                val x = w * (.5f + .4f * sin(t * (.1f + noise(i, 3) * .1f) + i * 2f))
                val y = h * (.45f + .3f * cos(t * (.08f + noise(i, 4) * .1f) + i))
                // The wing width swings between 2 and 10 px; abs makes every half-cycle a flap.
                val flap = 2f + 8f * abs(sin(t * 6f + i))
                val col = listOf(0xFFF2B53A, 0xFFE0709A, 0xFF6AB0E0)[i % 3]
                // The left and right wings sit 2 px either side of the body point and grow
                // outward.
                drawOval(Color(col).copy(.45f), Offset(x - flap - 2f, y - 6f), Size(flap, 12f))
                drawOval(Color(col).copy(.45f), Offset(x + 2f, y - 6f), Size(flap, 12f))
            }
        }
        YearSeason.S.SUMMER -> { // water glints + sun glow
            // A water band over the bottom 20% of the height fades in toward the bottom edge.
            drawRect(Brush.verticalGradient(listOf(Color.Transparent, Color(0xFF2EAAB0).copy(.18f)), startY = h * .8f, endY = h),
                Offset(0f, h * .8f), Size(w, h * .2f))
            // Squaring the twinkle sharpens the glints: tw=.5 gives alpha .125, and tw=1 gives .5.
            repeat(26) { i ->
                val tw = (0.5f + 0.5f * sin(t * 2f + i * 1.7f)); val a = tw * tw
                drawCircle(Color.White.copy(a * .5f), 2.5f,
                    Offset(noise(i, 1) * w, h * (.82f + .16f * noise(i, 2))))
            }
            drawCircle(Brush.radialGradient(listOf(Color(0xFFFFD45A).copy(.35f), Color.Transparent),
                center = Offset(w * .8f, h * .1f), radius = 140f), 140f, Offset(w * .8f, h * .1f))
        }
        YearSeason.S.AUTUMN -> { // falling leaves
            repeat(26) { i ->
                val sp = 0.03f + 0.04f * noise(i, 3)
                val yy = ((t * sp) + noise(i, 1)) % 1f
                val xx = noise(i, 2) * w + sin(t * .8f + i) * 30f
                // The y range runs from -15 to h+15, so leaves wrap off-screen rather than at the
                // edges.
                val y = -15f + yy * (h + 30f)
                val col = listOf(0xFFE08A2E, 0xFFC0561E, 0xFFD8B040, 0xFF8A3A1A)[i % 4]
                rotate(degrees = 50f * t + i * 40f, pivot = Offset(xx, y)) {
                    drawOval(Color(col).copy(.4f), Offset(xx - 9f, y - 5f), Size(18f, 10f))
                }
            }
        }
        YearSeason.S.WINTER -> { // houses with lit windows + snow
            // Three 90×70 houses. Each roof overhangs 8 px on both sides and peaks 40 px above the
            // wall.
            repeat(3) { i ->
                val x = w * (.15f + .32f * i); val gy = h * .96f
                drawRect(Color(0xFF2A3446).copy(.55f), Offset(x, gy - 70f), Size(90f, 70f))
                drawPath(Path().apply { moveTo(x - 8f, gy - 70f); lineTo(x + 45f, gy - 110f); lineTo(x + 98f, gy - 70f); close() },
                    Color(0xFFEAF0F8).copy(.4f))
                // Window alpha flickers between .35 and .65.
                drawRect(Color(0xFFFFC85A).copy(.5f + .15f * sin(t + i)), Offset(x + 30f, gy - 50f), Size(28f, 24f)) // lit window
            }
            // Fifty flakes sized 1.5 to 4 px fall at per-flake speeds and drift ±10 px sideways.
            repeat(50) { i ->
                val sp = 0.04f + 0.05f * noise(i, 3)
                val yy = ((t * sp) + noise(i, 1)) % 1f
                val xx = noise(i, 2) * w + sin(t + i) * 10f
                drawCircle(Color.White.copy(.3f), 1.5f + 2.5f * noise(i, 4), Offset(xx, yy * h))
            }
        }
        YearSeason.S.RAMADAN -> { // string lights + fanus
            // Eight bulbs at i/9 of the width, for i from 1 to 8.
            for (i in 1 until 9) {
                val x = w * i / 9f
                // The droop follows sin(iπ/9), so the string sags most in the middle: i=4 and i=5
                // both sit about 19.7 px lower than the ends.
                val bulbY = h * .05f + sin(i * PI.toFloat() / 9f) * 20f
                val sway = 4f * sin(t * 1.2f + i)
                // The wire hangs from the top edge to the bulb, which sways ±4 px.
                drawLine(Color(0xFFF2C14E).copy(.3f), Offset(x, 0f), Offset(x + sway, bulbY), 1f)
                drawCircle(
                    Brush.radialGradient(listOf(Color(0xFFF2C14E).copy(.35f), Color.Transparent),
                        radius = 30f, center = Offset(x + sway, bulbY + 14f)),
                    30f, Offset(x + sway, bulbY + 14f)
                )
                // The lantern body starts at the bulb point, and the glow is centred 14 px lower,
                // inside it.
                drawRoundRect(
                    Color(listOf(0xFFE85A4F, 0xFFF2C14E, 0xFF3FB8B0)[i % 3]).copy(.6f),
                    Offset(x + sway - 7f, bulbY), Size(14f, 22f), CornerRadius(6f)
                )
            }
        }
        YearSeason.S.EID -> { // confetti
            // Forty confetti pieces fall at per-piece speeds and spin at 90° per unit of t.
            repeat(40) { i ->
                val sp = 0.06f + 0.05f * noise(i, 3)
                val yy = ((t * sp) + noise(i, 1)) % 1f
                val xx = noise(i, 2) * w
                val col = listOf(0xFFE0709A, 0xFFF2B53A, 0xFF2E9A8A, 0xFF8A6AD0)[i % 4]
                rotate(degrees = i * 20f + t * 90f, pivot = Offset(xx, yy * h)) {
                    drawRect(Color(col).copy(.45f), Offset(xx - 4f, yy * h - 2f), Size(8f, 4f))
                }
            }
            // Six flowers centred in equal sixths along the bottom, each with five petals at 72°
            // around a point 30 px above a 24-px stem.
            repeat(6) { i ->
                val x = w * (.5f + i) / 6f; val gy = h * .97f
                repeat(5) { k ->
                    val an = 2 * PI.toFloat() * k / 5
                    drawCircle(Color(0xFFE0709A).copy(.35f), 7f, Offset(x + cos(an) * 8f, gy - 30f + sin(an) * 8f))
                }
                drawLine(Color(0xFF4E9A5A).copy(.35f), Offset(x, gy), Offset(x, gy - 24f), 2f)
            }
        }
    }
}

// ───────── Marble ─────────
fun DrawScope.marble(p: Pal) {
    val w = size.width; val h = size.height
    // The vein colour depends on dark mode, with very low alpha either way.
    val vein = if (p.dark) Color.White.copy(.06f) else Color(0xFF6A6A6A).copy(.07f)
    // Nine veins, each starting at a noise-chosen height. The control points wander up to ±150 px
    // and the end up to ±100 px, and stroke widths range from 1 to 4 px.
    repeat(9) { i ->
        val y0 = h * noise(i, 1)
        val path = Path().apply {
            // Starting 20 px left of the canvas and ending 20 px past the right keeps the stroke
            // ends off-screen.
            moveTo(-20f, y0)
            cubicTo(w * .3f, y0 + (noise(i, 2) - .5f) * 300f, w * .6f, y0 + (noise(i, 3) - .5f) * 300f, w + 20f, y0 + (noise(i, 4) - .5f) * 200f)
        }
        drawPath(path, vein, style = Stroke(1f + 3f * noise(i, 5)))
        // Veins 0, 3 and 6 get an extra thin gold line on top.
        if (i % 3 == 0) drawPath(path, Color(0xFFC9A66B).copy(.1f), style = Stroke(1f))
    }
    // bordered bands top/bottom with gold diamonds
    val emerald = Color(0xFF174D43).copy(if (p.dark) .5f else .3f)
    val gold = Color(0xFFC9A66B).copy(.55f)
    // One 16-px band at the top and one at the bottom.
    listOf(0f, h - 16f).forEach { by ->
        drawRect(emerald, Offset(0f, by), Size(w, 16f))
        // `by == 0f` identifies the top band. Its gold rule goes on the band's lower edge at y=16,
        // and the bottom band's rule goes on its upper edge, so both face inward.
        drawLine(gold, Offset(0f, by + (if (by == 0f) 16f else 0f)),
                 Offset(w, by + (if (by == 0f) 16f else 0f)), 1.5f)
        var x = 10f
        // Diamonds are spaced 30 px apart starting at x=10, e.g. w=100 gives x = 10, 40, 70.
        while (x < w) {
            // A 6-px square centred at (x, by+8) rotated 45° becomes a diamond in the middle of
            // the band.
            rotate(45f, Offset(x, by + 8f)) {
                drawRect(gold, Offset(x - 3f, by + 5f), Size(6f, 6f))
            }
            x += 30f
        }
    }
}
