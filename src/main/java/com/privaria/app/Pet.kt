package com.privaria.app

import android.content.Context
import android.content.SharedPreferences
import android.media.ToneGenerator
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.privaria.app.pets.PetBitmaps
import com.privaria.app.pets.PetMemory
import com.privaria.app.pets.PetPacks
import com.privaria.app.pets.PetState
import com.privaria.app.pets.Rarity
import com.privaria.app.pets.SourceKind
import com.privaria.app.pets.StateResolver
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import org.json.JSONObject

/**
 * The pet companion. Its mood is derived from the day's data (prayers, morning/evening
 * adhkar, Quran wird, tasbih), so it is happy when the day goes well.
 */
object Pet {

    private val sp: SharedPreferences get() = Store.prefs

    var species: Species?
        get() = sp.getString("pet_species", null)?.let { runCatching { Species.valueOf(it) }.getOrNull() }
        set(v) {
            // The species is stored first. The clock below starts only on the first non-null
            // choice and is left alone when switching later.
            sp.edit().putString("pet_species", v?.name).apply()
            // First one: start the friendship clock here so "days" is true.
            if (v != null && since == 0L) since = System.currentTimeMillis()
            Store.bump()
        }

    /** The name she answers to for [s] — set by the keeper, otherwise the species default. */
    fun nameOf(s: Species): String {
        sp.getString("pet_name_${s.name}", null)?.takeIf { it.isNotBlank() }?.let { return it }
        // Migration of the old shared name key: it moves to the current pet only.
        sp.getString("pet_name", null)?.takeIf { it.isNotBlank() && s == species }?.let { legacy ->
            setName(s, legacy)
            sp.edit().remove("pet_name").apply()
            return legacy
        }
        return defaultName(s)
    }

    fun setName(s: Species, v: String) {
        // Names are stored trimmed and cut to 20 characters. A blank result is ignored by nameOf,
        // which then falls back to the default.
        sp.edit().putString("pet_name_${s.name}", v.trim().take(20)).apply()
        Store.bump()
    }

    /** The current pet's name. */
    var name: String
        get() = species?.let { nameOf(it) } ?: "صديقي"
        set(v) { species?.let { setName(it, v) } }

    /** Line-art style for the pet; none in kids mode. */
    fun lineStyle(ink: Color, paper: Color): PetLine? =
        if (kids) null else PetLine(ink, paper)

    /**
     * Score out of 100: prayers up to 50, morning adhkar 12, evening 13, the day's wird 15, tasbih
     * 10. For example, 3 of 4 due prayers marked gives 50 * 3 / 4 = 37 with integer division, and
     * with morning adhkar the score is 49.
     */
    fun mood(): Int {
        var s = 0
        if (Store.hasLocation) {
            // Prayers already due, graded by how many of them were marked prayed.
            val times = Store.times(); val now = LocalTime.now().let { it.hour * 60 + it.minute }
            // A prayer counts as due only 20 minutes after its time. Both sides are minutes since
            // midnight.
            val due = Prayer.entries.filter { it.alertable && times.getValue(it) + 20 <= now }
            // Before any prayer is due the prayer part gets a flat 25, half of its 50.
            s += if (due.isEmpty()) 25
                 else 50 * due.count { Data.prayed(LocalDate.now(), it) } / due.size
        }
        if (Data.colDone("morning")) s += 12
        if (Data.colDone("evening")) s += 13
        // A wird of 0 never scores, even though any page count meets it.
        if (Data.wirdToday() > 0 && Data.pagesToday() >= Data.wirdToday()) s += 15
        if ((Data.tasbihHistory(1).firstOrNull()?.second ?: 0) >= 33) s += 10
        return s.coerceIn(0, 100)
    }

    /** A short word of praise shown above the pet; optionally records the deed. */
    fun cheer(text: String = "ما شاء الله، أحسنت!", key: String = text, xp: Boolean = true) {
        // The time is saved with the text so cheerNow can expire it after 6 seconds.
        sp.edit().putLong("pet_cheer_at", System.currentTimeMillis()).putString("pet_cheer", text).apply()
        if (xp) gain(key, 10)
        // Failures while recording the good day are swallowed, so a cheer is still saved and
        // shown.
        runCatching { noteGoodDay() }
        Store.bump()
    }

    val xp get() = Progress.xp
    /**
     * Records one deed under key through Progress.
     */
    fun gain(key: String, amount: Int) {
        Progress.record(Progress.Kind.DEED, key)
    }

