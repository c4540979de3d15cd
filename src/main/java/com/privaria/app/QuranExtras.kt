package com.privaria.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Coroutine bodies used by the tafsir card and the tafsir search panel.

internal suspend fun fetchTafsir(ctx: Context, bookId: String, s: Int): Boolean =
    Tafsir.fetch(ctx, bookId, s)

internal suspend fun searchTafsir(ctx: Context, q: String): List<TafsirSearch.Hit> =
    TafsirSearch.run(ctx, q)

internal suspend fun loadTafsir(
    loading: MutableState<Boolean>, ctx: Context,
    bookId: String, s: Int, failed: MutableState<Boolean>
) {
    loading.value = true
    // The fetch runs on the IO dispatcher. A false result sets failed, and loading is cleared only
    // after the fetch returns.
    val ok = withContext(Dispatchers.IO) { fetchTafsir(ctx, bookId, s) }
    failed.value = !ok
    loading.value = false
}
