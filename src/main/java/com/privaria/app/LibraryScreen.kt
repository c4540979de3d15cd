/*
 * Picks a library section from Nav.library and lets full pages, either the book browser or
 * favourites, replace the whole tab while they are open. QuranHome searches after a 300 ms pause
 * and, without a query, lists last place, bookmarks, cards and the surah or juz list. SciencesHome
 * lists the shelf and the categories. FavoritesPage gathers notes, bookmarks, favourite hadith and
 * explained hadith, and each entry opens through a link object.
 */
package com.privaria.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** The library tab; sections by [Nav.library]: 0 Quran, 1 stories, 2 sciences and books, 3 hadith. */
@Composable
fun LibraryScreen() {
    // Holds a (category id, title) pair; empty strings reach BooksHome as null, and back clears
    // the pair so the sections show again.
    var books by rememberSaveable { mutableStateOf<Pair<String, String>?>(null) }
    var favorites by rememberSaveable { mutableStateOf(false) }
    books?.let { (id, t) -> BooksHome(id.ifEmpty { null }, t.ifEmpty { null }) { books = null }; return }
    if (favorites) { FavoritesPage { favorites = false }; return }
    val openBooks: (String, String) -> Unit = { id, t -> books = id to t }
    // A pending hadith search switches to section 3, where HadithHome shows it.
    LaunchedEffect(Nav.hadithQuery) { if (Nav.hadithQuery != null) Nav.library = 3 }
    Column(Modifier.fillMaxSize()) {
        Box(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
            // Tab ids are section numbers written as strings; four columns keep all four tabs in
            // one row.
            TabGrid(listOf(Triple("0", "📖", "القرآن"), Triple("1", "📜", "القصص"), Triple("2", "📚", "الكتب"), Triple("3", "🕌", "الحديث")),
                Nav.library.toString(), 4) { Nav.library = it.toInt() }
        }
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // else covers section 3 and any other value.
            when (Nav.library) {
                0 -> QuranHome { favorites = true }
                1 -> StoriesHome(openBooks)
                2 -> SciencesHome(openBooks)
                else -> HadithHome { favorites = true }
            }
        }
    }
}

/** Section 0: search and jumps, last place and bookmarks, the mushaf settings, the surah or juz list. */
@Composable
fun QuranHome(openFavorites: () -> Unit) {
    val query = rememberSaveable { mutableStateOf("") }
    val byJuz = rememberSaveable { mutableStateOf(false) }
    var hits by remember { mutableStateOf(listOf<Quran.Ayah>()) }
    val q = query.value
    // Each keystroke restarts the effect and cancels the delay, so the search runs on Default only
    // after 300 ms without typing; it also runs again when Quran.ready changes. A blank query
    // clears the hits.
    LaunchedEffect(q, Quran.ready) {
        delay(300)
        hits = if (q.isBlank()) emptyList() else withContext(Dispatchers.Default) { Quran.search(q) }
    }
    Store.version
    // Until Quran is ready, only an ellipsis is shown.
    if (!Quran.ready) { Box(Modifier.fillMaxSize()) { Sub("…", Modifier.padding(16.dp)) }; return }
    val bar = remember { QuranHomeSearchBar(query, byJuz) }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { with(bar) { Content() } }
        // With a query, only jumps and hits are listed, and return@LazyColumn skips the rest of
        // the page.
        if (q.isNotBlank()) {
            // Keys carry a kind prefix so that a jump, a hit and a list row for the same place
            // never share a key: ayah 2:255 gives j2:255 and h2:255.
            items(Quran.jumps(q), key = { "j${it.s}:${it.a}" }) { j -> Choice("↗ " + j.label, false, onClick = OpenJumpAction(j)) }
            if (hits.isNotEmpty()) item { with(HitsHeader(hits)) { Content() } }
            items(hits, key = { "h${it.s}:${it.a}" }) { a ->
                Column(Modifier.fillMaxWidth().clip(L.shape()).background(P.card).clickable(onClick = OpenAyahAction(a)).padding(12.dp)) {
                    // Surah numbers start at 1, so surah 2 sits at index 1.
                    Sub("${Quran.surahs[a.s - 1].name} · ${Quran.digits(a.a)}")
                    Text(a.text, color = P.ink, fontFamily = Fonts.quran, fontSize = 18.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
                }
            }
            return@LazyColumn
        }
        item {
            Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp)) {
                // With no last place, or one that Quran.at cannot resolve, only the favourites
                // tile is shown, and it then takes the whole row.
                Quran.last?.let { (s, a) -> Quran.at(s, a) }?.let { y ->
                    Tile("🔖", "${Quran.surahs[y.s - 1].name} ${Quran.digits(y.a)}", Modifier.weight(1f), onClick = OpenAyahNavAction(y))
                }
                Tile("★", "المفضلة", Modifier.weight(1f), onClick = openFavorites)
            }
        }
        val marks = Quran.bookmarks()
        // Bookmark chips appear only when there are bookmarks.
        if (marks.isNotEmpty()) item {
            Wrap { marks.forEach { (s, a) -> Choice("🔖 ${Quran.surahs[s - 1].name} ${Quran.digits(a)}", false, onClick = FavoriteQuranLink(s, a)) } }
        }
        item { MushafViewCard() }
        item { DailyTadabburCard() }
        item { TafsirSearchPanel() }
        // Shows 30 juz tiles, each opening the first ayah of its juz; otherwise shows one tile per
        // surah with its ayah count.
        if (byJuz.value) items((1..30).toList(), key = { "z$it" }) { j ->
            val y = Quran.firstOfJuz(j)
            Tile(Quran.digits(j), "${Quran.surahs[y.s - 1].name} ${Quran.digits(y.a)}", "", "") { Nav.openQuran(y.s, y.a) }
        } else items(Quran.surahs, key = { "s${it.n}" }) { su ->
            Tile(Quran.digits(su.n), su.name, Quran.digits(su.count), "", OpenSurahAction(su))
        }
    }
}

