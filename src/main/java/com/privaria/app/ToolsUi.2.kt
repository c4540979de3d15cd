/*
 * Helpers for a prayer-alarm settings screen. A lifecycle observer stamps a Compose long state
 * with the time of each resume, offset helpers move a prayer's alarm offset in steps of five, and
 * two pickers choose the alarm sound. pickFileOrTone launches either the system ringtone picker or
 * an audio document picker. The matching handler then writes the URI, a sound code (3 for a
 * ringtone, 4 for a file) and a display name into PrayerAlarm.
 */
package com.privaria.app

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
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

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
