/*
 * Drives both widget providers through Robolectric's shadow widget manager, then checks the texts
 * and text colour in their drawn views against values recomputed from Store, Alerts, Moments and
 * ThemeColors after each redraw.
 */
package com.privaria.app

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.widget.TextView
import androidx.compose.ui.graphics.toArgb
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The prayer and moment widgets draw their times and texts in the look's colours, and redraw on tick and on change. */
@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
    private val ctx: Application = ApplicationProvider.getApplicationContext()

    @Test fun prayerAndMomentWidgetsDrawAndRedraw() {
        // Store is set up and given a location first because every expected prayer time below is
        // read back from Store.times().
        Store.init(ctx); Store.setLocation(21.4225, 39.8262, "")
        // createWidget binds a widget of the given provider and layout and returns its id, which
        // getViewFor uses to read the drawn views.
        val wm = shadowOf(AppWidgetManager.getInstance(ctx))
        val pw = wm.createWidget(PrayerWidget::class.java, R.layout.widget_prayer)
        val mw = wm.createWidget(MomentWidget::class.java, R.layout.widget_moment)
        fun text(id: Int, v: Int) = wm.getViewFor(id).findViewById<TextView>(v)
        val pal = ThemeColors.of(ctx)

        PrayerWidget.updateAll(ctx)
        assertEquals(window().next.ar, text(pw, R.id.w_name).text.toString())
        assertEquals(pal.ink.toArgb(), text(pw, R.id.w_name).currentTextColor)
        assertEquals("${Prayer.FAJR.ar}\n${Alerts.timeText(Store.times().getValue(Prayer.FAJR))}", text(pw, R.id.w_t0).text.toString())
        // The FAJR offset is changed and then the tick action is sent. The expected text is
        // recomputed from Store.times() afterwards, so the check holds whatever the offset does to
        // the time.
        Store.prefs.edit().putInt("off_FAJR", 7).apply()
        PrayerWidget().onReceive(ctx, Intent(ctx, PrayerWidget::class.java).setAction("com.privaria.app.WIDGET_TICK"))
        assertEquals("${Prayer.FAJR.ar}\n${Alerts.timeText(Store.times().getValue(Prayer.FAJR))}", text(pw, R.id.w_t0).text.toString())

        MomentWidget.update(ctx)
        val first = Moments.now().firstOrNull { !Moments.done(it) }
        assertEquals(first?.title ?: "أتممت ذكر الوقت ✓", text(mw, R.id.m_title).text.toString())
        assertEquals(pal.ink.toArgb(), text(mw, R.id.m_title).currentTextColor)
        if (first != null) {
            Moments.markDone(first)
            // MomentWidget.update is not called again, so this check relies on Alerts.reschedule
            // redrawing the moment widget.
            Alerts.reschedule(ctx)
            assertEquals(Moments.now().firstOrNull { !Moments.done(it) }?.title ?: "أتممت ذكر الوقت ✓", text(mw, R.id.m_title).text.toString())
        }
    }
}
