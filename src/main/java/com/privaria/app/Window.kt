package com.privaria.app

data class Window(
    val current: Prayer?,
    val next: Prayer,
    val nextAt: Long,
    /** Beginning of the current prayer's time. */
    val prevAt: Long,
)
