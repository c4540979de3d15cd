package com.privaria.app

import android.content.SharedPreferences
import com.privaria.app.pets.PetPacks
import java.time.LocalDate
import org.json.JSONException
import org.json.JSONObject

/**
 * XP, levels, bond, frames and badges for the pet, kept per profile
 * (kids get their own "kid_" keys) in the app's preferences.
 */
object Progress {

    /** Most bond points a capped source can add in one day. */
    const val BOND_DAY = 40

    /** Most XP that can be earned in one day. */
    const val DAY_MAX = 300

    /** Named bond stages and the bond points each one starts at. */
    private val bondSteps = listOf(
        0 to "تعارف",       // getting to know each other
        50 to "ألفة",       // they've become used to each other
        150 to "مودّة",     // real affection
        375 to "صحبة",      // companionship
        750 to "أخوّة",     // a brotherly bond
        1500 to "رفقة العمر", // a friendship for life
        2500 to "صفاء الودّ", // pure devotion
        4000 to "وفاء",     // loyalty
        6000 to "خُلّة صافية", // an unmarred friendship
        10000 to "صحبة لا تنقطع" // a friendship that never ends
    )

    // Cumulative XP needed to reach each level up to 1000, built on first use.
    private val needs: IntArray by lazy {
        val a = IntArray(1001)
        // Cumulative XP: level 1 needs 0, and each later level n adds n*75. So need(2)=150,
        // need(3)=375 and need(4)=675. In closed form, need(n) = 75*(n(n+1)/2 - 1). Index 0 is
        // never read.
        for (n in 2 until 1001) a[n] = a[n - 1] + step(n)
        a
    }

    private val sp: SharedPreferences get() = Store.prefs

    /** Kids mode keeps its own progress under prefixed keys. */
    private fun pk(name: String): String = if (Pet.kids) "kid_$name" else name

    /**
     * This is an ISO date in the device's default zone, so the daily caps reset at local midnight.
     */
    private fun today(): String = LocalDate.now().toString()

    /** XP earned today across all kinds. */
    fun todayTotal(): Int = Kind.entries.sumOf { todayXp(it) }

    /** How each kind of act earns XP, as shown to the user. */
    fun how(k: Kind): String = when (k) {
        Kind.PAGE -> "كل صفحة قرآن تقرؤها، من وردك أو خارجه: تبقى عليها 20 ثانية في المصحف، أو تقلّبها في وضع القراءة أو في «اقرأ وردك»"
        Kind.LISTEN -> "كل آية تسمعها حتى آخرها بصوت أي قارئ"
        Kind.WIRD -> "إتمام ورد اليوم من ختمتك (يُحسب عند آخر صفحة منه، أينما قرأته بالترتيب)"
        Kind.KHATMA -> "ختم القرآن كاملًا (يكمّل نقاط يومك حتى 300 ولا يتجاوزها)"
        Kind.HADITH -> "كل حديث تقرؤه 15 ثانية"
        Kind.SHARH -> "كل شرح حديث تبقى عليه دقيقة"
        Kind.STUDY -> "كل درس تجويد تتمّه، وكل مقطع تحفظه أو تراجعه"
        Kind.DEED -> "كل صلاة تعلّمها ✓، وإتمام أذكار، وصدقة، وكل 33 تسبيحة"
    }

