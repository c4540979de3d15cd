/*
 * Plays surah 1 through Recitation and RecitationService under Robolectric, where
 * ShadowMediaPlayer gives each of ayahs 1 to 3 a 1,000 ms clip. It runs four phases in order: one
 * ayah, a two-ayah range with repeat 2, a three-ayah range paused and stopped through the
 * foreground notification's actions, and one ayah under an Arabic default locale. Auto advance is
 * off, so each phase moves time with idle and then reads Recitation.now, Recitation.paused, the
 * listen Progress total and whether the mini player shows the reciter's name. Recitation.repeat is
 * shared state, so it is set before each play call.
 */
package com.privaria.app

import android.Manifest
import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration
import java.util.Locale

/** Recitation plays an ayah, a range with repeats through RecitationService (audio from the
 *  stand-in), shows in the mini player, and pauses and stops from its notification. */
@RunWith(RobolectricTestRunner::class)
class RecitationTest {
    /**
     * ClassRule starts the HTTP server once for the whole class and sets the privaria.standin
     * system property to its address before the activity rule runs.
     */
    companion object { @get:ClassRule @JvmStatic val standIn = StandInRule() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    // The app's clocks keep ticking, so the frame clock is stepped by hand.
    private fun idle(ms: Long) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); Snapshot.sendApplyNotifications(); rule.mainClock.advanceTimeBy(100) }

    @Test fun ayahRangeRepeat_inMiniPlayer_pauseAndStopFromNotification() {
        val app = rule.activity.application
        rule.mainClock.autoAdvance = false
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Builds the URL for surah 1 and ayah a, padded to three digits under Locale.ROOT. For
        // example, a = 3 gives 001003.mp3. ShadowMediaPlayer only plays data sources registered
        // with addMediaInfo, so this string must equal the one the app hands the player.
        fun src(a: Int) = Net.url("https://everyayah.com/data/${Recitation.reciter}/001%03d.mp3".format(Locale.ROOT, a)).toString()
        for (a in 1..3) ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(src(a)), ShadowMediaPlayer.MediaInfo(1_000, 0))
        // Robolectric records startService calls without running them, so this takes the next
        // started intent aimed at RecitationService and drives create and onStartCommand on a
        // built instance.
        fun service() = Robolectric.buildService(RecitationService::class.java,
            generateSequence { shadowOf(app).nextStartedService }.first { it.component!!.className == RecitationService::class.java.name })
            .create().startCommand(0, 1).get()

        rule.runOnUiThread { Recitation.play(app, 1, 1, range = Recitation.Range.AYAH) }
        service(); idle(0)
        rule.onNodeWithText(Recitation.reciterName()).assertExists()
        // At 1.5 s the single 1 s ayah has finished, so now is cleared and the mini player is
        // gone.
        idle(1_500)
        assertNull(Recitation.now)
        rule.onNodeWithText(Recitation.reciterName()).assertDoesNotExist()

        Recitation.repeat = 2
        rule.runOnUiThread { Recitation.play(app, 1, 1, 2) }
        // Each ayah plays repeat times before the next one. Ayah 1 fills 0 to 2 s, so at 1.5 s it
        // is still 1:1. Ayah 2 fills 2 to 4 s, so at 2.5 s it reads 1:2, and at 4.5 s playback has
        // ended.
        idle(1_500); assertEquals(1 to 1, Recitation.now)
        idle(1_000); assertEquals(1 to 2, Recitation.now)
        idle(2_000); assertNull(Recitation.now)
        assertEquals(2, Progress.total(Progress.Kind.LISTEN))

        Recitation.repeat = 1
        rule.runOnUiThread { Recitation.play(app, 1, 1, 3) }
        // The third play starts a fresh service instance. Its foreground notification carries
        // pause at action 0 and the stopping action at action 1.
        val svc = service()
        // Reads the Intent saved inside an action's PendingIntent. It is read again on each call
        // because the notification is rebuilt when the state changes.
        fun act(i: Int) = shadowOf(shadowOf(svc).lastForegroundNotification.actions[i].actionIntent).savedIntent
        assertEquals(RecitationService.PAUSE, act(0).action)
        rule.runOnUiThread { svc.onStartCommand(Intent(act(0)), 0, 2) }
        idle(3_000)
        // Pausing holds now at 1:1 even after 3 s, longer than the three 1 s ayahs would take.
        assertTrue(Recitation.paused); assertEquals(1 to 1, Recitation.now)
        assertEquals(RecitationService.RESUME, act(0).action)
        rule.runOnUiThread { svc.onStartCommand(Intent(act(1)), 0, 3) }
        idle(100)
        assertNull(Recitation.now)
        // After the action at index 1, the service has been stopped and now is cleared.
        assertEquals(RecitationService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        rule.onNodeWithText(Recitation.reciterName()).assertDoesNotExist()

        // Under an Arabic locale the file is still asked for by its ASCII number.
        Locale.setDefault(Locale("ar", "EG"))
        rule.runOnUiThread { Recitation.play(app, 1, 1, range = Recitation.Range.AYAH) }
        idle(0)
        // Now reading 1:1 at once shows the request still matches the media info registered under
        // the ASCII-digit URL.
        assertEquals(1 to 1, Recitation.now)
    }
}
