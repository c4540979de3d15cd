package com.privaria.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.unit.dp

/** Bottom navigation dock: one button per section, the active one highlighted. */
@Composable
private fun Dock() {
    // Order matters: shadow comes before clip so it draws outside the rounded edge, and clip
    // precedes background so the fill takes the 28dp shape.
    Row(Modifier.navigationBarsPadding().padding(bottom = 14.dp)
        .shadow(10.dp, L.shape(28.dp))
        .clip(L.shape(28.dp)).background(P.card)
        .border(1.dp, P.line, L.shape(28.dp))
        .padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        for (s in sections) {
            // If Nav.tab matches no section id, no button is highlighted.
            val on = Nav.tab == s.id
            // Clipping first keeps both the fill and the click ripple inside the 20dp rounded
            // shape.
            Box(Modifier.size(50.dp).clip(L.shape(20.dp))
                .background(if (on) P.accent else P.card)
                .clickable { Nav.go(s.id) }, Alignment.Center) {
                // NONE falls back to Glyph as well, so only the remaining styles use AppIcons.
                if (L.icons == IconStyle.GLYPH || L.icons == IconStyle.NONE)
                    Glyph(s.glyph, if (on) P.onAccent else P.muted, 24.dp)
                else Icon(AppIcons.of(s.id, L.icons), s.label, Modifier.size(24.dp),
                    tint = if (on) P.onAccent else P.muted)
            }
        }
    }
}
