package com.privaria.app

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/* هدف سلة الحذف — يكبر ويتلوّن عند وجود الرفيق فوقه */
@Composable
fun TrashTarget(over: Boolean) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            modifier = Modifier
                .size(if (over) 76.dp else 60.dp)
                .clipCircle()
                .background(if (over) P.danger else P.surface.copy(alpha = 0.92f)),
            contentAlignment = Alignment.Center,
        ) {
            // أيقونة سلة عامة عبر رمز مشترك بسيط
            Text("✕", color = if (over) Color.White else P.ink, fontSize = if (over) 30.sp else 24.sp)
        }
        Text("اسحبه هنا لإخفائه", color = Color.White, fontSize = 12.sp,
            modifier = Modifier
                .padding(top = 6.dp)
                .background(Color.Black.copy(alpha = 0.45f), RoundedCornerShape(8.dp))
                .padding(horizontal = 8.dp, vertical = 3.dp))
    }
}

private fun Modifier.clipCircle() = this.clip(CircleShape)

/* قفزة: رفع ومطّ/ضغط حسب قيمة القفز */
fun Modifier.hopping(lift: () -> Float): Modifier = this.graphicsLayer {
    val v = lift()                          // 0 = على الأرض ، 1 = ذروة القفزة
    // At the peak with a 100 px tall element, this moves it 22 px up.
    translationY = -v * size.height * 0.22f // يرتفع للأعلى عند القفز
    // At the peak the size is 1.05 wide and 0.97 tall.
    scaleX = 1f + 0.05f * v                 // مطّ خفيف عند الذروة
    scaleY = 1f - 0.03f * v                 // ضغط خفيف في الارتفاع
}

/* قلوب تتصاعد وتتلاشى */
@Composable
fun FloatingHearts(key: Int, modifier: Modifier) {
    // Keying on the key gives a fresh Animatable at 0 for each new value, so the hearts replay
    // each time the key changes.
    val anim = remember(key) { Animatable(0f) }
    LaunchedEffect(key) { anim.animateTo(1f, tween(1300)) }
    // After the 1300 ms run ends, nothing is drawn until the key changes, which starts a new run.
    if (anim.value >= 1f) return
    Row(
        modifier = modifier.graphicsLayer {
            val v = anim.value
            // The distance is in pixels, not dp: up to 60 px up while fading linearly to
            // transparent.
            translationY = -v * 60f
            alpha = 1f - v
        },
    ) {
        listOf("❤", "💚", "❤").forEach { h ->
            Text(h, fontSize = 12.sp, color = P.danger)
        }
    }
}

/** The floating pet: runs [PetOverlayService] only while the user turned it on and the overlay permission is granted. */
object PetOverlay {
    const val STOP = "com.privaria.app.PET_O_STOP"
    const val HIDE = "com.privaria.app.PET_O_HIDE"
    const val POKE = "com.privaria.app.PET_O_POKE"
    const val REFRESH = "com.privaria.app.PET_O_REFRESH"
    @Volatile var running = false
    /** While the app itself is on screen the floating pet steps aside. */
    @Volatile var inApp = false

    private fun allowed(c: Context) = Pet.floating && Settings.canDrawOverlays(c)

    fun start(c: Context) {
        if (!allowed(c)) return
        runCatching { c.startForegroundService(Intent(c, PetOverlayService::class.java)) }
    }

    fun stop(c: Context) { c.stopService(Intent(c, PetOverlayService::class.java)) }

    fun apply(c: Context) = if (allowed(c)) start(c) else stop(c)

    fun refresh(c: Context) = send(c, REFRESH)

    fun poke(c: Context) = send(c, POKE)

    fun appVisible(c: Context, visible: Boolean) { inApp = visible; send(c, REFRESH) }

    // Only a running service is told; nothing starts it but start().
    private fun send(c: Context, action: String) {
        if (running) runCatching { c.startService(Intent(c, PetOverlayService::class.java).setAction(action)) }
    }
}
