/*
 * Builds a time-sorted list of alert events for today and tomorrow from stored prayer times and
 * settings, and arms one AlarmManager broadcast for the earliest event still ahead. When that
 * broadcast comes, fire turns the event's kind into a notification on the matching channel.
 * reschedule is the path that ties these together: it recomputes upcoming(), cancels and re-arms
 * the single pending broadcast to AlertReceiver, and records the chosen event in the
 * "privaria_alarm" preferences, which also hold the "silenced" flag shared by silence and
 * unsilence. A focus timer keeps its end time, length and title in Store, with an exact alarm to
 * FocusReceiver and a countdown notification. Location code returns a recent cached fix or asks
 * one provider for a live one, and resolvePlace names the place off the main thread before
 * rescheduling.
 */
package com.privaria.app

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

// نظام التنبيهات: أوقات الصلاة، وتذكيرات قبل الصلاة، وتذكير بقية الأذكار
// الصباحية/المسائية، وجلسات التركيز، وتحديد الموقع.
object Alerts {

    // معرّفات الإشعارات وقنواتها
    const val ID_PRAYER = 10
    /**
     * Shared by every kind except PRAYER, FAST and OCCASION, so a newer reminder replaces any such
     * reminder still on screen.
     */
    private const val ID_REMIND = 11
    /**
     * The night-before and same-day occasion notices have their own ids, so neither replaces the
     * other or a regular reminder.
     */
    private const val ID_EVE = 12
    private const val ID_DAY = 13
    /**
     * Used for both the running countdown and the end-of-session notice, so the end notice
     * replaces the countdown.
     */
    const val ID_FOCUS = 14
    private const val CH_FOCUS = "focus_run"
    private const val CH_FOCUS_DONE = "focus_done"

    /**
     * Created in channels(); CH_OCCASION below is created lazily inside fire.
     */
    private const val CH_REMIND = "remind"
    private const val CH_OCCASION = "occasions"

    /**
     * reschedule stores kind.name in preferences, so renaming an entry changes the stored value.
     */
    enum class Kind { PRAYER, BEFORE, MORNING, EVENING, SLEEP, DHIKR, KAHF, FAST, SUHOOR, KHATMA, DUA, SADAQA, OCCASION }
    /**
     * at is epoch milliseconds. For kinds not tied to a prayer, each branch of upcoming passes a
     * fixed Prayer, and fire reads p only for PRAYER and BEFORE.
     */
    data class Event(val at: Long, val kind: Kind, val prayer: Prayer)

    // ---------- التقويم ----------

    /** نص الوقت بنظام 12 ساعة (ص/م). */
    fun timeText(minutes: Int): String =
        LocalTime.of((minutes / 60).mod(24), minutes.mod(60))
            .format(DateTimeFormatter.ofPattern("h:mm a", Locale("ar")))

    /**
     * Minutes are added to the start of the day in the system zone, so negative values fall on the
     * previous day and values of 1440 or more on the next. For example, -30 gives 23:30 of the day
     * before. plusMinutes counts elapsed time, so on a clock-change day the wall time shifts by
     * the change.
     */
    private fun epoch(date: LocalDate, minutes: Int): Long =
        date.atStartOfDay(ZoneId.systemDefault()).plusMinutes(minutes.toLong())
            .toInstant().toEpochMilli()

