/*
 * Invoking it stores its habit in the shared deleting state, replacing any earlier value.
 */
package com.privaria.app

import androidx.compose.runtime.MutableState

private class DeleteHabitAction(
    private val habit: Data.Habit,
    private val deleting: MutableState<Data.Habit?>,
) : () -> Unit {
    override fun invoke() { deleting.value = habit }
}
