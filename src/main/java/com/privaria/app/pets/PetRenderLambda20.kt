/*
 * Holds every PetRender argument so PetRender can later be invoked with just a Composer and an
 * Int.
 */
package com.privaria.app.pets

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

class PetRenderLambda20(

    private val skin: Skin,

    private val state: PetState,

    private val modifier: Modifier,

    private val place: Place,

    private val showPet: Boolean,

    private val x: Float,

    private val y: Float,
    private val changed: Int,

    private val changed1: Int
) : Function2<Any?, Any?, Any?> {

    /**
     * p1 must be a Composer and p2 an Int; any other types throw ClassCastException here.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? = PetRender(

        skin,

        state,

        modifier,

        place,

        showPet,

        x,

        y,
        changed,

        changed1,

        p1 as Composer,

        p2 as Int
    )
}
