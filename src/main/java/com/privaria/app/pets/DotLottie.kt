/*
 * Turns a zipped .lottie archive from PetPacks into a Lottie JSON string with its images embedded
 * as base64 data URIs. json() reads every archive entry into a name-to-bytes map. It picks the
 * animation named by the manifest's first entry, or else the first .json under animations/ or a/.
 * It then rewrites each image asset's path and caches the result under "skinId/path".
 */
package com.privaria.app.pets

import android.util.Base64
import android.util.LruCache
import java.io.ByteArrayInputStream
import java.util.zip.ZipInputStream
import org.json.JSONObject

/**
 * يقرأ ملف .lottie (ZIP): يجد الأنميشن داخل animations/ أو a/ ويضمّن الصور inline.
 * يُعيد JSON لوتي جاهزًا.
 */
object DotLottie {

    /**
     * Holds up to 8 finished JSON strings; a null result returns before cache.put, so a failing
     * lookup reopens the archive each time.
     */
    private val cache = LruCache<String, String>(8)

    fun json(skinId: String, path: String): String? {
        val key = "$skinId/$path"
        cache.get(key)?.let { return it }

        val bytes = PetPacks.open(skinId, path)?.use { it.readBytes() } ?: return null
        val entries = HashMap<String, ByteArray>()
        ZipInputStream(ByteArrayInputStream(bytes)).use { zin ->
            while (true) {
                val e = zin.nextEntry ?: break
                // Directory entries are skipped, and a repeated entry name keeps the later entry's
                // bytes.
                if (!e.isDirectory) entries[e.name] = zin.readBytes()
            }
        }
        // إن لم يدلّ المانيفست على ملف موجود، خذ أول .json في "animations/" أو "a/".
        val manifest = entries["manifest.json"]?.let { JSONObject(String(it)) }
        val firstId = manifest?.optJSONArray("animations")?.optJSONObject(0)?.optString("id")
        val animBytes =
            firstId?.let { entries["animations/$it.json"] ?: entries["a/$it.json"] }
                ?: entries.entries.firstOrNull {
                    (it.key.startsWith("animations/") || it.key.startsWith("a/")) && it.key.endsWith(".json")
                }?.value ?: return null

        val o = JSONObject(String(animBytes))
        // ضمّن الصور كـ data URI بدل المسارات داخل الأرشيف
        o.optJSONArray("assets")?.let { a ->
            for (i in 0 until a.length()) {
                val asset = a.getJSONObject(i)
                val p = asset.optString("p")
                if (p.isEmpty() || p.startsWith("data:")) continue
                // Matches by the suffix "/" + p, so an image stored at the archive root is not
                // found and its asset keeps the original path. When several entries match, HashMap
                // order decides which one is used.
                val imgEntry = entries.entries.firstOrNull { it.key.endsWith("/" + p) } ?: continue
                val img = imgEntry.value
                // A first byte of 0x89 gives png and bytes 8 to 11 reading "WEBP" give webp; every
                // other image is labelled jpeg.
                val mime = when {
                    img.size > 4 && img[0] == 0x89.toByte() -> "png"
                    img.size > 12 && String(img, 8, 4, Charsets.UTF_8) == "WEBP" -> "webp"
                    else -> "jpeg"
                }
                val b64 = Base64.encodeToString(img, Base64.NO_WRAP)
                // Clearing u and setting e to 1 marks the asset as embedded, so p is read as data
                // rather than as a file name joined to a folder.
                asset.put("p", "data:image/$mime;base64,$b64").put("u", "").put("e", 1)
            }
        }
        val s = o.toString()
        cache.put(key, s)
        return s
    }
}
