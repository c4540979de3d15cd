package com.privaria.app

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.flow.FlowCollector

internal class PageCounterCollector(
    private val currentPage: MutableIntState,
) : FlowCollector<Int> {
    // Emitted indices are zero-based; the stored number is one-based.
    override suspend fun emit(value: Int) {
        // Example: an emitted 0 stores 1, and an emitted 9 stores 10.
        currentPage.intValue = value + 1
    }
}
