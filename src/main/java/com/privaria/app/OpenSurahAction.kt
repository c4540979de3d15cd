/*
 * When invoked, this callback opens MushafView at the surah's n field, passing 1 as the second
 * argument.
 */
package com.privaria.app

internal class OpenSurahAction(private val surah: Quran.Surah) : () -> Unit {
    override fun invoke() {
        MushafView.open(surah.n, 1)
    }
}
