/*
 * Plays the adhan end to end under Robolectric. A voice is downloaded and its file is given a
 * duration the shadow media player can play. Prayer alerts are then fired first in full mode and
 * then in takbir-only mode. Each alert must start AdhanService, which is built from the started
 * intent and checked for whether it stops itself two seconds after the takbir.
 */
package com.privaria.app

import android.Manifest
import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

/** After a voice download from the stand-in, the prayer alert plays the adhan through AdhanService
 *  in full or takbir-only mode, and its notification's stop action ends it. */
@RunWith(RobolectricTestRunner::class)
class AdhanPlayTest {
    companion object { @get:ClassRule @JvmStatic val standIn = StandInRule() }

    private val ctx: Application = ApplicationProvider.getApplicationContext()

    /**
     * Takes the next service intent the alert started and runs create and one start command on a
     * service built from it.
     */
    private fun started(): AdhanService {
        val i = shadowOf(ctx).nextStartedService!!
        assertEquals(AdhanService::class.java.name, i.component!!.className)
        return Robolectric.buildService(AdhanService::class.java, i).create().startCommand(0, 1).get()
    }

    @Test fun fullAndTakbirOnly_stopFromNotice() {
        shadowOf(ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Store.init(ctx); Store.setLocation(21.4225, 39.8262, "")
        val v = Adhan.voices.single { it.id == "karim-sami" }
        Adhan.voiceId = v.id
        assertTrue(Adhan.download(ctx, v))
        // ShadowMediaPlayer plays only sources it has media info for; this gives the file 120
        // seconds and no prepare delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Adhan.file(ctx, v).absolutePath), ShadowMediaPlayer.MediaInfo(120_000, 0))

        Adhan.mode = 1
        Alerts.fire(ctx, Alerts.Kind.PRAYER, Prayer.DHUHR)
        val full = started()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(v.takbirMs + 2_000))
        // Two seconds past the takbir, the full adhan (120 s) is still playing.
        assertFalse(shadowOf(full).isStoppedBySelf)

        Adhan.mode = 2
        Alerts.fire(ctx, Alerts.Kind.PRAYER, Prayer.ASR)
        val takbir = started()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(v.takbirMs + 2_000))
        assertTrue(shadowOf(takbir).isStoppedBySelf)

        // The stop action is taken from the full service's foreground notice and sent back to it
        // as start id 2.
        val stop = shadowOf(shadowOf(full).lastForegroundNotification.actions.single().actionIntent).savedIntent
        assertEquals(AdhanService.STOP, stop.action)
        full.onStartCommand(Intent(stop), 0, 2)
        assertTrue(shadowOf(full).isStoppedBySelf)
    }
}
