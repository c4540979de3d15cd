/*
 * Draws cartoon animals as vector shapes on a Compose Canvas in a 100×100 logical space, where u
 * is pixels per logical unit. rememberPetClock provides a millisecond getter that callers can use
 * to animate a Pose. PetSprite reads the pose at draw time and calls drawPet, which draws the
 * ground shadow and nests facing, squash and tilt transforms plus a vertical lift before handing
 * off to a per-species painter. The painters build smooth closed outlines with blob and open
 * strokes with curve, and draw them through shape, tint, stroke and band. Those four read the
 * file-level lineMode, which drawPet sets on entry and clears on exit, to switch between colored
 * fills and an ink-on-paper outline style.
 */
package com.privaria.app

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import kotlinx.coroutines.delay
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/**
 * One full turn in radians, so sin(x * TAU) completes one cycle per 1.0 of x; walk phases below
 * therefore repeat every unit of p.walk.
 */
private const val TAU = 6.2831855f

// 单线模式：drawPet 期间由各基元读取，结束后清空
private var lineMode: PetLine? = null

/**
 * Returns a getter rather than a value, so state is read only where the getter is invoked;
 * LaunchedEffect restarts when gentle changes, cancelling the previous loop.
 */
@Composable
fun rememberPetClock(gentle: Boolean = false): () -> Long {
    val now = remember { mutableLongStateOf(0L) }
    LaunchedEffect(gentle) {
        if (gentle) { // 节能动荧屏：降到 ~12fps，同样在动，只更省电
            // Gentle mode stores wall-clock time every 85 ms, roughly 12 updates per second.
            while (true) { now.longValue = System.currentTimeMillis(); delay(85) }
        } else {
            // withFrameMillis suspends until the next frame, so this branch updates once per
            // rendered frame.
            while (true) { withFrameMillis { now.longValue = it } }
        }
    }
    return { now.longValue }
}

/**
 * pose is a lambda invoked inside the draw block, so pose state read there is read during drawing;
 * a null line selects full-color drawing.
 */
@Composable
fun PetSprite(species: Species, pose: () -> Pose, modifier: Modifier, line: PetLine? = null) {
    Canvas(modifier) { drawPet(species, pose(), line) }
}

// ===================== 矢量动物渲染引擎 =====================
// 逻辑坐标 100×100（u = 每单位像素），绘制层只读 pose。

private fun colorOf(hex: Long): Color = Color(hex)

/**
 * Order matters: lineMode is set first because every primitive reads it, and hearts and zzz are
 * drawn after the transform blocks close, so they are neither mirrored, squashed, tilted nor
 * lifted.
 */
fun DrawScope.drawPet(s: Species, p: Pose, line: PetLine? = null) {
    lineMode = line
    // Uses the shorter side so the figure fits a non-square canvas; for example, a 300×200 px
    // canvas gives u = 2.
    val u = size.minDimension / 100f
    // A NaN face falls back to the left flag (-1 or 1); otherwise face is used as given, including
    // fractional values partway through a turn.
    val face = if (p.face.isNaN()) (if (p.left) -1f else 1f) else p.face
    val breathe = sin(p.t * 2.1f)                    // 待机呼吸（~0.33Hz）
    val stride = p.speed.coerceIn(0f, 1f)             // 步幅渐强渐弱
    // Rabbits use walk*π, so |sin| peaks once per unit of walk (one hop); other species use
    // walk*TAU, which peaks twice per unit, once per step. At walk 0.25 the rabbit value is about
    // 0.71 and the others are 1.
    val stepAmp = if (s == Species.RABBIT)
        kotlin.math.abs(sin(p.walk * PI.toFloat())) else kotlin.math.abs(sin(p.walk * TAU))
    // Bob height is at most 10 units for rabbits and 1.8 for others, scaled by stride, so a pet
    // with speed 0 does not bob.
    val hopLift = stepAmp * (if (s == Species.RABBIT) 10f else 1.8f) * stride
    val lift = p.hop * 16f + hopLift                 // hop：跳起高度
    // Shadow scale: lift 0 gives 1, lift 16 or more gives 0.55, and lift 8 gives 1 - 0.5*0.45 =
    // 0.775.
    val sh = 1f - (lift / 16f).coerceIn(0f, 1f) * 0.45f
    // 触地阴影（随离地高度收缩淡出）
    val sc = line?.ink ?: Color.Black
    // In line mode the alpha is a fixed 0.14 in ink; otherwise black at 0.12*sh fades with height.
    // The oval is centered on x = 50 with width 42*sh, sitting at y = 93 under the feet.
    drawOval(sc.copy(alpha = if (line != null) 0.14f else 0.12f * sh),
        topLeft = Offset((50 - 21 * sh) * u, 93 * u), size = Size(42 * sh * u, 4.6f * u))

    // Maps |face| from 0..1 onto 0.15..1, so the body narrows during a turn but never reaches zero
    // width; face 0.5 gives 0.575. The sign of face then mirrors the figure about the center, and
    // coerceIn caps |face| > 1 at full width.
    val sx = abs(face) * 0.85f + 0.15f
    val pivot = Offset(50 * u, 50 * u)
    withTransform({ scale(sx.coerceIn(0.15f, 1f) * (if (face < 0f) -1f else 1f), 1f, pivot) }) {
        // 压扁/拉伸以底为轴：同时叠待机呼吸（轻微）与落地回弹
        val sqA = p.squash.coerceIn(-1f, 1f)
        val sqX = 1f + sqA * 0.10f
        val sqY = 1f - sqA * 0.14f + breathe * 0.012f
        val pivG = Offset(50 * u, 93 * u)
        withTransform({ scale(sqX, sqY, pivG) }) {
            // 企鹅式摇摆：步频轴向摆幅（仅 PENGUIN）
            val pengSway = if (s == Species.PENGUIN) sin(p.walk * TAU) * 8f * stride else 0f
            val totalTilt = p.tilt + pengSway + p.lean
            // Rotating about a point at the feet keeps them planted while the upper body leans by
            // tilt + sway + lean degrees.
            val pivB = Offset(50 * u, 92 * u)              // 倾斜以脚为轴 → 两脚站稳
            withTransform({ rotate(totalTilt, pivB) }) {
                // The translate is innermost, so the lift runs along the tilted body axis.
                val cy = -lift * u
                translate(0f, cy) {
                    // Seven species have their own painter; all others reuse sheep or swallow, and
                    // the else branch sends any further Species value to sheep.
                    when (s) {
                        Species.CAT -> cat(u, p, stride)
                        Species.PENGUIN -> penguin(u, p, stride)
                        Species.ALBATROSS -> albatross(u, p, stride)
                        Species.SWALLOW -> swallow(u, p, stride)
                        Species.RABBIT -> rabbit(u, p, stride)
                        Species.SHEEP -> sheep(u, p, stride)
                        Species.CHICKEN -> chicken(u, p, stride)
                        Species.COW, Species.ELEPHANT, Species.GIRAFFE -> sheep(u, p, stride)
                        Species.BIRD -> swallow(u, p, stride)
                        Species.FOX -> sheep(u, p, stride)
                        Species.BEAR, Species.PANDA, Species.TURTLE -> sheep(u, p, stride)
                        Species.OWL, Species.PHOENIX, Species.GRIFFIN -> swallow(u, p, stride)
                        else -> sheep(u, p, stride)
                    }
                }
            }
        }
    }
    // Hearts need happy and awake, and sleep draws zzz instead, so the two overlays never appear
    // together.
    if (p.happy && !p.sleep) hearts(u, p.t)
    if (p.sleep) zzz(u, p.t)
    lineMode = null
}

