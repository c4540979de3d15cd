/*
 * Draws themed Compose chrome: styled panel backgrounds, several navigation bars, prayer-time
 * displays and tally counters. FancyPanel takes a shape from panelShape, picks a fill brush and
 * border colour for the current PanelStyle, then stacks a shadow, the background, the border and
 * the decorate pass before insetting its content. Each navigation bar walks sections, highlights
 * the entry whose id equals Nav.tab, and calls Nav.go with that id on tap. The prayer views and
 * FancyCounter share the lantern drawing helper and the pulse animation; the garden view adds
 * plant, and the counter adds its own ring and moon helpers.
 */
package com.privaria.app

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.GenericShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.LocalTime
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * Maps a panel style to the outline used for both background and border. Only GLASS and CARD use
 * the radius r, and GLASS never goes below 18 dp. ARCH is a custom path: straight sides up to a
 * shoulder height, then two cubics that meet at the top centre.
 */
fun panelShape(s: PanelStyle, r: Dp): Shape = when (s) {
    PanelStyle.ARCH -> GenericShape { size, _ ->
        val w = size.width
        // The shoulder height is 9% of the width, capped at 30% of the height. For a 300 by 40 px
        // panel, 27 is capped to 12, so short panels keep a shallow arch.
        val a = minOf(w * 0.09f, size.height * 0.3f)
        // Starts at the bottom-left corner and rises to the shoulder, so the lower edge stays
        // flat.
        moveTo(0f, size.height); lineTo(0f, a)
        // Left half of the dome. The control points near the shoulder and at 38% of the width pull
        // the curve up to the apex at the top centre (y = 0).
        cubicTo(0f, a * 0.35f, w * 0.38f, a * 0.30f, w / 2f, 0f)
        // Mirror of the left half: control points at 62% of the width and near the right shoulder.
        cubicTo(w * 0.62f, a * 0.30f, w, a * 0.35f, w, a)
        lineTo(w, size.height); close()
    }
    // The four arguments run topStart, topEnd, bottomEnd, bottomStart. Large corners therefore sit
    // on one diagonal and small ones on the other.
    PanelStyle.PETAL   -> RoundedCornerShape(34.dp, 6.dp, 34.dp, 6.dp)
    // Four unequal radii, so no two corners match.
    PanelStyle.PEBBLE  -> RoundedCornerShape(28.dp, 44.dp, 24.dp, 38.dp)
    PanelStyle.FRAMED  -> RoundedCornerShape(3.dp)
    PanelStyle.SCROLL  -> RoundedCornerShape(2.dp)
    PanelStyle.GLASS   -> RoundedCornerShape(r.coerceAtLeast(18.dp))
    PanelStyle.LEATHER -> RoundedCornerShape(8.dp)
    PanelStyle.PAPER   -> RoundedCornerShape(4.dp)
    PanelStyle.MARBLE  -> RoundedCornerShape(6.dp)
    PanelStyle.CARD    -> RoundedCornerShape(r)
}

/**
 * Lays content out in a full-width Column decorated for the current panel style. The caller's
 * modifier comes first, so its size and outer spacing apply outside the decoration. A new
 * PanelStyle needs a case in panelShape; the fill, border and decorate branches fall back to else
 * cases.
 */
