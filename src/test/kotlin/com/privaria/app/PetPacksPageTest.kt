package com.privaria.app

import StandIn
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.privaria.app.pets.Catalog
import com.privaria.app.pets.PetPacks
import com.sun.net.httpserver.HttpServer
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The packs page refuses the stand-in's unsigned catalog and says so; the credits page lists the licences. */
@RunWith(RobolectricTestRunner::class)
class PetPacksPageTest {
    companion object {
        private lateinit var server: HttpServer
        @BeforeClass @JvmStatic fun up() {
            server = StandIn.start(0)
            System.setProperty("privaria.standin", "http://127.0.0.1:${server.address.port}")
        }
        @AfterClass @JvmStatic fun down() { System.clearProperty("privaria.standin"); server.stop(0) }
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun unsignedCatalogIsRefusedWithItsStatus_creditsListTheLicences() {
        rule.mainClock.autoAdvance = false
        rule.runOnUiThread { Pet.introSeen = true; Nav.morePage = "petpacks"; Nav.go("more") }
        rule.waitForIdle(); rule.mainClock.advanceTimeBy(1_000); rule.waitForIdle()
        rule.onNodeWithText("البحث عن حزم").performClick()
        rule.waitUntil(10_000) {
            rule.mainClock.advanceTimeByFrame()
            rule.onAllNodesWithText("لم يُتحقق من توقيعها", substring = true).fetchSemanticsNodes().isNotEmpty()
        }
        // The stand-in's pack carries a licence (installed already if another test got there first).
        PetPacks.install(Catalog.parse(Net.url(PetPacks.CATALOG_URL).readBytes()).single())
        rule.runOnUiThread { Nav.morePage = "petcredits"; Store.bump() }
        rule.waitForIdle(); rule.mainClock.advanceTimeBy(1_000); rule.waitForIdle()
        // The page shows digits in Arabic-Indic form ("CC٠").
        rule.onAllNodesWithText("• CC", substring = true).onFirst().assertExists()
    }
}
