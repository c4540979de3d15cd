package com.privaria.app

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Issue 10, job 4: export/import round-trips every setting; a fresh install is offered the restore; the agent is declared. */
@RunWith(RobolectricTestRunner::class)
class BackupTest {
    @Test fun exportImportRoundTrip_freshInstallRestore_backupAgent() {
        val ctx: Context = ApplicationProvider.getApplicationContext()
        Store.init(ctx)
        Store.setLocation(30.0, 31.0, "p"); Store.method = Method.EGYPT; Store.hanafi = true
        Store.setOffset(Prayer.FAJR, 3); Data.theme = 2; Haptics.setLevel(1)
        Data.setExtra(LocalDate.now(), "witr", true)
        Store.prefs.edit().putLong("first_seen", 7L).commit()
        val all = Store.prefs.all.toMap()
        val json = Data.export()

        Store.prefs.edit().clear().commit()
        AutoBackup.onLaunch(ctx)
        assertTrue(AutoBackup.offer)
        val f = File(ctx.cacheDir, AutoBackup.NAME).apply { writeText(json) }
        assertTrue(AutoBackup.restore(ctx, Uri.fromFile(f)))
        assertFalse(AutoBackup.offer)
        assertEquals(all - "first_seen", Store.prefs.all - "first_seen")
        assertFalse(Data.import("{}"))

        assertEquals(PrivariaBackupAgent::class.java.name, ctx.applicationInfo.backupAgentName)
    }
}
