package com.privaria.app

import androidx.test.core.app.ApplicationProvider
import com.privaria.app.pets.AssetValidator
import com.privaria.app.pets.PackStore
import com.privaria.app.pets.PetPacks
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The `petinstall` job: a pack zip left in filesDir/incoming is installed by PetPacks.installLocal. */
@RunWith(RobolectricTestRunner::class)
class PetPackInstallTest {
    private val ctx: android.content.Context = ApplicationProvider.getApplicationContext()
    private val png = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A, 0, 0, 0, 0)

    private fun pack(hash: String) = """{"schema":1,"id":"cats.test","version":1,
        "licenses":[{"id":"cc0","name":"CC0"}],
        "species":[{"id":"CAT","skins":[{"id":"cat.grey","license":"cc0","states":{"idle":{"kind":"png","path":"idle.png"}}}]}],
        "files":{"idle.png":"$hash"}}"""

    private fun drop(name: String, manifest: String) {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { z ->
            z.putNextEntry(ZipEntry("pack.json")); z.write(manifest.toByteArray())
            z.putNextEntry(ZipEntry("idle.png")); z.write(png)
        }
        File(ctx.filesDir, "incoming").apply { mkdirs() }.resolve("$name.zip").writeBytes(out.toByteArray())
    }

    // One test: PetPacks keeps the first application context it is given, for the whole run.
    @Test fun validPackInstallsAndIsListed_packWithWrongHashIsRefusedWithItsReason() {
        PetPacks.init(ctx)
        val store = PackStore(File(ctx.filesDir, "petpacks"))
        drop("bad", pack("0".repeat(64)))
        val bad = PetPacks.installLocal("bad")
        assertTrue(bad.exceptionOrNull()?.message.orEmpty().contains("idle.png: hash mismatch"))
        assertTrue(store.installed().isEmpty())

        drop("cats", pack(AssetValidator.sha256(png)))
        val r = PetPacks.installLocal("cats")
        assertTrue(r.exceptionOrNull()?.message, r.isSuccess)
        assertEquals(listOf("cats.test"), store.installed().map { it.id })
        assertFalse(File(ctx.filesDir, "incoming/cats.zip").exists())
    }
}
