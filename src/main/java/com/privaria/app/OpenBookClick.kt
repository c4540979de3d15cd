package com.privaria.app

import androidx.compose.runtime.MutableState

/** Opens the book at the found section, or the book itself when there is no section. */
internal class OpenBookClick(private val section: String?, private val book: Hadith.Info, private val openAtState: MutableState<Pair<String, String>?>, private val openBookState: MutableState<String?>) : () -> Unit {
    /**
     * Each click writes only one of the two states; the other keeps its previous value.
     */
    override operator fun invoke() {
        if (section != null) {
            openAtState.value = book.id to section
        } else {
            openBookState.value = book.id
        }
    }
}