    /** التنبيهات المقبلة مرتّبة زمنيًا لليوم والغد. */
    fun upcoming(): List<Event> {
        /**
         * With no location there are no events, and reschedule then leaves no alarm armed.
         */
        if (!Store.hasLocation) return emptyList()
        val out = mutableListOf<Event>()
        /**
         * Tomorrow is included so a next event exists after today's last one; events already past
         * are filtered out by reschedule.
         */
        for (date in listOf(LocalDate.now(), LocalDate.now().plusDays(1))) {
            // t gives minutes after midnight per prayer; getValue throws if a prayer used below is
            // missing from the map.
            val t = Store.times(date)
            for (p in Prayer.entries) {
                // Only prayers that are both alertable and switched on by the user get PRAYER and
                // BEFORE events.
                if (!p.alertable || !Store.alert(p)) continue
                out.add(Event(epoch(date, t.getValue(p)), Kind.PRAYER, p))
                // BEFORE sits Store.before minutes ahead of the prayer. For example, Fajr at 300
                // (5:00) with before 10 gives 290 (4:50).
                if (Store.before > 0)
                    out.add(Event(epoch(date, t.getValue(p) - Store.before), Kind.BEFORE, p))
            }
            // A value of 0 means at Fajr itself and a negative value disables the reminder. For
            // example, Fajr 300 plus 30 gives 5:30.
            if (Store.morningAfter >= 0)
                out.add(Event(epoch(date, t.getValue(Prayer.FAJR) + Store.morningAfter), Kind.MORNING, Prayer.FAJR))
            if (Store.eveningAfter >= 0)
                out.add(Event(epoch(date, t.getValue(Prayer.ASR) + Store.eveningAfter), Kind.EVENING, Prayer.ASR))
            // sleepAt is minutes after midnight; a negative value disables it.
            if (Data.sleepAt >= 0)
                out.add(Event(epoch(date, Data.sleepAt), Kind.SLEEP, Prayer.ISHA))
            // Stops once khatmaPage reaches PAGES.
            if (Data.khatmaRemindAt >= 0 && Data.khatmaPage < Data.PAGES)
                out.add(Event(epoch(date, Data.khatmaRemindAt), Kind.KHATMA, Prayer.DHUHR))
            // salawatEvery is in hours, and events run from 540 to 1260 inclusive. For example,
            // every 3 hours gives 9:00, 12:00, 15:00, 18:00 and 21:00, which is five events a day.
            if (Data.salawatEvery > 0) {
                val step = Data.salawatEvery * 60
                var m = 9 * 60
                while (m <= 21 * 60) {               // بين ٩ صباحًا و٩ مساءً
                    out.add(Event(epoch(date, m), Kind.DHIKR, Prayer.DHUHR)); m += step
                }
            }
            // Fixed at 600 minutes (10:00), Fridays only.
            if (Data.kahf && date.dayOfWeek == DayOfWeek.FRIDAY)
                out.add(Event(epoch(date, 10 * 60), Kind.KAHF, Prayer.DHUHR))   // ١٠ صباحًا
            // فضل الأيام والليالي: تذكير «غدًا» ليلةَ ما قبل المناسبة، وتذكير «اليوم»
            // بعد فجر يومها إن كان فيها فضل غير الكهف.
            if (Data.fastReminder) {
                // Checks the following day but places the event at DayInfo.eveAt on this date, so
                // the notice comes the evening before. The tomorrow pass therefore looks at the
                // day after tomorrow.
                if (DayInfo.of(date.plusDays(1)) != null)
                    out.add(Event(epoch(date, DayInfo.eveAt), Kind.FAST, Prayer.ISHA))
            }
            if (Data.dayReminder) {
                val mine = DayInfo.of(date)
                // Fires only if some part is not the Kahf one, so a Friday whose only part is Kahf
                // gets just the KAHF event. The event is set 20 minutes after Fajr.
                if (mine?.parts?.any { !it.kahf } == true)
                    out.add(Event(epoch(date, t.getValue(Prayer.FAJR) + 20),
                        Kind.OCCASION, Prayer.FAJR))
            }
            if (Sadaqa.remindsOn(date))
                out.add(Event(epoch(date, Sadaqa.remindAt), Kind.SADAQA, Prayer.ASR))
            // Duas.events yields minutes of the day, and each becomes a DUA event.
            Duas.events(date, t).forEach { m -> out.add(Event(epoch(date, m), Kind.DUA, Prayer.ISHA)) }
            // سحور رمضان: تنبيه قبل الفجر بعدد الدقائق المختار
            if (Data.suhoorBefore > 0 && Data.hijri(date).month == 9)
                out.add(Event(epoch(date, t.getValue(Prayer.FAJR) - Data.suhoorBefore),
                    Kind.SUHOOR, Prayer.FAJR))
        }
        /**
         * sortedBy is stable, so events at the same moment keep the order in which they were added
         * above.
         */
        return out.sortedBy { it.at }
    }

