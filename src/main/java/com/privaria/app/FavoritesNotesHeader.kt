package com.privaria.app

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class FavoritesNotesHeader(private val notes: List<Triple<Int, Int, String>>) {
    // Header for the Quran bookmarks; spaced from the notes above it when there are any.
    context(_: LazyItemScope)
    /**
     * Top padding is 12dp when notes exist and 0dp when notes is empty.
     */
    @Composable fun Render() = Title("علامات المصحف", Modifier.padding(top = if (notes.isNotEmpty()) 12.dp else 0.dp))
}
