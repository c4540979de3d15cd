/*
 * Shows the Quran full screen in two readers. QuranReading restores a saved position for its
 * starting ayah, then keeps a lazy list (continuous scroll) and a horizontal pager (one page per
 * screen) in step. Reading.pages switches between them, and both report their position for saving
 * and count pages passed going forward as read. While open, it takes over the window: it hides the
 * system bars, keeps the screen on and applies Reading.bright. WirdReader pages only through
 * today's wird range of the khatma and ends on a check page that closes it. Both readers show
 * nothing until Quran.ready.
 */
package com.privaria.app

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Slider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import kotlinx.coroutines.delay

/** Nav.reading: the Quran full screen on the reading paper, from an ayah or from where this reading stopped. */
@Composable
fun QuranReading(s: Int, a: Int, close: () -> Unit) {
    // Called before the ready check, so it runs on every composition, even while the text is still
    // loading.
    QuietWhileReading()
    if (!Quran.ready) return
    // Read only so that a Store change recomposes this screen.
    Store.version
    BackHandler(onBack = close)
    val ctx = LocalContext.current
    val view = LocalView.current
    // The saved-position key belongs to the starting ayah, so opening from surah 2 ayah 255 saves
    // under "quran_2_255", apart from other starting points.
    val key = "quran_${s}_$a"
    // A saved (0, 0) counts as nothing saved. Then the start is the ayah's page as a 0-based
    // index: page 50 gives index 49 with offset 0, and an unknown ayah gives index 0. remember
    // fixes this value for the screen's lifetime.
    val first = remember { Reading.pos(key).takeIf { it != 0 to 0 } ?: (((Quran.at(s, a)?.page ?: 1) - 1) to 0) }
    val list = rememberLazyListState(first.first, first.second)
    // List and pager start at the same page index, so switching modes does not jump.
    val pager = rememberPagerState(first.first) { Data.PAGES }
    val paper = Reading.paper
    val ink = Color(paper.ink)
    var bar by remember { mutableStateOf(false) }
    var auto by remember { mutableStateOf(false) }
    // Counts this reader as open; ReadingOpenDispose supplies the matching cleanup.
    DisposableEffect(Unit) { Reading.open++; ReadingOpenDispose() }
    // Keyed on Reading.bright, so each slider change disposes and reruns this effect, reapplying
    // the bars, keep-on and brightness. A negative value leaves the window brightness untouched.
    DisposableEffect(Reading.bright) {
        val window = (ctx as? Activity)?.window
        val ctl = window?.let { WindowCompat.getInsetsController(it, view) }
        ctl?.hide(WindowInsetsCompat.Type.systemBars())
        view.keepScreenOn = true
        if (Reading.bright >= 0f) window?.let { it.attributes = it.attributes.apply { screenBrightness = Reading.bright } }
        ReadingScreenRestore(ctl, view, window)
    }
    // Restarts when the mode flips. It first moves the newly shown view to the page the other view
    // was on, then streams the position to ReadingPosCollector. In page mode the offset is always
    // 0.
    LaunchedEffect(Reading.pages) {
        if (Reading.pages) { if (pager.currentPage != list.firstVisibleItemIndex) pager.scrollToPage(list.firstVisibleItemIndex) }
        else if (list.firstVisibleItemIndex != pager.currentPage) list.scrollToItem(pager.currentPage)
        snapshotFlow { if (Reading.pages) pager.currentPage to 0 else list.firstVisibleItemIndex to list.firstVisibleItemScrollOffset }
            .collect(ReadingPosCollector<Unit>(key))
    }
    LaunchedEffect(Reading.pages) {
        // -1 means nothing has been seen yet, so the first emitted index only sets the start and
        // counts nothing.
        var last = -1
        // Each page turned or scrolled past forward counts as read.
        snapshotFlow { if (Reading.pages) pager.currentPage else list.firstVisibleItemIndex }.collect { i ->
            if (last in 0 until i) (last until i).forEach { readPage(ctx, it + 1) }
            last = i
        }
    }
    // Auto-scroll runs only in list mode, moving Reading.speed × 0.6 pixels about every 16 ms. For
    // example, speed 2 moves 1.2 px per tick, near 75 px a second. Changing auto, speed or mode
    // cancels and restarts the loop.
    LaunchedEffect(auto, Reading.speed, Reading.pages) { while (auto && !Reading.pages) { list.scrollBy(Reading.speed * 0.6f); delay(16) } }
    // Tapping anywhere on the text toggles the control bar.
    Box(Modifier.fillMaxSize().background(Color(paper.bg)).clickable { bar = !bar }) {
        val size = Reading.quranSize.toFloat()
        if (Reading.pages) HorizontalPager(pager, Modifier.fillMaxSize()) { i ->
            Box(Modifier.fillMaxSize().then(if (Reading.fitPage) Modifier else Modifier.verticalScroll(rememberScrollState())).padding(20.dp)) {
                PageText(i + 1, ink, size, Reading.line, Reading.fitPage)
            }
        } else LazyColumn(Modifier.fillMaxSize(), list, PaddingValues(20.dp)) { items(Data.PAGES) { i -> PageText(i + 1, ink, size, Reading.line) } }
        if (bar) Column(Modifier.fillMaxWidth().background(P.surface).padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                GText("✕", Modifier.clip(L.shape()).clickable(onClick = close).padding(10.dp), color = P.ink, fontSize = 18.sp)
                Spacer(Modifier.weight(1f))
                // The play button appears only in list mode, matching the auto-scroll loop's
                // condition.
                if (!Reading.pages) Choice(if (auto) "⏸" else "▶", auto) { auto = !auto }
                Choice("📄", Reading.pages) { Reading.pages = !Reading.pages }
            }
            Row(Modifier.horizontalScroll(rememberScrollState())) { ReadingPaperOptions(paper)() }
            // The font size is stored as a whole number between 14 and 48.
            Slider(Reading.quranSize.toFloat(), { Reading.quranSize = it.toInt() }, valueRange = 14f..48f)
            // A negative (unset) brightness shows as 0. Any move stores at least 0.01, so once
            // touched it cannot return to unset from here.
            Slider(Reading.bright.coerceAtLeast(0f), { Reading.bright = it.coerceAtLeast(0.01f) })
            Wrap { ReadingSpeedChoices(Reading.speed)() }
        }
    }
}

