/*
 * Shows a dialog where the user searches a list of places, adds or removes each from
 * WorldClock.chosen with a tap, and sees each place's current local time. The search text lives
 * only in the dialog's own state, while the selection is read from and written back to WorldClock
 * on every toggle.
 */
package com.privaria.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.ZoneId

/** Dunya saatleri — sehir ekleme/cikarma penceresi. */
@Composable
private fun WorldAddDialog(close: () -> Unit) {
    // Starts empty on each opening, so every place is listed at first.
    var query by remember { mutableStateOf("") }
    AlertDialog(containerColor = P.surface, onDismissRequest = close,
        confirmButton = { TextButton(onClick = close) { Text("Tamam", color = P.accent) } },
        title = { Text("Dunya saatleri", color = P.ink, fontSize = 17.sp) },
        text = {
            Column {
                OutlinedTextField(value = query, onValueChange = { query = it },
                    placeholder = { Text("Sehir ara", color = P.muted, fontSize = 13.sp) },
                    singleLine = true, modifier = Modifier.fillMaxWidth())
                Column(Modifier.padding(top = 8.dp).verticalScroll(rememberScrollState())) {
                    // Read once per composition, so every row's mark and toggle work from the same
                    // snapshot of the selection.
                    val chosen = WorldClock.chosen
                    // A blank query keeps all places, and otherwise the trimmed query is matched
                    // case-sensitively against the name; for example, a query of " ab " matches
                    // only names containing "ab".
                    WorldClock.places.filter { query.isBlank() || it.name.contains(query.trim()) }.forEach { pl ->
                        val on = chosen.contains(pl.name)
                        Row(Modifier.fillMaxWidth().clip(L.shape(10.dp)).clickable {
                            // Replaces the whole collection rather than mutating it, removing the
                            // name when it is marked and adding it otherwise.
                            WorldClock.chosen = if (on) chosen - pl.name else chosen + pl.name
                        }.padding(horizontal = 6.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically) {
                            Text(if (on) "✓" else "＋", color = if (on) P.accent else P.muted,
                                fontSize = 16.sp, modifier = Modifier.width(28.dp))
                            Text(pl.name, color = P.ink, fontSize = 15.sp, modifier = Modifier.weight(1f))
                            // The time is taken when the row is composed, and ZoneId.of throws for
                            // a zone id it does not recognise.
                            val zt = Instant.now().atZone(ZoneId.of(pl.zone))
                            // Zero-padding keeps the width fixed, so 9 hours and 5 minutes shows
                            // as "09:05".
                            Sub(String.format("%02d:%02d", zt.hour, zt.minute))
                        }
                    }
                }
            }
        })
}
