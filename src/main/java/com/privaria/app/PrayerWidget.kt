/*
 * Builds the home-screen prayer widget. updateAll fills one RemoteViews with the next prayer, a
 * live countdown, a day and month from Data.hijri() and the times of the alertable prayers, then
 * pushes it to every placed instance. It also sets a one-shot alarm that broadcasts TICK back to
 * this provider shortly after the next prayer begins, so each prayer change triggers a rebuild.
 */
package com.privaria.app

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.widget.RemoteViews
import androidx.compose.ui.graphics.toArgb
import java.time.Instant
import java.time.ZoneId

/**
 * البطاقة تحمل الصلاة التالية بعدادها ومواقيت الصلوات، وتضبط إنذارها محليًا
 * لتُعيد البناء بعد دخول وقت الصلاة التالية.
 */
class PrayerWidget : AppWidgetProvider() {

    override fun onUpdate(c: Context, manager: AppWidgetManager, ids: IntArray) {
        Store.init(c)
        updateAll(c)
    }

    /** عند وصول إنذار البطاقة نحمّل Store ثم نُعيد بناءها. */
    override fun onReceive(c: Context, i: Intent) {
        // super still dispatches the standard widget broadcasts, and only the TICK action triggers
        // the rebuild here.
        super.onReceive(c, i)
        if (i.action == TICK) {
            Store.init(c)
            updateAll(c)
        }
    }

    companion object {
        /**
         * These are text view ids for the alertable prayers, in Prayer.entries order, and indexing
         * them assumes no more than five alertable prayers.
         */
        private val ids = listOf(R.id.w_t0, R.id.w_t1, R.id.w_t2, R.id.w_t3, R.id.w_t4)

        fun updateAll(c: Context) {
            val wm = AppWidgetManager.getInstance(c)
            val mine = wm.getAppWidgetIds(ComponentName(c, PrayerWidget::class.java))
            // With no placed instances nothing is drawn and no alarm is set, so the TICK chain
            // stops.
            if (mine.isEmpty()) return

            Store.init(c)

            val v = RemoteViews(c.packageName, R.layout.widget_prayer)
            // تلوّن بلون المظهر.
            val pal = ThemeColors.of(c)
            ThemeColors.background(v, R.id.w_root, pal.surface)
            v.setTextColor(R.id.w_name, pal.ink.toArgb())
            v.setTextColor(R.id.w_time, pal.gold.toArgb())
            v.setTextColor(R.id.w_count, pal.accent.toArgb())
            v.setTextColor(R.id.w_date, pal.muted.toArgb())
            val open = PendingIntent.getActivity(
                c, 7, Intent(c, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            v.setOnClickPendingIntent(R.id.w_root, open)

            // Without a location the prompt is shown and the method returns before any alarm is
            // set.
            if (!Store.hasLocation) {
                v.setTextViewText(R.id.w_name, "PrivaRia")
                v.setTextViewText(R.id.w_time, "")
                v.setTextViewText(R.id.w_date, "افتح التطبيق لتحديد موقعك")
                mine.forEach { wm.updateAppWidget(it, v) }
                return
            }

            val w = window()
            // The date comes from nextAt, not now, so after the last prayer of the day the
            // headline time is read from the next day's table.
            val today = Instant.ofEpochMilli(w.nextAt)
                .atZone(ZoneId.systemDefault()).toLocalDate()
            val nextMin = Store.times(today).getValue(w.next)
            v.setTextViewText(R.id.w_name, w.next.ar)
            v.setTextViewText(R.id.w_time, Alerts.timeText(nextMin))
            // The base is in elapsedRealtime terms, so 90 minutes until nextAt puts it 5,400,000
            // ms ahead and the countdown reaches zero at the prayer.
            v.setChronometer(R.id.w_count,
                SystemClock.elapsedRealtime() + (w.nextAt - System.currentTimeMillis()),
                "بعد %s", true)
            v.setChronometerCountDown(R.id.w_count, true)

            val hj = Data.hijri()
            v.setTextViewText(R.id.w_date, "${hj.day} ${hj.monthName}")

            // These row times come from Store.times() with no date, while the headline uses the
            // date of nextAt.
            val times = Store.times()
            Prayer.entries.filter { it.alertable }.forEachIndexed { i, p ->
                v.setTextViewText(ids[i], "${p.ar}\n${Alerts.timeText(times.getValue(p))}")
                v.setTextColor(ids[i], (if (p == w.next) pal.gold else pal.muted).toArgb())
            }

            mine.forEach { wm.updateAppWidget(it, v) }
            // العدّاد يتقدّم تلقائيًا بالكرونوميتر؛ أما الانتقال إلى الصلاة التالية فيحتاج
            // إعادة البناء، فنُوقظ البطاقة بعد دخول وقتها بقليل.
            val am = c.getSystemService(AlarmManager::class.java)
            // The broadcast fires 30 seconds after the prayer begins, and reusing request code 5
            // with FLAG_UPDATE_CURRENT replaces any pending tick instead of adding another.
            am.set(AlarmManager.RTC, w.nextAt + 30_000,
                PendingIntent.getBroadcast(c, 5,
                    Intent(c, PrayerWidget::class.java).setAction(TICK),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
        }

        private const val TICK = "com.privaria.app.WIDGET_TICK"
    }
}
