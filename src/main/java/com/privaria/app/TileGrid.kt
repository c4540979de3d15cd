/*
 * Lays a list out in rows of a fixed column count and shows only the first cols×rows entries until
 * a toggle below the grid expands the rest. The caller draws each entry through the tile lambda,
 * which receives a Modifier carrying that cell's equal width share and full row height. The
 * expanded flag is held with rememberSaveable, so it is kept across recreation. PictureTile is a
 * tile built to take that Modifier: a square picture slot with lock and check badges, and a
 * one-line name under it.
 */
package com.privaria.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Grid of tiles. `cols`×`rows` is the preview size; the remainder sits
 * behind a "عرض الكل" toggle below the grid.
 */
@Composable
fun <T> TileGrid(
    items: List<T>,
    cols: Int = 3,
    rows: Int = 2,
    startOpen: Boolean = false,
    noun: String = "",
    tile: @Composable (T, Modifier) -> Unit,
) {
    // startOpen shows the whole list from the start.
    var showAll by rememberSaveable { mutableStateOf(startOpen) }
    // Largest number of entries visible while collapsed; with the defaults 3×2 that is 6.
    val preview = cols * rows
    // With 8 items and a preview of 6, the collapsed grid shows the first 6; with 6 or fewer items
    // the whole list shows and no toggle is drawn.
    val shown = if (showAll || items.size <= preview) items else items.take(preview)

    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        // chunked needs a positive cols. Eight expanded items with cols 3 give rows of 3, 3 and 2.
        shown.chunked(cols).forEach { row ->
            Row(
                Modifier.fillMaxWidth().height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // weight(1f) splits the row width evenly. fillMaxHeight, together with the row's
                // IntrinsicSize.Min height, stretches every tile to the height of the tallest one
                // in that row.
                row.forEach { item -> tile(item, Modifier.weight(1f).fillMaxHeight()) }
                // Pad a short final row so cells keep their width
                // even when the last row isn't filled.
                repeat(cols - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }

        // This tests the full list rather than shown, so the toggle stays visible after expanding
        // and the user can collapse again.
        if (items.size > preview) {
            val shape = L.shape(12.dp)
            Box(
                Modifier
                    .fillMaxWidth()
                    .clip(shape)
                    .border(1.dp, P.line, shape)
                    .clickable { showAll = !showAll }
                    .padding(vertical = 11.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The count is labelled with the caller's noun, or الكل when none is given.
                val what = if (noun.isEmpty()) "الكل" else "كل $noun"
                // The count is items.size, the whole list, not the hidden remainder: 8 items give
                // 8, not 2.
                GText(
                    if (showAll) "إظهار أقل ▴" else "عرض $what (${Quran.digits(items.size)}) ▾",
                    fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = P.accent,
                )
            }
        }
    }
}

/** A square picture tile, dimmed and marked with a lock and its level
 *  while not open; a check mark shows while it is on. */
@Composable
fun PictureTile(
    name: String,
    on: Boolean,
    open: Boolean,
    level: Int,
    modifier: Modifier,
    onClick: () -> Unit,
    picture: @Composable (Modifier) -> Unit,
) {
    val shape = L.shape(14.dp)
    // Clipping comes before background and clickable, so the fill and the ripple follow the
    // rounded shape. Padding comes last, so the whole tile, padding included, takes the click.
    Column(
        modifier
            .clip(shape)
            .background(if (on) P.accent.copy(alpha = 0.12f) else P.card)
            .border(if (on) 2.dp else 1.dp, if (on) P.accent else P.line, shape)
            .clickable(onClick = onClick)
            .padding(8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // aspectRatio(1f) keeps the picture slot square at the tile's width, whatever the picture
        // is.
        Box(Modifier.fillMaxWidth().aspectRatio(1f), contentAlignment = Alignment.TopStart) {
            // Dimmed while locked.
            picture(Modifier.fillMaxSize().alpha(if (open) 1f else 0.32f))
            // The lock badge sits top-start and shows the level that opens the tile.
            if (!open) {
                Box(
                    Modifier.align(Alignment.TopStart).clip(L.shape(8.dp))
                        .background(P.bg.copy(alpha = 0.85f))
                        .padding(horizontal = 6.dp, vertical = 2.dp)
                ) { GText("🔒 ${Quran.digits(level)}", fontSize = 11.sp, fontWeight = FontWeight.SemiBold, color = P.ink) }
            }
            // The check badge sits top-end, so a tile that is on but not open shows both badges
            // without overlap.
            if (on) {
                Box(
                    Modifier.align(Alignment.TopEnd).clip(L.shape(8.dp)).background(P.accent)
                        .padding(horizontal = 6.dp, vertical = 1.dp)
                ) { GText("✓", fontSize = 12.sp, fontWeight = FontWeight.Bold, color = P.onAccent) }
            }
        }
        // One line with an ellipsis keeps long names from wrapping, which would otherwise make
        // that row taller.
        GText(
            name,
            Modifier.fillMaxWidth().padding(top = 6.dp),
            fontSize = 13.sp,
            fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal,
            color = if (open) P.ink else P.muted,
            textAlign = TextAlign.Center,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
    }
}