    fun level(x: Int = xp) = Progress.level(x)
    fun levelStart(l: Int) = Progress.need(l)
    fun title(l: Int = level()) = Progress.title(l)

    /** The name the pet calls the keeper. */
    var userName: String
        get() = sp.getString("pet_user_name", "") ?: ""
        set(v) { sp.edit().putString("pet_user_name", v.trim().take(20)).apply(); Store.bump() }

    /** Epoch millis when this friendship started (0 = not yet met). */
    var since: Long
        get() = sp.getLong("pet_since", 0L)
        set(v) { sp.edit().putLong("pet_since", v).apply() }

    /**
     * Counts calendar days inclusively, so meeting today gives 1 and meeting yesterday gives 2.
     */
    fun daysTogether(): Int = if (since == 0L) 0
        else (ChronoUnit.DAYS.between(Instant.ofEpochMilli(since).atZone(ZoneId.systemDefault()).toLocalDate(),
                                       LocalDate.now()) + 1).toInt()

    /** The last cheer, while it is still fresh (under 6 seconds old). */
    fun cheerNow(): String? {
        val c = sp.getString("pet_cheer", null) ?: return null
        // With no stored time the read falls back to 0, the difference is huge, and nothing is
        // returned.
        return if (System.currentTimeMillis() - sp.getLong("pet_cheer_at", 0L) < 6000L) c else null
    }

    fun defaultName(s: Species): String = when (s) {
        Species.CAT -> "لؤلؤة"
        Species.PENGUIN -> "بطبوط"
        Species.ALBATROSS -> "رحّال"
        Species.SWALLOW -> "سنونة"
        Species.RABBIT -> "قطن"
        Species.SHEEP -> "غيمة"
        Species.CHICKEN -> "كتكوتة"
        Species.COW -> "زهرة"
        Species.ELEPHANT -> "فيلو"
        Species.GIRAFFE -> "طويلة"
        Species.BIRD -> "زقزوق"
        Species.BEAR -> "دبدوب"
        Species.PANDA -> "بمبو"
        Species.TURTLE -> "صبورة"
        Species.FOX -> "ثعلوب"
        Species.OWL -> "بومي"

        Species.CELESTIAL_DRAGON -> "سماء"
        Species.WINGED_UNICORN -> "جناح"
        Species.GRIFFIN -> "عُقاب"
        Species.PHOENIX -> "شُعلة"
        Species.COSMIC_DRAGON -> "نجم"

        // Pack pets carry their own default name; otherwise the species' Arabic name.
        else -> PetPacks.registry().species(s.name)?.defaultName?.takeIf { it.isNotEmpty() } ?: s.ar
    }

    /** Child mode: the kids look, or the local switch. */
    var kids: Boolean
        get() = Data.look == "kids" || sp.getBoolean("pet_kids", false)
        set(v) { sp.edit().putBoolean("pet_kids", v).apply(); Store.bump() }
    /** Where the pet stays: "top" by default. */
    var place: String
        get() = sp.getString("pet_place", "top") ?: "top"
        set(v) { sp.edit().putString("pet_place", v).apply(); Store.bump() }

    /** Whether the pet speaks. */
    var talks: Boolean
        get() = sp.getBoolean("pet_talks", true)
        set(v) { sp.edit().putBoolean("pet_talks", v).apply(); Store.bump() }

    /** Whether the intro has been seen. */
    var introSeen: Boolean
        get() = sp.getBoolean("pet_intro", false)
        set(v) { sp.edit().putBoolean("pet_intro", v).apply(); Store.bump() }
    /** Stars earned in kid mode. */
    var stars: Int
        get() = sp.getInt("pet_stars", 0)
        set(v) { sp.edit().putInt("pet_stars", v).apply(); Store.bump() }
    /** Whether the floating pet is on. */
    var floating: Boolean
        get() = sp.getBoolean("pet_float", false)
        set(v) { sp.edit().putBoolean("pet_float", v).apply(); Store.bump() }

    /** How often the floating pet speaks (minutes) and what it says (dhikr/ayah/hadith/mix). */
    var every: Int
        get() = sp.getInt("pet_every", 60)
        set(v) { sp.edit().putInt("pet_every", v.coerceIn(5, 600)).apply(); Store.bump() }
    var content: String
        get() = sp.getString("pet_content", "mix") ?: "mix"
        set(v) { sp.edit().putString("pet_content", v).apply(); Store.bump() }
    /** Seconds between the floating pet's reminders as the settings page offers them; 0 = off. */
    var floatEverySec: Int
        get() = sp.getInt("pet_fevery", 900)
        set(v) { sp.edit().putInt("pet_fevery", v).apply(); Store.bump() }