// ===== 基元：不规则圆角剪影（周期 Catmull-Rom，坐标单位=百分比）=====
private fun Pt(xy: FloatArray, n: Int, u: Float, i: Int): Pair<Float, Float> {
    // Wraps the index modulo n, negatives included, so blob can read neighbors i-1 and i+2 around
    // the loop; with n = 5, i = -1 gives 4 and i = 6 gives 1. Coordinates are scaled by u into
    // pixels.
    val j = ((i % n) + n) % n
    return xy[j * 2] * u to xy[j * 2 + 1] * u
}

/**
 * Builds a closed uniform Catmull-Rom spline through every x,y pair, converted to cubic Béziers
 * with control points p1 + (p2 - pm)/6 and p2 - (p3 - p1)/6. The curve passes through each listed
 * point, and the last segment returns to point 0. An odd trailing value is ignored, and at least
 * one pair is required because point 0 is read and n divides the index.
 */
private fun blob(u: Float, vararg xy: Float): Path {
    val n = xy.size / 2
    val path = Path()
    val p0 = Pt(xy, n, u, 0); path.moveTo(p0.first, p0.second)
    for (i in 0 until n) {
        val pm = Pt(xy, n, u, i - 1); val p1 = Pt(xy, n, u, i)
        val p2 = Pt(xy, n, u, i + 1); val p3 = Pt(xy, n, u, i + 2)
        path.cubicTo(p1.first + (p2.first - pm.first) / 6f, p1.second + (p2.second - pm.second) / 6f,
            p2.first - (p3.first - p1.first) / 6f, p2.second - (p3.second - p1.second) / 6f,
            p2.first, p2.second)
    }
    path.close()
    return path
}

// ===== 基元：开链 Catmull-Rom 曲线（非闭合）=====
private fun CPt(xy: FloatArray, n: Int, u: Float, i: Int): Pair<Float, Float> {
    // Clamps instead of wrapping, so each end uses itself as its missing neighbor and the open
    // curve starts and ends exactly on the first and last points.
    val j = i.coerceIn(0, n - 1)
    return xy[j * 2] * u to xy[j * 2 + 1] * u
}

/**
 * Draws n-1 segments and never closes the path; a single pair yields only a moveTo.
 */
private fun curve(u: Float, vararg xy: Float): Path {
    val n = xy.size / 2
    val path = Path()
    val p0 = CPt(xy, n, u, 0); path.moveTo(p0.first, p0.second)
    for (i in 0 until n - 1) {
        val pm = CPt(xy, n, u, i - 1); val p1 = CPt(xy, n, u, i)
        val p2 = CPt(xy, n, u, i + 1); val p3 = CPt(xy, n, u, i + 2)
        path.cubicTo(p1.first + (p2.first - pm.first) / 6f, p1.second + (p2.second - pm.second) / 6f,
            p2.first - (p3.first - p1.first) / 6f, p2.second - (p3.second - p1.second) / 6f,
            p2.first, p2.second)
    }
    return path
}

