/*
 * Draws the header of the category browser: a title row with a refresh action and, below it when
 * not at the top level, a back choice. Refresh clears the book cache and bumps the shared refresh
 * tick. Back removes the last entry from both path and titles, moving up one level.
 */
package com.privaria.app

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class BooksHomeHeader(
    private val pathState: MutableState<List<String>>,
    private val titlesState: MutableState<List<String>>,
    private val currentTitle: String?,
    private val context: Context,
    private val refreshTickState: MutableState<Int>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Row(
            Modifier.padding(top = 6.dp),
            Arrangement.Start,
            Alignment.CenterVertically
        ) {
            // Shows the current category title when one is given, otherwise a general heading; the
            // weight lets the title take the spare width beside the refresh text.
            Title(
                if (currentTitle != null) "أقسام «$currentTitle»" else "التصنيفات",
                Modifier.weight(1f)
            )
            val accent = P.accent
            val sp = 13.sp
            val look = L
            Text(
                "⟳ تحديث",
                Modifier.clip(look.shape(8.dp)).clickable {
                    Books.clearCache(context)
                    // Bumping the tick makes it positive, so booksHomeCategories then calls
                    // Books.categories with its refresh flag set.
                    setBooksHomeRefreshTick(refreshTickState, booksHomeRefreshTick(refreshTickState) + 1)
                }.padding(8.dp),
                color = accent,
                fontSize = sp
            )
        }
        // True only when the path is empty, so the back choice is left out at the top level.
        if (booksHomePath(pathState).isNotEmpty().not()) {
            return
        }
        Choice("‹ رجوع", false) {
            // Dropping one entry from each list keeps path and titles the same length; each press
            // goes up exactly one level.
            setBooksHomePath(pathState, booksHomePath(pathState).dropLast(1))
            setBooksHomeTitles(titlesState, booksHomeTitles(titlesState).dropLast(1))
        }
    }
}
