/*
 * Shows a full-screen black tasbih counter that can appear over the lock screen, keeps the screen
 * awake and dims the window to one of three brightness levels. The running total is kept in Data.
 * Every tap, whether on the screen or a volume key, goes through tap(), which writes the total
 * returned by Data.tasbihTap() into the count state so the Compose UI redraws, then calls Haptics
 * and refreshes TasbihWidget. onCreate and onResume both reload count from Data.tasbih. A long
 * press anywhere closes the activity, and open() starts it from any Context.
 */
package com.privaria.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Tasbih في وضع شاشة مطفأة.
//  • ضبط سطوع الشاشة.
//  • أي مكان على الشاشة يحسب تسبيحة (لا حاجة للتصويب الدقيق).
//  • لمس + أزرار الصوت + هزّة.
//  • ضغطة مطوّلة للخروج.
class TasbihDarkActivity : ComponentActivity() {

    /**
     * These are Compose state holders, so any write to them in tap(), onResume or the brightness
     * button recomposes the content read inside setContent.
     */
    private val count = mutableIntStateOf(0)
    private val showHelp = mutableStateOf(true)
    /**
     * These are window brightness fractions, where 1.0 is full brightness, and brightnessIdx picks
     * one of them.
     */
    private val brightnessLevels = floatArrayOf(0.02f, 0.12f, 0.35f)  // تلاشٍ متدرّج
    private val brightnessIdx = mutableIntStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Store.init(this)
        warmStates()

        // إظهار فوق شاشة القفل + إضاءة الشاشة
        setShowWhenLocked(true); setTurnScreenOn(true)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // سطوع أولي منخفض
        window.attributes = window.attributes.apply {
            // brightnessIdx starts at 0, so the window opens at 0.02 and overrides the system
            // brightness only for this window.
            screenBrightness = brightnessLevels[brightnessIdx.intValue]
        }
        count.intValue = Data.tasbih

        setContent {
            val n = count.intValue
            val setSize = Data.tasbihSet
            // With a set size of 33 and a total of 70, cycle is 70/33+1 = 3 and inCycle is 70%33 =
            // 4. With a total of 33, inCycle shows 0 and cycle becomes 2.
            val cycle = n / setSize + 1
            val inCycle = n % setSize
            // remember keeps the same interaction source across recompositions.
            val interaction = remember { MutableInteractionSource() }

            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black)
                    // الضغط في أي مكان يحسب (لا يحتاج تصويب)
                    .combinedClickable(
                        interactionSource = interaction,
                        indication = null,
                        onClick = { tap() },
                        onLongClick = { finish() }
                    ),
                contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        inCycle.toString(),
                        color = Color(0xFFB8B8B8),
                        fontSize = 110.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        "الدورة $cycle من $setSize · المجموع $n",
                        color = Color(0xFF8A8A8A), fontSize = 16.sp
                    )
                }

                // زر سطوع صغير في الأعلى للتحكم بمستوى التلاشي
                Text(
                    "☀ ${brightnessIdx.intValue + 1}",
                    color = Color(0xFF8A8A8A), fontSize = 18.sp,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(top = 40.dp, end = 20.dp)
                        .combinedClickable(onClick = {
                            brightnessIdx.intValue = (brightnessIdx.intValue + 1) % brightnessLevels.size
                            window.attributes = window.attributes.apply {
                                // The index wraps around, so going from level 3 (index 2) gives
                                // (2+1)%3 = 0 and returns the brightness to 0.02.
                                screenBrightness = brightnessLevels[brightnessIdx.intValue]
                            }
                        })
                        .padding(12.dp)
                )

                // تعليمة تختفي بعد 3 ضغطات
                if (showHelp.value) {
                    Text(
                        "اضغط في أي مكان للتسبيح، أو بأزرار الصوت.\nضغطة مطوّلة للخروج.",
                        color = Color(0xFF7A7A7A), fontSize = 14.sp, textAlign = TextAlign.Center,
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .padding(bottom = 60.dp)
                    )
                }
            }
        }
    }

    private fun tap() {
        val n = Data.tasbihTap()
        count.intValue = n
        // showHelp is held in the activity instance and not saved, so a new instance shows the
        // hint again until three taps are counted.
        if (n >= 3) showHelp.value = false
        // This is true only when the total is an exact multiple of the set size, for example 33 or
        // 66 with a set of 33.
        val newCycle = n % Data.tasbihSet == 0
        Haptics.tap(this, newCycle)   // عند تمام الدورة
        TasbihWidget.update(this)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN -> {
                // Counting only when repeatCount is 0 means holding a volume key adds one count.
                // Returning true consumes the event, so the system volume does not change.
                if (event != null && event.repeatCount == 0) tap()
                true
            }
            else -> super.onKeyDown(keyCode, event)
        }
    }

    /**
     * Reloads the stored total so the display matches any change made to it while the activity was
     * not in the foreground.
     */
    override fun onResume() { super.onResume(); count.intValue = Data.tasbih }

    companion object {
        fun open(c: Context) {
            // FLAG_ACTIVITY_NEW_TASK lets this start from a Context that is not an Activity.
            c.startActivity(Intent(c, TasbihDarkActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
