package com.privaria.app

import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper

/** The pet's feelings made audible: a short tone the device makes itself, with no sound file. */
object Emotion {
    /**
     * Plays [tone] (a [ToneGenerator] tone) for a moment on the notification stream, which the
     * phone's silent and vibrate modes mute; nothing while the app is set silent.
     */
    fun sound(tone: Int) {
        if (Store.silent) return
        runCatching {
            val g = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 60)
            g.startTone(tone, 200)
            Handler(Looper.getMainLooper()).postDelayed({ g.release() }, 400)
        }
    }
}
