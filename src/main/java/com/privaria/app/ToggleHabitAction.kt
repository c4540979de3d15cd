/*
 * Invoking it toggles the captured habit in Data by its id.
 */
package com.privaria.app

private class ToggleHabitAction(private val habit: Data.Habit) : () -> Unit {
    override fun invoke() { Data.toggleHabit(habit.id) }
}
