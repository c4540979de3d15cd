/*
 * Offers fixed reminder intervals; picking one saves it to Pet.every and refreshes the overlay so
 * it applies at once.
 */
package com.privaria.app

import android.content.Context
import androidx.compose.runtime.Composable

@Composable
private fun EveryChoices(ctx: Context) {
    listOf(15, 30, 60, 120, 180).forEach { m ->
        val label = if (m < 60) "$m دقيقة" else "${m / 60} ساعة"
        Choice(label, Pet.every == m) { Pet.every = m; PetOverlay.refresh(ctx) }
    }
}
