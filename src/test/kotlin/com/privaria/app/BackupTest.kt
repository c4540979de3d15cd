/*
 * Tests backup and restore, using a ContentProvider that answers as a documents provider for a
 * folder the user picked. FolderProvider maps a document id to a file under filesDir/volume by
 * dropping everything up to the first colon. Its query lists a directory's files, its call creates
 * a file, and openFile opens one for reading or writing. BackupTest checks the JSON export and
 * import round trip and the restore offer after the prefs are cleared. It then writes backups
 * through that provider, checks the save interval and reads a backup back.
 */
package com.privaria.app

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The folder the user picks, as a documents provider answers for it (Robolectric's resolver cannot query a
 *  DocumentsProvider): documents are the files under one directory, ids are "primary:" + their path. */
class FolderProvider : ContentProvider() {
    /**
     * A getter, so the directory is recomputed from the provider's context on each use.
     */
    private val dir get() = File(context!!.filesDir, "volume")
    /**
     * Example: the id "primary:Documents/a.json" maps to filesDir/volume/Documents/a.json.
     */
    private fun file(u: Uri) = File(dir, DocumentsContract.getDocumentId(u).substringAfter(':'))
    override fun onCreate() = true
    /**
     * Every query lists the children of the uri's file, whatever it asks; a file that is not a
     * directory gives an empty cursor. With no projection, only id and display name are returned.
     * The display-name column gets the bare name, and any other column gets "primary:" plus the
     * path relative to volume.
     */
    override fun query(u: Uri, projection: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor {
        val cols = projection ?: arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME)
        return MatrixCursor(cols).apply {
            file(u).listFiles().orEmpty().forEach { f ->
                addRow(cols.map { if (it == Document.COLUMN_DISPLAY_NAME) f.name else "primary:" + f.relativeTo(dir).path })
            }
        }
    }
    /**
     * Every call method is answered as a document create; the extras must hold the parent uri and
     * display name, or the !! throws. An existing file is left as it is. The new uri's id is the
     * parent id, "/" and the name, so "primary:Documents" and "a.json" give
     * "primary:Documents/a.json".
     */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
        val parent = extras!!.getParcelable(DocumentsContract.EXTRA_URI, Uri::class.java)!!
        val name = extras.getString(Document.COLUMN_DISPLAY_NAME)!!
        File(file(parent), name).createNewFile()
        return Bundle().apply { putParcelable(DocumentsContract.EXTRA_URI,
            DocumentsContract.buildDocumentUriUsingTree(parent, DocumentsContract.getDocumentId(parent) + "/" + name)) }
    }
    /**
     * The mode string, such as "r" or "wt", is turned into open flags by parseMode.
     */
    override fun openFile(u: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(u), ParcelFileDescriptor.parseMode(mode))
    /**
     * The remaining operations are not used by the tests and return null or zero.
     */
    override fun getType(u: Uri): String? = null
    override fun insert(u: Uri, v: ContentValues?): Uri? = null
    override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    override fun delete(u: Uri, s: String?, a: Array<out String>?) = 0
}

/** Export/import round-trips every setting; a fresh install is offered the restore; the backup agent is registered;
 *  the automatic backup writes one file in the chosen folder, no more than every twenty minutes unless forced. */
@RunWith(RobolectricTestRunner::class)
class BackupTest {
    /**
     * Settings of several kinds are set, snapshotted as the raw prefs map, exported, wiped, and
     * then restored from the exported JSON written to a cache file.
     */
    @Test fun exportImportRoundTrip_freshInstallRestore_backupAgent() {
        val ctx: Context = ApplicationProvider.getApplicationContext()
        Store.init(ctx)
        Store.setLocation(30.0, 31.0, "p"); Store.method = Method.EGYPT; Store.hanafi = true
        Store.setOffset(Prayer.FAJR, 3); Data.theme = 2; Haptics.setLevel(1)
        Data.setExtra(LocalDate.now(), "witr", true)
        // commit writes synchronously, so the value is in place before prefs.all is read.
        Store.prefs.edit().putLong("first_seen", 7L).commit()
        val all = Store.prefs.all.toMap()
        val json = Data.export()

        Store.prefs.edit().clear().commit()
        // With the prefs cleared the app looks newly installed, so onLaunch sets offer.
        AutoBackup.onLaunch(ctx)
        assertTrue(AutoBackup.offer)
        val f = File(ctx.cacheDir, AutoBackup.NAME).apply { writeText(json) }
        assertTrue(AutoBackup.restore(ctx, Uri.fromFile(f)))
        assertFalse(AutoBackup.offer)
        // first_seen is removed from both sides, so its value after restore does not affect the
        // comparison.
        assertEquals(all - "first_seen", Store.prefs.all - "first_seen")
        // An empty JSON object is rejected by import.
        assertFalse(Data.import("{}"))

        // backupAgentName is read from the application info Robolectric builds from the manifest.
        assertEquals(PrivariaBackupAgent::class.java.name, ctx.applicationInfo.backupAgentName)
    }

    @Test fun savesInTheChosenFolder_throttled_overwritten_restored() {
        val ctx: Context = ApplicationProvider.getApplicationContext()
        // Registers FolderProvider under the authority test.docs, the authority used in the tree
        // uris below.
        Robolectric.setupContentProvider(FolderProvider::class.java, "test.docs")
        val docs = File(ctx.filesDir, "volume/Documents").apply { mkdirs() }
        Store.init(ctx)
        // The tree points at the Documents directory made just above, and folder reports that
        // directory's name.
        AutoBackup.setTree(ctx, DocumentsContract.buildTreeDocumentUri("test.docs", "primary:Documents"))
        assertEquals("Documents", AutoBackup.folder)

        // A 200-character place makes the first backup longer than the later one, so the final
        // equal-text check also proves the file was truncated when it was rewritten.
        Store.setLocation(30.0, 31.0, "p".repeat(200))
        assertTrue(AutoBackup.save(ctx, force = true))
        Store.setLocation(30.0, 31.0, "p")
        assertFalse(AutoBackup.save(ctx))                   // twenty minutes have not passed
        assertTrue(AutoBackup.save(ctx, force = true))
        // single() fails if there is more than one file, so both forced saves wrote to the same
        // file.
        val saved = docs.listFiles()!!.single()
        assertEquals(AutoBackup.NAME, saved.name)
        val json = Data.export()
        assertEquals(json, saved.readText())                 // one file, rewritten whole

        Store.prefs.edit().clear().commit()
        AutoBackup.onLaunch(ctx)
        assertTrue(AutoBackup.offer)
        // The document uri is built from the tree plus the file's id, in the form
        // FolderProvider.call returns.
        assertTrue(AutoBackup.restore(ctx, DocumentsContract.buildDocumentUriUsingTree(
            DocumentsContract.buildTreeDocumentUri("test.docs", "primary:Documents"), "primary:Documents/${AutoBackup.NAME}")))
        assertEquals("p", Store.place)

        // With the tree cleared, even a forced save has no folder to write to and returns false.
        AutoBackup.setTree(ctx, null)
        assertNull(AutoBackup.tree(ctx))
        assertFalse(AutoBackup.save(ctx, force = true))
    }
}
