/*
 * Loads the Quran data by calling Quran.load with the stored context.
 */
package com.privaria.app

import android.content.Context

class DailyWordsLoad(private val ctx: Context) {
    suspend fun run() {
        Quran.load(ctx)
    }
}
