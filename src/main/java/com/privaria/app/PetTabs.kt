/*
 * Keeps one mutable, nullable string in a singleton, shared process-wide.
 */
package com.privaria.app

object PetTabs {
    /**
     * Starts as null, and any caller can read or overwrite it.
     */
    var start: String? = null
}
