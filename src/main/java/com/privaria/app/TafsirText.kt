/*
 * Renders a tafsir string as styled Naskh text and opens a dialog when formatting reports a note.
 * TafsirFormat.build turns the raw string, after Quran.numerals, into annotated text coloured from
 * the palette, and its callback stores the string it receives in the note state. A non-null note
 * shows an AlertDialog whose body formats that note again with TafsirFormat.build and an empty
 * callback. Dismissing or copying resets note to null and closes the dialog.
 */
package com.privaria.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun TafsirText(
    raw: String,
    fontSize: TextUnit,
    lineHeight: TextUnit,
    modifier: Modifier = Modifier,
    maxLines: Int = Int.MAX_VALUE,
) {
    // Holds the string last passed to the build callback; null means no dialog is shown.
    var note by remember { mutableStateOf<String?>(null) }
    val q = P.accent
    val g = P.gold
    val east = Quran.easternDigits
    // Eastern-digit setting is a key so the text is rebuilt when the numeral style changes.
    val text = remember(raw, q, g, east) {
        // The fourth colour argument is a fixed blue, and the callback writes into note, which
        // triggers recomposition and opens the dialog below.
        TafsirFormat.build(Quran.numerals(raw), q, g, Color(0xFF4A90D9)) {
            note = it
        }
    }
    Text(
        text = text,
        modifier = modifier,
        color = P.ink,
        fontSize = fontSize,
        fontFamily = Fonts.naskh,
        lineHeight = lineHeight,
        maxLines = maxLines,
    )

    // Copied into a local val so the smart cast to non-null String holds inside the lambdas, since
    // note is a delegated var.
    val n = note
    if (n != null) {
        val surface = P.surface
        val clipboard = LocalClipboardManager.current
        // The copy button puts the raw note string, not its formatted form, on the clipboard, then
        // closes the dialog.
        AlertDialog(
            onDismissRequest = { note = null },
            confirmButton = {
                TextButton(onClick = {
                    clipboard.setText(AnnotatedString(n))
                    note = null
                }) {
                    // contentDescription is null, so the button has no spoken label.
                    Icon(
                        Icons.Outlined.ContentCopy,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                    )
                }
            },
            title = {
                Text(
                    text = "شرح",
                    color = P.ink,
                    fontFamily = Fonts.naskh,
                    fontWeight = FontWeight.Bold,
                )
            },
            text = {
                Column(
                    modifier = Modifier
                        .heightIn(max = 420.dp)
                        .verticalScroll(rememberScrollState()),
                ) {
                    // Built on every recomposition without remember, and the empty callback means
                    // notes inside a note open nothing further.
                    Text(
                        text = TafsirFormat.build(
                            n,
                            P.accent,
                            P.gold,
                            P.accent,
                        ) {},
                        color = P.ink,
                        fontSize = 15.sp,
                        fontFamily = Fonts.naskh,
                        lineHeight = 26.sp,
                    )
                }
            },
            containerColor = surface,
        )
    }
}
