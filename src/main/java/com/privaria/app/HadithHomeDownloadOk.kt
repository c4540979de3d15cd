package com.privaria.app

import android.content.Context

// أداة: تحميل الكتاب داخل Dispatchers.IO.
class HadithHomeDownloadOk(private val ctx: Context, private val b: Hadith.Info) {
    /**
     * Runs on the calling thread, so callers must switch to Dispatchers.IO first.
     */
    operator fun invoke(): Boolean {
        return Hadith.download(ctx, b.id)
    }
}
