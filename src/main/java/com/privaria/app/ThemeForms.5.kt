package com.privaria.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Left rail with one entry per section.
 * Tap switches Nav.tab; the icon + label highlight the active one.
 * The rail does not scroll.
 */
@Composable
fun SideRail() {
    // Order matters: the outer padding leaves a gap at top and bottom, and clip comes before
    // background so the surface takes the rounded start corners. The inner padding insets the
    // items.
    Column(Modifier.width(66.dp).fillMaxHeight().padding(vertical = 8.dp).clip(RoundedCornerShape(topStart = 24.dp, bottomStart = 24.dp)).background(p.surface).padding(vertical = 10.dp),
        Arrangement.spacedBy(6.dp), Alignment.CenterHorizontally) {
        sections.forEach { s ->
            val on = Nav.tab == s.id
            // Clip comes before background and clickable so both the highlight and the touch
            // ripple follow the 18dp shape. Padding comes after clickable, so the padded area is
            // tappable too.
            Column(Modifier.width(56.dp).clip(RoundedCornerShape(18.dp)).background(if (on) p.accent else Color.Transparent).clickable { Nav.go(s.id) }.padding(vertical = 8.dp), Arrangement.Top, Alignment.CenterHorizontally) {
                SectionIcon(s, on, 22, if (on) p.onAccent else p.muted)
                Text(s.label, color = if (on) p.onAccent else p.muted, fontSize = 10.sp, maxLines = 1)
            }
        }
        // Takes up the leftover height below the entries.
        Spacer(Modifier.weight(1f))
    }
}

/** Bottom nav; labels are cut to four characters. */
@Composable
fun BottomNav() {
    // Background comes before navigationBarsPadding, so the surface extends behind the system bar
    // while the items sit above it.
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp)).background(p.surface).navigationBarsPadding().padding(vertical = 6.dp),
        Arrangement.SpaceEvenly, Alignment.CenterVertically) {
        sections.forEach { s ->
            val on = Nav.tab == s.id
            Column(Modifier.width(56.dp).clip(RoundedCornerShape(14.dp)).background(if (on) p.accent else Color.Transparent).clickable { Nav.go(s.id) }.padding(vertical = 8.dp), Arrangement.Center, Alignment.CenterHorizontally) {
                SectionIcon(s, on, 16, if (on) p.onAccent else p.muted)
                Text(s.label.take(4), color = if (on) p.onAccent else p.muted, fontSize = 9.sp)
            }
        }
    }
}
