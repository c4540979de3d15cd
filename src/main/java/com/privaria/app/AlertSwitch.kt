package com.privaria.app

import android.content.Context
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable

/** مفتاح تنبيه الإشعار للصلاة، ويُعيد جدولة التنبيهات عند تغييره. */
@Composable
fun AlertSwitch(p: Prayer, ctx: Context) {
    val alert = Store.alert(p)
    // The setting is saved before rescheduling, so a reschedule that reads Store sees the new
    // value.
    Switch(checked = alert, onCheckedChange = {
        Store.setAlert(p, it); Alerts.reschedule(ctx)
    })
}
