package com.privaria.app

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class AyahSheetActions(private val ctx: Context, private val a: MutableState<Quran.Ayah>, private val inContext: (() -> Unit)?, private val close: () -> Unit) {
    @Composable operator fun invoke() {
        Choice("▶ هذه الآية", true) {
            Recitation.play(ctx, a.value.s, a.value.a, range = Recitation.Range.AYAH)
            // The sheet stays open after playing when an in-context action exists, and closes
            // otherwise.
            if (inContext == null) close()
        }
        Choice("⏩ من هنا: ${Recitation.rangeText()}", false) {
            Recitation.play(ctx, a.value.s, a.value.a)
            if (inContext == null) close()
        }
        Choice("🔁 حفظها ×5", false) {
            Recitation.repeat = 5
            Recitation.play(ctx, a.value.s, a.value.a)
            if (inContext == null) close()
        }
        // The in-context choice is shown only when a callback was given.
        inContext?.let { open ->
            Choice("📖 في سياقها", false) {
                close()
                open()
            }
        }
    }
}