    /**
     * Count one act once per day per key, within the kind's daily cap and the
     * overall daily cap. Returns the XP actually added.
     */
    fun record(kind: Kind, key: String): Int {
        val d = today()
        // When the stored day is not today, the day starts empty. Yesterday's seen ids no longer
        // block the same key.
        val day = if (sp.getString(pk("prog_day"), "") == d)
            JSONObject(sp.getString(pk("prog_today"), "{}")!!) else JSONObject()
        val seen = day.optJSONObject("seen") ?: JSONObject()
        val id = "${kind.name}:$key"
        if (seen.has(id)) return 0
        seen.put(id, 1)
        val got = day.optJSONObject("xp") ?: JSONObject()
        val before = got.optInt(kind.name)
        val dayTotal = Kind.entries.sumOf { got.optInt(it.name) }
        // The act's XP is the smallest of three limits: its own per-act XP, what is left of the
        // kind's daily cap, and what is left of DAY_MAX. For example, a PAGE act (2 XP) with 299
        // XP already earned today adds 1. KHATMA (200 XP) with 250 already earned adds only 50,
        // which is how it "tops up" the day to 300. The id stays marked as seen even when 0 is
        // added, so the same act cannot be retried later that day.
        val add = minOf(kind.xp, minOf(kind.cap - before, DAY_MAX - dayTotal)).coerceAtLeast(0)
        got.put(kind.name, before + add)
        // Per-act amounts let unrecord() take back exactly what was given.
        val amt = day.optJSONObject("amt") ?: JSONObject()
        amt.put(id, add)
        day.put("seen", seen).put("xp", got).put("amt", amt)
        val e = sp.edit().putString(pk("prog_day"), d)
            .putString(pk("prog_today"), day.toString())
        // The lifetime count goes up even when the caps allow 0 XP. Totals such as pages1000
        // therefore keep counting pages read past the daily cap.
        count(e, kind)
        // This is read before apply(). SharedPreferences.apply() updates the in-memory values at
        // once, so level() after it already sees the new XP.
        val oldLevel = level()
        if (add > 0) e.putInt(pk("pet_xp"), xp + add)
        e.apply()
        if (Pet.since == 0L && Pet.species != null) Pet.since = System.currentTimeMillis()
        if (level() > oldLevel) {
            (oldLevel + 1..level()).forEach { Journal.level(it) }
            levelUp(level())
        }
        if (add > 0 && kind == Kind.KHATMA) {
            // The larger of the two khatma counts is remembered.
            Pet.remember("khatma", maxOf(Data.khatmaCount, total(Kind.KHATMA)))
        }
        // This is called for every new page, even when the caps allowed 0 XP.
        if (kind == Kind.PAGE) Pet.readingHour()
        checkBadges()
        Store.bump()
        return add
    }

    /** Undo one of today's acts and take its XP back. */
    @Throws(JSONException::class)
    fun unrecord(kind: Kind, key: String) {
        val d = today()
        // Only today's acts can be undone. Once the day has rolled over, the act and its XP stay.
        if (sp.getString(pk("prog_day"), "") != d) return
        val day = JSONObject(sp.getString(pk("prog_today"), "{}")!!)
        val seen = day.optJSONObject("seen") ?: return
        val id = "${kind.name}:$key"
        if (!seen.has(id)) return
        seen.remove(id)
        val amt = day.optJSONObject("amt") ?: JSONObject()
        // If a seen id has no stored amount, it gives back nothing, but it is still un-seen and
        // uncounted.
        val back = amt.optInt(id, 0)
        amt.remove(id)
        val got = day.optJSONObject("xp") ?: JSONObject()
        got.put(kind.name, (got.optInt(kind.name) - back).coerceAtLeast(0))
        day.put("seen", seen).put("xp", got).put("amt", amt)
        // This takes back XP and the lifetime count only. A level already celebrated and badges
        // already granted are left as they are.
        sp.edit().putString(pk("prog_today"), day.toString())
            .putInt(pk("pet_xp"), (xp - back).coerceAtLeast(0))
            .putInt(pk("prog_n_${kind.name}"), (total(kind) - 1).coerceAtLeast(0)).apply()
        Store.bump()
    }

    private fun count(e: SharedPreferences.Editor, k: Kind) {
        e.putInt(pk("prog_n_${k.name}"), total(k) + 1)
    }

    /** How many acts of this kind were ever counted. */
    fun total(k: Kind): Int = sp.getInt(pk("prog_n_${k.name}"), 0)

