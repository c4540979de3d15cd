package com.privaria.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Issue 5, job 2: every collection the app names loads with its items and their counts. */
class ContentTest {
    @Test fun namedCollectionsLoadWithItemsAndCounts() {
        val ids = listOf("morning", "evening", "sleep", "wake", "prayer", "quran_duas", "sunnah_duas") +
            Content.afterPrayer.map { it.id }
        for (id in ids) {
            val c = Content.collection(id)!!
            assertTrue(id, c.items.isNotEmpty() && c.items.all { it.count >= 1 && it.text.isNotBlank() && it.note.isNotBlank() })
        }
        assertEquals(listOf(1, 1, 3, 100), Content.collection("morning")!!.items.map { it.count })
        assertTrue(Content.reminders.isNotEmpty())
    }
}
