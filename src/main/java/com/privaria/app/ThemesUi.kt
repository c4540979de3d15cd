/*
 * Renders the theme screens: a gallery that previews looks and applies them, a mode selector for
 * looks with both a day and a night palette, and per-look pickers for button tint, background and
 * ink. The composables share no parameters. Each reads the applied look and user choices from
 * Data, lock state from Friendship and look definitions from Looks, then writes new choices
 * straight back to Data. The gallery keeps the previewed look apart from the applied one, and only
 * looks that Friendship reports open can be applied. ColorChoice builds its swatches from the
 * look's base palette and refuses ink colours with low contrast against the current background.
 */
package com.privaria.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Filter chips for the theme gallery: key to Arabic label.
private val filters = listOf(
    "all" to "\u0627\u0644\u0643\u0644",
    "open" to "\u0627\u0644\u0645\u0641\u062a\u0648\u062d\u0629 \u0644\u064a",
    "living" to "\u062e\u0644\u0641\u064a\u0627\u062a \u062d\u064a\u0651\u0629",
    "form" to "\u062a\u063a\u064a\u0651\u0631 \u0627\u0644\u0634\u0643\u0644",
    "time" to "\u062a\u062a\u0628\u062f\u0651\u0644 \u0645\u0639 \u0627\u0644\u0648\u0642\u062a",
    "scene" to "\u0628\u0645\u0634\u0647\u062f \u0645\u0631\u0633\u0648\u0645",
    "locked" to "\u0627\u0644\u0645\u0642\u0641\u0644\u0629"
)

// Turns a Look into an Arabic summary line: nav · prayers · counter · corners.
private fun describe(l: Look): String = listOf(
    when (l.nav) {
        // Each when here is used as a value with no else branch, so adding a constant to one of
        // these enums stops compilation until a label is added.
        NavStyle.BAR -> "\u0634\u0631\u064a\u0637 \u0633\u0641\u0644\u064a"
        NavStyle.DOCK -> "\u0634\u0631\u064a\u0637 \u0639\u0627\u0626\u0645"
        NavStyle.TOP -> "\u062a\u0628\u0648\u064a\u0628\u0627\u062a \u0639\u0644\u0648\u064a\u0629"
        NavStyle.WORDS -> "\u0643\u0644\u0645\u0627\u062a \u0628\u0644\u0627 \u0623\u064a\u0642\u0648\u0646\u0627\u062a"
        NavStyle.LANTERNS -> "\u0641\u0648\u0627\u0646\u064a\u0633 \u0645\u0639\u0644\u0651\u0642\u0629 \u0644\u0644\u0623\u0642\u0633\u0627\u0645"
        NavStyle.RAIL -> "\u0634\u0631\u064a\u0637 \u062c\u0627\u0646\u0628\u064a"
        NavStyle.ARC -> "\u0623\u0642\u0633\u0627\u0645 \u0639\u0644\u0649 \u0642\u0648\u0633"
    },
    when (l.prayers) {
        PrayerLayout.LIST -> "\u0642\u0627\u0626\u0645\u0629 \u0627\u0644\u0635\u0644\u0648\u0627\u062a"
        PrayerLayout.CARDS -> "\u0628\u0637\u0627\u0642\u0627\u062a \u0627\u0644\u0635\u0644\u0648\u0627\u062a"
        PrayerLayout.TIMELINE -> "\u062e\u0637 \u0632\u0645\u0646\u064a"
        PrayerLayout.LANTERNS -> "\u0641\u0648\u0627\u0646\u064a\u0633 \u0627\u0644\u0635\u0644\u0648\u0627\u062a"
        PrayerLayout.SUNDIAL -> "\u0645\u0632\u0648\u0644\u0629"
        PrayerLayout.GARDEN -> "\u062d\u062f\u064a\u0642\u0629 \u062a\u064f\u0632\u0647\u0631"
    },
    when (l.counter) {
        CounterStyle.RING -> "\u0639\u062f\u0651\u0627\u062f \u062d\u0644\u0642\u0629"
        CounterStyle.BEADS -> "\u0633\u0628\u062d\u0629 \u062e\u0631\u0632"
        CounterStyle.PLAIN -> "\u0639\u062f\u0651\u0627\u062f \u0631\u0642\u0645\u064a"
        CounterStyle.LANTERN -> "\u0641\u0627\u0646\u0648\u0633 \u064a\u0645\u062a\u0644\u0626 \u0646\u0648\u0631\u064b\u0627"
        CounterStyle.FLOWER -> "\u0632\u0647\u0631\u0629 \u062a\u062a\u0641\u062a\u0651\u062d"
        CounterStyle.CRESCENT -> "\u0647\u0644\u0627\u0644 \u064a\u0643\u062a\u0645\u0644"
    },
    when (l.corners) {
        Corners.ROUND -> "\u0632\u0648\u0627\u064a\u0627 \u0645\u0633\u062a\u062f\u064a\u0631\u0629"
        Corners.SOFT -> "\u0632\u0648\u0627\u064a\u0627 \u0646\u0627\u0639\u0645\u0629"
        Corners.SQUARE -> "\u0632\u0648\u0627\u064a\u0627 \u062d\u0627\u062f\u0629"
        Corners.CUT -> "\u0632\u0648\u0627\u064a\u0627 \u0645\u0642\u0635\u0648\u0635\u0629"
    }
).joinToString(" \u00b7 ")