    /** XP of this kind earned today. */
    fun todayXp(k: Kind): Int =
        if (sp.getString(pk("prog_day"), "") == today())
            JSONObject(sp.getString(pk("prog_today"), "{}")!!).optJSONObject("xp")?.optInt(k.name) ?: 0
        else 0

    val xp: Int get() = sp.getInt(pk("pet_xp"), 0)

    fun stepGrowth(n: Int): Int = 75

    /** XP gained going into level n. */
    fun step(n: Int): Int = if (n <= 1) 0 else n * 75

    /** Cumulative XP needed to be at level n. */
    fun need(n: Int): Int = when {
        n <= 1 -> 0
        // Past 1000 the extra steps are summed on each call rather than looked up. need(1001) is
        // needs[1000] + 75075.
        n <= 1000 -> needs[n]
        else -> needs[1000] + (1001..n).sumOf { step(it) }
    }

    /** The level reached with x XP. */
    fun level(x: Int = xp): Int {
        var n = 1
        // This walks up from level 1, so any x below 150 (including 0) gives level 1.
        while (need(n + 1) <= x) n++
        return n
    }

    /** The friendship title for a level. */
    fun title(l: Int = level()): String = when {
        l >= 12 -> "صديق العمر"
        l >= 9 -> "رفيق الدرب"
        l >= 7 -> "الخِلّ الوفيّ"
        l >= 5 -> "الصاحب"
        l >= 3 -> "الرفيق"
        else -> "صديق جديد"
    }

    /**
     * Whether level-ups and new badges are surfaced for celebration. On by
     * default; XP still accrues either way.
     */
    var showLevels: Boolean
        get() = sp.getBoolean("prog_show", true)
        set(v) { sp.edit().putBoolean("prog_show", v).apply(); Store.bump() }

    /** Store the reached level for a celebration and let the pet remember it. */
    private fun levelUp(l: Int) {
        sp.edit().putInt(pk("prog_levelup"), l).apply()
        Pet.remember("level", l)
    }

    /** If a level-up is waiting to be celebrated, which one. */
    fun pendingLevelUp(): Int? =
        sp.getInt(pk("prog_levelup"), 0).takeIf { it > 1 && showLevels }

    /** Acknowledge the celebration so it plays once. */
    fun celebrated() {
        sp.edit().remove(pk("prog_levelup")).apply(); Store.bump()
    }

    /** Fold one act into the bond, at most once per source per day. */
    fun bond(key: String, amount: Int = 1, capped: Boolean = true) {
        val today = today()
        val list = if (sp.getString(pk("bond_day"), "") == today)
            sp.getStringSet(pk("bond_keys"), emptySet())!!.toMutableSet() else mutableSetOf()
        val got = if (sp.getString(pk("bond_day"), "") == today) sp.getInt(pk("bond_today"), 0) else 0
        // The key is only added to a local copy. If the cap check below returns, nothing is saved,
        // so a capped-out source stays unmarked and can try again another time today.
        if (!list.add(key)) return
        // Uncapped gains also raise bond_today, so they can use up the capped allowance. For
        // example, with 35 already earned, a capped amount of 10 gains 5.
        if (capped && got >= BOND_DAY) return
        val gain = if (capped) minOf(amount, BOND_DAY - got) else amount
        val before = bondPoints
        // Per-source amounts let a correction take back exactly what was given.
        val amt = runCatching { JSONObject(sp.getString(pk("bond_amt"), "{}")!!) }
            .getOrElse { JSONObject() }
            .let { if (sp.getString(pk("bond_day"), "") != today) JSONObject() else it }
            .apply { put(key, gain) }
        sp.edit().putString(pk("bond_day"), today)
            .putStringSet(pk("bond_keys"), list)
            .putInt(pk("bond_today"), got + gain)
            .putInt(pk("bond"), before + gain)
            .putString(pk("bond_amt"), amt.toString()).apply()
        if (!Pet.kids) Friendship.crossed(before, before + gain)
        Journal.bond(before, before + gain, bondSteps)
        checkBadges()
        Store.bump()
    }

