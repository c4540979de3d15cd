package com.privaria.app

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.os.Build
import android.widget.RemoteViews
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toArgb
import kotlinx.coroutines.delay

enum class PanelStyle { CARD, ARCH, PETAL, PEBBLE, FRAMED, SCROLL, GLASS, LEATHER, PAPER, MARBLE }

enum class NavStyle { BAR, WORDS, DOCK, TOP, LANTERNS, RAIL, ARC }

/** Accent colours a look can be repainted with: preset 0 keeps the look's own, 7 is a free hue. */
object Tints {
    class Tint(val name: String, val day: Long, val night: Long)

    private val list = listOf(
        Tint("الأصلي", 0, 0),
        Tint("أخضر", 0xFF1B6B4F, 0xFF3DB88A),
        Tint("أزرق", 0xFF1F5FA8, 0xFF6AA8F0),
        Tint("بنفسجي", 0xFF6A3FA0, 0xFFB59AF0),
        Tint("عنابي", 0xFF9A2A45, 0xFFF08AA0),
        Tint("برتقالي", 0xFFB8561E, 0xFFF0A060),
        Tint("ذهبي", 0xFF8A6A10, 0xFFE2C060),
    )
    val presets: Iterable<Int> = list.indices

    fun tint(i: Int): Tint? = list.getOrNull(i)

    fun accentFor(i: Int, hue: Float, dark: Boolean): Color? = when (i) {
        7 -> if (dark) Color.hsv(hue, .55f, .9f) else Color.hsv(hue, .7f, .6f)
        else -> tint(i)?.takeIf { i > 0 }?.let { Color(if (dark) it.night else it.day) }
    }

    /** The palette with colour [color] as accent; [forceDark] grounds (backdrops, near-black) keep their own tones. */
    fun apply(p: Pal, color: Int, hue: Float, forceDark: Boolean): Pal {
        val a = accentFor(color, hue, p.dark) ?: return p
        return if (forceDark) p.copy(accent = a, onAccent = on(a))
        else p.copy(accent = a, onAccent = on(a), card = mix(p.card, a, .06f), line = mix(p.line, a, .18f))
    }

    /** WCAG contrast ratio, 1 to 21. */
    fun contrast(a: Color, b: Color): Float {
        val x = a.luminance() + .05f; val y = b.luminance() + .05f
        return if (x > y) x / y else y / x
    }

    fun mix(a: Color, b: Color, t: Float): Color = lerp(a, b, t)

    /** [c], moved toward white or black until it keeps 3:1 against [bg]. */
    fun fit(c: Color, bg: Color): Color {
        val to = if (bg.luminance() < .5f) Color.White else Color.Black
        var t = 0f; var r = c
        while (contrast(r, bg) < 3f && t < 1f) { t += .1f; r = mix(c, to, t) }
        return r
    }

    /** Text colour on [c]: white or near-black, whichever reads better. */
    fun on(c: Color): Color = if (contrast(Color.White, c) >= contrast(Color(0xFF111111), c)) Color.White else Color(0xFF111111)
}

/** The sky of the day by the sun's position between today's prayer times. */
object Sky {
    enum class Phase { NIGHT, DAWN, MORNING, NOON, AFTERNOON, SUNSET, DUSK }

    /** Advanced every minute by [skyEffect]; reading it makes a caller follow the clock. */
    var tick by mutableIntStateOf(0)

    fun phase(): Phase {
        tick
        val t = times(); val m = nowMin()
        return when {
            m < t.getValue(Prayer.FAJR) -> Phase.NIGHT
            m < t.getValue(Prayer.SUNRISE) -> Phase.DAWN
            m < t.getValue(Prayer.DHUHR) - 60 -> Phase.MORNING
            m < t.getValue(Prayer.ASR) -> Phase.NOON
            m < t.getValue(Prayer.MAGHRIB) - 30 -> Phase.AFTERNOON
            m < t.getValue(Prayer.MAGHRIB) + 10 -> Phase.SUNSET
            m < t.getValue(Prayer.ISHA) -> Phase.DUSK
            else -> Phase.NIGHT
        }
    }

    /** How far the sun has gone from sunrise (0) to sunset (1). */
    fun dayFraction(): Float {
        tick
        val t = times(); val rise = t.getValue(Prayer.SUNRISE)
        return ((nowMin() - rise).toFloat() / (t.getValue(Prayer.MAGHRIB) - rise)).coerceIn(0f, 1f)
    }

    fun pal(): Pal = palOf(phase())

    fun palOf(ph: Phase): Pal = when (ph) {
        Phase.NIGHT -> pal9(true, 0xFF0B1020, 0xFF121A30, 0xFF19233F, 0xFF2A3658, 0xFFE8ECF6, 0xFF98A4BE, 0xFFF2C14E, 0xFFF2C14E)
        Phase.DAWN -> pal9(true, 0xFF1C1A36, 0xFF25224A, 0xFF2E2B58, 0xFF443F78, 0xFFF1ECF8, 0xFFB4ABD0, 0xFFF2B48A, 0xFFE2B866)
        Phase.MORNING -> pal9(false, 0xFFF1F7FC, 0xFFFFFFFF, 0xFFE3EFF8, 0xFFC9DCEC, 0xFF10263A, 0xFF56687A, 0xFF1F6FA8, 0xFFC08A2A)
        Phase.NOON -> pal9(false, 0xFFF4F9FD, 0xFFFFFFFF, 0xFFE6F1FA, 0xFFCBDFEE, 0xFF0E2233, 0xFF526476, 0xFF17639C, 0xFFB8862B)
        Phase.AFTERNOON -> pal9(false, 0xFFFAF3E6, 0xFFFFFAF0, 0xFFF1E4CA, 0xFFDFCCA6, 0xFF2E2414, 0xFF7A6A4E, 0xFFB0662A, 0xFFB0883E)
        Phase.SUNSET -> pal9(true, 0xFF24141A, 0xFF2E1A22, 0xFF3A212C, 0xFF583444, 0xFFF8E8E2, 0xFFC8A2A2, 0xFFF08A5A, 0xFFE2B060)
        Phase.DUSK -> pal9(true, 0xFF15122A, 0xFF1C1838, 0xFF242046, 0xFF3A3466, 0xFFEDE8F8, 0xFFA8A0C8, 0xFFB9A6F0, 0xFFE2C070)
    }
}

/** Advances [Sky.tick] at each turn of the minute, for as long as the caller's effect runs. */
suspend fun skyEffect() {
    while (true) {
        delay(60_000 - System.currentTimeMillis() % 60_000)
        Sky.tick++
    }
}

/** The current look's palette for widgets and pictures drawn outside Compose. */
object ThemeColors {
    fun of(c: Context): Pal = Looks.byId(Data.look).pal(
        c.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES, Data.theme)

    fun background(v: RemoteViews, id: Int, color: Color) {
        // the rounded widget ground is tinted where RemoteViews allows it (API 31+)
        if (Build.VERSION.SDK_INT >= 31) v.setColorStateList(id, "setBackgroundTintList", ColorStateList.valueOf(argb(color)))
        else v.setInt(id, "setBackgroundColor", argb(color))
    }

    fun argb(c: Color): Int = c.toArgb()
}
