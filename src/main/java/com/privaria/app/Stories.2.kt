package com.privaria.app

import androidx.compose.foundation.background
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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun StoriesHome(openBooks: (query: String, topic: String) -> Unit) {
    // open = null → القائمة؛ Nav.story يفتح قصة مباشرة
    var open by rememberSaveable { mutableStateOf<Int?>(null) }
    // Nav.story is taken once and then cleared, so pressing back from the reader shows the list
    // instead of reopening the same story on the next recomposition.
    Nav.story?.let { open = it; Nav.story = null }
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
        // open holds the list index, which is shown as i + 1.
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
            Tile(s.book.emoji, s.book.titleAr, s.title, s.intro) {
                openBooks(s.query, s.book.topic)
            }
        }
    }
}

@Composable
private fun StoryReader(st: QStory, back: () -> Unit) {
    val ctx = LocalContext.current
    // قراءة الإصدار لإعادة الرسم عند تغيّر بيانات التفسير
    Tafsir.version
    // التفسير معروض افتراضياً؛ عند الإظهار نجلب الملف لو ناقص
    var withTafsir by rememberSaveable { mutableStateOf(true) }
    var loading by remember { mutableStateOf(false) }
    // Keyed on withTafsir, so the check runs again each time tafsir is shown. Nothing is fetched
    // when tafsir is hidden or the surah is already present.
    LaunchedEffect(withTafsir) {
        if (withTafsir && !Tafsir.has(ctx, "muyassar", st.s)) {
            loading = true
            // The fetch runs off the main thread. loading is cleared only when it returns
            // normally.
            withContext(Dispatchers.IO) { fetchTafsir(ctx, st) }
            loading = false
        }
    }
    // وضع القراءة: كتل القرآن والتفسير عبر TextReading
    var readMode by rememberSaveable { mutableStateOf(false) }
    // Reading mode waits for Quran.ready. Until then the normal page is shown with its own
    // placeholder.
    if (readMode && Quran.ready) {
        val blocks = buildList {
            add(RBlock(RKind.NOTE, st.intro))
            add(RBlock(RKind.SMALL, "سورة ${Quran.surahs[st.s - 1].name} · الآيات ${st.from}–${st.to}"))
            (st.from..st.to).mapNotNull { Quran.at(st.s, it) }.forEach { v ->
                add(RBlock(RKind.QURAN, v.text + " ﴿" + Quran.digits(v.a) + "﴾"))
                if (withTafsir) {
                    // Only an entry that begins at this verse is added, so an entry that started
                    // at an earlier verse is skipped here.
                    Tafsir.get(ctx, "muyassar", v.s, v.a)
                        ?.takeIf { it.from == v.a && it.text.isNotBlank() }
                        ?.let { add(RBlock(RKind.NOTE, it.text)) }
                }
            }
        }
        TextReading(st.title, "story:${st.s}:${st.from}", blocks) { readMode = false }
        return
    }
    Subpage(st.title, back) {
        if (!Quran.ready) return@Subpage Box(Modifier.fillMaxSize(), Alignment.Center) { Sub("…") }
        // Verses that Quran.at cannot supply are dropped, so the count in the header can be lower
        // than to − from + 1.
        val verses = (st.from..st.to).mapNotNull { Quran.at(st.s, it) }
        Column(Modifier.fillMaxSize()) {
            LazyColumn(
                Modifier.weight(1f),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                item {
                    SHeader(st.book, "سورة ${Quran.surahs[st.s - 1].name} · الآيات ${st.from}–${st.to} · ${Quran.digits(verses.size)} آية")
                    SBox(RKind.NOTE, st.intro)
                }
                if (loading) item { Sub("…") }
                // Verse numbers are unique within one surah, so they work as stable item keys.
                items(verses, key = { it.a }) { v ->
                    // الآية (سورتها، رقمها) + تفسيرها صورة واحدة تحت رأسها = مشاركة عنوانها واضح
                    ShareBox(
                        "آية ${Quran.digits(v.a)} من ${Quran.surahs[v.s - 1].name}",
                        "﴿${v.text}﴾\n\n[آية ${Quran.digits(v.a)}، سورة ${Quran.surahs[v.s - 1].name}]",
                    ) {
                        SBox(RKind.QURAN, v.text + " ﴿" + Quran.digits(v.a) + "﴾", mark = false)
                        if (withTafsir) {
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
                Tile(
                    "📖", if (withTafsir) "إخفاء التفسير" else "إظهار التفسير",
                    Modifier.weight(1f), live = withTafsir,
                ) { withTafsir = !withTafsir }
                Tile("📜", "وضع القراءة", Modifier.weight(1f)) { readMode = true }
                // Opens the mushaf at the story's first verse.
                Tile("↗", "في المصحف", Modifier.weight(1f)) { Nav.openQuran(st.s, st.from) }
            }
        }
    }
}
