/*
 * Searches hadith text by keyword and shows the results on a Compose page. A query matches when
 * every normalized query word appears somewhere in the text, in any order. Two sources are
 * searched: a cached index of explained-hadith titles and the installed hadith book files. The
 * index is fetched per root category over HTTP, merged into an id-to-title map, and cached as a
 * JSON array of pairs for two weeks; findSharh and ofTheDay both read it. The page keeps the
 * query, scope and results in Compose state. run() finds matching book names on the calling
 * thread, then searches the index and the books on the IO dispatcher.
 */
package com.privaria.app

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * محرّك البحث العميق: يُحوّل أي استعلام عربي إلى **كلمات مفاتيح** ويطلب **حضورها كاملة**
 * (بغضّ النظر عن الترتيب أو الكلمات الزائدة) — أقرب إلى محرّكات البحث منه إلى
 * مطابقة العبارة الحرفيّة التي تُفشِل البحث عند اختلاف مسافة أو ترتيب.
 */
object HadithSearch {

    /**
     * فهرس الشروح: يُنشئ ملف (id عنوان) من موسوعة الأحاديث المشروحة ويحفظه محليّاً،
     * ويُعاد تنزيله إذا مضى عليه أسبوعان أو طُلب التحديث.
     */
    fun sharhIndex(c: Context, refresh: Boolean = false): List<Sharh.Brief> {
        // hasIndex checks this same path, so the two must stay in step.
        val f = File(c.filesDir, "sharh/index.json")
        // The cache is fresh for 14 × 86,400,000 ms = 1,209,600,000 ms after its last write;
        // within that window it is read without any network access unless refresh is set.
        if (!refresh && f.exists() && System.currentTimeMillis() - f.lastModified() < 14L * 86_400_000) {
            return read(f)
        }
        // Only top-level categories are requested. With none available, a stale cache is returned
        // if it exists, otherwise an empty list.
        val roots = Sharh.categories(c).filter { it.parent == null }
        if (roots.isEmpty()) return if (f.exists()) read(f) else emptyList()
        // LinkedHashMap keeps the order in which ids are first seen. An id repeated under a later
        // root keeps its place but takes the later title.
        val all = LinkedHashMap<String, String>() // id ➜ العنوان
        for (root in roots) {
            // Any exception, or a non-200 response (which yields null), skips this root with
            // continue; the other roots still contribute.
            val raw = runCatching {
                val conn = Net.url(
                    "https://hadeethenc.com/api/v1/hadeeths/list/?language=ar" +
                        "&category_id=${root.id}&page=1&per_page=5000"
                ).openConnection() as HttpURLConnection
                // Timeouts are in milliseconds: 15 s to connect and 60 s to read the whole list.
                conn.connectTimeout = 15_000; conn.readTimeout = 60_000
                try {
                    // disconnect runs in finally, so the connection is released whether reading
                    // succeeds or throws.
                    if (conn.responseCode == 200) conn.inputStream.bufferedReader().readText() else null
                } finally { conn.disconnect() }
            }.getOrNull() ?: continue
            // A body that is not JSON, or has no "data" array, skips the root just like a failed
            // request.
            val data = runCatching { JSONObject(raw).getJSONArray("data") }.getOrNull() ?: continue
            for (i in 0 until data.length()) {
                // optString yields an empty string for a missing field rather than throwing, so
                // malformed entries are still inserted.
                val it = data.optJSONObject(i) ?: continue
                all.put(it.optString("id"), it.optString("title"))
            }
        }
        // If every root failed, the old cache is kept instead of being overwritten with an empty
        // file.
        if (all.isEmpty()) return if (f.exists()) read(f) else emptyList()
        f.parentFile?.mkdirs()
        val arr = JSONArray()
        // Each entry is stored as a two-element array [id, title], the layout read() expects.
        for ((id, t) in all) arr.put(JSONArray().put(id).put(t))
        // writeText updates the file's modification time, which restarts the two-week freshness
        // window.
        f.writeText(arr.toString())
        return all.map { Sharh.Brief(it.key, it.value) }
    }

