package com.privaria.app

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.LayoutDirection
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

// Reads each store's state once so it is set up before use.
fun warmStates() {
    Store.version; Nav.tab; Quran.ready; Recitation.now; AppUpdate.offer
    AppUpdate.progress; Tafsir.version; Hadith.version; Books.version; Adhan.downloading
}

// === Date line: weekday, Hijri date, Gregorian day and month ===
fun dateLine(date: LocalDate = LocalDate.now()): String {
    val ar = Locale("ar")
    val h = Data.hijri(date)
    val hijri = "${h.day} ${h.monthName} ${h.year}"
    // Weekday and month names come out in Arabic through the "ar" locale.
    val day = date.format(DateTimeFormatter.ofPattern("EEEE", ar))
    val greg = date.format(DateTimeFormatter.ofPattern("d MMMM", ar))
    return "$day $hijri هـ · $greg"
}

// === Theme ===
private fun typography(font: FontFamily?): Typography {
    val t = Typography()
    // With no body font the stock Material typography is kept unchanged.
    if (font == null) return t
    // Only the font family is swapped; each style keeps its size, weight and spacing.
    fun TextStyle.f() = copy(fontFamily = font)
    return Typography(
        displayLarge = t.displayLarge.f(), displayMedium = t.displayMedium.f(),
        displaySmall = t.displaySmall.f(), headlineLarge = t.headlineLarge.f(),
        headlineMedium = t.headlineMedium.f(), headlineSmall = t.headlineSmall.f(),
        titleLarge = t.titleLarge.f(), titleMedium = t.titleMedium.f(),
        titleSmall = t.titleSmall.f(), bodyLarge = t.bodyLarge.f(),
        bodyMedium = t.bodyMedium.f(), bodySmall = t.bodySmall.f(),
        labelLarge = t.labelLarge.f(), labelMedium = t.labelMedium.f(),
        labelSmall = t.labelSmall.f(),
    )
}

// === Navigation ===
val sections: List<Section> get() {
    val kid = Looks.byId(Data.look).kids
    // The kid look puts "kids" first and drops "daily", so both lists keep six sections.
    return if (kid) listOf(
        Section("kids", "الأطفال", "⭐"),
        Section("prayer", Home.name, "🕌"),
        Section("adhkar", "الأذكار", "📿"),
        Section("library", "المكتبة", "📖"),
        Section("pet", "صديقي", "🐾"),
        Section("more", "المزيد", "☰"),
    ) else listOf(
        Section("prayer", Home.name, "🕌"),
        Section("adhkar", "الأذكار", "📿"),
        Section("library", "المكتبة", "📖"),
        Section("daily", "يومي", "☑"),
        Section("pet", "صديقي", "🐾"),
        Section("more", "المزيد", "☰"),
    )
}

@Composable
fun AppTheme(content: @Composable () -> Unit) {
    val v = Store.version  // theme changes repaint everything
    val look = Looks.byId(Data.look)
    val pal = look.pal(isSystemInDarkTheme(), Data.theme)
    // Light or dark follows pal.dark, which the look resolves from the system setting and
    // Data.theme, not the system setting alone.
    val scheme = if (pal.dark) darkColorScheme(
        primary = pal.accent, onPrimary = pal.onAccent, background = pal.bg,
        surface = pal.surface, onSurface = pal.ink, surfaceVariant = pal.card,
        onSurfaceVariant = pal.muted,
    ) else lightColorScheme(
        primary = pal.accent, onPrimary = pal.onAccent, background = pal.bg,
        surface = pal.surface, onSurface = pal.ink, surfaceVariant = pal.card,
        onSurfaceVariant = pal.muted,
    )
    MaterialTheme(colorScheme = scheme, typography = typography(look.body)) {
        // Kid mode scales text up.
        val base = LocalDensity.current
        val density = if (look.kids)
            // Only sp-sized text grows: a fontScale of 1.0 becomes 1.12, so 16sp text draws at
            // about 17.9sp, while dp sizes and layout keep the device density.
            androidx.compose.ui.unit.Density(base.density, base.fontScale * 1.12f) else base
        CompositionLocalProvider(
            localPal provides pal,
            LocalLook provides look,
            LocalLayoutDirection provides LayoutDirection.Rtl,
            LocalDensity provides density,
            content = content,
        )
    }
}
