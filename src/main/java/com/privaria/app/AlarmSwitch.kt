/*
 * Shows a switch checked from the caller's alarm flag, and sends each toggle to PrayerAlarm.setOn
 * for the prayer.
 */
package com.privaria.app

import android.content.Context
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable

/** مفتاح منبّه وقت الصلاة. */
@Composable
fun AlarmSwitch(alarm: Boolean, ctx: Context, p: Prayer) {
    Switch(checked = alarm, onCheckedChange = { PrayerAlarm.setOn(ctx, p, it) })
}
