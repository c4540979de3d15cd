/*
 * Renders one page of a collection reader inside an AnimatedContent scope, chosen by index i. An
 * index past the last item shows a completion screen whose restart action calls Data.colReset and
 * sets the shared cur state to 0. Otherwise it shows the item card, compares the stored count from
 * Data.colCounts with the item's required count, and styles the card as finished or pending. Taps
 * call the caller's tap callback, long presses copy the text, and the buttons below write counts
 * back through Data.colSet.
 */
package com.privaria.app

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// صفحة الذكر رقم i داخل AnimatedContent للقارئ؛ بعد آخر ذكر تظهر شاشة الإتمام
@Composable
fun AnimatedContentScope.CollectionReaderPage(
    i: Int,
    c: Collection,
    ctx: Context,
    cur: MutableState<Int>,
    tap: () -> Unit
) {
    // i equal to items.size, for example 5 with five items, selects the completion screen instead
    // of indexing out of range.
    if (i >= c.items.size) {
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            Text("✓", color = P.gold, fontSize = 64.sp)
            Text("أتممت ${c.title}، تقبّل الله منك", color = P.ink, fontSize = 20.sp,
                fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            Text("البدء من جديد",
                Modifier.padding(top = 12.dp).clip(L.shape(10.dp)).clickable {
                    Data.colReset(c.id)
                    cur.value = 0
                }.padding(10.dp),
                color = P.accent, fontSize = 14.sp)
        }
    } else {
        val item = c.items[i]
        // Reads position i of the stored counts for this collection, so that list must have at
        // least items.size entries.
        val n = Data.colCounts(c.id)[i]
        // With item.count 3, n of 3 or more marks the item finished.
        val fin = n >= item.count
        // Only text longer than 380 characters gets vertical scrolling, inside the 520 dp height
        // cap.
        Column(
            Modifier.fillMaxWidth().heightIn(max = 520.dp).clip(L.shape(22.dp))
                .background(if (fin) P.surface else P.card)
                .border(2.dp, (if (fin) P.gold else P.accent).copy(alpha = if (fin) 0.6f else 0.7f), L.shape(22.dp))
                // ضغطة طويلة تنسخ النص، والضغطة العادية تعدّ
                .combinedClickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onLongClick = { copy(ctx, item.text) },
                    onClick = { tap() }
                )
                .then(if (item.text.length > 380) Modifier.verticalScroll(rememberScrollState()) else Modifier)
                .padding(horizontal = 20.dp, vertical = 22.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The note line is shown only when the note is non-empty.
            if (item.note.isNotEmpty()) {
                Text(item.note, Modifier.padding(bottom = 10.dp), color = P.gold, fontSize = 12.sp,
                    fontWeight = FontWeight.Medium, textAlign = TextAlign.Center)
            }
            // Size and line height scale together; with textScale 1.5 they become 31.5 sp and 54
            // sp.
            Text(item.text, color = if (fin) P.muted else P.ink, fontSize = (21 * Data.textScale).sp,
                fontFamily = Fonts.naskh, textAlign = TextAlign.Center, lineHeight = (36 * Data.textScale).sp)
            // A count of 1 or less uses the single-time wording.
            Sub(
                if (item.count > 1) "يُقال ${item.count} مرات" else "يُقال مرة واحدة",
                Modifier.padding(top = 12.dp),
                12.sp
            )
            // The row stays empty when the item is unfinished and n is 0.
            Row(Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (fin) {
                    // Writing 0 makes fin false, so the item becomes pending again.
                    Choice("↺ أعد قراءته (غير منجز)", false) { Data.colSet(c.id, i, 0) }
                } else if (n > 0) {
                    // This button appears only when n is above 0, so the decrement never stores a
                    // value below 0.
                    Choice("− تراجع عن عدّة", false) { Data.colSet(c.id, i, n - 1) }
                }
            }
        }
    }
}
