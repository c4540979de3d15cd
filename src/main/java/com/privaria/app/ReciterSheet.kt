package com.privaria.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ReciterSheet(private val sheet: MutableState<String?>) : @Composable () -> Unit {
    @Composable override fun invoke() {
        // Tapping only stores "reciter" as the sheet key; nothing opens here directly.
        Choice("🎙 ${Recitation.reciterName()} ▾", false) { sheet.value = "reciter" }
        // first parameter keeps its default, only the second is set
        RangeChoice(expanded = false)
    }
}
