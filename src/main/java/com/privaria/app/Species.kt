/*
 * Defines a fixed set of pet companions as enum constants. Each constant carries two Arabic
 * strings: ar, a display name, and about, a one-line description. The constants have no methods or
 * mutable state, so code reading a companion gets both strings straight from the constant.
 * Declaration order sets each constant's ordinal and its place in entries, so adding or moving a
 * line shifts the position of every constant after it.
 */
package com.privaria.app

/** أصدقاء أليفون، لكل منهم اسم عربي ووصف قصير. */
enum class Species(val ar: String, val about: String) {
    /**
     * The first sixteen constants, CAT through OWL, have no prefix and name ordinary animals.
     * name() and valueOf() match only the uppercase identifier, never the ar text.
     */
    CAT("قطة", "هادئة تحب الجلوس قربك"),
    PENGUIN("بطريق", "يتمايل ويرفرف بجناحيه الصغيرين"),
    ALBATROSS("طائر القطرس", "طائر البحر ذو الجناحين الطويلين"),
    SWALLOW("سنونو", "صغير خفيف بذيل مشقوق"),
    RABBIT("أرنب", "يقفز ويحرّك أذنيه"),
    SHEEP("غنمة", "صوفها كالغيمة"),
    CHICKEN("دجاجة", "تنقر الأرض بلطف"),
    COW("بقرة", "هادئة تمضغ العشب"),
    ELEPHANT("فيل", "يحرّك خرطومه وأذنيه الكبيرتين"),
    GIRAFFE("زرافة", "عنقها طويل تطلّ من فوق"),
    BIRD("عصفور", "يغرّد ويرفرف بجناحيه"),
    BEAR("دب", "ضخم لطيف يحب العسل"),
    PANDA("باندا", "يحب الخيزران والنوم"),
    TURTLE("سلحفاة", "صبورة تمشي على مهل وتحب الماء"),
    FOX("ثعلب", "رشيق فطن بذيل كثيف"),
    OWL("بومة", "تسهر الليل بعينين واسعتين"),
    /**
     * CELESTIAL_DRAGON through COSMIC_DRAGON form a five-member group of mythical creatures.
     * COSMIC_DRAGON sits here rather than with the COSMIC_ constants at the end, so grouping by
     * prefix would misplace it.
     */
    CELESTIAL_DRAGON("التنين السماوي", "ينساب في الهواء ويوجّه نفسه بذيله"),
    WINGED_UNICORN("الحصان المجنّح", "رشيق بجناحين من ريش وقرن لامع"),
    GRIFFIN("الغريفين", "رأس عُقاب وجسم أسد، حارس وفيّ"),
    PHOENIX("العنقاء", "طائر من ريش كاللهب الدافئ"),
    COSMIC_DRAGON("التنين الكوني", "يحمل النجوم في حراشفه"),
    /**
     * From here on, constants come in prefixed blocks: six ROYAL_, six ELEMENTAL_, eight
     * PREHISTORIC_, nine OCEAN_, six CYBER_, six CANDY_ and eight COSMIC_.
     */
    ROYAL_PEACOCK("الطاووس الملكي", "يفرد ذيله المرصّع بالألوان"),
    ROYAL_LION("الأسد الذهبي", "مهيب الطلعة، رحيم بأصحابه"),
    ROYAL_TIGER("النمر الأبيض", "يمشي بهدوء في قصر الثلج"),
    ROYAL_STAG("الأيّل الملكي", "قرونه كأغصان الغابة"),
    ROYAL_PANTHER("الفهد الأسود", "رشيق هادئ كليلة مقمرة"),
    ROYAL_EAGLE("العُقاب الملكي", "يحلّق عاليًا فوق الجبال"),
    ELEMENTAL_SALAMANDER("سمندل النار", "دافئ كجمرة لطيفة لا تحرق"),
    ELEMENTAL_WOLF("ذئب الجليد", "فروه يلمع كالصقيع"),
    ELEMENTAL_TURTLE("السلحفاة البلّورية", "على ظهرها بلّورات مضيئة"),
    ELEMENTAL_BUTTERFLY("فراشة الماس", "جناحاها يعكسان الضوء كالماس"),
    ELEMENTAL_ELEPHANT("الفيل الحجري", "ثابت كالصخر، حنون رفيق"),
    ELEMENTAL_HORSE("حصان البرق", "سريع كالبرق في المرج"),
    PREHISTORIC_DODO("طائر الدودو", "طائر قديم لا يطير، يمشي متمايلًا"),
    PREHISTORIC_BRACHIOSAURUS("البراكيوصور الصغير", "عنقه طويل يطال أعالي الشجر"),
    PREHISTORIC_TYRANNOSAURUS("التيرانوصور الصغير", "يقفز بحماس بذراعيه القصيرتين"),
    PREHISTORIC_MAMMOTH("الماموث الصوفي", "صوفه الكثيف يدفئه في البرد"),
    PREHISTORIC_TRICERATOPS("الترايسيراتوبس", "ثلاثة قرون ودرع على رأسه"),
    PREHISTORIC_SABER_TIGER("النمر سيفيّ الأنياب", "نابان طويلان وقلب طيب"),
    PREHISTORIC_PTERANODON("التيرانودون", "زاحف طائر بجناحين عريضين"),
    PREHISTORIC_ANKYLOSAURUS("الأنكيلوصور", "مدرّع بذيل كالمطرقة"),
    OCEAN_OCTOPUS("الأخطبوط الصغير", "ثمانية أذرع تحب الاستكشاف"),
    OCEAN_DOLPHIN("الدلفين", "ذكي مرح يقفز فوق الموج"),
    OCEAN_SEAHORSE("فرس البحر", "يسبح منتصبًا بين الأعشاب"),
    OCEAN_SHARK("القرش الصغير", "سبّاح سريع بزعنفة شامخة"),
    OCEAN_WHALE("الحوت الأزرق", "أكبر المخلوقات، هادئ عظيم"),
    OCEAN_JELLYFISH("قنديل البحر المضيء", "يتوهّج في أعماق البحر"),
    OCEAN_ORCA("الأوركا", "أسود وأبيض، يحب عائلته"),
    OCEAN_NARWHAL("كركدن البحر", "في رأسه ناب طويل كالرمح"),
    OCEAN_CRYSTAL_OCTOPUS("الأخطبوط البلّوري", "أذرعه شفافة تلمع كالجمشت"),
    CYBER_CAT("القطة الآلية", "تموء بصوت معدني لطيف"),
    CYBER_PENGUIN("البطريق الآلي", "يتمايل في محطة الأبحاث القطبية"),
    CYBER_WOLF("الذئب الآلي", "عيناه تضيئان كالمصابيح"),
    CYBER_PANDA("الباندا الآلية", "تتدحرج في مختبر الخيزران"),
    CYBER_EAGLE("النسر المعدني", "جناحاه من صفائح لامعة"),
    CYBER_DRAGON("التنين الميكانيكي", "تروس نحاسية وقلب دافئ"),
    CANDY_RABBIT("أرنب المارشملو", "طريّ كالحلوى، يقفز بخفّة"),
    CANDY_BEAR("دب الشوكولاتة", "بنّي حلو يحب الدفء"),
    CANDY_CAT("قطة الفراولة", "وردية بلون الفراولة"),
    CANDY_PANDA("باندا البسكويت", "مقرمشة لطيفة"),
    CANDY_PENGUIN("بطريق المثلّجات", "بارد حلو كالبوظة"),
    CANDY_DRAGON("تنين الحلوى", "بألوان قوس قزح والحلوى"),
    COSMIC_MOON_OWL("بومة القمر", "تسهر مع القمر في حديقته"),
    COSMIC_STAR_STAG("أيّل النجوم", "قرونه تحمل النجوم"),
    COSMIC_NEBULA_BUTTERFLY("فراشة السديم", "جناحاها من غبار النجوم"),
    COSMIC_GALAXY_WHALE("حوت المجرّة", "يسبح في محيط السماء"),
    COSMIC_AURORA_WOLF("ذئب الشفق", "فروه يتلوّن كالشفق القطبي"),
    COSMIC_GALACTIC_BIRD("طائر الكواكب", "يطير بين الكواكب"),
    COSMIC_UNIVERSE_TURTLE("سلحفاة الفضاء", "على ظهرها نجوم وكواكب صغيرة"),
    /**
     * COSMIC_INFINITY_DRAGON is the seventieth and final constant, and its about text describes it
     * as the last of the companions, so a constant appended after it would contradict that
     * description.
     */
    COSMIC_INFINITY_DRAGON("تنين المدارات", "أبهى الأصدقاء وآخرهم")
}
