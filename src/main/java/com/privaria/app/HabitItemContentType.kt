/*
 * Gives a lazy list the content type of the habit at an index.
 */
package com.privaria.app

class HabitItemContentType(
    private val contentType: (Data.Habit) -> Any?,
    private val items: List<Data.Habit>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