    /**
     * Any parse failure, including an element that is not a two-item array, yields an empty list
     * instead of an exception.
     */
    private fun read(f: File): List<Sharh.Brief> = runCatching {
        val a = JSONArray(f.readText())
        (0 until a.length()).map { a.getJSONArray(it).let { x -> Sharh.Brief(x.getString(0), x.getString(1)) } }
    }.getOrDefault(emptyList())

    /** كلمات شائعة لا نُخطِر بين معايير البحث (إلا إن كانت الجملة كلّها هي): */
    private val STOP = setOf(
        "", "", "",
        "", "", "",
        "", "", "",
    )

    /** كلمات الاستعلام بعد التطبيع، مع إسقاط الكلمات القصيرة والحشو. */
    fun words(q: String): List<String> {
        // Runs of characters that are not letters, marks or digits become spaces. Tokens shorter
        // than two characters are then dropped, so a lone letter vanishes while a number such as
        // 12 survives.
        val clean = Quran.normalize(Quran.latinDigits(q))
            .replace(Regex("[^\\p{L}\\p{M}\\p{N}]+"), " ")
            .split(' ')
            .filter { it.length >= 2 }
        val meaningful = clean.filter { it !in STOP }
        // If every word is a stop word, the unfiltered list is used, so such a query still
        // searches.
        return meaningful.ifEmpty { clean }
    }

    /** مُطابِق نصّي بمعايير AND: يجب أن تظهر كل كلمات الاستعلام في النص بعد تطبيعه. */
    fun matcher(q: String): (String) -> Boolean {
        // Words are computed once and reused for every text the returned function tests.
        val ws = words(q)
        return { text ->
            val n = Quran.normalize(text)
            // Containment is by substring, so a query word also matches inside a longer word. An
            // empty word list matches nothing.
            ws.isNotEmpty() && ws.all { it in n }
        }
    }

    // ─── الكتب الأصليّة ───────────────────────────────────────────────────
    data class Hit(
        val book: String,       // معرّف الكتاب (للفتح)
        val bookTitle: String,
        val number: String,     // رقم الحديث في كتابه
        val text: String,
        val sharhId: String? = null,
    )

    /**
     * بحث بلا فهرس: يقترح الكتب المتاحة التي تبدأ كلماتُ عنوانها ومؤلّفها بكلمات الاستعلام،
     * مع أوّل رقم في الاستعلام إن وُجد.
     */
    fun books(c: Context, q: String): List<Pair<Hadith.Info, String?>> {
        val ws = words(q)
        /**
         * The first numeric token becomes the hadith number to open; for a query such as "word
         * 25", num is "25".
         */
        val num = ws.firstOrNull { it.toIntOrNull() != null }
        fun bare(t: String) = t.removePrefix("").replace("", "")
        val match = ws.filter { it.toIntOrNull() == null && it !in setOf("", "", "", "") }
        /**
         * Numeric tokens are excluded from name matching, so a query holding only a number
         * suggests no books.
         */
        if (match.isEmpty()) return emptyList()
        return Hadith.books.filter { Hadith.available(c, it.id) }
            .filter { b ->
                val t = Quran.normalize(b.title + " " + b.author)
                    .split(' ').map { bare(it) }
                // Every remaining query word must be the start of some word in the normalized
                // title plus author; query words shorter than two characters after bare() never
                // match.
                match.all { w -> t.any { it.startsWith(bare(w)) && bare(w).length >= 2 } }
            }
            .map { it to num }
    }

    // ─── شروح الأحاديث ────────────────────────────────────────────────────
    /** تنظيف النص لمطابقته بعناوين الشروح. */
    private fun letters(t: String) = Quran.normalize(t)
        .replace(Regex("[^\\p{L}\\p{M}\\p{N}]+"), " ")
        .replace(Regex(" +"), " ").trim()

