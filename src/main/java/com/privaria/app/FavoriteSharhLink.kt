/*
 * When invoked, assigns the stored id to Nav.sharh.
 */
package com.privaria.app

class FavoriteSharhLink(private val id: String) : () -> Unit {
    override fun invoke() { Nav.sharh = id }
}
