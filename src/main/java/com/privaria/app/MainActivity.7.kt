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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ── Top Tab Bar ────────────────────────────────────────────────────────
@Composable
private fun TopTabs() {
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 6.dp),
            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top
        ) {
            sections.forEach { s ->
                val on = Nav.tab == s.id
                // Each section gets an equal share of the row width through weight(1f), so tabs
                // narrow as sections are added.
                Column(
                    modifier = Modifier.weight(1f).clickable { Nav.go(s.id) }
                        .padding(vertical = 6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    SectionIcon(s, on, size = 18)
                    // A single line keeps every tab the same height even when a label is too long
                    // for its share.
                    Text(s.label, color = if (on) P.accent else P.muted, fontSize = 12.sp, fontWeight = if (on) FontWeight.Bold else FontWeight.Normal, maxLines = 1)
                    Spacer(Modifier.height(4.dp))
                    // The indicator bar is always drawn at the same size and only its colour
                    // changes, so selecting a tab never shifts the layout.
                    Box(Modifier.width(36.dp).height(2.dp).background(if (on) P.accent else P.bg))
                }
            }
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(P.line))
    }
}
