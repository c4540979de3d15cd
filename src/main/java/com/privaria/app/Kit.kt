/*
 * Shared Compose building blocks that take colours from P and shapes and fonts from L, so every
 * screen follows the current look. Most of them draw text through GText, and they clip and border
 * with the same L.shape so that the outline and the fill match. Subpage also registers its title
 * in Nav.pages while it is shown and sends system back to its caller; copy and share hand text to
 * the clipboard and to the system share sheet.
 */
package com.privaria.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/* The design kit: small building blocks every screen shares, drawn in the look's palette and shape. */

@Composable
fun Sub(text: String, modifier: Modifier = Modifier, size: TextUnit = 13.sp, color: Color = P.muted) =
    GText(text, modifier, color = color, fontSize = size, lineHeight = size * 1.4f)

/**
 * Headings use L.head, so their font follows the look in the same way the shapes do.
 */
@Composable
fun Title(text: String, modifier: Modifier = Modifier) =
    GText(text, modifier, color = P.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold, fontFamily = L.head)

/**
 * A thin wrapper over FancyPanel, which draws the panel; the defaults are 16 dp of padding on the
 * surface colour.
 */
@Composable
fun Panel(modifier: Modifier = Modifier, pad: Dp = 16.dp, color: Color = P.surface, content: @Composable ColumnScope.() -> Unit) =
    FancyPanel(modifier, pad, color, content)

/** A selectable chip. */
@Composable
fun Choice(label: String, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // One shape both clips the fill and draws the border, so the two curves meet.
    val shape = L.shape()
    GText(label, modifier.clip(shape).background(if (selected) P.accent else P.card)
        .border(1.dp, if (selected) P.accent else P.line, shape).clickable(onClick = onClick)
        .padding(horizontal = 12.dp, vertical = 8.dp),
        color = if (selected) P.onAccent else P.ink, fontSize = 13.sp)
}

/** A button: filled in the accent when primary (or in [tint]), quiet otherwise. */
@Composable
fun Action(label: String, modifier: Modifier = Modifier, primary: Boolean = true, tint: Color? = null, onClick: () -> Unit) {
    // Strong means filled: a tint wins over the accent even when the button is not primary, and
    // the text then uses onAccent. With primary false and tint null, the button gets the card
    // colour with ink text.
    val strong = primary || tint != null
    Button(onClick, modifier, shape = L.shape(), colors = ButtonDefaults.buttonColors(
        containerColor = tint ?: if (primary) P.accent else P.card, contentColor = if (strong) P.onAccent else P.ink)) {
        GText(label, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
    }
}

/** A title with an optional explanation and a control (switch, button) at the end. */
@Composable
fun SettingRow(title: String, sub: String?, control: @Composable () -> Unit) {
    // The text column takes the spare width, so the control keeps its own size at the end of the
    // row.
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f).padding(end = 8.dp)) {
            GText(title, color = P.ink, fontSize = 15.sp)
            if (sub != null) Sub(sub, size = 12.sp)
        }
        control()
    }
}

/** A row that wraps its items onto further lines. */
@Composable
fun Wrap(modifier: Modifier = Modifier, spacing: Dp = 8.dp, content: @Composable FlowRowScope.() -> Unit) =
    FlowRow(modifier, Arrangement.spacedBy(spacing), Arrangement.spacedBy(spacing), content = content)

/** A first-visit tip, shown until dismissed with ✕ (kept by [Hints]). */
@Composable
fun Hint(id: String, icon: String, text: String) {
    Store.version
    // Once the tip is dismissed, nothing is drawn at all.
    if (Hints.seen(id)) return
    Row(Modifier.fillMaxWidth().clip(L.shape()).background(P.accent.copy(alpha = 0.10f)).padding(12.dp),
        verticalAlignment = Alignment.Top) {
        Glyph(icon, P.accent, 22.dp)
        Sub(text, Modifier.weight(1f).padding(horizontal = 10.dp), color = P.ink)
        GText("✕", Modifier.clip(L.shape()).clickable { Hints.dismiss(id) }.padding(4.dp), color = P.muted, fontSize = 14.sp)
    }
}

