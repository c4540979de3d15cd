package com.privaria.app

import androidx.compose.runtime.Composable

// One choice per adhan mode; selecting it stores the mode
internal val AdhanModeChoices: @Composable () -> Unit = {
    val modes = listOf<Pair<Int, String>>(Pair(0, "تنبيه فقط"), Pair(1, "الأذان كاملًا"),
        Pair(2, "التكبيرات فقط"))
    for ((m, l) in modes) {
        // Checked only while the stored mode equals this entry's number: 0, 1 or 2.
        Choice(l, Adhan.mode == m) { Adhan.mode = m }
    }
}
