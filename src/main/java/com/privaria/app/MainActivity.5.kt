package com.privaria.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ── Header ───────────────────────────────────────────────────────────────────
@Composable
private fun Header() {
    Row(Modifier.fillMaxWidth().statusBarsPadding()
        .padding(start = 20.dp, top = 10.dp, end = 8.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // The pet is drawn here only when a species is set and its place is "top"; otherwise the
        // title column takes the full row.
        val pet = Pet.species != null && Pet.place == "top"
        Column(Modifier.weight(1f)) {
            // The ornament wraps the name on both sides only when non-empty, so no stray spaces
            // appear.
            val title = if (L.ornament.isNotEmpty()) "${L.ornament} PrivaRia ${L.ornament}" else "PrivaRia"
            Text(title, color = P.accent, fontSize = 22.sp, fontWeight = FontWeight.Bold, fontFamily = L.head)
            val greg = dateLine()
            // tap the date to open the calendar page
            Sub("📅 $greg", Modifier.clip(L.shape(8.dp)).clickable { Nav.morePage = "calendar"; Nav.go("more") }, 12.sp)
        }
        // The fixed 172dp width leaves the rest of the row to the weighted title column, so a long
        // date line shrinks instead of pushing the pet off-screen.
        if (pet) PetStage(Modifier.width(172.dp).padding(start = 4.dp), size = 88)
    }
}

/** A section icon: the style's icon, or the section's glyph when the style is Glyph. */
@Composable
fun SectionIcon(s: Section, on: Boolean, size: Int = 22, tint: androidx.compose.ui.graphics.Color = if (on) P.accent else P.muted) {
    val style = L.icons
    // GLYPH ignores AppIcons and uses the section's own glyph at the same size and tint.
    if (style == IconStyle.GLYPH) Glyph(s.glyph, tint, size.dp)
    else if (style != IconStyle.NONE) Icon(AppIcons.of(s.id, style), s.label, Modifier.size(size.dp), tint)
    // NONE → draw nothing (text-only)
}
