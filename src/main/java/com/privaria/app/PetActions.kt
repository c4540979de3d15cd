package com.privaria.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.privaria.app.pets.PetState

/** A state the user asked the pet for, with the time it was asked; the stage plays it. */
object PetActions {
    var request by mutableStateOf<Pair<PetState, Long>?>(null)

    fun ask(s: PetState) { request = s to System.currentTimeMillis() }
}
