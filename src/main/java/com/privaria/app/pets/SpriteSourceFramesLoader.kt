/*
 * Decodes a sprite source into frames, passing 512 like PetPerf.framePx.
 */
package com.privaria.app.pets

import android.graphics.Bitmap

internal suspend fun spriteSourceFrames(skin: Skin, src: Source): List<Bitmap> =
    spriteFrames(skin, src, 512)
