/*
 * Callback that writes the given wird's id into the shared selection state.
 */
package com.privaria.app

import androidx.compose.runtime.MutableState

private class WirdListSelect(
    private val zikr: Store.Zikr,
    private val selected: MutableState<Long?>,
) : () -> Unit {
    override fun invoke() {
        selected.value = zikr.id
    }
}
