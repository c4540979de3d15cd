/*
 * When invoked, calls Nav.openQuran with the two integers it holds.
 */
package com.privaria.app

class FavoriteQuranLink(private val s: Int, private val a: Int) : () -> Unit {
    override fun invoke() { Nav.openQuran(s, a) }
}
