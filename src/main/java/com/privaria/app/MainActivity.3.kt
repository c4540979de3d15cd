package com.privaria.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

@Composable
fun Root() {
    Store.version // read so Root recomposes when the store version changes
    val look = Looks.byId(Data.look)
    val pal = look.pal(isSystemInDarkTheme(), Data.theme)
    // Requested settings sheet; null keeps it closed, an empty string opens it without a section.
    var settings by remember { mutableStateOf<String?>(null) }
    // Captured during composition because the effect body cannot read LocalContext itself.
    val ctx = LocalContext.current
    // Refresh the home-screen widgets whenever the palette changes
    LaunchedEffect(pal) { runCatching { PrayerWidget.updateAll(ctx); TasbihWidget.update(ctx); MomentWidget.update(ctx); PetWidget.update(ctx) } }
    AppTheme {
        // System back steps back through in-app navigation before leaving the app.
        BackHandler(enabled = Nav.history.isNotEmpty() || Nav.tab != Nav.home) { Nav.back() }
        Box(Modifier.fillMaxSize().background(pal.bg), contentAlignment = Alignment.TopStart) {
            ThemeBackdrop(look.backdrop, pal)
            // Looks with a sky or a time-based palette run a long-lived effect
            if (look.sky || look.palFor != null) LaunchedEffect(Unit) { skyEffect() }
            RestoreOffer()
            // Inside a page the app header and the bottom navigation step aside.
            val inPage = Nav.pages.isNotEmpty() || Reading.open > 0
            Column(Modifier.fillMaxSize()) {
                // Without the header, this spacer still keeps the content clear of the status bar.
                if (inPage) Spacer(Modifier.statusBarsPadding()) else Header()
                if (look.nav == NavStyle.TOP && !inPage) TopTabs()
                if (look.nav == NavStyle.LANTERNS && !inPage) LanternTabs()
                // A RAIL look puts a side rail beside the content.
                Row(Modifier.weight(1f)) {
                    if (look.nav == NavStyle.RAIL && !inPage) SideRail()
                    // Takes whatever width the side rail leaves.
                    Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                        // Any tab id not listed here falls back to the prayer screen.
                        when (Nav.tab) {
                            "pet" -> PetPage()
                            "adhkar" -> AdhkarScreen()
                            "daily" -> TasksScreen()
                            "library" -> LibraryScreen()
                            "kids" -> KidsHome()
                            "more" -> MoreScreen { settings = it }
                            else -> PrayerScreen { settings = it }
                        }
                    }
                }
                // A standing companion on the ground strip, on every tab
                if (!inPage && Pet.species != null && Pet.place == "ground") {
                    Column(Modifier.fillMaxWidth()) {
                        PetStage(Modifier.fillMaxWidth().padding(horizontal = 10.dp), 46, false)
                        val l = L
                        Box(Modifier.fillMaxWidth().padding(horizontal = 16.dp)
                            .height(2.dp).clip(l.shape(1.dp)).background(P.line))
                    }
                }
                // The mini-player sits above the navigation.
                MiniPlayer()
                // Inside a page, only the system navigation bar inset is reserved.
                if (inPage) Spacer(Modifier.navigationBarsPadding())
                else when (look.nav) {
                    NavStyle.BAR -> BottomBar()
                    NavStyle.WORDS -> WordsBar()
                    // Dock and arc float over the content; here they only reserve space
                    NavStyle.DOCK -> Spacer(Modifier.height(86.dp).navigationBarsPadding())
                    NavStyle.TOP, NavStyle.LANTERNS, NavStyle.RAIL -> Spacer(Modifier.navigationBarsPadding())
                    NavStyle.ARC -> Spacer(Modifier.height(92.dp).navigationBarsPadding())
                }
            }
            // Drawn after the Column in the same Box, so the dock floats over the content that its
            // spacer keeps clear.
            if (look.nav == NavStyle.DOCK && !inPage) Box(Modifier.align(Alignment.BottomCenter)) { Dock() }
            if (look.nav == NavStyle.ARC && !inPage) Box(Modifier.align(Alignment.BottomCenter)) { ArcNav() }

            // Last child of the Box, so overlays paint above the content and any floating
            // navigation.
            Overlays()
        }
        // Copied to a local so the null check carries over to the call; a smart cast does not hold
        // on the mutable Nav.daySheet.
        val d = Nav.daySheet
        if (d != null) DaySheet(d, { Nav.daySheet = null })
        // Outside the backdrop Box but inside the theme, so these dialogs cover the whole screen.
        UpdateDialog()
        PetIntro()
        ProgressCelebration()
        // An empty request becomes a null section, and closing the sheet resets the request to
        // null.
        settings?.let { SettingsSheet(it.ifEmpty { null }) { settings = null } }
    }
}
