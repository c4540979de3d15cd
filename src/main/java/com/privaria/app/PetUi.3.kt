package com.privaria.app

import android.widget.Toast
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

@Composable
fun SpeciesGrid(chosen: Species?, pick: (Species) -> Unit) {
    val clock = rememberPetClock()
    val line = Pet.lineStyle(P.accent, P.card)
    clock to line
    val ctx = LocalContext.current
    // Ascending unlock level, so species that open earliest come first.
    val all = Species.entries.sortedBy { Progress.speciesLevel(it) }
    // Rows round up for four columns: 10 species give (10 + 3) / 4 = 3 rows.
    TileGrid(all, 4, (all.size + 3) / 4) { s, m ->
        val open = Progress.speciesOpen(s)
        // The click handler is rebuilt only when openness, callback, species or context changes.
        PictureTile(s.ar, s == chosen, open, Progress.speciesLevel(s), m, remember(open, pick, s, ctx) {
            {
                if (open) pick(s) else Toast.makeText(ctx, "يُفتح ${s.ar} في المستوى ${Progress.speciesLevel(s)}", Toast.LENGTH_SHORT).show()
            }
        }, { w ->
            Canvas(w) {
                with(s.visual) { drawPortrait(tint = if (Progress.speciesOpen(s)) null else Color(0xFF8A8A8A)); if (s == chosen) drawGlow(felt = true) }
            }
        })
    }
}
