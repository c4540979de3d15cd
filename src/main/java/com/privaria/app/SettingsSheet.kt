/*
 * Builds the settings sheet, the location setup and the app update dialog. SettingsSheet draws
 * each section only when section is null or names it, and every change that affects prayer times
 * or alerts calls Alerts.reschedule. LocationSetup saves a place from the device location, from
 * typed coordinates or from a fixed city list. UpdateDialog reads AppUpdate state: an offer is
 * asked about first, and download progress shows only when there is no offer.
 */
package com.privaria.app

import android.Manifest
import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** The settings sheet: every section, or only [section] (place, method, alerts, adhan, recitation, look, home,
 *  vibration, tips, digits, backup, about). */
@Composable
fun SettingsSheet(section: String?, close: () -> Unit) {
    // Read only so that a Store change recomposes the sheet.
    Store.version
    val ctx = LocalContext.current
    var editHome by remember { mutableStateOf(false) }
    // A null section means the full sheet.
    fun on(id: String) = section == null || section == id
    // One callback for every change that moves prayer times or alert settings.
    val changed = { Alerts.reschedule(ctx) }
    AppSheet(close) {
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(start = 16.dp, end = 16.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (on("place")) { placeSection(); HorizontalDivider(color = P.line) }
            if (on("method")) {
                Title("طريقة الحساب")
                PickOne(Method.entries.map { it.name to it.ar }, Store.method.name, "", columns = 2) {
                    // Marks the method as the user's own, so choosing a city later no longer
                    // replaces it.
                    Store.method = Method.valueOf(it); Store.methodChosen = true; changed()
                }
                // Key "2" sets hanafi to true; key "1" sets it to false.
                PickOne(listOf("1" to "الجمهور", "2" to "الحنفي"), if (Store.hanafi) "2" else "1", Prayer.ASR.ar, columns = 2) {
                    Store.hanafi = it == "2"; changed()
                }
                val t = Store.times()
                // Each prayer row shows its computed time with a minus/plus pair that steps its
                // offset by one, for example from 2 to 3, rescheduling alerts each time.
                Prayer.entries.forEach { p ->
                    val off = Store.offset(p)
                    SettingRow(p.ar, Alerts.timeText(t.getValue(p))) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // off is captured at composition, so each step starts from the value
                            // shown.
                            Choice("−", false) { Store.setOffset(p, off - 1); changed() }
                            Sub(Quran.digits(off), Modifier.padding(horizontal = 8.dp), 14.sp, P.ink)
                            Choice("+", false) { Store.setOffset(p, off + 1); changed() }
                        }
                    }
                }
                HorizontalDivider(color = P.line)
            }
            if (on("alerts")) {
                Title("التنبيهات")
                Prayer.entries.forEach { p ->
                    SettingRow(p.ar, null) { Switch(Store.alert(p), { Store.setAlert(p, it); changed() }) }
                }
                SettingRow("إيقاف التركيز عند الأذان", null) { focusStopsAtAdhanSwitch() }
                // Plays the alert sound directly, without scheduling anything.
                Action("🔔 جرّب التنبيه", Modifier.fillMaxWidth(), primary = false) { Alerts.testSound(ctx) }
                HorizontalDivider(color = P.line)
            }
            if (on("adhan")) {
                Title("الأذان")
                Wrap { AdhanModeChoices() }
                Adhan.voices.forEach { v ->
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Choice(v.name, Adhan.voiceId == v.id, Modifier.weight(1f)) { Adhan.voiceId = v.id }
                        // While this voice downloads, its progress shows as a percent: 0.42 gives
                        // 42. Otherwise a download button appears only if the voice is not on the
                        // device, and the download runs on the IO dispatcher in a new coroutine
                        // scope.
                        if (Adhan.downloading == v.id) Sub(" ${(Adhan.progress * 100).toInt()}٪", size = 12.sp)
                        else if (!Adhan.has(ctx, v)) Action("تنزيل", primary = false) { CoroutineScope(Dispatchers.IO).launch { Adhan.download(ctx, v) } }
                    }
                }
                // The test button appears only once the selected voice is on the device.
                if (Adhan.has(ctx, Adhan.voice())) Action("🔊 جرّب الأذان", Modifier.fillMaxWidth(), primary = false) { Adhan.start(ctx, null) }
                HorizontalDivider(color = P.line)
            }
            if (on("recitation")) { recitationSection(); HorizontalDivider(color = P.line) }
            if (on("look")) {
                Title("الثيم")
                ThemeGallery()
                ModeChoice()
                ColorChoice()
                HorizontalDivider(color = P.line)
            }
            // Only sets the flag; the editor itself is composed after AppSheet.
            if (on("home")) Action("تخصيص الصفحة الرئيسية", Modifier.fillMaxWidth(), primary = false) { editHome = true }
            if (on("vibration")) {
                // Levels are keyed by their index as text and parsed back, so the third name has
                // key "2"; each pick plays a tap at the new level.
                PickOne(Haptics.names.mapIndexed { i, n -> i.toString() to n }, Haptics.getLevel().toString(), "الاهتزاز", columns = 4) {
                    Haptics.setLevel(it.toInt()); Haptics.tap(ctx)
                }
            }
            if (on("digits")) {
                Wrap {
                    Choice("٠١٢٣", Quran.easternDigits) { Quran.easternDigits = true }
                    Choice("0123", !Quran.easternDigits) { Quran.easternDigits = false }
                }
            }
            if (on("tips")) Action("إظهار النصائح من جديد", Modifier.fillMaxWidth(), primary = false) { Hints.resetAll() }
            if (on("backup")) { HorizontalDivider(color = P.line); AutoBackupSection() }
            if (on("about")) { HorizontalDivider(color = P.line); AboutPanel() }
        }
    }
    // Composed outside AppSheet; closing it clears editHome.
    if (editHome) HomeEditor { editHome = false }
}

