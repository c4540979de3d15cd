package com.privaria.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun Spacer1() = Spacer(Modifier.height(0.dp))

@Composable fun ExampleRow(e: Tajweed.Ex) {
    // Read during composition because the click lambda cannot read composition locals.
    val ctx = LocalContext.current
    // Keyed on e, so the displayed text is rebuilt only when a different example is passed.
    val shown = remember(e) { Tajweed.shown(e) }
    // Playing only when the recitation's current position equals this example's (surah, ayah)
    // pair, so the button toggles between stop and play for this ayah alone.
    val playing = Recitation.now == e.s to e.a
    Row(
        Modifier.fillMaxWidth().clip(L.shape(12.dp)).background(P.card).padding(start = 12.dp, top = 6.dp, end = 4.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            // A blank word gets the smaller 17sp/32sp size.
            Text(shown,
                color = P.ink,
                fontSize = if (e.word.isBlank()) 17.sp else 22.sp, fontFamily = Fonts.quran,
                lineHeight = if (e.word.isBlank()) 32.sp else 38.sp)
            // Surah numbers are 1-based, so surah 1 reads index 0.
            Sub(
                Quran.surahs[e.s - 1].name + " " + Quran.digits(e.a) +
                    (if (e.note.isBlank()) "" else " · ${e.note}"),
                size = 11.sp,
                color = P.gold)
        }
        // زر الاستماع
        Text(if (playing) "⏹" else "🔊", fontSize = 20.sp,
            modifier = Modifier
                .clip(L.shape(10.dp))
                .clickable(onClick = { if (playing) Recitation.stop() else Recitation.play(ctx, e.s, e.a, range = Recitation.Range.AYAH) })
                .padding(10.dp))
        // زر المصحف: يفتح السياق الأصلي للآية
        Text("📖", fontSize = 20.sp,
            modifier = Modifier.clip(L.shape(10.dp))
                .clickable(onClick = { Nav.overlayQuran = e.s to e.a })
                .padding(10.dp))
    }
}
