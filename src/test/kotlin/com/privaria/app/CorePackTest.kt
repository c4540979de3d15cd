package com.privaria.app

import androidx.test.core.app.ApplicationProvider
import com.privaria.app.pets.AssetValidator
import com.privaria.app.pets.PetPacks
import com.privaria.app.pets.PetState
import com.privaria.app.pets.StateResolver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The core pack shipped in assets/pets: it passes the app's own validation and gives every species an idle picture. */
@RunWith(RobolectricTestRunner::class)
class CorePackTest {
    @Test fun corePackIsValidAndEverySpeciesHasAnIdlePicture() {
        // PetPacks is not given this context: it keeps the first one for the whole run (PetPackInstallTest's files).
        val ctx: android.content.Context = ApplicationProvider.getApplicationContext()
        val read = { p: String -> runCatching { ctx.assets.open("pets/$p").use { it.readBytes() } }.getOrNull() }
        assertEquals(emptyList<Any>(), AssetValidator.validate(PetPacks.registry().core, read))
        for (s in Species.entries) {
            val idle = PetPacks.registry().skins(s.name).firstOrNull()?.let { StateResolver.resolve(it, PetState.IDLE) }
            assertNotNull(s.name, idle?.source?.path?.let(read))
        }
    }
}
