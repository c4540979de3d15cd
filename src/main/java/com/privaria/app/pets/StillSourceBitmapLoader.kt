/*
 * Fetches a still bitmap from PetBitmaps by skin id, path and 512.
 */
package com.privaria.app.pets

import android.graphics.Bitmap

internal suspend fun stillSourceBitmap(skin: Skin, path: String): Bitmap? =
    PetBitmaps.get(skin.id, path, 512)