    /** Undo one source and take its points back too. */
    fun unbond(key: String) {
        val today = today()
        if (sp.getString(pk("bond_day"), "") != today) return
        val list = sp.getStringSet(pk("bond_keys"), emptySet())!!.toMutableSet()
        if (!list.remove(key)) return
        val amt = runCatching { JSONObject(sp.getString(pk("bond_amt"), "{}")!!) }
            .getOrElse { JSONObject() }
        val gain = amt.optInt(key, 0)
        amt.remove(key)
        sp.edit().putStringSet(pk("bond_keys"), list)
            .putInt(pk("bond_today"), (sp.getInt(pk("bond_today"), 0) - gain).coerceAtLeast(0))
            .putInt(pk("bond"), (bondPoints - gain).coerceAtLeast(0))
            .putString(pk("bond_amt"), amt.toString()).apply()
        Store.bump()
    }

    /** What this source actually gave, or null if it didn't earn anything today. */
    fun bondGot(key: String): Int? {
        if (!bonded(key)) return null
        val amt = runCatching { JSONObject(sp.getString(pk("bond_amt"), "{}")!!) }.getOrNull()
        return if (amt != null && amt.has(key)) amt.optInt(key) else null
    }

    /** Bond points earned today. */
    fun bondToday(): Int =
        if (sp.getString(pk("bond_day"), "") == today()) sp.getInt(pk("bond_today"), 0) else 0

    /**
     * What filled today's bond, grouped by source. Points without a recorded
     * per-source amount are shown as one remainder rather than invented.
     */
    fun bondSources(): List<Pair<String, Int>> {
        if (sp.getString(pk("bond_day"), "") != today()) return emptyList()
        val amt = runCatching { JSONObject(sp.getString(pk("bond_amt"), "{}")!!) }
            .getOrElse { JSONObject() }
        val out = linkedMapOf<String, Int>()
        amt.keys().forEach { k ->
            val n = amt.optInt(k); if (n <= 0) return@forEach
            val label = bondSourceLabel(k)
            out[label] = (out[label] ?: 0) + n
        }
        val known = out.values.sum()
        val total = bondToday()
        // Points in bond_today that have no per-key amount are shown as one remainder entry. For
        // example, a total of 30 with 22 attributed adds a remainder of 8.
        if (total > known) out["قبل هذا التحديث"] = total - known
        // Labels merge several keys into one entry. The sort is stable, so ties keep the order in
        // which keys were read.
        return out.entries.map { it.key to it.value }.sortedByDescending { it.second }
    }

    private fun bondSourceLabel(k: String): String = when {
        k == "visit" -> "زيارة صفحة صديقك"
        k.startsWith("tap") || k.startsWith("ftap") || k.startsWith("wtalk") -> "لمسه والحديث معه"
        k.startsWith("act_") -> "اللعب معه"
        k.startsWith("challenge") -> "التحديات"
        k.startsWith("task_") -> "الوظائف اليومية"
        k.startsWith("now_") -> "«الآن»"
        k == "question" -> "سؤال اليوم"
        k == "chest" -> "صندوق الأسبوع"
        k == "learn" -> "تعلّم اليوم"
        else -> "أخرى"
    }

    /** Was this act already counted today. */
    fun bonded(key: String): Boolean {
        if (sp.getString(pk("bond_day"), "") != today()) return false
        return (sp.getStringSet(pk("bond_keys"), emptySet()) ?: emptySet()).contains(key)
    }

    val bondPoints: Int get() = sp.getInt(pk("bond"), 0)

