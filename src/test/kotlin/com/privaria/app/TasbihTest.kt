/*
 * Shows that the tasbih page, the counter notification, the home-screen widget and
 * TasbihDarkActivity all read and change the one count in Data.tasbih. The test resets the count,
 * counts on the page, sets the target to 100 and resets to make a history entry. It then turns on
 * the notification, uses its actions and the widget's TAP broadcast, and counts in the dark tasbih
 * with the volume key. Each expected count follows from the step before, so the order matters.
 */
package com.privaria.app

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.KeyEvent
import android.widget.TextView
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.time.LocalDate

/** The tasbih page counts, sets 33/100, resets, shows history; the counter notice and the widget change the same count; the dark tasbih opens and counts. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1600dp")   // a tall screen: every control in view, no scrolling
class TasbihTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun pageNoticeWidgetAndDarkShareOneCount() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        rule.mainClock.autoAdvance = false
        rule.runOnUiThread { Data.tasbihReset(); Nav.adhkar = 2; Nav.go("adhkar") }
        rule.step(500)
        // The total label is matched through Quran.numerals, the same way the page writes it, and
        // tapping it counts from 0 to 1.
        rule.onNodeWithText(Quran.numerals("المجموع 0")).performClick(); rule.step(500)
        assertEquals(1, Data.tasbih)
        rule.onNodeWithText(Quran.digits(100)).performClick(); rule.step(500)
        assertEquals(100, Data.tasbihSet)
        rule.onNodeWithText("تصفير").performClick(); rule.step(500)
        assertEquals(0, Data.tasbih)
        // Resetting stores the finished count of 1 as the newest history entry, listed under
        // today's date in Quran.numerals.
        assertEquals(1, Data.tasbihHistory(1)[0].second)
        rule.onNodeWithText(Quran.numerals(LocalDate.now().toString())).assertExists()

        // The single toggleable node turns on the counter notification, which is read back under
        // id 42.
        rule.onNode(isToggleable()).performClick(); rule.step(500)
        val nm = app.getSystemService(NotificationManager::class.java)
        // Action 0 counts one, from 0 after the reset to 1.
        shadowOf(nm).getNotification(42).actions[0].actionIntent.send()
        ShadowLooper.idleMainLooper()
        assertEquals(1, Data.tasbih)

        val id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(TasbihWidget::class.java, R.layout.widget_tasbih)
        // The TAP broadcast counts from 1 to 2 and redraws the widget. Its t_count text must show
        // 2 in Quran.digits.
        app.sendBroadcast(Intent(app, TasbihWidget::class.java).setAction(TasbihWidget.TAP))
        ShadowLooper.idleMainLooper()
        assertEquals(2, Data.tasbih)
        val shown = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id).findViewById<TextView>(R.id.t_count).text
        assertEquals(Quran.digits(2), shown.toString())
        // Action 1 resets the shared count to 0 from the notification.
        shadowOf(nm).getNotification(42).actions[1].actionIntent.send()
        ShadowLooper.idleMainLooper()
        assertEquals(0, Data.tasbih)

        rule.step(500)
        rule.onNodeWithText("🌑").performClick()
        assertEquals(TasbihDarkActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        // The recorded start does not create the activity, so it is built here. Volume up then
        // counts from 0 to 1.
        val dark = Robolectric.buildActivity(TasbihDarkActivity::class.java).setup().get()
        dark.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))
        assertEquals(1, Data.tasbih)
    }
}
