/*
 * Offers "none" plus each alertable prayer; picking one sets Duas.remindAfterAdhan, then calls re.
 */
package com.privaria.app

import androidx.compose.runtime.Composable

@Composable
fun AfterAdhanChoices(re: () -> Unit) {
    Choice("لا", Duas.remindAfterAdhan == null,
        onClick = { Duas.remindAfterAdhan = null; re() })
    Prayer.entries.filter { it.alertable }.forEach { p ->
        Choice(p.ar, Duas.remindAfterAdhan == p,
            onClick = { Duas.remindAfterAdhan = p; re() })
    }
}
