package com.privaria.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/* ---------- بطاقة الإعداد في قسم القرآن ---------- */

@Composable
fun MushafViewCard() {
    // This bare read subscribes the card to Store.version, so that if it is Compose state, any
    // store change recomposes the summary.
    Store.version
    // The check skips the write when the scope is already "quran", so recompositions do not assign
    // it again.
    if (Reading.scope != "quran") Reading.scope = "quran"
    // rememberSaveable keeps the expanded state across configuration changes such as rotation.
    var open by rememberSaveable { mutableStateOf(false) }
    Panel(pad = 0.dp) {
        Row(Modifier.fillMaxWidth().clickable { open = !open }.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                GText("⚙ طريقة عرض المصحف", fontSize = 17.sp, fontWeight = FontWeight.Bold, color = P.current.ink)
                // Any value other than "scroll" or "pages" is labelled as the verses mode.
                val as_ = when (MushafView.openAs) {
                    "scroll" -> "تمرير متصل"; "pages" -> "صفحات كالمصحف"; else -> "آيات وتفسير"
                }
                // If the current id matches no edition, the name is empty and the summary reads
                // "label · ".
                val ed = Mushafs.editions.find { it.id == Mushafs.current }?.name ?: ""
                Sub("$as_ · $ed" + if (!Mushafs.tashkeel) " · بلا تشكيل" else "", size = 12.sp)
            }
            GText(if (open) "▴" else "▾", color = P.current.muted, fontSize = 16.sp)
        }
        if (open) {
            Column(Modifier.padding(start = 14.dp, end = 14.dp, bottom = 14.dp)) {
                Sub("تفتح السور والأجزاء بـ:", size = 12.sp)
                Box(Modifier.padding(top = 6.dp)) {
                    TabGrid(listOf(
                        Triple("verses", "📖", "آيات وتفسير"),
                        Triple("scroll", "📜", "تمرير متصل"),
                        Triple("pages", "📄", "تقليب صفحات")
                    ), MushafView.openAs) { MushafView.openAs = it }
                }
                val note = when (MushafView.openAs) {
                    "scroll" -> "صفحات المصحف متتابعة تمرّرها للأسفل، بلون ورق مريح."
                    "pages" -> "صفحة صفحة كالمصحف الورقي، تقلّبها يمينًا ويسارًا."
                    else -> "آية آية: اضغط على أي آية لتفسيرها ومعاني كلماتها والاستماع لها وتدوين ملاحظتك."
                }
                Sub(note, modifier = Modifier.padding(top = 6.dp), size = 12.sp)
                if (MushafView.openAs == "verses") {
                    SettingRow("التفسير تحت الآيات", "يظهر تفسيرك المختار تحت كل آية") { Switch(MushafView.showTafseer, { Store.toggle("privaria_mv_notafseer") }) }
                    SettingRow("وضع الحفظ", "تظهر أول كلمة من كل آية، اضغط لتتأكد") { Switch(MushafView.memorize, { Store.toggle("privaria_view_memorize") }) }
                } else {
                    if (MushafView.openAs == "pages") {
                        // The flag is saved as "1" or "0", and the in-memory value is flipped
                        // before it is written.
                        SettingRow("الصفحة كاملة على الشاشة", "يُضبط الخط ليظهر كل الصفحة؛ ومن أراد خطًا أكبر كبّره من «Aa»") { Switch(MushafView.pageWhole, { MushafView.pageWhole = !MushafView.pageWhole; PersonalPrefs.set("privaria_mv_pagewhole", if (MushafView.pageWhole) "1" else "0") }) }
                    }
                    Sub("لون الورق", modifier = Modifier.padding(top = 8.dp, bottom = 6.dp), size = 12.sp)
                    Wrap(spacing = 8.dp) {
                        // A null tint stands for the app's own background instead of a paper
                        // colour.
                        MvPaper(null, "خلفية التطبيق"); MvPaper(MvTint(P.current.cardSoft, color = P.current.ink), "وضع مريح"); MvPaper(MvTint(Color(0xFFFAF3E0)), "كريمي دافئ"); MvPaper(MvTint(Color(0xFFE8F1F7)), "أزرق هادئ")
                    }
                }
                Box(Modifier.padding(top = 10.dp)) { MushafSettings() }
            }
        }
    }
}