// ===== 基元：蓬松云团（羊毛用）=====
private fun cloud(u: Float, cx: Float, cy: Float, rx: Float, ry: Float, bumps: Int,
          depth: Float, phase: Float = 0f): Path {
    // Places 2*bumps points around an ellipse, with even-indexed points pushed out by (1 + depth),
    // so blob smooths them into bumps. With bumps = 7 there are 14 points about 25.7° apart;
    // phase, in radians, rotates the whole bump pattern.
    val pts = FloatArray(bumps * 2 * 2)
    for (i in 0 until bumps * 2) {
        val ang = i * TAU / (bumps * 2) + phase
        val bump = if (i % 2 == 0) 1f + depth else 1f          // 偶数拔高出"团"
        pts[i * 2] = cx + cos(ang) * rx * bump
        pts[i * 2 + 1] = cy + sin(ang) * ry * bump
    }
    return blob(u, *pts)
}

// 填充：single-line 模式下画纸色底 + 细线轮廓
private fun DrawScope.shape(path: Path, col: Color, u: Float) {
    // In line mode the path is filled with paper and then outlined in ink, so each later shape
    // covers the outlines beneath it like a paper cutout; the outline width is lm.width*0.55
    // logical units.
    val lm = lineMode
    if (lm == null) drawPath(path, col)
    else {
        drawPath(path, lm.paper)
        drawPath(path, lm.ink, style = Stroke(width = lm.width * u * 0.55f,
            cap = StrokeCap.Round, join = StrokeJoin.Round))
    }
}

// 仅装饰色块：single-line 下不画
private fun DrawScope.tint(path: Path, col: Color) {
    // Purely decorative color patches are skipped entirely in line mode.
    if (lineMode == null) drawPath(path, col)
}

// 细笔线（单线模式下用墨线、统一线宽）
private fun DrawScope.stroke(path: Path, col: Color, w: Float, u: Float) {
    // In line mode col and w are ignored in favor of ink at the shared width, so all thin lines
    // match.
    val lm = lineMode
    drawPath(path, lm?.ink ?: col,
        style = Stroke(width = (if (lm != null) lm.width * 0.55f else w) * u,
            cap = StrokeCap.Round, join = StrokeJoin.Round))
}

// 带状描边：single-line = 墨色宽笔内衬纸色
private fun DrawScope.band(path: Path, col: Color, w: Float, u: Float) {
    // In line mode a wide ink stroke is drawn and then a narrower paper stroke on top, leaving two
    // ink edges. The inner width is w - 1.1*lm.width, never below 0.5; for example, w = 3.6 and
    // width 1 leave 2.5, so each edge is 0.55 wide.
    val lm = lineMode
    if (lm == null) drawPath(path, col, style = Stroke(width = w * u, cap = StrokeCap.Round,
        join = StrokeJoin.Round))
    else {
        drawPath(path, lm.ink, style = Stroke(width = w * u, cap = StrokeCap.Round,
            join = StrokeJoin.Round))
        drawPath(path, lm.paper, style = Stroke(width = (w - lm.width * 1.1f).coerceAtLeast(0.5f) * u,
            cap = StrokeCap.Round, join = StrokeJoin.Round))
    }
}

// 带锥度的肢体：x,y=顶端锚点（逻辑坐标），len=向下长度，w=宽，deg=绕顶端摆动
private fun DrawScope.limb(u: Float, x: Float, y: Float, len: Float, w: Float, deg: Float, col: Color) {
    // The tapered outline is built hanging straight down from the anchor (x, y), and its tip
    // bulges wp*0.5 past len. The whole shape is then rotated by deg about the anchor, so positive
    // deg swings the lower end toward smaller x in the canvas's y-down space.
    val pivot = Offset(x * u, y * u)
    withTransform({ rotate(deg, pivot) }) {
        val wp = w / 2
        val p = blob(u,
            x - wp, y,
            x - wp * 0.9f, y + len * 0.55f,
            x - wp * 0.7f, y + len,            // 略内收的爪尖
            x, y + len + wp * 0.5f,            // 珠圆爪端
            x + wp * 0.9f, y + len,
            x + wp, y + len * 0.5f,
            x + wp, y)
        shape(p, col, u)                     // 肢体：单线模式填底+墨线
    }
}

// ===== 表情原语 =====
private fun DrawScope.eye(u: Float, cx: Float, cy: Float, r: Float, closed: Boolean, ink: Color = colorOf(0xFF2B2B2B)) {
    // A closed eye is an open curve whose midpoint sits 0.8r lower, forming a downward bow. An
    // open eye is an oval 1.7r wide and 2r tall centered on cx, with a highlight of radius 0.32r
    // up and to the right; in line mode ink and paper replace both colors.
    val ic = lineMode?.ink ?: ink
    if (closed) {
        drawPath(curve(u, cx - r * 1.1f, cy, cx, cy + r * 0.8f, cx + r * 1.1f, cy),   // 闭眼弧线
            ic, style = Stroke(width = 0.55f * r * u, cap = StrokeCap.Round))
    } else {
        drawOval(ic, topLeft = Offset((cx - r * 0.85f) * u, (cy - r) * u),
            size = Size(1.7f * r * u, 2.0f * r * u))
        drawCircle(lineMode?.paper ?: Color.White, 0.32f * r * u, Offset((cx + r * 0.3f) * u, (cy - r * 0.4f) * u))
    }
}

private fun DrawScope.cheek(u: Float, cx: Float, cy: Float, on: Boolean) {
    // Draws nothing unless on; otherwise a 6×3.2 oval centered on (cx, cy), in faint ink in line
    // mode.
    if (!on) return
    drawOval((lineMode?.ink ?: colorOf(0xFFFF8FA3)).copy(alpha = if (lineMode != null) 0.22f else 0.5f),
        topLeft = Offset((cx - 3f) * u, (cy - 1.6f) * u),
        size = Size(6f * u, 3.2f * u))
}

