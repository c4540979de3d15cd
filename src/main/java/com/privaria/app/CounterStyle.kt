package com.privaria.app

/** How the tasbih counter is drawn. */
enum class CounterStyle { RING, BEADS, PLAIN, LANTERN, FLOWER, CRESCENT }
