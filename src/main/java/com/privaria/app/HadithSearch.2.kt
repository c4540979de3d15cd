package com.privaria.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun HadithSearchPage(initial: String? = null, back: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val keyboard = LocalSoftwareKeyboardController.current
    var query by rememberSaveable { mutableStateOf(initial ?: "") }
    var where by rememberSaveable { mutableStateOf(0) }
    var busy by remember { mutableStateOf(false) }
    var sharh by remember { mutableStateOf(listOf<HadithSearch.Hit>()) }
    var named by remember { mutableStateOf(listOf<Pair<Hadith.Info, String>>()) }
    var openBook by rememberSaveable { mutableStateOf<String?>(null) }
    var books by remember { mutableStateOf(listOf<HadithSearch.Hit>()) }
    var searched by remember { mutableStateOf(false) }
    var openSharh by rememberSaveable { mutableStateOf<String?>(null) }
    var openAt by rememberSaveable<MutableState<Pair<String, String>?>> { mutableStateOf(null) }
    // Only one full-screen view shows at a time, checked in this order: a commentary, then a
    // hadith at a given number, then a whole book. Each is saveable, so the open view survives
    // recreation while the result lists do not.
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
        // Ignores blank queries and repeat taps while a search is still running.
        if (query.isBlank() || busy) return
        keyboard?.hide()
        busy = true
        searched = true
        // Book-name matches are found at once on the calling thread, so they appear before the
        // slower searches finish.
        named = HadithSearch.books(ctx, query)
        scope.launch {
            // where picks the scope: 0 searches commentary and book text, 1 commentary only, 2
            // book text only.
            sharh = if (where == 2) emptyList() else withContext(Dispatchers.IO) { HadithSearch.sharh(ctx, query) }
            if (where == 1) {
                books = emptyList()
                busy = false
                return@launch
            }
            books = withContext(Dispatchers.IO) { HadithSearch.search(ctx, query) }
            busy = false
        }
    }
    // Runs once, and only when the page opens with a non-blank initial query.
    LaunchedEffect(Unit) { if (!initial.isNullOrBlank()) run() }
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
                // Each section prefixes its keys with its own letter so keys stay distinct across
                // the whole list.
                items(named, key = { "k" + it.first.id }) { entry ->
                    namedRow(entry, { openBook = it }, { openAt = it })
                }
            }
            // Shown only after a finished search in which all three result lists came back empty.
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
                items(books, key = { "b" + it.book + it.number + it.text.length }) { hit ->
                    bookRow(hit) { openAt = it }
                }
            }
        }
    }
}
