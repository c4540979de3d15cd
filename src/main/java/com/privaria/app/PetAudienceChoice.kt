/*
 * Renders, inside a column, a title and two side-by-side choices that set Pet.kids to false or
 * true; their selected flags are the negation of Pet.kids and Pet.kids itself, so the two are
 * never selected together. When Pet.kids is true, a full-width action is also shown whose label
 * includes Pet.name.
 */
package com.privaria.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object PetAudienceChoice {
    @Composable
    operator fun ColumnScope.invoke() {
        Title("لمن؟")
        Row(
            Modifier.padding(top = 6.dp),
            Arrangement.spacedBy(6.dp),
            Alignment.Top
        ) {
            Choice(
                "للكبار: يذكّرني",
                !Pet.kids
            ) { Pet.kids = false }
            Choice(
                "للصغار: يتعلّم معي",
                Pet.kids
            ) { Pet.kids = true }
        }
        // In kids mode, offer a shortcut to the kids page under "more"
        if (Pet.kids) {
            val label = "⭐ تعلّم مع ${Pet.name}"
            Action(
                label,
                Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp)
            ) {
                // This is set before Nav.go so the page value is already in place when the more
                // route opens.
                Nav.morePage = "kids"
                Nav.go("more")
            }
        }
    }
}