    /** Size + translucency of the floating pet. */
    var floatSize: Int
        get() = sp.getInt("pet_fsize", 64)
        set(v) { sp.edit().putInt("pet_fsize", v).apply(); Store.bump() }
    var floatAlpha: Float
        get() = sp.getFloat("pet_falpha", 0.9f)
        set(v) { sp.edit().putFloat("pet_falpha", v).apply(); Store.bump() }

    /** Where the floating pet rests — persisted so she keeps her place. */
    var floatX: Int
        get() = sp.getInt("pet_fx", -1)
        set(v) { sp.edit().putInt("pet_fx", v).apply() }
    var floatY: Int
        get() = sp.getInt("pet_fy", 400)
        set(v) { sp.edit().putInt("pet_fy", v).apply() }

    /** Floating display mode ("normal" by default). */
    var floatMode: String
        get() = sp.getString("pet_fmode", "normal") ?: "normal"
        set(v) { sp.edit().putString("pet_fmode", v).apply(); Store.bump() }

    /** Whether the floating pet moves. */
    var floatMove: Boolean
        get() = sp.getBoolean("pet_fmove", true)
        set(v) { sp.edit().putBoolean("pet_fmove", v).apply(); Store.bump() }

    /** Whether she wanders about. */
    var wander: Boolean
        get() = sp.getBoolean("pet_wander", true)
        set(v) { sp.edit().putBoolean("pet_wander", v).apply(); Store.bump() }

    /** Tasbih counting on the floating pet. */
    var floatTasbih: Boolean
        get() = sp.getBoolean("pet_ftasbih", true)
        set(v) { sp.edit().putBoolean("pet_ftasbih", v).apply(); Store.bump() }

    /** Nudge before prayers. */
    var prayerNudge: Boolean
        get() = sp.getBoolean("pet_pnudge", true)
        set(v) { sp.edit().putBoolean("pet_pnudge", v).apply(); Store.bump() }

    fun tasbihWord(n: Int): String {
        // n is 1-based and the cycle is 100 long: 33 of the first word, 33 of the second, then 34
        // of the third. For example, n = 34 gives k = 33, the second word, and n = 101 starts the
        // cycle again. n = 0 gives k = -1, which still falls in the first word.
        val k = (n - 1) % 100          // 33 subḥān, 33 ḥamd, then akbar, repeat
        return when { k < 33 -> "سبحان الله"; k < 66 -> "الحمد لله"; else -> "الله أكبر" }
    }

    /** Quiet hours (minutes since midnight); a negative start turns them off. */
    var quietFrom: Int
        get() = sp.getInt("pet_qfrom", 23 * 60)      // 11:00 pm
        set(v) { sp.edit().putInt("pet_qfrom", v).apply(); Store.bump() }
    var quietTo: Int
        get() = sp.getInt("pet_qto", 5 * 60)         // 5:00 am
        set(v) { sp.edit().putInt("pet_qto", v).apply(); Store.bump() }
    fun quietNow(): Boolean {
        if (quietFrom < 0) return false
        val now = LocalTime.now().let { it.hour * 60 + it.minute }
        // When the start equals the end, the window is empty and this returns false.
        return if (quietFrom <= quietTo) now >= quietFrom && now < quietTo
        else now >= quietFrom || now < quietTo      // window crosses midnight
    }
    /** Calm enough to speak: outside the quiet hours. */
    fun calm(): Boolean = !quietNow()

    /** Hide the pet until this epoch-millis time (0 = visible). */
    var hiddenUntil: Long
        get() = sp.getLong("pet_hidden_until", 0L)
        set(v) { sp.edit().putLong("pet_hidden_until", v).apply(); Store.bump() }

    /**
     * Records today as a good day when the mood is good (60+). Consecutive good days
     * make the streak. Stored as ISO dates, pruned to the last 400 days.
     */
    /** A visit to the pet page: marks a good day and adds 2 to the visit bond. */
    fun daysEffect() {
        noteGoodDay()
        Progress.bond("visit", 2)
    }

    /** Set when a look is chosen by hand; nothing reads it yet. */
    var nameReason: String? = null

