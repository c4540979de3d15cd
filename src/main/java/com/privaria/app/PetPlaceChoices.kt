package com.privaria.app

import androidx.compose.runtime.Composable

internal object PetPlaceChoices {
    @Composable
    operator fun invoke() {
        // Any Pet.place value other than "top", "ground" or "off" leaves no choice selected.
        val isTop = Pet.place == "top"
        Choice(
            "أعلى الشاشة",
            isTop
        ) { Pet.place = "top" }
        val isGround = Pet.place == "ground"
        Choice(
            "أرضية في الأسفل",
            isGround
        ) { Pet.place = "ground" }
        val isOff = Pet.place == "off"
        Choice(
            "مخفي",
            isOff
        ) { Pet.place = "off" }
    }
}
