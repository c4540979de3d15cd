/*
 * Opens a hadith in book; a non-numeric number becomes 0.
 */
package com.privaria.app

class FavoriteHadithLink(private val book: String, private val number: String) : () -> Unit {
    override fun invoke() = Nav.openHadith(book, number.toIntOrNull() ?: 0)
}
