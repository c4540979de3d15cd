/*
 * Suspend callable that loads the Quran data through Quran.load with the context captured at
 * construction.
 */
package com.privaria.app

import android.content.Context
import kotlinx.coroutines.CoroutineScope

internal class QuranLoader(
    private val context: Context,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        Quran.load(context)
    }
}
