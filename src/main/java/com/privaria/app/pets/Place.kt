/*
 * Places paired with frame rates; GRID runs slowest at 12.
 */
package com.privaria.app.pets

enum class Place(val fps: Int) {
    APP(60),
    OVERLAY(30),
    KIDS(60),
    PREVIEW(30),
    GRID(12),
}
