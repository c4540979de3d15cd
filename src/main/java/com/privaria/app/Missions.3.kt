package com.privaria.app

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters

/** المهام + تحديات متجددة تُوزَّع تلقائيًا + سؤال اليوم
 *  بمواقع تحققٍ بلا أزرار إتمامٍ. كلها تمنح نقاطًا. */
object Missions {

    /** مهمة يومية ثابتة؛ تُعدّ مكتملة حين تُرجع done صحيحًا. */
    class Task(val id: String, val icon: String, val text: String,
               val done: () -> Boolean, val why: String? = null, val go: () -> Unit)

    /** المهمة الآنية. */
    class Now(val key: String, val icon: String, val text: String, val go: () -> Unit)

    /** مهمة فائتة: عدد مرات فواتها وهل فاتت أمس. */
    private class Gap(val id: String, val misses: Int, val yesterday: Boolean, val task: Task)

    private val challengeList = emptyList<String>()

    fun collectTasks() { tasks().forEach {
        // A done() check that throws counts as not done.
        if (runCatching { it.done() }.getOrDefault(false)) Progress.bond("task_${it.id}", 4)
        else { Progress.unbond("task_${it.id}"); unmarkFullDay() } } // فقد الاكتمال يُلغي يومه
        collectNow() }

    // ═════════ تحديات متجددة ═════════

    fun challenges(): List<String> = bag("ch", challengeList.distinct(), 3)

    /**
     * A stored date other than today reads as not done, so no daily reset is needed.
     */
    fun challengeDone(i: Int) = sp.getString("pet_ch${i}_done", "") == today().toString()

    /** تحقيق التحدي: يُمنح نقاطه مباشرة. */
    fun doChallenge(i: Int) {
        if (challengeDone(i)) return
        sp.edit().putString("pet_ch${i}_done", today().toString())
            .putInt("pet_ch_count", sp.getInt("pet_ch_count", 0) + 1).apply()
        if (i == 0) sp.edit().putString("pet_ch_done", today().toString()).apply()
        Pet.cheer("ما شاء الله! أتممت تحديًا", "challenge$i", false)
        Progress.bond("challenge$i", 5)
        checkFullDay()
    }

    /** تَراجُع عن تحدٍّ مُسجَّل اليوم. */
    fun undoChallenge(i: Int) {
        if (!challengeDone(i)) return
        sp.edit().remove("pet_ch${i}_done")
            .putInt("pet_ch_count", (sp.getInt("pet_ch_count", 0) - 1).coerceAtLeast(0)).apply()
        if (i == 0) sp.edit().remove("pet_ch_done").apply()
        Progress.unbond("challenge$i"); unmarkFullDay(); Store.bump()
    }

    // ═════════ سؤال اليوم ═════════

    /** يفتح الآية (السورة، الآية) فوق الشاشة الحالية. */
    private fun ayah(s: Int, a: Int): () -> Unit = { Nav.overlayQuran = s to a }

    /** ينتقل إلى صفحة داخل «المزيد». */
    private fun page(p: String): () -> Unit = { Nav.morePage = p; Nav.go("more") }

    val questions = emptyList<Question>()

    class Question(val id: String, val q: String, val a: String, val where: String,
                   val open: () -> Unit)

    /** سؤال اليوم الدوّار — هو نفسه الذي يجري فتحُ موقعه. */
    fun question(): Question {
        val id = bag("q", questions.map { it.id }, 1).firstOrNull()
        return questions.firstOrNull { it.id == id } ?: questions.first()
    }

    fun answered() = sp.getString("q_done", "") == today().toString()

    fun seek() {   // فتح ميقاتٍ عند كل بدء سعيٍ
        sp.edit().putLong("q_open_at", System.currentTimeMillis())
            .putString("q_open_id", question().id).apply()
        question().open()
    }

    /** لا يُسجَّل جوابٌ بلا سعيٍ فعليّ (١٥ ثانية على الأقل بعد فتح الموقع). */
    fun checkAnswer(): Boolean {
        if (answered()) return true
        val t = sp.getLong("q_open_at", 0L)
        // The open must belong to today's question; a stored id from another question fails.
        if (t == 0L || sp.getString("q_open_id", "") != question().id) return false
        // The question's place must stay open for at least 15 seconds before the answer counts.
        if (System.currentTimeMillis() - t < 15_000L) return false
        // Clearing the open time makes lookedTooShort() false after a recorded answer.
        sp.edit().putString("q_done", today().toString()).remove("q_open_at")
            .putInt("q_count", sp.getInt("q_count", 0) + 1).apply()
        Progress.bond("question", 6)
        Pet.cheer("أحسنت! عرفت الجواب 💡", "question", false); checkFullDay(); return true
    }

    fun lookedTooShort() = !answered() && sp.getLong("q_open_at", 0L) > 0 &&
            sp.getString("q_open_id", "") == question().id

    // ═════════ اكتمال اليوم + صندوق الأسبوع (خمسٌ من سبعٍ توفي بالغرض) ═════════

    private fun weekStart(): LocalDate = today().with(TemporalAdjusters.previousOrSame(DayOfWeek.SATURDAY))

    fun fullToday() = tasks().all { runCatching { it.done() }.getOrDefault(false) } &&
            (0..2).all { challengeDone(it) } && answered() && Learn.learned()

    /**
     * Counts full days on or after the most recent Saturday; on a Tuesday that covers Saturday
     * through Tuesday.
     */
    fun fullDays(): Int = (sp.getStringSet("miss_full", emptySet()) ?: emptySet()).count {
        runCatching { !LocalDate.parse(it).isBefore(weekStart()) }.getOrDefault(false) }

    fun checkFullDay() {
        if (!fullToday()) return
        val set = (sp.getStringSet("miss_full", emptySet()) ?: emptySet()).toMutableSet()
        // add() returns false when today is already recorded, so a repeat call leaves the set
        // unchanged and never reaches the chest check twice.
        if (!set.add(today().toString())) return
        // Keeps only dates within the last 30 days; any entry that fails to parse is dropped.
        sp.edit().putStringSet("miss_full",
            set.filter { runCatching { LocalDate.parse(it).isAfter(today().minusDays(30)) }.getOrDefault(false) }.toSet())
            .apply()
        // The chest opens at most once per week: the stored Saturday week start blocks a second
        // award until the week changes.
        if (fullDays() >= 5 && sp.getString("miss_chest", "") != weekStart().toString()) {
            sp.edit().putString("miss_chest", weekStart().toString())
                .putInt("miss_chests", sp.getInt("miss_chests", 0) + 1).apply()
            Progress.bond("chest", 20, false)
            Pet.cheer("🎁 فتحت صندوق الأسبوع! أسبوع جميل معًا", "chest", false)
        }
        Store.bump()
    }

    fun chestOpened() = sp.getString("miss_chest", "") == weekStart().toString()

    private fun unmarkFullDay() {
        val set = (sp.getStringSet("miss_full", emptySet()) ?: emptySet()).toMutableSet()
        if (set.remove(today().toString())) sp.edit().putStringSet("miss_full", set).apply()
    }
}
