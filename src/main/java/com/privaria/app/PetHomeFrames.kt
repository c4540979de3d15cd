package com.privaria.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

// إطارات الأداة
@Composable
fun ColumnScope.PetHomeFrames() {
    Title("إطارات الأداة")
    // كل الإطارات تُعرض، المقفلة تظهر 🔒 مع ما يلزم من صداقة لفتحها
    Progress.frames.forEach { f ->
        val open = f.open
        // The frame in use gets a check mark instead of a button; only other open frames offer
        // one.
        SettingRow(
            (if (open) "🖼" else "🔒") + " " + f.name,
            if (open) (if (Progress.frame == f.id) "مستعمل الآن ✓" else null) else "يُفتح بـ ${Quran.digits(f.bond)} ❤ صداقة",
        ) { if (open && Progress.frame != f.id) Action("استعمال") { Progress.frame = f.id } }
    }
}
