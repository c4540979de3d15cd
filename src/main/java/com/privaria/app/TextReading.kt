/*
 * Shows a list of reading blocks on the chosen paper colours, with size, colour and font set by
 * each block's kind, and controls to change the text size and paper. The list opens at the
 * position saved under key and writes the position back when the screen leaves. Reading.open
 * counts how many such screens are showing.
 */
package com.privaria.app

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Reading mode for text blocks: the reading paper, text size and line spacing; the place is kept under [key]. */
@Composable
fun TextReading(title: String, key: String, blocks: List<RBlock>, back: () -> Unit) {
    // Read only to recompose this screen when Store.version changes, e.g. after a size or paper
    // change.
    Store.version
    val paper = Reading.paper
    val size = Reading.textSize
    // Read once per key, so scrolling doesn't feed back into the start; the pair is the first
    // item's index and its scroll offset.
    val start = remember(key) { Reading.pos(key) }
    val state = rememberLazyListState(start.first, start.second)
    // Disposal saves the place and undoes the increment, so the count stays balanced even when the
    // key changes while shown.
    DisposableEffect(key) {
        Reading.open++
        onDispose { Reading.open--; Reading.setPos(key, state.firstVisibleItemIndex, state.firstVisibleItemScrollOffset) }
    }
    Subpage(title, back) {
        Column(Modifier.fillMaxSize().background(Color(paper.bg))) {
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(6.dp), Arrangement.spacedBy(6.dp)) {
                // Both steps start from size as read at this composition; any bounds are left to
                // Reading.textSize.
                Choice("A−", false) { Reading.textSize = size - 1 }
                Choice("A+", false) { Reading.textSize = size + 1 }
                ReadingPaperOptions(paper)()
            }
            LazyColumn(Modifier.weight(1f).fillMaxWidth(), state, PaddingValues(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                itemsIndexed(blocks) { _, b ->
                    val fs = when (b.kind) { RKind.HEAD -> size + 4; RKind.QURAN -> size + 3; RKind.SMALL -> size - 4; else -> size }.sp
                    Text(b.text, Modifier.fillMaxWidth(),
                        color = Color(if (b.kind == RKind.SMALL || b.kind == RKind.NOTE) paper.muted else if (b.kind == RKind.HEAD) paper.accent else paper.ink),
                        fontSize = fs, lineHeight = fs * 1.6f * Reading.line,
                        fontFamily = if (b.kind == RKind.QURAN) Fonts.quran else Fonts.naskh,
                        fontWeight = if (b.kind == RKind.HEAD) FontWeight.Bold else null,
                        textAlign = if (b.kind == RKind.QURAN) TextAlign.Center else TextAlign.Start)
                }
            }
        }
    }
}
