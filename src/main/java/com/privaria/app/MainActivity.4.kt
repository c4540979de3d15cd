/*
 * Hosts the app's single activity. It draws edge to edge, records a first-run flag in shared
 * preferences and reads an optional start screen from the launch intent. It then builds the
 * Compose tree, whose palette and font are recomputed from the store's state whenever it changes.
 */
package com.privaria.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.core.content.edit
import androidx.core.view.WindowCompat

class MainActivity : ComponentActivity() {
    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // Content is laid out behind the status and navigation bars, so insets are left to the
        // composables.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // The flag is written on every creation, not only the first.
        getSharedPreferences("azkar", 0).edit { putBoolean("first_run_done", true) }
        // Only the exact extra value "qibla" picks a start screen; a missing or different value
        // gives null.
        val start = if (intent.getStringExtra("open") == "qibla") "qibla" else null
        setContent {
            // A default Snapshot stands in until the store emits its first state.
            val st by store.state.collectAsState(Store.Snapshot())
            val pal = pickPalette(st.mode, st.shuffePal, st.palKey, st.isNight)
            CompositionLocalProvider(LocalPalette provides pal) {
                CompositionLocalProvider(LocalFont provides st.font) {
                    Box(Modifier.fillMaxSize().background(P.bg)) {
                        // Box stacks its children in order, so Overlays and VerseNotification draw
                        // above the app.
                        PrivaRiaApp(start)
                        Overlays()
                        VerseNotification()
                    }
                }
            }
        }
    }
}
