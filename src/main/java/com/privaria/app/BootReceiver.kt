/*
 * Restores scheduled work after the phone reboots. Store is initialised first, since every later
 * step reads it. Alerts are rescheduled and the floating companion is restarted. A focus session
 * that has not yet ended gets its exact end alarm and notification back, and an expired end time
 * is cleared.
 */
package com.privaria.app

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** أُعيد إقلاع الهاتف: أعد ضبط التنبيهات وتشغيل الرفيق العائم ومؤقت التركيز. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        Store.init(c)
        Alerts.reschedule(c)
        // A failure to start the overlay is swallowed, so the focus timer is still restored.
        runCatching { PetOverlay.start(c) }
        if (Store.focusEnd > System.currentTimeMillis()) {
            // The alarm uses the same action string and request code as FocusReceiver's intent, so
            // it matches that PendingIntent.
            Alerts.exact(c.getSystemService(AlarmManager::class.java), Store.focusEnd,
                PendingIntent.getBroadcast(c, "com.privaria.app.FOCUS_END".hashCode(), Intent(c, FocusReceiver::class.java).setAction("com.privaria.app.FOCUS_END"),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            Alerts.focusNotification(c)
        } else if (Store.focusEnd != 0L) Store.focusEnd = 0L
    }
}
