/*
 * Draws the hadith section as a search page, the explained-hadith page or the book list, and shows
 * a single book in HadithReader. Book state comes from Hadith; downloads, updates and removals
 * start from the list, and a removal passes through the remove state and a dialog before
 * Hadith.delete runs. The reader loads its book off the main thread, opens at a query match or at
 * a start index, and records progress for a hadith that stays at the top for 15 seconds.
 */
package com.privaria.app

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Section 3 of the library: the hadith books (open, download, update, remove), search, explained hadith, favourites. */
@Composable
fun HadithHome(openFavorites: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope { Dispatchers.Main }
    var page by rememberSaveable { mutableStateOf("") }
    // A pending Nav.hadithQuery takes precedence over the local page; closing that search clears
    // the query and leaves page unchanged.
    Nav.hadithQuery?.let { q -> HadithSearchPage(q) { Nav.hadithQuery = null }; return }
    when (page) {
        "search" -> { HadithSearchPage(null) { page = "" }; return }
        "sharh" -> { SharhHome { page = "" }; return }
    }
    // Holds the book waiting for delete confirmation; null means no dialog is shown.
    val remove = remember { mutableStateOf<Hadith.Info?>(null) }
    Hadith.version
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp)) {
                Tile("🔎", "بحث", Modifier.weight(1f)) { page = "search" }
                Tile("💡", "الأحاديث المشروحة", Modifier.weight(1f)) { page = "sharh" }
                Tile("★", "المفضلة", Modifier.weight(1f), onClick = openFavorites)
            }
        }
        items(Hadith.books, key = { it.id }) { b ->
            Hadith.version
            val have = Hadith.available(ctx, b.id)
            // Availability is checked again at tap time instead of reusing the value in have.
            Panel(Modifier.clickable { HadithHomeClick(Hadith.available(ctx, b.id), b, scope, ctx)() }, pad = 12.dp) {
                Text(b.title, color = P.ink, fontSize = 16.sp)
                Sub(b.author + if (!have) " · ⬇ ${b.mb} MB" else "")
                // Only the row of the book being downloaded shows the bar, and it reads progress
                // through a lambda.
                if (Hadith.downloading == b.id) LinearProgressIndicator({ Hadith.progress }, Modifier.fillMaxWidth().padding(top = 6.dp))
                // Update and remove appear only for a downloaded book that has a path.
                if (have && b.path != null) Row(Modifier.padding(top = 6.dp), Arrangement.spacedBy(8.dp)) {
                    // The tap is ignored while any book is downloading.
                    Choice("⟳ تحديث", false) { if (Hadith.downloading == null) scope.launch { HadithHomeUpdate(ctx, b)() } }
                    Choice("🗑 حذف", false) { HadithHomeRemove(b, remove)() }
                }
            }
        }
    }
    remove.value?.let { b ->
        AlertDialog(onDismissRequest = { remove.value = null },
            confirmButton = { TextButton({ Hadith.delete(ctx, b.id); remove.value = null }) { Text("حذف") } },
            dismissButton = { TextButton({ remove.value = null }) { Text("إلغاء") } },
            text = { Text("حذف «${b.title}»؟") })
    }
}

/** A hadith book from [start] (index), or at the hadith numbered [query]; favourites, copy, share, its explanation. */
@Composable
fun HadithReader(book: String, start: Int, onBack: () -> Unit, query: String? = null) {
    QuietWhileReading()
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope { Dispatchers.Main }
    // Keyed by book, so switching books resets this to null until the new load finishes on IO.
    var b by remember(book) { mutableStateOf<Hadith.Book?>(null) }
    LaunchedEffect(book) { b = withContext(Dispatchers.IO) { Hadith.load(ctx, book) } }
    Store.version
    Subpage(Hadith.info(book)?.title ?: book, onBack) {
        val bk = b ?: return@Subpage Box(Modifier.fillMaxSize(), Alignment.Center) { Sub("…") }
        // Opens at the hadith whose number equals query, otherwise at start: a query that matches
        // index 11 gives 11, and no match gives start. Because it is remembered, the index stays
        // fixed for this book and query.
        val at = remember(bk, query) { bk.items.indexOfFirst { it.number == query }.takeIf { it >= 0 } ?: start }
        val state = rememberLazyListState(at)
        // Each scroll that changes the top item restarts this effect and cancels the wait, so a
        // hadith is recorded under the key book:number only after it stays on top for 15 seconds.
        LaunchedEffect(state.firstVisibleItemIndex) {
            delay(15_000)
            bk.items.getOrNull(state.firstVisibleItemIndex)?.let { Progress.record(Progress.Kind.HADITH, "$book:${it.number}") }
        }
        LazyColumn(Modifier.fillMaxSize(), state, PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            itemsIndexed(bk.items) { i, h ->
                if (h.chapter.isNotEmpty() && bk.items.getOrNull(i - 1)?.chapter != h.chapter)
                    bk.chapters[h.chapter]?.let { Title(it, Modifier.padding(top = 8.dp)) }
                val fav = Hadith.isFavorite(book, h.number)
                ShareBox(bk.info.title, "${h.text}\n\n[${bk.info.title}: ${h.number}]") {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Sub("#" + h.number)
                        Spacer(Modifier.weight(1f))
                        Text("💡", Modifier.clickable {
                            scope.launch {
                                // The lookup runs on IO; a found id goes to Nav.sharh, and
                                // otherwise a short toast says there is none.
                                val id = withContext(Dispatchers.IO) { HadithSearch.findSharh(ctx, h.text) }
                                if (id != null) Nav.sharh = id else Toast.makeText(ctx, "لا شرح له في الموسوعة", Toast.LENGTH_SHORT).show()
                            }
                        }.padding(horizontal = 8.dp), fontSize = 18.sp)
                        Text(if (fav) "★" else "☆", Modifier.clickable { Hadith.toggleFavorite(book, h.number) }.padding(horizontal = 8.dp),
                            color = if (fav) P.gold else P.muted, fontSize = 20.sp)
                    }
                    SBox(RKind.BODY, h.text, mark = false)
                }
            }
        }
    }
}
