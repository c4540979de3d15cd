/*
 * Lists the selectable backgrounds, and each entry's flag says whether it is animated. Six of the
 * 31 entries are static: NONE, GIRIH, ILLUMINATED, DAMASK, MANUSCRIPT and MARBLE.
 */
package com.privaria.app

/** الخلفيات. moving: هل الخلفية متحركة؟ */
enum class Backdrop(val moving: Boolean) {
    NONE(false),
    LANTERN(true),
    VINES(true),
    GIRIH(false),
    RAIN(true),
    AURORA(true),
    ILLUMINATED(false),
    SKY(true),
    STARS(true),
    RAYS(true),
    SNOW(true),
    PETALS(true),
    FIREFLIES(true),
    BUBBLES(true),
    DUNES(true),
    ROSETTE(true),
    SKYLINE(true),
    BUNTING(true),
    MESA(true),
    DAMASK(false),
    ORBS(true),
    INK(true),
    CACTI(true),
    RIWAQ(true),
    MANUSCRIPT(false),
    OASIS(true),
    STAINED(true),
    PAPER(true),
    OBSERVATORY(true),
    SEASONS(true),
    MARBLE(false)
}
