/*
 * Supplies Compose pieces for the pet settings screen: two switches bound to PetPerf's user flags,
 * and a section that places them in SettingRows with subtitles. Each toggle updates PetPerf,
 * persists the value to Store.prefs and then calls Store.bump().
 */
package com.privaria.app.pets

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.privaria.app.SettingRow
import com.privaria.app.Store
import com.privaria.app.Sub
import com.privaria.app.Title

object PetEngineUiComposables {
    val reduceMotionSwitch: @Composable () -> Unit = {
        Switch(PetPerf.userReduceMotion, { PetPerf.userReduceMotion = it
            // PetPerf holds the new value at once, while apply() writes the preference in the
            // background.
            Store.prefs.edit().putBoolean("pet_reduce_motion", it).apply(); Store.bump() })
    }
    val saveBatterySwitch: @Composable () -> Unit = {
        Switch(PetPerf.userSaveBattery, { PetPerf.userSaveBattery = it
            Store.prefs.edit().putBoolean("pet_save_battery", it).apply(); Store.bump() })
    }
    /**
     * Subtitles change to system notices when PetPerf reports phone reduce-motion or power-save
     * mode, and the switches stay shown either way.
     */
    val motionAndBattery: @Composable ColumnScope.() -> Unit = {
        Title("الحركة والبطارية")
        SettingRow("حركة أقل",
            if (PetPerf.systemReduceMotion) "مفعّلة من إعدادات الهاتف"
            else "صور ثابتة للأصدقاء بلا حركة", reduceMotionSwitch)
        SettingRow("توفير البطارية",
            if (PetPerf.powerSave) "الهاتف في وضع توفير الطاقة: الحركة أبطأ"
            else "نصف عدد الإطارات، وبلا حركات إضافية", saveBatterySwitch)
        Sub("تتوقف الحركة تمامًا والشاشة مطفأة، وحين لا يكون الصديق ظاهرًا.", size = 11.sp)
    }
}
