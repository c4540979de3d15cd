/*
 * Renders a task-entry panel whose text field and after-picker write straight into caller-owned
 * MutableState objects, so add() reads both from those states; this composable never resets them,
 * so clearing after submission must happen in add().
 */
package com.privaria.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

// Input panel at the top of the task list: both the keyboard's Done action and the button call add()
@Composable
private fun LazyItemScope.TaskListItem(text: MutableState<String>, after: MutableState<String>, add: () -> Unit) = Panel(Modifier, 12.dp) {
    // The field is controlled: each keystroke writes to text, so setting text from outside also
    // updates the field. singleLine with ImeAction.Done makes Enter submit instead of inserting a
    // newline.
    OutlinedTextField(
        value = text.value, onValueChange = { text.value = it }, modifier = Modifier.fillMaxWidth(),
        placeholder = { Text("مهمة جديدة") },
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { add() }),
        singleLine = true
    )
    // The picker gets the after state itself rather than its value, so its selection lands where
    // add() reads it.
    Wrap(Modifier.padding(top = 8.dp), 6.dp) { TasksAfterPicker(after) }
    Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
        // add() takes no arguments, so it must read text and after from the shared states.
        Action("إضافة") { add() }
    }
}
