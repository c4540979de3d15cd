/*
 * Shows a section title with the number of hits in sharhState, and reading the list's size during
 * composition updates the count whenever a new list is assigned.
 */
package com.privaria.app

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class SharhCountTitle(private val sharhState: MutableState<List<HadithSearch.Hit>>) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Title("في موسوعة الأحاديث المشروحة (${sharhState.value.size})", Modifier.padding(top = 8.dp))
    }
}
