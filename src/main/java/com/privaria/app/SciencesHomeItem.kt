/*
 * Draws a row of two equal-width tiles, followed by a full-width import tile, inside a lazy list
 * item. Clicking either tile calls openAll.
 */
package com.privaria.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * بطاقة مختصرة بمدخلين: (كل الكتب) + (كتبي)، ثم بطاقة «استيراد» تحتهما.
 */
@Composable
internal fun LazyItemScope.SciencesHomeItem(
    openAll: () -> Unit,
    shelf: List<Books.Book>,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Tile(
            "📚",
            "كل الكتب",
            Modifier.weight(1f),
            onClick = { openAll() },
        )
        // The label shows the shelf size; for example, three books give كتبي (3), while an empty
        // shelf gets a fixed label instead.
        val shelfTitle = if (shelf.isEmpty()) "كتبي (فارغة)" else "كتبي (${shelf.size})"
        Tile(
            "📖",
            shelfTitle,
            Modifier.weight(1f),
            onClick = { openAll() },
        )
    }
    // The top padding leaves an 8 dp gap, which matches the spacing between the two tiles.
    ImportPdfTile(Modifier.fillMaxWidth().padding(top = 8.dp))
}