    /** Tile colour of look i: gold for a seasonal look, else by rarity. */
    fun accentFor(s: Species, i: Int): Color {
        val l = PetLooks.of(s).getOrNull(i) ?: return Color(0xFF3E8E7E)
        return if (l.season != null) Color(0xFFD4A846) else when (l.rarity) {
            Rarity.COMMON -> Color(0xFF3E8E7E); Rarity.RARE -> Color(0xFF3A7BD5); Rarity.EPIC -> Color(0xFF9B59B6)
        }
    }

    /** A look's still idle picture for its tile; null when it has none (animated kinds). */
    fun lookBitmap(look: PetLooks.Look, s: Species): ImageBitmap? {
        val skin = PetPacks.registry().skin(look.id) ?: return null
        val src = StateResolver.resolve(skin, PetState.IDLE)?.source?.takeIf { it.kind == SourceKind.PNG } ?: return null
        return PetBitmaps.get(skin.id, src.path, 256)?.asImageBitmap()
    }

    fun noteGoodDay() {
        // Below 60 nothing is recorded, so a low-mood day breaks the streak.
        if (mood() < 60) return
        val today = LocalDate.now().toString()
        // The non-null default makes the !! hold for this read.
        val days = sp.getStringSet("pet_good_days", emptySet())!!
        if (today in days) return
        val cutoff = LocalDate.now().minusDays(400).toString()   // prune old dates
        // A new set is built here because the set returned by getStringSet must not be modified in
        // place. ISO date strings compare in date order, so the string comparison against the
        // cutoff works.
        sp.edit().putStringSet("pet_good_days", days.filter { it >= cutoff }.toSet() + today).apply()
        // Mark the streaks worth celebrating the day they're reached.
        streak().let { if (it in setOf(3, 7, 14, 30, 60, 100)) remember("streak", it) }
    }

    /** Adds an event to the pet's memory. */
    fun remember(kind: String, value: Int = 0) {
        val list = PetMemory.decode(sp.getString("pet_memory", null)) +
            PetMemory.Event(kind, System.currentTimeMillis(), value)
        sp.edit().putString("pet_memory", PetMemory.encode(list)).apply()
    }

    /** Notes the hour of the first reading each day; only the last 30 days are kept. */
    fun readingHour() {
        val today = LocalDate.now().toString()
        // Missing or corrupt stored JSON falls back to an empty object, so this never throws on
        // bad data.
        val o = runCatching { JSONObject(sp.getString("pet_read_hours", "{}")!!) }
            .getOrDefault(JSONObject())
        // Only the first reading of a day is recorded. Later readings that day leave its hour
        // unchanged.
        if (o.has(today)) return
        o.put(today, LocalTime.now().hour)
        val keep = LocalDate.now().minusDays(30).toString()
        // The keys are copied to a list before anything is removed, so the JSON key iterator is
        // never changed while it is in use.
        for (k in o.keys().asSequence().toList()) if (k < keep) o.remove(k)
        sp.edit().putString("pet_read_hours", o.toString()).apply()
    }

    /** A line from the pet's memory, at most once a day. */
    fun memoryLine(): String? {
        val today = LocalDate.now().toString()
        // The day is marked as said only when a line is produced, so a day with no line tries
        // again on the next call.
        if (sp.getString("pet_memory_said", "") == today) return null
        val o = runCatching { JSONObject(sp.getString("pet_read_hours", "{}")!!) }
            .getOrDefault(JSONObject())
        val hours = o.keys().asSequence().map { o.getInt(it) }.toList()
        val line = PetMemory.line(PetMemory.decode(sp.getString("pet_memory", null)),
            daysTogether(), name, System.currentTimeMillis(), hours)
        if (line != null) sp.edit().putString("pet_memory_said", today).apply()
        return line
    }

    /** Current consecutive good-day streak (today counts if its mood is already good). */
    fun streak(): Int {
        val days = sp.getStringSet("pet_good_days", emptySet())!!
        var d = LocalDate.now()
        // If today is not yet a good day, counting starts from yesterday. For example, good
        // yesterday and the day before, with today not yet good, gives 2.
        if (d.toString() !in days) d = d.minusDays(1)        // a missed “today” doesn't break it
        var n = 0
        while (d.toString() in days) { n++; d = d.minusDays(1) }
        return n
    }

    /** Best streak ever recorded (longest run of consecutive good days). */
    fun bestStreak(): Int {
        // Entries that don't parse are dropped. The set holds no duplicates, so the sorted list is
        // strictly increasing.
        val days = sp.getStringSet("pet_good_days", emptySet())!!
            .mapNotNull { runCatching { LocalDate.parse(it) }.getOrNull() }.sorted()
        var best = 0; var run = 0; var prev: LocalDate? = null
        // A run grows only when this date is exactly one day after the previous one. Any gap
        // restarts it at 1.
        for (d in days) { run = if (prev != null && prev.plusDays(1) == d) run + 1 else 1; best = maxOf(best, run); prev = d }
        return best
    }

