/*
 * Holds a fixed, in-memory catalogue of seasonal guides and two lookups over it. Each Guide groups
 * titled sections (Sec) of entries (G), and guides point to each other by id through related.
 * forOccasion turns an occasion name into a guide id by substring tests, and byId turns that id,
 * or one taken from a related list, into the Guide itself. Nothing here is mutable: the list is
 * built once when the object is first touched, and both lookups only read it.
 */
package com.privaria.app

/**
 * أدلة المواسم الإسلامية: آيات وأحاديث وأحكام مختصرة للتذكير، لا بديل عن أهل العلم.
 */
object Seasons {

    /**
     * One entry in a section: text is the verse, hadith, ruling or step, and src is its
     * attribution. src may be omitted, since it defaults, or passed explicitly, and as a data
     * class both give equal values because equality compares fields only. The type carries no
     * ordering or numbering field. Order comes only from the entry's position in its list, and in
     * the hajj steps from a number typed into the text itself, so reordering entries there means
     * editing those numbers by hand.
     */
    data class G(val text: String, val src: String = "")
    /**
     * A titled group of entries. items keeps list order, so the order written in the catalogue is
     * the order any reader of the list receives. The list is read-only as typed, and since Sec is
     * a data class, two sections with the same title and equal items compare equal. Titles are
     * free text and may repeat across guides, as with the section for a season's merit, so a title
     * alone does not identify a section; pair it with the owning guide.
     */
    data class Sec(val title: String, val items: List<G>)
    /**
     * id is the key that byId matches exactly and that other guides list in related. Every other
     * field is display text: icon is an emoji string, about a one-line summary, and sections are
     * in reading order. related holds ids, not Guide references, so a link is resolved only when
     * byId is called; an id with no match yields null there rather than failing when the list is
     * built. It defaults to empty, as for muharram and white. Links need not be mutual: fitr lists
     * only ramadan, and adha omits arafah although arafah lists adha.
     */
    data class Guide(
        val id: String,
        val title: String,
        val icon: String,
        val about: String,
        val sections: List<Sec>,
        val related: List<String> = emptyList()
    )

    /**
     * Public so code outside this object can show it. As a const val, its literal is copied into
     * each reading call site at compile time, so after changing the text any dependent module must
     * be recompiled to pick it up.
     */
    const val DISCLAIMER =
        "هذا ملخص للتذكير، وفي المسائل تفصيل وخلاف بين أهل العلم؛ فاسأل أهل العلم في بلدك عما يخصك."

    /**
     * Visible only inside Seasons. It holds the same sentence as DISCLAIMER, but the two are
     * separate literals, so editing one leaves the other unchanged.
     */
    private const val NOTE =
        "هذا ملخص للتذكير، وفي المسائل تفصيل وخلاف بين أهل العلم؛ فاسأل أهل العلم في بلدك عما يخصك."

    // صيغتا التكبير والتلبية.
    private const val TAKBIR =
        "الله أكبر الله أكبر، لا إله إلا الله، والله أكبر الله أكبر ولله الحمد"
    /**
     * The wording is also written out as a separate literal in the hajj guide's first section, so
     * editing this constant does not change that entry, and the reverse also holds.
     */
    private const val TALBIYA =
        "لبيك اللهم لبيك، لبيك لا شريك لك لبيك، إن الحمد والنعمة لك والملك، لا شريك لك"