// 爱心飘升
private fun DrawScope.hearts(u: Float, t: Float) {
    // k runs from 0 to 1 every 2 time units. The first heart rises 12 units from y = 20 while its
    // alpha sin(kπ) fades in and out, and the second runs half a cycle behind. At t = 1 the first
    // is at y = 14 with alpha 1 and the second has alpha 0.
    val k = (t * 0.5f) % 1f
    val hx = 76f + sin(t * 3f) * 1.5f
    heart(u, hx, 20f - k * 12f, 4f, (lineMode?.ink ?: colorOf(0xFFFF5C7A)).copy(alpha = sin(k * PI.toFloat()).coerceIn(0f, 1f)))
    val k2 = (t * 0.5f + 0.5f) % 1f
    val h2x = 86f + sin(t * 2.6f) * 1.2f
    heart(u, h2x, 26f - k2 * 10f, 2.8f, (lineMode?.ink ?: colorOf(0xFFFF8FA3)).copy(alpha = (sin(k2 * PI.toFloat()) * 0.8f).coerceIn(0f, 1f)))
}

private fun DrawScope.heart(u: Float, cx: Float, cy: Float, r: Float, col: Color) {
    // Eight points: a notch at cy - 0.35r between two lobes at cy - 0.95r, and the tip at cy +
    // 1.1r.
    val p = blob(u,
        cx, cy - r * 0.35f,
        cx + r * 0.55f, cy - r * 0.95f,
        cx + r * 1.05f, cy - r * 0.35f,
        cx + r * 0.6f, cy + r * 0.5f,
        cx, cy + r * 1.1f,
        cx - r * 0.6f, cy + r * 0.5f,
        cx - r * 1.05f, cy - r * 0.35f,
        cx - r * 0.55f, cy - r * 0.95f)
    drawPath(p, col)
}

private fun DrawScope.zzz(u: Float, t: Float) {
    // One cycle lasts 2.5 time units, during which the glyph drifts 10 right and 14 up and grows
    // from 4.5 to 7.5 units. The four-point open curve traces a single Z with a fixed 1.4-unit
    // stroke, whatever the lineMode width.
    val k = (t * 0.4f) % 1f
    val c = (lineMode?.ink ?: colorOf(0xFF8FA3B8)).copy(alpha = sin(k * PI.toFloat()).coerceIn(0f, 1f))
    val ox = 72f + k * 10f + sin(t * 2f) * 1.5f
    val oy = 24f - k * 14f
    val s = 4.5f + k * 3f
    drawPath(curve(u, ox, oy, ox + s, oy + 0.2f, ox + 0.3f, oy + s, ox + s, oy + s), c,
        style = Stroke(width = 1.4f * u, cap = StrokeCap.Round, join = StrokeJoin.Round))
}

// —— 毛线球 ——
// spin = 自转角（弧度）。
fun DrawScope.drawYarn(cx: Float, cy: Float, r: Float, spin: Float, line: PetLine?) {
    // Coordinates and r are in pixels, not logical units; line is read from the parameter rather
    // than from lineMode.
    val ink = line?.ink ?: colorOf(0xFFE57373)
    val fill = line?.paper ?: colorOf(0xFFF4A7A7)
    drawCircle(fill, r, Offset(cx, cy))
    // 57.3 is about 180/π, which converts spin from radians to the degrees rotate expects.
    val deg = spin * 57.3f
    withTransform({ rotate(deg, Offset(cx, cy)) }) {
        // Each step of k shifts the arc's start angle by 25° and moves and narrows its box by
        // 0.18r and 0.36r, giving three staggered strands.
        for (k in -1..1) {                    // 3 层弧线 = 卷起来的线头
            drawArc(ink.copy(alpha = if (line != null) 1f else 0.85f), 200f + k * 25f, 140f, false,
                Offset(cx - r * (0.75f - k * 0.18f), cy - r * 0.8f),
                Size(r * (1.5f - k * 0.36f), r * 1.6f),
                style = Stroke(width = r * 0.12f, cap = StrokeCap.Round))
        }
    }
    // The outline is drawn last so it covers the arc ends at the rim.
    drawCircle(ink, r, Offset(cx, cy), style = Stroke(width = r * 0.14f))
}

