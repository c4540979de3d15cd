/*
 * Builds the prayer alarm settings page in Compose, reading and writing alarm state only through
 * PrayerAlarm, Store, Alerts and Adhan. AlarmPage first re-reads Store.version and a resume
 * timestamp so that the system-permission warnings and the next-alarm summary are recomputed when
 * either changes. Then it draws a card per prayer with its ring time, minute offset and weekdays.
 * Below the cards come the sound source, the adhan voice downloads, the snooze length and call
 * behaviour. Activity-result launchers for the tone and file pickers are registered during
 * composition and hand their results to handleToneResult and handleFileResult.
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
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
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableLongState
import androidx.lifecycle.LifecycleOwner
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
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
                Panel(Modifier.clickable { PrayerAlarm.fullScreenSettings(ctx) }, pad = 12.dp, color = P.danger.copy(alpha = .14f)) { Text("الإشعارات") }
            }

            // Notifications are blocked for the app, so the alarm buttons won't show
            if (PrayerAlarm.anyOn() && !Alerts.canPost(ctx)) {
                Sub("⚠ الإشعارات متوقفة لهذا التطبيق، فلن تظهر أزرار المنبه. فعّلها من الإعدادات.", color = P.danger, size = 12.sp)
            }

            // Next prayer alarm + snooze, in one glance
            val next = PrayerAlarm.next(); val snoozed = PrayerAlarm.snoozedUntil()
            Panel(pad = 14.dp, color = P.card) {
                Sub("المنبه القادم", size = 12.sp)
                if (next == null) Text("لا يوجد منبه مفعّل", color = P.muted, fontSize = 18.sp)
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
                    Text("${np.ar} · ${Alerts.timeText(z.hour * 60 + z.minute)}", color = P.ink, fontSize = 24.sp, fontWeight = FontWeight.Bold)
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
                            Text(prayer.ar, color = P.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                            Sub(
                                "الوقت ${Alerts.timeText(times.getValue(prayer))}" + if (on) " · يرنّ ${Alerts.timeText(((times.getValue(prayer) + off) % 1440 + 1440) % 1440)}" else "",
                                size = 12.sp
                            )
                        }
                        Text(if (on) Alerts.timeText(((times.getValue(prayer) + off) % 1440 + 1440) % 1440) else "", modifier = Modifier.padding(end = 10.dp), color = P.gold, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                        // The switch only reports the change to PrayerAlarm; the card re-reads
                        // PrayerAlarm.on on the next composition.
                        Switch(on, { PrayerAlarm.setOn(ctx, prayer, it) })
                    }
                    if (on) {
                        Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // The current offset is passed in, and shiftOffsetBack and shiftOffsetForward work
                            // out the new value from it.
                            Choice("− 5", false) { shiftOffsetBack(ctx, prayer, off) }
                            // Negative offsets read as before the prayer time, showing the
                            // absolute minutes, positive ones as after, and the middle branch is
                            // reached only at exactly 0.
                            Text(if (off < 0) "قبل الوقت بـ ${-off} د" else if (off <= 0) "عند دخول الوقت" else "بعد الوقت بـ $off د", color = P.ink, fontSize = 14.sp, textAlign = TextAlign.Center, modifier = Modifier.width(130.dp))
                            Choice("+ 5", false) { shiftOffsetForward(ctx, prayer, off) }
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
            val tonePicker = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { handleToneResult(ctx, it) }

            // OpenDocument is launched with a MIME filter array and hands the chosen document Uri
            // to handleFileResult.
            val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { handleFileResult(ctx, it) }
            Wrap(spacing = 6.dp) {
                // PrayerAlarm.sound codes used on this page: 0 phone alarm tone, 1 app adhan, 2
                // vibration only, 3 a tone picked from the phone, 4 an audio file.
                Choice("نغمة منبه الهاتف", PrayerAlarm.sound == 0) { PrayerAlarm.sound = 0 }
                Choice("أذان من التطبيق", PrayerAlarm.sound == 1) { PrayerAlarm.sound = 1 }
                // Phone tone: open the picker the first time, switch back to it the next
                Choice("نغمة أو رنين من الهاتف", PrayerAlarm.sound == 3) {
                    // Tapping the chip while it is already selected reopens the picker, so it
                    // doubles as a change button.
                    if (PrayerAlarm.sound == 3 || PrayerAlarm.uri.isEmpty()) pickTone(tonePicker) else PrayerAlarm.sound = 3
                }
                // This chip always opens the file picker instead of switching the source directly.
                Choice("ملف صوتي من الهاتف", PrayerAlarm.sound == 4) { filePicker.launch(arrayOf("audio/*")) }
                Choice("اهتزاز فقط", PrayerAlarm.sound == 2) { PrayerAlarm.sound = 2 }
            }
            // Sources 3 and 4 share the name row; pickFileOrTone receives both launchers and picks
            // between them.
            if (PrayerAlarm.sound in 3..4) Row(Modifier.fillMaxWidth().padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Sub("🎵 ${PrayerAlarm.uriName.ifEmpty { "لم تُختر بعد" }}", modifier = Modifier.weight(1f), size = 13.sp, color = P.ink)
                Action("تغيير", primary = false) { pickFileOrTone(filePicker, tonePicker) }
            }
            if (PrayerAlarm.sound == 1) {
                rememberCoroutineScope()
                Sub("صوت الأذان للمنبه (ثم نغمة المنبه حتى تُوقفه)", size = 12.sp)
                for (v in Adhan.voices) {
                    val has = Adhan.has(ctx, v)
                    Row(Modifier.fillMaxWidth().padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                        Choice(v.name, PrayerAlarm.adhanVoice == v.id, Modifier.weight(1f)) { PrayerAlarm.adhanVoice = v.id }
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
                for (m in PrayerAlarm.snoozes) Choice("$m د", PrayerAlarm.snooze == m) { PrayerAlarm.snooze = m }
            }
            SettingRow("اهتزاز مع الصوت", null) { Switch(PrayerAlarm.vibrate, { PrayerAlarm.vibrate = it }) }
            SettingRow("يبدأ هادئًا ثم يعلو", "يرتفع الصوت تدريجيًا خلال نصف دقيقة") { Switch(PrayerAlarm.ramp, { PrayerAlarm.ramp = it }) }

            // Silencing alarms while on a call
            Sub("أثناء المكالمة")
            Wrap(spacing = 6.dp) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Sub("كتم المنبه:")
                    Switch(PrayerAlarm.inCall == 1, { PrayerAlarm.inCall = if (it) 1 else 0 })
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

/** Reads the resume time written by [observeResume]. */
private fun readResumed(key: MutableLongState): Long = key.longValue
/**
 * Writing the state notifies Compose readers of readResumed, so they recompose with the new time.
 */