    /**
     * The first stage starts at 0, so any bond of 0 or more finds a name. A negative bond has no
     * matching stage.
     */
    fun bondName(b: Int = bondPoints): String = bondSteps.last { b >= it.first }.second

    fun bondStage(b: Int = bondPoints): Int = bondSteps.indexOfLast { b >= it.first }

    fun bondRange(b: Int = bondPoints): Pair<Int, Int> {
        val i = bondStage(b)
        // The upper bound is -1 at the last stage. For example, a bond of 200 gives stage 2 and
        // the range 150 to 375.
        return bondSteps[i].first to (bondSteps.getOrNull(i + 1)?.first ?: -1)
    }

    /*
     * Rewards: fixed milestones plus one new companion per species unlock level.
     */

    data class Reward(val level: Int, val icon: String, val name: String)

    fun rewards(): List<Reward> {
        // Fixed reward milestones (level, emoji, label).
        val fixed = listOf(
            Reward(1, "🐾", "القطة والبطريق والغنمة، وأشكال لكل منها"),
            Reward(2, "🎉", "احتفال عند كل مستوى جديد، وكل مستوى حتى 68 يفتح صديقًا جديدًا، ثم شكلًا جديدًا حتى 158"),
            Reward(12, "👑", "لقب «صديق العمر»"),
            Reward(15, "🌊", "أصدقاء الاستوديو: الملكيون والعناصر وما قبل التاريخ والبحر والآليون والحلوى والكون، صديق جديد كل مستوى حتى 68"),
            Reward(25, "🐉", "الأصدقاء الأسطوريون بينهم، ولهم زينة ومؤثرات تُفتح مع المستوى")
        )
        // Every species that needs more than level 1 is a reward at its level.
        val species = speciesLevels
            .filter { it.value > 1 }
            .map { (s, l) -> Reward(l, "🐾", "صديق جديد: " + s.ar) }
        /**
         * Fixed milestones come first and species follow sorted by level, so the combined list is
         * not ordered by level overall.
         */
        return fixed + species.sortedBy { it.level }
    }

    val speciesLevels: Map<Species, Int>
        get() = Species.entries.associateWith { speciesLevel(it) }

    /**
     * A species with no pack entry or unlock level is open from level 1.
     */
    fun speciesLevel(s: Species): Int =
        PetPacks.registry().species(s.name)?.unlock?.level ?: 1

    fun speciesOpen(s: Species): Boolean = level() >= speciesLevel(s) || s.name == kept("species")

    /** Whether the current level is at least levelNeeded. */
    fun has(levelNeeded: Int): Boolean = level() >= levelNeeded

    /**
     * On first use, freeze the species and looks the user already had, so they
     * stay open regardless of level. Returns the kept value for `what`.
     */
    private fun kept(what: String): String? {
        // The snapshot is taken once, on the first call from either speciesOpen or lookOpen, using
        // unprefixed keys. It covers whatever species and looks exist at that moment and is shared
        // by the kids profile. The inner apply blocks are Kotlin scope functions; only the last
        // one is Editor.apply().
        if (!sp.getBoolean("prog_kept", false)) {
            sp.edit().putBoolean("prog_kept", true)
                .apply { Pet.species?.let { putString("prog_keep_species", it.name) } }
                .apply { Species.entries.forEach { s ->
                    sp.getString("pet_look_${s.name}", null)
                        ?.let { putString("prog_keep_look_${s.name}", it) }
                } }
                .apply()
        }
        return sp.getString("prog_keep_$what", null)
    }

    /** Default level for the look at index i. */
    fun lookLevel(i: Int): Int = if (i < 3) 1 else (i - 1)

    /** The level a look opens at; falls back to the index-based default. */
    fun lookLevel(s: Species, i: Int): Int = PetLooks.of(s).getOrNull(i)?.level ?: lookLevel(i)

