/*
 * Assembles a small daily checklist from stored progress: a catch-up task chosen from misses over
 * the past seven days, plus simple picks from a rotating pool. It also offers a single "now"
 * prompt, three rotating challenges and a daily question. State lives in Store.prefs under
 * date-stamped keys, so most flags reset because their stored date no longer equals today.
 * Completion flows into Progress through bond and unbond calls: collectTasks reconciles tasks and
 * the "now" prompt, while doChallenge and checkAnswer call checkFullDay, which records fully
 * completed days and opens a weekly chest after five of them.
 */
package com.privaria.app

import android.content.SharedPreferences
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime
import java.time.temporal.TemporalAdjusters

// Missions: Arabic count words, the daily task builder and its lookups of stored progress.
object Missions {

    /**
     * The alertable prayers in Prayer entry order; this order decides which prayer now() picks
     * when several qualify, and the order in which prayer gaps are listed.
     */
    private val five = Prayer.entries.filter { it.alertable }
    /**
     * Pool of simple task ids fed to DailyBag; a suffix after the colon sets the target count read
     * by simple(), e.g. "tasbih:100" asks for 100.
     */
    private val simpleIds = listOf("prayers", "morning", "evening", "sleep", "wake", "afterprayer", "sunnahduas",
        "quranduas", "wird", "pages:5", "listen:10", "sharh", "hadith:2", "study", "learn", "tasbih:100", "sadaqa",
        "question", "rawatib", "duha", "witr", "qiyam", "baqarah", "mulk")
    /**
     * A getter, so every access reads whatever Store.prefs returns at that moment.
     */
    private val sp: SharedPreferences get() = Store.prefs

    private fun bag(kind: String, ids: List<String>, count: Int) = DailyBag.pick(kind, ids, count)
    private fun xp(kind: Progress.Kind) = Progress.todayXp(kind)
    /**
     * Takes the second value of the first entry in a one-day tasbih history as today's count, or 0
     * when the history is empty.
     */
    private fun tasbihToday() = Data.tasbihHistory(1).firstOrNull()?.second ?: 0

    private fun arabicDigits(num: Int) = Quran.digits(num)
    /**
     * Picks the Arabic counted form: 1 and 2 have their own words, 3 to 10 put the plural noun
     * after the number, and 0 or 11 and above use the singular noun, so 5 gets the plural and 20
     * the singular; ayatWord and tasbihWord follow the same scheme.
     */
    private fun pagesWord(count: Int): String = when {
        count == 1 -> "صفحة واحدة"; count == 2 -> "صفحتين"
        count in 3..10 -> "${arabicDigits(count)} صفحات"; else -> "${arabicDigits(count)} صفحة"
    }

    private fun ayatWord(count: Int): String = when {
        count == 1 -> "آية واحدة"; count == 2 -> "آيتين"
        count in 3..10 -> "${arabicDigits(count)} آيات"; else -> "${arabicDigits(count)} آية"
    }

    private fun tasbihWord(count: Int): String = when {
        count == 1 -> "تسبيحة واحدة"; count == 2 -> "تسبيحتين"
        count in 3..10 -> "${arabicDigits(count)} تسبيحات"; else -> "${arabicDigits(count)} تسبيحة"
    }

    /**
     * Unlike the other count words, every count other than 1 and 2 uses the plural noun here,
     * including 0 and numbers above 10.
     */
    private fun hadithWord(count: Int): String = when (count) {
        1 -> "حديثًا واحدًا"; 2 -> "حديثين"
        else -> "${arabicDigits(count)} أحاديث"
    }

    /**
     * Returns a deferred action, so the collection is set on Nav only when the task is opened,
     * just before going to the adhkar screen.
     */
    private fun adhkar(coll: String): () -> Unit = { Nav.collection = coll; Nav.go("adhkar") }

