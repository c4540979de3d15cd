package com.privaria.app

import StandIn
import android.app.Activity
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.privaria.app.pets.Catalog
import com.privaria.app.pets.PetPacks
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Each outside host, answered by the stand-in server (stubs/StandIn.java) through Net's `privaria.standin`. */
@RunWith(RobolectricTestRunner::class)
class StandInTest {
    companion object { @get:ClassRule @JvmStatic val standIn = StandInRule() }

    private val ctx: android.content.Context = ApplicationProvider.getApplicationContext()

    private fun <T> waitFor(get: () -> T?): T {
        repeat(400) { shadowOf(Looper.getMainLooper()).idle(); get()?.let { return it }; Thread.sleep(50) }
        throw AssertionError("timed out")
    }

    @Test fun update_feedAndReleasesOfferTheNewerVersion_whoseFileMatchesItsHashAndGoesToTheInstaller() {
        val act = Robolectric.buildActivity(Activity::class.java).setup().get()
        AppUpdate.checkNow(act)
        assertEquals("1.4.7", waitFor { AppUpdate.offer }.version)
        shadowOf(act.packageManager).setCanRequestPackageInstalls(true)
        // Made here first: the lazy, unsynchronized getter raced with the job's thread gave two installers (Robolectric keeps sessions per instance).
        val installer = act.packageManager.packageInstaller
        AppUpdate.accept(act)
        waitFor { installer.allSessions.firstOrNull() }
        assertTrue(File(act.cacheDir, "update/1.4.7.apk").exists())
    }

    @Test fun library_hadeethencAndIslamHouse_pageToTheirEnd_andABookPdfDownloads() {
        assertEquals("1", Sharh.categories(ctx).single { it.id == "3" }.parent)
        assertEquals(listOf("101", "102", "103"), Sharh.list(ctx, "1", 1)!!.items.map { it.id })
        val end = Sharh.list(ctx, "1", 2)!!
        assertTrue(end.items.isEmpty() && end.last == 1)
        assertEquals(2, Sharh.hadith(ctx, "101")!!.hints.size)

        assertEquals(listOf("501", "502"), Books.categories(ctx).map { it.id })
        val book = Books.books(ctx, "501", 1)!!.books.single()
        assertTrue(Books.books(ctx, null, 2)!!.let { it.books.isEmpty() && it.pages == 1 })
        assertTrue(Books.download(ctx, book))
        assertEquals("%PDF-", Books.file(ctx, book.id).readText().take(5))
    }

    @Test fun quranTextsTafsirAndAdhan_download() {
        assertTrue(Mushafs.fetch(ctx, "imlaei") && Mushafs.fetch(ctx, "warsh"))
        assertTrue(Tafsir.fetch(ctx, "muyassar", 1))
        val voice = Adhan.voices.single { it.id == "karim-sami" }
        assertTrue(Adhan.download(ctx, voice) && Adhan.has(ctx, voice))
    }

    @Test fun petPacks_unsignedCatalogIsRefused_zipWithWrongHashIsRefused_rightOneInstalls() {
        PetPacks.init(ctx)
        assertNull(PetPacks.fetchCatalog())
        val entry = Catalog.parse(Net.url(PetPacks.CATALOG_URL).readBytes()).single()
        assertTrue(PetPacks.install(entry.copy(sha256 = "0".repeat(64))).isFailure)
        assertEquals("standin.cats", PetPacks.install(entry).getOrThrow().id)
    }
}
