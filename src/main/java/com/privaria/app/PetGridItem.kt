/*
 * Shows one look as a grid cell animation, with playing true only when its id matches the current
 * look's id, and false when current is null.
 */
package com.privaria.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.privaria.app.pets.Place

@Composable
private fun PetGridItem(pm: Modifier, look: PetLooks.Look, current: PetLooks.Look?, species: Species) {
    PetLottie(
        species = species,
        modifier = pm,
        look = look,
        playing = look.id == current?.id,
        place = Place.GRID,
    )
}
