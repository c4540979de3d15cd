package com.privaria.app.pets

/** A body motion. */
enum class Motion { NONE, BOB, FAST, SLOW, HOP, SWAY, TILT, FADE_IN, FADE_OUT }
