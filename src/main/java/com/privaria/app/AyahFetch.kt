/*
 * Sets loading, runs Tafsir.fetch for sel and the current ayah's s on the IO dispatcher, then sets
 * failed to the inverse of its result and clears loading.
 */
package com.privaria.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AyahFetch(private val loading: MutableState<Boolean>, private val ctx: Context, private val sel: String, private val a: MutableState<Quran.Ayah>, private val failed: MutableState<Boolean>) {
    suspend fun run() {
        loading.value = true
        val ok = withContext(Dispatchers.IO) { Tafsir.fetch(ctx, sel, a.value.s) }
        failed.value = !ok
        loading.value = false
    }
}
