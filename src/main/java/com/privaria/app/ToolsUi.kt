/*
 * Builds the prayer alarm settings page in Compose, reading and writing alarm state only through
 * PrayerAlarm, Store, Alerts and Adhan. AlarmPage first re-reads Store.version and a resume
 * timestamp so that the system-permission warnings and the next-alarm summary are recomputed when
 * either changes. Then it draws a card per prayer with its ring time, minute offset and weekdays.
 * Below the cards come the sound source, the adhan voice downloads, the snooze length and call
 * behaviour. Activity-result launchers for the tone and file pickers are registered during
 * composition and hand their results to onToneResult and onFilePicked.
 */
package com.privaria.app

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
fun AlarmPage() {
    // The value is thrown away; the read itself makes a change to Store.version recompose this
    // page, which is how Store.bump below refreshes the view after a snooze is cancelled.
    Store.version
    val ctx = LocalContext.current
    // Holds the wall-clock time of the last ON_RESUME and starts at 0; its only job is to be read
    // further down.
    var resumed by remember { mutableLongStateOf(0L) }
    val owner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so a new owner gets a fresh observer, and onDispose always
    // unregisters the old one when the page leaves composition.
    DisposableEffect(owner) {
        // Bump on every resume so the permission checks below run again
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) resumed = System.currentTimeMillis()
        }
        owner.lifecycle.addObserver(observer)
        onDispose { owner.lifecycle.removeObserver(observer) }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Hint("alarms", "⏰", "هذا منبه حقيقي مثل منبه الهاتف، غير تذكير الصلاة: يرنّ بصوت المنبه حتى لو كان الهاتف صامتًا، ويظهر على شاشة القفل، ويستمر حتى تضغط «إيقاف» أو «غفوة». فعّله للصلاة التي تريد، واختر قبلها أو بعدها بكم دقيقة.")
        // Without a stored location no prayer times exist, so nothing past this hint is drawn.
        if (!Store.hasLocation) Sub("حدّد موقعك أولًا من صفحة الصلاة لتُحسب الأوقات.") else {
            resumed       // read so the checks below rerun after returning to the app

            // Alarm shows over the lock screen only with this (Full-screen intents) special access
            if (PrayerAlarm.anyOn() && !PrayerAlarm.canFullScreen(ctx)) {
                Panel(Modifier.clickable { PrayerAlarm.fullScreenSettings(ctx) }, p = 12.dp, bg = P.danger.copy(alpha = .14f)) { Text("الإشعارات") }
            }

            // Notifications are blocked for the app, so the alarm buttons won't show
            if (PrayerAlarm.anyOn() && !Alerts.canPost(ctx)) {
                Sub("⚠ الإشعارات متوقفة لهذا التطبيق، فلن تظهر أزرار المنبه. فعّلها من الإعدادات.", color = P.danger, size = 12.sp)
            }

            // Next prayer alarm + snooze, in one glance
            val next = PrayerAlarm.next(); val snoozed = PrayerAlarm.snoozedUntil()
            Panel(p = 14.dp, bg = P.card) {
                Sub("المنبه القادم", size = 12.sp)
                if (next == null) Text("لا يوجد منبه مفعّل", color = P.muted, size = 18.sp)
                else {
                    val (np, at) = next
                    val z = Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault())
                    val date = z.toLocalDate()
                    // Label the day as today, tomorrow, or otherwise the weekday name whose number
                    // equals java.time's ISO day value (Monday 1 to Sunday 7). LocalDate.now()
                    // uses the same system zone as z, so the comparisons line up.
                    val day = when (date) {
                        LocalDate.now() -> "اليوم"
                        LocalDate.now().plusDays(1) -> "غدًا"
                        else -> PrayerAlarm.dayNames.first { it.first == z.dayOfWeek.value }.second
                    }
                    // Alerts.timeText takes minutes since midnight, so a ring at 05:30 is passed
                    // as 5 * 60 + 30 = 330.
                    Text("${np.ar} · ${Alerts.timeText(z.hour * 60 + z.minute)}", color = P.ink, size = 24.sp, w = FontWeight.Bold)
                    // The remaining time is measured from now at composition and is not ticked
                    // forward while the page stays open.
                    Sub("$day · بعد " + durationText(at - System.currentTimeMillis()), color = P.accent)
                }
                if (snoozed > 0L) {
                    Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                        Sub("💤 غفوة حتى ${Alerts.timeText(Instant.ofEpochMilli(snoozed).atZone(ZoneId.systemDefault()).let { it.hour * 60 + it.minute })}", modifier = Modifier.weight(1f))
                        Choice("إلغاء الغفوة", false) {
                            PrayerAlarm.cancelSnooze(ctx)
                            Store.bump()
                        }
                    }
                }
            }

            // times maps every Prayer to minutes since midnight; getValue below assumes each entry
            // is present.
            val times = Store.times()
            for (prayer in Prayer.entries) {
                val on = PrayerAlarm.on(prayer)
                val off = PrayerAlarm.offset(prayer)
                Column(Modifier.fillMaxWidth().clip(L.shape(16.dp)).background(if (on) P.accent.copy(alpha = .10f) else P.surface).border(1.dp, if (on) P.accent.copy(alpha = .5f) else P.line, L.shape(16.dp)).padding(12.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(prayer.ar, color = P.ink, size = 17.sp, w = FontWeight.SemiBold)
                            Sub(
                                "الوقت ${Alerts.timeText(times.getValue(prayer))}" + if (on) " · يرنّ ${Alerts.timeText(((times.getValue(prayer) + off) % 1440 + 1440) % 1440)}" else "",
                                size = 12.sp
                            )
                        }
                        Text(if (on) Alerts.timeText(((times.getValue(prayer) + off) % 1440 + 1440) % 1440) else "", modifier = Modifier.padding(end = 10.dp), color = P.gold, size = 22.sp, w = FontWeight.Bold)
                        // The switch only reports the change to PrayerAlarm; the card re-reads
                        // PrayerAlarm.on on the next composition.
                        Switch(on, { PrayerAlarm.setOn(ctx, prayer, it) })
                    }
                    if (on) {
                        Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // The current offset is passed in, and shiftMinus and shiftPlus work
                            // out the new value from it.
                            Choice("− 5", false) { shiftMinus(ctx, prayer, off) }
                            // Negative offsets read as before the prayer time, showing the
                            // absolute minutes, positive ones as after, and the middle branch is
                            // reached only at exactly 0.
                            Text(if (off < 0) "قبل الوقت بـ ${-off} د" else if (off <= 0) "عند دخول الوقت" else "بعد الوقت بـ $off د", color = P.ink, size = 14.sp, textAlign = TextAlign.Center, modifier = Modifier.width(130.dp))
                            Choice("+ 5", false) { shiftPlus(ctx, prayer, off) }
                        }
                        val days = PrayerAlarm.days(prayer)
                        Wrap(Modifier.padding(top = 6.dp), 4.dp) {
                            for ((d, name) in PrayerAlarm.dayNames)
                                Choice(name, d in days) {
                                    // Tapping a day toggles it in the set. An empty result is
                                    // dropped, so the last remaining day cannot be switched off
                                    // and each enabled alarm keeps at least one weekday.
                                    val nd = if (d in days) days - d else days + d
                                    if (nd.isNotEmpty()) PrayerAlarm.setDays(ctx, prayer, nd)
                                }
                        }
                    }
                }
            }

            Title("الصوت والغفوة")
            Sub("الصوت")
            // The launchers must be created on every composition of this branch, before any click,
            // because rememberLauncherForActivityResult registers them with the activity.
            val tonePicker = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { onToneResult(this, ctx, it) }

            // OpenDocument is launched with a MIME filter array and hands the chosen document Uri
            // to onFilePicked.
            val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { onFilePicked(this, ctx, it) }
            Wrap(gap = 6.dp) {
                // PrayerAlarm.sound codes used on this page: 0 phone alarm tone, 1 app adhan, 2
                // vibration only, 3 a tone picked from the phone, 4 an audio file.
                Choice("نغمة منبه الهاتف", PrayerAlarm.sound == 0) { PrayerAlarm.setSound(0) }
                Choice("أذان من التطبيق", PrayerAlarm.sound == 1) { PrayerAlarm.setSound(1) }
                // Phone tone: open the picker the first time, switch back to it the next
                Choice("نغمة أو رنين من الهاتف", PrayerAlarm.sound == 3) {
                    // Tapping the chip while it is already selected reopens the picker, so it
                    // doubles as a change button.
                    if (PrayerAlarm.sound == 3 || PrayerAlarm.uri.isEmpty()) pickTone(tonePicker) else PrayerAlarm.setSound(3)
                }
                // This chip always opens the file picker instead of switching the source directly.
                Choice("ملف صوتي من الهاتف", PrayerAlarm.sound == 4) { filePicker.launch(arrayOf("audio/*")) }
                Choice("اهتزاز فقط", PrayerAlarm.sound == 2) { PrayerAlarm.setSound(2) }
            }
            // Sources 3 and 4 share the name row; changeTone receives both launchers and picks
            // between them.
            if (PrayerAlarm.sound in 3..4) Row(Modifier.fillMaxWidth().padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Sub("🎵 ${PrayerAlarm.uriName.ifEmpty { "لم تُختر بعد" }}", modifier = Modifier.weight(1f), size = 13.sp, color = P.ink)
                Action("تغيير", primary = false) { changeTone(filePicker, tonePicker) }
            }
            if (PrayerAlarm.sound == 1) {
                rememberCoroutineScope()
                Sub("صوت الأذان للمنبه (ثم نغمة المنبه حتى تُوقفه)", size = 12.sp)
                for (v in Adhan.voices) {
                    val has = Adhan.has(ctx, v)
                    Row(Modifier.fillMaxWidth().padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                        Choice(v.name, PrayerAlarm.adhanVoice == v.id, Modifier.weight(1f)) { PrayerAlarm.setAdhanVoice(v.id) }
                        // While a voice downloads, Adhan.progress is shown as a percentage, so
                        // 0.42 displays as 42.
                        if (Adhan.downloading == v.id) Sub(" ${(Adhan.progress * 100).toInt()}٪", size = 12.sp)
                        else if (!has) Action("تنزيل", primary = false) { CoroutineScope(Dispatchers.IO).launch { Adhan.download(ctx, v) } }
                    }
                }
                // This checks the currently chosen voice, not the loop variable, so the warning
                // appears once below the list.
                if (!Adhan.has(ctx, PrayerAlarm.adhan())) Sub("لم يُنزَّل هذا الأذان بعد، فستُستخدم نغمة المنبه حتى تنزّله.", color = P.danger, size = 12.sp)
            }
            Sub("مدة الغفوة")
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Only the durations listed in PrayerAlarm.snoozes can be chosen, and the one
                // equal to the current value is highlighted.
                for (m in PrayerAlarm.snoozes) Choice("$m د", PrayerAlarm.snooze == m) { PrayerAlarm.setSnooze(m) }
            }
            SettingRow("اهتزاز مع الصوت", null) { Switch(PrayerAlarm.vibrate) { PrayerAlarm.setVibrate(it) } }
            SettingRow("يبدأ هادئًا ثم يعلو", "يرتفع الصوت تدريجيًا خلال نصف دقيقة") { Switch(PrayerAlarm.fadeIn) { PrayerAlarm.setFadeIn(it) } }

            // Silencing alarms while on a call
            Sub("أثناء المكالمة")
            Wrap(gap = 6.dp) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Sub("كتم المنبه:")
                    Switch(PrayerAlarm.silenceOnCall) { PrayerAlarm.setSilenceOnCall(it) }
                }
            }
            Sub("يتوقف وحده بعد 10 دقائق إن لم تُجب.", size = 12.sp)

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Rings at once with no prayer attached; test = true marks it as a test ring.
                Tile("🔔", "جرّب المنبه الآن", Modifier.weight(1f)) { PrayerAlarm.ring(ctx, null, test = true) }
            }
        }
    }
}
