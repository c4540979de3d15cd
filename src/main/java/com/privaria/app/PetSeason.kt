package com.privaria.app

import com.privaria.app.pets.Season

// Ramadan season for the pet, taken from the user's Hijri date (Data.hijri).
object PetSeason {
    // Ramadan: Hijri month 9, days 1 to 30.
    val ramadan = Season(9, 1, 9, 30)

    // Which season is active. A non-blank "pet_season_preview" pref overrides it; otherwise
    // it is driven by the user's own hijri date. null = no season.
    fun now(): String? {
        val preview = Store.prefs.getString("pet_season_preview", null)
        // Any non-blank value is returned as is, even one that isRamadan does not match.
        if (!preview.isNullOrBlank()) return preview

        val h = Data.hijri()
        // A year of 0 or less counts as no usable date, so there is no season.
        return if (h.year > 0 && ramadan.contains(h.month, h.day)) "ramadan" else null
    }

    fun isRamadan(): Boolean = now() == "ramadan"

    // A themed Ramadan line the pet says while this is on (null otherwise). Rotates deterministically.
    fun line(n: Int): String? = if (!isRamadan()) null else listOf(
        "رمضان مبارك! 🌙",
        "تقبّل الله صيامك وقيامك",
        "هل قرأت وردك اليوم؟ رمضان شهر القرآن",
        "لا تنسَ السحور، ففيه بركة",
        "اللهم بلّغنا ليلة القدر",
    )[Math.floorMod(n, 5)]
}
