package com.privaria.app

/**
 * A named place with its coordinates and the prayer-time calculation
 * method used there.
 */
data class City(
    val name: String,
    val lat: Double,
    val lng: Double,
    val method: Method,
)
