/*
 * Drives PetOverlay and PetOverlayService under Robolectric. The first test checks that
 * PetOverlay.start launches the service only once Pet.floating is on and overlays may be drawn. It
 * then sends HIDE and STOP intents to a built service and watches the window manager's views and
 * the Pet fields. The second test advances the main looper two minutes at a time and checks that
 * the window's y changes only while both Pet.wander and Pet.floatMove are on. It then drags the
 * pet to the bottom centre of the screen and releases it there.
 */
package com.privaria.app

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.ViewGroup
import android.view.WindowManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

/** The floating pet starts only when on and allowed, shows, hides for an hour, and stops; it wanders with its switches and hides on the trash target. */
@RunWith(RobolectricTestRunner::class)
class PetOverlayTest {
    @Test fun startsOnlyOnAndAllowed_showsHidesForAnHour_andStops() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        Store.init(app); Store.prefs.edit().clear().commit()
        Pet.species = Species.CAT
        // Pet.floating has not been set after the clear, so no service is expected to start.
        PetOverlay.start(app); assertNull(shadowOf(app).nextStartedService)
        Pet.floating = true
        ShadowSettings.setCanDrawOverlays(false)
        // Floating alone is not enough: without the overlay permission, nothing starts either.
        PetOverlay.start(app); assertNull(shadowOf(app).nextStartedService)
        ShadowSettings.setCanDrawOverlays(true)
        PetOverlay.start(app)
        assertEquals(PetOverlayService::class.java.name, shadowOf(app).nextStartedService.component?.className)

        // The service is built separately because Robolectric records the start request without
        // running the service.
        val c = Robolectric.buildService(PetOverlayService::class.java).create().startCommand(0, 1)
        // This is a lambda, so each call reads the current list of added views rather than a
        // snapshot.
        val views = { Shadow.extract<ShadowWindowManagerImpl>(c.get().getSystemService(WindowManager::class.java)).views }
        assertEquals(1, views().size)
        c.withIntent(Intent().setAction(PetOverlay.HIDE)).startCommand(0, 2)
        assertEquals(0, views().size)
        // HIDE must push hiddenUntil more than 59 minutes ahead, which leaves a minute of slack
        // for the test's own running time.
        assertTrue(Pet.hiddenUntil > System.currentTimeMillis() + 59 * 60_000L)
        c.withIntent(Intent().setAction(PetOverlay.STOP)).startCommand(0, 3)
        assertTrue(shadowOf(c.get()).isStoppedBySelf)
        // STOP both stops the service and turns the floating switch off.
        assertFalse(Pet.floating)
    }

    @Test fun wandersOnlyWithBothSwitches_andADropOnTheTrashTargetHidesIt() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        Store.init(app); Store.prefs.edit().clear().commit()
        Pet.species = Species.CAT; Pet.floating = true; Pet.wander = false
        ShadowSettings.setCanDrawOverlays(true)
        val c = Robolectric.buildService(PetOverlayService::class.java).create().startCommand(0, 1)
        val views = { Shadow.extract<ShadowWindowManagerImpl>(c.get().getSystemService(WindowManager::class.java)).views }
        val y = { (views().first().layoutParams as WindowManager.LayoutParams).y }
        // Two minutes of main-looper time is what the test allows for a wander step to happen when
        // wandering is on.
        val later = { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2)) }
        val still = y(); later(); assertEquals(still, y())
        Pet.wander = true; later(); assertNotEquals(still, y())
        // Turning floatMove off alone freezes the position, even though wander stays on.
        Pet.floatMove = false; val moved = y(); later(); assertEquals(moved, y())

        // Touches go to the second child of the overlay's root view.
        val pet = (views().first() as ViewGroup).getChildAt(1)
        val m = app.resources.displayMetrics
        // The drop point is the horizontal centre, 20 px above the bottom edge. On a 480×800
        // display, for example, that is (240, 780).
        val tx = m.widthPixels / 2f; val ty = m.heightPixels - 20f
        fun touch(action: Int, x: Float, y: Float) = pet.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, action, x, y, 0))
        touch(MotionEvent.ACTION_DOWN, 10f, 10f); touch(MotionEvent.ACTION_MOVE, tx, ty)
        // A second window appears during the drag, and the release over it is what hides the pet.
        assertEquals(2, views().size)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))   // a slow drag is no long press
        touch(MotionEvent.ACTION_UP, tx, ty)
        assertEquals(0, views().size)
        // Dropping the pet there hides it without opening any activity.
        assertNull(shadowOf(app).nextStartedActivity)
        assertTrue(Pet.hiddenUntil > System.currentTimeMillis() + 59 * 60_000L)
    }
}
