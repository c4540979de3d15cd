/*
 * Holds the static content for the children's section as read-only lists of small data classes:
 * letters, diacritic marks, step-by-step wudu and salah guides, learning and adhkar cards, surah
 * numbers, «ال» words and topic tiles. Alongside the data sit three pieces of logic. forms builds
 * the positional spellings of a letter from NON_JOIN, and isSun tests the character at index 2 of
 * a word against a fixed letter string. memorized and setMemorized share one string set in
 * Store.prefs under the key "kids_hifz", and setMemorized calls Store.bump after every write.
 */
package com.privaria.app

/**
 * Kids section: pure data + helpers — teaching topics, letters, harakat, wudu and
 * salah steps, learning cards, short surahs and «ال» words for the sun letters.
 */
object Kids {

    // Letters that never join the letter after them.
    private const val NON_JOIN = "ادذرزو"

    // ── code-number escapes (kept as data so every harakah is unambiguous) ─────
    private const val FT = "\u064E" // fatḥa
    /**
     * The escapes above and below are kept as separate constants so that each Haraka entry's mark
     * field holds exactly one combining character and no combined glyph.
     */
    private const val KS = "\u0650" // kasra
    private const val DM = "\u064F" // ḍamma
    private const val SK = "\u0652" // sukūn
    private const val FN = "\u064B" // fatḥatān
    private const val KN = "\u064D" // kasratān
    private const val DN = "\u064C" // ḍammatān

    /** An Arabic letter with its name, an example word and an emoji. */
    data class Letter(val c: String, val name: String, val word: String, val emoji: String)

    /**
     * 28 entries in alphabetical order, one per letter, each c a single character; forms and any
     * per-letter display take c from here.
     */
    val letters = listOf(
        Letter("ا", "ألف",   "أرنب",   "🐇"),
        Letter("ب", "باء",   "بطة",    "🦆"),
        Letter("ت", "تاء",   "تفاحة",  "🍎"),
        Letter("ث", "ثاء",   "ثعلب",   "🦊"),
        Letter("ج", "جيم",   "جمل",    "🐫"),
        Letter("ح", "حاء",   "حصان",   "🐎"),
        Letter("خ", "خاء",   "خروف",   "🐑"),
        Letter("د", "دال",   "دبّ",    "🐻"),
        Letter("ذ", "ذال",   "ذرة",    "🌽"),
        Letter("ر", "راء",   "رسالة",  "✉️"),
        Letter("ز", "زاي",   "زرافة",  "🦒"),
        Letter("س", "سين",   "سمكة",   "🐟"),
        Letter("ش", "شين",   "شمس",    "☀️"),
        Letter("ص", "صاد",   "صاروخ",  "🚀"),
        Letter("ض", "ضاد",   "ضفدع",   "🐸"),
        Letter("ط", "طاء",   "طائرة",  "✈️"),
        Letter("ظ", "ظاء",   "ظبي",    "🦌"),
        Letter("ع", "عين",   "عنب",    "🍇"),
        Letter("غ", "غين",   "غيمة",   "☁️"),
        Letter("ف", "فاء",   "فيل",    "🐘"),
        Letter("ق", "قاف",   "قمر",    "🌙"),
        Letter("ك", "كاف",   "كتاب",   "📖"),
        Letter("ل", "لام",   "ليمون",  "🍋"),
        Letter("م", "ميم",   "موز",    "🍌"),
        Letter("ن", "نون",   "نحلة",   "🐝"),
        Letter("ه", "هاء",   "هدية",   "🎁"),
        Letter("و", "واو",   "وردة",   "🌹"),
        Letter("ي", "ياء",   "يد",     "✋"),
    )