@Composable
fun FancyPanel(
    modifier: Modifier,
    pad: Dp,
    color: Color,
    content: @Composable ColumnScope.() -> Unit
) {
    // Style and radius are read once per composition. The shape derived from them is reused for
    // the background and the border, so both follow the same outline.
    val style = L.panel
    val shape = panelShape(style, L.radius)
    // dark flips the alpha of several fills and borders below, and the colours are captured as
    // plain locals for the draw lambdas.
    val gold = P.gold; val line = P.line; val accent = P.accent; val dark = P.dark
    // Extra top padding: 20 dp for ARCH and 12 dp for SCROLL. Together with capBot's 12 dp for
    // SCROLL, it keeps content below and above the caps that decorate draws.
    val capH = when (style) {
        PanelStyle.ARCH -> 20.dp; PanelStyle.SCROLL -> 12.dp; else -> 0.dp
    }
    val capBot = if (style == PanelStyle.SCROLL) 12.dp else 0.dp

    // The fill is always a brush. Styles without a gradient get a two-stop vertical gradient of
    // one colour, which paints a flat fill.
    val fill = when (style) {
        // The centre stop is Tints.mix of the colour with white, at 0.03 in dark mode or 0.25
        // otherwise. It fades to the plain colour at the edge.
        PanelStyle.PEBBLE -> Brush.radialGradient(
            listOf(Tints.mix(color, Color.White, if (dark) 0.03f else 0.25f), color))
        // Both stops are translucent, so whatever is behind the panel shows through. Dark mode
        // uses a much fainter white at the top (0.10 against 0.55).
        PanelStyle.GLASS -> Brush.verticalGradient(
            listOf(Color.White.copy(alpha = if (dark) 0.10f else 0.55f),
                   color.copy(alpha = if (dark) 0.45f else 0.55f)))
        // Three stops along the default diagonal of linearGradient: a light tint, the base colour,
        // then a slight grey mix.
        PanelStyle.MARBLE -> Brush.linearGradient(
            listOf(Tints.mix(color, Color.White, if (dark) 0.04f else 0.5f), color,
                   Tints.mix(color, Color.Gray, 0.06f)))
        PanelStyle.PETAL -> Brush.linearGradient(
            listOf(color, Tints.mix(color, accent, 0.08f)))
        else -> Brush.verticalGradient(listOf(color, color))
    }
    // Styles not listed here, such as PETAL, SCROLL and CARD, use the line colour.
    val border = when (style) {
        PanelStyle.FRAMED -> gold.copy(alpha = 0.8f)
        // LEATHER ignores the palette and always uses this fixed brown.
        PanelStyle.LEATHER -> Color(0xFF7A4A24)
        PanelStyle.ARCH -> gold.copy(alpha = 0.55f)
        PanelStyle.GLASS -> Color.White.copy(alpha = if (dark) 0.22f else 0.70f)
        PanelStyle.MARBLE -> gold.copy(alpha = 0.8f)
        PanelStyle.PEBBLE -> accent.copy(alpha = 0.3f)
        PanelStyle.PAPER -> line.copy(alpha = 0.5f)
        else -> line
    }

    // Modifier order sets the paint order. The PAPER shadow is drawn first so the background
    // covers it, then the border is drawn over the fill and decorate over both. Padding comes
    // last, so the decorations span the whole panel while only the content is inset.
    Column(
        modifier
            .fillMaxWidth()
            .drawBehind {
                // paper gets a soft drop shadow via an offset darker frame
                if (style == PanelStyle.PAPER) {
                    // The shadow is a copy of the panel's size shifted 3 dp right and 4 dp down,
                    // with alpha 0.35 in dark mode and 0.12 otherwise. Only its offset strip shows
                    // past the opaque background.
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

// Draws the decorative layer for each panel style, using the gold and accent colours.
private fun DrawScope.decorate(style: PanelStyle, gold: Color, accent: Color) {
    // PEBBLE, PAPER and CARD fall to else and get nothing beyond their fill and border.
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
        // The 5 dp stroke is centred on the outer edge, so half its width lies outside the panel
        // bounds and half over the fill.
        PanelStyle.LEATHER -> {
            // heavy stitched border
            val stroke = 5.dp.toPx()
            // A fixed brown like the LEATHER border, at 55% alpha.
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
            // Inset by the stroke width plus 2 px on each side, so the stitch rectangle shrinks by
            // 2·stroke + 4 in each dimension. At 3 px per dp the stroke is 15 px, so a 100 px tall
            // panel gets a 66 px tall stitch ring.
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
            // Three veins, with baselines at 20%, 50% and 80% of the height. Each cubic is pulled
            // toward 30 px above and 40 px below its baseline and ends 10 px higher at the right
            // edge.
            for (i in 0 until veinCount) {
                val y = size.height * (0.2f + i * 0.3f)
                val path = Path().apply {
                    moveTo(0f, y)
                    cubicTo(size.width * .3f, y - 30f, size.width * .6f, y + 40f, size.width, y - 10f)
                }
                drawPath(path, Color.Gray.copy(alpha = 0.10f), style = Stroke(width = 1.2f))
            }
            // inset frame
            val m = 4.dp.toPx()
            // A gold frame 4 dp in from every edge.
            drawRect(gold.copy(alpha = 0.4f), topLeft = Offset(m, m), size = Size(size.width - 2 * m, size.height - 2 * m), style = Stroke(0.8.dp.toPx()))
            // corner tiles
            val t = 7.dp.toPx()
            // The tiles are t-sized squares flush in the panel corners. Their 7 dp covers the ends
            // of the 4 dp inset frame.
            val corners = listOf(
                Offset(0f, 0f), Offset(size.width - t, 0f),
                Offset(0f, size.height - t), Offset(size.width - t, size.height - t)
            )
            // Each tile gets a dark fill, then a 1 px gold outline on the same square.
            corners.forEach { c ->
                drawRect(Color(0xFF174D43).copy(alpha = 0.7f), topLeft = c, size = Size(t, t))
                drawRect(gold.copy(alpha = 0.7f), topLeft = c, size = Size(t, t), style = Stroke(1f))
            }
        }
        // Runs from bottom-left to top-right, with 8% margins.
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
            // A gold frame 5 dp in from every edge.
            drawRect(gold.copy(alpha = 0.45f), topLeft = Offset(m, m), size = Size(size.width - 2 * m, size.height - 2 * m), style = Stroke(0.8.dp.toPx()))
            val t = 4.dp.toPx()
            // These points are the frame's corners, not the panel's, so each diamond is centred
            // where two frame lines meet.
            val corners = listOf(
                Offset(m, m), Offset(size.width - m, m),
                Offset(m, size.height - m), Offset(size.width - m, size.height - m)
            )
            // A t-square rotated 45 degrees about its own centre becomes a diamond whose tips
            // reach about 0.71·t from the centre.
            corners.forEach { c ->
                rotate(degrees = 45f, pivot = c) { drawRect(gold.copy(alpha = 0.8f), topLeft = Offset(c.x - t / 2, c.y - t / 2), size = Size(t, t)) }
            }
        }
        PanelStyle.SCROLL -> {
            // scroll roll bands at top & bottom
            val r = 8.dp.toPx()
            // Two bands, one at the top (yTop = 0) and one flush with the bottom (yTop = height -
            // r). Each gradient is anchored to its own band, so both shade stronger at the band
            // edges and fainter in the middle.
            listOf(0f, size.height - r).forEach { yTop ->
                val brush = Brush.verticalGradient(listOf(gold.copy(alpha = 0.35f), gold.copy(alpha = 0.12f), gold.copy(alpha = 0.35f)), startY = yTop, endY = yTop + r)
                drawRect(brush, topLeft = Offset(0f, yTop), size = Size(size.width, r))
                // The end circles have radius r/2 and are centred r/2 from each side and from the
                // band top, so they sit inside the band.
                drawCircle(gold.copy(alpha = 0.5f), r / 2, Offset(r / 2, yTop + r / 2))
                drawCircle(gold.copy(alpha = 0.5f), r / 2, Offset(size.width - r / 2, yTop + r / 2))
            }
        }
        PanelStyle.ARCH -> {
            // keystone plus faint inner arch
            val cx = size.width / 2f
            // The keystone is a kite hanging from 5 px below the top centre. Its points at (cx,
            // 5), (cx±6, 13) and (cx, 21) make it 12 px wide and 16 px tall.
            val keyH = 8f
            val key = Path().apply { moveTo(cx, 5f); lineTo(cx + 6f, 5f + keyH); lineTo(cx, 5f + keyH + 8f); lineTo(cx - 6f, 5f + keyH); close() }
            drawPath(key, gold.copy(alpha = 0.7f))
            // inner arch traced
            val a = min(size.width * 0.09f, size.height * 0.3f)
            val inner = Path().apply {
                // The inner arch starts 9 px in from each side and 14 px below the outer shoulder.
                // Its apex at 28 px sits below the keystone's bottom tip at 21 px, and the path is
                // left open and only stroked.
                moveTo(9f, 14f + a)
                cubicTo(9f, 12f + a * 0.35f, size.width * 0.38f, 10f + a * 0.3f, cx, 28f)
                cubicTo(size.width * 0.62f, 10f + a * 0.3f, size.width - 9f, 12f + a * 0.35f, size.width - 9f, 14f + a)
            }
            drawPath(inner, gold.copy(alpha = 0.25f), style = Stroke(1f))
        }
        else -> Unit
    }
}

/** A lantern tab bar: lit lamp for the active tab, unlit hanging lamps for the rest, under a curved line. */
@Composable
fun LanternTabs() {
    // Reads the palette once. The active tab is gold and the others use line or muted.
    val gold = P.gold
    val line = P.line
    // The Canvas and the Row both start at the top of the 92 dp Box, so every rope begins on the
    // drawn curve.
    Box(modifier = Modifier.fillMaxWidth().height(92.dp)) {
        // curved line the lamps hang from
        Canvas(modifier = Modifier.fillMaxWidth().height(20.dp)) {
            val p = Path()
            p.moveTo(0f, 4f)
            // With the control point at 22 px, the curve's midpoint sits at 0.25·4 + 0.5·22 +
            // 0.25·4 = 13 px, so the line sags toward the centre.
            p.quadraticTo(size.width / 2, 22f, size.width, 4f)
            drawPath(p, line, style = Stroke(width = 1.5f))
        }
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 6.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            sections.forEachIndexed { i, s ->
                val on = Nav.tab == s.id
                // The drop is 8 dp, plus 10 dp for odd indices, plus 4 dp for every tab except the
                // first and last. Five sections give 8, 22, 12, 22 and 8 dp.
                val sway = if (i % 2 == 0) 0 else 10  // odd tabs hang a touch lower
                val drop = (8 + sway + if (i == 0 || i == sections.lastIndex) 0 else 4).dp
                // weight(1f) splits the width equally, and the whole column, rope and label
                // included, is the tap target.
                Column(
                    modifier = Modifier.weight(1f).clickable { Nav.go(s.id) },
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // rope + lamp
                    Box(modifier = Modifier.width(1.5.dp).height(drop).background(line))
                    // The fill is always 1, so every lamp is solid. Only the colour and the lit
                    // glow tell the active tab from the rest.
                    Box(
                        modifier = Modifier.size(38.dp, 44.dp).drawBehind { lantern(this, if (on) gold else line, on, 1f) },
                        contentAlignment = Alignment.Center,
                    ) { Glyph(s.glyph, if (on) P.onAccent else P.muted, 16.dp) }
                    // maxLines = 1 keeps every label on a single line.
                    Text(s.label, color = if (on) gold else P.muted, fontSize = 10.sp, fontWeight = if (on) FontWeight.Bold else FontWeight.Normal, maxLines = 1)
                }
            }
        }
    }
}

// Draws a lantern icon into a draw scope, with an optional glow and a fill level.
fun lantern(d: DrawScope, c: Color, lit: Boolean, fill: Float) {
    // Every coordinate is a fraction of the scope size, so the same lantern scales to the 38×44 dp
    // tab box, the 42×52 dp prayer box and the counter's size-relative box.
    with(d) {
        val w = size.width; val h = size.height
        // The body is an eight-sided outline between 14% and 90% of the height, widest at 38%. The
        // cap fills the top 14% and the hook the bottom 10%.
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
                // fill maps 0..1 to a level running from the body bottom (90% of the height) up to
                // its top (14%). For fill 0.5 on a 52 px lamp, top = (0.90 - 0.38)·52 ≈ 27 px. The
                // oversized rect below that level is cut to the body by clipPath, and fill 0 skips
                // this block.
                val top = (0.90f - 0.76f * fill) * h
                drawRect(
                    Brush.verticalGradient(
                        listOf(c.copy(alpha = if (lit) 0.95f else 0.5f),
                               c.copy(alpha = if (lit) 0.7f else 0.3f))),
                    topLeft = Offset(0f, top), size = Size(w, h))
            }
        }
        // The outline is drawn after the fill, so the stroke stays visible over it.
        drawPath(body, c, style = Stroke(width = 1.6f))
        // A faint vertical seam down the body centre.
        drawLine(c.copy(alpha = 0.6f), Offset(w * 0.5f, h * 0.14f), Offset(w * 0.5f, h * 0.90f), strokeWidth = 1f)
        // The hook runs from the body bottom to the lower edge of the box.
        drawLine(c, Offset(w / 2, h * 0.90f), Offset(w / 2, h), strokeWidth = 2f)
    }
}

