/*
 * Lists every room item under a title: unowned items show a lock and their unlock level, owned
 * ones their icon and a switch that reads shown and passes the new value to toggle.
 */
package com.privaria.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

// أغراض الغرفة
@Composable
fun ColumnScope.PetHomeRoomItems() {
    Title("أغراض الغرفة")
    // The home line appears only when homeName returns non-null for the current species.
    PetRoomItems.homeName(Pet.species)?.let { Sub("بيت صديقك: $it", size = 13.sp) }
    // كل الأغراض: المقفلة تُعرض مع مستوى فتحها، والمملوكة قابلة للإظهار/الإخفاء
    PetRoomItems.items().forEach { i ->
        val owned = PetRoomItems.owned(i)
        SettingRow(
            (if (owned) i.icon else "🔒") + " " + i.name,
            if (owned) null else "يُفتح في المستوى ${Quran.digits(i.level)}",
        ) {
            if (owned) Switch(PetRoomItems.shown(i), { PetRoomItems.toggle(i, it) })
        }
    }
}
