/*
 * When invoked, this callback passes the ayah's s and a fields to Nav.openQuran.
 */
package com.privaria.app

internal class OpenAyahNavAction(private val ayah: Quran.Ayah) : () -> Unit {
    override fun invoke() {
        Nav.openQuran(ayah.s, ayah.a)
    }
}
