/*
 * Builds pack zips in memory and writes them to filesDir/incoming, then installs them in two ways.
 * A direct PetPacks.installLocal call with a mismatching file hash must fail with a reason and
 * leave the PackStore empty. Launching MainActivity with the `petinstall` extra and a matching
 * hash must install the pack, delete its zip and show its licence on the credits page. The
 * PackStore reads the petpacks directory, which is where the test expects installed packs to
 * appear.
 */
package com.privaria.app

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.privaria.app.pets.AssetValidator
import com.privaria.app.pets.PackStore
import com.privaria.app.pets.PetPacks
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The `petinstall` extra: a pack zip left in filesDir/incoming is installed by PetPacks.installLocal (from MainActivity's
 *  `petinstall` extra); the credits page lists its licence. */
@RunWith(RobolectricTestRunner::class)
class PetPackInstallTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val ctx: android.content.Context = ApplicationProvider.getApplicationContext()
    /**
     * These are the bytes written as idle.png. Their sha256 is the hash the valid manifest lists,
     * so AssetValidator compares against this exact array.
     */
    private val png = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A, 0, 0, 0, 0)

    /**
     * The manifest ties one licence id to one skin whose idle state points at idle.png, and lists
     * that file's expected hash under files.
     */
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
        // mkdirs runs first so the write works on a fresh filesDir. The zip is named after the
        // argument later passed to installLocal or carried in the extra.
        File(ctx.filesDir, "incoming").apply { mkdirs() }.resolve("$name.zip").writeBytes(out.toByteArray())
    }

    // One test: PetPacks keeps the first application context it is given, for the whole run.
    @Test fun validPackInstallsFromTheExtraWithItsLicence_packWithWrongHashIsRefusedWithItsReason() {
        PetPacks.init(ctx)
        val store = PackStore(File(ctx.filesDir, "petpacks"))
        // This hash has the right length but is not the digest of the packed file, so the install
        // is expected to stop at the hash check.
        drop("bad", pack("0".repeat(64)))
        val bad = PetPacks.installLocal("bad")
        // installLocal returns a Result, and the refusal reason is read from its exception
        // message.
        assertTrue(bad.exceptionOrNull()?.message.orEmpty().contains("idle.png: hash mismatch"))
        // A refused pack leaves nothing installed.
        assertTrue(store.installed().isEmpty())

        drop("cats", pack(AssetValidator.sha256(png)))
        rule.mainClock.autoAdvance = false
        ActivityScenario.launch<MainActivity>(Intent(ctx, MainActivity::class.java).putExtra("petinstall", "cats")).use {
            // The install started by the extra is awaited by polling the store, not assumed to
            // finish at launch.
            rule.until { store.installed().isNotEmpty() }
            assertEquals(listOf("cats.test"), store.installed().map { it.id })
            // A successful install deletes the incoming zip.
            assertFalse(File(ctx.filesDir, "incoming/cats.zip").exists())
            Nav.morePage = "petcredits"; Nav.go("more"); rule.step()
            // The credits page lists the installed pack's licence, digits in Arabic-Indic form ("CC٠").
            rule.onAllNodesWithText("• CC", substring = true).onFirst().assertExists()
        }
    }
}
