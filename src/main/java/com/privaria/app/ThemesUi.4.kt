package com.privaria.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Selectable theme card: a preview of the look with its counter and colour swatches.
@Composable
private fun ThemeCard(look: Look, dark: Boolean, onPick: () -> Unit) {
    val pal = look.pal(dark, Data.theme)
    val picked = Data.look == look.id
    val unlocked = Friendship.themeOpen(look.id)
    // The provider makes anything below that reads localPal or localLook get this card's look
    // instead of the active one, so each card previews itself.
    CompositionLocalProvider(localPal provides pal, localLook provides look) {
    // Alpha on the whole column dims a locked card, including its border. Clip comes before
    // background so the fill follows the look's shape. Clickable is disabled while locked, so a
    // locked look can't be picked.
    Column(
        Modifier.fillMaxWidth().alpha(if (unlocked) 1f else 0.6f).clip(look.shape())
            .background(pal.bg)
            .drawBehind { drawBackdrop(this, look.backdrop, pal, 4f) }
            .border(if (picked) 3.dp else 1.dp, if (picked) pal.accent else pal.line, look.shape())
            .clickable(enabled = unlocked) { onPick() }.padding(14.dp)
    ) {
        // The ornament and a space are prefixed only when present, e.g. "✦" and "Name" give "✦
        // Name".
        val gift = (if (look.ornament.isNotEmpty()) look.ornament + " " else "") + look.name
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Looks without a heading font fall back to the body font here and in the preview.
            Text(gift, modifier = Modifier.weight(1f), color = pal.accent, fontSize = 20.sp, fontWeight = FontWeight.Bold, fontFamily = look.head ?: look.body)
            if (picked) Text("✓ المستخدم", color = pal.accent, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
        if (!unlocked) {
            // This line is only reached for locked looks, so every locked look must have a gift
            // entry or the card throws.
            val g = Friendship.themeGift(look.id)!!
            Text("🔒 يُفتح بـ ${Quran.digits(g.bond)} ❤ صداقة", color = pal.gold, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        }
        Text(look.about, color = pal.muted, fontSize = 12.sp, fontFamily = look.body)

        Spacer(Modifier.height(10.dp))
        // Miniature preview of the look
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            val pShape = panelShape(look.panel, look.radius)
            Column(
                Modifier.weight(1f).clip(pShape)
                    .background(if (look.flat) pal.bg else pal.surface)
                    .border(1.dp, if (look.panel == PanelStyle.CARD) pal.line else pal.gold.copy(alpha = 0.6f), pShape)
                    .padding(start = 10.dp, end = 10.dp, top = if (look.panel == PanelStyle.ARCH) 22.dp else 10.dp, bottom = 10.dp)
            ) {
                Text("العصر", color = pal.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, fontFamily = look.head ?: look.body)
                Text("3:12 م", color = pal.gold, fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = look.body)
            }
            Box(
                Modifier.clip(look.shape(10.dp)).background(pal.accent)
                    .padding(horizontal = 12.dp, vertical = 8.dp), contentAlignment = Alignment.TopStart
            ) { Text("سبحان الله", color = pal.onAccent, fontSize = 13.sp, fontFamily = look.body) }
            // counter preview for the look's counter style
            Box(Modifier.size(46.dp), contentAlignment = Alignment.Center) {
                // Each CounterStyle needs its own branch here for the preview.
                when (look.counter) {
                    CounterStyle.BEADS -> Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Top) {
                        // Five beads with the first three filled suggest a counter partway
                        // through.
                        repeat(5) { k -> Box(Modifier.size(7.dp).clip(CircleShape).background(if (k < 3) pal.accent else pal.line)) }
                    }
                    CounterStyle.RING -> Box(Modifier.size(38.dp).clip(CircleShape).border(5.dp, pal.accent, CircleShape))
                    CounterStyle.CRESCENT -> Text("🌙", fontSize = 26.sp)
                    CounterStyle.LANTERN -> Text("🏮", fontSize = 26.sp)
                    CounterStyle.FLOWER -> Text("🌸", fontSize = 26.sp)
                    CounterStyle.PLAIN -> Text("33", color = pal.ink, fontSize = 20.sp, fontWeight = FontWeight.Bold, fontFamily = look.head ?: look.body)
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        // summary of the look
        Text(describe(look), color = pal.muted, fontSize = 11.sp, fontFamily = look.body)
        // palette swatches
        Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
            // Swatch order is fixed, so the same position always shows the same palette role
            // across cards.
            listOf(pal.bg, pal.surface, pal.card, pal.accent, pal.gold, pal.ink).forEach {
                Box(Modifier.width(22.dp).height(10.dp).clip(look.shape(3.dp)).background(it).border(1.dp, pal.line, look.shape(3.dp)))
            }
        }
    }
    }
}