    // Builds the task for an id of the form "family" or "family:count" (count defaults to 1).
    private fun simple(id: String): Task? {
        // "pages:5" gives kind "pages" and 5, "morning" has no colon so the default "1" applies,
        // and a non-numeric suffix such as "hadith:x" also falls back to 1. Unknown kinds return
        // null and are dropped by tasks(). Page and hadith checks need twice the count in today's
        // XP, so "pages:5" is done at 10 page XP, while listen and tasbih compare the count
        // directly.
        val (kind, num) = id.substringBefore(':') to (id.substringAfter(':', "1").toIntOrNull() ?: 1)
        return when (kind) {
            "prayers" -> Task(id, "🕌", "علّم صلواتك الخمس ✓", { five.all { Data.prayed(today(), it) } }, go = { Nav.go("prayer") })
            "morning" -> Task(id, "🌅", "اقرأ أذكار الصباح", { Data.colDone("morning") }, go = adhkar("morning"))
            "evening" -> Task(id, "🌇", "اقرأ أذكار المساء", { Data.colDone("evening") }, go = adhkar("evening"))
            "sleep" -> Task(id, "🌙", "اقرأ أذكار النوم", { Data.colDone("sleep") }, go = adhkar("sleep"))
            "wake" -> Task(id, "🌤", "اقرأ أذكار الاستيقاظ", { Data.colDone("wake") }, go = adhkar("wake"))
            "afterprayer" -> Task(id, "🤲", "اقرأ الأذكار بعد صلاة واحدة", { Stats.colDoneOn("prayer", today()) }, go = adhkar("prayer"))
            "sunnahduas" -> Task(id, "🤲", "اقرأ «أدعية من السنة»", { Data.colDone("sunnah_duas") }, go = adhkar("sunnah_duas"))
            "quranduas" -> Task(id, "🤲", "اقرأ «أدعية من القرآن»", { Data.colDone("quran_duas") }, go = adhkar("quran_duas"))
            "wird" -> Task(id, "📖", "أتمّ ورد اليوم", { xp(Progress.Kind.WIRD) > 0 }, go = { Nav.wird = true })
            "pages" -> Task(id, "📄", "اقرأ ${pagesWord(num)} من القرآن", { xp(Progress.Kind.PAGE) >= num * 2 }, go = { Nav.go("library") })
            "listen" -> Task(id, "🎧", "استمع إلى ${ayatWord(num)} بصوت قارئ", { xp(Progress.Kind.LISTEN) >= num }, go = { Nav.go("library") })
            "sharh" -> Task(id, "🔎", "اقرأ شرح حديث", { xp(Progress.Kind.SHARH) > 0 }, go = { Nav.go("library") })
            "hadith" -> Task(id, "📜", "اقرأ ${hadithWord(num)}", { xp(Progress.Kind.HADITH) >= num * 2 }, go = { Nav.go("library") })
            "study" -> Task(id, "🎓", "ادرس درسًا في التجويد أو راجع شيئًا من حفظك", { xp(Progress.Kind.STUDY) > 0 }, go = { Nav.morePage = "tajweed"; Nav.go("more") })
            "learn" -> Task(id, "📚", "تعلّم معلومات اليوم الثلاث", { Learn.learned() }, go = {})
            "tasbih" -> Task(id, "📿", "سبّح ${tasbihWord(num)} في السبحة", { tasbihToday() >= num }, go = { Nav.go("adhkar") })
            "sadaqa" -> Task(id, "💝", "تصدّق ولو بقليل، وسجّل صدقتك", { runCatching { Sadaqa.all().any { it.date == today().toString() } }.getOrDefault(false) }, go = { Nav.morePage = "sadaqa"; Nav.go("more") })
            "question" -> Task(id, "💡", "أجب عن سؤال اليوم", { answered() }, go = {})
            "rawatib" -> Task(id, "🕌", "صلِّ سنة راتبة واحدة وعلّمها", { Stats.rawatibOn(today()) >= 1 }, go = { Nav.go("prayer") })
            "duha" -> Task(id, "☀", "صلِّ الضحى ولو ركعتين، وعلّمها", { Data.extra(today(), "duha") }, go = { Nav.go("prayer") })
            "witr" -> Task(id, "✨", "صلِّ الوتر ولو ركعة، وعلّمه", { Data.extra(today(), "witr") }, go = { Nav.go("prayer") })
            "qiyam" -> Task(id, "🌌", "صلِّ من الليل ولو ركعتين، وعلّمها", { Data.extra(today(), "qiyam") }, go = { Nav.go("prayer") })
            "baqarah" -> Task(id, "🌙", "اقرأ خواتيم سورة البقرة وعلّمها", { Data.extra(today(), "baqarah") }, go = { Nav.overlayQuran = 2 to 285 })
            "mulk" -> Task(id, "🛡", "اقرأ سورة الملك وعلّمها", { Data.extra(today(), "mulk") }, go = { Nav.openQuran(67, 1) })
            else -> null
        }
    }

