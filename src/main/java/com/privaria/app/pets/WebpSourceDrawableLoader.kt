/*
 * Reads a source's bytes from PetPacks and decodes them into a Drawable.
 */
package com.privaria.app.pets

import android.graphics.ImageDecoder
import android.graphics.drawable.Drawable
import java.nio.ByteBuffer

/**
 * A missing entry or any thrown error returns null.
 */
internal suspend fun webpSourceDrawable(skin: Skin, src: Source): Drawable? = runCatching {

    PetPacks.open(skin.id, src.path)?.use { input ->

        ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(input.readBytes())))
    }
}.getOrNull()