/** Section 2: all books, my shelf, import, and the sciences (IslamHouse categories). */
@Composable
fun SciencesHome(openBooks: (String, String) -> Unit) {
    val c = LocalContext.current
    Books.version
    // Recomputed only when Books.version changes, not on every recomposition.
    val shelf = remember(Books.version) { Books.shelf(c) }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // An empty id and title open the browser over all books.
        item { SciencesHomeItem({ openBooks("", "") }, shelf) }
        items(sciences, key = { it.id }) { sc -> Tile(sc.icon, sc.name, sc.about, "", OpenBooksAction(openBooks, sc)) }
    }
}

/** Verse notes, Quran bookmarks, favourite hadith and explained hadith; each opens where it stands. */
@Composable
fun FavoritesPage(back: () -> Unit) {
    val c = LocalContext.current
    Store.version
    val notes = VerseNotes.all()
    val marks = Quran.bookmarks()
    val hadith = Hadith.favorites()
    val sharh = Sharh.favorites().toList()
    // Titles come from Sharh.opened, and an id not found there is shown as the id itself.
    val titles = remember(sharh) { Sharh.opened(c).associate { it.id to it.title } }
    // A surah number outside the list is shown as the number itself.
    fun where(s: Int, a: Int) = "${Quran.surahs.getOrNull(s - 1)?.name ?: s} ${Quran.digits(a)}"
    Subpage("المفضلة", back) {
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (notes.isNotEmpty()) item { Title("ملاحظاتي") }
            items(notes) { (s, a, t) -> Tile("📝", where(s, a), t, "", FavoriteNoteQuranLink(s, a)) }
            if (marks.isNotEmpty()) item { FavoritesNotesHeader(notes).Render() }
            items(marks) { (s, a) -> Tile("🔖", where(s, a), "", "", FavoriteQuranLink(s, a)) }
            if (hadith.isNotEmpty()) item { Title("الأحاديث", Modifier.padding(top = 12.dp)) }
            items(hadith) { (b, n) -> Tile("📜", Hadith.info(b)?.title ?: b, "#$n", "", FavoriteHadithLink(b, n)) }
            if (sharh.isNotEmpty()) item { Title("الأحاديث المشروحة", Modifier.padding(top = 12.dp)) }
            items(sharh) { id -> Tile("💡", titles[id] ?: id, "", "", FavoriteSharhLink(id)) }
            // A single star is shown when all four lists are empty.
            if (notes.isEmpty() && marks.isEmpty() && hadith.isEmpty() && sharh.isEmpty()) item { Sub("☆") }
        }
    }
}