    fun lookOpen(s: Species, i: Int): Boolean {
        val look = PetLooks.of(s).getOrNull(i) ?: return false
        // A look this user had before the level rules stays theirs.
        if (look.id == kept("look_${s.name}")) return true
        // One they are already wearing is theirs too — a season ending must
        // never swap what they have on out from under them.
        if (look.id == sp.getString("pet_look_${s.name}", null)) return true
        if (level() < look.level) return false
        val season = look.season ?: return true
        if (look.id == sp.getString("pet_look_${s.name}", null)) return true
        val h = Data.hijri()
        // The season is checked against today's Hijri month and day.
        return season.contains(h.month, h.day)
    }

    /** Picture frames, each opened by bond points. */
    data class Frame(
        val id: String, val name: String, val bond: Int,
        val res: Int?, val top: Long, val bottom: Long, val light: Boolean
    ) {
        val open: Boolean get() = Friendship.frameOpen(id)
    }

    val frames: List<Frame>
        get() {
            // Each id must have a Friendship.frameGift entry, or this getter throws. The list is
            // rebuilt on every access.
            val f = listOf(
                Frame("plain", "بلون الثيم", 0, null, 0, 0, false),
                Frame("night", "الليل المرصّع بالنجوم", Friendship.frameGift("night")!!.bond, R.drawable.frame_night, 0xFF14204A, 0xFF3A2466, false),
                Frame("gold", "الذهبي", Friendship.frameGift("gold")!!.bond, R.drawable.frame_gold, 0xFFF6E3A6, 0xFFD4A846, true),
                Frame("pattern", "الزخرفة", Friendship.frameGift("pattern")!!.bond, R.drawable.frame_pattern, 0xFF0F4D3A, 0xFF1F7A5A, false),
                Frame("dawn", "الفجر", Friendship.frameGift("dawn")!!.bond, R.drawable.frame_dawn, 0xFF3B2A5C, 0xFFE88A5A, false),
                Frame("rose", "الورد", Friendship.frameGift("rose")!!.bond, R.drawable.frame_rose, 0xFFFBE3EA, 0xFFF0B6C8, true),
                Frame("ocean", "البحر", Friendship.frameGift("ocean")!!.bond, R.drawable.frame_ocean, 0xFF0B3D5C, 0xFF0F7A8A, false),
                Frame("desert", "الكثبان", Friendship.frameGift("desert")!!.bond, R.drawable.frame_desert, 0xFFF6E2C0, 0xFFE0B47A, true),
                Frame("lantern", "القنديل", Friendship.frameGift("lantern")!!.bond, R.drawable.frame_lantern, 0xFF1E1208, 0xFF5A3410, false),
                Frame("zellige", "الزليج", Friendship.frameGift("zellige")!!.bond, R.drawable.frame_zellige, 0xFF10275E, 0xFF1F4FA8, false),
                Frame("aurora", "الشفق", Friendship.frameGift("aurora")!!.bond, R.drawable.frame_aurora, 0xFF06121E, 0xFF1C3A4A, false),
                Frame("pearl", "اللؤلؤ", Friendship.frameGift("pearl")!!.bond, R.drawable.frame_pearl, 0xFFFAF8FF, 0xFFE6E0F2, true),
                Frame("royal", "الملكي", Friendship.frameGift("royal")!!.bond, R.drawable.frame_royal, 0xFF2A0E40, 0xFF4A1E6A, false),
                Frame("crystal", "البلّور", Friendship.frameGift("crystal")!!.bond, R.drawable.frame_crystal, 0xFFEAF9FF, 0xFFBFE8F5, true),
                Frame("galaxy", "المجرّة", Friendship.frameGift("galaxy")!!.bond, R.drawable.frame_galaxy, 0xFF05030F, 0xFF2A1650, false)
            )
            // Order by the bond points each one needs, so the row climbs
            // with the relationship.
            return f.sortedBy { it.bond }
        }

