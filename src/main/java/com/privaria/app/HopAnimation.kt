/*
 * Suspends while bouncing the hop value up to 1 and back to 0 twice, about 740 ms in total.
 */
package com.privaria.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun hopAnimation(hop: Animatable<Float, AnimationVector1D>) {
    repeat(2) {
        hop.animateTo(1f, tween(170))
        hop.animateTo(0f, tween(200))
    }
}
