package com.privaria.app

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The feed's newer version shows the dialog; "later" postpones; asking again and accepting hands the
 *  verified file to the installer; no newer version, no dialog. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    companion object { @get:ClassRule @JvmStatic val standIn = StandInRule() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val prefs get() = rule.activity.getSharedPreferences("app_update", Context.MODE_PRIVATE)
    private fun checked(run: () -> Unit) {
        prefs.edit().remove("checked_at").commit()
        run()
        // Asked again while an earlier check still runs, the call returns at once: ask again until a check has answered.
        repeat(200) { shadowOf(Looper.getMainLooper()).idle(); if (prefs.contains("checked_at")) return; if (it % 40 == 39) run(); Thread.sleep(50) }
        Thread.sleep(200); shadowOf(Looper.getMainLooper()).idle(); rule.mainClock.advanceTimeBy(300)
    }

    @Test fun newerVersionAsks_laterPostpones_acceptInstalls_noNewerNoDialog() {
        rule.mainClock.autoAdvance = false   // the app animates every frame: idling never comes
        checked { AppUpdate.check(rule.activity) }
        rule.onNodeWithText("تحديث").assertExists()
        rule.onNodeWithText("لاحقًا").performClick(); rule.mainClock.advanceTimeBy(300)
        assertNull(AppUpdate.offer)
        checked { AppUpdate.check(rule.activity) }
        assertNull(AppUpdate.offer)
        rule.onNodeWithText("لاحقًا").assertDoesNotExist()

        checked { AppUpdate.checkNow(rule.activity) }
        rule.until { AppUpdate.offer != null }; rule.step(300)
        shadowOf(rule.activity.packageManager).setCanRequestPackageInstalls(true)
        // Made here first: the lazy, unsynchronized getter raced with the download thread gave two installers.
        val installer = rule.activity.packageManager.packageInstaller
        rule.onNodeWithText("تحديث").performClick()
        rule.until { installer.allSessions.isNotEmpty() }
        assertTrue(File(rule.activity.cacheDir, "update/1.4.7.apk").exists())

        shadowOf(rule.activity.packageManager).getInternalMutablePackageInfo(rule.activity.packageName).versionName = "1.4.7"
        checked { AppUpdate.checkNow(rule.activity) }
        assertNull(AppUpdate.offer)
    }
}