    /**
     * Read anew on each call, so every date key and check follows the device clock at that moment,
     * including across midnight.
     */
    private fun today() = LocalDate.now()

    // ═══════ Layer 1 — catch-up mission ═══════
    private class Gap(val id: String, val misses: Int, val yesterday: Boolean, val task: Task)

    /**
     * Returns one Gap per prayer or dhikr collection missed at least once in the seven days before
     * today; each Gap's task is done only by doing that item today.
     */
    private fun gaps(): List<Gap> {
        val days = (1..7).map { today().minusDays(it.toLong()) } // last 7 days, excluding today
        // The list runs from yesterday backwards, so its first element is yesterday.
        val yesterday = days.first()
        val out = mutableListOf<Gap>()

        // Prayers — only counted on days where at least one prayer was marked
        val week = days.filter { d -> five.any { Data.prayed(d, it) } }
        // Days with no prayer marked are left out, so an untracked day counts as no misses rather
        // than missing every prayer; if no day has a mark, no prayer gaps are made.
        if (week.isNotEmpty()) for (p in five) {
            val m = week.count { !Data.prayed(it, p) }
            if (m > 0) {
                // Yesterday only counts as a fresh miss when it was a tracked day; if yesterday
                // had no marks at all, yest stays false even though the prayer is unmarked.
                val yest = yesterday in week && !Data.prayed(yesterday, p)
                out += Gap("p:${p.name}", m, yest,
                    Task("catch:p:${p.name}", "🕌", "علّم صلاة ${p.ar} اليوم ✓",
                        done = { Data.prayed(today(), p) },
                        go = { Nav.prayerSheet = p; Nav.go("prayer") }))
            }
        }

        // Dhikr collections — sleep is skipped when it was missed on all 7 days
        val colGroups = listOf("morning" to "أذكار الصباح", "evening" to "أذكار المساء", "sleep" to "أذكار النوم")
        for ((c, name) in colGroups) {
            // Collections count every one of the seven days, tracked or not, so morning adhkar
            // done on four days gives 3 misses.
            val m = days.count { !Stats.colDoneOn(c, it) }
            if (m == 0 || (m == 7 && c == "sleep")) continue
            out += Gap("c:$c", m, !Stats.colDoneOn(c, yesterday),
                Task("catch:c:$c", when (c) { "morning" -> "🌅"; "evening" -> "🌇"; else -> "🌙" },
                    "اقرأ $name اليوم",
                    done = { Data.colDone(c) }, go = adhkar(c)))
        }
        return out
    }

    // The catch-up gap is picked once per day and kept until the next day
    private fun catchUp(): Task? {
        // The date string acts as the cache key: a new day triggers a fresh pick, while later
        // calls on the same day reuse the stored id and reason.
        val d = today().toString()
        if (sp.getString("catch_day", "") != d) {
            // yesterday's misses first, then the most misses
            val g = gaps().sortedWith(compareByDescending<Gap> { it.yesterday }.thenByDescending { it.misses }).firstOrNull()
            // "why" — the reason shown with the task
            val why = if (g == null) null
                else if (g.yesterday) "لاحظ ${Pet.name} أنها فاتتك أمس"
                else "فاتتك ${arabicDigits(g.misses)} ${if (g.misses in 3..10) "مرات" else "مرة"} هذا الأسبوع"
            // When nothing was missed, an empty id and reason are stored, marking the day as
            // decided with no catch-up task instead of picking again.
            sp.edit().putString("catch_day", d).putString("catch_id", g?.id ?: "").putString("catch_why", why ?: "").apply()
        }
        val id = sp.getString("catch_id", "") ?: ""
        if (id.isEmpty()) return null
        // Gaps are rebuilt to get a live task; if the stored id no longer appears among them, no
        // catch-up task is returned.
        val g = gaps().firstOrNull { it.id == id } ?: return null
        val t = g.task
        // Copies the gap's task with the stored reason attached; a stored empty reason becomes
        // null.
        return Task(t.id, t.icon, t.text, t.done, sp.getString("catch_why", null)?.ifEmpty { null }, t.go)
    }

