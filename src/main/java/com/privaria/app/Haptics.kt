/*
 * Keeps a vibration strength from 0 to 3 in shared preferences and turns it into Android vibration
 * effects. tap scales length and amplitude by the level and can play a double beat, while pulse
 * uses a fixed amplitude; both do nothing at level 0. play finds the vibrator for the running API
 * level, plays the effect with alarm usage and swallows any failure.
 */
package com.privaria.app

import android.content.Context
import android.media.AudioAttributes
import android.os.Build
import android.os.VibrationAttributes
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

/** Adjustable tactile feedback. */
object Haptics {
    fun getLevel(): Int = Store.prefs.getInt("vib_level", 2)          // 0 off · 1 gentle · 2 medium · 3 strong

    /**
     * Out-of-range values are clamped before saving, so 5 is stored as 3 and -1 as 0.
     */
    fun setLevel(v: Int) { Store.prefs.edit().putInt("vib_level", v.coerceIn(0, 3)).apply(); Store.bump() }

    val names: List<String> = listOf("بلا اهتزاز", "خفيف", "متوسط", "قوي")

    private fun vibrator(c: Context): Vibrator? {
        // From API 31 the vibrator comes from VibratorManager; older versions ask for the Vibrator
        // service directly.
        if (Build.VERSION.SDK_INT >= 31) {
            val vm = c.getSystemService(VibratorManager::class.java)
            return vm?.defaultVibrator
        }
        return c.getSystemService(Vibrator::class.java)
    }

    /** Strong, noticeable tap. [end] = a firmer double-beat. */
    fun tap(c: Context, end: Boolean = false) {
        // Store must be initialised before the level is read from its preferences.
        Store.init(c)
        val lvl = getLevel()
        if (lvl == 0) return
        // Level 2 gives 40 ms at amplitude 190; the double beat then plays 80 ms on, 90 ms off, 80
        // ms on, and -1 means no repeat.
        val ms = when (lvl) { 1 -> 25L; 3 -> 60L; else -> 40L }
        val amp = when (lvl) { 1 -> 110; 3 -> 255; else -> 190 }
        val effect = if (end)
            VibrationEffect.createWaveform(
                longArrayOf(0, ms * 2, 90, ms * 2), intArrayOf(0, amp, 0, amp), -1)
        else VibrationEffect.createOneShot(ms, amp)
        play(c, effect)
    }

    /** A firmer pulse (respects off). */
    fun pulse(c: Context, ms: Long = 60L) {
        Store.init(c)
        if (getLevel() > 0) {
            // Amplitude stays 220 at any nonzero level; only the off setting is honoured.
            play(c, VibrationEffect.createOneShot(ms, 220))
        }
    }

    private fun play(c: Context, effect: VibrationEffect) {
        // Any exception from the system calls is swallowed, and each return leaves play without
        // vibrating.
        runCatching {
            val v = vibrator(c) ?: return
            if (!v.hasVibrator()) return
            // API 33 and later tag the vibration with VibrationAttributes; older versions pass
            // alarm AudioAttributes.
            if (Build.VERSION.SDK_INT >= 33)
                v.vibrate(effect, VibrationAttributes.createForUsage(
                    VibrationAttributes.USAGE_ALARM))
            else {
                @Suppress("DEPRECATION")
                v.vibrate(effect, AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM).build())
            }
        }
    }
}
