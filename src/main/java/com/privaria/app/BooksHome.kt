package com.privaria.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal fun booksHomePath(s: MutableState<List<String>>) = s.value
internal fun setBooksHomePath(s: MutableState<List<String>>, v: List<String>) { s.value = v }
internal fun booksHomeTitles(s: MutableState<List<String>>) = s.value
internal fun setBooksHomeTitles(s: MutableState<List<String>>, v: List<String>) { s.value = v }
internal fun booksHomeRefreshTick(s: MutableState<Int>) = s.value
internal fun setBooksHomeRefreshTick(s: MutableState<Int>, v: Int) { s.value = v }
internal fun booksHomeQuery(s: MutableState<String>) = s.value
internal fun setBooksHomeReading(s: MutableState<String>, v: String) { s.value = v }
internal fun setBooksHomeReadingTitle(s: MutableState<String>, v: String) { s.value = v }

/** Loads the next page of [current] (null = new books) and appends it to [list]. */
internal suspend fun booksHomeMore(loading: MutableState<Boolean>, page: MutableState<Int>, pages: MutableState<Int>, c: Context,
                                   current: String?, refreshTick: MutableState<Int>, list: SnapshotStateList<Books.Book>) {
    if (loading.value || page.value >= pages.value) return
    loading.value = true
    val p = withContext(Dispatchers.IO) { Books.books(c, current, page.value + 1, refreshTick.value > 0) }
    if (p != null) { list.addAll(p.books); page.value = p.page; pages.value = p.pages } else pages.value = page.value
    loading.value = false
}

/** IslamHouse books: my shelf, categories (from [start]), a category's books page by page; a book opens in [PdfReader]. */
@Composable
fun BooksHome(start: String?, startTitle: String?, back: () -> Unit) {
    val c = LocalContext.current
    val scope = rememberCoroutineScope { Dispatchers.Main }
    val path = remember { mutableStateOf(listOfNotNull(start)) }
    val titles = remember { mutableStateOf(listOfNotNull(startTitle)) }
    val tick = remember { mutableStateOf(0) }
    val query = remember { mutableStateOf("") }
    val reading = remember { mutableStateOf("") }
    val readingTitle = remember { mutableStateOf("") }
    if (reading.value.isNotEmpty()) {
        PdfReader(reading.value, readingTitle.value) { reading.value = "" }
        return
    }
    val current = path.value.lastOrNull()
    val categories = remember { mutableStateOf(listOf<Books.Category>()) }
    val list = remember(current, tick.value) { mutableStateListOf<Books.Book>() }
    val loading = remember(current, tick.value) { mutableStateOf(false) }
    val page = remember(current, tick.value) { mutableStateOf(0) }
    val pages = remember(current, tick.value) { mutableStateOf(1) }
    val state = rememberLazyListState()
    LaunchedEffect(current, tick.value) {
        categories.value = withContext(Dispatchers.IO) { booksHomeCategories(c, current, tick) }
        booksHomeMore(loading, page, pages, c, current, tick, list)
    }
    LaunchedEffect(current, tick.value) {
        snapshotFlow { state.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }
            .collect(BooksHomePageLoader(state, query, loading, page, pages, c, current, tick, list))
    }
    Books.version
    val shelf = remember(Books.version) { Books.shelf(c) }
    val q = booksHomeQuery(query)
    Subpage(titles.value.lastOrNull() ?: "الكتب", back) {
        LazyColumn(Modifier.fillMaxSize(), state, PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (shelf.isNotEmpty()) {
                item { Title("كتبي (${shelf.size})") }
                items(shelf, key = { "m" + it.id }) { b -> booksRow(c, b, readingTitle, reading) }
            }
            item { BooksHomeHeader(path, titles, titles.value.lastOrNull(), c, tick)(this) }
            if (categories.value.isNotEmpty()) item { Wrap { BooksHomeCategoryChoices(categories.value, path, titles)() } }
            item {
                OutlinedTextField(q, { query.value = it }, Modifier.fillMaxWidth(), singleLine = true,
                    placeholder = { Text("بحث") })
            }
            val shown = if (q.isBlank()) list else list.filter { q.trim() in it.title }
            items(shown, key = { "b" + it.id }) { b -> booksRow(c, b, readingTitle, reading, scope) }
            if (loading.value) item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
        }
    }
}

