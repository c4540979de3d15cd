package com.privaria.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.privaria.app.pets.PetPacks
import com.privaria.app.pets.PetState
import com.privaria.app.pets.PetView
import com.privaria.app.pets.Place
import com.privaria.app.pets.Skin

/**
 * Renders a pet in its registered skin via [PetView]. Draws nothing when there is no
 * look or no skin registered for it. A look that opts into [PetLooks.Look.darkLines]
 * gets a subtle light halo behind it in dark mode.
 */
@Composable
fun PetLottie(
    species: Species,
    modifier: Modifier = Modifier,
    look: PetLooks.Look? = PetLooks.chosen(species),
    playing: Boolean = true,
    speed: Float = 1f,
    place: Place = Place.APP,
    state: PetState = PetState.IDLE,
    /** Scale forwarded to [PetView]. */
    scale: Float = 1f
) {
    // A null look means nothing is drawn; by default the look is the one chosen for the species.
    val l = look ?: return
    // A look whose id has no registered skin also draws nothing, with no placeholder.
    val skin: Skin = PetPacks.registry().skin(l.id) ?: return
    // The halo needs both the look's darkLines flag and p.dark; either one alone gives the plain
    // modifier.
    val dark = l.darkLines && P.dark
    // Soft white radial halo behind `darkLines` looks in dark mode; other looks get none.
    val halo = if (dark) {
        Modifier.background(
            Brush.radialGradient(listOf(Color.White.copy(alpha = 0.55f), Color.Transparent))
        )
    } else {
        Modifier
    }
    // The halo is chained after the caller's modifier, so it fills whatever size and padding the
    // caller set.
    PetView(skin, state, modifier.then(halo), place, playing, speed, scale)
}

/**
 * Preview grid showing every look from `PetLooks.getLooks()`, four per row. Each tile
 * renders the pet with [Place.GRID] on a card-coloured square and is labelled with
 * its look id.
 */
@Composable
fun PetLooksTest() {
    LazyVerticalGrid(
        columns = GridCells.Fixed(4),
        modifier = Modifier.fillMaxSize()
    ) {
        for ((species, looks) in PetLooks.getLooks()) {
            for (look in looks) {
                // One grid item per look, flattened across all species; items have no keys, so
                // they are identified by position.
                item {
                    Column(
                        modifier = Modifier.padding(4.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Box(
                            modifier = Modifier
                                .size(80.dp)
                                .background(P.card),
                            contentAlignment = Alignment.TopStart
                        ) {
                            // The look is passed explicitly so every look is previewed, not only
                            // the chosen one.
                            PetLottie(species, Modifier.fillMaxSize(), look, place = Place.GRID)
                        }

                        Text(
                            text = look.id,
                            color = P.ink,
                            fontSize = 11.sp
                        )
                    }
                }
            }
        }
    }
}
