/*
 * Holds a path and a problem text as one value, compared by both fields.
 */
package com.privaria.app.pets

data class Issue(val path: String, val problem: String)