    /**
     * prog_frame, prog_show and prog_kept are not prefixed, so the kids profile shares them.
     */
    var frame: String
        // Falls back to "plain" when the saved frame is unknown or not open.
        get() = sp.getString("prog_frame", "plain")!!
            .takeIf { id -> frames.any { it.id == id && it.open } } ?: "plain"
        set(v) { sp.edit().putString("prog_frame", v).apply(); Store.bump() }

    /*
     * Badges: one-time honours computed from the history the other systems
     * already write. Granted once (the date is kept), never revoked.
     */
    data class Badge(val id: String, val icon: String, val name: String, val how: String,
                     val target: Int, val now: () -> Int)

    /**
     * The ids are the keys stored in prog_badges, so renaming an id makes that badge count as not
     * yet earned. A target only has to be reached once.
     */
    val badges: List<Badge>
        get() = listOf(
            Badge("khatma1", "📗", "الختمة الأولى", "أتمّ ختمة", 1) { maxOf(Data.khatmaCount, total(Kind.KHATMA)) },
            Badge("khatma10", "📚", "قارئ", "أتمّ عشر ختمات", 10) { maxOf(Data.khatmaCount, total(Kind.KHATMA)) },
            Badge("pages1000", "📖", "ألف صفحة", "اقرأ 1000 صفحة مع صديقك", 1000) { total(Kind.PAGE) },
            Badge("hadith100", "🎒", "طالب الحديث", "اقرأ 100 حديث مختلف", 100) { total(Kind.HADITH) },
            Badge("hadith500", "🌿", "محبّ الحديث", "اقرأ 500 حديث", 500) { total(Kind.HADITH) },
            Badge("streak7", "🔥", "أسبوع طيب", "سبعة أيام طيبة متتالية", 7) { Pet.bestStreak() },
            Badge("streak30", "🏵", "صديق الأيام الطيبة", "ثلاثون يومًا طيبًا متتاليًا", 30) { Pet.bestStreak() },
            Badge("days30", "🌙", "شهر معًا", "ثلاثون يومًا على صداقتكما", 30) { Pet.daysTogether() },
            Badge("days100", "🎖", "مئة يوم", "مئة يوم على صداقتكما", 100) { Pet.daysTogether() },
            Badge("days365", "🌳", "سنة معًا", "سنة كاملة على صداقتكما", 365) { Pet.daysTogether() },
            Badge("challenges30", "🎯", "صاحب التحديات", "أتمّ ثلاثين تحديًا يوميًا", 30) { sp.getInt("pet_ch_count", 0) },
            Badge("level10", "⭐", "المستوى العاشر", "بلغ صديقك المستوى 10", 10) { level() },
            // Bond milestones, one per named bond stage.
            Badge("bond20", "🤝", "أول ألفة", "اجمع 50 ❤ من وقتك مع صديقك", 50) { bondPoints },
            Badge("bond150", "💞", "صحبة", "اجمع 375 ❤", 375) { bondPoints },
            Badge("bond600", "🫶", "رفقة العمر", "اجمع 1500 ❤", 1500) { bondPoints },
            Badge("bond1000", "💛", "صفاء الودّ", "اجمع 2500 ❤", 2500) { bondPoints },
            Badge("bond50", "🌱", "مودّة", "اجمع 150 ❤", 150) { bondPoints },
            Badge("bond300", "🤲", "أخوّة", "اجمع 750 ❤", 750) { bondPoints },
            Badge("bond4000", "🎖", "وفاء", "اجمع 4000 ❤", 4000) { bondPoints },
            Badge("bond6000", "🏆", "خُلّة صافية", "اجمع 6000 ❤", 6000) { bondPoints },
            Badge("bond10000", "👑", "صحبة لا تنقطع", "اجمع 10000 ❤", 10000) { bondPoints },
            Badge("chest4", "🎁", "أسابيع مكتملة", "افتح صندوق الأسبوع أربع مرات", 4) { sp.getInt("miss_chests", 0) },
            Badge("questions30", "💡", "الباحث", "أجب عن ثلاثين سؤالًا من أسئلة اليوم", 30) { sp.getInt("q_count", 0) },
            Badge("learn30", "📚", "طالب العلم", "أتمم «تعلّم اليوم» ثلاثين يومًا", 30) { sp.getInt("learn_count", 0) }
        )

