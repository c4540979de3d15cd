package com.privaria.app.pets

/**
 * One licence entry from a pack's `licenses:` map.
 */
data class License(
    val id: String,
    val name: String,
    val url: String = "",
    val attribution: Boolean = false,
    val commercial: Boolean = true,
)
