/*
 * Gives a lazy list its habit's key; an out-of-range index throws.
 */
package com.privaria.app

class HabitItemKey(
    private val key: (Data.Habit) -> Any,
    private val items: List<Data.Habit>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
