/*
 * Compose pieces for studying verses: a collapsible tafsir card that fetches its book's surah when
 * opened, a note dialog, a search panel over downloaded tafsir that can also start a whole-book
 * download, and a daily verse card. Fetches and searches go through thin suspend wrappers and run
 * on Dispatchers.IO. The card and the panel read Tafsir.version just before they query the tafsir
 * store, so a change to it can recompose them.
 */
package com.privaria.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.time.LocalDate

// Coroutine bodies used by the tafsir card and the tafsir search panel.

internal suspend fun fetchTafsir(ctx: Context, bookId: String, s: Int): Boolean =
    Tafsir.fetch(ctx, bookId, s)

/**
 * The search panel calls this inside withContext(Dispatchers.IO), so the search runs off the main
 * thread.
 */
internal suspend fun searchTafsir(ctx: Context, q: String): List<TafsirSearch.Hit> =
    TafsirSearch.run(ctx, q)

/**
 * Sets loading before the IO fetch. It stores the negated success flag in failed and only then
 * clears loading, so no frame shows neither state.
 */
internal suspend fun loadTafsir(
    loading: MutableState<Boolean>, ctx: Context,
    bookId: String, s: Int, failed: MutableState<Boolean>
) {
    loading.value = true
    val ok = withContext(Dispatchers.IO) { fetchTafsir(ctx, bookId, s) }
    failed.value = !ok
    loading.value = false
}

/** بطاقة تفسير واحدة قابلة للطيّ، مع تحميل الكتاب عند الفتح. */
@Composable fun TafsirCard(bookId: String, s: Int, a: Int, title: String = Tafsir.book(bookId).name, startOpen: Boolean = false) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The open state is keyed by book, surah and verse, so moving to another verse resets it to
    // startOpen. The loading and failed flags below are keyed only by book and surah, because a
    // fetch covers a whole surah.
    var open by remember(bookId, s, a) { mutableStateOf(startOpen) }
    var loading by remember(bookId, s) { mutableStateOf(false) }
    var failed by remember(bookId, s) { mutableStateOf(false) }
    @Suppress("UNUSED_EXPRESSION") Tafsir.version
    // Restarts whenever open, bookId or s changes. Closing the card cancels a fetch in progress.
    // Nothing is fetched when the surah is already stored.
    LaunchedEffect(open, bookId, s) {
        if (open && !Tafsir.has(ctx, bookId, s)) {
            loading = true
            // fetchTafsir reports success as true, so failed is its negation. loading is cleared
            // however it ends, including when the card is closed during the fetch.
            try { failed = !withContext(Dispatchers.IO) { fetchTafsir(ctx, bookId, s) } } finally { loading = false }
        }
    }
    val lk = L
    Column(Modifier.fillMaxWidth().padding(top = 8.dp).clip(lk.shape(14.dp)).background(P.card)) {
        Row(Modifier.fillMaxWidth().clickable { open = !open }.padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Text(title, Modifier.weight(1f), color = P.gold, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text(if (open) "▴" else "▾", color = P.muted, fontSize = 14.sp)
        }
        if (open) Column(Modifier.padding(start = 14.dp, end = 14.dp, bottom = 12.dp)) {
            // The stored block is checked first, so text that is present wins over a leftover
            // loading or failed flag.
            val block = Tafsir.get(ctx, bookId, s, a)
            when {
                block != null && block.text.isNotBlank() -> {
                    // المقطع يشمل أكثر من آية: أظهر نطاقها
                    if (block.to > block.from)
                        Sub("يشمل الآيات ${Quran.digits(block.from)}–${Quran.digits(block.to)}", size = 12.sp)
                    // Both sizes follow Data.textScale. For example, a scale of 1.25 gives 20sp
                    // text on a 35sp line height.
                    TafsirText(block.text, (16f * Data.textScale).sp, (28f * Data.textScale).sp)
                }
                loading -> Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.size(18.dp), color = P.accent, strokeWidth = 2.dp)
                    Sub("  جارٍ التحميل…")
                }
                failed -> Text("تعذّر التحميل. اضغط لإعادة المحاولة", color = P.danger, fontSize = 13.sp,
                    modifier = Modifier.clickable { scope.launch {
                        loading = true; failed = !withContext(Dispatchers.IO) { fetchTafsir(ctx, bookId, s) }; loading = false
                    } })
                else -> Sub("لا شيء في هذا الكتاب لهذه الآية.", size = 12.sp)
            }
        }
    }
}

/** معرّفات كتب التفسير المعتمدة للمقارنة. */
val compareSet = listOf("muyassar", "saadi", "ibnkathir", "tabari", "qurtubi", "baghawi", "tanwir", "adwa", "shawkani", "mathoor")

