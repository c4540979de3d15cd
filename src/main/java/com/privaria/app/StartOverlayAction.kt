/*
 * Starts the pet overlay for the given context from a coroutine.
 */
package com.privaria.app

import android.content.Context

internal suspend fun startOverlayAction(ctx: Context) {
    PetOverlay.start(ctx)
}
