/*
 * Switch bound to Duas.remindFriday; each toggle stores the value, then calls re.
 */
package com.privaria.app

import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable

@Composable
fun RemindFridaySwitch(re: () -> Unit) {
    Switch(checked = Duas.remindFriday,
        onCheckedChange = { Duas.remindFriday = it; re() })
}