/** ملاحظة شخصية على آية. */
@Composable
fun VerseNoteDialog(s: Int, a: Int, close: () -> Unit) {
    // Read from VerseNotes once, when the dialog first enters composition. Typing then edits only
    // this local draft until Save.
    var text by remember { mutableStateOf(VerseNotes.get(s, a)) }
    AlertDialog(
        onDismissRequest = close,
        confirmButton = { TextButton({ VerseNotes.set(s, a, text); close() }) { Text("حفظ") } },
        dismissButton = { TextButton(close) { Text("إلغاء") } },
        title = { GText("ملاحظتي على ${Quran.surahs[s - 1].name} ${Quran.digits(a)}", color = P.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold) },
        text = {
            OutlinedTextField(text, { text = it }, minLines = 4, modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("اكتب الفكرة أو الفائدة التي خطرت لك") })
        },
        containerColor = P.surface,
    )
}

/** بحث نصّي في التفاسير التي تحمّلتها. */
@Composable
fun TafsirSearchPanel() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var q by remember { mutableStateOf("") }
    var results by remember { mutableStateOf<List<TafsirSearch.Hit>?>(null) }
    // Each keystroke changes q, which restarts the effect and cancels the pending delay. The
    // search therefore runs only after 350 ms without typing. A query shorter than two characters
    // after trimming, such as "a ", resets results to null and hides the list.
    LaunchedEffect(q) {
        delay(350)
        if (q.trim().length < 2) { results = null; return@LaunchedEffect }
        results = withContext(Dispatchers.IO) { searchTafsir(ctx, q) }
    }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        OutlinedTextField(q, { q = it }, singleLine = true, modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("ابحث في التفاسير المحمّلة…") })
        // The selected book downloads whole, so that it can be searched.
        @Suppress("UNUSED_EXPRESSION") Tafsir.version
        // have counts the stored surahs of the selected book. At 114 the book is complete and the
        // download button disappears. While this book is downloading, the counter shows
        // Tafsir.done instead.
        val sel = Tafsir.selected; val have = Tafsir.count(ctx, sel)
        if (have < 114) Action("⬇ ${Tafsir.book(sel).name} ${Quran.digits(if (Tafsir.busy == sel) Tafsir.done else have)}/${Quran.digits(114)}", Modifier.fillMaxWidth(), false) {
            // A click starts a download only when no book is busy.
            if (Tafsir.busy == null) scope.launch(Dispatchers.IO) { Tafsir.fetchAll(ctx, sel) }
        }
        // null means no search has run yet, so nothing is shown. An empty list means the search
        // ran and found nothing.
        results?.let { r ->
            Sub(if (r.isEmpty()) "لا نتائج في التفاسير المحمّلة." else "${Quran.digits(r.size)} نتيجة", size = 12.sp)
            // At most 60 hits are drawn, while the heading reports the full count.
            r.take(60).forEach { h ->
                Column(Modifier.fillMaxWidth().clip(L.shape(12.dp)).background(P.surface)
                    .clickable { Nav.openQuran(h.s, h.a) }.padding(12.dp)) {
                    Sub("${Tafsir.book(h.book).name} · ${Quran.surahs[h.s - 1].name} ${Quran.digits(h.a)}", size = 12.sp, color = P.gold)
                    Text("…${h.snippet}…", color = P.ink, fontSize = 14.sp, fontFamily = Fonts.naskh,
                        maxLines = 3, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}

/** بطاقة "آية للتدبّر اليوم" — تختار كل يوم آية يزيد نصها على ٤٠ حرفًا. */
@Composable
fun DailyTadabburCard() {
    // Shows nothing until the Quran data is ready.
    if (!Quran.ready) return
    val day = LocalDate.now().toEpochDay()
    // Remembered per epoch day, so the pick changes only when the date changes.
    val pick = remember(day) {
        val total = 6236
        // floorMod keeps the start index in 0..6235 even for days before the epoch. For example,
        // day 19000 gives 19000 × 97 = 1,843,000, and 1,843,000 mod 6236 = 3,380.
        var i = Math.floorMod(day * 97, total.toLong()).toInt() // مضروب أوّليّ لتنويع الأيام
        // أول آية يزيد نصها على ٤٠ حرفًا ابتداءً من موضع اليوم
        var r: Pair<Int, Int>? = null
        // Walks forward from the start index and wraps at 6236 until it finds a verse longer than
        // 40 characters. getOrNull turns an index past the end of Quran.ayahs into a skip.
        while (r == null) {
            val cand = Quran.ayahs.getOrNull(i)
            if (cand != null && cand.text.length > 40) r = cand.s to cand.a else i = (i + 1) % total
        }
        r
    }
    val (s, a) = pick
    // If the picked verse cannot be looked up, the card is not drawn.
    val verse = Quran.at(s, a) ?: return
    Panel(pad = 14.dp) {
        Text("🌱 آية للتدبّر اليوم", color = P.gold, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        Text(verse.text, Modifier.padding(top = 6.dp), color = P.ink, fontSize = 20.sp, fontFamily = Fonts.quran, lineHeight = 36.sp)
        Sub("${Quran.surahs[s - 1].name} ${Quran.digits(a)}", size = 12.sp)
        Action("تدبّرها: التفسير ووقفات «تدبّر وعمل»", Modifier.fillMaxWidth().padding(top = 8.dp), false) {
            Nav.openQuran(s, a, true, true)
        }
    }
}