/** Nav.wird: only today's wird pages of the khatma, on black; every page turned counts. */
@Composable
fun WirdReader(close: () -> Unit) {
    QuietWhileReading()
    if (!Quran.ready) return
    BackHandler(onBack = close)
    val ctx = LocalContext.current
    // Computed once per entry. With khatmaPage 100, 3 pages read today and a wird of 5, from is
    // 100 - 3 + 1 = 98 and to is 100 - 3 + 5 = 102, both clamped to 1..Data.PAGES.
    val (from, to) = remember {
        val page = Data.khatmaPage; val read = Data.pagesToday()
        (page - read + 1).coerceIn(1, Data.PAGES) to (page - read + Data.wirdToday()).coerceIn(1, Data.PAGES)
    }
    // Never below 1, even if clamping makes to smaller than from.
    val n = (to - from + 1).coerceAtLeast(1)
    // One extra page after the n wird pages holds the check mark. The start index points at the
    // page after khatmaPage: in the example, 100 + 1 - 98 = 3, which is page 101.
    val pager = rememberPagerState((Data.khatmaPage + 1 - from).coerceIn(0, n - 1)) { n + 1 }
    DisposableEffect(Unit) { Reading.open++; ReadingOpenDispose() }
    LaunchedEffect(Unit) {
        var last = pager.currentPage
        // Only forward moves count. Going from index 3 to 5 marks pages 101 and 102 as read, and
        // turning onto the check page marks the last wird page. Unlike the list reader, the first
        // index is the start rather than -1.
        snapshotFlow { pager.currentPage }.collect { i ->
            if (i > last) (last until i).forEach { readPage(ctx, from + it) }
            last = i
        }
    }
    // Always the night paper's ink on black, whatever Reading.paper is.
    val ink = Color(Reading.Paper.NIGHT.ink)
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        HorizontalPager(pager, Modifier.fillMaxSize()) { i ->
            if (i < n) Box(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp)) {
                PageText(from + i, ink, Quran.fontSize.toFloat())
            } else Box(Modifier.fillMaxSize(), Alignment.Center) {
                GText("✓", Modifier.clip(L.shape()).clickable(onClick = close).padding(24.dp), color = ink, fontSize = 48.sp)
            }
        }
        GText("✕", Modifier.align(Alignment.TopStart).clip(L.shape()).clickable(onClick = close).padding(12.dp), color = ink, fontSize = 18.sp)
    }
}
