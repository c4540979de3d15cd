package com.privaria.app.pets

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object PetPerf {

    /**
     * Defaults to true so pets animate before init has read the real screen state.
     */
    var screenOn by mutableStateOf(true); private set
    var powerSave by mutableStateOf(false); private set
    var systemReduceMotion by mutableStateOf(false); private set

    /** User opt-ins. */
    var userReduceMotion by mutableStateOf(false)
    var userSaveBattery by mutableStateOf(false)

    private var hidden by mutableStateOf<Set<Place>>(emptySet())
    private var ctx: Context? = null

    fun init(c: Context) {
        // Repeat calls return here, so only one receiver is ever registered.
        if (ctx != null) return
        // The application context is kept so this singleton holds no Activity.
        ctx = c.applicationContext
        refresh()
        val recv = object : BroadcastReceiver() {
            override fun onReceive(x: Context, i: Intent) {
                refresh(i.action)
            }
        }
        val f = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_SCREEN_ON)
            addAction("android.os.action.POWER_SAVE_MODE_CHANGED")
        }
        try {
            if (Build.VERSION.SDK_INT >= 33) {
                // From API 33 the flag form is used; not exported keeps other apps from sending to
                // it.
                ctx!!.registerReceiver(recv, f, Context.RECEIVER_NOT_EXPORTED)
            } else {
                @Suppress("UnspecifiedRegisterReceiverFlag")
                ctx!!.registerReceiver(recv, f)
            }
        } catch (e: Throwable) {}
    }

    /**
     * Re-reads screen, power-save and animation-scale state from the OS.
     * A SCREEN_OFF or SCREEN_ON action decides the screen state directly;
     * without an action the screen state is read from isInteractive.
     */
    fun refresh(action: String? = null) {
        val c = ctx ?: return
        val pm = c.getSystemService(PowerManager::class.java)
        screenOn = when {
            action == Intent.ACTION_SCREEN_OFF -> false
            // With no PowerManager the screen is assumed on, so animation is not blocked.
            action == Intent.ACTION_SCREEN_ON || pm == null -> true
            else -> pm.isInteractive
        }
        powerSave = pm?.isPowerSaveMode == true
        systemReduceMotion = try {
            // Implementations may throw beyond SettingNotFound.
            Settings.Global.getFloat(
                c.contentResolver,
                Settings.Global.ANIMATOR_DURATION_SCALE, 1f
            ) == 0f
        } catch (e: Throwable) {
            // Any failure reading the scale counts as motion allowed.
            false
        }
    }

    fun setVisible(p: Place, visible: Boolean) {
        // A new set is assigned rather than mutated, so Compose sees the change.
        hidden = if (visible) hidden - p else hidden + p
    }

    val reduceMotion: Boolean get() = systemReduceMotion || userReduceMotion

    val saving: Boolean get() = powerSave || userSaveBattery

    /** Frames advance only under this. */
    fun animate(p: Place): Boolean =
        screenOn && !reduceMotion && p !in hidden

    /** Budget for a place's tick rate. */
    fun fps(p: Place): Int =
        if (!saving) p.fps else (p.fps / 2).coerceAtLeast(8)

    /** Code-driven motion; off while saving battery. */
    fun codeMotion(p: Place): Boolean = animate(p) && !saving

    /** Target size in pixels that sprite frames are decoded down to. */
    fun framePx(): Int = 512
}
