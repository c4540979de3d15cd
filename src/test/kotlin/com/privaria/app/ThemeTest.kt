/*
 * Checks the palette rules of every look: which of the day and night palettes is used in each
 * mode, an accent contrast of at least 3:1, a chosen ink used only while it keeps 3:1 against the
 * ground, and an accent repainted by a preset or a free hue. Before each test, init sets every
 * look's colour, background and ink to choice 0, so choices from an earlier test do not carry
 * over.
 */
package com.privaria.app

import androidx.compose.ui.graphics.Color
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The palette rules: looks by day and night, the colour choice and its contrast lock (ThemesUi's ColorChoice). */
@RunWith(RobolectricTestRunner::class)
class ThemeTest {
    @Before fun init() {
        Store.init(ApplicationProvider.getApplicationContext())
        Looks.all.forEach { Data.setLookColor(it.id, 0, 160f); Data.setLookBack(it.id, 0); Data.setLookInk(it.id, 0) }
    }

    @Test fun everyLookGivesAReadablePaletteByDayAndByNight() {
        for (look in Looks.all) for (mode in 1..2) {
            val p = look.pal(false, mode)
            // a look with both palettes and no palette of its own takes the one the mode asks for
            if (look.day != null && look.night != null && look.palFor == null && !look.sky)
                // Only plain looks are held to the day/night choice; looks with their own palette
                // or sky colouring may differ.
                assertEquals("${look.id} mode $mode", (if (mode == 1) look.day else look.night)!!.bg, p.bg)
            // In both modes every accent must reach a contrast ratio of at least 3 against its
            // background.
            assertTrue("${look.id} accent", Tints.contrast(p.accent, p.bg) >= 3f)
        }
    }

    @Test fun aChosenInkIsUsedOnlyWhenItKeeps3To1AgainstTheGround() {
        val look = Looks.byId("emerald")
        // Inks are found by colour value rather than by a fixed index, so the test follows
        // whatever order Inks.list has.
        val white = Inks.list.indexOfFirst { it.c == 0xFFFFFFFFL }
        val black = Inks.list.indexOfFirst { it.c == 0xFF111111L }
        val ink = look.pal(false, 1).ink
        Data.setLookInk(look.id, white)
        assertEquals(ink, look.pal(false, 1).ink)       // white on the light day ground fails 3:1
        Data.setLookInk(look.id, black)
        assertEquals(Color(0xFF111111), look.pal(false, 1).ink)
    }

    @Test fun aPresetOrAFreeHueRepaintsTheAccent() {
        val look = Looks.byId("emerald")
        val own = look.pal(false, 1).accent
        // Takes the first positive preset whose accent differs from the look's own, so repainting
        // is visible.
        val preset = Tints.presets.first { it > 0 && Tints.accentFor(it, 0f, false) != own }
        assertNotEquals(own, Tints.apply(look.basePal(false, 1), preset, 0f, false).accent)
        Data.setLookColor(look.id, preset)
        assertNotEquals(own, look.pal(false, 1).accent)
        // With choice 7 the third argument acts as a hue: 0 and 220 give different accents, and
        // choice 0 then brings back the look's own accent.
        Data.setLookColor(look.id, 7, 0f)
        val red = look.pal(false, 1).accent
        Data.setLookColor(look.id, 7, 220f)
        assertNotEquals(red, look.pal(false, 1).accent)
        Data.setLookColor(look.id, 0)
        assertEquals(own, look.pal(false, 1).accent)
    }
}