/**
 * Left rail with one entry per section.
 * Tap switches Nav.tab; the icon + label highlight the active one.
 * The rail does not scroll.
 */
@Composable
fun SideRail() {
    // Padding is applied twice: 8 dp outside the clipped surface and 10 dp inside it. The rounded
    // background is inset from the rail's full height, and the entries are inset from the
    // background. Only the start corners are rounded.
    Column(Modifier.width(66.dp).fillMaxHeight().padding(vertical = 8.dp).clip(RoundedCornerShape(topStart = 24.dp, bottomStart = 24.dp)).background(P.surface).padding(vertical = 10.dp),
        Arrangement.spacedBy(6.dp), Alignment.CenterHorizontally) {
        sections.forEach { s ->
            val on = Nav.tab == s.id
            // Each entry is 56 dp wide inside the 66 dp rail. The accent background is clipped to
            // its 18 dp rounded shape, and padding after clickable keeps the whole pill tappable.
            Column(Modifier.width(56.dp).clip(RoundedCornerShape(18.dp)).background(if (on) P.accent else Color.Transparent).clickable { Nav.go(s.id) }.padding(vertical = 8.dp), Arrangement.Top, Alignment.CenterHorizontally) {
                SectionIcon(s, on, 22, if (on) P.onAccent else P.muted)
                Text(s.label, color = if (on) P.onAccent else P.muted, fontSize = 10.sp, maxLines = 1)
            }
        }
        // The trailing weighted spacer takes the leftover height, so the entries stay packed at
        // the top.
        Spacer(Modifier.weight(1f))
    }
}

