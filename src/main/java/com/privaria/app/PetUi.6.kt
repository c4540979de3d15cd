package com.privaria.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** لوحة الصداقة. */
@Composable
fun FriendshipPanel() {
    Store.version   // قراءةٌ لإعادة الرسم حين يتغيّر المخزن
    val bp = Progress.bondPoints
    val (bf, bt) = Progress.bondRange()
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text("${Friendship.heart} الصداقة: ${Progress.bondName()}", color = P.ink, fontSize = 17.sp,
            fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        Text("${Quran.digits(bp)} ❤", color = P.accent, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
    // The bar is drawn only when the upper bound is positive. Its fraction is the share of the
    // current band already earned, clamped to 0..1. For example, bf=100, bt=200, bp=150 gives 0.5.
    if (bt > 0) {
        LinearProgressIndicator(
            progress = { ((bp - bf).toFloat() / (bt - bf)).coerceIn(0f, 1f) },
            modifier = Modifier.fillMaxWidth().padding(top = 6.dp).height(8.dp).clip(L.shape(4.dp)),
            color = P.accent, trackColor = P.line
        )
    }
    Sub("نقاط منفصلة عن نقاط المستوى ✨: تكبر بوقتك مع صديقك فقط، ولها جوائزها الخاصة.", size = 11.sp)

    // الجائزة التالية
    Friendship.next()?.let { g ->
        Row(modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
            .clip(L.shape(12.dp)).background(P.card).padding(10.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Text(g.icon, fontSize = 22.sp, modifier = Modifier.padding(end = 8.dp))
            Column(horizontalAlignment = Alignment.Start, modifier = Modifier.weight(1f)) {
                Text("الجائزة التالية: ${g.name}", color = P.ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                // Remaining points are g.bond - bp. For example, a gift at 300 with bp=260 shows
                // 40.
                Sub("${g.about} · بقي ${Quran.digits(g.bond - bp)} ❤", size = 11.sp)
            }
        }
    }

    // توضيح الحسبة
    var how by remember { mutableStateOf(false) }
    // The toggle state lives only while the panel stays composed. It starts collapsed each time
    // the panel reappears.
    Text(
        if (how) "▴ كيف تكبر الصداقة؟" else "❓ كيف تكبر الصداقة؟",
        color = P.accent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(top = 6.dp).clip(L.shape(8.dp))
            .clickable { how = !how }.padding(vertical = 4.dp)
    )
    if (how) {
        Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.spacedBy(3.dp)) {
            listOf(
                "زيارة صفحة صديقك" to "+2 مرة في اليوم",
                "لمسه أو الحديث معه (في التطبيق أو العائم أو الأداة)" to "+1 كل نصف ساعة",
                "اللعب معه: كلّمني، العب معي، تمش\u064e\u0651، نم" to "+1 كل نصف ساعة",
                "كل وظيفة يومية" to "+4",
                "كل تحد\u064d\u0651 (ثلاثة كل يوم)" to "+5",
                "سؤال اليوم: تقرأ جوابه في التطبيق" to "+6",
                "تعلّم اليوم: ثلاث معلومات" to "+5",
                "صندوق الأسبوع: خمسة أيام كاملة" to "+20 فوق الحد",
            ).forEach { (a, b) ->
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    Sub(a, modifier = Modifier.weight(1f), size = 12.sp)
                    Text(b, color = P.accent, fontSize = 12.sp)
                }
            }
            Sub("الحد اليومي ${Quran.digits(40)} ❤، وصندوق الأسبوع فوقه.", size = 11.sp)

            // مصادر نقاط اليوم
            Text(
                "نقاط اليوم: ${Quran.digits(Progress.bondToday())} من ${Quran.digits(40)} ❤",
                color = P.ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(top = 8.dp)
            )
            val sources = Progress.bondSources()
            // With no sources yet today, a placeholder line is shown instead of an empty list.
            if (sources.isEmpty()) Sub("لا شيء بعد اليوم.", size = 11.sp)
            sources.forEach { (what, pts) ->
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    Sub(what, modifier = Modifier.weight(1f), size = 12.sp)
                    Text("+${Quran.digits(pts)} ❤", color = P.accent, fontSize = 12.sp)
                }
            }
            // The 40 here matches the daily limit spelled out in the help text above, so change
            // all three together or the panel will contradict itself.
            if (Progress.bondToday() >= 40)
                Sub("بلغت حد اليوم: ما تفعله بعده لا يزيد الصداقة حتى الغد (إلا صندوق الأسبوع).",
                    size = 11.sp, color = P.gold)
        }
    }

    // لقب الصديق المختار
    if (Friendship.has("nick")) {
        // Edit state exists only while the nick feature is owned. If the feature goes away, the
        // pending dialog state is discarded.
        var edit by remember { mutableStateOf(false) }
        // A blank nick falls back to showing the level title.
        SettingRow("🏷 لقب صديقك", Friendship.nick.ifBlank { "«${Progress.title()}» (لقب المستوى)" },
            control = { Action("تغيير") { edit = true } })
        if (edit) {
            // This state is remembered inside the dialog branch, so it is dropped on close.
            // Reopening the dialog always starts from the saved nick, not from an abandoned edit.
            var text by remember { mutableStateOf(Friendship.nick) }
            // Tapping outside closes the dialog without saving. "Save" stores the typed text, and
            // the dismiss button stores an empty nick.
            AlertDialog(
                onDismissRequest = { edit = false },
                confirmButton = { TextButton(onClick = { Friendship.nick = text; edit = false }) { Text("حفظ") } },
                dismissButton = { TextButton(onClick = { Friendship.nick = ""; edit = false }) { Text("بلا لقب") } },
                title = { Text("لقبٌ لصديقك") },
                text = {
                    OutlinedTextField(value = text, onValueChange = { text = it.take(24) },
                        placeholder = { Text("يفوق مستواه…") }, singleLine = true)
                },
                containerColor = P.surface
            )
        }
    }
}