// ===================== 猫 =====================
private fun DrawScope.cat(u: Float, p: Pose, k: Float) {
    // Drawn facing right, with the head toward larger x; drawPet's mirror handles facing left.
    // Each later shape covers earlier ones, so the order is tail, back legs, body, belly, front
    // legs, then head.
    val fur = colorOf(0xFFF2A65A); val furHi = colorOf(0xFFDB8A3C); val under = colorOf(0xFFFCE0BC)
    // 后腿（对角步态）
    fun leg(lx: Float, off: Float) {
        // Back leg at 38 uses offset 0.5, like the front leg at 66, and back leg 62 shares phase 0
        // with front leg 34, giving a diagonal gait that swings up to ±22° at full stride.
        val phase = (p.walk + off) * TAU
        limb(u, lx, 76f, 14f, 6.5f, (sin(phase) * 22f) * k, furHi)
    }
    // 尾巴：慢摆 + 随 lean 偏
    val tw = sin(p.t * 1.3f) * 5f - p.lean * 0.6f
    // The sway value tw is ±5 with a period of about 4.8 time units and shifts 0.6 against each
    // unit of lean; points farther down the tail are scaled more, so the tip moves most.
    stroke(curve(u, 30f, 72f, 21f, 70f + tw * 0.2f, 15f + tw * 0.3f, 60f, 17f + tw, 49f, 23f + tw * 1.2f, 45f),
        fur, 6.5f, u)
    // 腿在身后
    leg(38f, 0.5f); leg(62f, 0.0f)
    // 躯干
    shape(blob(u, 29f, 72f, 33f, 63f, 44f, 59f, 58f, 59f, 68f, 63f, 71f, 72f, 66f, 80f, 52f, 83f, 38f, 82f, 30f, 78f), fur, u)
    tint(blob(u, 42f, 76f, 52f, 71f, 63f, 73f, 60f, 80f, 48f, 81f), under)                  // 浅色腹
    // 前爪（paw 抬起）
    limb(u, 34f, 77f, 14f, 6.8f, (sin((p.walk) * TAU) * 22f) * k, fur)
    // Each unit of paw adds -70°, which swings the right front foot forward toward larger x.
    limb(u, 66f, 77f, 14f, 6.8f, (sin((p.walk + 0.5f) * TAU) * 22f) * k + p.paw * -70f, fur)
    // 脑袋：随 look 转动
    withTransform({ rotate(p.look * 10f, Offset(66f * u, 60f * u)) }) {
        // The head block rotates ±10° per unit of look about the neck at (66, 60); headW twitches
        // the ear tips by up to 1.2 units.
        val headW = sin(p.t * 0.9f) * 1.2f                                          // 耳尖微抖
        val head = blob(u, 56f, 56f, 55.5f, 46f, 57f + headW * 0.3f, 33f + headW, 63f, 40f, 70f, 38.5f, 77f, 40f, 82.5f - headW * 0.3f, 33f - headW * 0.5f, 84f, 46f, 84f, 55f, 78f, 62f, 70f, 64.5f, 61f, 62f)
        shape(head, fur, u)
        // 内耳
        tint(blob(u, 58.2f, 41f, 58.8f, 36.5f, 62f, 40.5f), colorOf(0xFFFFB3C1))
        tint(blob(u, 77.5f, 40.5f, 81f, 36f, 81.5f, 41.5f), colorOf(0xFFFFB3C1))
        // 口鼻浅色
        tint(blob(u, 63f, 57f, 70f, 54f, 78f, 57f, 76f, 62.5f, 70f, 63.5f, 64f, 62f), under)
        // Blink and sleep both close the eyes.
        val closed = p.blink || p.sleep
        eye(u, 65f, 50f, 2.5f, closed)
        eye(u, 75.5f, 50f, 2.5f, closed)
        shape(blob(u, 69f, 55f, 72.5f, 55f, 70.8f, 57.4f), colorOf(0xFFFF8FA3), u)  // 小 ▽ 鼻
        stroke(curve(u, 68.5f, 59f, 70.8f, 60.3f, 73f, 59f), colorOf(0xFF8A5A2B), 0.9f, u)  // 小 ω
        // 胡须（外露半边）
        stroke(curve(u, 76f, 57.5f, 82f, 56f, 88f, 56.5f), colorOf(0xFFB0773D), 0.6f, u)
        stroke(curve(u, 76f, 59.5f, 82f, 60f, 87.5f, 61.5f), colorOf(0xFFB0773D), 0.6f, u)
        cheek(u, 63f, 56.5f, p.happy)
        cheek(u, 79f, 56.5f, p.happy)
    }
}

// ===================== 企鹅 =====================
private fun DrawScope.penguin(u: Float, p: Pose, k: Float) {
    // Drawn front-on and mirror-symmetric about x = 50; the feet come first so the body covers
    // their back edges.
    val black = colorOf(0xFF2B3A42); val white = colorOf(0xFFF7F8F8); val orange = colorOf(0xFFFFA94D)
    // 脚（随步伐前后交替）
    val fw = sin(p.walk * TAU) * 3f * k
    shape(blob(u, 38f + fw, 90f, 44f + fw, 88f, 50f + fw, 90.5f, 44f + fw, 92.5f), orange, u)
    shape(blob(u, 52f - fw, 90f, 58f - fw, 88f, 64f - fw, 90.5f, 58f - fw, 92.5f), orange, u)
    // 身体：纺锤（腹大）
    val body = blob(u, 50f, 25f, 62f, 29f, 70f, 42f, 72.5f, 60f, 69f, 78f, 59f, 89f, 41f, 89f, 31f, 78f, 27.5f, 60f, 30f, 42f, 38f, 29f)
    shape(body, black, u)
    // 翅膀：扑腾 + 步伐 + 待机微动
    val flap = p.flap * 50f + 14f + sin(p.walk * TAU) * 6f * k + sin(p.t * 1.7f) * 2f
    withTransform({ rotate(flap, Offset(30f * u, 50f * u)) }) {
        shape(blob(u, 30f, 48f, 26f, 58f, 25f, 70f, 28f, 76f, 31.5f, 66f, 32.5f, 54f), black, u)
    }
    withTransform({ rotate(-flap, Offset(70f * u, 50f * u)) }) {
        shape(blob(u, 70f, 48f, 74f, 58f, 75f, 70f, 72f, 76f, 68.5f, 66f, 67.5f, 54f), black, u)
    }
    // 白腹
    shape(blob(u, 50f, 42f, 59f, 47f, 63f, 61f, 60f, 77f, 50f, 84f, 40f, 77f, 37f, 61f, 41f, 47f), white, u)
    // 头
    withTransform({ rotate(p.look * 8f, Offset(50f * u, 45f * u)) }) {
        // White face disk on the black body; the eyes, beak and cheeks inside it turn with look at
        // 8° per unit.
        shape(blob(u, 50f, 33.5f, 57f, 31.5f, 62f, 37f, 59f, 44f, 50f, 46f, 41f, 44f, 38f, 37f, 43f, 31.5f), white, u)
        val closed = p.blink || p.sleep
        eye(u, 45.5f, 38.5f, 2.3f, closed)
        eye(u, 54.5f, 38.5f, 2.3f, closed)
        shape(blob(u, 47f, 43f, 50f, 41.8f, 53f, 43f, 50f, 47.5f), orange, u)   // 扁橙嘴
        cheek(u, 42f, 44f, p.happy)
        cheek(u, 58f, 44f, p.happy)
    }
}

