package com.privaria.app

/** One drawn moment of the hand-drawn pet ([drawPet]); a NaN face follows [left]. */
data class Pose(
    val t: Float, val blink: Boolean, val walk: Float, val speed: Float, val hop: Float, val flap: Float,
    val sleep: Boolean, val happy: Boolean, val tilt: Float = 0f, val squash: Float = 0f,
    val face: Float = Float.NaN, val left: Boolean = false, val lean: Float = 0f, val paw: Float = 0f, val look: Float = 0f,
)
