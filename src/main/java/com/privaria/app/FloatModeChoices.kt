/*
 * Offers three floating modes as key and label pairs; picking one saves its key to Pet.floatMode
 * and refreshes the overlay.
 */
package com.privaria.app

import android.content.Context
import androidx.compose.runtime.Composable

@Composable
private fun FloatModeChoices(ctx: Context) {
    listOf("normal" to "🐾 عادي", "mini" to "🫧 مصغّر", "quiet" to "💤 هادئ").forEach { (k, l) ->
        Choice(l, Pet.floatMode == k) { Pet.floatMode = k; PetOverlay.refresh(ctx) }
    }
}