// ===================== 信天翁 =====================
private fun DrawScope.albatross(u: Float, p: Pose, k: Float) {
    // Drawn facing right; the long beak reaches x = 97, close to the canvas edge.
    val white = colorOf(0xFFFBFBFA); val wing = colorOf(0xFF4E555E); val beak = colorOf(0xFFF4C977)
    val leg = colorOf(0xFFE8BBAA)
    // Legs use offsets 0.5 and 0, so they alternate and swing up to ±18° at full stride.
    fun foot(lx: Float, off: Float) { limb(u, lx, 74f, 17f, 3.2f, (sin((p.walk + off) * TAU) * 18f) * k, leg) }
    foot(46f, 0.5f); foot(54f, 0.0f)
    // 尾羽
    shape(blob(u, 19f, 63f, 30f, 59f, 30f, 66f), wing, u)
    // 身体
    shape(blob(u, 24f, 64f, 34f, 57f, 52f, 56f, 64f, 59f, 70f, 66f, 64f, 75f, 46f, 78f, 31f, 73f), white, u)
    // 翅：随 flap 扑腾
    run {
        // The wing rotates -48° per unit of flap plus ±2° of idle drift about (58, 60).
        val drop = -p.flap * 48f - sin(p.t * 1.1f) * 2f
        withTransform({ rotate(drop, Offset(58f * u, 60f * u)) }) {
            shape(blob(u, 26f, 63f, 40f, 57f, 58f, 56.5f, 66f, 59f, 60f, 64f, 44f, 67f, 31f, 67f), wing, u)
        }
    }
    // 头：随 look 转动
    withTransform({ rotate(p.look * 10f, Offset(66f * u, 58f * u)) }) {
        // 头颈
        shape(blob(u, 62f, 61f, 63f, 50f, 67f, 41f, 75f, 37.5f, 82f, 41f, 82.5f, 48f, 77f, 53f, 70f, 60f), white, u)
        // 眉
        stroke(curve(u, 71f, 40.5f, 75f, 39f, 79.5f, 41f), colorOf(0xFF9AA0A6), 1.2f, u)
        val closed = p.blink || p.sleep
        eye(u, 76f, 43.5f, 1.9f, closed)
        // 长嘴
        val bk = blob(u, 81f, 42.5f, 89f, 43f, 96f, 45f, 97f, 48f, 90f, 48.5f, 81.5f, 48.5f)
        shape(bk, beak, u)
        cheek(u, 74f, 49f, p.happy)
    }
}

// ===================== 燕子 =====================
private fun DrawScope.swallow(u: Float, p: Pose, k: Float) {
    // Drawn facing right, with a forked tail made of two bands.
    val navy = colorOf(0xFF22407A); val red = colorOf(0xFFE56B45); val cream = colorOf(0xFFF8EEDF)
    fun foot(lx: Float, off: Float) { limb(u, lx, 70f, 21f, 2.4f, (sin((p.walk + off) * TAU) * 15f) * k, colorOf(0xFF4A4A4A)) }
    foot(50f, 0.5f); foot(56f, 0.0f)
    // 分叉尾（轻摆）
    val tw = sin(p.t * 1.5f) * 2f
    // The top tip moves by +tw and the bottom by -tw, so the fork opens and closes by up to 2
    // units rather than swaying as one piece.
    band(curve(u, 33f, 65f, 21f, 61f + tw * 0.3f, 7f, 54f + tw), navy, 3.6f, u)
    band(curve(u, 33f, 67f, 22f, 70f - tw * 0.3f, 8f, 76f - tw), navy, 3.6f, u)
    // 身体：流线纺锤
    shape(blob(u, 28f, 65f, 40f, 58f, 54f, 55f, 60f, 47f, 68f, 43.5f, 75f, 47f, 75.5f, 55f, 70f, 62f, 58f, 70f, 43f, 72f, 31f, 69f), navy, u)
    // 浅色胸腹 + 红喉
    tint(blob(u, 46f, 66f, 58f, 63f, 68f, 61f, 62f, 68.5f, 50f, 70.5f), cream)
    tint(blob(u, 66f, 56f, 72f, 54.5f, 73f, 59f, 68.5f, 61.5f), red)
    // 羽翼
    run {
        // The wing rotates -55° per unit of flap plus ±2° of idle drift.
        val drop = -p.flap * 55f - sin(p.t * 1.2f) * 2f
        withTransform({ rotate(drop, Offset(58f * u, 57f * u)) }) {
            shape(blob(u, 62f, 56f, 48f, 56.5f, 30f, 59.5f, 20f, 62f, 34f, 64f, 52f, 63f), colorOf(0xFF1A3466), u)
        }
    }
    eye(u, 68.5f, 49.5f, 1.9f, p.blink || p.sleep)
    // 喙
    shape(blob(u, 75f, 50f, 80f, 51.5f, 75.5f, 53f), colorOf(0xFF2B2B2B), u)
    cheek(u, 66f, 55f, p.happy)
}

