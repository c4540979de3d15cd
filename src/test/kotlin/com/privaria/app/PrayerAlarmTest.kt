/*
 * Sets an Asr alarm for tomorrow's weekday with a -15 offset and checks the scheduled trigger
 * against PrayerAlarm.at. The alarm's saved intent is then fed back three times through ring,
 * which hands it to AlarmReceiver, expects AlarmService to start, and builds that service from the
 * started intent. The first ring is snoozed and the second stopped through the foreground
 * notification's actions. The third is left alone until RING_MIN minutes of main-looper time pass.
 */
package com.privaria.app

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.os.Vibrator
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.time.LocalDate

/** The prayer alarm is set for the chosen prayer, weekday and offset, rings through AlarmService,
 *  snoozes, stops, and stops by itself after RING_MIN. */
@RunWith(RobolectricTestRunner::class)
class PrayerAlarmTest {
    private val ctx: Application = ApplicationProvider.getApplicationContext()
    private val am get() = ctx.getSystemService(AlarmManager::class.java)

    /**
     * The receiver's only expected effect is starting AlarmService, whose started intent is then
     * reused to build and start the real service.
     */
    private fun ring(i: Intent): AlarmService {
        AlarmReceiver().onReceive(ctx, i)
        val s = shadowOf(ctx).nextStartedService!!
        assertEquals(AlarmService::class.java.name, s.component!!.className)
        return Robolectric.buildService(AlarmService::class.java, s).create().startCommand(0, 1).get()
    }
    /**
     * Finds the notification action by its label and unwraps its PendingIntent to the saved
     * Intent, so the test can deliver it to onStartCommand as a tap would.
     */
    private fun action(s: AlarmService, label: String) =
        Intent(shadowOf(shadowOf(s).lastForegroundNotification.actions.first { it.title == label }.actionIntent).savedIntent)

    @Test fun scheduledForPrayerDayAndOffset_ringsSnoozesStopsAndAutoStops() {
        // Notifications are permitted before any alarm rings.
        shadowOf(ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Store.init(ctx); Store.setLocation(21.4225, 39.8262, "")
        // Tomorrow is used so the alarm for that weekday falls ahead of now.
        val day = LocalDate.now().plusDays(1)
        PrayerAlarm.setDays(ctx, Prayer.ASR, setOf(day.dayOfWeek.value))
        PrayerAlarm.setOffset(ctx, Prayer.ASR, -15)
        PrayerAlarm.setOn(ctx, Prayer.ASR, true)
        val set = shadowOf(am).nextScheduledAlarm!!
        // PrayerAlarm.at must give the same instant that AlarmManager was handed, offset included.
        assertEquals(PrayerAlarm.at(Prayer.ASR, day), set.triggerAtTime)
        val fired = shadowOf(set.operation).savedIntent
        assertEquals("ASR", fired.getStringExtra("prayer"))

        val vib = shadowOf(ctx.getSystemService(Vibrator::class.java))
        val s = ring(Intent(fired).putExtra("at", System.currentTimeMillis()))
        assertEquals("منبه صلاة العصر", shadowOf(s).lastForegroundNotification.extras.getString("android.title"))
        assertTrue(vib.isVibrating)
        // The action chosen here by its label is the one whose effect is a snoozedUntil in the
        // future.
        s.onStartCommand(action(s, "غفوة"), 0, 2)
        assertTrue(shadowOf(s).isStoppedBySelf)
        // A snooze pushes snoozedUntil more than nine minutes ahead.
        assertTrue(PrayerAlarm.snoozedUntil() > System.currentTimeMillis() + 9 * 60_000)

        val s2 = ring(Intent(fired).putExtra("at", System.currentTimeMillis()))
        s2.onStartCommand(action(s2, "إيقاف"), 0, 2)
        assertTrue(shadowOf(s2).isStoppedBySelf)
        // onDestroy is called directly, and vibration is only expected to have stopped after it.
        s2.onDestroy()
        assertFalse(vib.isVibrating)

        val s3 = ring(Intent(fired).putExtra("at", System.currentTimeMillis()))
        // Nothing is tapped, so the service must stop itself once RING_MIN minutes pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(PrayerAlarm.RING_MIN.toLong()))
        assertTrue(shadowOf(s3).isStoppedBySelf)
    }
}
