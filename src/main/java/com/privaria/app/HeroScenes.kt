/*
 * Draws the home-screen hero card: a sky scene picked by name, tinted for night, with a clock disc
 * in the middle and the next prayer with its countdown along the bottom. Box children are drawn in
 * declaration order, so the bitmap sits at the bottom, the night gradient and the readability
 * scrim cover it, and the text layers are drawn last, on top. Tapping anywhere on the card calls
 * onClick.
 */
package com.privaria.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalTime

/** "Next prayer" hero rendered over the day/night sky scene. */
@Composable
fun HeroNext(scene: String, next: Prayer, nextAt: String, left: String, onClick: () -> Unit) {
    val ctx = LocalContext.current
    // The expression's value is thrown away, so the read of Sky.tick is the only effect of this
    // line.
    Sky.tick
    val path = Scenes.path(scene)
    // Keying remember on path means the bitmap is loaded again only when the scene path changes,
    // not on every recomposition.
    val bmp = remember(path) { Scenes.bitmap(ctx, path) }
    val shape = RoundedCornerShape(24.dp)
    Box(
        Modifier.fillMaxWidth().height(270.dp).clip(shape).background(P.card)
            .border(1.dp, P.gold.copy(alpha = 0.5f), shape).clickable(onClick = onClick)
    ) {
        // A null bitmap skips the image, leaving the card background showing under the gradients.
        bmp?.let {
            Image(
                bitmap = it, contentDescription = null,
                modifier = Modifier.matchParentSize(),
                alignment = Alignment.TopCenter, contentScale = ContentScale.Crop,
            )
        }
        // Darken the scene at night
        if (Scenes.night()) {
            Box(
                Modifier.matchParentSize().background(
                    Brush.verticalGradient(listOf(Color.Transparent, Color(0xAA050A1A))))
            )
        }
        // Soft readability scrim over the whole scene
        Box(
            Modifier.matchParentSize().background(
                Brush.verticalGradient(
                    listOf(Color(0x22000000), Color.Transparent, Color(0x99000000)))
            )
        )
        // Central circular clock disc
        val nowT = LocalTime.now()
        // The clock formatter takes minutes since midnight, so 14:05 becomes 14 * 60 + 5 = 845;
        // substringBefore keeps everything before the first space, or the whole text if it has no
        // space.
        val ct = Alerts.timeText(nowT.hour * 60 + nowT.minute).substringBefore(' ')
        // The bottom padding lifts the disc above the true center, which leaves room for the
        // bottom column.
        Column(Modifier.align(Alignment.Center).padding(bottom = 40.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Box(
                Modifier.size(112.dp).clip(CircleShape)
                    .background(Color(0xCC10241F)).border(2.dp, Color(0xFFC9A66B), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(ct, color = Color(0xFFF5EFE3), fontSize = 26.sp, fontWeight = FontWeight.Bold)
                    // When there is no current window, an empty label is shown under the time.
                    val ar = window().current?.ar.orEmpty()
                    Text(ar, color = Color(0xFFC9A66B), fontSize = 12.sp)
                }
            }
        }
        // Bottom: next prayer + countdown
        Column(Modifier.align(Alignment.BottomCenter).padding(bottom = 14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // The label is followed by the next prayer's Arabic name and its time.
            Text(
                "الصلاة القادمة · ${next.ar}  $nextAt", color = Color.White, fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )
            // RoundedCornerShape(50) means 50 percent corners, so the countdown pill has fully
            // round ends.
            Box(
                Modifier.padding(top = 6.dp).clip(RoundedCornerShape(50))
                    .background(Color(0x66000000)).border(1.dp, Color(0x88C9A66B), RoundedCornerShape(50))
                    .padding(horizontal = 14.dp, vertical = 4.dp)
            ) {
                Text("بعد $left", color = Color(0xFFF5EFE3), fontSize = 14.sp)
            }
        }
    }
}
