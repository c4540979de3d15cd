package com.privaria.app

/** A dhikr text with its own repeat count and an optional note. */
data class Item(val text: String, val count: Int = 1, val note: String = "")