    // ═══════ Layer 2 — daily tasks (max 3) ═══════
    // the catch-up task first (if one exists), then simple picks
    fun tasks(): List<Task> {
        val c = catchUp()
        val out = mutableListOf<Task>()
        if (c != null) out += c
        // Draws six candidate ids from the "task2" bag so skipped duplicates can still leave
        // enough to fill the slots; ids that simple() does not know are dropped.
        for (t in bag("task2", simpleIds, 6).mapNotNull { simple(it) }) {
            // Stops at three tasks, the catch-up task included. The kind check strips only the
            // collection catch-up prefix, so "catch:c:morning" blocks the simple "morning" pick,
            // and "pages:5" is compared as "pages".
            if (out.size >= 3) break
            // skip a pick of the same kind or with the same text as one already chosen
            if (out.any { it.id.removePrefix("catch:c:").substringBefore(':') == t.id.substringBefore(':') || it.text == t.text }) continue
            out += t
        }
        return out
    }

    // ═══════ "Now" item — an open moment, else a prayer 20–240 minutes past its time that isn't marked ═══════
    class Now(val key: String, val icon: String, val text: String, val go: () -> Unit)

    fun now(): Now? {
        /**
         * Only moments with a collection qualify, because the key is built from it and nowDone
         * checks it through Data.colDone.
         */
        val m = Moments.now().firstOrNull { !Moments.done(it) && it.coll != null }
        if (m != null) return Now("m:${m.coll}", m.icon, "حان وقت ${m.title}", m.go)
        /**
         * The prayer fallback needs stored prayer times, so without a location only a moment can
         * be returned.
         */
        if (!Store.hasLocation) return null
        val t = Store.times()
        /**
         * Minutes since midnight, e.g. 13:30 gives 810.
         */
        val now = LocalTime.now().let { it.hour * 60 + it.minute }
        /**
         * Takes the last prayer in entry order whose time was 20 to 240 minutes ago; with a time
         * value of 780 and now at 810 the difference is 30, so it qualifies. Only that one prayer
         * is then checked, so if it is marked, null is returned even when an earlier prayer also
         * qualifies.
         */
        val p = five.lastOrNull { val min = (now - t.getValue(it)).toInt(); min in 20..240 }
            ?: return null
        if (Data.prayed(today(), p)) return null
        return Now(
            "p:${p.name}", "🕌", "هل صلّيت ${p.ar}؟ علّمها ✓",
            { Nav.prayerSheet = p; Nav.go("prayer") }
        )
    }

    /**
     * Maps a Now key back to its completion check; a "p:" name that is not a Prayer entry makes
     * valueOf throw, which runCatching turns into false.
     */
    private fun nowDone(key: String): Boolean =
        if (key.startsWith("m:")) Data.colDone(key.removePrefix("m:"))
        else if (key.startsWith("p:")) runCatching { Data.prayed(today(), Prayer.valueOf(key.removePrefix("p:"))) }.getOrDefault(false)
        else false

    /**
     * Keeps every "now" key shown today, so a prompt still earns or loses its bond after it stops
     * being current.
     */
    private fun collectNow() {
        val d = today().toString()
        // The stored set is copied before changes because SharedPreferences forbids editing the
        // set it returns; a stored day other than today starts an empty set.
        val asked = (if (sp.getString("now_day", "") == d) sp.getStringSet("now_asked", emptySet()) else null)
            ?.toMutableSet() ?: mutableSetOf()
        now()?.let { asked += it.key }
        // Every key is checked again on each call, so undoing an item takes its bond back.
        for (k in asked) if (nowDone(k)) Progress.bond("now_$k", 2) else Progress.unbond("now_$k")
        sp.edit().putString("now_day", d).putStringSet("now_asked", asked).apply()
    }

