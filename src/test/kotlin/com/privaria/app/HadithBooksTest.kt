/*
 * Loads two built-in books through Hadith.load with the application context and checks their
 * parsed items and chapters.
 */
package com.privaria.app

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The built-in hadith books parse from the assets with their chapters, numbers and line breaks. */
@RunWith(RobolectricTestRunner::class)
class HadithBooksTest {
    @Test fun builtInBooksParseWithTheirItems() {
        val ctx: android.content.Context = ApplicationProvider.getApplicationContext()
        val n = Hadith.load(ctx, "nawawi40")!!
        // Numbers are strings, kept in file order.
        assertEquals(listOf("1", "7", "13", "15"), n.items.map { it.number })
        assertEquals("", n.items[0].chapter)
        // The text keeps its line break before the closing source line.
        assertTrue(n.items[0].text.contains("بالنيات") && n.items[0].text.endsWith("\nرواه البخاري ومسلم."))
        val q = Hadith.load(ctx, "qudsi40")!!
        assertEquals(2, q.chapters.size)
        // An item's chapter is a key into the chapters map.
        assertEquals(q.chapters["2"], q.chapters[q.items[2].chapter])
    }
}
