/*
 * Clears the shared preferences and takes the pet's mood as a baseline. It then completes every
 * morning item up to its count and taps the tasbih 33 times, expecting the mood to rise by 12 and
 * then by 10 more. Finally it checks that Pet.say returns non-blank text and that Pet.setNap(true)
 * makes Pet.asleep true.
 */
package com.privaria.app

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Mood and hearts follow the day's adhkar and tasbih; the pet talks, and naps. */
@RunWith(RobolectricTestRunner::class)
class PetMoodTest {
    @Test fun moodRisesWithAdhkarAndTasbih_petTalks_andNaps() {
        Store.init(ApplicationProvider.getApplicationContext())
        Store.prefs.edit().clear().commit()
        Pet.species = Species.CAT
        val start = Pet.mood()
        // Each item is set to its own count, so the whole morning collection counts as done.
        Content.collection("morning")!!.items.forEachIndexed { i, it -> Data.colSet("morning", i, it.count) }
        assertEquals(start + 12, Pet.mood())
        repeat(33) { Data.tasbihTap() }
        assertEquals(start + 22, Pet.mood())
        assertTrue(Pet.say(0).text.isNotBlank())
        assertFalse(Pet.asleep())
        Pet.setNap(true)
        assertTrue(Pet.asleep())
    }
}
