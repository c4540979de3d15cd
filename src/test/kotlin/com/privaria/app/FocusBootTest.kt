/*
 * Calls Alerts, FocusReceiver and BootReceiver directly with the application context and reads
 * their effects from Robolectric's shadow NotificationManager and AlarmManager. The focus test
 * follows one session through start, end, break and stop in that order, since each step acts on
 * the state the previous one left in Store. The boot test cancels every scheduled alarm and then
 * checks that a single boot broadcast schedules alarms again for all three receivers.
 */
package com.privaria.app

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A focus session starts with its notice, ends on its alarm with a break offer and adds its
 *  minutes, or stops; boot re-arms the alerts, the prayer alarm and a running focus session. */
@RunWith(RobolectricTestRunner::class)
class FocusBootTest {
    private val ctx: Application = ApplicationProvider.getApplicationContext()
    /**
     * Getters fetch the service on each use.
     */
    private val nm get() = ctx.getSystemService(NotificationManager::class.java)
    private val am get() = ctx.getSystemService(AlarmManager::class.java)
    /**
     * Maps each scheduled alarm to the class name of the receiver its PendingIntent targets;
     * repeats collapse in the set.
     */
    private fun receivers() = shadowOf(am).scheduledAlarms.map { shadowOf(it.operation).savedIntent.component!!.className }.toSet()

    @Test fun focusStartsEndsWithBreakAndAddsMinutes_orStops() {
        // Granted before any notice is posted.
        shadowOf(ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Store.init(ctx)
        Alerts.fire(ctx, Alerts.Kind.FAST, Prayer.FAJR)
        Alerts.startFocus(ctx, 25, false, "")
        // The alarm's trigger and the notice's when both equal Store.focusEnd, the single end
        // time.
        assertEquals(Store.focusEnd, shadowOf(am).nextScheduledAlarm!!.triggerAtTime)
        assertEquals(Store.focusEnd, shadowOf(nm).getNotification(Alerts.ID_FOCUS)!!.`when`)
        // The second value of focusToday holds minutes; it is read before the end so the 25 can be
        // checked as a rise.
        val before = Store.focusToday().second
        FocusReceiver().onReceive(ctx, Intent(FocusReceiver.END))
        assertEquals(before + 25, Store.focusToday().second)
        val done = shadowOf(nm).getNotification(Alerts.ID_FOCUS)!!
        // The finished notice has exactly one action; its saved intent, sent back into
        // FocusReceiver, starts a break.
        val brk = shadowOf(done.actions.single().actionIntent).savedIntent
        FocusReceiver().onReceive(ctx, brk)
        assertTrue(Store.focusIsBreak && Store.focusEnd > System.currentTimeMillis())
        FocusReceiver().onReceive(ctx, Intent(FocusReceiver.STOP))
        assertEquals(0L, Store.focusEnd)
        // Stopping removes the focus notice.
        assertTrue(shadowOf(nm).getNotification(Alerts.ID_FOCUS) == null)
        // The eve reminder posted before the session outlives it.
        assertTrue(shadowOf(nm).allNotifications.any { it.channelId == "occasions" })
    }

    @Test fun bootReArmsAlertsAlarmAndFocus() {
        Store.init(ctx); Store.setLocation(21.4225, 39.8262, "")
        PrayerAlarm.setOn(ctx, Prayer.FAJR, true)
        Store.focusEnd = System.currentTimeMillis() + 10 * 60_000
        // Clears every alarm set so far, so only the boot receiver can re-create them.
        shadowOf(am).scheduledAlarms.forEach { am.cancel(it.operation) }
        BootReceiver().onReceive(ctx, Intent(Intent.ACTION_BOOT_COMPLETED))
        // A set difference: it is empty when each of the three receivers has at least one alarm,
        // and other receivers are allowed.
        assertEquals(setOf(AlertReceiver::class.java.name, AlarmReceiver::class.java.name, FocusReceiver::class.java.name)
            .minus(receivers()), emptySet<String>())
    }
}