    /** The four harakāt, then tanween, then shadda. */
    data class Haraka(val name: String, val mark: String, val about: String)
    /**
     * Eight entries: the four basic marks, then the three tanween marks, then shadda, whose mark
     * is written inline instead of through a constant. Every about text ends with a sample on the
     * letter ب, so the mark can be shown on a real letter.
     */
    val harakat = listOf(
        Haraka("الفتحة", FT, "خط صغير فوق الحرف، نفتح فمنا: بَ"),
        Haraka("الكسرة", KS, "خط صغير تحت الحرف، ننزل فكّنا: بِ"),
        Haraka("الضمة",  DM, "واو صغيرة فوق الحرف، نضمّ شفتينا: بُ"),
        Haraka("السكون", SK, "دائرة صغيرة، نقف على الحرف: أَبْ"),
        Haraka("تنوين الفتح", FN, "فتحتان، نقول «ـَن»: بً"),
        Haraka("تنوين الكسر", KN, "كسرتان، نقول «ـِن»: بٍ"),
        Haraka("تنوين الضم", DN, "ضمتان، نقول «ـُن»: بٌ"),
        Haraka("الشدّة", "\u0651", "حرفان في حرف واحد، نضغط عليه: بّ"),
    )

    /** The long vowels (madd). */
    val longVowels = listOf("با" to "مدّ بالألف", "بو" to "مدّ بالواو", "بي" to "مدّ بالياء")

    // ── Islamic learning: step-by-step guides ──
    data class Step(val emoji: String, val title: String, val text: String)

    /**
     * Ten steps kept in the order they are performed, from the intention to the closing
     * supplication; the list index is the step's place in that sequence.
     */
    val wudu = listOf(
        Step("❤️", "النية", "أنوي في قلبي أني أتوضأ للصلاة."),
        Step("🗣️", "بسم الله", "أقول: بسم الله."),
        Step("👐", "الكفّان", "أغسل كفّيّ ثلاث مرات."),
        Step("💦", "المضمضة", "أضع الماء في فمي وأحرّكه ثم أخرجه، ثلاث مرات."),
        Step("👃", "الاستنشاق", "أُدخل الماء في أنفي برفق ثم أُخرجه، ثلاث مرات."),
        Step("😊", "الوجه", "أغسل وجهي كله ثلاث مرات، من الجبهة إلى الذقن ومن الأذن إلى الأذن."),
        Step("💪", "اليدان", "أغسل يدي اليمنى إلى المرفق ثلاثًا، ثم اليسرى ثلاثًا."),
        Step("🙆", "الرأس والأذنان", "أمسح رأسي بيديّ المبلولتين من الأمام إلى الخلف ثم أرجع، ثم أمسح أذنيّ. مرة واحدة."),
        Step("🦶", "الرجلان", "أغسل رجلي اليمنى إلى الكعب ثلاثًا، ثم اليسرى ثلاثًا، ولا أنسى ما بين الأصابع."),
        Step("🤲", "الدعاء", "أقول: «أشهد أن لا إله إلا الله وحده لا شريك له، وأشهد أن محمدًا عبده ورسوله»، فتُفتح لي أبواب الجنة الثمانية (رواه مسلم)."),
    )

