/*
 * Renders the pet companion panel into a column supplied by the caller. The panel shows a stage,
 * the pet's name, a row of five hearts, a status line and a fixed hint. Every value comes from Pet
 * and Friendship on each composition, and nothing is written back. Mood is read once, so the
 * hearts and the status line always agree.
 */
package com.privaria.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object HomeCompanionContent {

    @Composable
    operator fun invoke(panel: ColumnScope) {
                // Runs the children with the caller's ColumnScope as receiver, so they stack in
                // that column.
                with(panel) {
                    Box(Modifier.fillMaxWidth()) {
                        PetStage(Modifier.fillMaxWidth(), 110, paper = P.card)
                    }
                    Text(
                        Pet.name, color = P.ink, fontSize = 20.sp, fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth()
                    )
                    // خمسة قلوب تعكس مستوى المزاج
                    val mood = Pet.mood()
                    Row(
                        Modifier.fillMaxWidth().padding(top = 4.dp),
                        Arrangement.Center,
                        Alignment.Top
                    ) {
                        for (k in 0..4) {
                            // Heart k lights at mood 10, 30, 50, 70 or 90; for example, mood 55
                            // lights three hearts and leaves two outlined.
                            val on = mood >= (k + 1) * 20 - 10
                            Glyph(
                                if (on) Friendship.heart else "♡",
                                if (!on) P.line else if (Friendship.has("golden")) P.gold else P.accent,
                                26.dp,
                                Modifier.padding(horizontal = 3.dp)
                            )
                        }
                    }
                    Sub(
                        when {
                            // Sleep is checked first, so a sleeping pet shows this line whatever
                            // its mood.
                            Pet.asleep() -> "نائم الآن"
                            mood >= 80 -> "فرحان جدًا بيومك، بارك الله فيك"
                            mood >= 50 -> "سعيد، أكمل يومك بخير"
                            else -> "ينتظر صلواتك وأذكارك ليفرح"
                        },
                        Modifier.fillMaxWidth(),
                        12.sp
                    )
                    Sub(
                        "يفرح كلما علّمت صلاة ✓، وأتممت أذكار الصباح والمساء، ووردك، وسبّحت",
                        Modifier.fillMaxWidth(),
                        11.sp
                    )
                }
    }
}
