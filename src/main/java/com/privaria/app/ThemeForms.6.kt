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
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ---------- chrome ----------

// Arc navigation: one icon chip and label per section, laid out along a gentle arc
@Composable
fun ArcNav() {
    val n = sections.size
    val card = P.card
    val line = P.line
    Box(Modifier.fillMaxWidth().navigationBarsPadding().height(92.dp), contentAlignment = Alignment.TopStart) {
        // arc backdrop
        Canvas(Modifier.fillMaxWidth().height(92.dp)) {
            val p = Path().apply {
                moveTo(0f, size.height)
                lineTo(0f, size.height * 0.55f)
                // The control point sits above the top edge, so the curve peaks at 0.225 of the
                // height (about 20.7dp of 92dp), not at the control point.
                quadraticTo(size.width / 2, -size.height * 0.10f, size.width, size.height * 0.55f)
                lineTo(size.width, size.height)
                close()
            }
            drawPath(p, card)
            // The outline is drawn after the fill so the fill does not cover it.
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
                val lift = ((1f - x * x) * 26).dp     // rise toward the center
                val dp = (34.dp - lift).coerceAtLeast(4.dp)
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
 * The order follows Prayer.entries, and the count is however many entries are alertable.
 */
private fun getFive(): List<Prayer> = Prayer.entries.filter { it.alertable }
/**
 * Runs from 0.55 to 1 over 1400ms, then back again, so one full cycle takes 2800ms.
 */
@Composable private fun pulse(): State<Float> =
    rememberInfiniteTransition(label = "pulse").animateFloat(
        0.55f, 1f,
        infiniteRepeatable(tween(1400, easing = LinearEasing), RepeatMode.Reverse), label = "p"
    )