private fun writeResumed(key: MutableLongState, v: Long) { key.longValue = v }

/** Stamps [resumed] each time the lifecycle owner reaches ON_RESUME. */
private fun observeResume(owner: LifecycleOwner, resumed: MutableLongState, scope: DisposableEffectScope): DisposableEffectResult {
    val obs = LifecycleEventObserver { _, e ->
        if (e == Lifecycle.Event.ON_RESUME) writeResumed(resumed, System.currentTimeMillis())
    }
    // A newly added observer is brought up to the owner's current state, so an already resumed
    // owner is stamped at once.
    owner.lifecycle.addObserver(obs)
    // Removing the observer on dispose stops it from writing into state that is no longer shown.
    return scope.onDispose { owner.lifecycle.removeObserver(obs) }
}

/**
 * For example, an offset of 10 becomes 5 here, and 15 in shiftOffsetForward.
 */
private fun shiftOffsetBack(ctx: Context, p: Prayer, off: Int) { PrayerAlarm.setOffset(ctx, p, off - 5) }
private fun shiftOffsetForward(ctx: Context, p: Prayer, off: Int) { PrayerAlarm.setOffset(ctx, p, off + 5) }

/** Applies the system ringtone picker's chosen URI to [PrayerAlarm]. */
private fun ColumnScope.handleToneResult(ctx: Context, r: ActivityResult) {
    val u = r.data?.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
    // If the title lookup throws or returns null, a fixed fallback label is stored instead.
    if (u != null) { PrayerAlarm.uri = u.toString(); PrayerAlarm.sound = 3; PrayerAlarm.uriName = runCatching { RingtoneManager.getRingtone(ctx, u)?.getTitle(ctx) }.getOrNull() ?: "نغمة من الهاتف" }
}

