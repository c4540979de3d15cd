/*
 * Registers a PetWidget instance with the shadow AppWidgetManager, has PetWidget.update draw it,
 * and reads the name, hearts and line text views back from the rendered view. Each button tap is
 * followed by idling the main looper so the work the click posts runs before the check. Talk
 * raises pet_wn to 1, tasbih raises Data.tasbih to 1, and nap puts the pet to sleep.
 */
package com.privaria.app

import android.appwidget.AppWidgetManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The pet widget draws name, hearts and line; its talk, nap and tasbih buttons act. */
@RunWith(RobolectricTestRunner::class)
class PetWidgetTest {
    @Test fun drawsNameHeartsAndLine_andItsButtonsAct() {
        val ctx: android.content.Context = ApplicationProvider.getApplicationContext()
        Store.init(ctx); Store.prefs.edit().clear().commit()
        Pet.species = Species.CAT
        val m = shadowOf(AppWidgetManager.getInstance(ctx))
        val id = m.createWidget(PetWidget::class.java, R.layout.widget_pet)
        PetWidget.update(ctx)
        // The view is fetched again on every call, so each read sees the widget as last updated.
        fun text(v: Int) = m.getViewFor(id).findViewById<TextView>(v).text.toString()
        assertEquals(Pet.name, text(R.id.p_name))
        assertTrue(text(R.id.p_hearts).isNotEmpty() && text(R.id.p_say).isNotEmpty())
        fun tap(v: Int) { m.getViewFor(id).findViewById<View>(v).performClick(); shadowOf(Looper.getMainLooper()).idle() }
        tap(R.id.p_talk)
        assertEquals(1, Store.prefs.getInt("pet_wn", 0))
        tap(R.id.p_tasbih)
        assertEquals(1, Data.tasbih)
        tap(R.id.p_nap)
        assertTrue(Pet.asleep())
    }
}
