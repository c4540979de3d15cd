package com.privaria.app

import android.content.Context
import android.widget.Toast

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// أداة: ينزّل الكتاب في الخلفية ليعمل بلا إنترنت، ثم يعرض رسالة بالنتيجة.
class HadithHomeDownload(private val ctx: Context, private val b: Hadith.Info) {
    suspend operator fun invoke() {
        // The download runs on Dispatchers.IO, then the Toast runs back on the caller's
        // dispatcher, which must be able to show it.
        val ok = withContext(Dispatchers.IO) { { Hadith.download(ctx, b.id) }() }
        Toast.makeText(ctx, if (ok) "نُزّل «${b.title}»، يعمل الآن بلا إنترنت" else "تعذّر التنزيل، تحقق من الإنترنت", Toast.LENGTH_LONG).show()
    }
}