    /**
     * Tokenized titles are built on the first findSharh call and reused afterwards. Nothing in
     * this object resets them, so a later index refresh is not reflected here.
     */
    private var titleWords: List<Pair<String, List<String>>>? = null

    /**
     * يطابق نص الحديث بعنوان شرحه. لا يعتمد على كامل العنوان
     * بل على «تطابق بادئة»: تبدأ مطابقته
     * بخمس كلمات أولى ثابتة، ثم يجرّب كلمات أطول ما تمتدّ المطابقة، ويُبقي
     * العنوان صاحب أطول تطابق.
     */
    fun findSharh(c: Context, hadithText: String): String? {
        // Titles with fewer than three words are dropped because they are too short to anchor a
        // match.
        val tw = titleWords ?: sharhIndex(c)
            .map { it.id to letters(it.title).split(' ') }
            .filter { it.second.size >= 3 }
            .also { titleWords = it }
        // Padding with spaces lets each contains check require whole-word boundaries at both ends.
        val text = " ${letters(hadithText)} "
        var best: String? = null
        var bestScore = 0
        for ((id, w) in tw) {
            // The title's first five words, or all of them if there are fewer, must appear as one
            // contiguous phrase.
            if (!text.contains(" ${w.take(5).joinToString(" ")} ")) continue
            var n = minOf(5, w.size)
            // Example: an 8-word title whose first 6 words appear in the text gives n = 6. The
            // title with the highest n wins, and ties keep the earlier title.
            while (n < w.size && text.contains(" ${w.take(n + 1).joinToString(" ")} ")) n++
            if (n > bestScore) { bestScore = n; best = id }
        }
        return best
    }

    /** حديث اليوم: حديث من موسوعة الأحاديث المشروحة — يُختار حتمياً
     *  من التاريخ (يتجدّد يوميّاً). */
    fun ofTheDay(c: Context, date: LocalDate = LocalDate.now()): Sharh.Brief? {
        // Without an index this returns null instead of letting sharhIndex start a download.
        if (!hasIndex(c)) return null
        val list = sharhIndex(c)
            .filter { it.title.length in 25 until 161 }
        if (list.isEmpty()) return null
        // لليوم الحالي يُختار من DailyBag؛ وإلا فاختيار حتمي من التاريخ.
        if (date == LocalDate.now()) {
            // The return inside runCatching leaves ofTheDay directly. If DailyBag throws, control
            // falls through to the date formula below.
            runCatching { return list[DailyBag.index("hadith", list.size)] }
        }
        // floorMod keeps the index in [0, size) even when the sum is negative. With shift 0, epoch
        // day 20000 and 1000 titles: 620000 mod 1000 = 0.
        val i = Math.floorMod(
            date.toEpochDay() * 31 + Data.dailyShift("hadith", date) * 7919L,
            list.size.toLong(),
        )
        return list[i.toInt()]
    }

    /**
     * Checks only that the file exists, not how fresh it is.
     */
    fun hasIndex(c: Context) = File(c.filesDir, "sharh/index.json").exists()

    fun searchSharh(c: Context, q: String, limit: Int = 100): List<Hit> {
        val f = matcher(q)
        // The sequence stops scanning once limit titles have matched. Each title becomes the hit
        // text, with an empty number and the index id as sharhId.
        return sharhIndex(c).asSequence()
            .filter { f(it.title) }
            .take(limit)
            .map { Hit("sharh", "موسوعة الأحاديث المشروحة", "", it.title, it.id) }
            .toList()
    }

