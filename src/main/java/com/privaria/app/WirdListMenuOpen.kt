package com.privaria.app

import androidx.compose.runtime.MutableState

// Opens the action menu for the given wird.
private class WirdListMenuOpen(
    private val zikr: Store.Zikr,
    private val menu: MutableState<Store.Zikr?>,
) : () -> Unit {
    /**
     * Stores this wird in the shared state, and whatever observes that state opens the menu for
     * it.
     */
    override fun invoke() {
        menu.value = zikr
    }
}
