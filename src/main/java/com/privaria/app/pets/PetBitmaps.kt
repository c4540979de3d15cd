/*
 * Reads images from PetPacks by skin id and path, decodes them shrunk by a power-of-two factor,
 * and keeps the results in an LRU cache sized in bytes and keyed by skin, path and target size.
 */
package com.privaria.app.pets

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache

/**
 * 依 (pack, path) 快取 [Bitmap]。
 *
 * 關鍵：以 inSampleSize 依目標尺寸縮碼，**絕不以原圖全尺寸解碼**。
 */
object PetBitmaps {
    /**
     * The budget is a sixteenth of the heap, capped at 24 MiB; for example, a 256 MiB heap gives
     * 16 MiB.
     */
    private val max = (Runtime.getRuntime().maxMemory() / 16).coerceAtMost(24L shl 20).toInt()
    val cache: LruCache<String, Bitmap> = object : LruCache<String, Bitmap>(max) {
        override fun sizeOf(k: String, v: Bitmap) = v.byteCount
    }

    /** @param maxPx 縮碼目標（像素）：取樣倍率只在縮碼後寬高仍都不小於此值時才加倍。*/
    fun get(skinId: String, path: String, maxPx: Int = 1024): Bitmap? {
        val key = "$skinId/$path@$maxPx"
        cache.get(key)?.let { return it }
        val bytes = PetPacks.open(skinId, path)?.use { it.readBytes() } ?: return null
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        var sample = 1
        // Example: a 4000x3000 image with maxPx 1024 stops at sample 2, because 3000/4 is below
        // 1024, so it decodes at 2000x1500.
        while (bounds.outWidth / (sample * 2) >= maxPx && bounds.outHeight / (sample * 2) >= maxPx) {
            sample *= 2
        }
        val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size,
            BitmapFactory.Options().apply { inSampleSize = sample }) ?: return null
        cache.put(key, bmp)
        return bmp
    }
}