/** Bottom nav; labels are cut to four characters. */
@Composable
fun BottomNav() {
    // navigationBarsPadding comes after background, so the surface colour extends under the system
    // navigation bar while the items sit above it.
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp)).background(P.surface).navigationBarsPadding().padding(vertical = 6.dp),
        Arrangement.SpaceEvenly, Alignment.CenterVertically) {
        sections.forEach { s ->
            val on = Nav.tab == s.id
            Column(Modifier.width(56.dp).clip(RoundedCornerShape(14.dp)).background(if (on) P.accent else Color.Transparent).clickable { Nav.go(s.id) }.padding(vertical = 8.dp), Arrangement.Center, Alignment.CenterHorizontally) {
                // Icons are 16 here, against 22 in the side rail and 20 in the arc bar.
                SectionIcon(s, on, 16, if (on) P.onAccent else P.muted)
                Text(s.label.take(4), color = if (on) P.onAccent else P.muted, fontSize = 9.sp)
            }
        }
    }
}

// ---------- chrome ----------

// Arc navigation: one icon chip and label per section, laid out along a gentle arc
@Composable
fun ArcNav() {
    // n is used below to map each index onto the arc.
    val n = sections.size
    val card = P.card
    val line = P.line
    // navigationBarsPadding comes before height, so the 92 dp content area sits above the inset
    // and the inset itself stays undrawn.
    Box(Modifier.fillMaxWidth().navigationBarsPadding().height(92.dp), contentAlignment = Alignment.TopStart) {
        // arc backdrop
        Canvas(Modifier.fillMaxWidth().height(92.dp)) {
            val p = Path().apply {
                moveTo(0f, size.height)
                lineTo(0f, size.height * 0.55f)
                // The control point at -10% of the height lifts the middle of the curve to
                // 0.5·0.55 - 0.5·0.10 = 22.5% of the height, while both ends stay at 55%.
                quadraticTo(size.width / 2, -size.height * 0.10f, size.width, size.height * 0.55f)
                lineTo(size.width, size.height)
                close()
            }
            // The same path is filled with the card colour, then outlined with line.
            drawPath(p, card)
            drawPath(p, line, style = Stroke(width = 1.2f))
        }
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 8.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start
        ) {
            sections.forEachIndexed { i, sec ->
                val label = sec.label
                val on = Nav.tab == sec.id
                // arc offset: center items sit higher, the ends drop lower
                val x = ((i + 0.5f) / n) * 2f - 1f   // -1..1
                // lift = (1 - x²)·26 dp. Five sections give 9.36, 21.84, 26, 21.84 and 9.36 dp.
                val lift = ((1f - x * x) * 26).dp     // rise toward the center
                // Top padding is 34 dp minus lift. Five sections give 24.64, 12.16, 8, 12.16 and
                // 24.64 dp.
                val dp = (34.dp - lift).coerceAtLeast(4.dp)
                // The padding comes before clickable, so the gap above each chip is not part of
                // the tap area.
                Column(
                    Modifier.weight(1f).padding(top = dp).clickable { Nav.go(sec.id) },
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top
                ) {
                    // round icon chip
                    Box(
                        Modifier.size(if (on) 46.dp else 38.dp).clip(CircleShape)
                            .background(if (on) P.accent else P.surface)
                            .border(1.dp, if (on) P.gold else line, CircleShape),
                        contentAlignment = Alignment.Center
                    ) { SectionIcon(sec, on, 20, if (on) P.onAccent else P.muted) }
                    // The active label uses accent, not onAccent, because it sits on the backdrop
                    // rather than inside the chip. The active chip is 46 dp against 38 dp, which
                    // pushes its label 8 dp lower.
                    Text(
                        label,
                        color = if (on) P.accent else P.muted,
                        fontSize = 10.sp,
                        maxLines = 1
                    )
                }
            }
        }
    }
}

/**
 * Keeps only the Prayer entries whose alertable flag is set, in declaration order. The lantern and
 * garden rows show these, while the sundial shows every entry.
 */
private fun getFive(): List<Prayer> = Prayer.entries.filter { it.alertable }
/**
 * Each call site gets its own infinite transition. It runs 0.55 to 1 linearly over 1400 ms and
 * back, a 2.8 s cycle.
 */
@Composable private fun pulse(): State<Float> =
    rememberInfiniteTransition(label = "pulse").animateFloat(
        0.55f, 1f,
        infiniteRepeatable(tween(1400, easing = LinearEasing), RepeatMode.Reverse), label = "p"
    )

// Row of hanging lanterns, one per prayer, with its name and time; tapping a lantern opens that prayer.
@Composable
fun PrayerLanterns(w: Window, times: Map<Prayer, Int>, open: (Prayer) -> Unit) {
    // today is read at composition, so the prayed checks use the date current at the last
    // recomposition.
    val today = LocalDate.now()
    // The glow value is read inside drawBehind below.
    val glow by pulse()
    val gold = P.gold; val accent = P.accent; val line = P.line
    Panel(pad = 8.dp) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            getFive().forEachIndexed { index, p ->
                val prayed = Data.prayed(today, p)
                // Only the prayer equal to w.next gets the accent highlight.
                val next = p == w.next
                Column(Modifier.weight(1f).clip(L.shape(10.dp)).clickable { open(p) },
                    horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
                    // سلك معلّق بطول متفاوت
                    Box(Modifier.width(1.5.dp).height((6 + (index % 3) * 10).dp).background(line))
                    // Colour precedence: prayed wins over next, which wins over the idle line
                    // colour. A prayed lamp is full. The next one fills to glow·0.45, about 25% to
                    // 45% as the pulse runs from 0.55 to 1.
                    Box(Modifier.size(42.dp, 52.dp).drawBehind {
                        lantern(this, if (prayed) gold else if (next) accent.copy(alpha = glow) else line,
                            lit = prayed || next,
                            fill = if (prayed) 1f else if (next) glow * 0.45f else 0f)
                    })
                    // The name is bold and accent only for the next prayer.
                    Text(p.ar, color = if (next) accent else P.ink, fontSize = 13.sp,
                        fontWeight = if (next) FontWeight.Bold else FontWeight.Normal)
                    // getValue throws NoSuchElementException if the map lacks a shown prayer.
                    Text(Alerts.timeText(times.getValue(p)), color = P.gold, fontSize = 12.sp)
                }
            }
        }
        // A fixed subtitle, centred under the row.
        Sub("\u0643\u0644 \u0635\u0644\u0627\u0629 \u062a\u0635\u0644\u0651\u064a\u0647\u0627 \u062a\u064f\u0636\u064a\u0621 \u0641\u0627\u0646\u0648\u0633\u0647\u0627",
            Modifier.padding(top = 6.dp).align(Alignment.CenterHorizontally),
            size = 11.sp)
    }
}

