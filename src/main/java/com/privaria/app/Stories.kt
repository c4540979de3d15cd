/*
 * Provides the stories section: a fixed catalogue of Quranic stories, each tied to a surah and a
 * verse range with an Arabic title and summary, plus a short list of scholarly topics to look up
 * in the library. StoriesHome lists both. It either opens a story in StoryReader or hands a topic
 * to its openBooks callback, and a pending index in Nav.story opens a story directly. StoryReader
 * reads verse text from Quran and explanations from Tafsir, and fetches the "muyassar" data for
 * the surah off the main thread when it is missing. It shows the verses as shareable cards or as
 * blocks in TextReading. SHeader, SBox and ShareBox are the shared pieces for headings, styled
 * text and cards with copy and share actions.
 */
package com.privaria.app

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Static, in-memory catalogue. A story's position in quran is its identity: StoriesHome saves that
 * index and reads it back from Nav.story, so reordering entries changes which story a saved index
 * opens.
 */
object Stories {

    /**
     * The last three numbers of each entry are the surah and the first and last verse. Readers
     * walk from..to inclusively, so the entry ending 2, 259, 259 covers exactly one verse. The
     * surah number is used as s - 1 into Quran.surahs, so it must be 1-based and within that list.
     */
    val quran: List<QStory> = listOf(
        QStory("آدم عليه السلام",
            "خلق آدم واستخلافه في الأرض، وسجود الملائكة له وإباء إبليس، ثم سكناه الجنة وهبوطه منها وتوبته.",
            2, 30, 39),
        QStory("ابنا آدم",
            "قربان ابني آدم، وقتل أحدهما أخاه حسدًا، والغراب الذي علّمه كيف يواري سوءة أخيه.",
            5, 27, 31),
        QStory("نوح عليه السلام",
            "دعوة نوح قومه، وصنع السفينة، والطوفان، ونجاة المؤمنين، وابن نوح الذي أبى الركوب.",
            11, 25, 49),
        QStory("هود وقوم عاد",
            "دعوة هود قومه عادًا إلى عبادة الله وحده، وعنادهم، ونجاة هود والذين آمنوا معه.",
            11, 50, 60),
        QStory("صالح وناقة ثمود",
            "دعوة صالح قومه ثمود، وآية الناقة، وعقرهم لها، وأخذهم بالصيحة.",
            11, 61, 68),
        QStory("إبراهيم وتحطيم الأصنام",
            "حوار إبراهيم مع أبيه وقومه، وتحطيمه الأصنام، وإلقاؤه في النار التي جعلها الله بردًا وسلامًا.",
            21, 51, 70),
        QStory("إبراهيم والذبيح",
            "رؤيا إبراهيم ذبح ابنه، واستسلامهما لأمر الله، وفداء الذبيح بذبح عظيم.",
            37, 99, 111),
        QStory("ضيف إبراهيم وقوم لوط",
            "الملائكة تبشّر إبراهيم بإسحاق، ثم تأتي لوطًا، وهلاك قومه الذين أصرّوا على الفاحشة.",
            11, 69, 83),
        QStory("شعيب وأهل مدين",
            "دعوة شعيب قومه إلى التوحيد والعدل في الكيل والميزان، وعاقبة تكذيبهم.",
            11, 84, 95),
        QStory("يوسف عليه السلام",
            "سمّاها الله أحسن القصص: رؤيا يوسف، وكيد إخوته، وصبره في البئر والسجن، ثم تمكينه ولقاؤه بأبيه.",
            12, 4, 101),
        QStory("مولد موسى ونشأته",
            "وحي الله إلى أم موسى، ونشأته في بيت فرعون، وخروجه إلى مدين وزواجه.",
            28, 7, 28),
        QStory("موسى وفرعون والسحرة",
            "نداء موسى عند الشجرة، وإرساله إلى فرعون مع هارون، وإيمان السحرة، ونجاة بني إسرائيل.",
            20, 9, 79),
        QStory("بقرة بني إسرائيل",
            "أمر الله بني إسرائيل أن يذبحوا بقرة، وتشدّدهم في السؤال، وكشف القاتل.",
            2, 67, 73),
        QStory("موسى والخضر",
            "رحلة موسى إلى مجمع البحرين للقاء العبد الصالح، والسفينة والغلام والجدار، وما فيها من الحكمة.",
            18, 60, 82),
        QStory("قارون",
            "قارون الذي آتاه الله الكنوز فبغى وتكبّر، فخسف الله به وبداره الأرض.",
            28, 76, 82),
        QStory("أصحاب السبت",
            "القرية التي اعتدى أهلها في يوم السبت بالحيلة، وعاقبة من عصى ونجاة من نهى عن السوء.",
            7, 163, 166),
        QStory("طالوت وجالوت",
            "ملك طالوت على بني إسرائيل، وابتلاؤهم بالنهر، وقتل داود جالوت.",
            2, 246, 251),
        QStory("داود والخصمان",
            "تسبيح الجبال والطير مع داود، والخصمان اللذان تسوّرا المحراب.",
            38, 17, 26),
        QStory("سليمان والنملة والهدهد وملكة سبأ",
            "منطق الطير، والنملة، والهدهد وخبر سبأ، وعرش الملكة، وإسلامها مع سليمان لله رب العالمين.",
            27, 15, 44),
        QStory("أيوب عليه السلام",
            "صبر أيوب على البلاء ودعاؤه ربه، وكشف الضر عنه.",
            38, 41, 44),
        QStory("يونس عليه السلام",
            "يونس في بطن الحوت وتسبيحه، ونجاته، وإيمان قومه.",
            37, 139, 148),
        QStory("زكريا ويحيى",
            "دعاء زكريا ربه خفية، والبشارة بيحيى.",
            19, 2, 15),
        QStory("مريم وعيسى عليهما السلام",
            "البشارة لمريم، وولادة عيسى، وكلامه في المهد.",
            19, 16, 36),
        QStory("أصحاب الكهف",
            "الفتية الذين آمنوا بربهم وأووا إلى الكهف، ولبثوا فيه سنين.",
            18, 9, 26),
        QStory("صاحب الجنتين",
            "مثل الرجلين: صاحب البستانين المغترّ بماله، وصاحبه المؤمن الناصح.",
            18, 32, 44),
        QStory("ذو القرنين",
            "رحلات ذي القرنين إلى المغرب والمشرق، وبناء السدّ أمام يأجوج ومأجوج.",
            18, 83, 98),
        QStory("لقمان يعظ ابنه",
            "وصايا لقمان الحكيم لابنه في التوحيد وبرّ الوالدين والصلاة والأخلاق.",
            31, 12, 19),
        QStory("أصحاب القرية",
            "الرسل الذين جاؤوا القرية، والرجل الذي جاء من أقصى المدينة يسعى.",
            36, 13, 29),
        QStory("مؤمن آل فرعون",
            "الرجل المؤمن من آل فرعون الذي كتم إيمانه ثم صدع بالنصيحة.",
            40, 28, 45),
        QStory("أصحاب الجنة",
            "أصحاب البستان الذين أقسموا ليقطفنّه ويمنعوا المساكين، فأصبح كالصريم.",
            68, 17, 33),
        QStory("أصحاب الأخدود",
            "المؤمنون الذين عُذّبوا في الأخدود لأنهم آمنوا بالله العزيز الحميد.",
            85, 4, 10),
        QStory("أصحاب الفيل",
            "الجيش الذي جاء بالفيل ليهدم الكعبة، فأرسل الله عليهم طيرًا أبابيل.",
            105, 1, 5),
        QStory("الذي مرّ على قرية",
            "الرجل الذي أماته الله مئة عام ثم بعثه، آيةً على البعث.",
            2, 259, 259),
        QStory("إبراهيم والطير",
            "سؤال إبراهيم ربه أن يريه كيف يحيي الموتى، ليطمئن قلبه.",
            2, 260, 260),
    )

