/*
 * When invoked, passes its two stored integers to Nav.openQuran.
 */
package com.privaria.app

class FavoriteNoteQuranLink(private val s: Int, private val a: Int) : () -> Unit {
    override fun invoke() { Nav.openQuran(s, a) }
}