/** Cities whose names the app already gives, with the method used there. */
private val cities = listOf(
    City("مكة المكرمة", 21.4225, 39.8262, Method.MAKKAH),
    City("المدينة المنورة", 24.4672, 39.6111, Method.MAKKAH),
    City("الدار البيضاء", 33.5731, -7.5898, Method.MWL),
    City("لوس أنجلوس", 34.0522, -118.2437, Method.ISNA),
    City("ساو باولو", -23.5505, -46.6333, Method.MWL),
    City("بوينس آيرس", -34.6037, -58.3816, Method.MWL),
)

/** Finds the place from the phone's location; with [manual], also by typed coordinates or from a city list. */
@Composable
fun LocationSetup(manual: Boolean) {
    val ctx = LocalContext.current
    // Located or typed coordinates are saved with a blank place name and then passed to
    // Alerts.resolvePlace.
    val set = { lat: Double, lng: Double -> Store.setLocation(lat, lng, ""); Alerts.resolvePlace(ctx, lat, lng) }
    // One granted permission, coarse or fine, is enough to try locating; a null location saves
    // nothing.
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { r ->
        if (r.values.any { it }) Alerts.locate(ctx) { l -> if (l != null) set(l.latitude, l.longitude) }
    }
    Action("📍 تحديد موقعي", Modifier.fillMaxWidth()) {
        ask.launch(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION))
    }
    // Without manual, only the locate button shows.
    if (!manual) return
    var lat by remember { mutableStateOf("") }
    var lng by remember { mutableStateOf("") }
    val num = KeyboardOptions(keyboardType = KeyboardType.Decimal)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(lat, { lat = it }, Modifier.weight(1f), singleLine = true, keyboardOptions = num, label = { Text("خط العرض") })
        OutlinedTextField(lng, { lng = it }, Modifier.weight(1f), singleLine = true, keyboardOptions = num, label = { Text("خط الطول") })
    }
    Action("حفظ", Modifier.fillMaxWidth(), primary = false) {
        // Both fields must parse as doubles after trimming. "21.42" works, but "21,42" or an empty
        // field gives null, and nothing is saved, with no message.
        val a = lat.trim().toDoubleOrNull(); val b = lng.trim().toDoubleOrNull()
        if (a != null && b != null) set(a, b)
    }
    Wrap {
        cities.forEach { c ->
            Choice(c.name, Store.place == c.name) {
                Store.setLocation(c.lat, c.lng, c.name)
                // The city's method applies only while the user has not picked one in the method
                // section.
                if (!Store.methodChosen) Store.method = c.method
                Alerts.reschedule(ctx)
            }
        }
    }
}

/** The update question from [AppUpdate.offer], then the download/install progress. */
@Composable
fun UpdateDialog() {
    val ctx = LocalContext.current
    // Both are read on each composition; when both are set, the offer wins.
    val o = AppUpdate.offer
    val p = AppUpdate.progress
    // Without an offer, progress shows in a dialog that ignores dismissal; a negative value gives
    // an indeterminate bar.
    if (o != null) AlertDialog(
        onDismissRequest = { AppUpdate.later(ctx) },
        confirmButton = { TextButton({ (ctx as? Activity)?.let { AppUpdate.accept(it) } }) { Text("تحديث", color = P.accent) } },
        dismissButton = if (o.required) null else { { TextButton({ AppUpdate.later(ctx) }) { Text("لاحقًا", color = P.muted) } } },
        title = { Text("${o.current} ← ${o.version}") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // News comes as pairs of a version and its items, with each item shown as a
                // bullet.
                o.news.forEach { (v, items) ->
                    Text(v, color = P.ink, fontWeight = FontWeight.Bold)
                    items.forEach { Sub("• $it") }
                }
            }
        },
    ) else if (p != null) AlertDialog(
        onDismissRequest = {},
        confirmButton = {},
        title = { Text(AppUpdate.stage) },
        text = { if (p < 0f) LinearProgressIndicator(Modifier.fillMaxWidth()) else LinearProgressIndicator({ p }, Modifier.fillMaxWidth()) },
    )
}