    /** Badges earned, mapped to the date each was first seen. */
    fun earned(): Map<String, String> {
        val o = JSONObject(sp.getString(pk("prog_badges"), "{}")!!)
        return o.keys().asSequence().associateWith { o.getString(it) }
    }

    /** Grant any badge whose target is met; remembers the newest for one celebration. */
    @Throws(JSONException::class)
    fun checkBadges() {
        val o = JSONObject(sp.getString(pk("prog_badges"), "{}")!!)
        var fresh: Badge? = null
        for (b in badges) {
            if (o.has(b.id)) continue
            // One badge's counter throwing must degrade to "not earned"
            // instead of crashing the caller.
            val v = runCatching { b.now() }.getOrElse { 0 }
            if (v >= b.target) {
                o.put(b.id, today())
                // When several badges are granted in one pass, all are saved, but only the last in
                // list order is kept for celebration.
                fresh = b
                Journal.add(b.icon, "وسام: ${b.name} — ${b.how}")
            }
        }
        // Nothing is written unless a new badge was granted.
        if (fresh != null) sp.edit().putString(pk("prog_badges"), o.toString())
            .putString(pk("prog_newbadge"), fresh.id).apply()
    }

    fun newBadge(): Badge? = sp.getString(pk("prog_newbadge"), null)
        ?.let { id -> badges.firstOrNull { it.id == id } }?.takeIf { showLevels }

    fun badgeSeen() { sp.edit().remove(pk("prog_newbadge")).apply(); Store.bump() }

    /** Count one completed wird, cheering once when it earns XP. */
    fun wirdDone() { if (record(Kind.WIRD, "wird") > 0) Pet.cheer("تقبّل الله منك وردك 🌙", "wird_cheer") }

    /**
     * Credit the real reading behind a khatma move: each page between the old
     * and new place (at most 40), the wird if it's now met, and a whole
     * khatma when it reaches the last page. All guarded per key, so unchecking
     * and re-checking can't farm.
     */
    fun khatmaMoved(old: Int, i: Int) {
        // Moving backward, or staying in place, credits nothing.
        if (i <= old) return
        (old + 1..i).take(40).forEach { record(Kind.PAGE, "p$it") }
        // A wirdToday of 0 means there is no wird, so it is never marked complete.
        if (Data.wirdToday() > 0 && Data.pagesToday() >= Data.wirdToday()) wirdDone()
        // Page 604 is treated as the last page. The key includes the khatma count and its start,
        // so each new khatma gets a fresh key.
        if (i >= Data.PAGES) record(Kind.KHATMA, "k${Data.khatmaCount}_${Data.khatmaStarted}")
    }

    /** Kinds of acts that earn XP: XP per act, daily cap and Arabic label. */
    enum class Kind(val xp: Int, val cap: Int, val ar: String) {
        /**
         * With DAY_MAX shared across kinds, pages alone can fill a day: 150 pages at 2 XP each.
         */
        PAGE(2, 300, "صفحات القرآن"),
        /**
         * The WIRD cap equals its per-act XP, so only one wird earns XP each day.
         */
        WIRD(15, 15, "إتمام الورد"),
        KHATMA(200, 200, "ختم القرآن"),
        HADITH(2, 30, "قراءة الأحاديث"),
        SHARH(3, 15, "شروح الأحاديث"),
        STUDY(5, 20, "الحفظ والتجويد"),
        DEED(10, 60, "الصلوات والأذكار والصدقة"),
        LISTEN(1, 60, "الاستماع للتلاوة")
    }
}
