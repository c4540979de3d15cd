package com.privaria.app.pets

/**
 * Personality traits of a pet; each defaults to a neutral 0.5.
 */
data class Personality(
    val energy: Float = 0.5f,
    val sleepy: Float = 0.5f,
    val playful: Float = 0.5f,
    val chatty: Float = 0.5f,
    val curious: Float = 0.5f,
)