// Draws the day's prayer times as marks on a half-circle sundial, with a row of the times beneath it.
@Composable
fun PrayerSundial(w: Window, times: Map<Prayer, Int>, open: (Prayer) -> Unit) {
    val today = LocalDate.now()
    // now is minutes since midnight (9:30 gives 570) and is compared directly with the values in
    // times.
    val now = LocalTime.now().let { it.hour * 60 + it.minute }
    val gold = P.gold
    val accent = P.accent
    val line = P.line
    val ink = P.muted
    val sky = P.surface
    // The dial spans FAJR to ISHA. Times outside that span clamp to its ends through
    // prayerSundialFrac.
    val start = times.getValue(Prayer.FAJR)
    val end = times.getValue(Prayer.ISHA)
    Panel(pad = 12.dp) {
        Canvas(Modifier.fillMaxWidth().height(120.dp)) {
            // The largest semicircle that keeps an 18 px margin at the sides and the top. Its
            // centre sits 6 px above the bottom, so the flat side runs along the bottom edge.
            val r = kotlin.math.min(size.width / 2f - 18f, size.height - 18f)
            val c = Offset(size.width / 2f, size.height - 6f)
            // The square bounding the full circle, as drawArc needs.
            val box = Size(2f * r, 2f * r)
            val tl = Offset(c.x - r, c.y - r)
            // hour ticks
            for (h in 0..12) {
                // 13 ticks every 15 degrees from 180 (left) through 270 (top) to 360 (right).
                // Screen y grows downward, so these angles lie on the upper half.
                val a = Math.toRadians(180.0 + h * 15.0)
                drawLine(line, Offset(c.x + kotlin.math.cos(a).toFloat() * (r - 10f), c.y + kotlin.math.sin(a).toFloat() * (r - 10f)),
                    Offset(c.x + kotlin.math.cos(a).toFloat() * r, c.y + kotlin.math.sin(a).toFloat() * r), 1.5f)
            }
            // arc track + elapsed
            drawArc(line, 180f, 180f, false, tl, box, style = Stroke(5f))
            // For FAJR 300, ISHA 1200 and now 750, f = 450/900 = 0.5. Before FAJR f is 0, after
            // ISHA it is 1, and an end equal to the start divides by 1.
            val f = prayerSundialFrac(start, end, now)
            if (start <= now && now <= end)
                // Fraction f sits at angle 360 - f·180, so time runs from the right end (FAJR) to
                // the left (ISHA). The elapsed arc starts at that angle and sweeps back to 360.
                // For f = 0.25 it covers 315 to 360.
                drawArc(accent, 360f - f * 180f, f * 180f, false, tl, box, style = Stroke(5f))
            // prayer marks
            for (p in Prayer.entries) {
                // Every Prayer entry uses the same mapping, so an entry outside the FAJR–ISHA span
                // sits on the nearer end.
                val a = Math.toRadians((360f - prayerSundialFrac(start, end, times.getValue(p)) * 180f).toDouble())
                val pt = Offset(c.x + kotlin.math.cos(a).toFloat() * r, c.y + kotlin.math.sin(a).toFloat() * r)
                val done = p.alertable && Data.prayed(today, p)
                // Gold marks only alertable prayers already prayed today. Alertable marks are 8 px
                // and others 5 px, and the next prayer also gets a 13 px accent ring.
                drawCircle(if (done) gold else if (p == w.next) accent else line, if (p.alertable) 8f else 5f, pt)
                if (p == w.next) drawCircle(accent, 13f, pt, style = Stroke(2f))
            }
            // the sun / moon marker
            if (start <= now && now <= end) {
                // The sun sits 30 px inside the track, at the same angle where the elapsed arc
                // starts.
                val a = Math.toRadians((360f - f * 180f).toDouble())
                val s = Offset(c.x + kotlin.math.cos(a).toFloat() * (r - 30f), c.y + kotlin.math.sin(a).toFloat() * (r - 30f))
                drawCircle(Brush.radialGradient(listOf(gold.copy(alpha = .5f), Color.Transparent), s, 34f), 34f, s)
                drawCircle(gold, 10f, s)
            } else {
                // moon — a crescent made of two overlapping circles
                drawCircle(ink.copy(alpha = .6f), 12f, Offset(c.x, c.y - r * .45f))
                // The covering circle is painted in P.surface, not cut out, so the crescent shows
                // correctly only against a background of that colour.
                drawCircle(sky, 11f, Offset(c.x + 6f, c.y - r * .45f - 3f))
            }
            // A short upright line from the dial centre, a quarter of the radius tall.
            drawLine(line, Offset(c.x, c.y), Offset(c.x, c.y - r * .25f), 3f)
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            // The row lists every Prayer entry at equal width, including those that are not
            // alertable. Each column calls open for its prayer.
            for (p in Prayer.entries) Column(
                Modifier.weight(1f).clip(L.shape(8.dp)).clickable { open(p) }.padding(vertical = 4.dp),
                horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top,
            ) {
                Text(p.ar, color = if (p == w.next) P.accent else P.ink, fontSize = 12.sp,
                    fontWeight = if (p == w.next) FontWeight.Bold else FontWeight.Normal, maxLines = 1)
                Text(Alerts.timeText(times.getValue(p)), color = P.gold, fontSize = 11.sp, maxLines = 1)
            }
        }
    }
}

