/*
 * Gifts unlock by comparing each gift's bond cost with Progress.bondPoints, so nothing is stored
 * per gift. The list is built once, lazily, from four fixed gifts plus one gift per frame and per
 * theme entry, and is sorted by cost. Prefs hold the chosen nick and the id of the last gift
 * crossed, which waits there until giftSeen clears it.
 */
package com.privaria.app

/** Friendship gifts: frames, themes, a badge and perks, each opened by bond points alone. */
object Friendship {
    const val heart = "♥"

    enum class Kind(val ar: String) { FRAME("إطار"), THEME("ثيم"), BADGE("وسام"), PERK("ميزة") }

    class Gift(val id: String, val icon: String, private val title: String, val about: String, val bond: Int, val kind: Kind) {
        // Frames and themes take the name their own table gives them.
        val name: String get() = when (kind) {
            // Matches the frame table after removing the prefix; first throws if no frame has that
            // id.
            Kind.FRAME -> Progress.frames.first { it.id == id.removePrefix("frame_") }.name
            Kind.THEME -> Looks.byId(id.removePrefix("theme_")).name
            else -> title
        }
    }

    private val frameBonds = listOf("night" to 50, "gold" to 150, "pattern" to 300, "dawn" to 500, "rose" to 750,
        "ocean" to 1000, "desert" to 1500, "lantern" to 2000, "zellige" to 2500, "aurora" to 3000,
        "pearl" to 4000, "royal" to 5000, "crystal" to 6000, "galaxy" to 8000)

    private val themeIds = listOf("breeze", "dusk", "moon", "lantern", "garden", "zellige", "rain", "aurora",
        "illuminated", "sky", "stars", "light", "snow", "petals", "fireflies", "bubbles", "dunes", "rosette",
        "skyline", "cactus", "ramadan", "damask", "arizona", "ink", "glass", "velvet", "riwaq", "sultani",
        "oasis", "stained", "paperworld", "observatory", "seasons", "marble", "c_arches", "c_diwan",
        "c_palms", "c_lamps", "c_cutouts", "c_spheres", "c_home", "c_palace")

    /**
     * Theme costs rise by 235 per position: the first theme costs 100, the third 570, and the last
     * of the 42 costs 9735. sortedBy is stable, so the perk at 100 stays ahead of the first theme
     * at 100.
     */
    val gifts: List<Gift> by lazy {
        (listOf(
            Gift("greet", "☀", "تحية الصباح", "يحيّيك صديقك كل صباح باسمك", 100, Kind.PERK),
            Gift("golden", "💛", "القلوب الذهبية", "قلوب المزاج تصير ذهبية", 375, Kind.PERK),
            Gift("nick", "🏷", "لقب لصديقك", "تختار له لقبًا يفوق مستواه", 750, Kind.PERK),
            Gift("certificate", "📜", "شهادة الصداقة", "شهادة صداقتكما صورةً تشاركها", 1500, Kind.BADGE),
        ) + frameBonds.map { (id, b) -> Gift("frame_$id", "🖼", "", "لأداة صديقك على الشاشة الرئيسية", b, Kind.FRAME) }
          + themeIds.mapIndexed { i, id -> Gift("theme_$id", "🎨", "", "ثيم للتطبيق كله", 100 + i * 235, Kind.THEME) })
            .sortedBy { it.bond }
    }

    fun gift(id: String): Gift? = gifts.firstOrNull { it.id == id }
    fun has(id: String): Boolean = gift(id)?.let { Progress.bondPoints >= it.bond } ?: false
    /**
     * The list is sorted by cost, so this is the cheapest gift not yet reached, or null once every
     * gift is held.
     */
    fun next(): Gift? = gifts.firstOrNull { it.bond > Progress.bondPoints }

    fun frameGift(id: String): Gift? = gift("frame_$id")
    /**
     * A frame or theme with no gift entry counts as open from the start.
     */
    fun frameOpen(id: String): Boolean = frameGift(id)?.let { has(it.id) } ?: true
    fun themeGift(id: String): Gift? = gift("theme_$id")
    fun themeOpen(id: String): Boolean = themeGift(id)?.let { has(it.id) } ?: true

    /**
     * The nick is saved cut to 24 characters, and each write bumps Store.
     */
    var nick: String
        get() = Store.prefs.getString("friend_nick", "") ?: ""
        set(v) { Store.prefs.edit().putString("friend_nick", v.take(24)).apply(); Store.bump() }

    /** The chosen nick once that gift is held, else the level title. */
    fun title(): String = nick.takeIf { has("nick") && it.isNotBlank() } ?: Progress.title()

    /** A word when the next gift is near. */
    fun line(): Pet.Say? {
        val g = next() ?: return null
        // A line appears only within 20 points: with the next gift at 150, holding 135 leaves 15
        // and gives a line, while holding 129 leaves 21 and gives null.
        val left = g.bond - Progress.bondPoints
        return if (left > 20) null else Pet.Say("${g.icon} بقي ${Quran.digits(left)} $heart على «${g.name}»")
    }

    /** Bond went from before to after: the highest gift crossed waits to be celebrated. */
    fun crossed(before: Int, after: Int) {
        // The range leaves out before and includes after, so no gain finds nothing. From 90 to
        // 110, both gifts at 100 match and the later one, the theme, is kept. A newer crossing
        // overwrites one not yet seen.
        val g = gifts.lastOrNull { it.bond in (before + 1)..after } ?: return
        Store.prefs.edit().putString("friend_new", g.id).apply()
    }

    fun newGift(): Gift? = Store.prefs.getString("friend_new", null)?.let { gift(it) }
    fun giftSeen() { Store.prefs.edit().remove("friend_new").apply(); Store.bump() }
}
