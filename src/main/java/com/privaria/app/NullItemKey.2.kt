package com.privaria.app

// Default content type: none for every item
object NullItemKey : (Any?) -> Any? {
    /**
     * Ignores the item entirely, so every item gets the same null type.
     */
    override fun invoke(item: Any?) = null
}
