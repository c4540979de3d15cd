/*
 * Shows three choices whose selected flag compares Pet.place with "top", "ground" or "off".
 * Tapping one stores that string, so at most one choice is selected.
 */
package com.privaria.app

import androidx.compose.runtime.Composable

internal object PetPlaceChoices {
    @Composable
    operator fun invoke() {
        Choice(
            "أعلى الشاشة",
            Pet.place == "top"
        ) { Pet.place = "top" }
        Choice(
            "أرضية في الأسفل",
            Pet.place == "ground"
        ) { Pet.place = "ground" }
        Choice(
            "مخفي",
            Pet.place == "off"
        ) { Pet.place = "off" }
    }
}
