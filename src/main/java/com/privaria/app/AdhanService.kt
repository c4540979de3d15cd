/*
 * Plays the selected adhan voice file as a foreground media-playback service with an ongoing
 * notification. The notification's stop action and its dismissal both send STOP back to this
 * service. Each start builds a new player for the current voice and releases any earlier one.
 * Playback ends when the file completes, when the file is missing or setup fails, or, if
 * takbir-only is requested, through a fade that begins after voice.takbirMs. The handler and
 * player are shared by the start path, the fade and onDestroy, and onDestroy clears pending
 * callbacks and releases the player.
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
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper

/** الأذان يُلعَبُ في خدمة foreground مع إشعار فيه زرّ إيقاف. تتوقف الخدمة عند
 *  اكتمال الملف، أو بعد التكبيرات بخفوتٍ تدريجي إن طُلبت التكبيرات وحدها. */
class AdhanService : Service() {

    private var player: MediaPlayer? = null
    private val handler = Handler(Looper.getMainLooper())

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Store.init(this)
        // STOP comes from the notification's action or delete intent, and stopSelf leads to
        // onDestroy, which releases the player.
        if (intent?.action == STOP) { stopSelf(); return START_NOT_STICKY }
        val prayer = intent?.getStringExtra("prayer")
            ?.let { runCatching { Prayer.valueOf(it) }.getOrNull() }
        // A null intent and a missing extra both default to takbir-only.
        val takbirOnly = intent?.getBooleanExtra("takbir", true) ?: true

        val nm = getSystemService(NotificationManager::class.java)
        val ch = NotificationChannel(CH, "الأذان", NotificationManager.IMPORTANCE_LOW)
            .apply { setShowBadge(false); setSound(null, null) }
        nm.createNotificationChannel(ch)
        // The notification's action and its delete intent share this one PendingIntent, which uses
        // request code 70.
        val stopPi = PendingIntent.getService(
            this, 70,
            Intent(this, AdhanService::class.java).setAction(STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val n = Notification.Builder(this, CH)
            .setSmallIcon(R.drawable.ic_stat_zikr)
            .setContentTitle(prayer?.let { "الأذان · صلاة ${it.ar}" } ?: "تجربة الأذان")
            .setContentText(Adhan.voice().name + if (takbirOnly) " · التكبيرات" else "")
            .setOngoing(true).setDeleteIntent(stopPi)
            .setColor(0xFF1A3274.toInt())
            .addAction(Notification.Action.Builder(null, "إيقاف", stopPi).build())
            .build()
        if (Build.VERSION.SDK_INT >= 29) startForeground(ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        else startForeground(ID, n)

        val voice = Adhan.voice()
        val f = Adhan.file(this, voice)
        if (!f.exists()) { stopSelf(); return START_NOT_STICKY }
        // The old player is released before it is replaced, so a repeated start cannot leave two
        // players sounding.
        player?.release()
        player = preparedPlayer {
            setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            setDataSource(f.absolutePath)
            setOnCompletionListener { stopSelf() }
            prepare(); start()
        } ?: run { stopSelf(); return START_NOT_STICKY }
        // A fade queued by an earlier start is cleared here, so it cannot cut off the new
        // playback.
        handler.removeCallbacksAndMessages(null)
        if (takbirOnly) handler.postDelayed({ fadeAndStop() }, voice.takbirMs)
        return START_NOT_STICKY
    }

    /**
     * Volume drops by 0.10 every 60 ms starting from 1, so the fade reaches zero and stops the
     * service after about 0.6 s.
     */
    private fun fadeAndStop() {
        var vol = 1f
        val step = object : Runnable {
            override fun run() {
                vol -= 0.10f
                if (vol <= 0f) { stopSelf(); return }          // إيقاف عند انتهاء الخفوت
                // A failing setVolume is ignored, so the fade still keeps stepping toward
                // stopSelf.
                runCatching { player?.setVolume(vol, vol) }
                handler.postDelayed(this, 60)
            }
        }
        handler.post(step)
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        // Because stop is wrapped in runCatching, an exception it throws cannot skip release.
        runCatching { player?.stop() }; player?.release(); player = null
        super.onDestroy()
    }

    companion object {
        const val STOP = "com.privaria.app.ADHAN_STOP"
        private const val CH = "adhan_play"
        private const val ID = 43
    }
}

/** A new MediaPlayer set up by [setUp], or null when that throws; the failed player is released. */
internal fun preparedPlayer(setUp: MediaPlayer.() -> Unit): MediaPlayer? {
    var created: MediaPlayer? = null
    // The instance is captured before apply runs, so it can still be released if setUp throws.
    return runCatching { MediaPlayer().also { created = it }.apply(setUp) }.onFailure { created?.release() }.getOrNull()
}
