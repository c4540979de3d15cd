package com.privaria.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp

// ============================ عدّاد البلاطة بأشكال ============================
// يبدأ فارغاً ويتمدّد تدريجياً. عند الاكتمال يُلوَّن بالذهب.
@Composable
fun FancyCounter(style: CounterStyle, count: Int, target: Int, done: Boolean, label: String, size: Dp) {
    // A target of zero or less shows no progress, and counts past the target still read as full.
    val frac = if (target > 0) (count.toFloat() / target).coerceIn(0f, 1f) else 0f
    val fill = if (done) p.gold else p.accent
    val line = p.line
    val gold = p.gold

    when (style) {
        CounterStyle.FLOWER -> {
            // Targets outside 1..33 use 33 petals; with target 100, count 40 lights 7, and count
            // 66 lights none, because a multiple of 33 fills the flower only once frac reaches 1.
            val n = if (target in 1..33) target else 33
            // عدّاد "سرد بذكر واحد" = هدف ≤ 33: الورود تُضاء بعدد الذكر الفعلي (1–33)
            // فيعبّر شكل الوردة عن كمّ التسبيح. ذكر طويل (>33): الكمّ لا يتّسع لـ 33 ورقة،
            // فتدور الوردة مرة لكل 33 وتمتلئ عند إكمال الدورة. وعند الاكتمال (target) تتوهّج الوردة كاملةً.
            val lit = if (target in 1..33) count.coerceAtMost(n)
                      else if (count % n == 0 && count > 0 && frac >= 1f) n else count % n
            Box(Modifier.size(size), Alignment.Center) {
                Canvas(Modifier.size(size)) { fancyCounterFlowerDraw(n, gold, lit, fill, line, this) }
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // The number scales with the tile, so an 84 dp tile gives 20 sp.
                    Text(count.toString(), color = if (done) p.gold else p.ink, fontSize = (size.value / 4.2f).sp,
                        fontWeight = FontWeight.Bold, fontFamily = l.head ?: l.body)
                    Sub(label, fontSize = 11.sp)
                }
            }
        }
        CounterStyle.LANTERN -> {
            // Drives the flame's flicker; its alpha peaks at 0.9 of this value.
            val flick = pulse()
            Column(Modifier.height(size), Arrangement.Center, Alignment.CenterHorizontally) {
                // The flame's top sits at 86% of the height when empty and rises with progress,
                // stopping at 30% (0.86 − 0.70 = 0.16 would leave the lantern).
                Box(Modifier.size(size * 0.50f, size * 0.62f).drawBehind {
                    // At zero count the lantern is drawn in the line colour with no flame.
                    lantern(this, if (count > 0) fill else line, count > 0, frac)
                    // لهب بالداخل يرتفع بالتقدّم ويومض
                    if (count > 0) drawOval(
                        color = Color(0xFFFFE08A).copy(alpha = flick.value * 0.9f),
                        topLeft = Offset(this.size.width * 0.44f, this.size.height * (0.86f - 0.70f * frac).coerceAtLeast(0.30f)),
                        size = Size(this.size.width * 0.12f, this.size.height * 0.10f))
                })
                Text(count.toString(), color = if (done) p.gold else p.ink, fontSize = (size.value / 5.0f).sp,
                    fontWeight = FontWeight.Bold, fontFamily = l.head ?: l.body)
                Sub(label, fontSize = 11.sp)
            }
        }
        else -> {
            Column(Modifier.height(size), Arrangement.Center, Alignment.CenterHorizontally) {
                Canvas(Modifier.size(size * 0.55f)) { fancyCounterDefaultDraw(gold, line, fill, frac, this) }
                Text(count.toString(), color = if (done) p.gold else p.ink, fontSize = (size.value / 5.0f).sp,
                    fontWeight = FontWeight.Bold, fontFamily = l.head ?: l.body)
                Sub(label, fontSize = 11.sp)
            }
        }
    }
}