    /**
     * The first string is handed to openBooks as the query, the second is both the topic and the
     * tile title, and the third is the tile subtitle.
     */
    val islamic: List<Triple<String, String, String>> = listOf(
        Triple("5387", "قصص الأنبياء", "سير الأنبياء والرسل عليهم السلام"),
        Triple("795", "السيرة النبوية", "حياة النبي ﷺ من المولد إلى الوفاة"),
        Triple("398195", "الصحابة وآل البيت", "سير الصحابة وآل بيت النبي ﷺ وفضائلهم"),
        Triple("221823", "التراجم وسير الأعلام", "أئمة الإسلام والمصلحون"),
        Triple("398220", "قصص وعبر", "قصص فيها عظة واعتبار"),
        Triple("221824", "لماذا أسلموا؟", "قصص المسلمين الجدد"),
        Triple("200217", "الرقائق والمواعظ", "ما يرقّق القلب ويذكّر بالآخرة"),
    )
}


/**
 * Shows either the story list or one open story, never both. The open story is kept as a saveable
 * index so it survives recreation.
 */
@Composable
fun StoriesHome(openBooks: (query: String, topic: String) -> Unit) {
    // open = null → القائمة؛ Nav.story يفتح قصة مباشرة
    var open by rememberSaveable { mutableStateOf<Int?>(null) }
    // The pending request is copied into open and then cleared in the same pass, so it takes
    // effect once; if it stayed set, every recomposition would reopen the story after the user
    // pressed back.
    Nav.story?.let { open = it; Nav.story = null }
    // Returning early replaces the whole list with the reader, and the reader's back action sets
    // open to null to bring the list back.
    open?.let {
        StoryReader(Stories.quran[it]) { open = null }
        return
    }
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item {
            SHeader("قصص الأنبياء من القرآن", "من صميم آيات القرآن — مع تفسير مختصر (الميسّر) ومراجع الكتب")
        }
        item { Spacer(Modifier.size(4.dp)) }
        // Items are iterated by index, so a click stores a plain Int in saveable state. Index 0
        // shows "1" as its number, with the surah number as the second label and the surah name
        // looked up with s - 1.
        items(Stories.quran.indices.toList()) { i ->
            val s = Stories.quran[i]
            Tile(
                "${i + 1}",
                "${s.s}",
                "${s.title} · الآيات ${s.from}–${s.to}",
                "من ${Quran.surahs[s.s - 1].name}",
            ) { open = i }
        }
        item { SHeader("من كتب أهل العلم", "للتوسّع خارج نطاق القرآن — افتح المصدر في المكتبة") }
        items(Stories.islamic) { s ->
            Tile("📚", s.second, s.third, "") {
                // Only the query and topic leave this screen; the library itself handles the
                // search.
                openBooks(s.first, s.second)
            }
        }
    }
}