    /** إعادة جدولة التنبيه القادم وتحديث الودجات. */
    fun reschedule(c: Context) {
        // Store is initialised first because upcoming() and the calls below read from it.
        Store.init(c)
        // Each call is wrapped so that a failure there cannot stop the alarm from being re-armed.
        runCatching { PrayerAlarm.schedule(c) }
        runCatching { MomentWidget.update(c) }
        val am = c.getSystemService(AlarmManager::class.java)
        // The 2-second margin keeps an event that is firing right now from being chosen again.
        val next = upcoming().firstOrNull { it.at > System.currentTimeMillis() + 2_000 }
        // Request code 1 with this explicit intent names the one alert PendingIntent, so cancel
        // and set always act on the same alarm.
        val pi = PendingIntent.getBroadcast(c, 1, Intent(c, AlertReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // Cancelled before the null check, so when nothing is upcoming no stale alarm stays armed.
        am.cancel(pi)
        TasbihNotice.update(c)
        if (next == null) { PrayerWidget.updateAll(c); return }
        // The intent carries no extras, so the chosen event's time, kind and prayer are kept in
        // these preferences instead.
        c.getSharedPreferences("privaria_alarm", Context.MODE_PRIVATE).edit()
            .putLong("at", next.at).putString("kind", next.kind.name)
            .putString("prayer", next.prayer.name).apply()
        exact(am, next.at, pi)
        PrayerWidget.updateAll(c)
    }

    fun exact(am: AlarmManager, at: Long, pi: PendingIntent) {
        // بدون إذن الإنذار الدقيق نلجأ إلى إنذار غير دقيق
        if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms())
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
        else
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
    }

    // ---------- القنوات والإشعارات ----------

    // نسخة واحدة فقط من قناة الصلاة؛ عند تغيّر الصوت تُحذف القديمة لأن الأندرويد
    // لا يغيّر صوت قناة قائمة بعد إنشائها
    private fun prayerChannel(c: Context): String {
        val nm = c.getSystemService(NotificationManager::class.java)
        val sound = Store.sound
        // The id embeds the sound string's hash as unsigned hex, so a new sound yields a new id.
        // Silent mode uses "prayer_silent", and a null sound uses "prayer_default".
        val id = when {
            Store.silent -> "prayer_silent"
            else -> "prayer_" + (sound?.hashCode()?.toUInt()?.toString(16) ?: "default")
        }
        // Runs only when that id is missing. It deletes every channel whose id starts with
        // "prayer_", including "prayer_notice_adhan", which adhanNoticeChannel recreates the next
        // time it is needed.
        if (nm.getNotificationChannel(id) == null) {
            nm.notificationChannels.filter { it.id.startsWith("prayer_") }.forEach {
                nm.deleteNotificationChannel(it.id)
            }
            nm.createNotificationChannel(NotificationChannel(id, "أوقات الصلاة",
                NotificationManager.IMPORTANCE_HIGH).apply {
                // Silent mode removes the sound but keeps vibration.
                if (Store.silent) setSound(null, null)
                else {
                    // Falls back to the system default notification tone when no sound is stored.
                    val uri = sound?.let { Uri.parse(it) }
                        ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                    setSound(uri, AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                }
                enableVibration(true)
            })
        }
        return id
    }

    // قناة إشعار «حان الآن» حين يعمل الأذان: صامتة لأن الصوت يأتي من مشغّل الأذان.
    private fun adhanNoticeChannel(c: Context): String {
        // The id is fixed. It is created on first use and removed only by the prefix sweep in
        // prayerChannel.
        val id = "prayer_notice_adhan"
        val nm = c.getSystemService(NotificationManager::class.java)
        if (nm.getNotificationChannel(id) == null) {
            nm.createNotificationChannel(NotificationChannel(id, "أوقات الصلاة (مع الأذان)",
                NotificationManager.IMPORTANCE_HIGH).apply {
                setSound(null, null)
                enableVibration(true)
            })
        }
        return id
    }

    /**
     * Called before each post. Re-creating a channel with an existing id does not reset the user's
     * sound or importance for it.
     */
    fun channels(c: Context) {
        val nm = c.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel(CH_REMIND, "تذكير قبل الصلاة والأذكار",
            NotificationManager.IMPORTANCE_DEFAULT))
        // جلسة التركيز: قناة هادئة بلا شارة لإشعار الجلسة الجارية
        nm.createNotificationChannel(NotificationChannel(CH_FOCUS, "جلسة التركيز الجارية",
            NotificationManager.IMPORTANCE_LOW).apply { setShowBadge(false) })
        nm.createNotificationChannel(NotificationChannel(CH_FOCUS_DONE, "انتهاء جلسة التركيز",
            NotificationManager.IMPORTANCE_HIGH))
    }

    /** هل يمكن إظهار إشعارات الآن (إذن أندرويد ١٣+)؟ */
    fun canPost(c: Context): Boolean =
        Build.VERSION.SDK_INT < 33 ||
            c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * The request code is tab.hashCode(), so each tab gets its own PendingIntent, and
     * FLAG_UPDATE_CURRENT refreshes its extras.
     */
    private fun open(c: Context, tab: String): PendingIntent = PendingIntent.getActivity(
        c, tab.hashCode(), Intent(c, MainActivity::class.java)
            .putExtra("tab", tab).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    fun fire(c: Context, kind: Kind, p: Prayer) {
        // This returns before any branch runs, so without permission the PRAYER side effects are
        // skipped too: stopping focus, starting the adhan and priority mode.
        if (!canPost(c)) return
        channels(c)
        val nm = c.getSystemService(NotificationManager::class.java)
        val b = when (kind) {
            Kind.PRAYER -> {
                // الأذكار المؤجلة لما بعد هذه الصلاة تُذكَر هنا، ويفتح الإشعار لائحتها
                val tasks = Store.openTasksAfter(p)
                val text = if (tasks.isEmpty()) "حيّ على الصلاة"
                    else "بعد ${p.ar}: " + tasks.joinToString("، ") { it.text }
                // إن بدأ الأذان أثناء جلسة تركيز تُوقَف وتُحسب دقائقها المنجزة
                val text2 = if (Data.focusStopsAtAdhan && Store.focusEnd > System.currentTimeMillis() &&
                    !Store.focusIsBreak) {
                    // Elapsed whole minutes since the session began, where the start is focusEnd
                    // minus its length. For example, a 25-minute session ending at 10:25 with the
                    // adhan at 10:12:40 gives 12.
                    val done = ((System.currentTimeMillis() -
                        (Store.focusEnd - Store.focusMinutes * 60_000L)) / 60_000L).toInt()
                    // Cancels the end alarm so focusEnded will not also credit this session.
                    stopFocus(c)
                    if (done > 0) Store.addFocus(done)
                    "$text · أُوقفت جلسة التركيز ($done دقيقة)"
                } else text
                // When the adhan will play, the notice goes to the soundless adhan channel so the
                // sound is not doubled.
                val spoke = Adhan.willPlay(c, p)
                if (spoke) Adhan.start(c, p)
                // بدء الأذان = وضع الأولوية (إن خُوِّل ذلك) لعدد الدقائق المختار
                silence(c)
                // The "prayed" button broadcasts with request code 40 plus the prayer's ordinal,
                // giving each prayer its own PendingIntent.
                Notification.Builder(c, if (spoke) adhanNoticeChannel(c) else prayerChannel(c))
                    .setContentTitle("حان الآن وقت صلاة ${p.ar}")
                    .setContentText(text2)
                    .setStyle(Notification.BigTextStyle().bigText(text2))
                    .setCategory(Notification.CATEGORY_REMINDER)
                    .setContentIntent(open(c, if (tasks.isEmpty()) "prayer" else "tasks"))
                    .addAction(Notification.Action.Builder(null, "صليت ✓",
                        PendingIntent.getBroadcast(c, 40 + p.ordinal,
                            Intent(c, AlertReceiver::class.java).setAction("com.privaria.app.PRAYED")
                                .putExtra("prayer", p.name),
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                    ).build())
            }
            // The timeout equals the lead time, for example 10 minutes, so the notice clears when
            // the prayer time arrives.
            Kind.BEFORE -> Notification.Builder(c, CH_REMIND)
                .setContentTitle("صلاة ${p.ar} بعد ${Store.before} دقائق")
                .setContentText("استعد للصلاة")
                .setContentIntent(open(c, "prayer"))
                // يُزال من الشريط تلقائيًا عند دخول وقت الصلاة
                .setTimeoutAfter(Store.before * 60_000L)
            // The body is the count of remaining daily adhkar, from awradLeft.
            Kind.MORNING -> Notification.Builder(c, CH_REMIND)
                .setContentTitle("أذكار الصباح").setContentText(awradLeft())
                .setContentIntent(open(c, "adhkar"))
            Kind.EVENING -> Notification.Builder(c, CH_REMIND)
                .setContentTitle("أذكار المساء").setContentText(awradLeft())
                .setContentIntent(open(c, "adhkar"))
            Kind.KHATMA -> {
                // From is the first unread page. To adds today's remaining wird and is capped at
                // PAGES. For example, page 100 with 5 left gives pages 101 to 105.
                val from = Data.khatmaPage + 1
                val to = (Data.khatmaPage + Data.wirdLeftToday()).coerceAtMost(Data.PAGES)
                // Once any pages have been read today, the text praises progress instead of giving
                // the range.
                val done = Data.pagesToday()
                // الضغط يفتح المصحف على أول صفحة ورْد اليوم
                Notification.Builder(c, CH_REMIND).setContentTitle("وِرد القرآن")
                    .setContentText(if (done > 0) "قرأت اليوم $done صفحة، بارك الله فيك"
                        else "وردك اليوم: من الصفحة $from إلى $to")
                    .setContentIntent(PendingIntent.getActivity(c, 77,
                        Intent(c, MainActivity::class.java)
                            .putExtra("quran", Quran.firstOfPageSafe(c, from))
                            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            }
            Kind.SLEEP -> Notification.Builder(c, CH_REMIND)
                .setContentTitle("أذكار النوم").setContentText("باسمك اللهم أموت وأحيا")
                .setContentIntent(open(c, "adhkar"))
            Kind.DHIKR -> {
                // The index is the number of hours since the epoch modulo the list size, so the
                // text stays the same within an hour and rotates hourly.
                val z = Content.reminders[(System.currentTimeMillis() / 3_600_000 % Content.reminders.size).toInt()]
                Notification.Builder(c, CH_REMIND).setContentTitle("ذكر").setContentText(z)
                    .setContentIntent(open(c, "adhkar"))
                    .setTimeoutAfter(50 * 60_000L)   // لا يبقى معلّقًا طوال الساعة
            }
            // A tap opens MainActivity with today's date as "day", using request code 80.
            Kind.KAHF -> Notification.Builder(c, CH_REMIND)
                .setContentTitle("يوم الجمعة المبارك")
                .setContentText("اغتسل وتطيّب وبكّر إلى الصلاة، واقرأ الكهف، وأكثر من الصلاة على النبي ﷺ")
                .setStyle(Notification.BigTextStyle().bigText(
                    "• الغسل والطيب ولبس أحسن الثياب\n" +
                    "• التبكير إلى المسجد والإنصات للخطبة\n" +
                    "• قراءة سورة الكهف\n" +
                    "• الإكثار من الصلاة على النبي ﷺ\n" +
                    "• الدعاء في آخر ساعة بعد العصر"))
                .setContentIntent(PendingIntent.getActivity(c, 80,
                    Intent(c, MainActivity::class.java)
                        .putExtra("day", LocalDate.now().toString())
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            // FAST describes tomorrow and is posted the evening before, while OCCASION describes
            // today.
            Kind.FAST, Kind.OCCASION -> {
                // فرع واحد لتذكيرين: «غدًا» ليلةَ المناسبة، و«اليوم» صباحها
                val today = kind == Kind.OCCASION
                val day = if (today) LocalDate.now() else LocalDate.now().plusDays(1)
                val info = DayInfo.of(day)
                val parts = info?.parts ?: emptyList()
                // With two or more parts the title joins their names; otherwise it uses the day's
                // title, or empty text when there is no info.
                val tail = if (parts.size >= 2)
                    "يجتمع فضلان: " + parts.joinToString(" + ") { it.name }
                else info?.title ?: ""
                val title = (if (today) "اليوم " else "غدًا ") + tail
                // إن ذُكر الصيام في سنن الفضلين المجتمعين نبّهنا إلى صيام واحد يجمعهما
                val said = parts.size >= 2 && parts.any { p ->
                    p.sunan.any { it.text.contains("صيام") || it.text.contains("صوم") }
                }
                val text = if (said) "صيام واحد يجمع الفضلين، فانوِه من الليل"
                    else info?.let { DayInfo.line(it) } ?: ""
                // One block per part: icon and name, then its first virtue and first sunna, or
                // empty text when it has none.
                val body = parts.joinToString("\n\n") { p ->
                    "${p.icon} ${p.name}\n${p.virtue.firstOrNull()?.text ?: ""}\n• ${p.sunan.firstOrNull()?.text ?: ""}"
                }
                // Separate request codes 76 and 81 let both notices exist at once, each with its
                // own day extra.
                val tap = PendingIntent.getActivity(c, if (today) 76 else 81,
                    Intent(c, MainActivity::class.java)
                        .putExtra("tab", "prayer").putExtra("day", day.toString())
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                // Created at each such post; an existing channel keeps its user settings.
                nm.createNotificationChannel(NotificationChannel(CH_OCCASION,
                    "المناسبات (قبلها بليلة ويومها)", NotificationManager.IMPORTANCE_DEFAULT))
                Notification.Builder(c, CH_OCCASION)
                    .setContentTitle(title)
                    .setContentText("$text · اضغط لفضله وسننه")
                    .setStyle(Notification.BigTextStyle().bigText(
                        "$body\n\nاضغط لفضله وسننه كاملة"))
                    .setContentIntent(tap)
            }
            // Picked by day of year modulo the list size, so the text is the same all day.
            Kind.SADAQA -> Notification.Builder(c, CH_REMIND)
                .setContentTitle("صدقة اليوم")
                .setContentText(Sadaqa.virtues[LocalDate.now().dayOfYear % Sadaqa.virtues.size])
                .setContentIntent(PendingIntent.getActivity(c, 79,
                    Intent(c, MainActivity::class.java).putExtra("page", "sadaqa")
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            // Removed after one hour if not dismissed.
            Kind.DUA -> Notification.Builder(c, CH_REMIND)
                .setContentTitle("وقت إجابة: ${Duas.whichTime()}")
                .setContentText(Duas.reminderText())
                .setStyle(Notification.BigTextStyle().bigText(Duas.reminderText()))
                .setTimeoutAfter(60 * 60_000L)
                .setContentIntent(PendingIntent.getActivity(c, 78,
                    Intent(c, MainActivity::class.java).putExtra("adhkarsec", 3)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            // Opens the prayer tab.
            Kind.SUHOOR -> Notification.Builder(c, CH_REMIND)
                .setContentTitle("السحور")
                .setContentText("الفجر بعد ${Data.suhoorBefore} دقيقة · تسحروا فإن في السحور بركة")
                .setContentIntent(open(c, "prayer"))
        }
        // Shared settings for every kind; a small icon is required to post.
        b.setSmallIcon(R.drawable.ic_stat_zikr).setAutoCancel(true)
            .setColor(0xFF1A3274.toInt())
        // للصلاة ولتذكير الليلة ولتذكير اليوم معرّفاتها، وبقية التذكيرات تتشارك معرّفًا
        val id = when (kind) {
            Kind.PRAYER -> ID_PRAYER
            Kind.FAST -> ID_EVE
            Kind.OCCASION -> ID_DAY
            else -> ID_REMIND
        }
        // Notifying with an id already shown replaces that notification. testSound also uses
        // ID_PRAYER, so a test replaces a real prayer notice.
        nm.notify(id, b.build())
    }

    /** يضع الجهاز في وضع الأولوية (عدم الإزعاج) عددَ الدقائق المختار بعد الأذان.
     *  يتطلب إذن «عدم الإزعاج». */
    private fun silence(c: Context) {
        val minutes = Data.silentAfterAdhan
        // Zero or a negative value turns this off.
        if (minutes <= 0) return
        val nm = c.getSystemService(NotificationManager::class.java)
        // Needs the user-granted "Do Not Disturb" access.
        if (!nm.isNotificationPolicyAccessGranted) return
        // Acts only when all interruptions are currently allowed. If the user already chose a
        // filter, nothing is changed or flagged, and an UNSILENCE alarm from an earlier adhan
        // stays as it is.
        if (nm.currentInterruptionFilter != NotificationManager.INTERRUPTION_FILTER_ALL) return
        nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY)
        // نتذكّر أننا المُسكِت، فلا نلمس ما فعله المستخدم يدويًا
        c.getSharedPreferences("privaria_alarm", Context.MODE_PRIVATE)
            .edit().putBoolean("silenced", true).apply()
        // The UNSILENCE alarm uses request code 3. For example, 15 minutes gives now plus 900,000
        // ms.
        val am = c.getSystemService(AlarmManager::class.java)
        val at = System.currentTimeMillis() + minutes * 60_000L
        val pi = PendingIntent.getBroadcast(c, 3,
            Intent(c, AlertReceiver::class.java).setAction("com.privaria.app.UNSILENCE"),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        exact(am, at, pi)
    }

    /** يعيد الإشعارات كلها إن كنّا نحن من وضع الجهاز في وضع الأولوية. */
    fun unsilence(c: Context) {
        val sp = c.getSharedPreferences("privaria_alarm", Context.MODE_PRIVATE)
        // Returns when the flag was never set by silence.
        if (!sp.getBoolean("silenced", false)) return     // لم نكن نحن من أسكته
        // Cleared before the access check, so the flag does not linger if access was revoked.
        sp.edit().putBoolean("silenced", false).apply()
        val nm = c.getSystemService(NotificationManager::class.java)
        if (!nm.isNotificationPolicyAccessGranted) return
        // Restores ALL only if priority mode is still on, leaving any other filter the user picked
        // since.
        if (nm.currentInterruptionFilter == NotificationManager.INTERRUPTION_FILTER_PRIORITY)
            nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL)
    }

    /**
     * Goes through prayerChannel, so it also creates or replaces the channel for the current
     * sound.
     */
    fun testSound(c: Context) {
        if (!canPost(c)) return
        val n = Notification.Builder(c, prayerChannel(c))
            .setSmallIcon(R.drawable.ic_stat_zikr)
            .setContentTitle("تجربة تنبيه الصلاة")
            .setContentText(if (Store.silent) "اهتزاز فقط، بلا صوت" else "هكذا سيبدو تنبيه الأذان")
            .setAutoCancel(true).setColor(0xFF1A3274.toInt()).build()
        c.getSystemService(NotificationManager::class.java).notify(ID_PRAYER, n)
    }

    private fun awradLeft(): String {
        // Only adhkar with a positive target that are not done count as remaining.
        val left = Store.adhkar().filter { it.target > 0 && !it.done }
        return if (left.isEmpty()) "أتممت أورادك اليوم، بارك الله فيك"
        else "بقي ${left.size} من أورادك اليوم"
    }

    // ---------- عدّاد جلسة التركيز ----------
    //
    // إشعار مستمر بعدّاد تنازلي، مع إنذار دقيق ينهي الجلسة في وقتها.
    // الجلسة تعيش في Store فتنجو من إغلاق التطبيق.

    fun startFocus(c: Context, minutes: Int, isBreak: Boolean, title: String) {
        // A break keeps the previous work length in focusMinutes; only focusEnd reflects the
        // break's length.
        Store.focusMinutes = if (isBreak) Store.focusMinutes else minutes
        Store.focusIsBreak = isBreak
        Store.focusTitle = title
        val at = System.currentTimeMillis() + minutes * 60_000L
        Store.focusEnd = at
        val am = c.getSystemService(AlarmManager::class.java)
        // The same action always yields the same PendingIntent, which lets stopFocus cancel this
        // alarm.
        val pi = focusIntent(c, "com.privaria.app.FOCUS_END")
        exact(am, at, pi)
        focusNotification(c)
    }

    fun stopFocus(c: Context) {
        // An end time of 0 marks no session, and focusNotification and fire compare against the
        // current time.
        Store.focusEnd = 0L
        c.getSystemService(AlarmManager::class.java)
            .cancel(focusIntent(c, "com.privaria.app.FOCUS_END"))
        c.getSystemService(NotificationManager::class.java).cancel(ID_FOCUS)
    }

    /**
     * The request code comes from the action string, keeping FOCUS_END, FOCUS_STOP and FOCUS_BREAK
     * apart.
     */
    private fun focusIntent(c: Context, action: String): PendingIntent =
        PendingIntent.getBroadcast(c, action.hashCode(),
            Intent(c, FocusReceiver::class.java).setAction(action),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    /** يُظهر إشعار الجلسة الجارية بعدّاد تنازلي حتى نهايتها. */
    fun focusNotification(c: Context) {
        // No countdown is shown once the end time has passed.
        if (!canPost(c) || Store.focusEnd <= System.currentTimeMillis()) return
        channels(c)
        val title = when {
            Store.focusIsBreak -> "استراحة"
            Store.focusTitle.isNotBlank() -> Store.focusTitle
            else -> "جلسة تركيز"
        }
        // The chronometer counts down to focusEnd, and ongoing stops the user from swiping it
        // away.
        val n = Notification.Builder(c, CH_FOCUS).setSmallIcon(R.drawable.ic_stat_zikr)
            .setContentTitle(title)
            .setUsesChronometer(true).setChronometerCountDown(true)
            .setWhen(Store.focusEnd).setShowWhen(true)
            .setOngoing(true).setContentIntent(open(c, "focus"))
            .setColor(0xFF1A3274.toInt())
            .addAction(Notification.Action.Builder(null, "إيقاف",
                focusIntent(c, "com.privaria.app.FOCUS_STOP")).build())
            .build()
        c.getSystemService(NotificationManager::class.java).notify(ID_FOCUS, n)
    }

    fun focusEnded(c: Context) {
        // Values are read before focusEnd is cleared and the session is credited.
        val wasBreak = Store.focusIsBreak
        val minutes = Store.focusMinutes
        Store.focusEnd = 0L
        // A completed work session is credited its full length; breaks are not credited.
        if (!wasBreak) Store.addFocus(minutes)
        if (!canPost(c)) return
        channels(c)
        val n = Notification.Builder(c, CH_FOCUS_DONE).setSmallIcon(R.drawable.ic_stat_zikr)
            .setContentTitle(if (wasBreak) "انتهت الاستراحة" else "أحسنت! انتهت جلسة التركيز")
            .setContentText(if (wasBreak) "جاهز لجلسة جديدة؟" else "$minutes دقيقة من التركيز · خذ استراحة قصيرة")
            .setAutoCancel(true).setContentIntent(open(c, "focus")).setColor(0xFF1A3274.toInt())
        // A break button is offered only after a work session.
        if (!wasBreak) n.addAction(Notification.Action.Builder(null, "استراحة 5 دقائق",
            focusIntent(c, "com.privaria.app.FOCUS_BREAK")).build())
        // Shares ID_FOCUS, so this replaces the running countdown.
        c.getSystemService(NotificationManager::class.java).notify(ID_FOCUS, n.build())
    }

    // ---------- الموقع (Geocoder في الخلفية) ----------

    /**
     * أحدث موقع معروف إن لم يمضِ عليه ست ساعات؛ وإلا يُطلب موقع حيّ من أول مزوّد
     * مفعّل غير «passive»، ويُرجَع الموجود إن لم يصل خلال عشرين ثانية.
     */
    @SuppressLint("MissingPermission")
    fun locate(c: Context, done: (Location?) -> Unit) {
        val lm = c.getSystemService(LocationManager::class.java)
        // Order is network, GPS, passive. A provider whose check throws counts as disabled.
        val providers = listOf(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER, "passive")
            .filter { runCatching { lm.isProviderEnabled(it) }.getOrDefault(false) }
        val all = providers.mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
        // The newest cached fix across all enabled providers.
        val best = all.maxByOrNull { it.time }
        // موقع حديث (أقل من ست ساعات) يُستعمل فورًا
        if (best != null && System.currentTimeMillis() - best.time < 6 * 3_600_000L) {
            // Recent means under 21,600,000 ms (six hours).
            done(best); return
        }
        // The first enabled non-passive provider. If there is none, the possibly stale or null
        // cached fix is returned at once.
        val live = providers.firstOrNull { it != "passive" } ?: run { done(best); return }
        val main = Handler(Looper.getMainLooper())
        var ok = false
        // The ok guard lets done run only once, for whichever comes first, the fix or the timeout.
        // A null live result falls back to the cached fix.
        val give: (Location?) -> Unit = { l -> if (!ok) { ok = true; done(l ?: best) } }
        val signal = CancellationSignal()
        val listener = LocationListener { l -> give(l) }
        if (Build.VERSION.SDK_INT >= 30)
            // Both callbacks run on the main thread, as does the timeout below, so ok is only
            // touched from one thread.
            lm.getCurrentLocation(live, signal, c.mainExecutor) { give(it) }
        else
            lm.requestSingleUpdate(live, listener, Looper.getMainLooper())
        // إن تأخّر الجهاز نُكمل بالموجود
        main.postDelayed({
            // After 20 seconds the request is cancelled. give(null) has no effect if a fix already
            // arrived; otherwise it reports the cached fix.
            if (Build.VERSION.SDK_INT >= 30) signal.cancel() else lm.removeUpdates(listener)
            give(null)
        }, 20_000)
    }

    /**
     * يُسمّي الإحداثيات (المدينة ورمز الدولة) عبر Geocoder، ويعيد نصّين فارغين عند الفشل.
     */
    fun placeName(c: Context, lat: Double, lng: Double): Pair<String, String> {
        // The call blocks for its lookup, so it is run from resolvePlace's background thread. Any
        // exception leads to the empty pair.
        runCatching {
            @Suppress("DEPRECATION")
            val a = Geocoder(c, Locale("ar")).getFromLocation(lat, lng, 1)?.firstOrNull()
                ?: return@runCatching
            // Returns from placeName. The city is the first non-null of locality, subAdminArea and
            // adminArea.
            return Pair(a.locality ?: a.subAdminArea ?: a.adminArea ?: "", a.countryCode ?: "")
        }
        return Pair("", "")
    }

    /** يُسمّي الموقع ويختار طريقة الحساب في الخلفية ثم يعيد الجدولة. */
    fun resolvePlace(c: Context, lat: Double, lng: Double) {
        // Naming runs off the main thread; the results are applied on the main executor.
        Thread {
            val (city, cc) = placeName(c, lat, lng)
            c.mainExecutor.execute {
                // A blank city means setLocation is not called, so the new coordinates are not
                // stored either.
                if (city.isNotBlank()) Store.setLocation(lat, lng, city)
                if (cc.isNotBlank()) {
                    Store.country = cc
                    // The calculation method is chosen from the country only when the user has not
                    // picked one.
                    if (!Store.methodChosen) Store.method = Store.methodFor(cc)
                }
                // Runs after the updates so the alarm reflects the new location and method.
                reschedule(c)
            }
        }.start()
    }
}
