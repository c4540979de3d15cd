/*
 * Turns the current prayer moment from Riwaq, and the season for one scene, into an asset path
 * under themes/, then decodes that asset. path() joins light() with the scene name and, only for
 * "seasons", with season(). bitmap() loads by that path and serves repeat requests from a
 * three-entry cache.
 */
package com.privaria.app

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.time.LocalDate

/**
 * Picks the themed scene image for the current prayer time and season,
 * and keeps the last few decoded images in a small LRU cache.
 */
object Scenes {
    /**
     * The true flag orders entries by access, so each read moves the entry to the end. Adding a
     * fourth entry evicts the least recently used one.
     */
    private val cache = object : LinkedHashMap<String, ImageBitmap>(4, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ImageBitmap>?) = size > 3
    }

    fun light(): String = when (Riwaq.moment()) {
        Riwaq.Moment.FAJR -> "fajr"
        Riwaq.Moment.SUNRISE -> "sunrise"
        Riwaq.Moment.DHUHR -> "dhuhr"
        Riwaq.Moment.ASR -> "asr"
        Riwaq.Moment.MAGHRIB -> "maghrib"
        Riwaq.Moment.ISHA -> "isha"
        Riwaq.Moment.MIDNIGHT -> "midnight"
    }

    fun night(): Boolean = Riwaq.moment().let { it == Riwaq.Moment.ISHA || it == Riwaq.Moment.MIDNIGHT }

    private fun season(): String = when (YearSeason.now()) {
        YearSeason.S.SPRING -> "spring"
        YearSeason.S.SUMMER -> "summer"
        YearSeason.S.AUTUMN -> "autumn"
        YearSeason.S.WINTER -> "winter"
        // No season known: fall back to the month.
        else -> when (LocalDate.now().monthValue) {
            3, 4, 5 -> "spring"
            6, 7, 8 -> "summer"
            9, 10, 11 -> "autumn"
            else -> "winter"
        }
    }

    fun path(scene: String): String {
        val l = light()
        // Example: scene "seasons" at asr in summer gives "themes/seasons-asr-summer.webp", and
        // any other scene at asr gives "themes/<scene>-asr.webp".
        return if (scene == "seasons") "themes/seasons-$l-${season()}.webp" else "themes/$scene-$l.webp"
    }

    fun bitmap(c: Context, path: String): ImageBitmap? {
        cache[path]?.let { return it }
        // A missing asset or failed decode returns null without caching, so the next call tries
        // again.
        val bmp = runCatching {
            c.assets.open(path).use { BitmapFactory.decodeStream(it) }?.asImageBitmap()
        }.getOrNull() ?: return null
        cache[path] = bmp
        return bmp
    }
}
