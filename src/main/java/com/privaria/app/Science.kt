package com.privaria.app

/**
 * Data class, so equality and hashing compare all four fields.
 */
data class Science(val id: String, val name: String, val icon: String, val about: String)