// True when the look changes the app's shape, not just its colours.
private fun Look.reshapes(): Boolean =
    panel != PanelStyle.CARD ||
        nav in setOf(NavStyle.LANTERNS, NavStyle.RAIL, NavStyle.ARC) ||
        prayers in setOf(PrayerLayout.LANTERNS, PrayerLayout.SUNDIAL, PrayerLayout.GARDEN) ||
        counter in setOf(CounterStyle.LANTERN, CounterStyle.FLOWER, CounterStyle.CRESCENT)

/** Gallery of all looks: a focused theme card, filter chips and a grid of tiles. */
@Composable
fun ThemeGallery() {
    // read so the gallery recomposes when the store changes
    Store.version
    // Read once and passed down, so the focused card and every tile resolve their palettes for the
    // same system mode.
    val dark = isSystemInDarkTheme()
    // Survives configuration changes. Any key not handled below falls through to else and shows
    // every look.
    var filter by rememberSaveable { mutableStateOf("all") }
    // the shown theme is kept apart from the applied one
    var shown by rememberSaveable { mutableStateOf(Data.look) }
    // Recomputed on each recomposition over Looks.all, keeping its order. The time rule accepts
    // sky looks, looks with a non-null palFor and looks with a hero, so one look can appear under
    // both time and scene.
    val shownLook = Looks.all.filter { l ->
        val open = Friendship.themeOpen(l.id)
        when (filter) {
            "open" -> open
            "locked" -> !open
            "living" -> l.backdrop != Backdrop.NONE
            "scene" -> l.hero != null
            "time" -> l.sky || l.palFor != null || l.hero != null
            "form" -> l.reshapes()
            else -> true
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The card shows the previewed look even when the current filter hides it from the grid,
        // because changing the filter never resets shown.
        val focus = Looks.byId(shown)
        // ThemeCard disables its click for locked looks, so this lambda only ever applies an open
        // look.
        ThemeCard(focus, dark) { Data.look = focus.id }
        when {
            // There are three outcomes. An open look that is not yet applied gets a use button,
            // and a locked look gets the points it needs beside the current bond total. An open
            // look that is already applied matches no branch and adds nothing.
            Friendship.themeOpen(focus.id) && Data.look != focus.id ->
                Action(
                    "استعمل «${focus.name}»",
                    Modifier.fillMaxWidth(),
                ) { Data.look = focus.id }
            !Friendship.themeOpen(focus.id) -> {
                // The non-null assertion requires every locked look to have a gift entry; a locked
                // look without one throws here.
                val gate = Friendship.themeGift(focus.id)!!
                Sub(
                    "🔒 يُفتح بـ ${Quran.digits(gate.bond)} ❤ صداقة · معك الآن ${Quran.digits(Progress.bondPoints)} ❤",
                    color = P.gold, size = 12.sp,
                )
            }
        }
        // the filter chips scroll sideways when they do not fit the width
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each pair gives a key and a label. A chip shows as selected when its key equals the
            // saved filter, and tapping it replaces that filter.
            filters.forEach { (id, name) ->
                Choice(name, filter == id) { filter = id }
            }
        }
        // Shows the filtered count, then how many of all looks are open out of the total. Each
        // number goes through Quran.digits before display.
        Sub("${Quran.digits(shownLook.size)} ثيمًا · المفتوحة ${Quran.digits(Looks.all.count { Friendship.themeOpen(it.id) })} من ${Quran.digits(Looks.all.size)}",
            size = 11.sp)
        // Lays the grid out three per row: 8 looks give rows of 3, 3 and 2, and an empty filter
        // result draws no rows at all.
        shownLook.chunked(3).forEach { line ->
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Every tile takes weight 1, and the trailing spacers also take weight 1, so each
                // column is a third of the row.
                line.forEach { l ->
                    ThemeTile(
                        l, dark, Modifier.weight(1f),
                        focused = shown == l.id,
                        onTap = {
                            shown = l.id
                            // an already-open theme needs no confirmation
                            if (Friendship.themeOpen(l.id)) Data.look = l.id
                        },
                    )
                }
                // pad the last row so the tiles keep equal widths
                repeat(3 - line.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/**
 * A small grid tile drawn entirely in the look's own palette, so its colours are visible before
 * the look is applied.
 */
@Composable private fun ThemeTile(look: Look, dark: Boolean, modifier: Modifier, focused: Boolean, onTap: () -> Unit) {
    // chosen means applied in Data, while focused means previewed in the gallery; both can be true
    // at once.
    val pal = look.pal(dark, Data.theme); val chosen = Data.look == look.id; val open = Friendship.themeOpen(look.id)
    val shape = RoundedCornerShape(14.dp)
    // The border ranks the states: applied gets 3 dp in the accent, focused-only gets 2 dp in
    // gold, and any other tile gets 1 dp in the line colour. The backdrop is drawn after clip, so
    // it stays inside the rounded shape.
    Column(modifier.height(104.dp).clip(shape).background(pal.bg)
        .drawBehind { drawBackdrop(look.backdrop, pal, 4f) }
        .border(if (chosen) 3.dp else if (focused) 2.dp else 1.dp, if (chosen) pal.accent else if (focused) pal.gold else pal.line, shape)
        .clickable { onTap() }.padding(8.dp), verticalArrangement = Arrangement.SpaceBetween) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // An empty ornament falls back to a fixed glyph, so this slot always shows something.
            Text(look.ornament.ifEmpty { "◦" }, color = pal.gold, fontSize = 14.sp, maxLines = 1)
            Spacer(Modifier.weight(1f))
            // Applied is tested first, so an applied look shows the tick and never the lock. An
            // open look that is not applied shows no badge.
            when {
                chosen -> Text("✓", color = pal.accent, fontWeight = FontWeight.Bold, fontSize = 13.sp)
                !open -> {
                    val g = Friendship.themeGift(look.id)!!
                    // Relies on the same gift assertion as the gallery. softWrap false keeps the
                    // lock and number on one line, and the chip sits on the surface colour at 0.85
                    // alpha.
                    Text("🔒${Quran.digits(g.bond)}", color = pal.ink, fontSize = 10.sp, softWrap = false, maxLines = 1,
                        modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(pal.surface.copy(alpha = 0.85f)).padding(horizontal = 4.dp, vertical = 1.dp))
                }
            }
        }
        // The heading uses the look's head font when set, otherwise its body font. The same
        // fallback recurs throughout ThemeCard.
        Text(look.name, fontFamily = look.head ?: look.body, fontWeight = FontWeight.Bold, fontSize = 14.sp, color = pal.accent, lineHeight = 17.sp, maxLines = 2)
        // micro-preview: three dots in the card's own palette.
        Row(horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.CenterVertically) {
            listOf(pal.surface, pal.accent, pal.gold).forEach { c ->
                Box(Modifier.size(10.dp).clip(CircleShape).background(c).border(1.dp, pal.line, CircleShape))
            }
        }
    }
}

// Selectable theme card: a preview of the look with its counter and colour swatches.
@Composable
private fun ThemeCard(look: Look, dark: Boolean, onPick: () -> Unit) {
    // The palette depends on both system darkness and the user's Data.theme mode.
    val pal = look.pal(dark, Data.theme)
    val picked = Data.look == look.id
    val unlocked = Friendship.themeOpen(look.id)
    // Unlike the tile, the card provides its palette and look through composition locals, so
    // nested composables that read localPal or LocalLook get this look instead of the applied one.
    CompositionLocalProvider(localPal provides pal, LocalLook provides look) {
    // A locked look is drawn at 60% opacity and its click is disabled. Clip and border both use
    // look.shape(), so the card follows the look's own corner style.
    Column(
        Modifier.fillMaxWidth().alpha(if (unlocked) 1f else 0.6f).clip(look.shape())
            .background(pal.bg)
            .drawBehind { drawBackdrop(look.backdrop, pal, 4f) }
            .border(if (picked) 3.dp else 1.dp, if (picked) pal.accent else pal.line, look.shape())
            .clickable(enabled = unlocked) { onPick() }.padding(14.dp)
    ) {
        // The ornament and name are joined by a space, or the name stands alone when the ornament
        // is empty.
        val gift = (if (look.ornament.isNotEmpty()) look.ornament + " " else "") + look.name
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(gift, modifier = Modifier.weight(1f), color = pal.accent, fontSize = 20.sp, fontWeight = FontWeight.Bold, fontFamily = look.head ?: look.body)
            if (picked) Text("✓ المستخدم", color = pal.accent, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
        // A locked card adds a line with the required bond points, using the same gift assertion
        // as the tile.
        if (!unlocked) {
            val g = Friendship.themeGift(look.id)!!
            Text("🔒 يُفتح بـ ${Quran.digits(g.bond)} ❤ صداقة", color = pal.gold, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        }
        Text(look.about, color = pal.muted, fontSize = 12.sp, fontFamily = look.body)

        Spacer(Modifier.height(10.dp))
        // Miniature preview of the look
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The panel preview uses the look's panel style and radius. Flat looks fill it with
            // the background colour instead of surface, any panel other than CARD gets a gold
            // border, and ARCH gets 22 dp of top padding instead of 10 dp.
            val pShape = panelShape(look.panel, look.radius)
            Column(
                Modifier.weight(1f).clip(pShape)
                    .background(if (look.flat) pal.bg else pal.surface)
                    .border(1.dp, if (look.panel == PanelStyle.CARD) pal.line else pal.gold.copy(alpha = 0.6f), pShape)
                    .padding(start = 10.dp, end = 10.dp, top = if (look.panel == PanelStyle.ARCH) 22.dp else 10.dp, bottom = 10.dp)
            ) {
                // The prayer name and time are fixed sample text that only shows the look's fonts
                // and colours.
                Text("العصر", color = pal.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, fontFamily = look.head ?: look.body)
                Text("3:12 م", color = pal.gold, fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = look.body)
            }
            // A sample button: onAccent text on the accent fill, clipped to the look's shape at 10
            // dp.
            Box(
                Modifier.clip(look.shape(10.dp)).background(pal.accent)
                    .padding(horizontal = 12.dp, vertical = 8.dp), contentAlignment = Alignment.TopStart
            ) { Text("سبحان الله", color = pal.onAccent, fontSize = 13.sp, fontFamily = look.body) }
            // counter preview for the look's counter style
            Box(Modifier.size(46.dp), contentAlignment = Alignment.Center) {
                when (look.counter) {
                    // The beads preview is five dots; k runs 0 to 4, and k < 3 paints dots 0, 1
                    // and 2 in the accent, the rest in the line colour.
                    CounterStyle.BEADS -> Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Top) {
                        repeat(5) { k -> Box(Modifier.size(7.dp).clip(CircleShape).background(if (k < 3) pal.accent else pal.line)) }
                    }
                    // The ring preview is an empty 38 dp circle with a 5 dp accent outline.
                    CounterStyle.RING -> Box(Modifier.size(38.dp).clip(CircleShape).border(5.dp, pal.accent, CircleShape))
                    CounterStyle.CRESCENT -> Text("🌙", fontSize = 26.sp)
                    CounterStyle.LANTERN -> Text("🏮", fontSize = 26.sp)
                    CounterStyle.FLOWER -> Text("🌸", fontSize = 26.sp)
                    // The plain counter shows a fixed number in ink, using the heading-font
                    // fallback.
                    CounterStyle.PLAIN -> Text("33", color = pal.ink, fontSize = 20.sp, fontWeight = FontWeight.Bold, fontFamily = look.head ?: look.body)
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        // summary of the look
        Text(describe(look), color = pal.muted, fontSize = 11.sp, fontFamily = look.body)
        // palette swatches
        Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
            // Six swatches in fixed order. Each is outlined in the line colour, so a swatch that
            // matches the card background still shows an edge.
            listOf(pal.bg, pal.surface, pal.card, pal.accent, pal.gold, pal.ink).forEach {
                Box(Modifier.width(22.dp).height(10.dp).clip(look.shape(3.dp)).background(it).border(1.dp, pal.line, look.shape(3.dp)))
            }
        }
    }
    }
}

// ════════════════════════════════════════════════════════════════
// شريحة الوضع: «حسب الهاتف» أو «نهاري» أو «ليلي» لثيم مزدوج.
// ════════════════════════════════════════════════════════════════
@Composable fun ModeChoice() {
    // Only the applied look is considered; this picker ignores the theme previewed in the gallery.
    val look = Looks.byId(Data.look)
    // ثيم يحدّد ألوانه بنفسه: لا خيار يُعرض، ويُشرح سبب ذلك.
    if (look.palFor != null || look.sky) {
        // The look with id "seasons" gets the first wording; every other self-colouring look gets
        // the second.
        Sub(
            "ألوان هذا الثيم تتبدّل وحدها مع " +
                (if (look.id == "seasons") "الفصول والمناسبات" else "أوقات الصلاة") + ".",
            size = 12.sp,
        )
        // Returning early draws no chips and leaves Data.theme unchanged.
        return
    }
    // ثيم فردي: لا معنى لخيار وضع هنا، فيُعرض نصٌّ بسيط.
    if (look.day == null || look.night == null) {
        // The day label is chosen only when day is set. A look with neither palette also gets the
        // night label.
        Sub("هذا الثيم ${if (look.day != null) "نهاري" else "ليلي"} دائمًا.", size = 12.sp)
        return
    }
    Row(Modifier, Arrangement.spacedBy(6.dp), Alignment.Top) {
        // The values 0, 1 and 2 are stored as-is in Data.theme, the same field this file passes to
        // pal() and basePal().
        val ways = listOf(0 to "حسب الهاتف", 1 to "نهاري", 2 to "ليلي")
        ways.forEach { (n, l) ->
            val z = Data.theme == n
            Choice(l, z) { Data.theme = n }
        }
    }
}

@Composable
fun ColorChoice() {
    // The read is kept only for its access to Store.version; the suppression silences the
    // unused-variable warning.
    @Suppress("UNUSED_VARIABLE") val v = Store.version
    val look = Looks.byId(Data.look)
    val dark = isSystemInDarkTheme()
    // This is the stored tint index for the applied look. Preset swatches and the free option are
    // both compared with it.
    val chosen = Data.lookColor(look.id)
    val now = look.pal(dark, Data.theme)
    // base comes from basePal with its dark flag copied from now, so swatch accents are computed
    // for the same lightness as the palette on screen.
    val base = look.basePal(dark, Data.theme).copy(dark = now.dark)

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Sub("لون الأزرار والعناوين في «${look.name}»", size = 13.sp)
        Wrap(spacing = 8.dp) {
            for (i in Tints.presets) {
                // The assertion requires every preset index to resolve to a tint.
                val t = Tints.tint(i)!!
                // Each swatch shows the accent that preset gives at hue 0 for the current
                // darkness. It falls back to the base accent when accentFor returns null.
                val accent = Tints.accentFor(i, 0f, base.dark) ?: base.accent
                // Keyed on look and index, so the same lambda instance is reused until either
                // changes.
                val onTap = remember(look, i) { { Data.setLookColor(look.id, i) } }
                Column(
                    modifier = Modifier.clickable(onClick = onTap),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Box(
                        modifier = Modifier.size(34.dp)
                            .clip(look.shape(10.dp))
                            .background(accent)
                            .border(
                                if (chosen == i) 3.dp else 1.dp,
                                if (chosen == i) P.ink else P.line,
                                look.shape(10.dp),
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The tick colour depends on luminance: above 0.5 it is black, otherwise
                        // white, so a pale yellow accent gets a black tick.
                        if (chosen == i) Text(
                            "✓",
                            color = if (accent.luminance() > .5f) Color.Black else Color.White,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    Text(t.name, color = P.muted, fontSize = 9.sp)
                }
            }
        }
        // لون حرّ: منزلق لدرجة اللون يُحفظ عند انتهاء السحب.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Picking the free option stores index 7 with no hue; the slider shown for index 7
            // supplies the hue afterwards.
            val free = remember(look) { { Data.setLookColor(look.id, 7) } }
            Choice("لون حر", chosen == 7, onClick = free)
            if (chosen == 7) {
                // The hue lives in local state keyed on look id and is seeded from Data.lookHue.
                // Dragging only moves the preview. Switching looks reseeds the value from Data.
                val hue = remember(look.id) { mutableFloatStateOf(Data.lookHue(look.id)) }
                // Data is written once per drag, in onValueChangeFinished. The thumb and track use
                // the hue at saturation 0.7 and value 0.6, so they preview the colour while
                // dragging.
                Slider(
                    value = hue.floatValue,
                    onValueChange = { hue.floatValue = it },
                    valueRange = 0f..359f,
                    onValueChangeFinished = { Data.setLookColor(look.id, 7, hue.floatValue) },
                    colors = SliderDefaults.colors(
                        thumbColor = Color.hsv(hue.floatValue, 0.7f, 0.6f),
                        activeTrackColor = Color.hsv(hue.floatValue, 0.7f, 0.6f),
                    ),
                    modifier = Modifier.weight(1f).padding(start = 10.dp),
                )
            }
        }

        // The stored background index for this look; it is compared with each entry's list index.
        val back = Data.lookBack(look.id)
        Sub("الخلفية", Modifier.padding(top = 6.dp), 13.sp)
        Wrap(spacing = 8.dp) {
            Backs.list.forEachIndexed { i, b ->
                val bg = if (i == 0) look.basePal(dark, Data.theme).bg else Color(b.bg)
                val card = if (i == 0) look.basePal(dark, Data.theme).card else Color(b.card)
                val onPick = remember(look, i) { { Data.setLookBack(look.id, i) } }
                Column(
                    modifier = Modifier.clickable(onClick = onPick),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Box(
                        modifier = Modifier.size(46.dp, 34.dp)
                            .clip(look.shape(10.dp)).background(bg)
                            .border(
                                if (back == i) 3.dp else 1.dp,
                                if (back == i) P.accent else P.line, look.shape(10.dp),
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The inner bar shows the card colour on top of the candidate background.
                        Box(Modifier.size(24.dp, 10.dp).clip(look.shape(4.dp)).background(card))
                    }
                    Text(b.name, color = if (back == i) P.accent else P.muted, fontSize = 9.sp)
                }
            }
        }

        // لون الخط: المعاينة بلون الخط فوق الخلفية، والألوان ضعيفة التباين تُقفل بلاطتها.
        val ink = Data.lookInk(look.id)
        Sub("لون الخط", Modifier.padding(top = 6.dp), 13.sp)
        Wrap(spacing = 8.dp) {
            Inks.list.forEachIndexed { i, k ->
                // الخط التلقائي يتبع وضع الإضاءة.
                val pal = now
                // For index 0 the sample is near-white on dark palettes and near-black on light
                // ones; other indices use the entry's own colour.
                val c = Color(if (i == 0) (if (pal.dark) 0xFFF2F2F2L else 0xFF151515L) else k.c)
                // A tile can be picked only if Tints.contrast gives at least 3 against the
                // background; index 0 is always allowed. A light grey ink on a white background
                // falls below 3, so its tile is disabled and dimmed.
                val ok = i == 0 || Tints.contrast(c, pal.bg) >= 3f
                val onPick = remember(look, i) { { Data.setLookInk(look.id, i) } }
                Column(
                    modifier = Modifier.clickable(
                        enabled = ok,
                        onClick = onPick,
                    ),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Each tile fills with the current background and draws a letter in the
                    // candidate ink, previewing text on screen.
                    Box(
                        modifier = Modifier.size(34.dp)
                            .clip(look.shape(10.dp)).background(pal.bg)
                            .border(
                                if (ink == i) 3.dp else 1.dp,
                                if (ink == i) P.accent else P.line, look.shape(10.dp),
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Inks that fail the contrast test are drawn at 25% alpha. Their names
                        // drop to 40% alpha, but a selected name stays in the accent whatever its
                        // contrast.
                        Text("أ", color = c.copy(alpha = if (ok) 1f else .25f), fontSize = 18.sp,
                            fontWeight = FontWeight.Bold)
                    }
                    Text(k.name, color = if (ink == i) P.accent else P.muted.copy(alpha = if (ok) 1f else .4f),
                        fontSize = 9.sp)
                }
            }
        }

        Sub("امزج أي خلفية مع أي لون للأزرار ولون للخط. الخلفيات السوداء تبقى سوداء نقية مهما غيّرت اللون، والألوان التي لا تُقرأ على الخلفية تظهر باهتة ولا تُختار.", size = 11.sp)
    }
}
