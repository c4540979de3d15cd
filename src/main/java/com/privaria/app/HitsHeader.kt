/*
 * Renders the heading row that sits above a list of ayah hits, as one lazy-list item.
 */
package com.privaria.app

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class HitsHeader(private val hits: List<Quran.Ayah>) {
    @Composable
    fun LazyItemScope.Content() {
        // A "+" follows the count once it reaches 300: 300 hits shows (300+), while 299 shows
        // (299).
        Title(
            "في الآيات (${hits.size}${if (hits.size >= 300) "+" else ""})",
            Modifier.padding(top = 10.dp)
        )
    }
}
