/*
 * Checks the settings logic without UI by calling Store, Alerts, Haptics and Hints directly.
 * EgyptGeocoder replaces Geocoder.getFromLocation, so Alerts.resolvePlace gets an Egyptian address
 * for any point. That lets the test see the country set and the method picked from it unless one
 * was chosen. The other tests change method, Asr school and offsets and compare times, reschedule
 * alerts against the shadow AlarmManager, and read vibration and preferences back. Each test
 * starts with Store.init and sets the values it compares.
 */
package com.privaria.app

import android.app.AlarmManager
import android.app.Application
import android.location.Address
import android.location.Geocoder
import android.os.Looper
import android.os.VibratorManager
import androidx.test.core.app.ApplicationProvider
import java.util.Locale
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Any coordinates are in Egypt (Robolectric's own Geocoder finds nothing). */
@Implements(Geocoder::class)
class EgyptGeocoder {
    /**
     * Returns one Address with country code EG whatever lat, lng and n are, so every lookup
     * resolves to Egypt.
     */
    @Implementation fun getFromLocation(lat: Double, lng: Double, n: Int): List<Address> =
        listOf(Address(Locale("ar")).apply { locality = "x"; countryCode = "EG" })
}

/** The settings sheet's place, method, Asr, offsets, alert switch, vibration and tips reset, through the objects it calls. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [EgyptGeocoder::class])
class SettingsTest {
    private val ctx: Application = ApplicationProvider.getApplicationContext()

    /**
     * Clears the country and resolves a fixed point. The result arrives after the call returns, so
     * it runs main-looper work and polls up to 100 × 50 ms until the country reads EG. On timeout
     * it returns quietly and the assertions that follow fail.
     */
    private fun place() {
        Store.country = ""
        Alerts.resolvePlace(ctx, 30.04, 31.24)
        repeat(100) { shadowOf(Looper.getMainLooper()).idle(); if (Store.country == "EG") return; Thread.sleep(50) }
    }

    @Test fun coordinatesSetCountryAndMethodUnlessChosen() {
        Store.init(ctx); Store.methodChosen = false; Store.method = Method.MWL
        // With methodChosen false, finding Egypt replaces MWL with EGYPT.
        place()
        assertEquals("EG", Store.country)
        assertEquals(Method.EGYPT, Store.method)
        Store.method = Method.ISNA; Store.methodChosen = true
        // Once methodChosen is true, resolving the same place sets the country again but keeps
        // ISNA.
        place()
        assertEquals("EG", Store.country)
        assertEquals(Method.ISNA, Store.method)
    }

    @Test fun methodAsrOffsetAndAlertSwitchChangeTimesAndArmedAlert() {
        Store.init(ctx); Store.setLocation(21.4225, 39.8262, ""); Store.method = Method.MAKKAH; Store.hanafi = false
        val t = Store.times()
        Store.hanafi = true
        // At the same place and day, the Hanafi Asr comes later than the standard one.
        assertTrue(Store.times().getValue(Prayer.ASR) > t.getValue(Prayer.ASR))
        Store.method = Method.EGYPT
        assertNotEquals(t.getValue(Prayer.FAJR), Store.times().getValue(Prayer.FAJR))
        val maghrib = Store.times().getValue(Prayer.MAGHRIB)
        Store.setOffset(Prayer.MAGHRIB, 45)
        assertEquals(maghrib + 30, Store.times().getValue(Prayer.MAGHRIB))     // offsets stop at half an hour

        Alerts.reschedule(ctx)
        val am = ctx.getSystemService(AlarmManager::class.java)
        // Takes the first alert more than 2 s ahead as the one AlarmManager should hold next. The
        // margin keeps an alert due right now out of the comparison.
        val next = Alerts.upcoming().first { it.at > System.currentTimeMillis() + 2_000 }
        assertEquals(next.at, shadowOf(am).nextScheduledAlarm!!.triggerAtTime)
        // Switches off only next.prayer's alert and leaves every other alertable prayer on.
        Prayer.entries.filter { it.alertable }.forEach { Store.setAlert(it, it != next.prayer) }
        Alerts.reschedule(ctx)
        assertTrue(Alerts.upcoming().none { it.kind == Alerts.Kind.PRAYER && it.prayer == next.prayer })
        // The switch removes only prayer-kind alerts, so the alarm is compared only when next was
        // of that kind.
        if (next.kind == Alerts.Kind.PRAYER) assertNotEquals(next.at, shadowOf(am).nextScheduledAlarm!!.triggerAtTime)
    }

    @Test fun vibrationLevelsAndTipsReset() {
        Store.init(ctx)
        val vib = shadowOf(ctx.getSystemService(VibratorManager::class.java).defaultVibrator)
        // Level 0 gives no vibration, level 3 one 60 ms pulse, and level 1 with end = true the
        // pattern 0, 50, 90, 50: two 50 ms pulses 90 ms apart.
        Haptics.setLevel(0); Haptics.tap(ctx)
        assertFalse(vib.isVibrating)
        Haptics.setLevel(3); Haptics.tap(ctx)
        assertTrue(vib.isVibrating)
        assertEquals(60L, vib.milliseconds)
        Haptics.setLevel(1); Haptics.tap(ctx, end = true)
        assertArrayEquals(longArrayOf(0, 50, 90, 50), vib.pattern)

        // Writes an unrelated key, keep, to show that resetAll clears hint state while other
        // preferences stay.
        Hints.dismiss("world"); Store.prefs.edit().putInt("keep", 1).commit()
        Hints.resetAll()
        assertFalse(Hints.seen("world"))
        assertEquals(1, Store.prefs.getInt("keep", 0))
    }
}
