/*
 * Maps a list index to a content type, always returning null.
 */
package com.privaria.app

private class IndexedContentTypeFn(val items: List<Item>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
