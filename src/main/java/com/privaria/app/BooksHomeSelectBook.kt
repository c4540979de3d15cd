/*
 * Opens a book for reading when invoked, storing its title and then its id in the two reading
 * states.
 */
package com.privaria.app

import androidx.compose.runtime.MutableState

internal class BooksHomeSelectBook(
    private val book: Books.Book,
    private val readingTitleState: MutableState<String>,
    private val readingState: MutableState<String>
) : Function0<Unit> {
    override fun invoke() {
        setBooksHomeReadingTitle(readingTitleState, book.title)
        setBooksHomeReading(readingState, book.id)
    }
}