// Share of the span from start to end reached at minute m, clamped to 0..1
private fun prayerSundialFrac(start: Int, end: Int, m: Int) =
    ((m - start).toFloat() / (end - start).coerceAtLeast(1)).coerceIn(0f, 1f)

/**
 * Shows each alertable prayer as a plant in the motif read from L.motif, with its name and time
 * below and a subtitle that depends on the motif. Tapping a column calls open for that prayer.
 */
@Composable
fun PrayerGarden(w: Window, times: Map<Prayer, Int>, open: (Prayer) -> Unit) {
    val today = LocalDate.now()
    // Kept as a State and read through value inside the Canvas, so the pulse is read while
    // drawing.
    val glow = pulse()
    val motif = L.motif
    val accent = P.accent; val gold = P.gold; val line = P.line
    Panel(pad = 8.dp) {
        // Alignment.Bottom lines the columns up at their bottoms.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Bottom) {
            getFive().forEach { p ->
                val prayed = Data.prayed(today, p)
                val isNext = p == w.next
                Column(
                    Modifier.weight(1f).clip(L.shape(10.dp)).clickable { open(p) },
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // A fixed 52×72 dp canvas. plant scales every part from its size.
                    Canvas(Modifier.size(width = 52.dp, height = 72.dp)) {
                        plant(motif, prayed, isNext, glow.value, accent, gold, line)
                    }
                    Text(
                        p.ar, color = if (isNext) accent else P.ink, fontSize = 13.sp,
                        fontWeight = if (isNext) FontWeight.Bold else FontWeight.Normal
                    )
                    Text(Alerts.timeText(times.getValue(p)), color = P.gold, fontSize = 12.sp)
                }
            }
        }
        // The keys match the ones plant switches on: crystal, cactus, and anything else.
        Sub(
            when (motif) {
                "crystal" -> "كل صلاة تصلّيها تُضيء بلّورتها"
                "cactus" -> "كل صلاة تصلّيها تُزهر صبّارتها"
                else -> "كل صلاة تصلّيها تتفتّح وردتها"
            },
            Modifier.padding(top = 6.dp).align(Alignment.CenterHorizontally), 11.sp
        )
    }
}

/**
 * Draws a plant motif ("cactus", "crystal", anything else a bud) filling this scope.
 *
 * [prayed] and [next] select the state to show; [glow] is the alpha used for the [next] highlight.
 */