    /** مهمة يومية ثابتة؛ تُعدّ مكتملة حين تُرجع done صحيحًا. */
    class Task(val id: String, val icon: String, val text: String,
               val done: () -> Boolean, val why: String? = null, val go: () -> Unit)

    /**
     * challenges() draws three of these a day, the same three indices that fullToday checks.
     */
    private val challengeList = listOf(
        "صلِّ صلاة في أول وقتها", "صِل أحد أقاربك باتصال", "ابتسم في وجه من تلقاه",
        "احفظ لسانك من الغيبة يومًا كاملًا", "أطعم جائعًا أو اسقِ عطشان")

    /**
     * A done task is bonded at 4 under "task_" plus its id; an undone or throwing one is unbonded
     * and also removes today from the full-day set. Afterwards the "now" keys are reconciled too.
     */
    fun collectTasks() { tasks().forEach {
        if (runCatching { it.done() }.getOrDefault(false)) Progress.bond("task_${it.id}", 4)
        else { Progress.unbond("task_${it.id}"); unmarkFullDay() } } // فقد الاكتمال يُلغي يومه
        collectNow() }

    // ═════════ تحديات متجددة ═════════

    fun challenges(): List<String> = bag("ch", challengeList.distinct(), 3)

    /**
     * Done means the per-index key holds today's date, so it lapses at midnight without being
     * cleared.
     */
    fun challengeDone(i: Int) = sp.getString("pet_ch${i}_done", "") == today().toString()

    /** تحقيق التحدي: يُمنح نقاطه مباشرة. */
    fun doChallenge(i: Int) {
        // Repeated calls on the same day award nothing extra.
        if (challengeDone(i)) return
        sp.edit().putString("pet_ch${i}_done", today().toString())
            .putInt("pet_ch_count", sp.getInt("pet_ch_count", 0) + 1).apply()
        // Index 0 also writes a separate date key, which undoChallenge removes for the same index.
        if (i == 0) sp.edit().putString("pet_ch_done", today().toString()).apply()
        Pet.cheer("ما شاء الله! أتممت تحديًا", "challenge$i", false)
        Progress.bond("challenge$i", 5)
        checkFullDay()
    }

    /** تَراجُع عن تحدٍّ مُسجَّل اليوم. */
    fun undoChallenge(i: Int) {
        if (!challengeDone(i)) return
        // The lifetime count is clamped at zero.
        sp.edit().remove("pet_ch${i}_done")
            .putInt("pet_ch_count", (sp.getInt("pet_ch_count", 0) - 1).coerceAtLeast(0)).apply()
        if (i == 0) sp.edit().remove("pet_ch_done").apply()
        // Undoing removes today's full-day mark, but a chest already opened this week stays
        // opened.
        Progress.unbond("challenge$i"); unmarkFullDay(); Store.bump()
    }

    // ═════════ سؤال اليوم ═════════

    /** يفتح الآية (السورة، الآية) فوق الشاشة الحالية. */
    private fun ayah(s: Int, a: Int): () -> Unit = { Nav.overlayQuran = s to a }

    /** ينتقل إلى صفحة داخل «المزيد». */
    private fun page(p: String): () -> Unit = { Nav.morePage = p; Nav.go("more") }

    /**
     * Each question pairs a prompt and answer with where the answer is found and an action that
     * opens that place.
     */
    val questions = listOf(
        Question("q1", "بماذا تطمئن القلوب؟", "بذكر الله", "سورة الرعد، الآية ٢٨", ayah(13, 28)),
        Question("q2", "ماذا يجعل الله لمن يتقيه؟", "مخرجًا، ويرزقه من حيث لا يحتسب", "سورة الطلاق، الآيتان ٢ و٣", ayah(65, 2)),
        Question("q3", "ما حروف القلقلة؟", "قطب جد", "درس القلقلة في صفحة التجويد", page("tajweed")),
    )

    class Question(val id: String, val q: String, val a: String, val where: String,
                   val open: () -> Unit)

    /** سؤال اليوم الدوّار — هو نفسه الذي يجري فتحُ موقعه. */
    fun question(): Question {
        // Falls back to the first question when the bag returns nothing or an id not in the list.
        val id = bag("q", questions.map { it.id }, 1).firstOrNull()
        return questions.firstOrNull { it.id == id } ?: questions.first()
    }

