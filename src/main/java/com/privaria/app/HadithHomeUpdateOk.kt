package com.privaria.app

import android.content.Context

// أداة: تنزيل الكتاب في النسخة الجديدة داخل IO.
class HadithHomeUpdateOk(private val ctx: Context, private val b: Hadith.Info) {
    /**
     * Runs on the calling thread, so callers must switch to Dispatchers.IO first.
     */
    operator fun invoke(): Boolean {
        return Hadith.download(ctx, b.id)
    }
}
