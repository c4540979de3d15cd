/*
 * Checks the alert chain under Robolectric. reschedule must set one alarm at the time it stores in
 * the "privaria_alarm" preferences, and firing each kind must post its notice with the expected
 * title text and tap extra. A stored alarm already twenty minutes past must be dropped without a
 * notice while the chain arms the next one. Both tests grant notification permission and set a
 * location first.
 */
package com.privaria.app

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Alerts.reschedule arms the next alert; each kind fires its notice with its text and action; a late alarm is skipped. */
@RunWith(RobolectricTestRunner::class)
class AlertsTest {
    private val ctx: Application = ApplicationProvider.getApplicationContext()
    /**
     * Getters, so each use asks the current context for the service.
     */
    private val nm get() = ctx.getSystemService(NotificationManager::class.java)
    private val am get() = ctx.getSystemService(AlarmManager::class.java)
    private val alarm get() = ctx.getSharedPreferences("privaria_alarm", Context.MODE_PRIVATE)

    private fun ready() {
        shadowOf(ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Store.init(ctx); Store.setLocation(21.4225, 39.8262, "")
    }

    @Test fun rescheduleArmsTheNextAlert_eachKindPostsItsTextAndAction() {
        ready()
        Alerts.reschedule(ctx)
        // The armed alarm must match the stored "at", lie in the future and target AlertReceiver.
        val next = shadowOf(am).nextScheduledAlarm!!
        assertEquals(alarm.getLong("at", 0), next.triggerAtTime)
        assertTrue(next.triggerAtTime > System.currentTimeMillis())
        assertEquals(AlertReceiver::class.java.name, shadowOf(next.operation).savedIntent.component!!.className)

        // kind -> notice id, title part, extra of the tap (key, value)
        val cases = listOf(
            Triple(Alerts.Kind.BEFORE, 11, "صلاة الظهر بعد") to ("tab" to "prayer"),
            Triple(Alerts.Kind.MORNING, 11, "أذكار الصباح") to ("tab" to "adhkar"),
            Triple(Alerts.Kind.EVENING, 11, "أذكار المساء") to ("tab" to "adhkar"),
            Triple(Alerts.Kind.SLEEP, 11, "أذكار النوم") to ("tab" to "adhkar"),
            Triple(Alerts.Kind.DHIKR, 11, "ذكر") to ("tab" to "adhkar"),
            Triple(Alerts.Kind.KAHF, 11, "يوم الجمعة") to ("day" to java.time.LocalDate.now().toString()),
            Triple(Alerts.Kind.FAST, 12, "غدًا") to ("day" to java.time.LocalDate.now().plusDays(1).toString()),
            Triple(Alerts.Kind.OCCASION, 13, "اليوم") to ("day" to java.time.LocalDate.now().toString()),
            Triple(Alerts.Kind.SADAQA, 11, "صدقة اليوم") to ("page" to "sadaqa"),
            Triple(Alerts.Kind.DUA, 11, "وقت إجابة") to null,
            Triple(Alerts.Kind.KHATMA, 11, "وِرد القرآن") to ("quran" to "1:1"),
            Triple(Alerts.Kind.SUHOOR, 11, "السحور") to ("tab" to "prayer"),
        )
        // Most kinds share notice id 11, so each fire replaces the last and getNotification reads
        // the one just posted; FAST uses 12 and OCCASION 13. The kind name in each message points
        // at the failing case, and DUA has no tap extra to check.
        for ((k, extra) in cases) {
            Alerts.fire(ctx, k.first, Prayer.DHUHR)
            val n = shadowOf(nm).getNotification(k.second)!!
            assertTrue("${k.first}", n.extras.getString(Notification.EXTRA_TITLE)!!.contains(k.third))
            if (extra != null) assertEquals("${k.first}", extra.second, shadowOf(n.contentIntent).savedIntent.getStringExtra(extra.first))
        }

        // A prayer alert goes to id 10 with the exact title and one action, whose intent carries
        // PRAYED and the prayer's enum name.
        Alerts.fire(ctx, Alerts.Kind.PRAYER, Prayer.ASR)
        val p = shadowOf(nm).getNotification(10)!!
        assertEquals("حان الآن وقت صلاة العصر", p.extras.getString(Notification.EXTRA_TITLE))
        val prayed = shadowOf(p.actions.single().actionIntent).savedIntent
        assertEquals(AlertReceiver.PRAYED to "ASR", prayed.action to prayed.getStringExtra("prayer"))
    }

    @Test fun lateAlarmIsSkippedAndTheChainReArmed() {
        ready()
        // Plants a FAJR prayer alarm due twenty minutes ago; the receiver gets an empty intent, so
        // what it handles comes from these stored values.
        alarm.edit().putLong("at", System.currentTimeMillis() - 20 * 60_000).putString("kind", "PRAYER")
            .putString("prayer", "FAJR").apply()
        AlertReceiver().onReceive(ctx, Intent())
        // No prayer notice is posted, and the newly stored time is in the future and matches the
        // alarm now set.
        assertNull(shadowOf(nm).getNotification(10))
        assertTrue(alarm.getLong("at", 0) > System.currentTimeMillis())
        assertEquals(alarm.getLong("at", 0), shadowOf(am).nextScheduledAlarm!!.triggerAtTime)
    }
}
