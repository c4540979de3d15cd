package com.privaria.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// حديث ثم حركة بالتناوب: قفزة / رفرفة / التفات
private fun speak(sim: PetSim, n: MutableIntState, said: MutableState<Pet.Say?>) {
    // The phrase uses the count before the increment, so the first call says phrase 0.
    val i = n.intValue
    n.intValue = i + 1
    said.value = Pet.say(i)
    // The motion follows the count after the increment, so from 0 the cycle runs flap (1), turn
    // (2), jump (0). If the Int count ever wraps negative, % 3 gives 0, -1 or -2, and the last two
    // fall to the turn branch.
    when (n.intValue % 3) {
        0 -> sim.jump()
        1 -> sim.flapT = 0.7f
        else -> { sim.faceTo = -sim.faceTo; sim.timer = 1f }
    }
}

@Composable
fun Bubble(text: String, onClick: () -> Unit) {
    GText(
        text, Modifier
            .widthIn(max = 240.dp)
            .clip(L.shape(16.dp))
            .background(P.card)
            .border(1.dp, P.accent.copy(alpha = .5f), L.shape(16.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        color = P.ink, fontSize = 13.sp, lineHeight = 19.sp, textAlign = TextAlign.Center,
    )
}

// تعريف بالصديق يظهر مرة واحدة حتى يُختار نوعه أو يؤجَّل
@Composable
fun PetIntro() {
    // قراءة الإصدار لإعادة الرسم عند تغيّر المخزن
    @Suppress("UNUSED_EXPRESSION") Store.version
    // Once either flag is set the sheet never shows again, and choosing a species alone is enough.
    if (Pet.introSeen || Pet.species != null) return
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // الإغلاق أو «لاحقًا» يعلّم التعريف كمُشاهَد
    val saveLater = remember { { Pet.introSeen = true } }
    AppSheet(onDismiss = saveLater) {
        Column(
            Modifier
                .fillMaxWidth()
                .quickDismiss(sheetState, saveLater)
                .verticalScroll(rememberScrollState())
                .padding(start = 18.dp, end = 18.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Title("صديق جديد يرافقك \uD83C\uDF19")
            Sub(
                "اختر صديقًا صغيرًا يعيش في أعلى التطبيق بهدوء: يذكّرك بالصلاة والأذكار بكلمة لطيفة، ويفرح حين تصلّي. وللصغار يتعلّم معهم. ويمكن أن يرافقك فوق التطبيقات الأخرى.",
                size = 14.sp,
            )
            // Picking a species also marks the intro seen, so clearing the species later does not
            // bring the sheet back.
            val choose = remember { { s: Species -> Pet.species = s; Pet.introSeen = true } }
            SpeciesGrid(null, choose)
            Text(
                "لاحق\u064Bا (تجده في «المزيد»)",
                modifier = Modifier.fillMaxWidth().clip(L.shape(10.dp)).clickable(onClick = saveLater).padding(10.dp),
                textAlign = TextAlign.Center, color = P.muted, fontSize = 14.sp,
            )
        }
    }
}
