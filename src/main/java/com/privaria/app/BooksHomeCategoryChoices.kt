/*
 * Shows each given category as a choice; picking one descends a level by appending its id to the
 * path and its title to the titles.
 */
package com.privaria.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class BooksHomeCategoryChoices(
    private val categories: List<Books.Category>,
    private val pathState: MutableState<List<String>>,
    private val titlesState: MutableState<List<String>>
) {
    @Composable
    operator fun invoke() {
        for (c in categories) {
            Choice(c.title, false) { addCategory(c, pathState, titlesState) }
        }
    }

    private fun addCategory(
        c: Books.Category,
        pathState: MutableState<List<String>>,
        titlesState: MutableState<List<String>>
    ) {
        // Path and titles grow by one together so the back action can drop their last entries in
        // step.
        setBooksHomePath(pathState, booksHomePath(pathState) + c.id)
        setBooksHomeTitles(titlesState, booksHomeTitles(titlesState) + c.title)
    }
}