/** Applies the OpenDocument picker's chosen URI to [PrayerAlarm]. */
private fun ColumnScope.handleFileResult(ctx: Context, u: Uri?) {
    // A persistable read grant lets the alarm open the file later; a provider refusing it is
    // ignored, and the name falls back when no DISPLAY_NAME row comes back.
    if (u != null) { runCatching { ctx.contentResolver.takePersistableUriPermission(u, Intent.FLAG_GRANT_READ_URI_PERMISSION) }; PrayerAlarm.uri = u.toString(); PrayerAlarm.sound = 4; PrayerAlarm.uriName = runCatching { ctx.contentResolver.query(u, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { c -> if (c.moveToFirst()) c.getString(0) else null } }.getOrNull() ?: "ملف صوتي" }
}

private fun pickTone(tonePicker: ManagedActivityResultLauncher<Intent, ActivityResult>) {
    // The current tone is preselected only when the sound is already a ringtone with a stored URI;
    // the silent choice is hidden.
    tonePicker.launch(Intent(RingtoneManager.ACTION_RINGTONE_PICKER).putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL).putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "نغمة منبه الصلوات").putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false).putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, if (PrayerAlarm.sound == 3 && PrayerAlarm.uri.isNotEmpty()) Uri.parse(PrayerAlarm.uri) else null))
}

private fun pickFileOrTone(filePicker: ManagedActivityResultLauncher<Array<String>, Uri?>, tonePicker: ManagedActivityResultLauncher<Intent, ActivityResult>) {
    // Any sound other than 3, including file sound 4, opens the document picker filtered to audio
    // types.
    val isTone = PrayerAlarm.sound == 3
    if (isTone) pickTone(tonePicker) else filePicker.launch(arrayOf("audio/*"))
}

/*
 * Shows a world clock page where a once-per-second tick drives the current time, from which the
 * home clock and one row per chosen city are derived. Each row converts the same instant into that
 * city's zone. It then works out the offset difference and the calendar-day difference from home,
 * and picks an icon for the time of day. Removing a city rewrites WorldClock.chosen, while the add
 * button only sets a local flag that shows WorldAddDialog until its callback clears it.
 */
