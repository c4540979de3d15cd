package com.privaria.app

import android.content.Context

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// أداة: ضغطة على شريحة الكتاب — المنزّل يُفتح للقراءة، وغيره يُنزَّل إن لم يكن تنزيل آخر جارياً.
class HadithHomeClick(private val have: Boolean, private val b: Hadith.Info, private val scope: kotlinx.coroutines.CoroutineScope, private val ctx: Context) {
    operator fun invoke() {
        // Downloaded books open via Nav.openHadith(id, 0). Others start downloading only while
        // Hadith.downloading is null.
        if (have) Nav.openHadith(b.id, 0) else if (Hadith.downloading == null) scope.launch { HadithHomeDownload(ctx, b)() }
    }
}
