package com.privaria.app

/**
 * A titled group of items, identified by id.
 */
data class Collection(
    val id: String,
    val title: String,
    val subtitle: String,
    val items: List<Item>,
)
