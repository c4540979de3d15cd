/*
 * Draws a search field and a two-way choice as one lazy-list item, writing straight into state
 * that the caller owns. Typing updates query and the choices set byJuz, so whatever reads those
 * states recomposes when they change.
 */
package com.privaria.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class QuranHomeSearchBar(private val query: MutableState<String>, private val byJuz: MutableState<Boolean>) {

    @Composable
    fun LazyItemScope.Content() {
        // Each edit is written to query at once, with nothing trimmed or debounced.
        OutlinedTextField(
            value = query.value,
            onValueChange = { query.value = it },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            placeholder = { Text("بحث") },
        )
        Row(
            modifier = Modifier.padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The two choices get opposite flags from byJuz, and each click sets byJuz to the
            // value that matches that choice.
            Choice("السور", !byJuz.value) { byJuz.value = false }
            Choice("الأجزاء", byJuz.value) { byJuz.value = true }
        }
    }
}
