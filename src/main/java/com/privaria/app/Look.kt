/*
 * Describes a visual theme and turns it into a live palette and a corner shape. pal picks a base
 * palette, lets a backdrop replace the ground and text tones, tints it, applies an optional ink,
 * and then refits accent and gold. Its colour, hue, backdrop and ink choices default to values
 * that Data holds for this id.
 */
package com.privaria.app

import androidx.compose.foundation.shape.CutCornerShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Day and night may each be null, but pal and basePal force-unwrap them, so every Look needs at
 * least one.
 */
data class Look(
    val id: String,
    val name: String,
    val about: String,
    val day: Pal?,
    val night: Pal?,            // at least one
    val corners: Corners,
    val radius: Dp,
    val body: FontFamily?,
    val head: FontFamily?,
    val nav: NavStyle,
    val icons: IconStyle,
    val prayers: PrayerLayout,
    val counter: CounterStyle,
    val flat: Boolean = false,
    val ornament: String = "",
    val kids: Boolean = false,
    val backdrop: Backdrop = Backdrop.NONE,
    val sky: Boolean = false,   // palette comes from Sky
    val panel: PanelStyle = PanelStyle.CARD,
    val motif: String = "rose",
    val palFor: (() -> Pal)? = null,   // bespoke palette
    val hero: String? = null,
) {
    /** The catalogue's names for the same fields (Looks.kt). */
    constructor(id: String, name: String, tagline: String, day: Pal?, night: Pal?, cornerRadius: Corners,
        radiusMd: Dp, zikrFont: FontFamily?, dhikrFont: FontFamily?, navStyle: NavStyle, iconStyle: IconStyle,
        prayerLayout: PrayerLayout, counterStyle: CounterStyle, kicker: String = "", dividers: Boolean = false,
        showKids: Boolean = false, showSky: Boolean = false, backdrop: Backdrop = Backdrop.NONE,
        panel: PanelStyle = PanelStyle.CARD, palResolver: (() -> Pal)? = null, scenePackId: String? = null,
        timePalKey: String = "rose") : this(id, name, tagline, day, night, cornerRadius, radiusMd, zikrFont,
        dhikrFont, navStyle, iconStyle, prayerLayout, counterStyle, dividers, kicker, showKids, backdrop, showSky,
        panel, timePalKey, palResolver, scenePackId)

    /** live palette — the base pal passed through Tints. */
    fun pal(systemDark: Boolean, mode: Int, color: Int = Data.lookColor(id),
        hue: Float = Data.lookHue(id), back: Int = Data.lookBack(id),
        ink: Int = Data.lookInk(id)): Pal {
        // Backdrop index 0 means none, and an out-of-range index also gives null, so both fall
        // through to the palette chain below.
        val b = Backs.list.getOrNull(back)?.takeIf { back > 0 }
        val base = if (b != null) {
            // A backdrop picks day or night by its own darkness, not by system or mode, and falls
            // back to whichever palette exists.
            if (b.dark) (night ?: day)!! else (day ?: night)!!
        } else {
            // Without a backdrop, a bespoke resolver wins over Sky, and Sky wins over the
            // day/night choice.
            palFor?.invoke()
                ?: when {
                    sky -> Sky.pal()
                    else -> basePal(systemDark, mode)
                }
        }
        // a backdrop or a near-black ground forces the dark treatment
        val forceDark = b != null || base.bg.luminance() < 0.004f
        // a backdrop replaces the ground colours and the text tones
        var p = base.copy(
            dark = b?.dark ?: base.dark,
            bg = b?.let { Color(it.bg) } ?: base.bg,
            surface = b?.let { Color(it.surface) } ?: base.surface,
            card = b?.let { Color(it.card) } ?: base.card,
            line = b?.let { Color(it.line) } ?: base.line,
            ink = if (b == null) base.ink else Color(
                if (b.dark) 0xFFF2F2F2
                else 0xFF151515),
            muted = if (b == null) base.muted else Color(
                if (b.dark) 0xFF9A9A9A
                else 0xFF6A6A6A),
        ).let {
            // Tinting runs after the backdrop overrides, so it sees the replaced ground and text
            // colours.
            Tints.apply(it, color, hue, forceDark)
        }
        // a chosen ink is used only where it keeps 3:1 against the ground
        Inks.list.getOrNull(ink)?.takeIf { ink > 0 }?.c?.let { raw ->
            val k = Color(raw)
            // Ink index 0 is skipped; when the chosen ink reaches 3:1 against the ground, muted
            // becomes a blend of it with the ground, otherwise both keep their tinted values.
            if (Tints.contrast(k, p.bg) >= 3f) p = p.copy(
                ink = k, muted = Tints.mix(k, p.bg, .42f))
        }
        // fit the accent and the gold against the ground
        val a = Tints.fit(p.accent, p.bg)
        return p.copy(accent = a, onAccent = Tints.on(a),
            gold = Tints.fit(p.gold, p.bg))
    }

    /**
     * Mode 1 forces day, 2 forces night, any other value follows systemDark; a Look with a single
     * palette ignores both.
     */
    fun basePal(systemDark: Boolean, mode: Int): Pal =
        when {
            day == null -> night!!
            night == null -> day
            mode == 1 -> day                    // forced day
            mode == 2 -> night                  // forced night
            else -> if (systemDark) night else day
        }

    /**
     * Example: a 20.dp radius gives 4.dp for SQUARE, 14.dp for CUT and the full 20.dp for any
     * other style.
     */
    fun shape(r: Dp = radius): Shape = when (corners) {
        Corners.SQUARE -> RoundedCornerShape(r.coerceAtMost(4.dp))
        Corners.CUT    -> CutCornerShape(r.coerceAtMost(14.dp))
        else           -> RoundedCornerShape(r)
    }
}
