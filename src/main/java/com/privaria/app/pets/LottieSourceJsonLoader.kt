/*
 * Builds a Lottie composition from a skin's JSON source, or returns null when DotLottie has none.
 */
package com.privaria.app.pets

import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.LottieCompositionFactory

internal suspend fun lottieSourceJson(skin: Skin, src: Source): LottieComposition? {

    val json = DotLottie.json(skin.id, src.path) ?: return null

    // The cache key joins skin id and path; a failed parse leaves value null.
    return LottieCompositionFactory.fromJsonStringSync(json, "dl:${skin.id}/${src.path}").value
}
