package com.privaria.app.pets

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class CatalogLoader(
    private val catalog: MutableState<List<PetPacks.Available>?>,
    private val status: MutableState<String>,
) {
    suspend fun load() {
        val list = withContext(Dispatchers.IO) { PetPacks.fetchCatalog() }
        catalog.value = list
        // null and empty get separate messages; a non-empty list clears any earlier status to the
        // empty string.
        status.value = when {
            list == null -> "تعذّر الوصول إلى قائمة الحزم أو لم يُتحقق من توقيعها"
            list.isEmpty() -> "لا حزم منشورة بعد"
            else -> ""
        }
    }
}
