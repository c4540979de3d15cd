/*
 * Fetches the pack catalog on the IO dispatcher, passes it to onCatalog, then sends a matching
 * status text to onStatus.
 */
package com.privaria.app.pets

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun searchPacks(
    onCatalog: (List<PetPacks.Available>?) -> Unit,
    onStatus: (String) -> Unit,
) {
    val list = withContext(Dispatchers.IO) { PetPacks.fetchCatalog() }
    onCatalog(list)
    // A null list and an empty list get separate messages, while a non-empty list sends an empty
    // status.
    onStatus(when {
        list == null -> "تعذّر الوصول إلى قائمة الحزم أو لم يُتحقق من توقيعها"
        list.isEmpty() -> "لا حزم منشورة بعد"
        else -> ""
    })
}
