/*
 * Keeps each prayer's alarm settings and the shared sound, snooze, vibration and ramp options in
 * Store.prefs. Every per-prayer setter bumps Store and then calls schedule, so the one pending
 * alarm always follows the latest settings. next scans from yesterday through eight days ahead for
 * the earliest enabled prayer time, with its offset applied. schedule registers that alarm under
 * request code 81, and snoozes use code 82, so the two never replace each other. Ringing, stopping
 * and snoozing are handed to AlarmService through intents.
 */
package com.privaria.app

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import java.time.LocalDate
import java.time.ZoneId

/** منبهات الصلاة: إعداداتها وجدولتها ورنينها. */
object PrayerAlarm {

    val snoozes = listOf(5, 10, 15, 20)
    const val RING_MIN = 10

    // ترتيب العرض: السبت أول الأسبوع (الأرقام من DayOfWeek: الاثنين = 1)
    val dayNames = listOf(
        6 to "السبت", 7 to "الأحد",
        1 to "الاثنين", 2 to "الثلاثاء",
        3 to "الأربعاء", 4 to "الخميس",
        5 to "الجمعة",
    )

    /**
     * Keys are built from the enum constant name, so renaming a Prayer constant orphans its stored
     * settings.
     */
    fun on(p: Prayer) = Store.prefs.getBoolean("alarm_on_${p.name}", false)
    fun setOn(c: Context, p: Prayer, v: Boolean) {
        Store.prefs.edit().putBoolean("alarm_on_${p.name}", v).apply(); Store.bump(); schedule(c)
    }
    /** ⚠️ بالدقائق: سالب = قبل الأذان. */
    fun offset(p: Prayer) = Store.prefs.getInt("alarm_off_${p.name}", 0)
    fun setOffset(c: Context, p: Prayer, v: Int) {
        // Offsets are clamped to two hours either side, so 200 is stored as 120 and -500 as -120.
        Store.prefs.edit().putInt("alarm_off_${p.name}", v.coerceIn(-120, 120)).apply()
        Store.bump(); schedule(c)
    }
    /** أيام الأسبوع (DayOfWeek: 1..7) — الافتراضي كل الأيام. */
    fun days(p: Prayer): Set<Int> =
        Store.prefs.getStringSet("alarm_days_${p.name}", null)
            ?.mapNotNull { it.toIntOrNull() }?.toSet() ?: (1..7).toSet()
    /**
     * Values are stored as strings because SharedPreferences only holds string sets. An empty set
     * is stored as is rather than as null, so days returns it and next never picks that prayer
     * even while it is on.
     */
    fun setDays(c: Context, p: Prayer, v: Set<Int>) {
        Store.prefs.edit().putStringSet("alarm_days_${p.name}", v.map { it.toString() }.toSet()).apply()
        Store.bump(); schedule(c)
    }

    var sound: Int
        get() = Store.prefs.getInt("alarm_sound", 0)
        set(v) { Store.prefs.edit().putInt("alarm_sound", v).apply(); Store.bump() }
    var uri: String
        get() = Store.prefs.getString("alarm_uri", "") ?: ""
        set(v) { Store.prefs.edit().putString("alarm_uri", v).apply(); Store.bump() }
    var uriName: String
        get() = Store.prefs.getString("alarm_uri_name", "") ?: ""
        set(v) { Store.prefs.edit().putString("alarm_uri_name", v).apply(); Store.bump() }
    /** صوت الأذان الخاص بالمنبه — لو مش مضبوط = صوت الأذان المختار في Adhan. */
    var adhanVoice: String
        get() = Store.prefs.getString("alarm_adhan_voice", null) ?: Adhan.voiceId
        set(v) { Store.prefs.edit().putString("alarm_adhan_voice", v).apply(); Store.bump() }
    /**
     * Falls back to Adhan.voice() when the stored id no longer matches any entry in Adhan.voices.
     */
    fun adhan(): Adhan.Voice = Adhan.voices.firstOrNull { it.id == adhanVoice } ?: Adhan.voice()

    var snooze: Int
        get() = Store.prefs.getInt("alarm_snooze", 10)
        set(v) { Store.prefs.edit().putInt("alarm_snooze", v).apply(); Store.bump() }
    var vibrate: Boolean
        get() = Store.prefs.getBoolean("alarm_vibrate", true)
        set(v) { Store.prefs.edit().putBoolean("alarm_vibrate", v).apply(); Store.bump() }
    var inCall: Int
        get() = Store.prefs.getInt("alarm_in_call", 1)
        set(v) { Store.prefs.edit().putInt("alarm_in_call", v).apply(); Store.bump() }
    var ramp: Boolean
        get() = Store.prefs.getBoolean("alarm_ramp", true)
        set(v) { Store.prefs.edit().putBoolean("alarm_ramp", v).apply(); Store.bump() }

    fun anyOn() = Prayer.entries.any { on(it) }

    /** وقت صلاة يوم معيّن بعد الإزاحة — بالملي ثانية. */
    fun at(p: Prayer, d: LocalDate): Long {
        // getValue throws if the day's times lack this prayer. The value is minutes from midnight
        // plus the offset, for example 300 (05:00) with offset -15 gives 285, which is 04:45.
        val m = Store.times(d).getValue(p) + offset(p)
        // plusMinutes accepts negative or over-1440 totals and rolls into the neighbouring day,
        // which is why next also checks yesterday.
        return d.atStartOfDay(ZoneId.systemDefault()).plusMinutes(m.toLong()).toInstant().toEpochMilli()
    }

