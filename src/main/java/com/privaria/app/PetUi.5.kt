package com.privaria.app

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.privaria.app.pets.Place
import kotlinx.coroutines.launch

// Kids' page of the pet screen: a lesson picker, a question with its answer choices,
// and feedback once an answer is picked.
@Composable
fun KidsPage() {
    // read so the page recomposes when the store changes
    Store.version
    // Falls back to the cat when no species is set.
    val species = Pet.species ?: Species.CAT
    val ctx = LocalContext.current
    var topic by remember { mutableIntStateOf(0) }
    // Keyed on topic, so picking another lesson starts it again from its first question.
    var questionIndex by remember(topic) { mutableIntStateOf(0) }
    // Keyed on both, so any new question or lesson clears the previous answer.
    var picked by remember(topic, questionIndex) { mutableStateOf<Int?>(null) }
    rememberPetClock()
    val scope = rememberCoroutineScope()

    val hop = remember { Animatable(0f) }

    val (name, qs) = Pet.lessons[topic]
    // questionIndex only grows, so the modulo wraps it round the lesson. With 5 questions, index 7
    // shows question 3. qs must not be empty.
    val q = qs[questionIndex % qs.size]
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Wrap(spacing = 6.dp) {
            Pet.lessons.forEachIndexed { i, (n, _) ->
                Choice(n, topic == i) { topic = i }
            }
        }
        PetLottie(
            species, Modifier.size(170.dp).graphicsLayer {
                // hop runs from 0 to 1. At 1 the pet rises 60 px and grows 6%.
                translationY = -hop.value * 60f
                scaleX = 1f + hop.value * 0.06f
                scaleY = 1f + hop.value * 0.06f
            },
            place = Place.KIDS,
        )
        Text("⭐ ${Pet.stars}", color = P.gold, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Panel(pad = 16.dp, color = P.card) {
            // Shown 1-based. Index 0 of 5 reads "1 من 5".
            Sub("$name · سؤال ${questionIndex % qs.size + 1} من ${qs.size}", size = 12.sp, color = P.gold)
            Text(
                q.q, color = P.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
            )
        }
        q.choices.forEachIndexed { i, choice ->
            val ok = i == q.answer
            // Before a pick all choices look alike. After it the right answer is highlighted, and
            // a wrong pick is tinted.
            val bg = when {
                picked == null -> P.surface
                ok -> P.accent
                picked == i -> P.danger.copy(alpha = 0.25f)
                else -> P.surface
            }
            Text(
                choice,
                color = if (picked != null && ok) P.onAccent else P.ink,
                fontSize = 19.sp, fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth()
                    .clip(L.shape(18.dp)).background(bg)
                    .border(1.dp, P.line, L.shape(18.dp))
                    .clickable(enabled = picked == null) {
                        // Setting picked disables every choice, so a question can award at most
                        // one star.
                        picked = i
                        if (ok) {
                            Pet.stars++
                            Haptics.tap(ctx, true)
                            // hop the pet up and back down
                            scope.launch {
                                // Run one after the other in the same coroutine, so the pet goes
                                // up fully before it comes down.
                                hop.animateTo(1f)
                                hop.animateTo(0f)
                            }
                        }
                    }
                    .padding(vertical = 16.dp),
            )
        }
        if (picked != null) {
            val chosen = picked
            Text(
                if (chosen == q.answer) "أحسنت! ${Pet.name} فرحان بك 🎉"
                else "حاول مرة أخرى في المرة القادمة",
                color = if (chosen == q.answer) P.accent else P.ink,
                fontSize = 17.sp, fontWeight = FontWeight.Bold,
            )
            Sub(q.why, size = 14.sp)
            // Advancing also clears picked through the remember key above.
            Action("السؤال التالي ›", Modifier.fillMaxWidth()) { questionIndex++ }
        }

    }
}