    /** مسح خطّي لكل كتب الأحاديث المُثبّتة. */
    fun searchBooks(c: Context, q: String, limit: Int = 200): List<Hit> {
        val f = matcher(q)
        val out = ArrayList<Hit>()
        for (book in Hadith.books) {
            if (!Hadith.available(c, book.id)) continue
            // Bundled books (path == null) are read from assets; others from filesDir/hadith. A
            // book that cannot be opened is skipped.
            val reader = runCatching {
                if (book.path == null) c.assets.open("hadith/${book.id}.txt")
                else java.io.FileInputStream(File(File(c.filesDir, "hadith"), "${book.id}.txt"))
            }.getOrNull() ?: continue
            reader.bufferedReader().use { br ->
                var l = br.readLine()
                // The limit counts hits across all books, so the inner loop also stops once it is
                // reached.
                while (l != null && out.size < limit) {
                    // Empty lines and lines starting with '#' or '@' are skipped.
                    if (l.isNotEmpty() && l[0] != '#' && l[0] != '@') {
                        // A line is split into at most three tab-separated fields: number, an
                        // unused middle field, and text. Tabs inside the text are therefore
                        // preserved, and literal \n sequences become real line breaks for display.
                        val p = l.split('\t', limit = 3)
                        if (p.size >= 3 && f(p[2])) {
                            out.add(Hit(book.id, book.title, p[0], p[2].replace("\\n", "\n")))
                        }
                    }
                    l = br.readLine()
                }
            }
            if (out.size >= limit) break
        }
        return out
    }
}

/**
 * Shows the search form and results, or swaps the whole page for a reader or explanation screen
 * while one is open.
 */
@Composable
fun HadithSearchPage(initial: String? = null, back: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val keyboard = LocalSoftwareKeyboardController.current
    // Values held by rememberSaveable survive configuration changes. Result lists use plain
    // remember, so they are cleared on recreation while the query and scope stay.
    var query by rememberSaveable { mutableStateOf(initial ?: "") }
    // Scope: 0 searches everything, 1 only the explanation index, 2 only installed books.
    var where by rememberSaveable { mutableStateOf(0) }
    var busy by remember { mutableStateOf(false) }
    var sharh by remember { mutableStateOf(listOf<HadithSearch.Hit>()) }
    var named by remember { mutableStateOf(listOf<Pair<Hadith.Info, String?>>()) }
    var openBook by rememberSaveable { mutableStateOf<String?>(null) }
    var books by remember { mutableStateOf(listOf<HadithSearch.Hit>()) }
    var searched by remember { mutableStateOf(false) }
    var openSharh by rememberSaveable { mutableStateOf<String?>(null) }
    var openAt by rememberSaveable<MutableState<Pair<String, String>?>> { mutableStateOf(null) }
    // Precedence is explanation, then a reader opened at a number, then a whole book. Each close
    // callback clears its state to return here.
    openSharh?.let { id ->
        SharhOpen(id) { openSharh = null }
        return
    }
    openAt?.let { (book, number) ->
        HadithReader(book, 0, { openAt = null }, number)
        return
    }
    openBook?.let { book ->
        HadithReader(book, 0, { openBook = null })
        return
    }
    fun run() {
        // Blank queries are ignored, as are new searches while one is in flight.
        if (query.isBlank() || busy) return
        keyboard?.hide()
        busy = true
        searched = true
        // Book-name suggestions are computed synchronously and in every scope.
        named = HadithSearch.books(ctx, query)
        scope.launch {
            // The index search is skipped for scope 2. For scope 1, the code below clears the book
            // hits and returns early.
            sharh = if (where == 2) emptyList() else withContext(Dispatchers.IO) { HadithSearch.searchSharh(ctx, query) }
            if (where == 1) {
                books = emptyList()
                busy = false
                return@launch
            }
            books = withContext(Dispatchers.IO) { HadithSearch.searchBooks(ctx, query) }
            busy = false
        }
    }
    // Runs only on first composition, so a page opened with an initial query searches once
    // automatically.
    LaunchedEffect(Unit) { if (!initial.isNullOrBlank()) run() }
    // Recomputed on each recomposition; it is used only to show the installed-book count.
    val onPhone = Hadith.books.filter { Hadith.available(ctx, it.id) }
    Subpage("البحث عن حديث", back) {
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item { searchIntro() }
            item {
                searchField(
                    query = query,
                    onQuery = { query = it },
                    where = where,
                    onWhere = { where = it },
                    onPhone = onPhone,
                    onSearch = { run() }
                )
            }
            if (busy) {
                item { searching() }
            }
            if (named.isNotEmpty()) {
                // The "k", "s" and "b" prefixes keep LazyColumn keys distinct across the three
                // sections.
                items(named, key = { "k" + it.first.id }) { entry ->
                    namedRow(entry, { openBook = it }, { openAt = it })
                }
            }
            // "No results" appears only after a search has finished with all three lists empty.
            if (!busy && searched && sharh.isEmpty() && books.isEmpty() && named.isEmpty()) {
                item { noResults() }
            }
            if (sharh.isNotEmpty()) {
                item { sharhHeader(sharh) }
                items(sharh, key = { "s" + it.sharhId }) { hit ->
                    sharhRow(hit) { openSharh = it }
                }
            }
            if (books.isNotEmpty()) {
                item { booksHeader(books) }
                items(books, key = { "b" + it.book + "/" + it.number + "/" + it.text.length }) { hit ->
                    bookRow(hit) { openAt = it }
                }
            }
        }
    }
}

