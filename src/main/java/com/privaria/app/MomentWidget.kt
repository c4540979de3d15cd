package com.privaria.app

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import androidx.compose.ui.graphics.toArgb

/** The dhikr of this time of day on the home screen; a tap opens it in the app. */
class MomentWidget : AppWidgetProvider() {

    override fun onUpdate(c: Context, manager: AppWidgetManager, ids: IntArray) = update(c)

    companion object {
        fun update(c: Context) {
            val wm = AppWidgetManager.getInstance(c)
            val mine = wm.getAppWidgetIds(ComponentName(c, MomentWidget::class.java))
            if (mine.isEmpty()) return
            Store.init(c)
            val v = RemoteViews(c.packageName, R.layout.widget_moment)
            val pal = ThemeColors.of(c)
            ThemeColors.background(v, R.id.m_root, pal.surface)
            v.setTextColor(R.id.m_label, pal.gold.toArgb())
            v.setTextColor(R.id.m_title, pal.ink.toArgb())
            v.setTextColor(R.id.m_text, pal.muted.toArgb())
            val m = Moments.now().firstOrNull { !Moments.done(it) }
            v.setTextViewText(R.id.m_label, "ذكر الوقت")
            v.setTextViewText(R.id.m_title, m?.title ?: "أتممت ذكر الوقت ✓")
            v.setTextViewText(R.id.m_text, m?.text ?: "")
            val i = Intent(c, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            m?.coll?.let { i.putExtra("coll", it) }
            v.setOnClickPendingIntent(R.id.m_root, PendingIntent.getActivity(c, 8, i,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
            mine.forEach { wm.updateAppWidget(it, v) }
        }
    }
}
