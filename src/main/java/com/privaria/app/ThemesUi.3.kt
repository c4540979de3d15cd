package com.privaria.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable private fun ThemeTile(look: Look, dark: Boolean, modifier: Modifier, focused: Boolean, onTap: () -> Unit) {
    val pal = look.pal(dark, Data.theme); val chosen = Data.look == look.id; val open = Friendship.themeOpen(look.id)
    val shape = RoundedCornerShape(14.dp)
    // Chosen outranks focused: borders are 3, 2 or 1 dp in accent, gold or line colour.
    Column(modifier.height(104.dp).clip(shape).background(pal.bg)
        .drawBehind { drawBackdrop(this, look.backdrop, pal, 4f) }
        .border(if (chosen) 3.dp else if (focused) 2.dp else 1.dp, if (chosen) pal.accent else if (focused) pal.gold else pal.line, shape)
        .clickable { onTap() }.padding(8.dp), verticalArrangement = Arrangement.SpaceBetween) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // An empty ornament falls back to "◦" so the top row is never blank.
            Text(look.ornament.ifEmpty { "◦" }, color = pal.gold, fontSize = 14.sp, maxLines = 1)
            Spacer(Modifier.weight(1f))
            // Chosen is tested first, so a chosen look shows the check and never the lock badge,
            // even if it is not open.
            when {
                chosen -> Text("✓", color = pal.accent, fontWeight = FontWeight.Bold, fontSize = 13.sp)
                !open -> {
                    // Reached only for a look that is neither chosen nor open; the `!!` throws if
                    // such a look has no gift.
                    val g = Friendship.themeGift(look.id)!!
                    Text("🔒${Quran.digits(g.bond)}", color = pal.ink, fontSize = 10.sp, softWrap = false, maxLines = 1,
                        modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(pal.surface.copy(alpha = 0.85f)).padding(horizontal = 4.dp, vertical = 1.dp))
                }
            }
        }
        // Looks with no heading font use their body font.
        Text(look.name, fontFamily = look.head ?: look.body, fontWeight = FontWeight.Bold, fontSize = 14.sp, color = pal.accent, lineHeight = 17.sp, maxLines = 2)
        // micro-preview: three dots in the card's own palette.
        Row(horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.CenterVertically) {
            listOf(pal.surface, pal.accent, pal.gold).forEach { c ->
                Box(Modifier.size(10.dp).clip(CircleShape).background(c).border(1.dp, pal.line, CircleShape))
            }
        }
    }
}
