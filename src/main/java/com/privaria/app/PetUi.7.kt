/*
 * Draws the companion link panel from two Resonance values and a stored name: each bond becomes a
 * ResonanceRingRest plus a worded line, with an optional note about the rings above. Three
 * saveable values drive it: whether the note is open, whether the name is being edited, and the
 * draft name. The name flows one way. The panel shows current, copies it into the draft when
 * tapped, and hands the draft back through onName on keep or Done, but never changes current
 * itself. Everything past the note sits inside RitualTransformer, and in the shown code its ritual
 * flag only changes how the two ring lines are drawn.
 */
package com.privaria.app

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

/** The "the link with it" panel: the two bonds (settle/halted), each as a drawn ring with a
 *  line of words. A small explanation can be shown under the rings, and "your name for it"
 *  lets the person name their companion — a tap opens the name write-in and "keep" or Done
 *  closes it again. */

@Composable
private fun FriendshipPanel(
    settle: Resonance,
    halted: Resonance,
    onName: (String?) -> Unit,
    current: String?,
    paper: Color,
    strokeC: Color,
) {
    // Saveable, so the open note, an edit in progress and the draft all survive configuration
    // changes such as rotation.
    var how by rememberSaveable { mutableStateOf(false) }
    var edit by rememberSaveable { mutableStateOf(false) }
    // The draft is seeded from current only on first composition, and a later change to current
    // does not reach it. That is why tapping the shown name copies current in again before opening
    // the editor.
    var text by rememberSaveable { mutableStateOf(current ?: "") }

    // one line per ring, worded from its bond and cadence.
    fun line(r: Resonance, plural: Boolean): String = when (r.bond) {
        // The when has no else branch, so NEW and KEPT must be every Bond value and the four
        // cadences below every Cadence value. A new value would stop this compiling until it is
        // worded here.
        Bond.NEW ->
            if (plural) "these are week one together — they grow as this steeps"
            else "this is week one together — it grows as you settle in"
        Bond.KEPT -> when (r.cadence) {
            Cadence.STEADY -> if (plural) "kept every day" else "there every day"
            Cadence.LOOSE -> if (plural) "kept on most days" else "there on most days"
            Cadence.SPARSE -> if (plural) "kept now and then" else "there now and then"
            // QUIET reads the same whether plural or not.
            Cadence.QUIET -> if (plural) "lying low this week" else "lying low this week"
        }
    }

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // toggles the explanation below.
        Text(
            if (how) "hide" else "how the rings work",
            fontFamily = JetBrainsMono, fontSize = 10.sp, color = ink30,
            letterSpacing = 0.08.em,
            modifier = Modifier.padding(vertical = 6.dp).clickable { how = !how },
        )
        // Animates the note in and out as how flips; the toggle above swaps its label from the
        // same flag.
        AnimatedVisibility(how) {
            Text(
                "the inner ring is your practices; the outer is your companion. it grows " +
                    "when you keep at it and loosens if you duck out for a while. only you " +
                    "ever see it.",
                fontFamily = Lora, fontStyle = FontStyle.Italic, fontSize = 12.sp,
                lineHeight = 19.sp, color = ink60,
            )
        }
        RitualTransformer { ritual ->
        // Ritual: the panel keeps the same content — the rings, their words and the name.
        // Only the ring lines get a frosted backdrop; the name write-in stays plain.
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 4.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text("the link with it", fontFamily = Lora, fontStyle = FontStyle.Italic,
                fontSize = 11.sp, color = ink30,
                modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The settle bond is drawn first and the halted one second, marked with sigil =
                // true. Each ring takes its average rung, bond, streak and lapse straight from its
                // own Resonance.
                ResonanceRingRest(avgRung = settle.avgRung, bond = settle.bond,
                    streak = settle.streak, lapsed = settle.lapsed)
                ResonanceRingRest(avgRung = halted.avgRung, bond = halted.bond,
                    streak = halted.streak, lapsed = halted.lapsed, sigil = true)
            }
            Column(
                Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Both branches keep the same 30 dp side padding and centred italic text, so the
                // words do not shift when ritual flips. Only the ritual branch adds the tinted,
                // bordered box and the darker Ink colour.
                @Composable
                fun ritualLine(text: String) = if (ritual) Box(
                    Modifier.fillMaxWidth().padding(horizontal = 4.dp)
                        .background(PaperDeep.copy(alpha = 0.30f), RoundedCornerShape(6.dp))
                        .border(0.5.dp, PaperDeep.copy(alpha = 0.30f), RoundedCornerShape(6.dp))
                        .padding(vertical = 6.dp, horizontal = 18.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(text, fontFamily = Lora, fontStyle = FontStyle.Italic, fontSize = 12.sp,
                        lineHeight = 19.sp, color = Ink, textAlign = TextAlign.Center,
                        modifier = Modifier.padding(horizontal = 30.dp))
                } else Text(text, fontFamily = Lora, fontStyle = FontStyle.Italic, fontSize = 12.sp,
                    lineHeight = 19.sp, color = ink60, textAlign = TextAlign.Center,
                    modifier = Modifier.padding(horizontal = 30.dp))
                // settle is worded in the plural and halted in the singular. For example, a KEPT,
                // STEADY bond reads "kept every day" for settle but "there every day" for halted.
                ritualLine(line(settle, plural = true))
                ritualLine(line(halted, plural = false))
            }

            // your name for it — shown here and kept on the device.
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("your name for it", fontFamily = JetBrainsMono, fontSize = 10.sp,
                    color = ink30, letterSpacing = 0.08.em,
                    modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
                // named only checks for null, giving upright ink80 text for a stored name and
                // italic ink60 for the "only for you" placeholder.
                val named = current != null
                if (!edit) {
                    Text(current ?: "only for you", fontFamily = Lora,
                        fontStyle = if (named) FontStyle.Normal else FontStyle.Italic,
                        fontSize = 14.sp, color = if (named) ink80 else ink60,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth().clickable { text = current ?: ""; edit = true }.padding(8.dp))
                } else {
                    // These live inside the edit branch, so leaving edit mode drops them. The
                    // LaunchedEffect keyed on Unit therefore runs once each time the editor opens,
                    // focusing the field and asking for the keyboard, which may be null and is
                    // then skipped.
                    val focus = remember { FocusRequester() }
                    val keyboard = LocalSoftwareKeyboardController.current
                    LaunchedEffect(Unit) {
                        focus.requestFocus()
                        keyboard?.show()
                    }
                    // Shared by the keep label and the keyboard's Done action. edit is cleared
                    // before onName runs, and the reading view shows current rather than the
                    // draft, so the shown name changes only once the caller passes the new value
                    // back.
                    fun commit() {
                        edit = false
                        onName(text)
                    }
                    // imePadding lifts the row above the on-screen keyboard while it is open.
                    Row(Modifier.fillMaxWidth().imePadding(),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        // Input is cut to its first 24 characters on every change, so pasting 30
                        // characters keeps 24. It is single-line with a Done action, so the
                        // keyboard action commits instead of adding a line.
                        BasicTextField(
                            value = text, onValueChange = { t -> text = t.take(24) },
                            singleLine = true,
                            textStyle = androidx.compose.ui.text.TextStyle(fontFamily = Lora,
                                fontStyle = FontStyle.Italic, fontSize = 14.sp, color = ink80),
                            cursorBrush = SolidColor(ink60),
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                            keyboardActions = KeyboardActions(onDone = { commit() }),
                            modifier = Modifier.weight(1f).focusRequester(focus)
                                .background(PaperDeep, RoundedCornerShape(6.dp))
                                .border(1.dp, strokeC, RoundedCornerShape(6.dp))
                                .padding(horizontal = 10.dp, vertical = 8.dp),
                        )
                        Text("keep", fontFamily = JetBrainsMono, fontSize = 10.sp, color = ink60,
                            modifier = Modifier.clickable { commit() }.padding(8.dp))
                    }
                }
                // Shown in both the reading and the editing states.
                Text("it lives on your device and rides with the creature — the log never learns it.",
                    fontFamily = JetBrainsMono, fontSize = 7.5.sp, color = ink16,
                    modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
            }
        }
        }
    }
}
