package com.privaria.app

import androidx.compose.runtime.MutableState

// أداة: يحدد الكتاب المنزّل المطلوب حذفه.
class HadithHomeRemove(private val b: Hadith.Info, private val removeState: MutableState<Hadith.Info?>) {
    /**
     * Only stores the book in removeState. Nothing is deleted here.
     */
    operator fun invoke() { removeState.value = b }
}
