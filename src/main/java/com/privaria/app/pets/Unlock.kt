/*
 * Holds unlock requirements: a level defaulting to 1 and an optional badge.
 */
package com.privaria.app.pets

data class Unlock(val level: Int = 1, val badge: String? = null)
