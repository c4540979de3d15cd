/*
 * When invoked, this callback passes the ayah's s and a fields to MushafView.open.
 */
package com.privaria.app

internal class OpenAyahAction(private val ayah: Quran.Ayah) : () -> Unit {
    override fun invoke() {
        MushafView.open(ayah.s, ayah.a)
    }
}
