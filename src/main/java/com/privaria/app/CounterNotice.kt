/*
 * Keeps one ongoing notification in step with the tasbih count, or removes it when the feature is
 * off or posting is not allowed. Call update again after each count change: it reposts under the
 * same id, so the notice is replaced, not stacked. Count and reset buttons send broadcasts to
 * TasbihWidget. Hide and swipe-away send broadcasts to AlertReceiver, using the public HIDE and
 * BACK actions.
 */
package com.privaria.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

/**
 * A slim ongoing notification with the live tasbih count and quick
 * actions to count, reset or hide it.
 */
object CounterNotice {

    private const val CHANNEL_ID = "tasbih_counter"
    private const val NOTIFICATION_ID = 42
    const val HIDE = "com.privaria.app.COUNTER_HIDE"
    const val BACK = "com.privaria.app.COUNTER_BACK"

    /**
     * Stored under counter_notice and off by default; setting it also calls Store.bump().
     */
    var on: Boolean
        get() = Store.prefs.getBoolean("counter_notice", false)
        set(v) { Store.prefs.edit().putBoolean("counter_notice", v).apply(); Store.bump() }

    fun update(context: Context) {
        // on reads Store.prefs, so Store.init must run before the check below.
        Store.init(context)
        val manager = context.getSystemService(NotificationManager::class.java)
        if (!on || !Alerts.canPost(context)) { manager.cancel(NOTIFICATION_ID); return }

        // Low-importance channel without a badge.
        val channel = NotificationChannel(CHANNEL_ID, "السبحة (إشعار دائم)", NotificationManager.IMPORTANCE_LOW)
            .apply { setShowBadge(false); lockscreenVisibility = android.app.Notification.VISIBILITY_PUBLIC }
        // Re-creating a channel with an existing id does not change its importance, so calling
        // this on every update only keeps it present.
        manager.createNotificationChannel(channel)

        val set = Data.tasbihSet
        val n = Data.tasbih
        val immutable = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

        // Each PendingIntent has its own request code, so FLAG_UPDATE_CURRENT never replaces one
        // action's intent with another's.
        val tap = PendingIntent.getBroadcast(context, 62,
            android.content.Intent(context, TasbihWidget::class.java).setAction("com.privaria.app.TASBIH_TAP"), immutable)
        val reset = PendingIntent.getBroadcast(context, 67,
            android.content.Intent(context, TasbihWidget::class.java).setAction("com.privaria.app.TASBIH_RESET"), immutable)
        val hide = PendingIntent.getBroadcast(context, 68,
            android.content.Intent(context, AlertReceiver::class.java).setAction(HIDE), immutable)
        val back = PendingIntent.getBroadcast(context, 69,
            android.content.Intent(context, AlertReceiver::class.java).setAction(BACK), immutable)
        val open = PendingIntent.getActivity(context, 70,
            android.content.Intent(context, MainActivity::class.java)
                .putExtra("adhkarsec", 2)
                .addFlags(android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP or android.content.Intent.FLAG_ACTIVITY_NEW_TASK),
            immutable)

        val notification = android.app.Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_zikr)
            .setContentTitle(Quran.numerals("السبحة: ${n % set} من $set"))
            .setContentText(Quran.numerals("المجموع $n · اضغط «سبّح +1» حتى وهاتفك مقفل"))
            .setProgress(set, n % set, false)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setVisibility(android.app.Notification.VISIBILITY_PUBLIC)
            .setColor(0xFF1A3274.toInt())
            .setContentIntent(open)
            // Swiping the notice away sends BACK to the receiver.
            .setDeleteIntent(back)
            .addAction(android.app.Notification.Action.Builder(null, Quran.numerals("سبّح +1"), tap).build())
            .addAction(android.app.Notification.Action.Builder(null, "تصفير", reset).build())
            .addAction(android.app.Notification.Action.Builder(null, "إخفاء", hide).build())
            .setGroup("privaria_tasbih")
            .build()
        manager.notify(NOTIFICATION_ID, notification)
    }
}
