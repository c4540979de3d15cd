/*
 * Forwards the given Android context to Quran.load and does nothing else.
 */
package com.privaria.app

import android.content.Context

fun loadTajweedQuran(context: Context) {
    Quran.load(context)
}