@Composable
fun WorldClockPage() {
    // Zero-pads hours and minutes, so 9:05 becomes "09:05".
    fun clock(z: ZonedDateTime) = String.format("%02d:%02d", z.hour, z.minute)
    // Reading the store version makes the page recompose when the store changes
    @Suppress("UNUSED_EXPRESSION") Store.version
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on Unit, so the loop starts once when the page enters composition and is cancelled
    // when it leaves. Each write to now recomposes every clock below.
    LaunchedEffect(Unit) { while (true) { delay(1000); now = System.currentTimeMillis() } }
    var adding by remember { mutableStateOf(false) }
    val home = ZoneId.systemDefault()
    val homeZ = Instant.ofEpochMilli(now).atZone(home)
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Hint("world", "🌍", "الساعة الآن في مدن العالم، والفرق عن وقتك. اضغط «+ إضافة مدينة» لاختيار غيرها، و✕ لإزالتها.")
        Panel(pad = 14.dp, color = P.card) {
            // Falls back to the system zone id when the stored place name is blank.
            val place = if (Store.place.isBlank()) home.id else Store.place
            Sub("عندك الآن ($place)", size = 12.sp)
            Text(String.format("%02d:%02d:%02d", homeZ.hour, homeZ.minute, homeZ.second), color = P.ink, fontSize = 40.sp, fontWeight = FontWeight.Bold)
            // Matches on ISO day numbers, Monday 1 through Sunday 7.
            val dayName = PrayerAlarm.dayNames.first { it.first == homeZ.dayOfWeek.value }.second
            val h = Data.hijri()
            Sub("$dayName · ${h.day} ${h.monthName} ${h.year} هـ", color = P.gold)
        }
        for (name in WorldClock.chosen.mapNotNull { WorldClock.place(it) }) {
            // ZoneId.of throws on an unknown zone id, so that city is skipped instead of failing
            // the whole page.
            val z = runCatching { Instant.ofEpochMilli(now).atZone(ZoneId.of(name.zone)) }.getOrNull() ?: continue
            // الفرق عن وقتك من فروق الإزاحة — دقة إلى الدقيقة (تكفي، والمنطقة قد تفرق دقائق)
            val diffMin = (z.offset.totalSeconds - homeZ.offset.totalSeconds) / 60
            // Takes the difference of the two local dates in epoch days, so 23:30 at home and
            // 01:30 in the city gives 1.
            val dayDiff = z.toLocalDate().toEpochDay() - homeZ.toLocalDate().toEpochDay()
            val ahead = when {
                diffMin == 0 -> "نفس وقتك"
                else -> {
                    val sign = if (diffMin > 0) "+" else "−"
                    // With home at +03:00 and the city at +05:30, diffMin is 150, so h is 2 and m
                    // is 30, and the label reads "+2:30 س".
                    val h = abs(diffMin) / 60; val m = abs(diffMin) % 60
                    sign + (if (m == 0) "$h س" else String.format("$h:%02d س", m))
                }
            }
            // Buckets by the city's local hour, so hours 19 through 4 fall through to the moon.
            val icon = when (z.hour) {
                in 5..6 -> "🌅"; in 7..16 -> "☀"; in 17..18 -> "🌇"; else -> "🌙"
            }
            Row(Modifier.fillMaxWidth().clip(L.shape(14.dp)).background(P.surface).padding(start = 14.dp, top = 10.dp, end = 4.dp, bottom = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(icon, fontSize = 22.sp)
                Column(Modifier.weight(1f).padding(start = 10.dp)) {
                    Text(name.name, color = P.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    // Only ±1 gets its own label, and any other value shows the same-day label.
                    Sub("$ahead" + when (dayDiff) { 1L -> " · غدًا"; -1L -> " · أمس"; else -> " · اليوم" }, size = 12.sp)
                }
                Text(clock(z), color = P.accent, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                Text("✕", color = P.muted, fontSize = 16.sp,
                    modifier = Modifier.padding(start = 6.dp).clip(L.shape(8.dp)).clickable { WorldClock.chosen = WorldClock.chosen - name.name }.padding(10.dp))
            }
        }
        // Only opens the dialog, whose callback below clears the flag again.
        Action("+ إضافة مدينة", Modifier.fillMaxWidth()) { adding = true }
    }
    if (adding) WorldAddDialog { adding = false }
}

/*
 * Shows a dialog where the user searches a list of places, adds or removes each from
 * WorldClock.chosen with a tap, and sees each place's current local time. The search text lives
 * only in the dialog's own state, while the selection is read from and written back to WorldClock
 * on every toggle.
 */
/** Dunya saatleri — sehir ekleme/cikarma penceresi. */
@Composable
fun WorldAddDialog(close: () -> Unit) {
    // Starts empty on each opening, so every place is listed at first.
    var query by remember { mutableStateOf("") }
    AlertDialog(containerColor = P.surface, onDismissRequest = close,
        confirmButton = { TextButton(onClick = close) { Text("Tamam", color = P.accent) } },
        title = { Text("Dunya saatleri", color = P.ink, fontSize = 17.sp) },
        text = {
            Column {
                OutlinedTextField(value = query, onValueChange = { query = it },
                    placeholder = { Text("Sehir ara", color = P.muted, fontSize = 13.sp) },
                    singleLine = true, modifier = Modifier.fillMaxWidth())
                Column(Modifier.padding(top = 8.dp).verticalScroll(rememberScrollState())) {
                    // Read once per composition, so every row's mark and toggle work from the same
                    // snapshot of the selection.
                    val chosen = WorldClock.chosen
                    // A blank query keeps all places, and otherwise the trimmed query is matched
                    // case-sensitively against the name; for example, a query of " ab " matches
                    // only names containing "ab".
                    WorldClock.places.filter { query.isBlank() || it.name.contains(query.trim()) }.forEach { pl ->
                        val on = chosen.contains(pl.name)
                        Row(Modifier.fillMaxWidth().clip(L.shape(10.dp)).clickable {
                            // Replaces the whole collection rather than mutating it, removing the
                            // name when it is marked and adding it otherwise.
                            WorldClock.chosen = if (on) chosen - pl.name else chosen + pl.name
                        }.padding(horizontal = 6.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically) {
                            Text(if (on) "✓" else "＋", color = if (on) P.accent else P.muted,
                                fontSize = 16.sp, modifier = Modifier.width(28.dp))
                            Text(pl.name, color = P.ink, fontSize = 15.sp, modifier = Modifier.weight(1f))
                            // The time is taken when the row is composed, and ZoneId.of throws for
                            // a zone id it does not recognise.
                            val zt = Instant.now().atZone(ZoneId.of(pl.zone))
                            // Zero-padding keeps the width fixed, so 9 hours and 5 minutes shows
                            // as "09:05".
                            Sub(String.format("%02d:%02d", zt.hour, zt.minute))
                        }
                    }
                }
            }
        })
}