@Composable
private fun booksRow(c: Context, b: Books.Book, readingTitle: MutableState<String>, reading: MutableState<String>,
                    scope: kotlinx.coroutines.CoroutineScope? = null) {
    Books.version
    val have = Books.has(c, b.id)
    Panel(pad = 12.dp) {
        Text(b.title, color = P.ink)
        if (b.authors.isNotBlank()) Sub(b.authors)
        if (Books.downloading == b.id) LinearProgressIndicator({ Books.progress }, Modifier.fillMaxWidth().padding(top = 6.dp))
        Row(Modifier.padding(top = 6.dp), Arrangement.spacedBy(8.dp)) {
            if (have) {
                Action("📖", onClick = BooksHomeSelectBook(b, readingTitle, reading))
                Action("🗑", primary = false, onClick = BooksHomeDeleteBook(c, b))
            } else if (b.pdf != null && scope != null) {
                Action("⬇ ${b.size}", primary = false) {
                    if (Books.downloading == null) scope.launch {
                        val ok = withContext(Dispatchers.IO) { Books.download(c, b) }
                        if (!ok) Toast.makeText(c, "تعذّر التنزيل، تحقق من الإنترنت", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }
}

/** Picks a PDF from the phone (SAF) and copies it onto my shelf. */
@Composable
fun ImportPdfTile(modifier: Modifier) {
    val c = LocalContext.current
    val scope = rememberCoroutineScope { Dispatchers.Main }
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch {
            val t = withContext(Dispatchers.IO) { Books.importPdf(c, uri) }
            Toast.makeText(c, t ?: "ليس ملف PDF", Toast.LENGTH_SHORT).show()
        }
    }
    Tile("📥", "استيراد PDF", modifier) { pick.launch(arrayOf("application/pdf")) }
}

/** A downloaded or imported book, page by page, on the reading paper; opens at its last page. */
@Composable
fun PdfReader(id: String, title: String, back: () -> Unit) {
    QuietWhileReading()
    val c = LocalContext.current
    val renderer = remember(id) {
        runCatching { PdfRenderer(ParcelFileDescriptor.open(Books.file(c, id), ParcelFileDescriptor.MODE_READ_ONLY)) }.getOrNull()
    }
    DisposableEffect(renderer) { onDispose { runCatching { renderer?.close() } } }
    val count = renderer?.pageCount ?: 0
    val pager = rememberPagerState(Books.lastPage(id).coerceAtLeast(0)) { count }
    LaunchedEffect(pager) { snapshotFlow { pager.currentPage }.collect { if (count > 0) Books.setLastPage(id, it) } }
    Store.version
    val paper = Reading.paper
    Subpage(title, back) {
        Column(Modifier.fillMaxSize().background(Color(paper.bg))) {
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(6.dp), Arrangement.spacedBy(6.dp)) {
                ReadingPaperOptions(paper)()
            }
            Sub("${Quran.digits(pager.currentPage + 1)} / ${Quran.digits(count)}", Modifier.padding(horizontal = 12.dp), color = Color(paper.muted))
            if (renderer != null) HorizontalPager(pager, Modifier.weight(1f).fillMaxWidth(), reverseLayout = true) { i ->
                PdfPage(renderer, i, 1600, Modifier.fillMaxSize(), paper.pdfFilter(), paper.bg)
            }
        }
    }
}

@Composable
fun PdfPage(renderer: PdfRenderer, pageIndex: Int, height: Int, modifier: Modifier, filter: ColorFilter?, tint: Long) {
    val bmp = remember(renderer, pageIndex) {
        runCatching {
            synchronized(renderer) {
                renderer.openPage(pageIndex).use { p ->
                    val w = height * p.width / p.height.coerceAtLeast(1)
                    Bitmap.createBitmap(w.coerceAtLeast(1), height, Bitmap.Config.ARGB_8888).also {
                        it.eraseColor(android.graphics.Color.WHITE)
                        p.render(it, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    }
                }
            }
        }.getOrNull()
    }
    Box(modifier.background(Color(tint)), contentAlignment = Alignment.Center) {
        if (bmp != null) Image(bmp.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit, colorFilter = filter)
    }
}
