/*
 * Shows one explained hadith, and lets the user browse categories of them page by page and open
 * one. SharhOpen loads the hadith off the main thread and shows a loading or failure line until it
 * arrives. It records progress only after the page has stayed open for a minute. SharhHome keeps
 * the chosen category and the open hadith in saveable state, and rebuilds the list, page counters
 * and loading flag on each category change; its more() loads the first page and also serves the
 * button for later ones.
 */
package com.privaria.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** One explained hadith (hadeethenc): text, grade, explanation, benefits, word meanings; favourite. */
@Composable
fun SharhOpen(id: String, back: () -> Unit) {
    QuietWhileReading()
    val ctx = LocalContext.current
    // Keyed on id, so opening another hadith starts from null instead of briefly showing the
    // previous one.
    var h by remember(id) { mutableStateOf<Sharh.Hadith?>(null) }
    var failed by remember(id) { mutableStateOf(false) }
    // The minute's delay runs inside the effect, so leaving the page or changing id cancels it and
    // no progress is recorded; a null result sets failed and skips recording.
    LaunchedEffect(id) {
        h = withContext(Dispatchers.IO) { Sharh.hadith(ctx, id) }
        failed = h == null
        if (h != null) { delay(60_000); Progress.record(Progress.Kind.SHARH, id) }
    }
    // Read only so this composable is read again when Store.version changes, letting the star
    // below follow Sharh.toggleFavorite.
    Store.version
    Subpage(h?.title ?: "", back) {
        // Until h is set, the page shows a centred line: the load-failure text once failed is
        // true, otherwise an ellipsis.
        val x = h ?: return@Subpage Box(Modifier.fillMaxSize(), Alignment.Center) { Sub(if (failed) "تعذّر التحميل، تحقق من الإنترنت" else "…") }
        val fav = Sharh.isFavorite(id)
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item {
                ShareBox(x.title, "${x.text}\n\n${x.attribution}") {
                    SBox(RKind.BODY, x.text, mark = false)
                    // Blank parts are dropped before joining, so an empty grade gives just the
                    // attribution with no dangling " · ".
                    Sub(listOf(x.attribution, x.grade).filter { it.isNotBlank() }.joinToString(" · "))
                }
            }
            item { Choice(if (fav) "★" else "☆", fav) { Sharh.toggleFavorite(id) } }
            item { Title("الشرح") }
            item { SBox(RKind.BODY, x.explanation) }
            // Benefits and word meanings get their headings only when they have entries; each word
            // entry is a pair shown as "word: meaning".
            if (x.hints.isNotEmpty()) {
                item { Title("من فوائد الحديث") }
                items(x.hints) { SBox(RKind.NOTE, "• $it") }
            }
            if (x.words.isNotEmpty()) {
                item { Title("معاني الكلمات") }
                items(x.words) { (w, m) -> SBox(RKind.NOTE, "$w: $m") }
            }
            if (x.reference.isNotBlank()) item { Sub(x.reference) }
        }
    }
}

/** Explained hadith: categories by parent, then a category's list page by page. */
@Composable
fun SharhHome(back: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var cat by rememberSaveable { mutableStateOf<String?>(null) }
    var open by rememberSaveable { mutableStateOf<String?>(null) }
    val cats = remember { mutableStateOf(listOf<Sharh.Category>()) }
    LaunchedEffect(Unit) { cats.value = withContext(Dispatchers.IO) { Sharh.categories(ctx) } }
    val list = remember(cat) { mutableStateListOf<Sharh.Brief>() }
    var page by remember(cat) { mutableIntStateOf(0) }
    // remember(cat) resets these on each category change to an empty list, page 0 and last 1; last
    // 1 lets the first more() pass the page >= last check.
    var last by remember(cat) { mutableIntStateOf(1) }
    var loading by remember(cat) { mutableStateOf(false) }
    fun more() {
        val c = cat ?: return
        // loading blocks a second request while one runs; page >= last stops after the final page.
        // A failed fetch sets last = page, e.g. pages 1–2 loaded, page 3 fails, last becomes 2 and
        // the button disappears.
        if (loading || page >= last) return
        loading = true
        scope.launch {
            val p = withContext(Dispatchers.IO) { Sharh.list(ctx, c, page + 1) }
            if (p != null) { list.addAll(p.items); page = p.page; last = p.last } else last = page
            loading = false
        }
    }
    // Loads the first page of each newly chosen category; at the root cat is null and more()
    // returns at once.
    LaunchedEffect(cat) { more() }
    // An open hadith replaces the whole home screen; its back clears open and returns here with
    // the category still chosen.
    open?.let { SharhOpen(it) { open = null }; return }
    val here = cats.value.firstOrNull { it.id == cat }
    // Back climbs to the parent category, and only at the root (cat null) does it leave through
    // back().
    Subpage(here?.title ?: "الأحاديث المشروحة", { if (cat != null) cat = here?.parent else back() }) {
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Subcategories of the current one come first; the "c" and "h" key prefixes keep a
            // category and a hadith with the same id from clashing.
            items(cats.value.filter { it.parent == cat }, key = { "c" + it.id }) { k ->
                Tile("📂", k.title, Quran.digits(k.count), "") { cat = k.id }
            }
            items(list, key = { "h" + it.id }) { b ->
                Text(b.title, Modifier.fillMaxWidth().clip(L.shape()).background(P.card).clickable { open = b.id }.padding(12.dp),
                    color = P.ink, fontSize = 15.sp)
            }
            // While a page loads, a progress bar takes the button's place; the button shows only
            // inside a category with pages left.
            if (loading) item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
            else if (cat != null && page < last) item { Action("المزيد", Modifier.fillMaxWidth(), primary = false) { more() } }
        }
    }
}