    /**
     * Eleven steps that walk through a single rakʻa from standing to the second prostration, then
     * the tashahhud and the closing salam; the rakat list gives how many times the middle part is
     * repeated per prayer.
     */
    val salah = listOf(
        Step("💧", "أتوضأ", "أتوضأ وألبس ثوبًا نظيفًا، وأقف على مكان طاهر."),
        Step("🧭", "القبلة", "أتّجه إلى القبلة (الكعبة)، وأنوي في قلبي الصلاة التي سأصليها."),
        Step("🙌", "التكبير", "أرفع يديّ وأقول: «الله أكبر»، ثم أضع يدي اليمنى على اليسرى على صدري."),
        Step("📖", "القراءة", "أقرأ سورة الفاتحة، ثم سورة قصيرة أحفظها (في الركعتين الأوليين)."),
        Step("🙇", "الركوع", "أقول «الله أكبر» وأنحني، ويداي على ركبتيّ وظهري مستقيم، وأقول: «سبحان ربي العظيم» ثلاثًا."),
        Step("🧍", "الرفع", "أرفع وأقول: «سمع الله لمن حمده»، فإذا وقفت قلت: «ربنا ولك الحمد»."),
        Step("🧎", "السجود", "أقول «الله أكبر» وأسجد على جبهتي وأنفي وكفّيّ وركبتيّ وأصابع رجليّ، وأقول: «سبحان ربي الأعلى» ثلاثًا. وأدعو الله بما أحب."),
        Step("🧘", "الجلوس", "أقول «الله أكبر» وأجلس، وأقول: «رب اغفر لي، رب اغفر لي»."),
        Step("🧎", "السجدة الثانية", "أسجد مرة ثانية مثل الأولى. وهكذا انتهت ركعة كاملة!"),
        Step("☝️", "التشهد", "بعد كل ركعتين أجلس وأقرأ التشهد: «التحيات لله والصلوات والطيبات…»، وفي آخر الصلاة أزيد الصلاة على النبي ﷺ."),
        Step("👋", "السلام", "ألتفت إلى اليمين وأقول: «السلام عليكم ورحمة الله»، ثم إلى اليسار مثلها. انتهت الصلاة!"),
    )

    /** Rakaʻāt per fard prayer. */
    val rakat = listOf("الفجر" to 2, "الظهر" to 4, "العصر" to 4, "المغرب" to 3, "العشاء" to 4)

    /** A learning card with an optional source. */
    data class Card(val emoji: String, val title: String, val text: String, val src: String = "")

    /**
     * None of these five cards passes src, so each one gets the default empty source string.
     */
    val islam = listOf(
        Card("☝️", "الشهادتان", "أن أشهد أن لا إله إلا الله، وأن محمدًا رسول الله."),
        Card("🕌", "الصلاة", "خمس صلوات في اليوم والليلة."),
        Card("💰", "الزكاة", "يعطي الغنيّ جزءًا من ماله للفقراء."),
        Card("🌙", "صوم رمضان", "نصوم شهر رمضان من الفجر إلى المغرب."),
        Card("🕋", "الحج", "زيارة بيت الله الحرام في مكة لمن استطاع."),
    )
    /**
     * Six cards, like the islam list without sources, so src is empty for all of them.
     */
    val iman = listOf(
        Card("💚", "الإيمان بالله", "الله واحد لا شريك له، خلقنا ويرزقنا ويحبّنا."),
        Card("✨", "الملائكة", "خلقهم الله من نور، يطيعونه ولا يعصونه، مثل جبريل عليه السلام."),
        Card("📚", "الكتب", "القرآن والتوراة والإنجيل والزبور وصحف إبراهيم، وآخرها القرآن."),
        Card("🌟", "الرسل", "أرسلهم الله ليعلّمونا، أولهم نوح وآخرهم محمد ﷺ."),
        Card("⏳", "اليوم الآخر", "يوم القيامة، يجزي الله فيه كل إنسان بعمله."),
        Card("🎁", "القدر", "كل شيء يحدث بعلم الله وتقديره، خيره وشره."),
    )

