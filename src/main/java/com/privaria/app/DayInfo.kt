/*
 * Builds the daily card of Hijri-calendar and weekday notes for a date. `of` converts the date
 * with `Data.hijri` and fills a list of `Part`s in a fixed order: at most one part for a special
 * Hijri day, then a white-day part, then a weekday part. It wraps them in a `Card`, or returns
 * null when nothing applies. `line` and `Card.title` read from that ordered list, so the Hijri
 * part, when present, drives both. `eveAt` keeps a single integer setting in `Store.prefs` under
 * "eve_at".
 */
package com.privaria.app

import java.time.DayOfWeek
import java.time.LocalDate

/**
 * Virtue hadiths and sunan for the special days of the Hijri calendar and the week.
 */
object DayInfo {

    /**
     * One quoted text and its source label; `src` may be an empty string, as in the Muharram and
     * Shawwal sunan entries.
     */
    data class G(val text: String, val src: String)
    /**
     * One section of a card: virtue texts, recommended practices, an optional `guide` key passed
     * as a short lowercase string, and `kahf`, which only the Friday part sets to true.
     */
    data class Part(
        val icon: String,
        val name: String,
        val virtue: List<G>,
        val sunan: List<G>,
        val guide: String? = null,
        val kahf: Boolean = false,   // suggest reading Sūrat al-Kahf
    )
    /**
     * A date with the parts that matched it; cards returned by `of` always carry at least one
     * part.
     */
    data class Card(val date: LocalDate, val parts: List<Part>) {
        /**
         * Recomputed on each read, e.g. a Monday that is 10 Muharram gives "عاشوراء · يوم
         * الاثنين".
         */
        val title get() = parts.joinToString(" · ") { it.name }
    }

    // Index 0 is unused: DayOfWeek.value runs from 1 (Monday) to 7 (Sunday).
    private val days = listOf("", "الاثنين", "الثلاثاء", "الأربعاء", "الخميس", "الجمعة", "السبت", "الأحد")

    /** Arabic weekday name for a date. */
    fun dayName(d: LocalDate): String = days[d.dayOfWeek.value]

