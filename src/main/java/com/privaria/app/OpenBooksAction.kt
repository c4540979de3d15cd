/*
 * Callback that passes the science's id, then its name, to openBooks.
 */
package com.privaria.app

internal class OpenBooksAction(
    private val openBooks: (String, String) -> Unit,
    private val sc: Science,
) : () -> Unit {
    override fun invoke() {
        openBooks(sc.id, sc.name)
    }
}
