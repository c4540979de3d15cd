package com.privaria.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.ranges.coerceAtLeast

// ═════════════════════════════════════════────────── واجهة دروس التجويد ───────
@Composable
private fun TajweedQuiz(u: Tajweed.Unit, back: () -> Unit) {
    BackHandler(onBack = back)
    val ctx = LocalContext.current
    val qs = remember { mutableStateOf(Tajweed.quiz(u)) }; val i = remember { mutableIntStateOf(0) }; val score = remember { mutableIntStateOf(0) }; val picked = remember { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        Text("‹ " + u.title, color = P.accent, fontSize = 14.sp, modifier = Modifier.clip(L.shape(8.dp)).clickable(onClick = back).padding(6.dp))
        if (i.value >= qs.value.size) {
            // The stored best is on a 0–10 scale with integer division, so 7 of 9 gives 70 / 9 =
            // 7. coerceAtLeast(1) keeps an empty quiz from dividing by zero. The cheer needs at
            // least 80%, compared as score*10 >= size*8 to stay in integers. The effect runs each
            // time the result branch enters composition.
            LaunchedEffect(Unit) { Tajweed.setBest(u.id, score.value * 10 / qs.value.size.coerceAtLeast(1)); if (score.value * 10 >= qs.value.size * 8) Pet.cheer("ما شاء الله! أتقنت " + u.title, loud = false) }
            Panel(color = P.accent.copy(alpha = .10f)) { Title("نتيجتك: " + Quran.digits(score.value) + " من " + Quran.digits(qs.value.size)); Sub(if (score.value == qs.value.size) "ممتاز! أتقنت هذا الباب." else if (score.value * 10 >= qs.value.size * 7) "أحسنت! راجع ما أخطأت فيه." else "راجع دروس الباب ثم أعد الاختبار.") }
            Action("أعد الاختبار بأسئلة أخرى", Modifier.fillMaxWidth()) {
                // Clearing picked is needed here too, or the first new question would show as
                // already answered.
                qs.value = Tajweed.quiz(u); i.value = 0; score.value = 0; picked.value = null
            }
            Action("عُد إلى الدروس", Modifier.fillMaxWidth(), false) { back() }
        } else {
            val q = qs.value[i.value]
            // Progress counts the questions already passed, so it starts at 0. Here size is above
            // zero because i < size.
            LinearProgressIndicator(progress = { i.value.toFloat() / qs.value.size }, modifier = Modifier.fillMaxWidth().height(6.dp).clip(L.shape(3.dp)), color = P.accent, trackColor = P.line)
            Sub("السؤال " + Quran.digits(i.value + 1) + " من " + Quran.digits(qs.value.size) + " · ما الحكم في هذا المثال؟")
            ExampleRow(q.ex)
            q.options.forEach { opt ->
                val bg = when { picked.value == null -> P.surface; opt == q.answer -> P.accent.copy(alpha = .22f); opt == picked.value -> Color(0x33D9534F); else -> P.surface }
                Text(opt, color = P.ink, fontSize = 16.sp, modifier = Modifier.fillMaxWidth().clip(L.shape(12.dp)).background(bg).border(1.dp, P.line, L.shape(12.dp)).clickable(enabled = picked.value == null) {
                    // This guard, together with the disabled clickable, makes each question count
                    // toward the score at most once.
                    if (picked.value == null) { picked.value = opt; if (opt == q.answer) score.value = score.value + 1 }
                }.padding(14.dp))
            }
            if (picked.value != null) {
                Sub(if (picked.value == q.answer) "✓ صحيح" else "✗ الصواب: " + q.answer, Modifier, 14.sp, if (picked.value == q.answer) P.accent else P.gold)
                // Advancing past the last question makes i equal size, which switches to the
                // result branch.
                Action(if (i.value + 1 < qs.value.size) "التالي" else "النتيجة", Modifier.fillMaxWidth()) { i.value = i.value + 1; picked.value = null }
            }
        }
    }
}
