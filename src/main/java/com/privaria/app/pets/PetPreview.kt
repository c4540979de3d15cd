package com.privaria.app.pets

/** Optional overrides for the pet's start and state. */
object PetPreview {
    /**
     * Null leaves the default untouched; both are plain mutable globals.
     */
    var start: String? = null
    var state: String? = null
}
