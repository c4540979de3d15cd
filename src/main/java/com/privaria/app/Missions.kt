package com.privaria.app

import android.content.SharedPreferences
import java.time.LocalDate

// Missions: Arabic count words, the daily task builder and its lookups of stored progress.
object Missions {

    /**
     * Must be assigned before a "prayers" task's check runs. Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var five: List<Prayer>
    private val sp: SharedPreferences get() = Store.prefs

    private fun bag(kind: String, ids: List<String>, count: Int) = DailyBag.pick(kind, ids, count)
    private fun xp(kind: Progress.Kind) = Progress.todayXp(kind)
    /**
     * Reads only the latest history entry and gives 0 when there is none.
     */
    private fun tasbihToday() = Data.tasbihHistory(1).firstOrNull()?.second ?: 0

    private fun arabicDigits(num: Int) = Quran.digits(num)
    /**
     * Arabic count agreement: 1 and 2 have their own forms, 3 to 10 take the plural (5 gives "٥
     * صفحات"), and 11 or more take the singular (20 gives "٢٠ صفحة").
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
     * Counts of 3 or more always use the plural, with no singular form above 10.
     */
    private fun hadithWord(count: Int): String = when (count) {
        1 -> "حديثًا واحدًا"; 2 -> "حديثين"
        else -> "${arabicDigits(count)} أحاديث"
    }

    /**
     * Sets the collection before navigating, so the adhkar screen opens on it.
     */
    private fun adhkar(coll: String): () -> Unit = { Nav.setCollection(coll); Nav.go("adhkar") }

    // Builds the task for an id of the form "family" or "family:count" (count defaults to 1).
    private fun simple(id: String): Task? {
        // Splits the id at the first colon: "pages:5" gives ("pages", 5), "wird" gives ("wird",
        // 1), and a non-numeric count such as "tasbih:x" falls back to 1.
        val (kind, num) = id.substringBefore(':') to (id.substringAfter(':', "1").toIntOrNull() ?: 1)
        // Returns null for an unknown family. The done checks are lambdas, so they are evaluated
        // when called, not when the task is built.
        return when (kind) {
            "prayers" -> Task(id, "🕌", "علّم صلواتك الخمس ✓", { five.all { Data.prayed(today(), it) } }, go = { Nav.go("prayer") })
            "morning" -> Task(id, "🌅", "اقرأ أذكار الصباح", { Data.colDone("morning") }, go = adhkar("morning"))
            "evening" -> Task(id, "🌇", "اقرأ أذكار المساء", { Data.colDone("evening") }, go = adhkar("evening"))
            "sleep" -> Task(id, "🌙", "اقرأ أذكار النوم", { Data.colDone("sleep") }, go = adhkar("sleep"))
            "wake" -> Task(id, "🌤", "اقرأ أذكار الاستيقاظ", { Data.colDone("wake") }, go = adhkar("wake"))
            "afterprayer" -> Task(id, "🤲", "اقرأ الأذكار بعد صلاة واحدة", { Stats.colDoneOn("prayer", today()) }, go = adhkar("prayer"))
            "sunnahduas" -> Task(id, "🤲", "اقرأ «أدعية من السنة»", { Data.colDone("sunnah_duas") }, go = adhkar("sunnah_duas"))
            "quranduas" -> Task(id, "🤲", "اقرأ «أدعية من القرآن»", { Data.colDone("quran_duas") }, go = adhkar("quran_duas"))
            "wird" -> Task(id, "📖", "أتمّ ورد اليوم", { xp(Progress.Kind.WIRD) > 0 }, go = { Nav.setWird(true) })
            "pages" -> Task(id, "📄", "اقرأ ${pagesWord(num)} من القرآن", { xp(Progress.Kind.PAGE) >= num * 2 }, go = { Nav.go("library") })
            "listen" -> Task(id, "🎧", "استمع إلى ${ayatWord(num)} بصوت قارئ", { xp(Progress.Kind.LISTEN) >= num }, go = { Nav.go("library") })
            "sharh" -> Task(id, "🔎", "اقرأ شرح حديث", { xp(Progress.Kind.SHARH) > 0 }, go = { Nav.go("library") })
            "hadith" -> Task(id, "📜", "اقرأ ${hadithWord(num)}", { xp(Progress.Kind.HADITH) >= num * 2 }, go = { Nav.go("library") })
            "study" -> Task(id, "🎓", "ادرس درسًا في التجويد أو راجع شيئًا من حفظك", { xp(Progress.Kind.STUDY) > 0 }, go = { Nav.setMorePage("tajweed"); Nav.go("more") })
            "learn" -> Task(id, "📚", "تعلّم معلومات اليوم الثلاث", { Learn.learned() }, go = {})
            "tasbih" -> Task(id, "📿", "سبّح ${tasbihWord(num)} في السبحة", { tasbihToday() >= num }, go = { Nav.go("adhkar") })
            "sadaqa" -> Task(id, "💝", "تصدّق ولو بقليل، وسجّل صدقتك", { runCatching { Sadaqa.all().any { it.date == today().toString() } }.getOrDefault(false) }, go = { Nav.setMorePage("sadaqa"); Nav.go("more") })
            "question" -> Task(id, "💡", "أجب عن سؤال اليوم", { answered() }, go = {})
            "rawatib" -> Task(id, "🕌", "صلِّ سنة راتبة واحدة وعلّمها", { Stats.rawatibOn(today()) >= 1 }, go = { Nav.go("prayer") })
            "duha" -> Task(id, "☀", "صلِّ الضحى ولو ركعتين، وعلّمها", { Data.extra(today(), "duha") }, go = { Nav.go("prayer") })
            "witr" -> Task(id, "✨", "صلِّ الوتر ولو ركعة، وعلّمه", { Data.extra(today(), "witr") }, go = { Nav.go("prayer") })
            "qiyam" -> Task(id, "🌌", "صلِّ من الليل ولو ركعتين، وعلّمها", { Data.extra(today(), "qiyam") }, go = { Nav.go("prayer") })
            "baqarah" -> Task(id, "🌙", "اقرأ خواتيم سورة البقرة وعلّمها", { Data.extra(today(), "baqarah") }, go = { Nav.setOverlayQuran(2 to 285) })
            "mulk" -> Task(id, "🛡", "اقرأ سورة الملك وعلّمها", { Data.extra(today(), "mulk") }, go = { Nav.openQuran(67, 1) })
            else -> null
        }
    }

    /**
     * Read on every call, so a check made after midnight uses the new date.
     */
    private fun today() = LocalDate.now()

}