/** A plain hint line. */
@Composable
fun Hint(text: String) = Sub(text, Modifier.padding(vertical = 4.dp), 12.sp)

/** A square button: icon over label; [live] marks it as on. */
@Composable
fun Tile(icon: String, label: String, modifier: Modifier = Modifier, live: Boolean = false, onClick: () -> Unit) {
    val shape = L.shape()
    // A live tile is tinted with 15% accent and outlined in accent; other tiles use the card fill
    // and the line colour.
    Column(modifier.clip(shape).background(if (live) P.accent.copy(alpha = 0.15f) else P.card)
        .border(1.dp, if (live) P.accent else P.line, shape).clickable(onClick = onClick).padding(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally) {
        Glyph(icon, P.accent, 26.dp)
        GText(label, Modifier.padding(top = 4.dp), color = P.ink, fontSize = 12.sp, textAlign = TextAlign.Center)
    }
}

/** A list card: icon, title, a line under it and a note. */
@Composable
fun Tile(icon: String, title: String, sub: String, note: String, onClick: () -> Unit) {
    // Unlike the square Tile, this one fills the width and has no border.
    Row(Modifier.fillMaxWidth().clip(L.shape()).background(P.card).clickable(onClick = onClick).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Glyph(icon, P.accent, 26.dp)
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            GText(title, color = P.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Sub(sub)
            Sub(note, size = 12.sp)
        }
    }
}

/** One choice among (value, label) options, in rows of [columns]. */
@Composable
fun PickOne(options: List<Pair<String, String>>, selected: String, label: String, columns: Int = 3,
            modifier: Modifier = Modifier, onPick: (String) -> Unit) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Sub(label, size = 12.sp)
        // chunked throws when columns is zero or less. Five options in three columns give one row
        // of three and one row of two.
        options.chunked(columns).forEach { row ->
            Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(6.dp)) {
                row.forEach { (v, l) -> Choice(l, v == selected, Modifier.weight(1f)) { onPick(v) } }
                // Spacers take up the missing weight so that a short last row keeps its cells the
                // same width: the row of two gets one spacer, and each chip stays a third wide.
                repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/** Tabs of (id, icon, label) in rows of [columns]. */
@Composable
fun TabGrid(items: List<Triple<String, String, String>>, selected: String, columns: Int = 3, onChange: (String) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Rows are filled as in PickOne, and the tile whose id equals selected is drawn live.
        items.chunked(columns).forEach { row ->
            Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(6.dp)) {
                row.forEach { (id, icon, label) -> Tile(icon, label, Modifier.weight(1f), id == selected) { onChange(id) } }
                repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/** A full page over the tab with a title bar; listed in [Nav.pages] while shown; system back calls [back]. */
@Composable
fun Subpage(title: String, back: () -> Unit, content: @Composable () -> Unit) {
    // Keyed by title: a new title removes the old entry and adds the new one, and leaving
    // composition removes the entry.
    DisposableEffect(title) {
        Nav.pages.add(title)
        onDispose { Nav.pages.remove(title) }
    }
    // With nested subpages, the handler composed most recently receives system back.
    BackHandler(onBack = back)
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            // The arrow calls the same back as the system back key.
            IconButton(back) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = P.ink) }
            GText(title, color = P.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = L.head, maxLines = 1)
        }
        // The content gets all the height left under the title bar.
        Box(Modifier.weight(1f).fillMaxWidth()) { content() }
    }
}

/**
 * The clip carries no label, and it replaces whatever the clipboard held before.
 */
fun copy(context: Context, text: String) =
    (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText(null, text))

/**
 * Wraps an ACTION_SEND of plain text in a chooser with no title, so the user picks the target app
 * each time.
 */
fun share(context: Context, text: String) =
    context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), null))
