/*
 * Deletes one book by its id when invoked, serving as a no-argument callback.
 */
package com.privaria.app

import android.content.Context

internal class BooksHomeDeleteBook(private val context: Context, private val book: Books.Book) : Function0<Unit> {
    override fun invoke() {
        Books.delete(context, book.id)
    }
}
