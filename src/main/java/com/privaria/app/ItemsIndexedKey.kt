/*
 * Computes an item key by calling the key function with index and item.
 */
package com.privaria.app

class ItemsIndexedKey(private val key: Any, private val items: Any): Function1<Int, Any> { @Suppress("UNCHECKED_CAST") override fun invoke(index: Int): Any = (key as (Int, Any) -> Any)(index, (items as List<Any>)[index]) }
