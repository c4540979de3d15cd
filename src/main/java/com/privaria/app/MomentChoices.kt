package com.privaria.app

import androidx.compose.runtime.Composable

/** Renders every moment after the first as a choice that runs its action. */
@Composable
fun MomentChoices(list: List<Moments.Moment>) {
    // The first moment is left out; only the rest become choices.
    list.drop(1).forEach { m ->
        Choice("${m.icon} ${m.title}", false) { m.go() }
    }
}
