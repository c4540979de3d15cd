/*
 * Builds a lazy-list key by passing the index and its item to key.
 */
package com.privaria.app

private class IndexedKeyFn(val key: (Int, Any) -> Any, val items: List<Item>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