    // ── adhkār kids can recite, each with its source ───
    val adhkar = listOf(
        Card("🌅", "عندما أستيقظ", "«الحمد لله الذي أحيانا بعد ما أماتنا وإليه النشور»", "البخاري"),
        Card("🛏️", "عندما أنام", "«باسمك اللهم أموت وأحيا»", "البخاري"),
        Card("🍽️", "قبل الطعام", "«بسم الله»، وإن نسيت: «بسم الله أوله وآخره»", "أبو داود والترمذي، وصححه الألباني"),
        Card("😋", "بعد الطعام", "«الحمد لله الذي أطعمني هذا ورزقنيه من غير حول مني ولا قوة»", "أبو داود والترمذي، وحسّنه الألباني"),
        Card("🚪", "دخول الخلاء", "أدخل برجلي اليسرى وأقول: «اللهم إني أعوذ بك من الخبث والخبائث»", "البخاري ومسلم"),
        Card("✨", "الخروج من الخلاء", "أخرج برجلي اليمنى وأقول: «غفرانك»", "أبو داود والترمذي، وصححه الألباني"),
        Card("🏠", "الخروج من البيت", "«بسم الله، توكلت على الله، ولا حول ولا قوة إلا بالله»", "أبو داود والترمذي، وصححه الألباني"),
        Card("🕌", "دخول المسجد", "أدخل برجلي اليمنى وأقول: «اللهم افتح لي أبواب رحمتك»", "مسلم"),
        Card("🚶", "الخروج من المسجد", "أخرج برجلي اليسرى وأقول: «اللهم إني أسألك من فضلك»", "مسلم"),
        Card("🤧", "العطاس", "أقول: «الحمد لله»، فيقول من سمعني: «يرحمك الله»، فأرد: «يهديكم الله ويصلح بالكم»", "البخاري"),
        Card("👕", "لبس الثوب", "«الحمد لله الذي كساني هذا الثوب ورزقنيه من غير حول مني ولا قوة»", "أبو داود والترمذي، وحسّنه الألباني"),
        Card("🚗", "ركوب السيارة", "«سبحان الذي سخّر لنا هذا وما كنا له مقرنين، وإنا إلى ربنا لمنقلبون»", "الزخرف 13–14، ورواه مسلم"),
    )

    // ── adab / morals ───────────────────────────────────────────────────────────
    val manners = listOf(
        Card("👋", "أُلقي السلام", "أقول «السلام عليكم» لمن عرفت ومن لم أعرف.", "«أفشوا السلام بينكم» — مسلم"),
        Card("🍽️", "آداب الطعام", "أسمّي الله، وآكل بيميني، ومما يليني.", "«يا غلام، سم\u0650\u0651 الله، وكُل بيمينك، وكُل مما يليك» — البخاري ومسلم"),
        Card("👨‍👩‍👧", "أبرّ والديّ", "أطيعهما وأكلّمهما بلطف وأساعدهما.", "\uFD3Fوبالوالدين إحسانًا\uFD3E — الإسراء 23"),
        Card("✅", "أصدق دائمًا", "الصدق يهدي إلى الخير والجنة.", "«عليكم بالصدق» — البخاري ومسلم"),
        Card("😊", "أبتسم", "الابتسامة في وجه أخي صدقة.", "«تبسّمك في وجه أخيك لك صدقة» — الترمذي، وصححه الألباني"),
        Card("🐱", "أرحم الحيوان", "غفر الله لرجل سقى كلبًا عطشان.", "البخاري ومسلم"),
        Card("🪥", "أحب النظافة", "أستعمل السواك وأنظّف أسناني.", "«السواك مطهرة للفم مرضاة للرب» — النسائي، وصححه الألباني"),
        Card("🚪", "أستأذن", "أطرق الباب وأستأذن قبل أن أدخل غرفة غيري.", "النور 27"),
        Card("🤐", "أحفظ لساني", "أقول الكلام الطيب أو أسكت.", "«من كان يؤمن بالله واليوم الآخر فليقل خيرًا أو ليصمت» — البخاري ومسلم"),
        Card("🤝", "أساعد غيري", "الله في عون العبد ما كان العبد في عون أخيه.", "مسلم"),
    )

    // ── short surahs to memorize, by surah number ──
    val surahs = listOf(1, 114, 113, 112, 111, 110, 109, 108, 107, 106, 105, 104, 103, 102, 101, 100, 99, 97, 95, 94, 93)

