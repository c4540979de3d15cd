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
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Bottom bar of section tabs; the active section gets an accent marker and bold label.
@Composable
private fun WordsBar() {
    Column(Modifier.fillMaxWidth().background(P.bg)) {
        Box(Modifier.fillMaxWidth().height(1.dp).background(P.line))
        // The system inset is padded inside the outer column, so its background also fills the
        // area behind the navigation bar.
        Row(
            Modifier.fillMaxWidth().navigationBarsPadding()
                .padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.SpaceAround,
        ) {
            // A tab is active when its id equals Nav.tab; if none match, no tab is marked.
            sections.forEach { s ->
                val on = Nav.tab == s.id
                // Equal weights give every tab the same width, and the click covers both the
                // marker and the label.
                Column(
                    Modifier.weight(1f).clickable { Nav.go(s.id) }
                        .padding(vertical = 6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The inactive marker is painted in the bar's background colour rather than
                    // left out, so every tab keeps the same height and the labels stay aligned.
                    Box(Modifier.width(22.dp).height(3.dp)
                        .background(if (on) P.accent else P.bg))
                    Spacer(Modifier.height(6.dp))
                    Text(s.label, color = if (on) P.ink else P.muted,
                        fontSize = 14.sp, fontWeight = if (on) FontWeight.Bold else FontWeight.Normal)
                }
            }
        }
    }
}