    /** أقرب إنذار جاي بعد after (البحث بيبدأ من امبارح). */
    fun next(after: Long = System.currentTimeMillis()): Pair<Prayer, Long>? {
        if (!Store.hasLocation) return null
        val today = LocalDate.now()
        // Yesterday covers a late prayer whose positive offset lands after midnight. Eight days
        // ahead reaches a prayer enabled on only one weekday.
        for (i in -1..8) {
            val d = today.plusDays(i.toLong())
            val day = d.dayOfWeek.value
            // The one-second margin skips the alarm that is firing right now, so rescheduling from
            // the receiver moves on to the following one. The first day with any candidate returns
            // its earliest time.
            Prayer.entries.filter { on(it) && day in days(it) }.map { it to at(it, d) }
                .filter { it.second > after + 1000 }.minByOrNull { it.second }
                ?.let { return it }
        }
        return null
    }

    // — الجدولة ————————————————————————————————————————————————————————
    private fun pi(c: Context, code: Int, p: Prayer?, at: Long): PendingIntent =
        PendingIntent.getBroadcast(c, code,
            Intent(c, AlarmReceiver::class.java).putExtra("prayer", p?.name).putExtra("at", at),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    /** showIntent: صفحة المنبهات لما المستخدم يفتح المنبّه القادم من الشريط. */
    private fun show(c: Context): PendingIntent =
        PendingIntent.getActivity(c, 83,
            Intent(c, MainActivity::class.java).putExtra("page", "alarms"),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    /** بيضبط أقرب منبّه بس. */
    fun schedule(c: Context) {
        Store.init(c)
        val am = c.getSystemService(AlarmManager::class.java)
        // PendingIntent matching ignores extras, so this placeholder cancels whatever alarm was
        // last set with code 81.
        am.cancel(pi(c, 81, null, 0))
        // With no location or no enabled prayer, the old alarm stays cancelled and nothing new is
        // set.
        val (p, t) = next() ?: return
        set(am, t, pi(c, 81, p, t), show(c))
    }

    // — الغفوة: منبّه تاني بعد snooze دقيقة ——————————————————————————————
    fun snoozeNow(c: Context, p: Prayer?) {
        // The Long multiplier keeps the milliseconds out of Int range issues, for example 10
        // minutes gives 600000.
        val t = System.currentTimeMillis() + snooze * 60_000L
        // Saved so that snoozedUntil can report the pending snooze.
        Store.prefs.edit().putLong("alarm_snooze_at", t).apply()
        set(c.getSystemService(AlarmManager::class.java), t, pi(c, 82, p, t), show(c))
    }

    fun cancelSnooze(c: Context) {
        // The placeholder matches the snooze alarm by request code alone, since extras are
        // ignored.
        c.getSystemService(AlarmManager::class.java).cancel(pi(c, 82, null, 0))
        Store.prefs.edit().remove("alarm_snooze_at").apply()
    }

    /** وقت الغفوة لو لسه شغالة (فاضلالها وقت)، وإلا 0. */
    fun snoozedUntil(): Long {
        val t = Store.prefs.getLong("alarm_snooze_at", 0L)
        // A stale timestamp from a snooze that has already fired reads as 0.
        return if (t > System.currentTimeMillis()) t else 0L
    }

    // من غير إذن المنبهات الدقيقة بيرجع لإنذار غير دقيق
    private fun set(am: AlarmManager, t: Long, op: PendingIntent, show: PendingIntent) {
        // setAlarmClock also exposes show as the system's next-alarm entry, while the inexact path
        // has no such entry.
        if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms())
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t, op)
        else am.setAlarmClock(AlarmManager.AlarmClockInfo(t, show), op)
    }

    /**
     * Before API 34 full-screen intents are treated as always allowed.
     */
    fun canFullScreen(c: Context): Boolean =
        Build.VERSION.SDK_INT < 34 || c.getSystemService(NotificationManager::class.java).canUseFullScreenIntent()

    fun fullScreenSettings(c: Context) {
        // runCatching swallows a failure to open the settings screen, such as a missing activity.
        if (Build.VERSION.SDK_INT >= 34) runCatching {
            c.startActivity(Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                Uri.parse("package:${c.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    // — الرنين والإيقاف ————————————————————————————————————————————————
    fun ring(c: Context, p: Prayer?, test: Boolean = false) {
        val i = Intent(c, AlarmService::class.java).putExtra("prayer", p?.name).putExtra("test", test)
        // A failed foreground start is only logged, so no alarm rings in that case.
        runCatching { c.startForegroundService(i) }.onFailure { Log.w("PrivaRia", "alarm start", it) }
    }
    fun stop(c: Context) {
        // Talks to an already running AlarmService by action instead of starting a new ring.
        c.startService(Intent(c, AlarmService::class.java).setAction("com.privaria.app.ALARM_STOP"))
    }
    fun snoozeRinging(c: Context) {
        c.startService(Intent(c, AlarmService::class.java).setAction("com.privaria.app.ALARM_SNOOZE"))
    }

    /**
     * A null prayer marks a test ring.
     */
    fun title(p: Prayer?): String = p?.let { "منبه صلاة ${it.ar}" } ?: "تجربة المنبه"
    fun line(p: Prayer?): String = if (p == null) "هكذا سيرنّ المنبه" else {
        val o = offset(p)
        // A negative offset rings before the adhan, so -10 reads as the prayer coming in 10
        // minutes. A positive one reads as the time having begun that many minutes ago.
        when {
            o < 0 -> "${p.ar} بعد ${-o} دقيقة"
            o > 0 -> "دخل وقت ${p.ar} قبل $o دقيقة"
            p == Prayer.FAJR -> "حان وقت الفجر · الصلاة خير من النوم"
            p == Prayer.SUNRISE -> "الشروق الآن"
            else -> "حان وقت صلاة ${p.ar}"
        }
    }
}
