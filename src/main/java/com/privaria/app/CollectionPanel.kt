/*
 * Shows the current pet's collection progress: how many looks are unlocked, how many non-COMMON
 * ones are unlocked, and how many badges are earned, with counts formatted by Quran.digits. A
 * button switches to the rewards page.
 */
package com.privaria.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.privaria.app.pets.Rarity

// Collection summary of the pet's looks and badges; opens the full rewards page.
@Composable
fun ColumnScope.CollectionPanel() {
    val p = Pet.species
    // With no species, looks stays empty and every look count shows zero.
    val looks = if (p != null) PetLooks.of(p) else emptyList()
    // Progress is checked by list index, so three looks with indices 0 and 2 open give 2 of 3.
    val open = if (p != null) looks.indices.count { Progress.lookOpen(p, it) } else 0
    Title("المجموعة")
    Sub(
        "أشكال ${p?.ar ?: "صديقك"}: ${Quran.digits(open)} من ${Quran.digits(looks.size)} · النادرة المفتوحة: " +
            Quran.digits(if (p != null) looks.withIndex().count { it.value.rarity != Rarity.COMMON && Progress.lookOpen(p, it.index) } else 0),
        size = 13.sp
    )
    // Badges count against Progress.badges, not the current pet.
    Sub("الأوسمة: ${Quran.digits(Progress.earned().size)} من ${Quran.digits(Progress.badges.size)}", size = 13.sp)
    Action("🎁 كل المكافآت والأوسمة", Modifier.fillMaxWidth().padding(top = 8.dp), primary = false) {
        Nav.morePage = "rewards"; Nav.go("more")
    }
}