    /**
     * Built once during object initialization, which the JVM runs on first access to Seasons and
     * guards against concurrent first use. It holds nine guides, and their order here is the order
     * callers iterating all receive. Each id appears once, which keeps byId unambiguous; a
     * duplicate would hide every later guide with that id. The takbir wording is repeated as its
     * own literal in the fitr, dhul and adha guides, each with a different src note, so the TAKBIR
     * constant and those three entries must be edited separately to stay alike.
     */
    val all: List<Guide> = listOf(

        Guide(
            id = "ramadan",
            title = "رمضان", icon = "🌙",
            about = "شهر الصيام والقيام والقرآن، فيه أُنزل القرآن وفيه ليلة القدر.",
            sections = listOf(
                Sec(
                    "فضله",
                    listOf(
                        G("من صام رمضان إيمانا واحتسابا غفر له ما تقدم من ذنبه", "متفق عليه"),
                        G("من قام رمضان إيمانا واحتسابا غفر له ما تقدم من ذنبه", "متفق عليه"),
                        G("إذا جاء رمضان فتحت أبواب الجنة، وغلقت أبواب النار، وصفدت الشياطين", "متفق عليه"),
                        G("﴿شهر رمضان الذي أنزل فيه القرآن هدى للناس وبينات من الهدى والفرقان﴾", "البقرة: 185")
                    )
                ),
                Sec(
                    "أذكار وأدعية",
                    listOf(
                        G("عند رؤية الهلال: اللهم أهلله علينا باليمن والإيمان، والسلامة والإسلام، ربي وربك الله", "الترمذي، وحسّنه"),
                        G("عند الإفطار: ذهب الظمأ، وابتلت العروق، وثبت الأجر إن شاء الله", "أبو داود، وحسّنه الألباني"),
                        G("إذا أفطر عند قوم: أفطر عندكم الصائمون، وأكل طعامكم الأبرار، وصلت عليكم الملائكة", "أبو داود، وصححه الألباني"),
                        G("إذا شاتمه أحد أو قاتله فليقل: إني صائم", "متفق عليه")
                    )
                ),
                Sec(
                    "أحكام مختصرة",
                    listOf(
                        G("تجب نية صيام الفرض من الليل قبل الفجر، ويكفي العزم على الصيام.", "لحديث: من لم يجمع الصيام قبل الفجر فلا صيام له (أصحاب السنن)"),
                        G("يفسد الصوم: الأكل والشرب والجماع عمدا، وتعمد القيء، وخروج دم الحيض والنفاس.", ""),
                        G("من أكل أو شرب ناسيا فليتم صومه، فإنما أطعمه الله وسقاه.", "متفق عليه"),
                        G("المريض والمسافر يفطران ويقضيان عدة من أيام أخر. والكبير العاجز والمريض الذي لا يرجى برؤه يطعم عن كل يوم مسكينا.", "البقرة: 184"),
                        G("الحائض والنفساء تفطران وتقضيان الصيام، ولا تقضيان الصلاة.", "قالت عائشة: كنا نؤمر بقضاء الصوم ولا نؤمر بقضاء الصلاة (مسلم)")
                    )
                ),
                Sec(
                    "سنن وأعمال",
                    listOf(
                        G("تسحروا فإن في السحور بركة", "متفق عليه"),
                        G("لا يزال الناس بخير ما عجلوا الفطر", "متفق عليه"),
                        G("كان يفطر على رطبات، فإن لم تكن فتمرات، فإن لم تكن حسا حسوات من ماء", "أبو داود والترمذي"),
                        G("من فطر صائما كان له مثل أجره، غير أنه لا ينقص من أجر الصائم شيئا", "الترمذي، وصححه"),
                        G("عمرة في رمضان تعدل حجة", "متفق عليه"),
                        G("صلاة التراويح، والإكثار من تلاوة القرآن ومدارسته، والجود والصدقة؛ كان رسول الله صلى الله عليه وسلم أجود ما يكون في رمضان.", "البخاري")
                    )
                )
            ),
            related = listOf("lastten", "fitr")
        ),

        Guide(
            id = "lastten",
            title = "العشر الأواخر وليلة القدر", icon = "✨",
            about = "أفضل ليالي السنة، وفيها ليلة القدر خير من ألف شهر.",
            sections = listOf(
                Sec(
                    "فضلها",
                    listOf(
                        G("﴿ليلة القدر خير من ألف شهر﴾", "القدر: 3"),
                        G("من قام ليلة القدر إيمانا واحتسابا غفر له ما تقدم من ذنبه", "متفق عليه"),
                        G("تحروا ليلة القدر في الوتر من العشر الأواخر من رمضان", "البخاري"),
                        G("كان النبي صلى الله عليه وسلم إذا دخل العشر شد مئزره، وأحيا ليله، وأيقظ أهله", "متفق عليه")
                    )
                ),
                Sec(
                    "الدعاء",
                    listOf(
                        G("قالت عائشة: يا رسول الله، أرأيت إن علمت أي ليلة ليلة القدر ما أقول فيها؟ قال: قولي: اللهم إنك عفو تحب العفو فاعف عني", "الترمذي وابن ماجه، وصححه الألباني")
                    )
                ),
                Sec(
                    "أعمال",
                    listOf(
                        G("الاعتكاف: كان النبي صلى الله عليه وسلم يعتكف العشر الأواخر من رمضان حتى توفاه الله", "متفق عليه"),
                        G("إحياء الليل بالصلاة والقرآن والذكر والدعاء، والصدقة ولو بالقليل كل ليلة.", "")
                    )
                )
            ),
            related = listOf("ramadan", "fitr")
        ),

        Guide(
            id = "fitr",
            title = "عيد الفطر وزكاة الفطر", icon = "🎉",
            about = "يوم الجائزة، يفرح فيه المسلمون بإتمام الصيام.",
            sections = listOf(
                Sec(
                    "زكاة الفطر",
                    listOf(
                        G("فرض رسول الله صلى الله عليه وسلم زكاة الفطر صاعا من تمر أو صاعا من شعير، على العبد والحر، والذكر والأنثى، والصغير والكبير من المسلمين، وأمر بها أن تؤدى قبل خروج الناس إلى الصلاة", "متفق عليه"),
                        G("تُخرج عن كل فرد صاعا من غالب قوت البلد، ويجوز إخراجها قبل العيد بيوم أو يومين، ولا تؤخر عن صلاة العيد.", "كان ابن عمر يعطيها قبل الفطر بيوم أو يومين (البخاري)")
                    )
                ),
                Sec(
                    "التكبير",
                    listOf(
                        G("الله أكبر الله أكبر، لا إله إلا الله، والله أكبر الله أكبر ولله الحمد", "ثابت عن ابن مسعود رضي الله عنه (ابن أبي شيبة)؛ يُكبَّر من غروب شمس آخر يوم من رمضان حتى صلاة العيد"),
                        G("﴿ولتكملوا العدة ولتكبروا الله على ما هداكم ولعلكم تشكرون﴾", "البقرة: 185")
                    )
                ),
                Sec(
                    "سنن العيد",
                    listOf(
                        G("كان لا يغدو يوم الفطر حتى يأكل تمرات، ويأكلهن وترا", "البخاري"),
                        G("كان إذا كان يوم عيد خالف الطريق", "البخاري"),
                        G("الاغتسال والتطيب ولبس أحسن الثياب، وصلاة العيد مع المسلمين.", ""),
                        G("التهنئة: تقبل الله منا ومنكم", "ثابت عن الصحابة رضي الله عنهم")
                    )
                ),
                Sec(
                    "بعد العيد",
                    listOf(
                        G("من صام رمضان ثم أتبعه ستا من شوال كان كصيام الدهر", "مسلم")
                    )
                )
            ),
            related = listOf("ramadan")
        ),

        Guide(
            id = "dhul",
            title = "عشر ذي الحجة", icon = "🕋",
            about = "أفضل أيام الدنيا، والعمل الصالح فيها أحب إلى الله.",
            sections = listOf(
                Sec(
                    "فضلها",
                    listOf(
                        G("ما من أيام العمل الصالح فيها أحب إلى الله من هذه الأيام، يعني أيام العشر. قالوا: يا رسول الله، ولا الجهاد في سبيل الله؟ قال: ولا الجهاد في سبيل الله، إلا رجل خرج بنفسه وماله فلم يرجع من ذلك بشيء", "أبو داود والترمذي بهذا اللفظ، وصححه الألباني؛ وأصله في البخاري"),
                        G("﴿والفجر وليال عشر﴾", "الفجر: 1–2")
                    )
                ),
                Sec(
                    "الذكر والتكبير",
                    listOf(
                        G("الله أكبر الله أكبر، لا إله إلا الله، والله أكبر الله أكبر ولله الحمد", "التكبير المطلق من أول العشر في كل وقت، والمقيد بعد الصلوات من فجر يوم عرفة إلى عصر آخر أيام التشريق"),
                        G("سبحان الله، والحمد لله، ولا إله إلا الله، والله أكبر: أكثروا فيهن من التهليل والتكبير والتحميد", "أحمد")
                    )
                ),
                Sec(
                    "أحكام وأعمال",
                    listOf(
                        G("إذا دخلت العشر وأراد أحدكم أن يضحي فلا يمس من شعره وبشره شيئا", "مسلم"),
                        G("صيام ما تيسر منها، وآكدها صيام يوم عرفة لغير الحاج، ولا يصام يوم العيد.", ""),
                        G("الحج والعمرة لمن استطاع، والصدقة، وصلة الرحم، والإكثار من النوافل.", "")
                    )
                )
            ),
            related = listOf("arafah", "hajj", "adha")
        ),

        Guide(
            id = "arafah",
            title = "يوم عرفة", icon = "⛰",
            about = "اليوم التاسع من ذي الحجة، فيه الوقوف بعرفة ركن الحج الأعظم، وهو يوم العتق من النار.",
            sections = listOf(
                Sec(
                    "فضله",
                    listOf(
                        G("ما من يوم أكثر من أن يعتق الله فيه عبدا من النار من يوم عرفة", "مسلم"),
                        G("صيام يوم عرفة أحتسب على الله أن يكفر السنة التي قبله والسنة التي بعده", "مسلم"),
                        G("﴿اليوم أكملت لكم دينكم وأتممت عليكم نعمتي ورضيت لكم الإسلام دينا﴾ نزلت يوم عرفة", "متفق عليه")
                    )
                ),
                Sec(
                    "الدعاء",
                    listOf(
                        G("خير الدعاء دعاء يوم عرفة، وخير ما قلت أنا والنبيون من قبلي: لا إله إلا الله وحده لا شريك له، له الملك وله الحمد وهو على كل شيء قدير", "الترمذي، وحسّنه الألباني"),
                        G("أكثر من الدعاء لنفسك ولوالديك وللمسلمين، خاصة آخر النهار.", "")
                    )
                ),
                Sec(
                    "أحكام",
                    listOf(
                        G("يستحب صيامه لغير الحاج، أما الحاج فالسنة له الفطر ليتقوى على الدعاء.", "أفطر النبي صلى الله عليه وسلم بعرفة (متفق عليه)"),
                        G("يبدأ التكبير المقيد بعد الصلوات من فجر يوم عرفة.", "")
                    )
                )
            ),
            related = listOf("dhul", "hajj", "adha")
        ),

        Guide(
            id = "adha",
            title = "عيد الأضحى والأضحية", icon = "🐑",
            about = "يوم النحر، أعظم الأيام عند الله، وتليه أيام التشريق.",
            sections = listOf(
                Sec(
                    "سنن العيد",
                    listOf(
                        G("كان النبي صلى الله عليه وسلم لا يطعم يوم الأضحى حتى يصلي", "الترمذي"),
                        G("الله أكبر الله أكبر، لا إله إلا الله، والله أكبر الله أكبر ولله الحمد", "يستمر التكبير إلى عصر آخر أيام التشريق"),
                        G("أيام التشريق أيام أكل وشرب وذكر لله", "مسلم"),
                        G("التهنئة: تقبل الله منا ومنكم", "ثابت عن الصحابة رضي الله عنهم")
                    )
                ),
                Sec(
                    "الأضحية",
                    listOf(
                        G("وقتها بعد صلاة العيد إلى غروب شمس آخر أيام التشريق (13 ذي الحجة) عند الشافعية واختاره ابن تيمية، وعند الجمهور إلى غروب شمس اليوم الثاني عشر. من ذبح قبل الصلاة فإنما يذبح لنفسه", "متفق عليه"),
                        G("السن المجزئة: الإبل خمس سنين، والبقر سنتان، والمعز سنة، والضأن ما تم له ستة أشهر.", ""),
                        G("أربع لا تجوز في الأضاحي: العوراء البين عورها، والمريضة البين مرضها، والعرجاء البين ظلعها، والكسيرة التي لا تنقي", "أبو داود والترمذي، وصححه"),
                        G("الشاة تجزئ عن الرجل وأهل بيته، والبدنة والبقرة عن سبعة.", "البدنة والبقرة عن سبعة: مسلم؛ والشاة عن الرجل وأهل بيته: الترمذي وابن ماجه، وصححه الألباني"),
                        G("عند الذبح: بسم الله والله أكبر", "متفق عليه"),
                        G("ويستحب: اللهم هذا منك ولك", "أبو داود"),
                        G("يأكل منها ويهدي ويتصدق، ولا يعطي الجزار أجرته منها.", "متفق عليه")
                    )
                )
            ),
            related = listOf("dhul", "hajj")
        ),

        Guide(
            id = "hajj",
            title = "الحج والعمرة خطوة بخطوة", icon = "🕋",
            about = "ملخص الأعمال بالترتيب، للتذكير قبل الرحلة وأثناءها.",
            sections = listOf(
                Sec(
                    "التلبية",
                    listOf(
                        G("لبيك اللهم لبيك، لبيك لا شريك لك لبيك، إن الحمد والنعمة لك والملك، لا شريك لك", "متفق عليه")
                    )
                ),
                Sec(
                    "العمرة",
                    listOf(
                        G("1. الإحرام من الميقات: الاغتسال والتطيب في البدن، ولبس الإزار والرداء للرجل، ثم نية العمرة: لبيك عمرة، والتلبية حتى البدء بالطواف.", ""),
                        G("2. الطواف: سبعة أشواط حول الكعبة تبدأ من الحجر الأسود وتنتهي به، والكعبة عن يسارك.", ""),
                        G("بين الركن اليماني والحجر الأسود: ﴿ربنا آتنا في الدنيا حسنة وفي الآخرة حسنة وقنا عذاب النار﴾", "أبو داود"),
                        G("3. ركعتان خلف مقام إبراهيم إن تيسر، يقرأ فيهما الكافرون والإخلاص.", "مسلم"),
                        G("4. السعي: سبعة أشواط من الصفا إلى المروة، يبدأ بالصفا ويقرأ: ﴿إن الصفا والمروة من شعائر الله﴾ ويقول: أبدأ بما بدأ الله به", "مسلم"),
                        G("5. الحلق أو التقصير للرجل، والمرأة تقصر قدر أنملة، وبه تتم العمرة.", "")
                    )
                ),
                Sec(
                    "أيام الحج",
                    listOf(
                        G("يوم التروية (8 ذي الحجة): الإحرام بالحج والتوجه إلى منى، وصلاة الظهر والعصر والمغرب والعشاء والفجر فيها، تُقصر الرباعية بلا جمع.", ""),
                        G("يوم عرفة (9): الوقوف بعرفة بعد الزوال إلى غروب الشمس، وهو ركن الحج الأعظم: الحج عرفة", "أصحاب السنن، وصححه"),
                        G("ليلة المزدلفة: المبيت بها وصلاة المغرب والعشاء جمعا، والذكر عند المشعر الحرام بعد الفجر.", ""),
                        G("يوم النحر (10): رمي جمرة العقبة بسبع حصيات، ثم الهدي للمتمتع والقارن، ثم الحلق أو التقصير، ثم طواف الإفاضة والسعي.", ""),
                        G("أيام التشريق (11–13): المبيت بمنى، ورمي الجمرات الثلاث كل يوم بعد الزوال: الصغرى ثم الوسطى ثم العقبة، بسبع حصيات لكل منها. ومن تعجل في يومين فلا إثم عليه.", "البقرة: 203"),
                        G("طواف الوداع عند الخروج من مكة، ويسقط عن الحائض والنفساء.", "متفق عليه")
                    )
                ),
                Sec(
                    "أركان الحج",
                    listOf(
                        G("الإحرام، والوقوف بعرفة، وطواف الإفاضة، والسعي بين الصفا والمروة.", ""),
                        G("من حج فلم يرفث ولم يفسق رجع كيوم ولدته أمه", "متفق عليه")
                    )
                )
            ),
            related = listOf("dhul", "arafah", "adha")
        ),

        Guide(
            id = "muharram",
            title = "شهر الله المحرّم وعاشوراء", icon = "📅",
            about = "أول السنة الهجرية، وأحد الأشهر الحرم.",
            sections = listOf(
                Sec(
                    "فضله",
                    listOf(
                        G("أفضل الصيام بعد رمضان شهر الله المحرم", "مسلم"),
                        G("﴿إن عدة الشهور عند الله اثنا عشر شهرا في كتاب الله يوم خلق السماوات والأرض منها أربعة حرم﴾", "التوبة: 36")
                    )
                ),
                Sec(
                    "عاشوراء",
                    listOf(
                        G("صيام يوم عاشوراء أحتسب على الله أن يكفر السنة التي قبله", "مسلم"),
                        G("لئن بقيت إلى قابل لأصومن التاسع", "مسلم؛ فيُستحب صيام التاسع مع العاشر"),
                        G("صامه النبي صلى الله عليه وسلم لأنه اليوم الذي نجى الله فيه موسى وقومه من فرعون.", "متفق عليه")
                    )
                ),
                Sec(
                    "تنبيه",
                    listOf(
                        G("لم يثبت عن النبي صلى الله عليه وسلم دعاء أو ذكر خاص بأول العام الهجري؛ ويكفي حمد الله وسؤاله الخير فيما يستقبل.", "")
                    )
                )
            )
        ),

        Guide(
            id = "white",
            title = "الأيام البيض", icon = "🌕",
            about = "الثالث عشر والرابع عشر والخامس عشر من كل شهر هجري.",
            sections = listOf(
                Sec(
                    "فضلها",
                    listOf(
                        G("إذا صمت من الشهر ثلاثا فصم ثلاث عشرة، وأربع عشرة، وخمس عشرة", "الترمذي والنسائي، وحسّنه"),
                        G("صوم ثلاثة أيام من كل شهر صوم الدهر كله", "متفق عليه"),
                        G("ويُستثنى منها في ذي الحجة اليوم الثالث عشر لأنه من أيام التشريق.", "")
                    )
                )
            )
        )
    )

    /**
     * Scans all in order with find and returns the first guide whose id equals the argument
     * exactly and case-sensitively, or null; the return type is inferred as Guide?. It takes a
     * non-null String, so a null from forOccasion must be handled before calling it. forOccasion's
     * branches are tested top to bottom and the first match wins. For example, "يوم عرفة" gives
     * "arafah", which yields the arafah guide here, while a name containing both رمضان and القدر
     * gives "ramadan". It never returns "hajj" or "white", so those guides are reached only by
     * their id directly or through a related list.
     */
    fun byId(id: String) = all.find { it.id == id }

    /** معرّف الدليل الملائم لاسم المناسبة؛ وإلا null. */
    fun forOccasion(name: String): String? = when {
        "رمضان" in name -> "ramadan"
        "العشر الأواخر" in name || "القدر" in name -> "lastten"
        "الفطر" in name -> "fitr"
        "عشر ذي الحجة" in name -> "dhul"
        "عرفة" in name -> "arafah"
        "الأضحى" in name -> "adha"
        "عاشوراء" in name || "رأس السنة" in name -> "muharram"
        else -> null
    }
}