    // ——— Daily challenge (today's rotation) ——————————————————————————

    private val kidsChallenges = listOf(
        "ساعد أمك أو أباك في شيء",
        "قل «بسم الله» قبل الأكل و«الحمد لله» بعده",
        "رتّب غرفتك وحدك",
        "قل «السلام عليكم» لأهل البيت",
        "احفظ آية جديدة",
        "صلِّ الصلوات الخمس في وقتها",
        "قل «جزاك الله خيرًا» لمن يساعدك",
        "اقرأ أذكار النوم قبل أن تنام",
        "ابتسم لإخوتك وشاركهم ألعابك",
        "تعلّم حرفًا جديدًا في قسم الأطفال"
    )
    /** Today's small challenge: a kids rotation by day of year, otherwise today's first mission. */
    fun challenge(): String {
        val day = LocalDate.now()
        // The kids rotation advances by one entry per day of the year and wraps around the list.
        return if (kids) kidsChallenges[day.dayOfYear % kidsChallenges.size] else Missions.challenges().first()
    }
    /** Whether today's challenge is done. */
    val challengeDone: Boolean get() = sp.getString("pet_ch_done", "") == LocalDate.now().toString()
    fun doChallenge() {
        sp.edit().putString("pet_ch_done", LocalDate.now().toString()).apply()
        if (kids) stars += 2
        sp.edit().putInt("pet_ch_count", sp.getInt("pet_ch_count", 0) + 1).apply()
        // xp is off here because the bond below rewards the challenge instead.
        cheer("ما شاء الله! أتممت تحدي اليوم", "challenge", xp = false)
        Progress.bond("challenge", 5)                  // doing it also builds the bond
    }

    /** Take today's challenge back — the flag, the count, the stars and the bond. */
    fun undoChallenge() {
        // A challenge that was not done today is left alone, so the count and stars don't drop.
        if (!challengeDone) return
        sp.edit()
            .remove("pet_ch_done")
            .putInt("pet_ch_count", (sp.getInt("pet_ch_count", 0) - 1).coerceAtLeast(0))
            .apply()
        // Stars never go below 0, even if they were spent after the challenge was done.
        if (kids) stars = (stars - 2).coerceAtLeast(0)
        Progress.unbond("challenge")
        Store.bump()
    }

    /** Put her to sleep for 8 hours, or wake her now for an hour. */
    fun setNap(sleep: Boolean) {
        // Sleeping clears any wake window, and waking clears the nap. At most one of the two is
        // ever set by this method.
        val now = System.currentTimeMillis()
        sp.edit()
            .putLong("pet_nap_until", if (sleep) now + java.util.concurrent.TimeUnit.HOURS.toMillis(8) else 0)
            .putLong("pet_wake_until", if (sleep) 0 else now + java.util.concurrent.TimeUnit.HOURS.toMillis(1))
            .apply()
        Store.bump()
    }
    fun happy() = mood() >= 60
    fun asleep(): Boolean {
        val now = System.currentTimeMillis()
        // Woken during a manual nap → she's up till that hour runs out.
        if (now < sp.getLong("pet_wake_until", 0)) return false
        // Still napping → asleep until the time runs out.
        if (now < sp.getLong("pet_nap_until", 0)) return true
        // Otherwise she sleeps at night, which needs a location for the prayer times.
        if (!Store.hasLocation) return false
        val t = Store.times(); val m = LocalTime.now().let { it.hour * 60 + it.minute }
        // Night sleep runs from 150 minutes after Isha until 20 minutes before Fajr. For example,
        // with Isha at 20:00 she sleeps from 22:30.
        return m >= t.getValue(Prayer.ISHA) + 150 || m < t.getValue(Prayer.FAJR) - 20
    }

