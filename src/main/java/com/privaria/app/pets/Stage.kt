/*
 * Holds an evolution stage's id, name, starting level and display scale, which defaults to 1.
 */
package com.privaria.app.pets

data class Stage(
    val id: String,
    val name: String,
    val fromLevel: Int,
    val scale: Float = 1f
)
