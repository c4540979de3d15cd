/*
 * When invoked, this callback passes the jump's s and a fields to Nav.openQuran.
 */
package com.privaria.app

internal class OpenJumpAction(private val jump: Quran.Jump) : () -> Unit {
    override fun invoke() {
        Nav.openQuran(jump.s, jump.a)
    }
}
