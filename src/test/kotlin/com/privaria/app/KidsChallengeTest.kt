/*
 * Turns kids mode on, does and undoes the day's challenge through Pet, and turns kids mode off
 * again in finally, so later tests never see it left on.
 */
package com.privaria.app

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Today's challenge is done for two stars and undone. */
@RunWith(RobolectricTestRunner::class)
class KidsChallengeTest {
    @Test fun kidsChallengeDoneAndUndone() {
        Store.init(ApplicationProvider.getApplicationContext())
        Pet.kids = true
        try {
            assertTrue(Pet.challenge().isNotBlank())
            // Stars are read first: doing adds 2, undoing takes the same 2 back.
            val stars = Pet.stars
            Pet.doChallenge()
            assertTrue(Pet.challengeDone)
            assertEquals(stars + 2, Pet.stars)
            Pet.undoChallenge()
            assertFalse(Pet.challengeDone)
            assertEquals(stars, Pet.stars)
        } finally { Pet.kids = false }
    }
}
