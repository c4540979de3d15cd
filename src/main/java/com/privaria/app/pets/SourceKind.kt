/*
 * Names asset source formats, each with the file extensions it accepts.
 */
package com.privaria.app.pets

/** Source format of an asset. */
enum class SourceKind(val ext: Set<String>) {
    LOTTIE(setOf("json")),
    DOTLOTTIE(setOf("lottie")),
    SPRITE(setOf("png", "webp")),
    FRAMES(setOf("png", "webp")),
    WEBP(setOf("webp")),
    PNG(setOf("png", "webp")),
    RIVE(setOf("riv")),
    RIG(setOf("json"));

    companion object {
        /**
         * Matches enum names ignoring case, not extensions: "lottie" gives LOTTIE, and unknown
         * text gives null.
         */
        fun of(s: String): SourceKind? =
            entries.firstOrNull { it.name.equals(s, ignoreCase = true) }
    }
}
