package com.privaria.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Bottom navigation bar: a thin divider above a row with one tab per section; the current tab
 * gets a tinted icon background and an accented, semi-bold label.
 */
@Composable
private fun BottomBar() {
    Column(Modifier.fillMaxWidth().background(P.surface)) {
        Box(Modifier.fillMaxWidth().height(1.dp).background(P.line))
        // Only the row takes the navigation bar inset, so the tabs sit above the system bar while
        // the outer column's surface colour still fills the space behind it.
        Row(Modifier.fillMaxWidth().navigationBarsPadding()
            .padding(horizontal = 4.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.SpaceAround,
            verticalAlignment = Alignment.Top) {
            // A tab is highlighted when its id equals Nav.tab, so if no id matches, no tab is
            // highlighted.
            sections.forEach { s ->
                val on = Nav.tab == s.id
                // Each tab takes an equal share of the width. Clipping comes before clickable so
                // the ripple stays within the rounded shape, and the padding lies inside the touch
                // area.
                Column(
                    Modifier.weight(1f).clip(L.shape(12.dp))
                        .clickable { Nav.go(s.id) }
                        .padding(vertical = 4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Inactive tabs use the bar's own surface colour, so every icon box keeps the
                    // same size and only the selected one shows a tint.
                    Box(Modifier.clip(L.shape(10.dp))
                        .background(if (on) P.accent.copy(alpha = .16f) else P.surface)
                        .padding(horizontal = 10.dp, vertical = 4.dp)) { SectionIcon(s, on) }
                    Spacer(Modifier.height(2.dp))
                    // Labels are held to one line so every tab keeps the same height.
                    Text(s.label, color = if (on) P.accent else P.muted, fontSize = 12.sp,
                        fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal,
                        maxLines = 1)
                }
            }
        }
    }
}