// ===================== 兔子 =====================
private fun DrawScope.rabbit(u: Float, p: Pose, k: Float) {
    // Hind kick and front paw share one walk*π phase without alternating, matching drawPet's
    // once-per-cycle rabbit hop.
    val fur = colorOf(0xFFEEE5D8); val furHi = colorOf(0xFFDCCDB9); val pink = colorOf(0xFFFFB8C6)
    // 尾巴 + 后腿（绕大腿根 (38,82) 蹬腿）
    fun bigFoot(cx: Float, side: Float) {
        // Up to 30° at full stride, with the sign flipped by side; sin(walk*π) turns negative for
        // walk between 1 and 2, reversing the kick.
        val kick = sin(p.walk * PI.toFloat()) * 30f * k * side
        shape(blob(u, cx, 72f, cx + 4f, 66f, cx + 10f, 68f, cx + 9f, 75f, cx + 3f, 77f), Color.White, u)
        // cx positions only the round tail; the hind foot is always drawn about the thigh pivot
        // (38, 82).
        withTransform({ rotate(-kick, Offset(38f * u, 82f * u)) }) {
            shape(blob(u, 30f, 86f, 38f, 82f, 50f, 85f, 52f, 90f, 38f, 91f), furHi, u)
        }
    }
    bigFoot(22f, 1f)
    shape(blob(u, 28f, 76f, 33f, 65f, 46f, 60f, 60f, 63f, 66f, 72f, 61f, 82f, 46f, 86f, 33f, 84f), fur, u)
    // 前腿（短）
    fun pawL(px: Float) {
        val kick = sin(p.walk * PI.toFloat()) * 30f * k
        // The front paw swings half the kick angle about (58, 80).
        withTransform({ rotate(kick * 0.5f, Offset(58f * u, 80f * u)) }) {
            shape(blob(u, px, 82f, px + 6f, 80f, px + 10f, 88f, px + 3f, 90f), fur, u)
        }
    }
    pawL(54f)
    // 脑袋 + 两耳
    withTransform({ rotate(p.look * 10f, Offset(66f * u, 58f * u)) }) {
        // 双耳：摆动，跳起时后倒
        val hop2 = if (p.hop > 0.1f) p.hop * -10f else 0f
        // Ears sweep back by 10° per unit of hop only above hop 0.1, so small hops leave them
        // alone. They also sway ±4° and shift 0.8° against each unit of lean.
        val lean = sin(p.t * 1.1f) * 4f - p.lean * 0.8f + hop2
        // The left ear is offset -10° and the right ear +8° with 0.7 of the sway, so they splay
        // apart and don't move in lockstep.
        withTransform({ rotate(lean + -10f, Offset(62f * u, 47f * u)) }) {
            shape(blob(u, 59f, 47f, 56.5f, 33f, 58f, 19f, 62f, 15f, 65.5f, 21f, 65.5f, 34f, 64f, 47f), fur, u)
            tint(blob(u, 60.3f, 43f, 59f, 30f, 61.5f, 20f, 63.5f, 30f, 62.6f, 43f), pink)
        }
        withTransform({ rotate(lean * 0.7f + 8f, Offset(70f * u, 47f * u)) }) {
            shape(blob(u, 67f, 47f, 66f, 33f, 69f, 19f, 73f, 16f, 76f, 22f, 74.5f, 35f, 72.5f, 47f), fur, u)
            tint(blob(u, 68.8f, 43f, 69f, 30f, 72f, 21f, 73.4f, 31f, 71.2f, 43f), pink)
        }
        // 圆头
        shape(blob(u,
            54f, 58f,
            57f, 49f,
            66f, 44.5f,
            76f, 47f,
            80f, 55f,
            77f, 63f,
            68f, 66.5f,
            59f, 64f), fur, u)
        val closed = p.blink || p.sleep
        // The far eye is smaller (2.1 against 2.5) to suggest a three-quarter view.
        eye(u, 70f, 53.5f, 2.5f, closed)
        eye(u, 61.5f, 54f, 2.1f, closed)
        shape(blob(u, 76.5f, 57.5f, 79.5f, 57.5f, 78f, 59.6f), pink, u)
        stroke(curve(u, 79f, 60f, 84.5f, 59.5f, 89f, 60.5f), colorOf(0xFFB29C88), 0.6f, u)
        stroke(curve(u, 79f, 61.5f, 84f, 62.5f, 88.5f, 64.5f), colorOf(0xFFB29C88), 0.6f, u)
        cheek(u, 72.5f, 61f, p.happy)
    }
}

