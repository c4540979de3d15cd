/*
 * Keeps a fixed catalogue of places, each pairing a time-zone ID with a display name, and tracks
 * which of them the user has picked. The picks are saved in shared preferences as one string of
 * names joined by '|'. Reading splits that string and keeps only names found in the catalogue,
 * using a built-in list when nothing is saved. Writing saves the list and calls Store.bump().
 * place() turns a saved name back into its Place.
 */
package com.privaria.app

/** World clock - a fixed list of cities/timezones the user chooses from. */
object WorldClock {
    /**
     * Several entries share one zone (three use Asia/Riyadh), so the name, not the zone,
     * identifies a pick, and both chosen and place() match on it.
     */
    data class Place(val zone: String, val name: String)

    /** The Muslim world first, then the major regions. */
    val places = listOf(
        Place("Asia/Riyadh", "مكة المكرمة"),
        Place("Asia/Riyadh", "المدينة المنورة"),
        Place("Asia/Riyadh", ""),
        Place("Asia/Jerusalem", ""),
        Place("Africa/Cairo", ""),
        Place("Asia/Amman", ""),
        Place("Asia/Damascus", ""),
        Place("Asia/Beirut", ""),
        Place("Asia/Baghdad", ""),
        Place("Asia/Kuwait", ""),
        Place("Asia/Qatar", ""),
        Place("Asia/Bahrain", ""),
        Place("Asia/Dubai", ""),
        Place("Asia/Muscat", ""),
        Place("Asia/Aden", ""),
        Place("Africa/Khartoum", ""),
        // North Africa
        Place("Africa/Tripoli", ""),
        Place("Africa/Tunis", ""),
        Place("Africa/Algiers", ""),
        Place("Africa/Casablanca", "الدار البيضاء"),
        Place("Africa/Nouakchott", ""),
        Place("Africa/Mogadishu", ""),
        // Türkiye, Iran & near
        Place("Europe/Istanbul", ""),
        Place("Asia/Tehran", ""),
        // South Asia
        Place("Asia/Karachi", ""),
        Place("Asia/Kolkata", ""),
        Place("Asia/Dhaka", ""),
        // South-East & Central Asia
        Place("Asia/Kuala_Lumpur", ""),
        Place("Asia/Jakarta", ""),
        Place("Asia/Tashkent", ""),
        Place("Asia/Almaty", ""),
        Place("Asia/Baku", ""),
        // Sub-Saharan Africa
        Place("Africa/Lagos", ""),
        Place("Africa/Dakar", ""),
        Place("Africa/Nairobi", ""),
        Place("Africa/Johannesburg", ""),
        // Europe
        Place("Europe/Berlin", ""),
        Place("Europe/Paris", ""),
        Place("Europe/London", ""),
        Place("Europe/Madrid", ""),
        Place("Europe/Rome", ""),
        Place("Europe/Amsterdam", ""),
        Place("Europe/Brussels", ""),
        Place("Europe/Vienna", ""),
        Place("Europe/Stockholm", ""),
        Place("Europe/Oslo", ""),
        Place("Europe/Copenhagen", ""),
        Place("Europe/Athens", ""),
        Place("Europe/Sarajevo", ""),
        Place("Europe/Moscow", ""),
        // North America & South America
        Place("America/New_York", ""),
        Place("America/Toronto", ""),
        Place("America/Chicago", ""),
        Place("America/Denver", ""),
        Place("America/Los_Angeles", "لوس أنجلوس"),
        Place("America/Mexico_City", ""),
        Place("America/Sao_Paulo", "ساو باولو"),
        Place("America/Argentina/Buenos_Aires", "بوينس آيرس"),
        // East & South-East Asia, Oceania
        Place("Asia/Shanghai", ""),
        Place("Asia/Tokyo", ""),
        Place("Asia/Seoul", ""),
        Place("Asia/Singapore", ""),
        Place("Australia/Sydney", ""),
        Place("Pacific/Auckland", ""),
    )

    /**
     * Returned only when no "world_places" value is saved, and unlike a saved list it is not
     * filtered against places.
     */
    private val defaults = listOf(
        "", "", "",
        "", "", "",
    )

    /**
     * The setter saves names as given, in order, and read-back keeps that order.
     */
    var chosen: List<String>
        get() {
            val raw = Store.prefs.getString("world_places", null)
            // With a saved "X|Y" where only X names a place, this yields [X]. A saved list that
            // matches nothing yields an empty list, not defaults, since the elvis acts only when
            // raw is null.
            return raw?.split('|')?.filter { n -> places.any { it.name == n } } ?: defaults
        }
        set(v) { Store.prefs.edit().putString("world_places", v.joinToString("|")).apply(); Store.bump() }

    /** Look up a place by name; null if not found. */
    fun place(name: String): Place? = places.firstOrNull { it.name == name }
}
