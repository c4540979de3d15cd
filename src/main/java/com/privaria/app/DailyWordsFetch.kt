package com.privaria.app

import android.content.Context

class DailyWordsFetch(private val ctx: Context) {
    suspend fun load(): Pair<Sharh.Brief?, Pair<Hadith.Info, Hadith.Item>?> {
        // An exception from either call gives a null brief.
        val brief = runCatching { HadithSearch.sharhIndex(ctx); HadithSearch.ofTheDay(ctx) }.getOrNull()
        // Falls back to the plain hadith of the day when no explained one is available.
        val fallback = if (brief == null) runCatching { Hadith.ofTheDay(ctx) }.getOrNull() else null
        // At most one of the pair is non-null, and both are null when both lookups fail.
        return brief to fallback
    }
}