private fun DrawScope.plant(motif: String, prayed: Boolean, next: Boolean, glow: Float, accent: androidx.compose.ui.graphics.Color, gold: androidx.compose.ui.graphics.Color, line: androidx.compose.ui.graphics.Color) {
    val w = size.width
    val h = size.height
    // A fixed green for the cactus and the bud stem. The crystal does not use it.
    val leaf = androidx.compose.ui.graphics.Color(0xFF4E9A5A)
    // Unknown motif strings fall through to the bud.
    when (motif) {
        "cactus" -> {
            // body + two arms + soil mound + pink flower when prayed (golden center).
            drawRoundRect(color = androidx.compose.ui.graphics.Color(0xFFB0603A).copy(alpha = 0.8f), topLeft = androidx.compose.ui.geometry.Offset(w * 0.28f, h * 0.82f), size = androidx.compose.ui.geometry.Size(w * 0.44f, h * 0.18f), cornerRadius = androidx.compose.ui.geometry.CornerRadius(4f))
            // Prayed or next plants are fully opaque; the others fade to 45%.
            val c = if (prayed || next) leaf else leaf.copy(alpha = 0.45f)
            drawRoundRect(color = c, topLeft = androidx.compose.ui.geometry.Offset(w * 0.40f, h * 0.30f), size = androidx.compose.ui.geometry.Size(w * 0.20f, h * 0.54f), cornerRadius = androidx.compose.ui.geometry.CornerRadius(w * 0.10f))
            // The arms are uneven: the left spans 45–69% of the height and the right 38–60%.
            drawRoundRect(color = c, topLeft = androidx.compose.ui.geometry.Offset(w * 0.18f, h * 0.45f), size = androidx.compose.ui.geometry.Size(w * 0.14f, h * 0.24f), cornerRadius = androidx.compose.ui.geometry.CornerRadius(w * 0.07f))
            drawRoundRect(color = c, topLeft = androidx.compose.ui.geometry.Offset(w * 0.68f, h * 0.38f), size = androidx.compose.ui.geometry.Size(w * 0.14f, h * 0.22f), cornerRadius = androidx.compose.ui.geometry.CornerRadius(w * 0.07f))
            // joins the arms to the body
            drawLine(color = c, start = androidx.compose.ui.geometry.Offset(w * 0.30f, h * 0.62f), end = androidx.compose.ui.geometry.Offset(w * 0.40f, h * 0.62f), strokeWidth = w * 0.08f)
            drawLine(color = c, start = androidx.compose.ui.geometry.Offset(w * 0.60f, h * 0.55f), end = androidx.compose.ui.geometry.Offset(w * 0.70f, h * 0.55f), strokeWidth = w * 0.08f)
            if (prayed) {
                // Six petals 60 degrees apart, each centred 0.08·w from the flower centre at 27%
                // of the height, just above the body top at 30%.
                for (i in 0..5) {
                    val a = i * PI.toFloat() / 3
                    drawCircle(color = androidx.compose.ui.graphics.Color(0xFFF06A9A), radius = w * 0.07f, center = androidx.compose.ui.geometry.Offset(w * 0.5f + cos(a) * w * 0.08f, h * 0.27f + sin(a) * w * 0.08f))
                }
            }
            if (prayed) drawCircle(color = gold, radius = w * 0.05f, center = androidx.compose.ui.geometry.Offset(w * 0.5f, h * 0.27f))
            // A plant can be both prayed and next, in which case it shows the flower and the
            // pulsing ring together.
            if (next) drawCircle(color = accent.copy(alpha = glow * 0.4f), radius = w * 0.30f, center = androidx.compose.ui.geometry.Offset(w * 0.5f, h * 0.5f), style = Stroke(width = 2f))
        }
        "crystal" -> {
            // A pentagon: the apex at top centre (8%), shoulders at 36%, base at 90%.
            val shard = Path().apply {
                moveTo(w * 0.5f, h * 0.08f); lineTo(w * 0.74f, h * 0.36f); lineTo(w * 0.66f, h * 0.9f)
                lineTo(w * 0.34f, h * 0.9f); lineTo(w * 0.26f, h * 0.36f); close()
            }
            // Only a prayed crystal gets the halo and the gradient fill, drawn before the outline.
            if (prayed) {
                drawCircle(brush = androidx.compose.ui.graphics.Brush.radialGradient(listOf(accent.copy(alpha = 0.4f), androidx.compose.ui.graphics.Color.Transparent), center = androidx.compose.ui.geometry.Offset(w / 2, h / 2), radius = w), radius = w, center = androidx.compose.ui.geometry.Offset(w / 2, h / 2))
                drawPath(shard, brush = androidx.compose.ui.graphics.Brush.verticalGradient(listOf(androidx.compose.ui.graphics.Color.White.copy(alpha = 0.9f), accent.copy(alpha = 0.8f), gold.copy(alpha = 0.7f))))
            }
            // The outline colour favours next over prayed, the reverse of the lantern order.
            drawPath(shard, color = if (next) accent.copy(alpha = glow) else if (prayed) androidx.compose.ui.graphics.Color.White.copy(alpha = 0.8f) else line, style = Stroke(width = 2f))
            // A centre ridge from apex to base, white when prayed.
            drawLine(color = (if (prayed) androidx.compose.ui.graphics.Color.White else line).copy(alpha = 0.6f), start = androidx.compose.ui.geometry.Offset(w * 0.5f, h * 0.08f), end = androidx.compose.ui.geometry.Offset(w * 0.5f, h * 0.9f), strokeWidth = 1f)
        }
        else -> { // bud
            // The stem runs from the bottom up to 35% of the height, and the flower at 30% covers
            // its top.
            drawLine(color = leaf, start = androidx.compose.ui.geometry.Offset(w / 2, h), end = androidx.compose.ui.geometry.Offset(w / 2, h * 0.35f), strokeWidth = 3f)
            // Two leaf ovals: one right of the stem at 60% of the height, one left of it at 72%.
            drawOval(color = leaf, topLeft = androidx.compose.ui.geometry.Offset(w * 0.5f, h * 0.60f), size = androidx.compose.ui.geometry.Size(w * 0.3f, h * 0.1f))
            drawOval(color = leaf, topLeft = androidx.compose.ui.geometry.Offset(w * 0.2f, h * 0.72f), size = androidx.compose.ui.geometry.Size(w * 0.3f, h * 0.1f))
            val c = androidx.compose.ui.geometry.Offset(w / 2, h * 0.30f)
            if (prayed) {
                for (i in 0..5) {
                    // Petals of radius 0.14·w centred 0.13·w from the centre, 60 degrees apart, so
                    // neighbours overlap into a ring. The set is turned 0.3 rad from the cactus
                    // layout.
                    val a = i * PI.toFloat() / 3 + 0.3f
                    drawCircle(color = accent.copy(alpha = 0.85f), radius = w * 0.14f, center = androidx.compose.ui.geometry.Offset(c.x + cos(a) * w * 0.13f, c.y + sin(a) * w * 0.13f))
                }
                // A darkened disc covers the petal bases, topped by a small gold dot.
                drawCircle(color = Tints.mix(accent, androidx.compose.ui.graphics.Color.Black, 0.25f), radius = w * 0.12f, center = c)
                drawCircle(color = gold.copy(alpha = 0.8f), radius = w * 0.04f, center = c)
            } else {
                // A closed bud: two quadratics form a teardrop from 12% of the height above the
                // centre to 6% below. With control points 14% of the width to each side, the curve
                // reaches 7%.
                val d = Path().apply { moveTo(c.x, c.y - h * 0.12f); quadraticTo(c.x + w * 0.14f, c.y, c.x, c.y + h * 0.06f); quadraticTo(c.x - w * 0.14f, c.y, c.x, c.y - h * 0.12f); close() }
                // The next bud pulses with glow; the others stay at 0.8 alpha.
                drawPath(d, color = (if (next) accent else line).copy(alpha = if (next) glow else 0.8f))
            }
        }
    }
}

