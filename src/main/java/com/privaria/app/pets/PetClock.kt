/*
 * Shares one frame-synced timer per fps: acquire counts users and starts a main-thread loop for
 * the first one, and release cancels the loop when the count reaches zero. The loop writes elapsed
 * milliseconds into a Compose state that readers observe. Each acquire must be matched by one
 * release.
 */
package com.privaria.app.pets

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.platform.AndroidUiDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 依目標 fps 驅動的共用播片時鐘：同一 fps 的使用者共用一個 [Clock]，
 * 第一個使用者取得時啟動工作，最後一個釋放時取消。
 */
object PetClock {
    private val clocks = HashMap<Int, Clock>()
    private val scope = CoroutineScope(AndroidUiDispatcher.Main + SupervisorJob())

    fun acquire(fps: Int): Clock {
        // Clocks are never removed from the map, so a restarted clock resumes from its last t.
        val c = clocks.getOrPut(fps) { Clock(fps) }
        val users = c.users
        c.users = users + 1
        if (users == 0) {
            c.job = scope.launch {
                // 扣掉既有的 t，讓重新啟動的時鐘從上次停下的位置接著走
                val start = withFrameMillis { it } - c.t.longValue
                val step = 1000L / fps.coerceAtLeast(1)
                while (true) {
                    c.t.longValue = withFrameMillis { it } - start
                    // For example, fps 30 gives a 33 ms step and a 29 ms delay, and then
                    // withFrameMillis waits for the next frame.
                    delay((step - 4).coerceAtLeast(1L))
                }
            }
        }
        return c
    }

    fun release(c: Clock) {
        c.users = c.users - 1
        if (c.users <= 0) {
            // Clamping stops an extra release from leaving a negative count, which would keep the
            // next acquire from restarting the job.
            c.users = 0
            c.job?.cancel()
            c.job = null
        }
    }

    class Clock(val fps: Int) {
        var job: Job? = null
        var users = 0
        val t: MutableLongState = mutableLongStateOf(0L)
    }
}
