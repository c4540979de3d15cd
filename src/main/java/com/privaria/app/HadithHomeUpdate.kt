package com.privaria.app

import android.content.Context
import android.widget.Toast

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// أداة: تحديث كتاب قديم: يُحذف القديم أولاً ثم يُنزَّل من جديد، وتُعرض رسالة بالنتيجة.
class HadithHomeUpdate(private val ctx: Context, private val b: Hadith.Info) {
    suspend operator fun invoke() {
        // Deletion runs first, on the caller's thread. A failed download afterwards doesn't undo
        // it.
        Hadith.delete(ctx, b.id)
        val ok = withContext(Dispatchers.IO) { { Hadith.download(ctx, b.id) }() }
        Toast.makeText(ctx, if (ok) "حُدّث «${b.title}»" else "تعذّر التحديث، تحقق من الإنترنت", Toast.LENGTH_LONG).show()
    }
}
