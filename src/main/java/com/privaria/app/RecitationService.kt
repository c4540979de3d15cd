/*
 * Runs recitation as a foreground service whose notification reflects Recitation's state and sends
 * PAUSE, RESUME and STOP back here as intent actions. onStartCommand applies the action to
 * Recitation, then rebuilds the notification and re-enters the foreground with it. STOP returns
 * before that step. The notification changes only when build runs again, either here or through
 * refresh(). Both paths post under the same ID, so a refresh replaces the foreground notification.
 */
package com.privaria.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.drawable.Icon
import android.os.Build
import android.os.IBinder

/**
 * خدمة أمامية تُبقي التلاوة جارية، وتعرض في إشعارها أزرار الإيقاف المؤقت/المتابعة/الإيقاف.
 */
class RecitationService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            PAUSE -> Recitation.pause()
            RESUME -> Recitation.resume()
            STOP -> {
                Recitation.stop()
                return START_NOT_STICKY
            }
        }
        // The notification is built and startForeground is called before Recitation.now is
        // checked. The service therefore enters the foreground even when it stops itself right
        // after.
        val n = build(this)
        // The media-playback foreground type is passed only on API 29 and above, where this
        // overload exists.
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        } else {
            startForeground(ID, n)
        }
        // لا تلاوة جارية → أوقف الخدمة
        if (Recitation.now == null) stopSelf()
        return START_NOT_STICKY       // لا تُعاد الخدمة إذا أنهاها النظام
    }

    companion object {
        /**
         * startForeground and refresh() share this ID, so a refresh replaces the service's
         * notification instead of adding a second one.
         */
        private const val ID = 21
        private const val CH = "recitation"
        const val PAUSE = "com.privaria.app.RECITE_PAUSE"
        const val RESUME = "com.privaria.app.RECITE_RESUME"
        const val STOP = "com.privaria.app.RECITE_STOP"

        // PendingIntent صريح لكل فعل
        private fun action(c: Context, act: String, code: Int) = PendingIntent.getService(
            c, code, Intent(c, RecitationService::class.java).setAction(act),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        // يُبنى الإشعار من حالة Recitation مباشرة
        fun build(c: Context): Notification {
            val mgr = c.getSystemService(NotificationManager::class.java)
            // Creating a channel that already exists leaves it as it is, so this can run on every
            // build.
            mgr.createNotificationChannel(NotificationChannel(CH, "تلاوة القرآن", NotificationManager.IMPORTANCE_LOW).apply { setShowBadge(false) })
            // With no recitation the text falls back to surah 1, ayah 1. A surah number outside
            // the list gives an empty name.
            val (s, a) = Recitation.now ?: (1 to 1)
            val name = Quran.surahs.getOrNull(s - 1)?.name.orEmpty()
            // The extra carries "surah:ayah", for example "2:255". SINGLE_TOP lets a MainActivity
            // already on top receive it instead of starting a new instance.
            val openApp = PendingIntent.getActivity(
                c, 30, Intent(c, MainActivity::class.java).putExtra("quran", "$s:$a")
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            // The first action swaps its icon, label and intent on Recitation.paused. MediaStyle
            // shows both actions, indices 0 and 1, in the compact view.
            return Notification.Builder(c, CH)
                .setSmallIcon(R.drawable.ic_stat_zikr)
                .setContentTitle("سورة $name · الآية ${Quran.digits(a)}")
                .setContentText(Recitation.reciterName() + " · " + Recitation.rangeText(Recitation.playing) +
                    if (Recitation.repeat > 1) " · تكرار ×${Recitation.repeat}" else "")
                .setContentIntent(openApp)        // لمس الإشعار يفتح التطبيق على موضع التلاوة
                .setOngoing(true).setShowWhen(false).setColor(0xFF1A3274.toInt())
                // requestCode مختلف لكل فعل
                .addAction(Notification.Action.Builder(
                    Icon.createWithResource(c, if (Recitation.paused) R.drawable.ic_n_play else R.drawable.ic_n_pause),
                    if (Recitation.paused) "متابعة" else "إيقاف مؤقت", action(c, if (Recitation.paused) RESUME else PAUSE, 31),
                ).build())
                .addAction(Notification.Action.Builder(Icon.createWithResource(c, R.drawable.ic_n_stop), "إيقاف التلاوة", action(c, STOP, 32)).build())
                .setStyle(Notification.MediaStyle().setShowActionsInCompactView(0, 1))
                .build()
        }

        /** يحدّث إشعار التلاوة إن كانت جارية وكان النشر مسموحًا */
        fun refresh(c: Context) {
            // Nothing is posted while no recitation is playing or while Alerts.canPost denies it,
            // so in those cases the current notification stays as it was.
            if (Recitation.now == null) return
            if (Alerts.canPost(c)) c.getSystemService(NotificationManager::class.java).notify(ID, build(c))
        }
    }
}
