package com.privaria.app

// No content type; the item is still read so a bad index fails here.
class ItemsIndexedContentType(private val items: Any): Function1<Int, Any?> { override fun invoke(index: Int): Any? { (items as List<*>)[index]; return null } }