    // words beginning with «ال» — for telling sun letters from moon letters
    val alWords = listOf("الشمس", "القمر", "الرحمن", "الحمد", "النور", "الكتاب", "الصلاة", "العلم",
        "الدين", "البيت", "الناس", "الجنة", "السماء", "الأرض", "التين", "الفجر", "الليل", "اليوم",
        "المسجد", "الذكر", "الطير", "الولد", "الزيتون", "الخير")

    // ── topics: id, emoji, title and ARGB colour ────────────────────
    data class Topic(val id: String, val emoji: String, val title: String, val color: Long)
    /**
     * Twelve tiles. The colour is an ARGB Long whose top byte is 0xFF, so every tile is fully
     * opaque; for example 0xFFFFD6A5 has alpha FF, red FF, green D6 and blue A5. The id is the
     * only field that is not display text.
     */
    val topics = listOf(
        Topic("letters", "🔤", "الحروف العربية", 0xFFFFD6A5),
        Topic("harakat", "✏️", "الحركات", 0xFFFDFFB6),
        Topic("lettergame", "🎮", "لعبة الحروف", 0xFFCAFFBF),
        Topic("tajweed", "🎙️", "التجويد للصغار", 0xFF9BF6FF),
        Topic("surahs", "📖", "قصار السور", 0xFFA0C4FF),
        Topic("wudu", "💧", "كيف أتوضأ", 0xFFBDB2FF),
        Topic("salah", "🕌", "كيف أصلي", 0xFFFFC6FF),
        Topic("pillars", "🕋", "أركان الإسلام والإيمان", 0xFFFFADAD),
        Topic("adhkar", "🤲", "أذكاري اليومية", 0xFFB9FBC0),
        Topic("manners", "😊", "آداب المسلم الصغير", 0xFFFBF8CC),
        Topic("quiz", "⭐", "تعلّم مع صديقي", 0xFFF1C0E8),
        Topic("stories", "📚", "قصص الأنبياء", 0xFFCFBAF0),
    )

    /** Positional forms of a letter; letters in NON_JOIN don't connect to the next one. */
    fun forms(c: String): List<Pair<String, String>> {
        // The test is a substring test on NON_JOIN. For a single letter it means membership, but
        // an empty c counts as contained, so an empty c is treated as non-joining.
        val j = c !in NON_JOIN // joins forward?
        return listOf(
            "وحده" to c, "في الأول" to if (j) "$c\u0640" else c,
            "في الوسط" to if (j) "\u0640$c\u0640" else "\u0640$c", "في الآخر" to "\u0640$c"
        )
    }

    /** Memorized surahs, kept as a string set in Store's prefs. */
    fun memorized(s: Int) =
        (Store.prefs.getStringSet("kids_hifz", emptySet()) ?: emptySet()).contains(s.toString())
    /**
     * Adds or removes surah number s in the stored set; the number is turned into a string,
     * matching how memorized reads it back.
     */
    fun setMemorized(s: Int, on: Boolean) {
        // A null from getStringSet falls back to an empty set, and the result is copied into a new
        // mutable set. The set returned by the preferences is then never edited in place, and the
        // copy is the set that gets written.
        val m = (Store.prefs.getStringSet("kids_hifz", emptySet()) ?: emptySet()).toMutableSet()
        // Adding a number that is already there, or removing one that is absent, leaves the set
        // unchanged, yet the write and bump below still run.
        if (on) m.add(s.toString()) else m.remove(s.toString())
        // apply stores the edit in memory at once and writes it to disk in the background. A
        // memorized call right after this sees the new value, even if the disk write has not
        // finished.
        Store.prefs.edit().putStringSet("kids_hifz", m).apply()
        // Called after every change, whether it added a number, removed one or changed nothing.
        Store.bump()
    }

    /** is the letter right after «ال» a sun letter? */
    fun isSun(w: String) = w.getOrNull(2)?.let { "تثدذرزسشصضطظلن".contains(it) } == true
}
