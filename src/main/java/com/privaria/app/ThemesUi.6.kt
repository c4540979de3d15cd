package com.privaria.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ColorChoice() {
    // Read only so that this composable is tied to Store.version. The value itself is never used,
    // so removing the line could stop the screen from reflecting stored changes.
    @Suppress("UNUSED_VARIABLE") val v = Store.version
    val look = Looks.byId(Data.look)
    val dark = isSystemInDarkTheme()
    val chosen = Data.lookColor(look.id)
    val now = look.pal(dark, Data.theme)
    // The base palette takes its dark flag from the current palette. Preset swatches then preview
    // their accent against the same darkness the screen is actually using.
    val base = look.basePal(dark, Data.theme).copy(dark = now.dark)

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Sub("لون الأزرار والعناوين في «${look.name}»", size = 13.sp)
        Wrap(hgap = 8.dp) {
            for (i in Tints.presets) {
                val t = Tints.tint(i)!!
                // Presets are previewed at hue offset 0. When the preset yields no accent for this
                // darkness, the look's own accent is shown instead.
                val accent = Tints.accentFor(i, 0f, base.dark) ?: base.accent
                // Keyed on look and index, so each tile keeps one click lambda until the look
                // changes.
                val onTap = remember(look, i) { { Data.setLookColor(look.id, i) } }
                Column(
                    modifier = Modifier.clickable(onClick = onTap),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Box(
                        modifier = Modifier.size(34.dp)
                            .clip(look.shape(10.dp))
                            .background(accent)
                            .border(
                                if (chosen == i) 3.dp else 1.dp,
                                if (chosen == i) P.ink else P.line,
                                look.shape(10.dp),
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        if (chosen == i) Text(
                            "✓",
                            color = if (accent.luminance() > .5f) Color.Black else Color.White,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    Text(t.name, color = P.muted, fontSize = 9.sp)
                }
            }
        }
        // لون حرّ: منزلق لدرجة اللون يُحفظ عند انتهاء السحب.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Index 7 is the free-colour choice. Only when it is chosen is the hue slider shown.
            val free = remember(look) { { Data.setLookColor(look.id, 7) } }
            Choice("لون حر", chosen == 7, onClick = free)
            if (chosen == 7) {
                // The slider edits this local state while dragging. Data is written only once, in
                // onValueChangeFinished, with the final hue.
                val hue = remember { mutableFloatStateOf(Data.lookHue(look.id)) }
                Slider(
                    value = hue.floatValue,
                    onValueChange = { hue.floatValue = it },
                    valueRange = 0f..359f,
                    onValueChangeFinished = { Data.setLookColor(look.id, 7, hue.floatValue) },
                    colors = SliderDefaults.colors(
                        thumbColor = Color.hsv(hue.floatValue, 0.7f, 0.6f),
                        activeTrackColor = Color.hsv(hue.floatValue, 0.7f, 0.6f),
                    ),
                    modifier = Modifier.weight(1f).padding(start = 10.dp),
                )
            }
        }

        val back = Data.lookBack(look.id)
        Sub("الخلفية", Modifier.padding(top = 6.dp), 13.sp)
        Wrap(hgap = 8.dp) {
            Backs.list.forEachIndexed { i, b ->
                val bg = if (i == 0) look.basePal(dark, Data.theme).bg else Color(b.bg)
                val card = if (i == 0) look.basePal(dark, Data.theme).card else Color(b.card)
                val onPick = remember(look, i) { { Data.setLookBack(look.id, i) } }
                Column(
                    modifier = Modifier.clickable(onClick = onPick),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Box(
                        modifier = Modifier.size(46.dp, 34.dp)
                            .clip(look.shape(10.dp)).background(bg)
                            .border(
                                if (back == i) 3.dp else 1.dp,
                                if (back == i) P.accent else P.line, look.shape(10.dp),
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        Box(Modifier.size(24.dp, 10.dp).clip(look.shape(4.dp)).background(card))
                    }
                    Text(b.name, color = if (back == i) P.accent else P.muted, fontSize = 9.sp)
                }
            }
        }

        // لون الخط: المعاينة بلون الخط فوق الخلفية، والألوان ضعيفة التباين تُقفل بلاطتها.
        val ink = Data.lookInk(look.id)
        Sub("لون الخط", Modifier.padding(top = 6.dp), 13.sp)
        Wrap(hgap = 8.dp) {
            Inks.list.forEachIndexed { i, k ->
                // الخط التلقائي يتبع وضع الإضاءة.
                val pal = now
                // Entry 0 is the automatic ink: near-white on a dark palette, near-black on a
                // light one.
                val c = Color(if (i == 0) (if (pal.dark) 0xFFF2F2F2L else 0xFF151515L) else k.c)
                // Inks below a 3:1 contrast with the current background cannot be tapped and are
                // drawn faded. The automatic ink is always allowed.
                val ok = i == 0 || Tints.contrast(c, pal.bg) >= 3f
                val onPick = remember(look, i) { { Data.setLookInk(look.id, i) } }
                Column(
                    modifier = Modifier.clickable(
                        enabled = ok,
                        onClick = onPick,
                    ),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Box(
                        modifier = Modifier.size(34.dp)
                            .clip(look.shape(10.dp)).background(pal.bg)
                            .border(
                                if (ink == i) 3.dp else 1.dp,
                                if (ink == i) P.accent else P.line, look.shape(10.dp),
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text("أ", color = c.copy(alpha = if (ok) 1f else .25f), fontSize = 18.sp,
                            fontWeight = FontWeight.Bold)
                    }
                    Text(k.name, color = if (ink == i) P.accent else P.muted.copy(alpha = if (ok) 1f else .4f),
                        fontSize = 9.sp)
                }
            }
        }

        Sub("امزج أي خلفية مع أي لون للأزرار ولون للخط. الخلفيات السوداء تبقى سوداء نقية مهما غيّرت اللون، والألوان التي لا تُقرأ على الخلفية تظهر باهتة ولا تُختار.", size = 11.sp)
    }
}
