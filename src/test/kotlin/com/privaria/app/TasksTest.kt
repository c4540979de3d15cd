/*
 * Adds a task tied to Asr and fires the Asr prayer alert. The task's text must appear in the last
 * posted notification, and the task is then ticked and deleted. Notes are saved new with a null
 * id, edited by id and deleted. Notification permission is granted first so the alert can post.
 */
package com.privaria.app

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A task added after a prayer is named in that prayer's notification, is ticked and deleted; notes are saved, edited and deleted. */
@RunWith(RobolectricTestRunner::class)
class TasksTest {
    @Test fun taskAfterPrayerInItsNotification_tickDelete_notes() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        Store.init(app)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Store.addTask("زيارة الجار", Prayer.ASR)
        // The task is found by its text because addTask returns nothing the test keeps.
        val t = Store.tasks().first { it.text == "زيارة الجار" }
        Alerts.fire(app, Alerts.Kind.PRAYER, Prayer.ASR)
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.last()
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("زيارة الجار"))
        Store.toggleTask(t.id)
        assertTrue(Store.tasks().first { it.id == t.id }.done)
        // A ticked task no longer counts as open after Asr.
        assertTrue(Store.openTasksAfter(Prayer.ASR).none { it.id == t.id })
        Store.deleteTask(t.id)
        assertTrue(Store.tasks().none { it.id == t.id })

        // A null id creates a new note; its id is then looked up by text for the edit and the
        // delete.
        Store.saveNote(null, "فكرة")
        val note = Store.notes().first { it.text == "فكرة" }
        Store.saveNote(note.id, "فكرة أخرى")
        assertEquals("فكرة أخرى", Store.notes().first { it.id == note.id }.text)
        Store.deleteNote(note.id)
        assertTrue(Store.notes().none { it.id == note.id })
    }
}