    /**
     * Returns null when no rule matches the date; otherwise parts appear in the order Hijri event,
     * white day, weekday, so one date can collect up to three parts.
     */
    fun of(d: LocalDate): Card? {
        // Only `month`, `day` and `monthName` of the result are used; month 9 is treated as
        // Ramadan and month 12 as Dhul-Hijjah throughout.
        val hj = Data.hijri(d)
        // Parts are appended in rule order, and that order decides the card's title and the text
        // `line` returns.
        val parts = mutableListOf<Part>()

        // The (month, day) conditions in this `when` do not overlap, so each date gets at most one
        // Hijri-event part; day 21 of Ramadan has its own branch, and the odd-night branch lists
        // only 23, 25, 27 and 29.
        when {
            // The `guide` argument comes last here; the Shawwal branch omits it, so that part
            // keeps the null default.
            hj.month == 9 && hj.day == 1 -> parts += Part("🌙", "أول رمضان", listOf(
                G("«إذا دخل رمضان فُتّحت أبواب الجنة، وغُلّقت أبواب جهنم، وسُلسلت الشياطين».", "البخاري ومسلم"),
                G("«من صام رمضان إيمانًا واحتسابًا غُفر له ما تقدم من ذنبه».", "البخاري ومسلم"),
            ), listOf(
                G("تبييت نية الصيام من الليل، والسحور: «تسحّروا فإن في السحور بركة».", "البخاري ومسلم"),
                G("صلاة التراويح: «من قام رمضان إيمانًا واحتسابًا غُفر له ما تقدم من ذنبه».", "البخاري ومسلم"),
            ), "ramadan")
            // First of the last ten nights (21st).
            hj.month == 9 && hj.day == 21 -> parts += Part("✨", "أول العشر الأواخر", listOf(
                G("«تحرّوا ليلة القدر في الوتر من العشر الأواخر من رمضان».", "البخاري"),
                G("\ufd3f\u0644\u064e\u064a\u0652\u0644\u064e\u0629\u064f \u0627\u0644\u0652\u0642\u064e\u062f\u0652\u0631\u0650 \u062e\u064e\u064a\u0652\u0631\u064c \u0645\u0650\u0651\u0646\u0652 \u0623\u064e\u0644\u0652\u0641\u0650 \u0634\u064e\u0647\u0652\u0631\u064d\ufd3e.", "القدر: 3"),
            ), listOf(
                G("«كان رسول الله ﷺ إذا دخل العشر أحيا الليل، وأيقظ أهله، وجدّ وشدّ المئزر».", "البخاري ومسلم"),
                G("الاعتكاف، والإكثار من: «اللهم إنك عفوّ تحب العفو فاعفُ عني».", "الترمذي، وصححه الألباني"),
            ), "lastten")
            // Laylat al-Qadr — odd nights of the last ten
            hj.month == 9 && hj.day in listOf(23, 25, 27, 29) -> parts += Part("✨", "ليلة ${hj.day} من رمضان (وترية)", listOf(
                G("«تحرّوا ليلة القدر في الوتر من العشر الأواخر من رمضان».", "البخاري"),
                G("«من قام ليلة القدر إيمانًا واحتسابًا غُفر له ما تقدم من ذنبه».", "البخاري ومسلم"),
            ), listOf(
                G("القيام والدعاء في ليلتها (وهي الليلة التي تسبق هذا اليوم)، والإكثار من: «اللهم إنك عفوّ تحب العفو فاعفُ عني».", "الترمذي، وصححه الألباني"),
            ), "lastten")
            // Muharram — day 1
            hj.month == 1 && hj.day == 1 -> parts += Part("🌙", "أول المحرّم", listOf(
                G("«أفضل الصيام بعد رمضان شهر الله المحرّم».", "مسلم"),
                G("المحرّم من الأشهر الحرم: \ufd3fمنها أربعة حرم فلا تظلموا فيهن أنفسكم\ufd3e.", "التوبة: 36"),
            ), listOf(
                G("الإكثار من الصيام في الشهر، ولا يُخصّ أول العام بعبادة لم ترد.", ""),
            ), "muharram")
            // Eid al-Fitr — day 1
            hj.month == 10 && hj.day == 1 -> parts += Part("🎉", "عيد الفطر", listOf(
                G("يوم فرح بإتمام الصيام، ولا يُصام: «نهى رسول الله ﷺ عن صيام يومين: يوم الفطر ويوم النحر».", "البخاري ومسلم"),
            ), listOf(
                G("إخراج زكاة الفطر قبل الصلاة.", "البخاري ومسلم"),
                G("«كان رسول الله ﷺ لا يغدو يوم الفطر حتى يأكل تمرات… ويأكلهن وترًا».", "البخاري"),
                G("التكبير، ومخالفة الطريق في الذهاب والرجوع.", "البخاري"),
            ), "fitr")
            // Shawwal — 6 days (2nd of Shawwal)
            hj.month == 10 && hj.day == 2 -> parts += Part("🌙", "ستّ من شوال", listOf(
                G("«من صام رمضان ثم أتبعه ست\u064b\u0651ا من شوال كان كصيام الدهر».", "مسلم"),
            ), listOf(
                G("تُصام متتابعة أو متفرقة في شوال، بعد يوم العيد.", ""),
            ))
            // Dhul-Hijjah — first 10 days
            hj.month == 12 && hj.day == 1 -> parts += Part("🕋", "أول عشر ذي الحجة", listOf(
                G("«ما من أيام العمل الصالح فيهن أحب إلى الله من هذه الأيام»، يعني أيام العشر.", "أبو داود والترمذي بهذا اللفظ، وأصله في البخاري"),
            ), listOf(
                G("الإكثار من التكبير والتهليل والتحميد، والصيام، والصدقة.", "أحمد، وصححه أحمد شاكر"),
                G("«من أراد أن يضحّي فلا يأخذ من شعره وأظفاره شيئًا» حتى يذبح.", "مسلم"),
            ), "dhul")
            // Arafah — the 9th
            hj.month == 12 && hj.day == 9 -> parts += Part("🤲", "يوم عرفة", listOf(
                G("«ما من يوم أكثر من أن يعتق الله فيه عبدًا من النار من يوم عرفة».", "مسلم"),
                G("«صيام يوم عرفة أحتسب على الله أن يكفّر السنة التي قبله والسنة التي بعده».", "مسلم"),
            ), listOf(
                G("صيامه لغير الحاج.", "مسلم"),
                G("«خير الدعاء دعاء يوم عرفة، وخير ما قلت أنا والنبيون من قبلي: لا إله إلا الله وحده لا شريك له، له الملك وله الحمد وهو على كل شيء قدير».", "الترمذي، وحسّنه الألباني"),
            ), "arafah")
            // Eid al-Adha — day 1
            hj.month == 12 && hj.day == 10 -> parts += Part("🐑", "عيد الأضحى", listOf(
                G("«إن أعظم الأيام عند الله تبارك وتعالى يوم النحر».", "أبو داود، وصححه الألباني"),
            ), listOf(
                G("صلاة العيد، والتكبير، وذبح الأضحية بعد الصلاة.", "البخاري ومسلم"),
                G("لا يُصام يوم العيد.", "البخاري ومسلم"),
            ), "adha")
            // Tashreeq — 11th–13th of Dhul-Hijjah
            hj.month == 12 && hj.day in 11..13 -> parts += Part("🐑", "أيام التشريق", listOf(
                G("«أيام التشريق أيام أكل وشرب وذكر لله».", "مسلم"),
            ), listOf(
                G("التكبير بعد الصلوات وفي كل وقت، ولا تُصام.", "مسلم"),
            ), "adha")
            // Muharram — 9th + 10th (Day of Ashura)
            hj.month == 1 && hj.day == 9 -> parts += Part("📿", "تاسوعاء", listOf(
                G("«لئن بقيت إلى قابل لأصومنّ التاسع».", "مسلم"),
            ), listOf(G("صيامه مع عاشوراء مخالفةً لأهل الكتاب.", "مسلم")), "muharram")
            // Ashura has its own branch even though the 9th just above also uses "muharram", so
            // each of the two days gets its own texts.
            hj.month == 1 && hj.day == 10 -> parts += Part("📿", "عاشوراء", listOf(
                G("«صيام يوم عاشوراء أحتسب على الله أن يكفّر السنة التي قبله».", "مسلم"),
                G("فيه نجّى الله موسى عليه السلام وقومه.", "البخاري ومسلم"),
            ), listOf(G("صيامه، ويُصام معه التاسع.", "مسلم")), "muharram")
        }

        // White days — 13th, 14th, 15th (not during Ramadan)
        if (hj.month != 9 && hj.day in 13..15) {
            // Checked separately from the `when` above, so 13 Dhul-Hijjah gets both the Tashreeq
            // part and this one; Ramadan days 13–15 get neither part from this rule.
            parts += Part("🌕", "من الأيام البيض (${hj.day} ${hj.monthName})", listOf(
                G("«صيام ثلاثة أيام من كل شهر صيام الدهر كله».", "البخاري ومسلم"),
            ), listOf(
                G("«إذا صمت من الشهر ثلاثًا فصم ثلاث عشرة وأربع عشرة وخمس عشرة».", "الترمذي والنسائي، وحسّنه الألباني"),
            ), "white")
        }

        // Depends only on the Gregorian weekday, so it stacks with any Hijri parts; for example, a
        // Friday that is Eid al-Fitr gives two parts.
        when (d.dayOfWeek) {
            // Friday — Surat Al-Kahf
            DayOfWeek.FRIDAY -> parts += Part("🕌", "يوم الجمعة", listOf(
                G("«خير يوم طلعت عليه الشمس يوم الجمعة: فيه خُلق آدم، وفيه أُدخل الجنة، وفيه أُخرج منها».", "مسلم"),
                G("«فيه ساعة لا يوافقها عبد مسلم وهو قائم يصلي يسأل الله شيئًا إلا أعطاه إياه».", "البخاري ومسلم"),
            ), listOf(
                G("الغسل والطيب والسواك ولبس أحسن الثياب: «غُسل يوم الجمعة واجب على كل محتلم».", "البخاري ومسلم"),
                G("التبكير إلى المسجد: «من راح في الساعة الأولى فكأنما قرّب بدنة».", "البخاري ومسلم"),
                G("قراءة سورة الكهف: «أضاء له من النور ما بين الجمعتين».", "الحاكم والبيهقي، وصححه الألباني"),
                G("الإكثار من الصلاة على النبي ﷺ: «فإن صلاتكم معروضة عليّ».", "أبو داود، وصححه الألباني"),
                G("الإنصات للخطبة: «إذا قلت لصاحبك يوم الجمعة: أنصت، والإمام يخطب، فقد لغوت».", "البخاري ومسلم"),
                G("الدعاء في آخر ساعة بعد العصر.", "أبو داود والنسائي، وصححه الألباني"),
                G("كان النبي ﷺ يقرأ في فجر الجمعة: \ufd3fالم تنزيل\ufd3e السجدة و\ufd3fهل أتى على الإنسان\ufd3e.", "البخاري ومسلم"),
            ), kahf = true)

            // Mon & Thu (recommended), with extra Monday virtue
            DayOfWeek.MONDAY, DayOfWeek.THURSDAY -> {
                // Monday and Thursday add nothing during Ramadan, while the Friday part is still
                // added in that month.
                if (hj.month != 9) {
                // The virtue list is the two shared texts plus one more only on Monday, so
                // Thursday has two virtue entries and Monday has three.
                parts += Part("🍽", "يوم ${dayName(d)}", listOf(
                    G("«تُعرض الأعمال يوم الاثنين والخميس، فأحب أن يُعرض عملي وأنا صائم».", "الترمذي، وصححه الألباني"),
                    G("«تُفتح أبواب الجنة يوم الاثنين ويوم الخميس، فيُغفر لكل عبد لا يشرك بالله شيئًا، إلا رجلًا كانت بينه وبين أخيه شحناء».", "مسلم"),
                ) + (if (d.dayOfWeek == DayOfWeek.MONDAY)
                    listOf(G("سُئل ﷺ عن صوم الاثنين فقال: «ذاك يوم وُلدت فيه، ويوم بُعثت أو أُنزل عليّ فيه».", "مسلم"))
                else emptyList()), listOf(
                    G("صيامه تطوعًا، وتبييت النية من الليل، والسحور.", "الترمذي؛ والسحور في البخاري ومسلم"),
                    G("إصلاح ما بينك وبين الناس، حتى تُغفر لك.", "مسلم"),
                ))
                }
            }

            else -> {}
        }

        // Returning null instead of an empty card keeps `line`'s `first()` call valid for every
        // card produced here.
        if (parts.isEmpty()) return null
        // `d` is stored as given, not normalised, so the card's date is the caller's date.
        return Card(d, parts)
    }

    /** Stored time of the eve notice (default 1230). */
    var eveAt: Int
        get() = Store.prefs.getInt("eve_at", 1230)
        set(v) {
            // `apply()` updates the in-memory preferences at once and writes to disk in the
            // background, so the getter returns the new value immediately.
            Store.prefs.edit().putInt("eve_at", v).apply()
            // Called only after the new value is in place, so anything it triggers that reads
            // `eveAt` sees the updated value.
            Store.bump()
        }

    /** First virtue text of the card's first part, or an empty string. */
    fun line(c: Card): String = c.parts.first().virtue.firstOrNull()?.text ?: ""
}