// ============================ عدّاد البلاطة بأشكال ============================
// يبدأ فارغاً ويتمدّد تدريجياً. عند الاكتمال يُلوَّن بالذهب.
@Composable
fun FancyCounter(style: CounterStyle, count: Int, target: Int, done: Boolean, label: String, size: Dp) {
    // Progress toward target, clamped to 0..1. 25 of 100 gives 0.25, 150 of 100 gives 1, and a
    // target of 0 or less gives 0.
    val frac = if (target > 0) (count.toFloat() / target).coerceIn(0f, 1f) else 0f
    // Fills turn gold once done is set, whatever frac is.
    val fill = if (done) P.gold else P.accent
    val line = P.line
    val gold = P.gold

    when (style) {
        CounterStyle.FLOWER -> {
            // With target 10, n is 10 and lit is count capped at 10. With target 100 (or 0), n is
            // 33 and lit is count % 33, so count 40 lights 7 rods. All 33 light only when count is
            // a positive multiple of 33 and frac has reached 1, for example count 132 of 100.
            val n = if (target in 1..33) target else 33
            // عدّاد "سرد بذكر واحد" = هدف ≤ 33: الورود تُضاء بعدد الذكر الفعلي (1–33)
            // فيعبّر شكل الوردة عن كمّ التسبيح. ذكر طويل (>33): الكمّ لا يتّسع لـ 33 ورقة،
            // فتدور الوردة مرة لكل 33 وتمتلئ عند إكمال الدورة. وعند الاكتمال (target) تتوهّج الوردة كاملةً.
            val lit = if (target in 1..33) count.coerceAtMost(n)
                      else if (count % n == 0 && count > 0 && frac >= 1f) n else count % n
            // Ring and text share one Box, so the count sits in the ring's centre.
            Box(Modifier.size(size), Alignment.Center) {
                Canvas(Modifier.size(size)) { drawCounterRing(n, gold, lit, fill, line) }
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // The font scales with size: 120 dp gives about 28.6 sp. L.body is used when
                    // L.head is null.
                    Text(count.toString(), color = if (done) P.gold else P.ink, fontSize = (size.value / 4.2f).sp,
                        fontWeight = FontWeight.Bold, fontFamily = L.head ?: L.body)
                    Sub(label, size = 11.sp)
                }
            }
        }
        CounterStyle.LANTERN -> {
            // A separate pulse drives the flame's alpha.
            val flick = pulse()
            Column(Modifier.height(size), Arrangement.Center, Alignment.CenterHorizontally) {
                // The lantern box is 50% of size wide and 62% tall.
                Box(Modifier.size(size * 0.50f, size * 0.62f).drawBehind {
                    // The lamp is lit and filled to frac once count is positive. The flame's top
                    // moves from 86% of the height at frac 0 to 51% at 0.5, and is held at 30%
                    // from frac 0.8 on.
                    lantern(this, if (count > 0) fill else line, count > 0, frac)
                    // لهب بالداخل يرتفع بالتقدّم ويومض
                    if (count > 0) drawOval(
                        color = Color(0xFFFFE08A).copy(alpha = flick.value * 0.9f),
                        topLeft = Offset(this.size.width * 0.44f, this.size.height * (0.86f - 0.70f * frac).coerceAtLeast(0.30f)),
                        size = Size(this.size.width * 0.12f, this.size.height * 0.10f))
                })
                Text(count.toString(), color = if (done) P.gold else P.ink, fontSize = (size.value / 5.0f).sp,
                    fontWeight = FontWeight.Bold, fontFamily = L.head ?: L.body)
                Sub(label, size = 11.sp)
            }
        }
        else -> {
            // Any CounterStyle other than FLOWER or LANTERN shows the moon.
            Column(Modifier.height(size), Arrangement.Center, Alignment.CenterHorizontally) {
                // The moon canvas is 55% of size.
                Canvas(Modifier.size(size * 0.55f)) { drawMoonPhase(gold, line, fill, frac) }
                Text(count.toString(), color = if (done) P.gold else P.ink, fontSize = (size.value / 5.0f).sp,
                    fontWeight = FontWeight.Bold, fontFamily = L.head ?: L.body)
                Sub(label, size = 11.sp)
            }
        }
    }
}

/** A ring of [n] rods around the center; the first [lit] rods are filled, the rest outlined. */
private fun DrawScope.drawCounterRing(
    n: Int, gold: Color, lit: Int, fill: Color, line: Color,
) {
    // r is half the smaller side, so the ring fits a non-square canvas.
    val c = center
    val r = minOf(size.width, size.height) / 2f
    for (idx in 0 until n) {
        // ang starts at -90 and rotate adds 90 back, so rod idx is turned idx·360/n degrees
        // clockwise from the top; with 33 rods that is about 10.9 degrees. Before rotation each
        // oval stands upright above the centre, from 0.98·r to 0.48·r.
        val ang = (idx * 360f / n) - 90f
        rotate(ang + 90f, c) {
            // Lit rods are counted clockwise from the top.
            drawOval(
                color = if (idx < lit) fill.copy(alpha = 0.85f) else line.copy(alpha = 0.7f),
                topLeft = Offset(c.x - r * 0.07f, c.y - r * 0.98f),
                size = Size(r * 0.14f, r * 0.5f)
            )
        }
    }
    // Drawn last, the centre disc of 0.42·r stays just inside the rods' inner ends at 0.48·r.
    drawCircle(gold.copy(alpha = 0.25f), radius = r * 0.42f, center = c)
}

/** A moon that waxes with [frac], surrounded by small stars and glowing once full. */
private fun DrawScope.drawMoonPhase(gold: Color, line: Color, fill: Color, frac: Float) {
    // The moon radius is 80% of half the smaller side, leaving room for the stars.
    val mr = minOf(size.width, size.height) / 2f * 0.80f
    val c = center
    for (k in 0 until 6) {
        // Angles step 1.1 rad from 0 to 5.5, leaving a wider gap of about 0.78 rad between the
        // last star and the first. The 1.2 and 1.15 factors place the stars outside the moon.
        val a = k * 1.1f
        drawCircle(
            gold.copy(alpha = 0.35f), radius = 2f,
            center = Offset(c.x + cos(a) * mr * 1.2f, c.y + sin(a) * mr * 1.15f)
        )
    }
    // A faint full disc shows the unlit moon.
    drawCircle(line.copy(alpha = 0.5f), radius = mr, center = c)
    val full = Path().apply { addOval(Rect(c, mr)) }
    // shifting the shadow disc left by the progress leaves the lit crescent
    val cut = Path().apply { addOval(Rect(Offset(c.x - 2f * mr * frac.coerceAtLeast(0.08f), c.y), mr)) }
    // The lit part is the full disc minus a disc shifted left by 2·mr·frac. At frac 0.5 the shift
    // is mr and leaves a right-hand crescent; at frac 1 the discs only touch, so the whole moon is
    // lit. Below 0.08, frac is treated as 0.08, so a sliver always shows.
    val lit = Path().apply { op(full, cut, PathOperation.Difference) }
    drawPath(
        lit,
        Brush.radialGradient(
            listOf(Color(0xFFFFF4C8), fill), center = c, radius = mr * 1.2f
        )
    )
    // The outer halo appears only when frac reaches 1.
    if (frac >= 1f) {
        drawCircle(
            Brush.radialGradient(
                listOf(fill.copy(alpha = 0.35f), Color.Transparent),
                center = c, radius = mr * 1.6f
            ), radius = mr * 1.6f, center = c
        )
    }
}