@Composable
private fun searchIntro() = Hint("hsearch", "🔎", "ابحث بكلمات من الحديث في كل الكتب، وفي الأحاديث المشروحة، وفي كتبك")

@Composable
private fun searchField(query: String, onQuery: (String) -> Unit, where: Int, onWhere: (Int) -> Unit,
                        onPhone: List<Hadith.Info>, onSearch: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(query, onQuery, Modifier.fillMaxWidth(), singleLine = true, placeholder = { Text("بحث") },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search), keyboardActions = KeyboardActions(onSearch = { onSearch() }))
        Wrap {
            Choice("الكل", where == 0) { onWhere(0) }
            Choice("المشروحة", where == 1) { onWhere(1) }
            Choice("كتبي (${onPhone.size})", where == 2) { onWhere(2) }
        }
        Action("بحث", Modifier.fillMaxWidth(), onClick = onSearch)
    }
}

@Composable
private fun searching() = LinearProgressIndicator(Modifier.fillMaxWidth())

@Composable
private fun namedRow(entry: Pair<Hadith.Info, String?>, openBook: (String) -> Unit, openAt: (Pair<String, String>) -> Unit) {
    val (b, n) = entry
    // n came from a token where toIntOrNull succeeded, so toInt here does not throw.
    Tile("📚", b.title, b.author, n?.let { "#" + Quran.digits(it.toInt()) } ?: "") {
        // With a number the reader opens at that hadith; otherwise it opens the book at its start.
        if (n != null) openAt(b.id to n) else openBook(b.id)
    }
}

@Composable
private fun noResults() = Sub("لا نتائج", Modifier.fillMaxWidth().padding(16.dp))

@Composable
private fun LazyItemScope.sharhHeader(hits: List<HadithSearch.Hit>) = SharhCountTitle(remember(hits) { mutableStateOf(hits) })(this)

@Composable
private fun sharhRow(hit: HadithSearch.Hit, open: (String) -> Unit) {
    // A tap does nothing when sharhId is null; hits from searchSharh always carry one.
    Text(hit.text, Modifier.fillMaxWidth().clip(L.shape()).background(P.card).clickable { hit.sharhId?.let(open) }.padding(12.dp),
        color = P.ink, fontSize = 15.sp)
}

@Composable
private fun booksHeader(hits: List<HadithSearch.Hit>) = Title("في الكتب (${hits.size})", Modifier.padding(top = 8.dp))

@Composable
private fun bookRow(hit: HadithSearch.Hit, openAt: (Pair<String, String>) -> Unit) {
    Column(Modifier.fillMaxWidth().clip(L.shape()).background(P.card).clickable { openAt(hit.book to hit.number) }.padding(12.dp)) {
        Sub(hit.bookTitle + " · " + hit.number)
        // The preview is capped at five lines, ending in an ellipsis.
        Text(hit.text, color = P.ink, fontSize = 15.sp, maxLines = 5, overflow = TextOverflow.Ellipsis)
    }
}
