package com.privaria.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives fired prayer alarms and the actions of the app's notifications. After handling an
 * alarm, it re-arms the next one.
 */
class AlertReceiver : BroadcastReceiver() {
    companion object {
        const val UNSILENCE = "com.privaria.app.UNSILENCE"
        const val PRAYED = "com.privaria.app.PRAYED"
    }

    override fun onReceive(c: Context, i: Intent) {
        // Initialise the store first, because a broadcast can start the process without any
        // activity having run.
        Store.init(c)
        when (i.action) {
            UNSILENCE -> { Alerts.unsilence(c); return }
            // The prayer page's notice.
            "com.privaria.app.NOTICE_HIDE" -> {
                TasbihNotice.on = false; TasbihNotice.update(c)
                android.widget.Toast.makeText(c, "أُخفي الإشعار. تعيده من صفحة الصلاة", android.widget.Toast.LENGTH_LONG).show()
                return
            }
            "com.privaria.app.NOTICE_BACK" -> { TasbihNotice.update(c); return }
            // The standalone counter's notice.
            "com.privaria.app.COUNTER_HIDE" -> {
                CounterNotice.on = false; CounterNotice.update(c)
                android.widget.Toast.makeText(c, "أُخفيت السبحة من الإشعارات. تعيدها من صفحة السبحة", android.widget.Toast.LENGTH_LONG).show()
                return
            }
            "com.privaria.app.COUNTER_BACK" -> { CounterNotice.update(c); return }
            PRAYED -> {
                // A missing or unknown "prayer" extra makes valueOf throw, so p is null and
                // nothing is marked.
                val p = runCatching { Prayer.valueOf(i.getStringExtra("prayer") ?: "") }.getOrNull()
                if (p != null) Data.setPrayed(java.time.LocalDate.now(), p, true)
                val nm = c.getSystemService(android.app.NotificationManager::class.java)
                // The prayer notification is dismissed even when the prayer name could not be parsed.
                nm.cancel(Alerts.ID_PRAYER)
                return
            }
        }
        val sp = c.getSharedPreferences("privaria_alarm", Context.MODE_PRIVATE)
        val kind = runCatching { Alerts.Kind.valueOf(sp.getString("kind", "") ?: "") }.getOrNull()
        val prayer = runCatching { Prayer.valueOf(sp.getString("prayer", "") ?: "") }.getOrNull()
        // A missing "at" reads as 0, so late is the whole epoch time and the alarm never fires.
        val late = System.currentTimeMillis() - sp.getLong("at", 0)
        // Ignore an alarm that arrives more than 15 minutes late (e.g. after the device was off).
        if (kind != null && prayer != null && late < 15 * 60_000) {
            Alerts.fire(c, kind, prayer)
        }
        // Re-arm on every path, including skipped, late or unreadable alarms, so the chain of
        // alarms never stops.
        Alerts.reschedule(c)
    }
}