/**
 * Renders one story in card view or, when readMode is on and Quran is ready, as blocks in
 * TextReading. The explanation is shown by default and fetched when it is missing.
 */
@Composable
private fun StoryReader(st: QStory, back: () -> Unit) {
    QuietWhileReading()
    val ctx = LocalContext.current
    // قراءة الإصدار لإعادة الرسم عند تغيّر بيانات التفسير
    Tafsir.version
    // التفسير معروض افتراضياً؛ عند الإظهار نجلب الملف لو ناقص
    var withTafsir by rememberSaveable { mutableStateOf(true) }
    var loading by remember { mutableStateOf(false) }
    // Keyed on withTafsir, so each toggle restarts the effect: turning the explanation off cancels
    // an in-flight fetch, and turning it on fetches only when Tafsir.has reports that the surah is
    // missing.
    LaunchedEffect(withTafsir) {
        if (withTafsir && !Tafsir.has(ctx, "muyassar", st.s)) {
            loading = true
            // The fetch runs off the main thread. loading is cleared however it ends, including
            // when the effect is cancelled.
            try {
                withContext(Dispatchers.IO) { fetchTafsir(ctx, "muyassar", st.s) }
            } finally {
                loading = false
            }
        }
    }
    // وضع القراءة: كتل القرآن والتفسير عبر TextReading
    var readMode by rememberSaveable { mutableStateOf(false) }
    // Read mode needs the verse text. Until Quran.ready is true, the card view below is used, and
    // it shows a placeholder.
    if (readMode && Quran.ready) {
        // The blocks are rebuilt on every composition: an intro note, a small line with the surah
        // name and range, then each verse with its number in Quran.digits inside ornate brackets,
        // each followed by its explanation when shown. For 2:259–259 that gives three blocks, or
        // four with an explanation.
        val blocks = buildList {
            add(RBlock(RKind.NOTE, st.intro))
            add(RBlock(RKind.SMALL, "سورة ${Quran.surahs[st.s - 1].name} · الآيات ${st.from}–${st.to}"))
            (st.from..st.to).mapNotNull { Quran.at(st.s, it) }.forEach { v ->
                add(RBlock(RKind.QURAN, v.text + " ﴿" + Quran.digits(v.a) + "﴾"))
                if (withTafsir) {
                    // An explanation is attached only when the returned entry's from equals this
                    // verse and its text is not blank. Otherwise nothing is added under the verse.
                    Tafsir.get(ctx, "muyassar", v.s, v.a)
                        ?.takeIf { it.from == v.a && it.text.isNotBlank() }
                        ?.let { add(RBlock(RKind.NOTE, it.text)) }
                }
            }
        }
        // The key is built from the surah and first verse, for example "story:12:4" for Yusuf. Its
        // back action only leaves read mode; it does not close the story.
        TextReading(st.title, "story:${st.s}:${st.from}", blocks) { readMode = false }
        return
    }
    Subpage(st.title, back) {
        // Until the Quran data is ready, the page shows just an ellipsis instead of verses.
        if (!Quran.ready) return@Subpage Box(Modifier.fillMaxSize(), Alignment.Center) { Sub("…") }
        // mapNotNull drops verses that Quran.at cannot return, so the count in the header is the
        // number actually found. For 12:4–101 that is 98 when every verse is present.
        val verses = (st.from..st.to).mapNotNull { Quran.at(st.s, it) }
        Column(Modifier.fillMaxSize()) {
            LazyColumn(
                Modifier.weight(1f),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                item {
                    SHeader(st.title, "سورة ${Quran.surahs[st.s - 1].name} · الآيات ${st.from}–${st.to} · ${Quran.digits(verses.size)} آية")
                    SBox(RKind.NOTE, st.intro)
                }
                // Shown only while the explanation fetch started by the effect above is running.
                if (loading) item { Sub("…") }
                // Keyed by verse number, which is unique within a single surah's range.
                items(verses, key = { it.a }) { v ->
                    // الآية (سورتها، رقمها) + تفسيرها صورة واحدة تحت رأسها = مشاركة عنوانها واضح
                    ShareBox(
                        "آية ${Quran.digits(v.a)} من ${Quran.surahs[v.s - 1].name}",
                        "﴿${v.text}﴾\n\n[آية ${Quran.digits(v.a)}، سورة ${Quran.surahs[v.s - 1].name}]",
                    ) {
                        SBox(RKind.QURAN, v.text + " ﴿" + Quran.digits(v.a) + "﴾", mark = false)
                        if (withTafsir) {
                            // Uses the same filter as read mode, so both views show the
                            // explanation under the same verses.
                            val t = Tafsir.get(ctx, "muyassar", v.s, v.a)
                                ?.takeIf { it.from == v.a && it.text.isNotBlank() }
                            if (t != null) SBox(RKind.NOTE, t.text, mark = false)
                        }
                    }
                }
            }
            // مبنيّة في الأسفل ولا تنتقل:
            // الترتيب: استماع، تفسير، قراءة، مصحف
            Row(
                Modifier.fillMaxWidth().background(P.surface).padding(10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // زر واحد: يبدأ التلاوة → يصير إيقافاً
                if (Recitation.now == null) Tile(
                    "▶", "استمع للقصة", Modifier.weight(1f),
                ) { Recitation.play(ctx, st.s, st.from, st.to) }
                else Tile(
                    "⏹", "إيقاف التلاوة", Modifier.weight(1f), live = true,
                ) { Recitation.stop() }
                // Flipping withTafsir also re-keys the LaunchedEffect, which may start or cancel a
                // fetch.
                Tile(
                    "📖", if (withTafsir) "إخفاء التفسير" else "إظهار التفسير",
                    Modifier.weight(1f), live = withTafsir,
                ) { withTafsir = !withTafsir }
                Tile("📜", "وضع القراءة", Modifier.weight(1f)) { readMode = true }
                // Jumps to the story's first verse in the full Quran view.
                Tile("↗", "في المصحف", Modifier.weight(1f)) { Nav.openQuran(st.s, st.from) }
            }
        }
    }
}

/**
 * A full-width title with a smaller subtitle, with a little space above.
 */
@Composable
fun SHeader(title: String, sub: String) {
    Column(Modifier.fillMaxWidth().padding(top = 6.dp)) {
        Title(title)
        Sub(sub)
    }
}

/** A text in the style of its kind; [mark] puts it on its own card. */
@Composable
fun SBox(kind: RKind, text: String, mark: Boolean = true) {
    // Quran text gets 22sp size, 40sp line height, the Quran font and centred alignment. NOTE and
    // SMALL are muted, HEAD is bold, and every other kind uses ink colour at 15sp in the naskh
    // font.
    val quran = kind == RKind.QURAN
    val m = Modifier.fillMaxWidth().padding(vertical = 4.dp)
    // With mark, the text gets its own card background and 12dp inner padding. ShareBox children
    // pass mark = false because Panel already draws the card around them.
    Text(text, if (mark) m.background(P.card, L.shape()).padding(12.dp) else m,
        color = if (kind == RKind.NOTE || kind == RKind.SMALL) P.muted else P.ink,
        fontSize = if (quran) 22.sp else 15.sp, lineHeight = if (quran) 40.sp else 24.sp,
        fontFamily = if (quran) Fonts.quran else Fonts.naskh,
        fontWeight = if (kind == RKind.HEAD) FontWeight.Bold else null,
        textAlign = if (quran) TextAlign.Center else TextAlign.Start)
}

/** A card around [content] with copy, share and share-as-image of [shareText]. */
@Composable
fun ShareBox(title: String, shareText: String, content: @Composable () -> Unit) {
    // Each action works on shareText, not on the composed content, so what is copied or shared can
    // differ from what is displayed.
    val ctx = LocalContext.current
    Panel(pad = 12.dp) {
        content()
        Row(Modifier.fillMaxWidth().padding(top = 6.dp), Arrangement.spacedBy(14.dp)) {
            // Copies the text and confirms with a short toast showing a check mark.
            Text("⧉", Modifier.clickable { copy(ctx, shareText); Toast.makeText(ctx, "✓", Toast.LENGTH_SHORT).show() }, color = P.accent, fontSize = 18.sp)
            Text("↗", Modifier.clickable { share(ctx, shareText) }, color = P.accent, fontSize = 18.sp)
            // Passes the title together with the share text to ShareCard.share.
            Text("🖼", Modifier.clickable { ShareCard.share(ctx, title, shareText, "") }, color = P.accent, fontSize = 18.sp)
        }
    }
}