    fun answered() = sp.getString("q_done", "") == today().toString()

    /**
     * Records when and for which question the place was opened, starting the 15-second wait
     * checkAnswer needs; calling it again restarts the wait.
     */
    fun seek() {   // فتح ميقاتٍ عند كل بدء سعيٍ
        sp.edit().putLong("q_open_at", System.currentTimeMillis())
            .putString("q_open_id", question().id).apply()
        question().open()
    }

    /** لا يُسجَّل جوابٌ بلا سعيٍ فعليّ (١٥ ثانية على الأقل بعد فتح الموقع). */
    fun checkAnswer(): Boolean {
        if (answered()) return true
        val t = sp.getLong("q_open_at", 0L)
        // A timestamp saved for a different question, such as an earlier day's, does not count.
        if (t == 0L || sp.getString("q_open_id", "") != question().id) return false
        if (System.currentTimeMillis() - t < 15_000L) return false
        // Removing the open time makes lookedTooShort false from here on, with answered() also
        // true.
        sp.edit().putString("q_done", today().toString()).remove("q_open_at")
            .putInt("q_count", sp.getInt("q_count", 0) + 1).apply()
        Progress.bond("question", 6)
        Pet.cheer("أحسنت! عرفت الجواب 💡", "question", false); checkFullDay(); return true
    }

    /**
     * True after seek() for the current question while no answer is recorded, e.g. when
     * checkAnswer refused because fewer than 15 seconds had passed.
     */
    fun lookedTooShort() = !answered() && sp.getLong("q_open_at", 0L) > 0 &&
            sp.getString("q_open_id", "") == question().id

    // ═════════ اكتمال اليوم + صندوق الأسبوع (خمسٌ من سبعٍ توفي بالغرض) ═════════

    private fun weekStart(): LocalDate = today().with(TemporalAdjusters.previousOrSame(DayOfWeek.SATURDAY))

    /**
     * A full day needs every listed task done, all three challenge indices, today's answer and
     * Learn.learned(); it goes through tasks(), so it may run the daily catch-up pick.
     */
    fun fullToday() = tasks().all { runCatching { it.done() }.getOrDefault(false) } &&
            (0..2).all { challengeDone(it) } && answered() && Learn.learned()

    /**
     * The week starts on the Saturday on or before today, so on a Tuesday dates from the previous
     * Saturday count; unparsable entries are ignored.
     */
    fun fullDays(): Int = (sp.getStringSet("miss_full", emptySet()) ?: emptySet()).count {
        runCatching { !LocalDate.parse(it).isBefore(weekStart()) }.getOrDefault(false) }

    fun checkFullDay() {
        if (!fullToday()) return
        val set = (sp.getStringSet("miss_full", emptySet()) ?: emptySet()).toMutableSet()
        // If today is already recorded, nothing is rewritten and Store.bump is skipped.
        if (!set.add(today().toString())) return
        // While saving, entries 30 days old or older, or unparsable, are dropped; the current week
        // always stays inside that window.
        sp.edit().putStringSet("miss_full",
            set.filter { runCatching { LocalDate.parse(it).isAfter(today().minusDays(30)) }.getOrDefault(false) }.toSet())
            .apply()
        // The chest opens at most once per week, keyed by that week's Saturday date, when a fifth
        // full day is recorded.
        if (fullDays() >= 5 && sp.getString("miss_chest", "") != weekStart().toString()) {
            sp.edit().putString("miss_chest", weekStart().toString())
                .putInt("miss_chests", sp.getInt("miss_chests", 0) + 1).apply()
            Progress.bond("chest", 20, false)
            Pet.cheer("🎁 فتحت صندوق الأسبوع! أسبوع جميل معًا", "chest", false)
        }
        Store.bump()
    }

    fun chestOpened() = sp.getString("miss_chest", "") == weekStart().toString()

    /**
     * Writes back only when today was actually in the set.
     */
    private fun unmarkFullDay() {
        val set = (sp.getStringSet("miss_full", emptySet()) ?: emptySet()).toMutableSet()
        if (set.remove(today().toString())) sp.edit().putStringSet("miss_full", set).apply()
    }
}