    val hadiths: List<String> = listOf(
        "«أحب الأعمال إلى الله أدومها وإن قلّ» (البخاري ومسلم)",
        "«الكلمة الطيبة صدقة» (البخاري ومسلم)",
        "«تبسّمك في وجه أخيك صدقة» (الترمذي، وصححه الألباني)",
        "«من كان يؤمن بالله واليوم الآخر فليقل خيرًا أو ليصمت» (البخاري ومسلم)",
        "«لا يؤمن أحدكم حتى يحب لأخيه ما يحب لنفسه» (البخاري ومسلم)",
        "«المسلم من سلم المسلمون من لسانه ويده» (البخاري ومسلم)",
        "«إنما الأعمال بالنيات» (البخاري ومسلم)",
        "«الطهور شطر الإيمان» (مسلم)",
        "«خيركم من تعلّم القرآن وعلّمه» (البخاري)",
        "«كلمتان خفيفتان على اللسان، ثقيلتان في الميزان: سبحان الله وبحمده، سبحان الله العظيم» (البخاري ومسلم)",
        "«ليس الشديد بالصُّرَعة، إنما الشديد الذي يملك نفسه عند الغضب» (البخاري ومسلم)",
        "«من سلك طريقًا يلتمس فيه علمًا سهّل الله له به طريقًا إلى الجنة» (مسلم)",
        "«اتق الله حيثما كنت، وأتبع السيئة الحسنة تمحها، وخالق الناس بخلق حسن» (الترمذي، وحسّنه)",
        "«الدال على الخير كفاعله» (الترمذي، وصححه الألباني)",
        "«يسّروا ولا تعسّروا، وبشّروا ولا تنفّروا» (البخاري ومسلم)"
    )

    /**
     * The n % 4 slots are checked first: 1 for memory and 3 for seasonal lines. A slot falls
     * through to the rest when it yields null.
     */
    fun say(n: Int = 0): Say {
        // A line from her memory, now and then.
        if (n % 4 == 1) memoryLine()?.let { return Say(it) }
        // A seasonal line.
        if (n % 4 == 3) PetSeason.line(n / 4)?.let { return Say(it) }
        // Child: a cheerful word, or a star check-in.
        if (kids) {
            return when {
                // This check runs on whatever n the n % 4 checks above let through, so it does not
                // fire on every third n.
                n % 3 == 0 -> Say("هيا نتعلم معًا! عندك $stars نجمة ⭐") { Nav.morePage = "kids"; Nav.go("more") }
                else -> Say(kidsWords[(n + LocalTime.now().minute) % kidsWords.size])
            }
        }
        val m = LocalTime.now().let { it.hour * 60 + it.minute }
        // Once a day, between 5 and 10 am, a good-morning greeting by name once "greet" is unlocked.
        if (n % 4 == 0 && Friendship.has("greet") && m in (5 * 60)..(10 * 60) &&
            sp.getString("pet_greet_day", "") != LocalDate.now().toString()) {
            // The day is marked before returning, so the greeting shows at most once a day.
            sp.edit().putString("pet_greet_day", LocalDate.now().toString()).apply()
            return Say("صباح الخير${if (userName.isNotBlank()) " يا $userName" else ""} ☀ يوم مبارك، ابدأه بأذكار الصباح") {
                Nav.collection = "morning"; Nav.go("adhkar") }
        }
        // A line from the friendship.
        if (n % 2 == 0) Friendship.line()?.let { return it }
        // Asleep → the only sensible offer
        if (asleep()) return Say("تصبح على خير… لا تنسَ أذكار النوم") {
            Nav.collection = "sleep"; Nav.go("adhkar")
        }
        // Options she can offer right now
        val opts = ArrayList<Say>()
        if (Store.hasLocation) {
            val w = window()
            val next = w.next
            // The division truncates toward zero. A time already past gives a negative value,
            // which the 0..15 check rejects.
            val leftMin = ((w.nextAt - System.currentTimeMillis()) / 60000L).toInt()
            if (next.alertable && leftMin in 0..15)
                opts += Say("بقي $leftMin دقيقة على صلاة ${next.ar}، استعد لها") {
                    Nav.prayerSheet = next; Nav.go("prayer") }
            // A current prayer not yet marked, 20 to 300 minutes after its time
            val cur = w.current
            val now = LocalTime.now()
            // When the current prayer is also the next one, the countdown above covers it and no
            // "prayed?" prompt is added.
            if (cur != null && cur.alertable && cur != w.next && !Data.prayed(LocalDate.now(), cur)) {
                // This local value shadows the since property. It holds minutes since the current
                // prayer's time.
                val since = (now.hour * 60 + now.minute) - Store.times().getValue(cur)
                if (since in 20..300) opts += Say("هل صلّيت ${cur.ar}؟ علّمها ✓") {
                    Nav.prayerSheet = cur; Nav.go("prayer") }
            }
        }
        Moments.now().firstOrNull { !Moments.done(it) }?.let { mo ->
            opts += Say("حان وقت: ${mo.title}", mo.go)
        }
        // A wird owed today
        Data.wirdLeftToday().takeIf { it > 0 && Data.khatmaPage < Data.PAGES }?.let { left ->
            opts += Say("بقي من وردك اليوم $left صفحات") { Nav.wird = true }
        }
        // Always available, so opts is never empty.
        opts += Say(dhikr[(n + LocalTime.now().minute) % dhikr.size])
        // opts always holds the dhikr entry, so the modulo never divides by zero. A negative n
        // would give a negative index.
        return opts[n % opts.size]
    }

