/*
 * Writes a JSON export of the app's data to a folder the user picks, and restores data from a
 * chosen file. onLaunch loads the Compose-observable fields from preferences. setTree stores the
 * folder, and tree hands it back only while write access lasts. save then writes one file there,
 * at most every twenty minutes unless forced. restore passes the file text to Data.import and, on
 * success, reschedules alerts and hides the offer. Two preference stores are used: Store.prefs
 * holds first_seen, and the private privaria_backup file holds tree, name and last.
 */
package com.privaria.app

import android.app.backup.BackupManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** نسخ احتياطي تلقائي إلى مجلد يختاره المستخدم، واستعادة من ملف. */
object AutoBackup {
    const val NAME = "PrivaRia-backup.json"
    /**
     * Twenty minutes in milliseconds: 20 × 60 × 1000 = 1,200,000.
     */
    private const val GAP = 20L * 60L * 1000L

    var offer by mutableStateOf(false)
    var last by mutableStateOf(0L)
        private set
    var folder by mutableStateOf("")
        private set

    private fun prefs(c: Context) = c.applicationContext
        .getSharedPreferences("privaria_backup", Context.MODE_PRIVATE)

    fun onLaunch(c: Context) {
        val p = Store.prefs
        // تركيب جديد ولا شيء فيه: عرض العرض
        val fresh = !p.contains("first_seen") && p.all.size <= 5
        // This is written only after fresh is computed, so only the first launch, with at most
        // five keys in Store.prefs, counts as fresh.
        if (!p.contains("first_seen")) p.edit().putLong("first_seen", System.currentTimeMillis()).apply()
        offer = fresh
        last = prefs(c).getLong("last", 0L)
        folder = prefs(c).getString("name", "") ?: ""
    }

    /**
     * Returns null when no folder is stored, or when the stored URI is no longer among the
     * persisted write grants. A revoked folder therefore stops save from writing.
     */
    fun tree(c: Context): Uri? {
        val s = prefs(c).getString("tree", null) ?: return null
        val u = Uri.parse(s) ?: return null
        // لا نُعطي إلا ما زال مأذونًا
        val ok = c.contentResolver.persistedUriPermissions.any { it.uri == u && it.isWritePermission }
        return if (ok) u else null
    }

    fun setTree(c: Context, t: Uri?) {
        if (t == null) {
            prefs(c).edit().remove("tree").remove("name").apply(); folder = ""; return
        }
        // A failed grant is ignored and the URI is still stored, so tree() will then return null
        // for it.
        try {
            c.contentResolver.takePersistableUriPermission(
                t, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        } catch (_: Throwable) {}
        // A tree id such as primary:Docs/Backup gives the label Docs/Backup. A bare primary: gives
        // the internal-storage label, and a failure gives an empty name.
        val name = runCatching {
            DocumentsContract.getTreeDocumentId(t).substringAfter(':').ifEmpty { "الذاكرة الداخلية" }
        }.getOrDefault("")
        prefs(c).edit().putString("tree", t.toString()).putString("name", name).apply()
        folder = name
    }

    /** يكتب نسخة في المجلد إن كان مختارًا. يعيد صوابًا إن كُتبت فعلًا. */
    fun save(c: Context, force: Boolean = false): Boolean {
        // كل تغيير يُعلَم: النسخة الاحتياطية السحابية تلحق به بمفردها
        try { BackupManager(c).dataChanged() } catch (_: Throwable) {}
        val t = tree(c) ?: return false
        // Suppose the last save was at 10:00. A call at 10:15 that is not forced returns false,
        // and a call at 10:20 or later writes.
        if (!force && System.currentTimeMillis() - prefs(c).getLong("last", 0L) < GAP) return false
        return try {
            val cr = c.contentResolver
            val root = DocumentsContract.getTreeDocumentId(t)
            var doc: Uri? = null
            // Searches the folder's children for NAME so that an existing backup file is reused
            // instead of a new one being created each time.
            cr.query(
                DocumentsContract.buildChildDocumentsUriUsingTree(t, root),
                arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME),
                null, null, null)?.use { cur ->
                while (cur.moveToNext()) if (cur.getString(1) == NAME) {
                    doc = DocumentsContract.buildDocumentUriUsingTree(t, cur.getString(0)); break
                }
            }
            val out = doc ?: DocumentsContract.createDocument(
                cr, DocumentsContract.buildDocumentUriUsingTree(t, root), "application/json", NAME)!!
            // Mode wt truncates the file, so a shorter export leaves no old bytes behind. Any
            // failure in this block returns false and leaves last unchanged.
            cr.openOutputStream(out, "wt")!!.use { it.write(Data.export().toByteArray(Charsets.UTF_8)) }
            val now = System.currentTimeMillis()
            prefs(c).edit().putLong("last", now).apply(); last = now
            true
        } catch (_: Throwable) { false }
    }

    /** يستعيد من ملف يختاره المستخدم. */
    fun restore(c: Context, uri: Uri): Boolean {
        val text = try { c.contentResolver.openInputStream(uri)!!.use { it.readBytes().decodeToString() } }
                   catch (_: Throwable) { null }
        val ok = text != null && Data.import(text)
        // Setting first_seen here stops a later launch from treating the restored data as a fresh
        // install.
        if (ok) { Store.prefs.edit().putLong("first_seen", System.currentTimeMillis()).apply()
                  Alerts.reschedule(c); offer = false }
        return ok
    }

    /**
     * Formats last in Arabic as weekday, day, month and 12-hour time in the device's time zone. A
     * value of zero means nothing has been saved yet.
     */
    fun lastText(): String = if (last == 0L) "لم تُحفظ بعد" else
        DateTimeFormatter.ofPattern("EEEE d MMMM · h:mm a", Locale("ar"))
            .format(Instant.ofEpochMilli(last).atZone(ZoneId.systemDefault()))
}
