package com.privaria.app

// A piece of text together with the kind that decides how it is shown.
data class RBlock(val kind: RKind, val text: String)