    /** [say]'s line, and with [appearance], on every fourth line from the third, her species' short description. */
    fun talk(n: Int = 0, appearance: Boolean = false): Say {
        if (appearance && n % 4 == 2) species?.let { return Say(it.about) }
        return say(n)
    }

    /** The tone that goes with the n-th line, on every fourth: a glad one at a happy mood (60+), a plain beep below. */
    fun cue(mood: Int, n: Int): Int? =
        if (n % 4 != 0) null else if (mood >= 60) ToneGenerator.TONE_PROP_ACK else ToneGenerator.TONE_PROP_BEEP

    /** The floating pet's text for this tick, with an ayah reference ("surah:ayah") when it is one. */
    fun floatText(c: Context, n: Int): Pair<String, String?> {
        // For "mix" or any unknown value, n rotates through dhikr (0), ayah (1) and hadith (2).
        val kind = when (content) {
            "hadith" -> 2
            "ayah" -> 1
            "dhikr" -> 0
            else -> n % 3
        }
        // Any failure while loading or picking an ayah, including an empty pool, falls through to
        // the dhikr line below.
        if (kind == 1) runCatching {
            Quran.load(c.applicationContext)
            // Short ayahs only, changing every minute
            val pool = Quran.ayahs.filter { it.plain.length in 30..120 }
            // The index moves once a minute and wraps with the pool size.
            val a = pool[(System.currentTimeMillis() / 60000L % pool.size).toInt()]
            // Surah numbers are 1-based, so the list index is s - 1.
            return "${a.text}\n— ${Quran.surahs[a.s - 1].name} ${Quran.digits(a.a)}" to "${a.s}:${a.a}"
        }
        // The hadith changes with the day of the year and moves on with each tick n.
        if (kind == 2) return hadiths[(n + LocalDate.now().dayOfYear) % hadiths.size] to null
        return dhikr[(n + LocalTime.now().hour) % dhikr.size] to null
    }

    /**
     * go is the action to run when the line is tapped. A null go means the line is text only.
     */
    data class Say(val text: String, val go: (() -> Unit)? = null)

    /** Child-mode talk lines. */
    private val kidsWords = listOf(
        "هيا نتعلم شيئًا جديدًا!",
        "قل: بسم الله قبل أن تأكل",
        "قل: الحمد لله بعد الأكل",
        "هل صلّيت؟ أنا أحب الذين يصلّون!",
        "ابتسم، فالابتسامة صدقة",
        "هل قرأت سورة اليوم؟",
        "قل: سبحان الله، ثلاث مرات",
        "أطِع والديك، فهذا يحبه الله",
        "قل: السلام عليكم لمن تلقاه"
    )

    /** A lesson question: its choices, the index of the right one, and a short explanation. */
    data class Q(val q: String, val choices: List<String>, val answer: Int, val why: String)

