/*
 * Drives the home-screen tasbih widget. The TAP and RESET broadcasts change the shared count in
 * Data, then the widget and the counter notice are redrawn from it. update reads Data fresh on
 * each call, so any caller that changed the count can use it to bring every placed widget in line.
 */
package com.privaria.app

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import androidx.compose.ui.graphics.toArgb

/** The tasbih on the home screen: a tap anywhere counts, ↺ resets; the counter notice sends the same actions. */
class TasbihWidget : AppWidgetProvider() {

    override fun onUpdate(c: Context, manager: AppWidgetManager, ids: IntArray) {
        Store.init(c)
        update(c)
    }

    override fun onReceive(c: Context, i: Intent) {
        // The base class first turns the standard widget broadcasts into onUpdate calls; any other
        // action falls to the else branch and returns without a second redraw.
        super.onReceive(c, i)
        when (i.action) {
            // The second argument to Haptics.tap is true when the new total is a multiple of the
            // round size, e.g. total 66 with a set of 33.
            TAP -> { Store.init(c); val n = Data.tasbihTap(); Haptics.tap(c, n % Data.tasbihSet == 0) }
            RESET -> { Store.init(c); Data.tasbihReset() }
            else -> return
        }
        update(c)
        CounterNotice.update(c)
    }

    companion object {
        const val TAP = "com.privaria.app.TASBIH_TAP"
        const val RESET = "com.privaria.app.TASBIH_RESET"

        fun update(c: Context) {
            val wm = AppWidgetManager.getInstance(c)
            val mine = wm.getAppWidgetIds(ComponentName(c, TasbihWidget::class.java))
            // With no widget placed, nothing is built.
            if (mine.isEmpty()) return
            Store.init(c)
            val n = Data.tasbih
            val set = Data.tasbihSet
            val pal = ThemeColors.of(c)
            val v = RemoteViews(c.packageName, R.layout.widget_tasbih)
            ThemeColors.background(v, R.id.t_root, pal.surface)
            // The big number is the position in the current round, and the line below gives the
            // round and the total: total 70 with a set of 33 shows 4 and round 3.
            v.setTextViewText(R.id.t_count, Quran.digits(n % set))
            v.setTextColor(R.id.t_count, pal.ink.toArgb())
            v.setTextViewText(R.id.t_round, Quran.numerals("الدورة ${n / set + 1} من $set · المجموع $n"))
            v.setTextColor(R.id.t_round, pal.muted.toArgb())
            val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            // Tapping anywhere on the widget counts, while the reset button carries its own
            // intent.
            v.setOnClickPendingIntent(R.id.t_root, PendingIntent.getBroadcast(c, 63, Intent(c, TasbihWidget::class.java).setAction(TAP), flags))
            v.setOnClickPendingIntent(R.id.t_reset, PendingIntent.getBroadcast(c, 64, Intent(c, TasbihWidget::class.java).setAction(RESET), flags))
            mine.forEach { wm.updateAppWidget(it, v) }
        }
    }
}
