package com.privaria.app

/** Corner shape styles. */
enum class Corners { ROUND, SOFT, SQUARE, CUT }