    /** Child-mode lessons, grouped by topic. */
    val lessons: List<Pair<String, List<Q>>> = listOf(
        "ديني" to listOf(
            Q("كم عدد أركان الإسلام؟", listOf("ثلاثة", "خمسة", "سبعة"), 1,
                "الشهادتان، والصلاة، والزكاة، والصيام، والحج."),
            Q("ما أول أركان الإسلام؟", listOf("الصلاة", "الشهادتان", "الصيام"), 1,
                "أن تشهد أن لا إله إلا الله وأن محمدًا رسول الله."),
            Q("كم عدد أركان الإيمان؟", listOf("ستة", "أربعة", "عشرة"), 0,
                "الإيمان بالله، وملائكته، وكتبه، ورسله، واليوم الآخر، والقدر خيره وشره."),
            Q("كم صلاة نصلي في اليوم والليلة؟", listOf("ثلاث", "خمس", "سبع"), 1,
                "الفجر، والظهر، والعصر، والمغرب، والعشاء."),
            Q("في أي شهر نصوم؟", listOf("رجب", "رمضان", "شعبان"), 1,
                "صيام شهر رمضان ركن من أركان الإسلام."),
            Q("إلى أين نتجه في الصلاة؟", listOf("الكعبة", "الشمس", "أي جهة"), 0,
                "القبلة هي الكعبة المشرفة في مكة.")
        ),
        "أذكاري" to listOf(
            Q("ماذا تقول قبل الأكل؟", listOf("الحمد لله", "بسم الله", "سبحان الله"), 1,
                "«يا غلام، سمِّ الله، وكل بيمينك، وكل مما يليك» (البخاري ومسلم)."),
            Q("ماذا تقول بعد الأكل؟", listOf("الحمد لله", "الله أكبر", "أستغفر الله"), 0,
                "نحمد الله الذي أطعمنا."),
            Q("ماذا تقول إذا عطست؟", listOf("الحمد لله", "بسم الله", "آمين"), 0,
                "ويقول لك أخوك: يرحمك الله."),
            Q("بأي يد نأكل؟", listOf("اليسرى", "اليمنى", "لا فرق"), 1,
                "«وكل بيمينك» (البخاري ومسلم)."),
            Q("ماذا نقول إذا لقينا مسلمًا؟", listOf("مرحبًا فقط", "السلام عليكم", "لا شيء"), 1,
                "«أفشوا السلام بينكم» (مسلم)."),
            Q("ماذا تقول عند النوم؟", listOf("باسمك اللهم أموت وأحيا", "صباح الخير", "الله أكبر"), 0,
                "من أذكار النوم (البخاري).")
        ),
        "قرآني" to listOf(
            Q("ما أول سورة في القرآن؟", listOf("الناس", "الفاتحة", "البقرة"), 1,
                "الفاتحة هي أم الكتاب."),
            Q("ما آخر سورة في القرآن؟", listOf("الناس", "الإخلاص", "الفلق"), 0,
                "سورة الناس."),
            Q("كم آية في سورة الفاتحة؟", listOf("خمس", "سبع", "عشر"), 1,
                "الفاتحة سبع آيات، وهي السبع المثاني."),
            Q("أي سورة تعدل ثلث القرآن؟", listOf("الإخلاص", "الكوثر", "العصر"), 0,
                "«قل هو الله أحد تعدل ثلث القرآن» (البخاري)."),
            Q("ما أقصر سورة في القرآن؟", listOf("الكوثر", "البقرة", "يس"), 0,
                "سورة الكوثر ثلاث آيات."),
            Q("كم عدد سور القرآن؟", listOf("114", "100", "30"), 0,
                "114 سورة في 30 جزءًا.")
        ),
        "الأنبياء" to listOf(
            Q("من هو خاتم الأنبياء؟", listOf("موسى", "محمد ﷺ", "عيسى"), 1,
                "محمد ﷺ آخر الأنبياء والرسل."),
            Q("من بنى الكعبة مع ابنه إسماعيل؟", listOf("إبراهيم", "نوح", "يوسف"), 0,
                "﴿وَإِذْ يَرْفَعُ إِبْرَاهِيمُ الْقَوَاعِدَ مِنَ الْبَيْتِ وَإِسْمَاعِيلُ﴾."),
            Q("من النبي الذي التقمه الحوت؟", listOf("يونس", "يعقوب", "صالح"), 0,
                "يونس عليه السلام، فسبّح الله فنجّاه."),
            Q("من صنع السفينة الكبيرة؟", listOf("نوح", "هود", "لوط"), 0,
                "نوح عليه السلام بأمر الله."),
            Q("من النبي الذي كلّمه الله؟", listOf("موسى", "داود", "إدريس"), 0,
                "﴿وَكَلَّمَ اللَّهُ مُوسَىٰ تَكْلِيمًا﴾."),
            Q("من أول الأنبياء؟", listOf("آدم", "إبراهيم", "سليمان"), 0,
                "آدم عليه السلام أبو البشر.")
        )
    )

private val dhikr = listOf(
        "سبحان الله وبحمده، سبحان الله العظيم",
        "لا تنسَ ذكر الله",
        "لا إله إلا الله وحده لا شريك له",
        "اللهم صلِّ وسلم على نبينا محمد",
        "أستغفر الله وأتوب إليه",
        "لا حول ولا قوة إلا بالله",
        "الحمد لله على كل حال",
        "سبحان الله، والحمد لله، ولا إله إلا الله، والله أكبر",
        "حسبي الله لا إله إلا هو عليه توكلت"
    )

}
