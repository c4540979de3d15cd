/*
 * Posts, refreshes or removes an ongoing low-importance notice for the next prayer, with the
 * prayer and its time in the title and a chronometer counting down to it. The on switch lives in
 * Store.prefs. update rechecks the switch and the posting permission on each call, and cancels the
 * notice when either fails.
 */
package com.privaria.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import java.time.Instant
import java.time.ZoneId

/** The prayer page's ongoing notice: the next prayer, its time and a countdown; hide and swipe-away go to AlertReceiver. */
object TasbihNotice {
    private const val CHANNEL_ID = "page_notice"
    private const val NOTIFICATION_ID = 44
    const val HIDE = "com.privaria.app.NOTICE_HIDE"
    const val BACK = "com.privaria.app.NOTICE_BACK"

    var on: Boolean
        get() = Store.prefs.getBoolean("page_notice", false)
        set(v) { Store.prefs.edit().putBoolean("page_notice", v).apply(); Store.bump() }

    fun update(c: Context) {
        Store.init(c)
        val nm = c.getSystemService(NotificationManager::class.java)
        // Cancelling here is what removes a notice already shown after the switch is turned off.
        if (!on || !Alerts.canPost(c)) { nm.cancel(NOTIFICATION_ID); return }
        // Creating a channel with an id that already exists is allowed, so this can run on every
        // update.
        nm.createNotificationChannel(NotificationChannel(CHANNEL_ID, "الصلاة القادمة", NotificationManager.IMPORTANCE_LOW)
            .apply { setShowBadge(false) })
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        fun action(code: Int, a: String) =
            PendingIntent.getBroadcast(c, code, Intent(c, AlertReceiver::class.java).setAction(a), flags)
        // SINGLE_TOP lets a MainActivity already on top receive the "tab" extra as a new intent
        // rather than a second copy.
        val open = PendingIntent.getActivity(c, 73, Intent(c, MainActivity::class.java)
            .putExtra("tab", "prayer").addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK), flags)
        val w = window()
        // The date comes from nextAt itself, so when the next prayer falls tomorrow its time is
        // looked up in tomorrow's table.
        val date = Instant.ofEpochMilli(w.nextAt).atZone(ZoneId.systemDefault()).toLocalDate()
        // The system counts down to nextAt by itself, so the notice need not be reposted each
        // minute; setOnlyAlertOnce keeps reposts silent.
        val n = Notification.Builder(c, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_zikr)
            .setContentTitle("${w.next.ar} · ${Alerts.timeText(Store.times(date).getValue(w.next))}")
            .setWhen(w.nextAt).setShowWhen(true).setUsesChronometer(true).setChronometerCountDown(true)
            .setOngoing(true).setOnlyAlertOnce(true)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setContentIntent(open)
            .setDeleteIntent(action(72, BACK))
            .addAction(Notification.Action.Builder(null, "إخفاء", action(71, HIDE)).build())
            .build()
        // The fixed NOTIFICATION_ID makes each call replace the earlier notice.
        nm.notify(NOTIFICATION_ID, n)
    }
}
