package com.privaria.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** تُقرع عند وقت الصلاة: ترنّ إن لم يكن المنبّه متأخراً، ثم تمسح التأجيل
 *  وتعيد جدولة المنبّه. */
class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        Store.init(c)
        // A missing or unknown prayer name gives null, and the alarm still rings.
        val p = runCatching { Prayer.valueOf(i.getStringExtra("prayer") ?: "") }.getOrNull()
        // A missing "at" extra reads as 0, which always counts as fresh.
        val at = i.getLongExtra("at", 0L)
        // لا رنين لمنبّهٍ تأخر وصوله أكثر من عشر دقائق عن وقته
        val fresh = at == 0L || (System.currentTimeMillis() - at) < 10 * 60_000
        if (fresh) PrayerAlarm.ring(c, p)
        Store.prefs.edit().remove("alarm_snooze_at").apply()   // مسح التأجيل المعلّق
        PrayerAlarm.schedule(c)          // إعادة جدولة المنبّه التالي
    }
}
