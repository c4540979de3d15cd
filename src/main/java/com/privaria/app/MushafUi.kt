/*
 * Builds the Quran reading settings panel: a live preview of one verse, a font-size slider, a
 * tashkeel switch, a selectable list of Mushaf editions, and a tajweed colour legend. The preview
 * goes through Mushafs.verse and Quran.fontSize, so it reflects every setting below it. Choosing
 * an edition switches Mushafs.current at once when the edition is already on the device. Otherwise
 * the edition is fetched on the IO dispatcher while Mushafs.busy holds its id, and the panel
 * switches only if that fetch succeeds. The legend is shown only while the tajweed edition is
 * current.
 */
package com.privaria.app

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * إعدادات المصحف: الحجم، التشكيل، المصحف/الرواية.
 */
@Composable
fun MushafSettings() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val v = Store.version
    val m = Mushafs.version // يعيد الرسم عند اكتمال التنزيل/التبديل
    Column(
        Modifier
            .heightIn(max = 520.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // ── معاينة مباشرة بالإعدادات كلها (المصحف، التشكيل، الحجم) ──
        Quran.at(1, 2)?.let { sample ->
            Text(
                Mushafs.verse(ctx, sample),
                color = P.ink,
                fontSize = Quran.fontSize.sp,
                fontFamily = Fonts.quran,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
                lineHeight = (Quran.fontSize * 1.8f).sp,
            )
        }

        Sub("الحجم", size = 12.sp)
        // The slider yields floats in 18..44 and toInt truncates them, so a drag to 30.9 stores
        // 30.
        Slider(value = Quran.fontSize.toFloat(), onValueChange = { Quran.fontSize = it.toInt() }, valueRange = 18f..44f)

        SettingRow("التشكيل", "إظهار الحركات أو إخفاؤها") { Switch(Mushafs.tashkeel, { Mushafs.tashkeel = it }) }

        // ── المصحف / رواية القراءة ──
        Sub("المصحف", size = 12.sp)
        Mushafs.editions.forEach { ed ->
            if (ed.id == "warsh") Sub("القراءات (الروايات)", Modifier.padding(top = 6.dp), 12.sp)
            val active = Mushafs.current == ed.id
            val have = Mushafs.has(ctx, ed.id)
            // Only one download can run at a time. While busy is non-null, a tap on an edition
            // that is not yet on the device does nothing.
            fun choose() {
                when {
                    have -> Mushafs.current = ed.id
                    Mushafs.busy == null -> scope.launch {
                        Mushafs.busy = ed.id
                        val ok = try {
                            withContext(Dispatchers.IO) { Mushafs.fetch(ctx, ed.id) }
                        } finally {
                            // Clearing busy in finally stops the spinner even when fetch throws;
                            // the exception still leaves the coroutine.
                            Mushafs.busy = null
                        }
                        // current changes only when fetch returned true, so a failed download
                        // keeps the previous edition selected.
                        if (ok) Mushafs.current = ed.id
                        else Toast.makeText(ctx, "تعذّر التنزيل، تحقق من الإنترنت", Toast.LENGTH_LONG).show()
                    }
                }
            }
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(L.shape(12.dp))
                    .background(if (active) P.accent.copy(0.14f) else P.card)
                    .clickable(onClick = ::choose)
                    .padding(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    GText(ed.name, color = P.ink, fontSize = 15.sp, fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal)
                    // The one-time download note is appended only for editions that Mushafs.has
                    // reports as missing.
                    Sub(ed.about + if (!have) " · يُنزَّل مرة واحدة" else "", size = 11.sp)
                }
                when {
                    // The spinner takes precedence over the checkmark, so an edition that is
                    // downloading shows progress rather than its active state.
                    Mushafs.busy == ed.id -> CircularProgressIndicator(Modifier.size(18.dp), color = P.accent, strokeWidth = 2.dp)
                    active -> GText("✓", color = P.accent)
                }
            }
        }

        // مفاتيح ألوان التجويد، لا تظهر إلا مع «مصحف بألوان التجويد»
        if (Mushafs.current == "tajweed") {
            Sub("ألوان التجويد", Modifier.padding(top = 6.dp), 12.sp)
            Wrap(spacing = 6.dp) { TAJWEED_KEYS.forEach { (k, name) -> TjChip(k, name) } }
        }
    }
}

/** The tajweed colour legend: class key and its name, from [Mushafs.tajweedColors]. */
val TAJWEED_KEYS: List<Pair<String, String>> = Mushafs.tajweedColors.map { (k, v) -> k to v.second }

/**
 * Draws one legend chip in its class colour over a 14% tint of that colour; a key missing from
 * tajweedColors falls back to P.ink.
 */
@Composable
fun TjChip(key: String, name: String) {
    val c = Mushafs.tajweedColors[key]?.first ?: P.ink
    GText(name, Modifier.clip(L.shape(8.dp)).background(c.copy(0.14f)).padding(horizontal = 10.dp, vertical = 5.dp), color = c, fontSize = 13.sp)
}
