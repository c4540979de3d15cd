/*
 * Holds a story's title and intro plus the integers s, from and to.
 */
package com.privaria.app

data class QStory(val title: String, val intro: String, val s: Int, val from: Int, val to: Int)