// ===================== 羊 =====================
private fun DrawScope.sheep(u: Float, p: Pose, k: Float) {
    // Back hooves are drawn before the wool and front legs after it, so the wool hides the tops of
    // the back legs.
    val wool = colorOf(0xFFF6F3EC); val woolShadow = colorOf(0xFFE6E0D3); val face = colorOf(0xFF3D3B3A)
    // Diagonal pairs share a phase: back 37 with front 57 at 0.5, and back 61 with front 41 at 0.
    fun hoof(lx: Float, off: Float) { limb(u, lx, 72f, 20f, 4.2f, (sin((p.walk + off) * TAU) * 20f) * k, face) }
    hoof(37f, 0.5f); hoof(61f, 0.0f)
    // 羊毛身（云团 + 呼吸轻胀）
    tint(cloud(u, 48f, 65.5f, 22f, 14f, 7, 0.13f, 0.3f), woolShadow)                          // 阴影团补体积
    // The shadow cloud sits 1.5 units lower with a fixed phase. The main cloud's phase wobbles
    // ±0.04 rad, shifting its bumps around the rim.
    shape(cloud(u, 48f, 64f, 22f, 14f, 7, 0.13f, sin(p.t * 0.7f) * 0.04f), wool, u)
    // 前排腿
    fun sh(lx: Float, off: Float) { limb(u, lx, 74f, 18f, 4.4f, (sin((p.walk + off) * TAU) * 20f) * k, face) }
    // The head rotates 10° per unit of look plus a ±2° idle nod about (70, 58).
    sh(41f, 0.0f); sh(57f, 0.5f)
    // 头：随 look 转动
    withTransform({ rotate(p.look * 10f + sin(p.t * 0.8f) * 2f, Offset(70f * u, 58f * u)) }) {   // 头点细动
        // 领口/脖子
        shape(blob(u, 66f, 54f, 64f, 49f, 61f, 47.5f, 63f, 52f), face, u)
        // 头：梨形横向
        shape(blob(u, 70f, 50f, 76f, 47.5f, 82f, 50f, 84f, 58f, 80f, 66f, 75f, 68.5f, 70f, 66f, 68f, 58f), face, u)
        // 卷毛顶
        shape(cloud(u, 76f, 49f, 7.5f, 4.5f, 4, 0.2f), wool, u)
        // 圆眼
        val closed = p.blink || p.sleep
        // White eyes stand out against the dark face; in line mode the ink color replaces them.
        eye(u, 74f, 57f, 2f, closed, Color.White)
        eye(u, 80.5f, 57f, 2f, closed, Color.White)
        // 嘴（单线模式下不画）
        if (lineMode == null)
            drawOval(colorOf(0xFF5A5654), topLeft = Offset(74.5f * u, 63f * u), size = Size(5.5f * u, 2.6f * u))
        cheek(u, 71.5f, 62f, p.happy)
    }
}

// ===================== 鸡 =====================
private fun DrawScope.chicken(u: Float, p: Pose, k: Float) {
    // Facing right; the legs are drawn as strokes rather than limb shapes.
    val body = colorOf(0xFFFFFCF4); val feather = colorOf(0xFFF0E4CC); val comb = colorOf(0xFFE84B3C)
    val beak = colorOf(0xFFFFB627)
    // 脚：细线腿 + 脚趾
    fun fl(lx: Float, off: Float) {
        // Each leg and its toes rotate together about the hip at (lx, 78), swinging up to ±20° at
        // full stride with offsets 0.5 and 0 so they alternate.
        val a = sin((p.walk + off) * TAU) * 20f * k
        withTransform({ rotate(a, Offset(lx * u, 78f * u)) }) {
            stroke(curve(u, lx, 78f, lx - 0.5f, 86f, lx, 92f), beak, 2.2f, u)
            stroke(curve(u, lx - 4.5f, 92.5f, lx, 91.8f, lx + 4.5f, 92.5f), beak, 1.8f, u)
        }
    }
    fl(45f, 0.5f); fl(55f, 0.0f)
    // 尾羽
    val tail = sin(p.t * 1.2f) * 2f
    shape(blob(u, 33f, 58f, 24f + tail, 47f, 22f + tail, 40f, 28f + tail * 0.6f, 43f, 36f, 52f), feather, u)
    // 身体
    shape(blob(u, 28f, 63f, 37f, 55f, 52f, 53f, 64f, 56f, 69f, 66f, 63f, 77f, 48f, 81f, 35f, 77f), body, u)
    // 翅膀：扑腾
    run {
        val flap = -p.flap * 40f
        withTransform({ rotate(flap, Offset(52f * u, 62f * u)) }) {
            shape(blob(u, 38f, 64f, 47f, 59f, 58f, 61f, 54f, 69f, 43f, 71f), feather, u)
        }
    }
    // 头：静止时每 5 个时间单位啄食一次
    val peckPhase = (p.t % 5f) / 5f
    // Pecking happens only when speed < 0.05, during the last 18% of each 5-unit cycle, as a
    // half-sine up to 9 that is scaled by 2.5 into the head rotation. At t = 4.55 the phase is
    // 0.91, giving sin(π/2)*9*2.5 = 22.5°.
    val peck = if (p.speed < 0.05f && peckPhase > 0.82f) sin((peckPhase - 0.82f) / 0.18f * PI.toFloat()) * 9f else 0f
    withTransform({ rotate(p.look * 10f + peck * 2.5f, Offset(62f * u, 56f * u)) }) {
        // The comb is drawn before the head so the head covers its base.
        shape(blob(u, 60f, 49f, 61f, 36f, 64f, 33.5f, 67f, 31.5f, 70.5f, 33f, 73.5f, 35f, 75f, 41f, 76f, 47f, 71f, 55f, 64f, 56f), comb, u)   // 单冠
        shape(blob(u, 59f, 48f, 61f, 40f, 67f, 36.5f, 74f, 39f, 76f, 46f, 72f, 53f, 64f, 55f), body, u)
        shape(blob(u, 75.5f, 44f, 82f, 46.3f, 75.5f, 48.8f), beak, u)                       // 橙鸟嘴
        shape(blob(u, 72f, 50f, 75.5f, 50f, 75f, 56.5f, 72.2f, 56f), comb, u)               // 肉垂
        eye(u, 69.5f, 43.5f, 2f, p.blink || p.sleep)
        cheek(u, 66f, 49.5f, p.happy)
    }
}
